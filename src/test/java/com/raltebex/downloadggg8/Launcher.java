/*
 * Runs as a JUnit test but only drives the app and prints; it asserts nothing, and fails only when
 * await times out after 10 seconds. It starts MusicServer on a free port and points music.api at
 * it before the activity exists. It then waits for the KW cookie, searches the keyword given by
 * -Dkeyword, and visits each tab in turn.
 */
package com.raltebex.downloadggg8;

import static com.raltebex.downloadggg8.SearchTest.await;
import static com.raltebex.downloadggg8.SearchTest.refreshing;
import static com.raltebex.downloadggg8.SearchTest.rows;
import static com.raltebex.downloadggg8.SearchTest.search;
import static com.raltebex.downloadggg8.SearchTest.stateText;
import static com.raltebex.downloadggg8.SearchTest.tab;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MusicServer;

/**
 * The start command (mvn -B test -Dtest=Launcher -Dkeyword=love): starts the replacement server,
 * then the app under Robolectric, searches the keyword and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static MusicServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; port() reads the one actually bound.
        server = new MusicServer(0);
        // Set before the app is created, so App's start fetch reaches the server too.
        System.setProperty("music.api", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The KW tab needs the token, which arrives only after App.onCreate's asynchronous fetch.
        await(() -> !App.getMyMusic().kwCookie.isEmpty());
        search(activity, System.getProperty("keyword", "love"));
        String[] titles = activity.getResources().getStringArray(R.array.tab_titles);
        for (int i = 0; i < titles.length; i++) {
            // tab() switches the pager and idles the main looper, which creates the fragment when
            // needed; a new fragment then receives the sticky keyword.
            View tab = tab(activity, i);
            // Waits for each tab's own search to finish before printing its rows.
            await(() -> !refreshing(tab));
            System.out.println(titles[i] + ":");
            for (String row : rows(tab)) {
                System.out.println("  " + row);
            }
            // Prints the state message only for an empty tab; otherwise prints a blank line
            // between tabs.
            System.out.println(rows(tab).isEmpty() ? "  " + stateText(tab) : "");
        }
    }
}
