/*
 * Pages through one SoundCloud query. setQuery builds the first URL. Each getNextVideos call
 * fetches nextUrl synchronously on the shared client, maps each entry of collection to a
 * MusicModel, and keeps next_href as the following URL. noMorePages is the only end signal; it
 * becomes true once a reply's next_href is null or missing.
 */
package com.giao.lib.common.youtube;

import com.giao.lib.common.online.MusicModel;
import com.giao.lib.common.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches SoundCloud's public tracks API, 20 a page, following each reply's next_href. A failed
 * fetch, or one after the last page, gives an empty list.
 */
public class SoundCloudBySearch extends GetYouTubeVideos {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private String nextUrl;
    private boolean noMorePages;

    @Override
    public void init() {
        // init must run before setQuery; run afterwards, it would clear the URL that setQuery
        // built.
        nextUrl = null;
        noMorePages = false;
    }

    @Override
    public void setQuery(String query) {
        // addQueryParameter percent-encodes the value, so a query such as "Rock & Roll" reaches
        // the server as one q parameter.
        nextUrl = HttpUrl.parse("https://api.soundcloud.com/tracks").newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("limit", "20")
                .addQueryParameter("linked_partitioning", "1")
                .addQueryParameter("client_id", CLIENT_ID)
                .build().toString();
    }

    @Override
    public List<MusicModel> getNextVideos() {
        List<MusicModel> videos = new ArrayList<>();
        // After the last page, calls return a new empty list without making any request.
        if (noMorePages) {
            return videos;
        }
        Request request = new Request.Builder().url(nextUrl).build();
        // try-with-resources closes the response even when parsing throws.
        try (Response response = HttpUtils.getOkhttpClient().newCall(request).execute()) {
            JSONObject page = new JSONObject(response.body().string());
            // A reply without collection, or a track missing any key read below, throws
            // JSONException and drops the whole page.
            JSONArray collection = page.getJSONArray("collection");
            for (int i = 0; i < collection.length(); i++) {
                JSONObject track = collection.getJSONObject(i);
                MusicModel music = new MusicModel();
                music.setSongName(track.getString("title"));
                music.setArtistName(track.getJSONObject("user").getString("username"));
                music.setId(track.getString("id"));
                music.imageUrl = track.getString("artwork_url");
                music.setSongUrl(track.getString("stream_url"));
                videos.add(music);
            }
            // This must run before the next line, so getString is never called on a null or
            // missing link.
            noMorePages = page.isNull("next_href");
            nextUrl = noMorePages ? null : page.getString("next_href");
        } catch (IOException | JSONException e) {
            // Rows already parsed from this page are dropped. noMorePages and nextUrl keep their
            // old values, so the next call retries the same page.
            videos.clear();
        }
        return videos;
    }

    @Override
    public boolean noMoreVideoPages() {
        return noMorePages;
    }
}
