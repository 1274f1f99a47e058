/*
 * Searches songs for MusicModel.Platform.QQ one page at a time and merges them into the shared
 * songs list. searchSongs resets page to 1, and each request() passes the current searchQuery and
 * page to getMusicList. That method sends an asynchronous GET, parses the body as a JSON array and
 * posts the merge to the UI thread. getListImp2 follows the same path for a reply shaped as
 * data.list, whose items hold an ar array and an al object. Page 1 replaces songs and scrolls to
 * the top, later pages append, and network or parse errors end in requestFail.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import android.net.Uri;
import android.util.Log;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.giao.lib.common.view.DSLayout;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQFragment extends MusicBaseFragment {
    @Override
    protected void searchSongs() {
        // The handlers below treat page 1 as a fresh search: a response for it clears songs before
        // adding and scrolls the list to the top.
        page = 1;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        getMusicList(searchQuery, page);
    }

    /**
     * Reads items from data.list, each with an ar artist array and an al album object holding name
     * and picUrl. The page parameter shadows the field, so the value captured at call time decides
     * whether the response replaces or extends songs.
     */
    private void getListImp2(final String q, final int page) {
        // Uri.encode escapes the search text, so a query like a b&c becomes a%20b%26c and cannot
        // add its own parameters to the URL.
        final String url = "http://music.jsososo.com/apiMix/search?key=" + Uri.encode(q) + "&pageNo=" + page + "&type=0&_p=qq&_t=1594030023687";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                .build();
        // OkHttp delivers enqueue callbacks off the UI thread, so every change to views or the
        // adapter is posted through runOnUi.
        HttpUtils.getOkhttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If posting to the UI thread throws, the exception is swallowed, so a network
                // error never throws out of the callback.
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
                // Any status code reaches this read, and only the JSON parse below decides between
                // the success path and requestFail.
                final String res = response.body().string();
                JSONArray j = null;
                try {
                    // A non-JSON body or a missing data or list key ends up in the catch, which
                    // reports requestFail and stops this callback.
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

                            // Checks the searchQuery field as it is when the UI code runs, not q,
                            // so if a new search started while this call was in flight, that new
                            // query decides whether empty() is shown.
                            if (!Constants.isMatch(searchQuery)) {
                                empty();
                                return;
                            }
                            if (jsonArray.length() > 0) {
                                // Only page 1 clears songs; later pages append to what is already
                                // shown.
                                if (page == 1) {
                                    songs.clear();
                                }
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                                        String songname = jsonObject.getString("name");

                                        JSONArray artists = jsonObject.getJSONArray("ar");
                                        // Artist names are joined with &: ar entries named A and B
                                        // give A&B, and an empty ar array leaves the name empty.
                                        String artistname = "";
                                        if (artists.length() > 0) {
                                            artistname = artists.getJSONObject(0).getString("name");
                                            for (int k = 1; k < artists.length(); k++) {
                                                artistname += "&" + artists.getJSONObject(k).getString("name");
                                            }
                                        }
                                        String picurl = "";
                                        JSONObject al = jsonObject.getJSONObject("al");
                                        String id = jsonObject.getString("qqId");
                                        picurl = al.getString("picUrl");
                                        String album = al.getString("name");
                                        MusicModel music = new MusicModel();
                                        music.imageUrl = picurl;
                                        music.setSongName(songname);
                                        music.setArtistName(artistname);
                                        music.setId(id);
                                        music.setAlbumName(album);
                                        music.setPlatform(MusicModel.Platform.QQ);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        // Rows that fail either Constants check are dropped but
                                        // still count toward jsonArray.length(), so a page where
                                        // every row is filtered out still takes the success path
                                        // with nothing added.
                                        if (Constants.isMatch(songname) && Constants.isMatchSinger(artistname))
                                            songs.add(music);
                                    } catch (JSONException e) {
                                        // A missing or wrongly typed key skips only the current
                                        // row; the remaining rows are still read.
                                        e.printStackTrace();
                                    }
                                }
                                requestSuccess();
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();
                                // Only a fresh search jumps back to the top; appended pages keep
                                // the scroll position.
                                if (page == 1)
                                    mRecyclerView.scrollToPosition(0);
                            } else if (songs.size() <= 0) {
                                // An empty response with nothing already listed shows the empty
                                // state instead of ending load more.
                                empty();
                            } else {
                                // An empty later page keeps the rows already shown and ends load
                                // more.
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Reached only if posting the update itself throws; it logs without calling
                    // requestFail.
                    Log.e("失败", "获取酷狗音乐失败");
                }
            }
        });


    }


    /**
     * Fetches one page of up to count=20 results. The body is a top-level JSON array whose items
     * carry name, an artist array of plain values, id, pic_id and album.
     */
    private void getMusicList(final String q, final int page) {
        // Only the page number and the Uri.encode-escaped query vary in this URL.
        final String url = "https://api.zhuolin.wang/api.php?types=search&count=20&source=tencent&pages=" + page + "&name=" + Uri.encode(q);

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
                final String res = response.body().string();
                JSONArray j = null;
                try {
                    // The body must be a bare JSON array; an object or error text throws here and
                    // ends in requestFail.
                    j = new JSONArray(res);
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
                            // requestSuccess runs before the query check and before any row is
                            // read, so even a response that ends in the empty state first reports
                            // success.
                            requestSuccess();

                            // Uses the q passed to this call rather than the current field. It
                            // also sets the empty state on mDslDs directly instead of calling
                            // empty().
                            if (!Constants.isMatch(q)) {
                                mDslDs.setState(DSLayout.STATE_EMPTY);
                                return;
                            }
                            // An empty array on a later page keeps the rows already shown and ends
                            // load more.
                            if (jsonArray.length() > 0) {
                                if (page == 1) {
                                    songs.clear();
                                }
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                                        String songname = jsonObject.getString("name");

                                        JSONArray artists = jsonObject.getJSONArray("artist");
                                        String artistname = "";
                                        if (artists.length() > 0) {
                                            // Artist entries are plain values joined with &, so an
                                            // artist array of A and B gives A&B.
                                            artistname = artists.get(0).toString();
                                            for (int k = 1; k < artists.length(); k++) {
                                                artistname += "&" + artists.get(k).toString();
                                            }
                                        }
                                        String picurl = "";
                                        String id = jsonObject.getString("id");
                                        // The cover address is a fixed prefix followed by pic_id
                                        // and .jpg; no picture field is read from the response.
                                        picurl = "https://y.gtimg.cn/music/photo_new/T002R300x300M000" + jsonObject.getString("pic_id") + ".jpg";
                                        String album = jsonObject.getString("album");
                                        MusicModel music = new MusicModel();
                                        music.imageUrl = picurl;
                                        music.setSongName(songname);
                                        music.setArtistName(artistname);
                                        music.setId(id);
                                        music.setAlbumName(album);
                                        music.setPlatform(MusicModel.Platform.QQ);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        if (Constants.isMatch(songname) && Constants.isMatchSinger(artistname))
                                            songs.add(music);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();
                                if (page == 1)
                                    mRecyclerView.scrollToPosition(0);
                            } else {
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }
                            // Runs after both branches. A page 1 whose rows were all filtered out,
                            // or an empty response with nothing listed, shows empty() after the
                            // adapter update or loadMoreEnd.
                            if (songs.size() <= 0) {
                                empty();
                            }

                        }
                    });
                } catch (Exception e) {
                    Log.e("失败", "获取酷狗音乐失败");
                }
            }
        });


    }
}
