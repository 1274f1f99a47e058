/*
 * Keeps a static handle to the running Application. On creation it fetches the Kuwo home page once
 * to capture the kw_token cookie into kwCookie. The fetch is asynchronous, so kwCookie stays empty
 * until the reply arrives; a failed fetch leaves it empty for the whole run. Tests wait for it to
 * be non-empty before they search the KW tab.
 */
package com.raltebex.downloadggg8;

import android.app.Application;

import com.giao.lib.common.utils.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.Response;

public class App extends Application {
    /**
     * Assigned in onCreate; null before the Application has been created.
     */
    private static App myMusic;

    /**
     * The kw_token cookie that the Kuwo site sets at start; the Kuwo tab sends it with each search.
     */
    public volatile String kwCookie = "";

    public static App getMyMusic() {
        return myMusic;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myMusic = this;
        HttpUtils.getHttpResponse("http://www.kuwo.cn/", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // parseAll reads every Set-Cookie header against the request URL; if several
                // kw_token cookies arrive, the last one wins.
                for (Cookie cookie : Cookie.parseAll(call.request().url(), response.headers())) {
                    if (cookie.name().equals("kw_token")) {
                        // Written on an OkHttp thread and read from others, which is why the field
                        // is volatile.
                        kwCookie = cookie.value();
                    }
                }
                // Releases the connection; the body is never read.
                response.close();
            }
        });
    }
}
