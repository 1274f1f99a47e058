/*
 * Searches a song API by keyword and page number and adds the cleaned, filtered results to the
 * list shared with MusicBaseFragment. searchSongs resets page to 1 before the base search calls
 * request, which puts the page into the URL; load more raises page in the base class and calls
 * request again. The JSON reply is parsed on the network thread, and all list and state changes
 * are posted to the UI thread via runOnUi. Network failures and unreadable replies both end in
 * requestFail.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.net.Uri;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGFragment extends MusicBaseFragment {

    @Override
    protected void searchSongs() {
        // Reset before super.searchSongs so the request it triggers reads page 1.
        page = 1;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        getListImp2(searchQuery, page);
    }

    private void getListImp2(String keyword,final int page) {
        // The keyword is percent-encoded; pagesize=20 with page from the caller, so page=2 asks
        // for the second page of 20.
        String url = "http://msearchcdn.kugou.com/api/v3/search/song?showtype=14&highlight=em&pagesize=20&tag_aggr=1&plat=0&sver=5&keyword=" + Uri.encode(keyword) + "&correct=1&api_ver=1&version=9108&page=" + page + "&area_code=1&tag=1";
        HttpUtils.getHttpResponse(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            requestFail();
                        }
                    });
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory, and an okhttp body can be read only
                // once.
                String json = response.body().string();
                // Missing data or info keys throw here and land in the catch below, which reports
                // requestFail.
                try {

                    JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    // The parsed array is handed to the UI thread; everything below runs there.
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // A query rejected by Constants.isMatch shows the empty state.
                            if (!Constants.isMatch(searchQuery)) {
                                empty();
                                return;
                            }

                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Page 1 replaces the list; later pages append to it.
                                if (page == 1) {
                                    songs.clear();
                                }

                                JSONObject mjo;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        mjo = jsonArray.getJSONObject(i);
                                        // Strip the search highlight tags from names
                                        String songName = mjo.getString("songname");
                                        // Both tags are removed from song and singer names; for
                                        // example, "<em>Hello</em> World" becomes "Hello World".
                                        // The tags hold no regex characters, so replaceAll removes
                                        // them literally.
                                        if (songName.contains("</em>")) {
                                            songName = songName.replaceAll("</em>", "");
                                        }
                                        if (songName.contains("<em>")) {
                                            songName = songName.replaceAll("<em>", "");
                                        }
                                        String artistName = mjo.getString("singername");
                                        if (artistName.contains("</em>")) {
                                            artistName = artistName.replaceAll("</em>", "");
                                        }
                                        if (artistName.contains("<em>")) {
                                            artistName = artistName.replaceAll("<em>", "");
                                        }
                                        // A missing key, or a duration that is not a whole number,
                                        // throws here and the row is skipped silently, so a page
                                        // may add fewer than 20 rows.
                                        String id = mjo.getString("hash");
                                        int duration = Integer.parseInt(mjo.getString("duration"));
                                        String albumName = mjo.getString("album_name");
                                        String albumId = mjo.getString("album_id");
                                        String sizeStr = mjo.getString("filesize");
                                        String audioId = mjo.getString("audio_id");

                                        MusicModel music = new MusicModel();
                                        music.setAlbumName(albumName);
                                        music.setSongName(songName);
                                        music.setPlatform(MusicModel.Platform.KG);
                                        music.setArtistName(artistName);
                                        // The id stored is audio_id, not the hash read above.
                                        music.setId(audioId);
                                        music.setAlbumId(albumId);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        // A row is kept only when the song name and the singer
                                        // name both pass the Constants checks.
                                        if (Constants.isMatch(songName) && Constants.isMatchSinger(artistName)) {
                                            songs.add(music);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                // requestSuccess runs even when every row was filtered out; the
                                // songs.size check below then shows the empty state.
                                requestSuccess();
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();//通知RecyclerView进行改变

                                if (page == 1) {
                                    mRecyclerView.scrollToPosition(0);
                                }
                            } else {
                                // An empty later page ends load more.
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }

                            // Runs after both branches, so a first page that yields no kept rows,
                            // from an empty reply or from filtering, ends in the empty state; rows
                            // from earlier pages keep it from firing.
                            if (songs.size() <= 0) {
                               empty();
                            }
                        }
                    });

                } catch (Exception ignored) {
                    try {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                requestFail();
                            }
                        });
                    } catch (Exception ignored1) {

                    }
                }

            }
        });
    }
}
