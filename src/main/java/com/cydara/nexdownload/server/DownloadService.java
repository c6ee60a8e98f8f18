package com.cydara.nexdownload.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The download service that DownloadManager binds to; every client gets the one
 * DownloadServiceImpl binder.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return DownloadServiceImpl.getInstance(this);
    }
}
