package com.cydara.go;

import android.os.Handler;
import android.os.Looper;

import com.cydara.go.bean.SearchNameKeyPair;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The content SDK: the signed-in user's library configuration, search autocomplete from the
 * backend, and the record of recent searches kept while the app runs.
 */
public class Go {

    /** Set when the user's subscriptions are known; null when signed out. */
    public static GoConfig goConfig;

    private static final List<SearchNameKeyPair> searchRecord = new ArrayList<>();
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Supplier<String> baseUrl;

    /** Gives the SDK the backend's base URL, read at each call. */
    public static void init(Supplier<String> backendBaseUrl) {
        baseUrl = backendBaseUrl;
    }

    public static void getAutocomplete(String keyword, AsyncTask.GoCallback<String[]> callback) {
        HttpUrl url = HttpUrl.get(baseUrl.get()).newBuilder("search/autocomplete")
                .addQueryParameter("keyword", keyword).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Enum.Error(null, e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    String[] words = new Gson().fromJson(body, String[].class);
                    main.post(() -> callback.onSuccess(words));
                } else {
                    Enum.Error error = new Gson().fromJson(body, Enum.Error.class);
                    main.post(() -> callback.onError(error));
                }
            }
        });
    }

    /** The recent searches, newest first, as a list that the caller may change. */
    public static synchronized List<SearchNameKeyPair> getSearchRecord() {
        return new ArrayList<>(searchRecord);
    }

    /** Puts a search at the front of the record, once per search key. */
    public static synchronized void addSearchRecord(SearchNameKeyPair pair) {
        searchRecord.removeIf(p -> p.getSearchKey().equals(pair.getSearchKey()));
        searchRecord.add(0, pair);
    }

    /** Removes the searches shown under this name. */
    public static synchronized void deleteSearchRecord(String displayName) {
        searchRecord.removeIf(p -> p.getDisplayName().equals(displayName));
    }
}
