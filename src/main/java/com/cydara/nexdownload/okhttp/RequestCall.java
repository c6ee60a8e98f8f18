/*
 * Wraps one okhttp Call made from a built Request. The plain execute blocks and returns the
 * Response. The callback form enqueues the call, lets FileCallBack.saveFile write the body on
 * okhttp's worker thread, and posts the final success or error to the main thread through
 * Platform.
 */
package com.cydara.nexdownload.okhttp;

import com.cydara.nexdownload.okhttp.callback.FileCallBack;
import com.cydara.nexdownload.okhttp.utils.Platform;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request: run at once on the caller's thread, or in the background into a file with
 * the callback's methods on the main thread.
 */
public class RequestCall {

    private final Call mCall;

    RequestCall(OkHttpClient client, Request request) {
        // An okhttp Call runs only once, so each RequestCall supports a single execute of either
        // kind.
        mCall = client.newCall(request);
    }

    public Response execute() throws IOException {
        return mCall.execute();
    }

    /**
     * A failed answer reports its HTTP status, a failed transfer OkHttpError.ERROR_IO, and a
     * cancelled call OkHttpError.ERROR_NO_ERROR.
     */
    public Call execute(final FileCallBack callBack) {
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(call, call.isCanceled() ? OkHttpError.ERROR_NO_ERROR : OkHttpError.ERROR_IO);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        error(call, response.code());
                        return;
                    }
                    // The file is written here on the background thread, and only the final
                    // onResponse moves to the main thread; the id passed is always 0.
                    final File file = callBack.saveFile(response, 0);
                    Platform.get().execute(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(file, 0);
                        }
                    });
                } catch (IOException e) {
                    // A write that breaks off, for instance because cancelTag stopped the call
                    // mid-stream, gets the same cancelled-or-IO status as onFailure.
                    error(call, call.isCanceled() ? OkHttpError.ERROR_NO_ERROR : OkHttpError.ERROR_IO);
                } finally {
                    // The response is closed in finally on every path, including the early return
                    // for a non-success code, which releases its connection.
                    response.close();
                }
            }

            private void error(final Call call, final int status) {
                Platform.get().execute(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(call, status, 0);
                    }
                });
            }
        });
        return mCall;
    }
}
