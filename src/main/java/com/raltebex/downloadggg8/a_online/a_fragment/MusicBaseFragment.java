/*
 * Runs the search screen shared by each music source: a RecyclerView of MusicModel rows with
 * pull-to-refresh, load more and a view for the empty and error states. A keyword arrives through
 * a sticky EventBus event or search, and searchSongs clears the screen and calls request, which
 * subclasses override to fetch a page into songs. Load more raises page and calls request again,
 * while isOnLoadMore tells requestFail whether to step page back or show the error view.
 * Subclasses report back on the UI thread, via runOnUi, through requestSuccess, requestFail and
 * empty.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.giao.lib.common.online.KeywordsEvent;
import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.view.DSLayout;
import com.raltebex.appthemehelper.ThemeStore;
import com.raltebex.downloadggg8.R;
import com.raltebex.downloadggg8.a_online.a_adapters.OnlineMusicAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class MusicBaseFragment extends Fragment {
    /**
     * Rows shown by the adapter; subclasses clear it for page 1, append for later pages, then pass
     * it to mAdapter.setList.
     */
    protected List<MusicModel> songs = new ArrayList<>();
    protected OnlineMusicAdapter mAdapter;

    /**
     * Page of the current request; each subclass's searchSongs sets it to 1 and loadMore adds 1.
     */
    protected int page = 0;
    protected String searchQuery = "";
    protected RecyclerView mRecyclerView;
    /**
     * True while the running request is for an extra page, false for a fresh search; requestFail
     * reads it.
     */
    protected boolean isOnLoadMore = false;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected DSLayout mDslDs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before initAdapter, initRefreshLayout and initLoadMore, which use
        // mRecyclerView, mSwipeRefreshLayout and the adapter.
        View view = inflater.inflate(R.layout.lib_pub_fragment_music_search, container, false);
        mRecyclerView = view.findViewById(R.id.rv_list);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDslDs = view.findViewById(R.id.dsl_ds);
        initAdapter();
        initRefreshLayout();
        initLoadMore();
        return view;
    }

    private void initAdapter() {
        mAdapter = new OnlineMusicAdapter(getActivity());
        mAdapter.setAnimationEnable(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    //获取查询字符串事件
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetKeywordsEvent(KeywordsEvent event) {
        // As a sticky subscriber, it also gets the last posted keyword each time onStart
        // registers, so coming back to the screen runs that search again; an empty keyword runs no
        // search.
        if (event != null) {
            if (searchQuery != null) {
                if (!event.getKeyword().equals(searchQuery)) {
                    searchQuery = event.getKeyword();
                }
            }
            searchQuery = event.getKeyword();
            if (TextUtils.isEmpty(searchQuery)) {
                return;
            }
            searchSongs();
        }
    }

    /**
     * Runs a search for key directly, without an event; unlike the event path, an empty key is not
     * skipped.
     */
    public void search(String key) {
        searchQuery = key;
        searchSongs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so keyword events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    protected void runOnUi(Runnable runnable) {

        try {
            // A detached fragment has no activity, and the runnable is dropped, so late network
            // replies make no UI changes; any exception is swallowed.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(runnable);
        } catch (Exception ignored) {

        }
    }

    private void initLoadMore() {
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // With auto load more, reaching the end of the list calls loadMore while load more is
        // enabled.
        mAdapter.getLoadMoreModule().setAutoLoadMore(true);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
    }

    //设置下拉刷新
    private void initRefreshLayout() {
        // The spinner takes the theme accent colour; a pull calls refresh, which restarts the
        // search from page 1.
        int accentColor = ThemeStore.accentColor(getContext());
        mSwipeRefreshLayout.setColorSchemeColors(accentColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    protected void refresh() {
        searchSongs();
    }

    protected void searchSongs() {
        mDslDs.setState(View.GONE);
        isOnLoadMore = false;
        mSwipeRefreshLayout.setRefreshing(true);
        // Load more stays off until requestSuccess or loadMoreError turns it back on, so reaching
        // the list end during a fresh search does not call loadMore.
        mAdapter.getLoadMoreModule().setEnableLoadMore(false);
        if (songs.size() > 0) {
            songs.clear();
            mAdapter.setList(songs);
            mAdapter.notifyDataSetChanged();//通知RecyclerView进行改变
        }
        request();
    }

    /**
     * Hook for subclasses, which call super and then fetch searchQuery at page.
     */
    protected void request() {

    }

    protected void loadMore() {
        isOnLoadMore = true;
        // page rises before request so the subclass reads the new value; after page 1 loads, the
        // next call asks for page 2.
        page = page + 1;
        request();
    }

    protected void requestSuccess() {
        mDslDs.setState(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
    }

    protected void loadMoreError() {
        mSwipeRefreshLayout.setRefreshing(false);
        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
        // Marks the load-more footer as failed while the rows stay on screen.
        mAdapter.getLoadMoreModule().loadMoreFail();
    }

    protected void requestFail() {
        // A failed extra page keeps the rows already shown and only marks load more as failed;
        // page steps back so that retrying load more asks for that page again. A failed fresh
        // search shows the error view with a retry button.
        if (isOnLoadMore) {
            page = page - 1;
            loadMoreError();
        } else {
            mDslDs.setState(DSLayout.STATE_ERROR);
            mSwipeRefreshLayout.setRefreshing(false);
            mDslDs.setButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
    }

    protected void empty() {
        // Clears any rows still shown before the empty state view is set.
        if (songs.size() > 0) {
            songs.clear();
            mAdapter.setList(songs);
            mAdapter.notifyDataSetChanged();//通知RecyclerView进行改变
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mDslDs.setState(DSLayout.STATE_EMPTY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
