/*
 * Callers call init, then setQuery, then getNextVideos repeatedly until noMoreVideoPages is true.
 * Each fetch blocks, so it belongs off the UI thread.
 */
package com.giao.lib.common.youtube;

import com.giao.lib.common.online.MusicModel;

import java.util.List;

/**
 * A search that keeps its own paging: each getNextVideos() call fetches the next batch, on the
 * calling thread.
 */
public abstract class GetYouTubeVideos {
    public abstract void init();

    public abstract void setQuery(String query);

    public abstract List<MusicModel> getNextVideos();

    public abstract boolean noMoreVideoPages();
}
