/*
 * End-to-end tests under Robolectric. Each test builds MainActivity afresh, types into the real
 * search box, switches the ViewPager, and reads back each tab's adapter data, SwipeRefreshLayout
 * state and DSLayout message. Requests reach the shared MusicServer or the closed port through
 * HttpUtils' music.api redirect. Background work runs on real threads while the main looper stays
 * paused, so checks go through await, which idles the looper and polls. Launcher reuses the static
 * helpers.
 */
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

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.view.DSLayout;
import com.raltebex.downloadggg8.a_online.a_adapters.OnlineMusicAdapter;
import com.raltebex.downloadggg8.a_online.a_fragment.MusicBaseFragment;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.MusicServer;

/**
 * The app as a user runs it: the launcher activity, its search box and its tabs, against the
 * replacement server in stubs/ (or a closed loopback port).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * With music.api set to this, every tab's request fails and the tab shows its error view.
     */
    static final String CLOSED_PORT = "http://127.0.0.1:1";
    /**
     * Pager positions, in the order of MainActivity's getItem switch.
     */
    static final int QQ = 0, WY = 1, KG = 2, KW = 3, JMD = 4, SC = 5, VK = 6;
    private static MusicServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MusicServer(0);
        useServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Afterwards, any later request in the JVM goes to the closed port rather than to the
        // stopped server's port.
        System.setProperty("music.api", CLOSED_PORT);
    }

    @Before
    public void start() {
        // Sticky events outlive activities in the default EventBus; without this, new tabs would
        // be handed the previous test's keyword.
        EventBus.getDefault().removeAllStickyEvents();
        // setup() runs create, start, postCreate, resume and visible, so the first tab's fragment
        // exists afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        // Ends the activity's lifecycle; useServer then undoes any redirect the test made.
        controller.pause().stop().destroy();
        useServer();
    }

    @Test
    public void keywordReachesStartedTabsAndLaterTabs() {
        System.setProperty("music.api", CLOSED_PORT);
        ViewPager pager = activity.findViewById(R.id.vp_tabs);
        // 7 comes from tab_titles, not from the switch cases.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("SoundCloud", pager.getAdapter().getPageTitle(SC));
        View qq = tab(activity, QQ);
        search(activity, "");
        idle();
        assertFalse(refreshing(qq));
        assertEquals("", stateText(qq));

        search(activity, "love");
        // No idle precedes this check, so it holds only if the open tab starts refreshing while
        // the search action is still being handled.
        assertTrue(refreshing(qq));
        await(() -> stateText(qq).equals("Search failed"));
        // Position 6 lies outside the pager's default offscreen limit of one, so its fragment is
        // created only now and takes the keyword from the sticky event.
        View vk = tab(activity, VK);
        await(() -> stateText(vk).equals("Search failed"));

        useServer();
        ((DSLayout) vk.findViewById(R.id.dsl_ds)).getChildAt(1).performClick();
        assertTrue(refreshing(vk));
        // 20 is one full page of the server's "love" matches.
        await(() -> rows(vk).size() == 20);
        assertEquals("", stateText(vk));
    }

    @Test
    public void qqSearchesAndLoadsMore() {
        assertSearchAndLoadMore(QQ);
    }

    @Test
    public void netEaseSearchesAndLoadsMore() {
        assertSearchAndLoadMore(WY);
    }

    @Test
    public void kugouSearchesAndLoadsMore() throws Exception {
        View tab = assertSearchAndLoadMore(KG);
        // platform has no getter, hence reflection; the first row must be tagged with the KG
        // source.
        Field platform = MusicModel.class.getDeclaredField("platform");
        platform.setAccessible(true);
        assertEquals(MusicModel.Platform.KG, platform.get(adapter(tab).getData().get(0)));
    }

    @Test
    public void kuwoSearchesWithTheTokenFromStartAndLoadsMore() {
        // The KW request needs the start cookie, which arrives asynchronously.
        await(() -> !App.getMyMusic().kwCookie.isEmpty());
        assertSearchAndLoadMore(KW);
    }

    @Test
    public void jamendoFollowsNextLinkAndKeepsRowsAtTheEnd() {
        assertSearchAndLoadMore(JMD);
    }

    @Test
    public void soundCloudPagesAndKeepsRowsAtTheEnd() {
        View tab = assertSearchAndLoadMore(SC);
        // At the end of the list, load more must also be switched off.
        assertFalse(adapter(tab).getLoadMoreModule().isEnableLoadMore());
    }

    @Test
    public void soundCloudChangesItsListOnlyOnTheUiThread() throws Exception {
        View tab = tab(activity, SC);
        Field field = MusicBaseFragment.class.getDeclaredField("songs");
        field.setAccessible(true);
        // Keeps a reference to the fragment's own private list, so the check below sees that exact
        // list as it is changed.
        List<?> songs = (List<?>) field.get(FragmentManager.findFragment(tab));
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks now run on this one real thread instead of Robolectric's paused executor, so
        // the fetch actually finishes in the background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        search(activity, "love");
        background.shutdown();
        // Waits until every task queued so far, the fetch included, has ended.
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        // The UI thread is not idled here, so what the search posted to it has not run yet.
        assertTrue(songs.isEmpty());
        // await idles the looper, which then delivers the posted results.
        await(() -> rows(tab).size() == 20);
    }

    @Test
    public void vkSearchesAndLoadsMore() {
        assertSearchAndLoadMore(VK);
    }

    @Test
    public void keywordsWithReservedCharactersAreSentWhole() {
        await(() -> !App.getMyMusic().kwCookie.isEmpty());
        search(activity, "Rock & Roll");
        // Each of these tabs must percent-encode the keyword. Sent raw, the & would split the
        // parameter and the server would search only "Rock ".
        for (int position : new int[]{WY, KG, KW, JMD}) {
            View tab = tab(activity, position);
            await(() -> !refreshing(tab));
            // The expected row is the plain title, so the KG tab must remove the <em> marks its
            // reply puts around the match.
            assertEquals(List.of("Rock & Roll Heart — Pell Varga"), rows(tab));
        }
    }

    @Test
    public void kuwoRejectsATokenTheServerDidNotIssue() {
        await(() -> !App.getMyMusic().kwCookie.isEmpty());
        // A token the server never issued must lead to the error view, not to an empty list.
        App.getMyMusic().kwCookie = "forged";
        search(activity, "love");
        View tab = tab(activity, KW);
        await(() -> stateText(tab).equals("Search failed"));
    }

    @Test
    public void blockedAndUnmatchedKeywordsShowTheEmptyView() {
        search(activity, "zzz");
        View qq = tab(activity, QQ);
        await(() -> stateText(qq).equals("No results"));
        // "bootleg" is one of Constants' blocked words, so the KG tab must show its empty view and
        // stop refreshing.
        search(activity, "bootleg love");
        View kg = tab(activity, KG);
        await(() -> stateText(kg).equals("No results"));
        assertFalse(refreshing(kg));
    }

    @Test
    public void kugouReplyWithoutSongsShowsTheErrorView() throws Exception {
        // A one-off server on a free port that answers every path with the two-byte body {}, a
        // reply with no song list.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            // The declared length must equal the bytes written below.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        broken.start();
        // Overrides the shared server for this test only; finish() restores it.
        System.setProperty("music.api", "http://127.0.0.1:" + broken.getAddress().getPort());
        try {
            search(activity, "love");
            View tab = tab(activity, KG);
            await(() -> stateText(tab).equals("Search failed"));
            assertFalse(refreshing(tab));
        } finally {
            // Runs even when an assertion fails, so the port is always freed.
            broken.stop(0);
        }
    }

    @Test
    public void pullToRefreshSearchesAgain() throws Exception {
        System.setProperty("music.api", CLOSED_PORT);
        search(activity, "rain");
        View tab = tab(activity, SC);
        await(() -> stateText(tab).equals("Search failed"));
        useServer();
        pull(tab);
        // All four "rain" matches fit on the first page.
        await(() -> rows(tab).size() == 4);
        assertEquals("Northbound Train — Juniper Hale", rows(tab).get(3));
    }

    /**
     * Searches "love" (25 songs) in a tab: 20 rows, then 5 more after load more, then the end of
     * the list, where load more stops loading.
     */
    private View assertSearchAndLoadMore(int position) {
        search(activity, "love");
        View tab = tab(activity, position);
        await(() -> rows(tab).size() == 20);
        // This song has two artists, so each tab must show them joined by &.
        assertEquals("Slow Love Engine — Tamsin Ro&Nico Arden", rows(tab).get(3));
        loadMore(tab);
        // 25 = the first page of 20 + the remaining 5 matches from the second page.
        await(() -> rows(tab).size() == 25);
        assertEquals("Love Goes Walking — Orla Finch", rows(tab).get(24));
        assertEquals("", stateText(tab));
        // A load past the last song must add nothing and show no message.
        loadMore(tab);
        BaseLoadMoreModule more = adapter(tab).getLoadMoreModule();
        // Passes once the load-more view has stopped loading, that is, once the attempt has ended.
        await(() -> !(more.hasLoadMoreView() && more.isLoading()));
        assertEquals(25, rows(tab).size());
        assertEquals("", stateText(tab));
        return tab;
    }

    private static void useServer() {
        // HttpUtils reads the property on every request, so the switch takes effect at once, even
        // mid-test.
        System.setProperty("music.api", "http://127.0.0.1:" + server.port());
    }

    static void search(MainActivity activity, String keyword) {
        EditText box = activity.findViewById(R.id.et_search);
        box.setText(keyword);
        // Fires the editor-action listener as the keyboard's search key would, on the calling
        // thread.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Opens a tab and gives its view.
     */
    static View tab(MainActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.vp_tabs)).setCurrentItem(position);
        // Idling lets the pager create and attach the page's fragment before the lookup below.
        idle();
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_tabs + ":" + position).getView();
    }

    static boolean refreshing(View tab) {
        return ((SwipeRefreshLayout) tab.findViewById(R.id.swipeLayout)).isRefreshing();
    }

    /**
     * The empty or error view's message, or "" while it is hidden.
     */
    static String stateText(View tab) {
        DSLayout state = tab.findViewById(R.id.dsl_ds);
        // Child 0 is the message TextView, added first by DSLayout.
        return state.getVisibility() == View.VISIBLE ? ((TextView) state.getChildAt(0)).getText().toString() : "";
    }

    private static OnlineMusicAdapter adapter(View tab) {
        return (OnlineMusicAdapter) ((RecyclerView) tab.findViewById(R.id.rv_list)).getAdapter();
    }

    /**
     * Each row as "song — artist".
     */
    static List<String> rows(View tab) {
        List<String> rows = new ArrayList<>();
        for (MusicModel song : adapter(tab).getData()) {
            rows.add(song.getSongName() + " — " + song.getArtistName());
        }
        return rows;
    }

    /**
     * Scrolls to the end of the list, where load more starts.
     */
    private static void loadMore(View tab) {
        ((RecyclerView) tab.findViewById(R.id.rv_list)).scrollToPosition(adapter(tab).getItemCount() - 1);
        // Idling runs the layout pass that binds the last row.
        idle();
    }

    /**
     * Pulls the list down to refresh. SwipeRefreshLayout calls its listener at the end of its
     * release animation, which Robolectric never draws, so the listener is called as that would.
     */
    private static void pull(View tab) throws ReflectiveOperationException {
        // Reflection on a private field of the library: if the field is named differently,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipeLayout))).onRefresh();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) {
        // A 10-second wall-clock deadline; each round idles the main looper first, so posted UI
        // work has run before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 20 ms pause between rounds lets background threads make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
