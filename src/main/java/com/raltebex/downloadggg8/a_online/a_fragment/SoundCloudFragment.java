/*
 * Searches songs through a GetYouTubeVideos paginator instead of a page number. searchSong and
 * refresh each store a new SoundCloudBySearch for the query in getYouTubeVideos, and loadMore
 * reuses that same object. Each GetYoutubeMusic task calls getNextVideos on it in the background
 * and tags the batch as Platform.SC, then appends it to songs and shows it on the UI thread. When
 * the paginator reports no more pages, noPage stops the spinner and ends load more.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.youtube.AsyncTaskParallel;
import com.giao.lib.common.youtube.GetYouTubeVideos;
import com.giao.lib.common.youtube.SoundCloudBySearch;
import com.raltebex.downloadggg8.a_util.Constants;

import java.util.List;

public class SoundCloudFragment extends MusicBaseFragment {
    @Override
    protected void searchSongs() {
        // page is reset for the base class; the fetch in this file never reads it.
        page = 1;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        searchSong(searchQuery);
    }

    /**
     * Clears the visible list and disables load-more before starting over. An empty query stops
     * after clearing and turns the refresh spinner off.
     */
    @Override
    protected void refresh() {
        try {
            mDslDs.setState(View.GONE);
            isOnLoadMore = false;
            mSwipeRefreshLayout.setRefreshing(true);
            mAdapter.getLoadMoreModule().setEnableLoadMore(false);
            if (songs.size() > 0) {
                songs.clear();
                mAdapter.setList(songs);
                mAdapter.notifyDataSetChanged();
            }
            // songs is cleared before this check, so an empty query leaves an empty list with the
            // spinner off.
            if (TextUtils.isEmpty(searchQuery)) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            getYouTubeVideos = new SoundCloudBySearch();
            getYouTubeVideos.init();
            getYouTubeVideos.setQuery(searchQuery);
            // Replacing the field makes later loadMore calls continue this query rather than the
            // previous one.
            new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void loadMore() {
        // Needs getYouTubeVideos to have been set by searchSong or refresh first; the stored
        // paginator keeps its own position between calls.
        new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
    }

    private GetYouTubeVideos getYouTubeVideos;

    public void searchSong(String query) {

        try {
            getYouTubeVideos = new SoundCloudBySearch();
            getYouTubeVideos.init();
            getYouTubeVideos.setQuery(query);
            new GetYoutubeMusic(getYouTubeVideos).executeInParallel();
        }catch (Exception e){
            Log.e("获取错误",e.getMessage());
        }



    }

    public class GetYoutubeMusic extends AsyncTaskParallel<Void, Void, List<MusicModel>> {

        private GetYouTubeVideos getYouTubeVideo;

        public GetYoutubeMusic(GetYouTubeVideos getYouTubeVideo) {
            this.getYouTubeVideo = getYouTubeVideo;
        }

        @Override
        protected List<MusicModel> doInBackground(Void... params) {
            // With no more pages, noPage() disables load-more and nothing is fetched.
            if (getYouTubeVideo.noMoreVideoPages()) {
                noPage();
                return null;
            }
            if (isCancelled()) return null;

            // getNextVideos runs on the background thread. The tagging loop below also runs there,
            // before the UI sees the models.
            final List<MusicModel> mSongs = getYouTubeVideo.getNextVideos();
            try {
                for (int i = 0; i < mSongs.size(); i++) {
                    MusicModel musicModel = mSongs.get(i);
                    musicModel.setPlatform(MusicModel.Platform.SC);
                    musicModel.tp = MusicModel.Type.ONLINE;
                    musicModel.setFilePostfix("mp3");
                }
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // An empty batch counts as a failure here, not as the empty state.
                        if (mSongs.size() <= 0) {
                            requestFail();
                            return;
                        }
                        if (!Constants.isMatch(searchQuery)) {
                            empty();
                            return;
                        }
                        // The batch joins songs here on the UI thread, which alone changes and
                        // reads that list. This task never clears songs.
                        songs.addAll(mSongs);
                        requestSuccess();
                        mAdapter.setList(songs);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mSongs;
        }
    }

    /**
     * Posted to the UI thread because doInBackground calls it from the background. It disables
     * load more as well as marking its end.
     */
    private void noPage() {

        runOnUi(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.getLoadMoreModule().setEnableLoadMore(false);
                mAdapter.getLoadMoreModule().loadMoreEnd();
            }
        });

    }

}
