/*
 * Searches songs with a paged form POST that counts pages from 0. searchSongs resets page to 0,
 * and each request() sends searchQuery and page as the multipart fields q and page. The reply is
 * JSONP, so onResponse removes the callback prefix and the trailing ); before reading its response
 * array. It then maps each item on the UI thread to a MusicModel tagged Platform.VK that carries a
 * direct song URL. Page 0 replaces songs, later pages append, and network or parse errors end in
 * requestFail.
 */
package com.raltebex.downloadggg8.a_online.a_fragment;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;
import com.raltebex.downloadggg8.a_util.Constants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKFragment extends MusicBaseFragment {
    @Override
    protected void searchSongs() {
        // Pages start at 0 here, and the handler below tests page == 0 for a fresh search.
        page = 0;
        super.searchSongs();
    }

    @Override
    protected void request() {
        super.request();
        getVKMusicImp2(searchQuery, page);
    }

    String jQueryCallback = "jQuery213018293093867202792_1618636983637";

    private void getVKMusicImp2(final String q, final int page) {

        new FormBody.Builder()
                .add("q", q)
                .add("sort", "2")
                .add("count", "300")
                .add("performer_only", "0")
                .build();

        // Only q and page are sent; page is written as text, so page 2 becomes the field value 2.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("q", q)
                .addFormDataPart("page", "" + page)
                .build();

        // The callback name in this URL must match the prefix removed in onResponse, or the reply
        // cannot be parsed.
        Request request = new Request.Builder()
                .url("https://myfreemp3juices.cc/api/search.php?callback=jQuery21305061513807269791_1604631489613")
                .addHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36")
                .post(formBody).build();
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
                String jsonString = response.body().string();
                // Strip the JSONP callback wrapper around the JSON payload
                if (jsonString.startsWith("jQuery")) {
                    // replaceFirst takes a regex, hence the escaped parenthesis. A different
                    // callback name would leave the prefix in place, and the parse below would
                    // then fail into requestFail.
                    jsonString = jsonString.replaceFirst("jQuery21305061513807269791_1604631489613\\(", "");
                }
                // Drops the two closing characters, so {...}); becomes {...}; a reply without the
                // wrapper passes through unchanged.
                if (jsonString.endsWith(");")) {
                    jsonString = jsonString.substring(0, jsonString.length() - 1);
                    jsonString = jsonString.substring(0, jsonString.length() - 1);
                }
                try {
                    // A failed parse, a missing response array or an error while posting to the UI
                    // thread all land in the catch below and report requestFail.
                    JSONObject vkResponseObject = new JSONObject(jsonString);
                    final JSONArray jsonArray = vkResponseObject.getJSONArray("response");
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the q sent with this request, not the current searchQuery
                            // field.
                            if (!Constants.isMatch(q)) {
                                empty();
                                return;
                            }
                            if (jsonArray.length() > 0) {
                                if (page == 0) {
                                    songs.clear();
                                }
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    // Any exception for one item, such as a missing title, artist
                                    // or url, drops only that item.
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(j);

                                        String songName = jsonObject.getString("title");
                                        String singerName = jsonObject.getString("artist");
                                        // The playable url comes straight from the reply, so no id
                                        // is set on the model.
                                        String url = jsonObject.getString("url");

                                        MusicModel music = new MusicModel();
                                        // Album data is optional: if album, title, thumb or
                                        // photo_300 is missing, the song is still kept. Both
                                        // fields are assigned only after all four reads, so a
                                        // missing thumb leaves albumName unset too.
                                        try {
                                            JSONObject jsonAlbum = jsonObject.getJSONObject("album");
                                            String albumName = jsonAlbum.getString("title");
                                            JSONObject jsonImage = jsonAlbum.getJSONObject("thumb");
                                            String image = jsonImage.getString("photo_300");
                                            music.imageUrl = image;
                                            music.albumName = albumName;
                                        } catch (JSONException e) {

                                        }
                                        music.setSongName(songName);
                                        music.setArtistName(singerName);
                                        music.setSongUrl(url);
                                        music.setPlatform(MusicModel.Platform.VK);
                                        music.setFilePostfix("mp3");
                                        music.tp = MusicModel.Type.ONLINE;
                                        // Rows that fail either Constants check are left out, so
                                        // page 0 can end with an empty list even after
                                        // requestSuccess.
                                        if (Constants.isMatch(songName) && Constants.isMatchSinger(singerName))
                                            songs.add(music);
                                    } catch (Exception e) {
                                    }
                                }
                                requestSuccess();
                                mAdapter.setList(songs);
                                mAdapter.notifyDataSetChanged();
                                if (page == 0)
                                    mRecyclerView.scrollToPosition(0);
                            } else {
                                // An empty later page leaves the list as it is and ends load more.
                                // Only an empty first page shows empty().
                                if (page == 0) {
                                    empty();
                                } else {
                                    mAdapter.getLoadMoreModule().loadMoreEnd();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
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
