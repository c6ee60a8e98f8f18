/*
 * Receives download events for one playback item: start with a state code, an error code, progress
 * as a percent plus a stored length, and completion with the final stored length.
 */
package com.cydara.nexdownload.client;

import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;

public interface DownloadListener {
    void onDownloadStart(NxbOfflinePlaybackInfo info, int state);

    void onDownloadError(NxbOfflinePlaybackInfo info, int errorCode);

    void onDownloadProgress(NxbOfflinePlaybackInfo info, int newPercent, double storeLength);

    void onDownloadComplete(NxbOfflinePlaybackInfo info, double storeLength);
}
