/*
 * Collects an optional tag and a URL through chained setters, then wraps the shared client and the
 * finished okhttp Request in a RequestCall.
 */
package com.cydara.nexdownload.okhttp;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Builds a GET request with its tag.
 */
public class GetBuilder {

    private final OkHttpClient mClient;
    private Object mTag;
    private String mUrl;

    GetBuilder(OkHttpClient client) {
        mClient = client;
    }

    public GetBuilder tag(Object tag) {
        mTag = tag;
        return this;
    }

    public GetBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public RequestCall build() {
        // The URL must be set first, since okhttp's Request.Builder throws on a null or malformed
        // URL.
        return new RequestCall(mClient, new Request.Builder().url(mUrl).tag(mTag).build());
    }
}
