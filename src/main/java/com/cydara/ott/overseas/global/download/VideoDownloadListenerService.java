package com.cydara.ott.overseas.global.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydara.nexdownload.DownloadError;
import com.cydara.nexdownload.client.DownloadListener;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.ott.overseas.global.enums.Extra;

/**
 * Listens to the download library while it runs and hands each event on to the app's screens as
 * a local broadcast: start (with its state), progress (percent and stored MB), completion and
 * an error that stops the download (with its code), each with the download's info.
 */
public class VideoDownloadListenerService extends Service {

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onDownloadStart(NxbOfflinePlaybackInfo info, int state) {
            send(DownloadUtils.ACTION_DOWNLOAD_START, info, state, 0);
        }

        @Override
        public void onDownloadError(NxbOfflinePlaybackInfo info, int errorCode) {
            // Image, subtitle and ad failures do not stop the video download, so they are not told as a failed one.
            if (errorCode != DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR && errorCode != DownloadError.FAIL_DOWNLOAD_TTML_ERROR
                    && errorCode != DownloadError.FAIL_DOWNLOAD_AD_ERROR) {
                send(DownloadUtils.ACTION_DOWNLOAD_ERROR, info, errorCode, 0);
            }
        }

        @Override
        public void onDownloadProgress(NxbOfflinePlaybackInfo info, int newPercent, double storeLength) {
            send(DownloadUtils.ACTION_DOWNLOAD_PROGRESS, info, newPercent, storeLength);
        }

        @Override
        public void onDownloadComplete(NxbOfflinePlaybackInfo info, double storeLength) {
            send(DownloadUtils.ACTION_DOWNLOAD_COMPLETE, info, 100, storeLength);
        }
    };

    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadManager.getInstance().registerListener(listener);
    }

    @Override
    public void onDestroy() {
        DownloadManager.getInstance().unregisterListener(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void send(String action, NxbOfflinePlaybackInfo info, int value, double storeLength) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .putExtra(Extra.DOWNLOAD_PLAYBACK_INFO.name(), info)
                .putExtra(Extra.DOWNLOAD_INT_INFO.name(), value)
                .putExtra(Extra.STORE_LENGTH.name(), storeLength));
    }
}
