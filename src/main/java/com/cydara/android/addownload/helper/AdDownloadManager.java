/*
 * Gives each ad URL one file under the app's cache directory in "ads" and reports that file's
 * absolute path, downloading the ad there first on a single background thread when the file is
 * missing. A file that already exists counts as cached, so a download is only needed once per URL.
 * Every result is posted to the main thread, either as the path or as an AdError.
 */
package com.cydara.android.addownload.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps in-stream ad videos on the device (set-top boxes play ads from a local file): getAd hands
 * back the cached file of an ad URL, downloading it first when needed.
 */
public class AdDownloadManager {

    /**
     * getAd reports a 404 as NO_AD_AVAILABLE, any I/O failure as NETWORK_ERROR and any other
     * runtime failure as GENERAL_ERROR.
     */
    public enum AdError { AD_FILE_DELETED, NETWORK_ERROR, NO_AD_AVAILABLE, GENERAL_ERROR }

    public interface GetAdCallback {
        void onAdDownloadError(AdError error);

        void onAdDownloadComplete(String path);
    }

    private static AdDownloadManager instance;
    /**
     * Requests run one at a time, so a second request for the same URL waits, then finds the
     * finished file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized AdDownloadManager getInstance() {
        if (instance == null) {
            instance = new AdDownloadManager();
        }
        return instance;
    }

    /** The callback runs on the main thread with the local path, or the reason there is none. */
    public void getAd(Context context, final String url, final GetAdCallback callback) {
        final File file = new File(new File(context.getCacheDir(), "ads"), Uri.encode(url));
        executor.execute(() -> {
            if (file.exists()) {
                main.post(() -> callback.onAdDownloadComplete(file.getAbsolutePath()));
                return;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Other error codes make getInputStream throw, which lands in the IOException
                // branch.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    main.post(() -> callback.onAdDownloadError(AdError.NO_AD_AVAILABLE));
                    return;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                main.post(() -> callback.onAdDownloadComplete(file.getAbsolutePath()));
            } catch (java.io.IOException e) {
                // Drops a partly written file so the next call does not take it as cached.
                file.delete();
                main.post(() -> callback.onAdDownloadError(AdError.NETWORK_ERROR));
            } catch (RuntimeException e) {
                main.post(() -> callback.onAdDownloadError(AdError.GENERAL_ERROR));
            }
        });
    }
}
