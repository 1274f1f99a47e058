/*
 * Searches songs tagged MusicModel.Platform.WY one page at a time, counting from 1. searchSongs
 * resets page, and each request() passes searchQuery and page to getMusicListImp2. That method
 * sends an asynchronous GET, reads the data.list array from the reply and posts the merge into
 * songs to the UI thread. Page 1 replaces songs and scrolls to the top, later pages append, and a
 * network, parse or posting error ends in requestFail.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.net.Uri;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WYFragment extends MusicBaseFragment {
    @Override
    protected void searchSongs() {
        // A response for page 1 clears songs and scrolls to the top in the handler below.
        page = 1;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        getMusicListImp2(searchQuery, page);
    }

    /**
     * The page parameter shadows the field, so the value captured at call time, not a later one,
     * decides between replacing and appending.
     */
    private void getMusicListImp2(final String q, final int page) {
        // Uri.encode escapes the search text so it stays inside the key parameter; only the key
        // and pageNo values change between calls.
        final String url = "http://music.jsososo.com/apiMix/search?key=" + Uri.encode(q) + "&pageNo=" + page + "&type=0&_p=163&_t=1594610468428";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                .build();
        HttpUtils.getOkhttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            requestFail();
                        }
                    });
                } catch (Exception e2) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status code reaches this read; the parse decides between success and
                // requestFail.
                final String res = response.body().string();
                JSONArray j = null;
                try {
                    // A body that is not JSON, or lacks data or its list, throws here and ends in
                    // requestFail.
                    j = new JSONObject(res).getJSONObject("data").getJSONArray("list");
                } catch (JSONException e) {
                    try {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                requestFail();
                            }
                        });
                    } catch (Exception e2) {

                    }
                    return;
                }
                try {
                    final JSONArray jsonArray = j;
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            // Uses the q sent with this request rather than the current
                            // searchQuery field.
                            if (!Constants.isMatch(q)) {
                                empty();
                                return;
                            }
                            if (jsonArray.length() > 0) {
                                if (page == 1) {
                                    songs.clear();
                                }
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                                        String songname = jsonObject.getString("name");

                                        JSONArray artists = jsonObject.getJSONArray("ar");
                                        String artistname = "";
                                        // Artist names from ar are joined with &, so entries named
                                        // A and B give A&B; an empty ar leaves the name empty.
                                        if (artists.length() > 0) {
                                            artistname = artists.getJSONObject(0).getString("name");
                                            for (int k = 1; k < artists.length(); k++) {
                                                artistname += "&" + artists.getJSONObject(k).getString("name");
                                            }
                                        }
                                        String picurl = "";
                                        JSONObject al = jsonObject.getJSONObject("al");
                                        // The model takes the item's own id key, while the cover
                                        // and album name come from the nested al object.
                                        String id = jsonObject.getString("id");
                                        String album = al.getString("name");
                                        picurl = al.getString("picUrl");
                                        MusicModel music = new MusicModel();
                                        music.setSongName(songname);
                                        music.imageUrl = picurl;
                                        music.setArtistName(artistname);
                                        music.setId(id);
                                        music.setAlbumName(album);
                                        music.setPlatform(MusicModel.Platform.WY);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        // Rows that fail either Constants check are dropped, yet
                                        // the page still takes the success path.
                                        if (Constants.isMatch(songname) && Constants.isMatchSinger(artistname))
                                            songs.add(music);
                                    } catch (JSONException e) {
                                        // A missing or mistyped key skips only the current row.
                                        e.printStackTrace();
                                    }
                                }
                                requestSuccess();
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();
                                // Only a fresh search scrolls back to the top.
                                if (page == 1)
                                    mRecyclerView.scrollToPosition(0);
                            } else {
                                // An empty later page ends load more.
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }

                            // Checked after both branches. A first page that was fully filtered
                            // out, or an empty reply with nothing listed, shows empty() after the
                            // adapter update or loadMoreEnd.
                            if (songs.size() <= 0) {
                                empty();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Reached when posting the update to the UI thread throws; it posts
                    // requestFail instead.
                    try {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                requestFail();
                            }
                        });
                    } catch (Exception e2) {

                    }
                }
            }
        });


    }
}
