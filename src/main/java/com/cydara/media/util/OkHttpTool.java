package com.cydara.media.util;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The player library's HTTP calls, on one shared OkHttp client. */
public class OkHttpTool {
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Headers headers, Callback callback) {
        client.newCall(new Request.Builder().url(url).headers(headers).build()).enqueue(callback);
    }
}
