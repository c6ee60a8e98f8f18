/*
 * Callbacks through which an AsyncTask-based download reports its start, an integer error code and
 * its completion.
 */
package com.cydara.nexdownload.callbacks;

import android.os.AsyncTask;

public interface DownloadCallbacks {
    void onDownloadStart(AsyncTask task);

    void onDownloadError(AsyncTask task, int errorCode);

    void onDownloadComplete(AsyncTask task);
}
