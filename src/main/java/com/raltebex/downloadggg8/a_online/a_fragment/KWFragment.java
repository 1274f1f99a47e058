/*
 * Searches a song API by keyword and page number, sending a token taken from the app object, and
 * adds the filtered results to the list shared with MusicBaseFragment. searchSongs resets page to
 * 1; the base class then calls request, and load more raises page and calls request again. The
 * request is enqueued on the shared okhttp client, so the callbacks run off the UI thread and post
 * every UI change through runOnUi. Network failures and unreadable replies both end in
 * requestFail.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.net.Uri;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.raltebex.downloadggg8.App;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class KWFragment extends MusicBaseFragment {

    @Override
    protected void searchSongs() {
        // Set before super.searchSongs, whose request call reads it.
        page = 1;
        super.searchSongs();
    }


    @Override
    protected void request() {
        super.request();
        getKwListImp2(searchQuery, page);
    }

    private void getKwListImp2(String key, final int page) {
        // pn is the page number and rn the page size of 20; the key is percent-encoded.
        String url = "http://www.kuwo.cn/api/www/search/searchMusicBykeyWord?key="+Uri.encode(key)+"&pn="+page+"&rn=20&reqId=ea0d2a20-9b6b-11ec-a35b-5b1b2f3280b0";
        // The same App.getMyMusic().kwCookie value goes into both the csrf header and the kw_token
        // cookie, and Host and Referer name the site's own pages.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36")
                .addHeader("csrf", App.getMyMusic().kwCookie)
                .addHeader("Host", "www.kuwo.cn")
               .addHeader("Referer", "http://www.kuwo.cn/search/list")
                .addHeader("Cookie","kw_token="+ App.getMyMusic().kwCookie)
                .build();

        // enqueue returns at once; okhttp later calls onFailure or onResponse on one of its own
        // threads.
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
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {

                    JSONObject jsonObject = new JSONObject(json);
                    // A reply without data.list throws and goes to the catch, which reports
                    // requestFail.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            // Runs before the query check and before any row is read, so the
                            // spinner stops and load more is re-enabled even when the result ends
                            // empty.
                            requestSuccess();

                            // A query that fails Constants.isMatch shows the empty state without
                            // reading the rows.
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
                                    // A row with a missing key throws and is skipped, so one bad
                                    // row does not drop the page.
                                    try {
                                        mjo = jsonArray.getJSONObject(i);
                                        String id = mjo.getString("rid");
                                        String songName = mjo.getString("name");
                                        String artistName = mjo.getString("artist");
                                        String albumId = mjo.getString("albumid");
                                        String albumName = mjo.getString("album");
                                        String albumImage = mjo.getString("albumpic");
                                        MusicModel music = new MusicModel();
                                        music.imageUrl = albumImage;
                                        music.setAlbumName(albumName);
                                        music.setSongName(songName);
                                        music.setPlatform(MusicModel.Platform.KW);
                                        music.setArtistName(artistName);
                                        music.setId(id);
                                        music.setAlbumId(albumId);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        // The song name and the artist name must both pass the
                                        // Constants checks.
                                        if (Constants.isMatch(songName) && Constants.isMatchSinger(artistName)) {
                                            songs.add(music);
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();//通知RecyclerView进行改变

                                if (page == 1) {
                                    mRecyclerView.scrollToPosition(0);
                                }
                            } else {
                                // An empty later page ends load more.
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }

                            // After either branch: an empty first page, or one whose rows were all
                            // filtered out, ends in the empty state; rows from earlier pages keep
                            // it from firing.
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
