/*
 * Searches a paged tracks API for the current query and fills the song list shared with
 * MusicBaseFragment. searchSongs resets page to 1 and hands off to the base class, which calls
 * request and so getMusicList. Each reply's next link is kept in url, so load more follows the
 * server's paging and does not build a page number into the query. Replies are handled on a
 * network thread, and list and state changes are posted to the UI thread through runOnUi.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.net.Uri;
import android.text.TextUtils;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class JMDFragment extends MusicBaseFragment {

    /**
     * Compared with the requested page; with its value 1, a request for page 1 always rebuilds the
     * query.
     */
    int currentPage = 1;
    /**
     * URL for the next request: the built first-page query, then the next link from each reply, or
     * an empty string once a reply has none.
     */
    String url = "";

    @Override
    protected void searchSongs() {
        page = 1;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        getMusicList(searchQuery, page);
    }

    /**
     * page is the page this call asks for; being final, the callback reads this copy and not the
     * field.
     */
    private void getMusicList(String key, final int page) {
        // First page builds a fresh query; later pages follow the "next" link from the previous response
        if (currentPage >= page || TextUtils.isEmpty(url)) {
            // Uri.encode percent-encodes the key so spaces and symbols stay inside the namesearch
            // value; limit=20 sets the page size.
            url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=json&limit=20&order=downloads_total&include=stats&imagesize=200&groupby=artist_id&namesearch=" + Uri.encode(key);
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("referer", "http://m.kugou.com/v2/static/html/search.html")
                .addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                .build();
        // Callbacks run off the main thread, so every UI change goes through runOnUi.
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

                final JSONArray jsonArray;

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing results array or headers object throws and goes to the catch,
                    // which reports requestFail and returns before any list change.
                    jsonArray = jsonObject.getJSONArray("results");
                    jsonObject = new JSONObject(json).getJSONObject("headers");
                    // Stored for the next loadMore call. The last page has no headers.next, which
                    // leaves url empty.
                    url = jsonObject.optString("next");
                } catch (Exception parseError) {
                    try {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                requestFail();
                            }
                        });
                    } catch (Exception ignored) {

                    }
                    return;
                }
                try {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // An empty page shows empty() only when the search has no rows at all.
                            // A later empty page keeps the rows from earlier pages and ends load
                            // more, as does a page with no next link.
                            if (jsonArray.length() > 0) {
                                // Page 1 replaces the list; later pages append to it.
                                if (page == 1) {
                                    songs.clear();
                                }

                                JSONObject mjo;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A row missing any of these keys throws, is logged and
                                    // skipped, so one bad row does not drop the page.
                                    try {
                                        mjo = jsonArray.getJSONObject(i);
                                        String id = mjo.getString("id");
                                        String songName = mjo.getString("name");
                                        String artistName = mjo.getString("artist_name");
                                        String albumId = mjo.getString("album_id");
                                        String albumName = mjo.getString("album_name");
                                        String albumImage = mjo.getString("album_image");
                                        String songUrl = mjo.getString("audio");
                                        MusicModel music = new MusicModel();
                                        music.setSongUrl(songUrl);
                                        music.imageUrl = albumImage;
                                        music.setSongName(songName);
                                        music.setArtistName(artistName);
                                        music.setAlbumName(albumName);
                                        music.setFilePostfix("mp3");
                                        music.setPlatform(MusicModel.Platform.JMD);
                                        music.tp = MusicModel.Type.ONLINE;

                                        // Only rows whose name passes Constants.isMatch are kept,
                                        // so a page can add fewer than 20 rows, or none, and still
                                        // count as a success.
                                        if (Constants.isMatch(songName)) {
                                            songs.add(music);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // requestSuccess stops the refresh spinner and turns load more
                                // back on before the adapter gets the updated list.
                                requestSuccess();
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();//通知RecyclerView进行改变

                                if (page == 1) {
                                    mRecyclerView.scrollToPosition(0);
                                }
                                // Checked after requestSuccess, so a missing next link overrides
                                // the re-enabled load more and shows its end.
                                if (TextUtils.isEmpty(url)) {
                                    mAdapter.getLoadMoreModule().loadMoreEnd();
                                }
                            } else if (songs.size() <= 0) {
                                empty();
                            } else {
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }
                        }
                    });
                } catch (Exception ignored) {

                }
            }
        });
    }
}
