/*
 * Binds each MusicModel to item_online_music by setting only the song and artist text. Because it
 * implements LoadMoreModule, the library creates a load-more module for it, reached through
 * getLoadMoreModule.
 */
package com.raltebex.downloadggg8.a_online.a_adapters;

import android.app.Activity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.giao.lib.common.online.MusicModel;
import com.raltebex.downloadggg8.R;

/**
 * Rows of a search tab: song name above artist name, with load more at the end of the list.
 */
public class OnlineMusicAdapter extends BaseQuickAdapter<MusicModel, BaseViewHolder> implements LoadMoreModule {
    public OnlineMusicAdapter(Activity activity) {
        // The row layout is fixed here; the activity argument is not passed on.
        super(R.layout.item_online_music);
    }

    @Override
    protected void convert(BaseViewHolder holder, MusicModel item) {
        holder.setText(R.id.tv_song, item.getSongName());
        holder.setText(R.id.tv_artist, item.getArtistName());
    }
}
