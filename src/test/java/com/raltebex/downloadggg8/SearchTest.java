package com.raltebex.downloadggg8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.view.DSLayout;
import com.raltebex.downloadggg8.a_online.a_adapters.OnlineMusicAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String CLOSED_PORT = "http://127.0.0.1:1";
    private static MusicServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MusicServer(0);
        System.setProperty("music.api", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.setProperty("music.api", CLOSED_PORT);
    }

    @Before
    public void start() {
        EventBus.getDefault().removeAllStickyEvents();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        System.setProperty("music.api", "http://127.0.0.1:" + server.port());
    }

    @Test
    public void keywordReachesStartedTabsAndLaterTabs() {
        System.setProperty("music.api", CLOSED_PORT);
        ViewPager pager = activity.findViewById(R.id.vp_tabs);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("SoundCloud", pager.getAdapter().getPageTitle(5));
        View qq = tab(0).getView();
        search("");
        idle();
        assertFalse(refreshing(qq));
        assertEquals(View.GONE, qq.findViewById(R.id.dsl_ds).getVisibility());

        search("love");
        assertTrue(refreshing(qq));
        await(() -> stateText(qq).equals("Search failed"));
        View vk = tab(6).getView();
        await(() -> stateText(vk).equals("Search failed"));

        System.setProperty("music.api", "http://127.0.0.1:" + server.port());
        ((DSLayout) vk.findViewById(R.id.dsl_ds)).getChildAt(1).performClick();
        assertTrue(refreshing(vk));
        await(() -> rows(vk).size() == 20);
        assertEquals(View.GONE, vk.findViewById(R.id.dsl_ds).getVisibility());
    }

    private void search(String keyword) {
        EditText box = activity.findViewById(R.id.et_search);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private Fragment tab(int position) {
        ((ViewPager) activity.findViewById(R.id.vp_tabs)).setCurrentItem(position);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":" + position);
    }

    private static boolean refreshing(View tab) {
        return ((SwipeRefreshLayout) tab.findViewById(R.id.swipeLayout)).isRefreshing();
    }

    /** The empty or error view's message, or "" while it is hidden. */
    private static String stateText(View tab) {
        DSLayout state = tab.findViewById(R.id.dsl_ds);
        return state.getVisibility() == View.VISIBLE ? ((TextView) state.getChildAt(0)).getText().toString() : "";
    }

    /** Each row as "song — artist". */
    private static List<String> rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.rv_list);
        List<String> rows = new ArrayList<>();
        for (MusicModel song : ((OnlineMusicAdapter) list.getAdapter()).getData()) {
            rows.add(song.getSongName() + " — " + song.getArtistName());
        }
        return rows;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
