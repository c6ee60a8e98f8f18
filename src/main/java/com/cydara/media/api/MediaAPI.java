package com.cydara.media.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The player library's media API: the video heartbeat that tells whether this device may go on
 * playing for the member.
 */
public class MediaAPI {

    public enum HeartBeatStatus { NORMAL, KICK_OUT, USAGE_EXCEED_LIMIT, NETWORK_ERROR }

    public interface VideoHeartBeatListener {
        void onReceiveHeartBeat(HeartBeatStatus status);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private static String baseUrl;

    /** Sets the media API's base URL (an http URL ending in "/"). */
    public static void init(boolean debug, String host) {
        baseUrl = host;
    }

    /** Sends one heartbeat of this device (uuid) for the member; the answer reaches the listener on a worker thread. */
    public static void requestVideoHeartBeat(VideoHeartBeatListener listener, String memberToken, String uuid, long intervalMs) {
        HttpUrl url = HttpUrl.get(baseUrl).resolve("media/heartbeat");
        FormBody body = new FormBody.Builder().add("memberToken", String.valueOf(memberToken))
                .add("uuid", String.valueOf(uuid)).add("interval", String.valueOf(intervalMs)).build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onReceiveHeartBeat(HeartBeatStatus.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                listener.onReceiveHeartBeat(HeartBeatStatus.valueOf(response.body().string().trim()));
            }
        });
    }
}
