/*
 * One static OkHttpClient, built when the class loads, serves both kinds of call. App makes
 * asynchronous calls through getHttpResponse, and SoundCloudBySearch makes blocking ones through
 * getOkhttpClient().newCall().execute(). Both pass the same rewriting interceptor, so setting
 * music.api reroutes every request at once.
 */
package com.giao.lib.common.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one HTTP client that every search shares. When the system property music.api is set (for
 * example http://127.0.0.1:8089), each request goes to that scheme, host and port instead, its
 * path and query kept; it is read as each request is sent.
 */
public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // An unset or unparsable property makes HttpUrl.parse return null, and the
                    // request then goes out unchanged.
                    HttpUrl api = HttpUrl.parse(System.getProperty("music.api", ""));
                    if (api == null) {
                        return chain.proceed(request);
                    }
                    HttpUrl url = request.url().newBuilder()
                            .scheme(api.scheme()).host(api.host()).port(api.port()).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            })
            .build();

    public static OkHttpClient getOkhttpClient() {
        return client;
    }

    public static void getHttpResponse(String url, Callback callback) {
        // Asynchronous: the callback runs on an OkHttp thread, not the UI thread, and must close
        // the response it receives.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
