/*
 * Keeps a bounded set of active downloads plus a queue of pending ones and reports their progress
 * to one client through a binder interface. startDownload checks network, free space and battery,
 * then builds a NexDownloader and wires its progress, error and complete listeners to the
 * registered client. It then either queues the downloader in pendlist when the active count has
 * reached the config's maximum, or adds it to downloadlist and posts its init and start to the
 * main thread. stopDownload removes an id from both maps, releases it and calls
 * checkPendingDownload, which promotes the oldest pending entry, so completions, fatal errors and
 * stops each free a slot for the queue. The two static maps, the last config seen and the battery
 * state written by BatteryReceiver are shared by these methods, and the public methods that touch
 * the maps are synchronized on the instance.
 */
package com.cydara.nexdownload.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.cydara.nexdownload.DownloadConfig;
import com.cydara.nexdownload.DownloadError;
import com.cydara.nexdownload.NexDownloader;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.client.IDownloadInterface;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.sqlite.PlaybackHistory;
import com.cydara.nexdownload.util.NetworkUtils;
import com.cydara.nexdownload.util.StorageUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every status and error goes back through the single registered IDownloadInterface; while none is
 * registered, outcomes are not reported anywhere.
 */
public class DownloadServiceImpl extends IDownloadServerInterface.Stub {
    private static final String LOG_TAG = "DownloadServiceImpl";

    /**
     * Instance returned by getInstance; the constructor is also public, and each construction
     * replaces both static maps with empty ones.
     */
    private static DownloadServiceImpl sInstance;
    private IDownloadInterface mClient;
    private Context mContext;
    /**
     * Active downloaders keyed by video id; its size is what gets compared against getMaxDownload.
     */
    private static LinkedHashMap<String, NexDownloader> downloadlist;
    /**
     * Queued downloaders keyed by video id; insertion order makes checkPendingDownload promote the
     * earliest one first, and putting an existing key again keeps that key's original place in the
     * order.
     */
    private static LinkedHashMap<String, NexDownloader> pendlist;

    /**
     * Percent from the last battery broadcast. It is 0 until BatteryReceiver first runs, so a
     * start before then fails the battery check unless the configured level is 0.
     */
    private int batterLevel = 0;
    private boolean isCharging;
    private BatteryReceiver batteryReceiver;
    /**
     * Main-looper handler used to run downloader init/start and the delayed stop after errors on
     * the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last non-null config passed to startDownload, or a default built from the context; its max
     * count limits both queuing and promotion.
     */
    private DownloadConfig mDownloadConfig;


    public static DownloadServiceImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadServiceImpl(context);
        }
        return sInstance;
    }

    public DownloadServiceImpl(Context context) {
        // The application context is kept so the receiver registration and later lookups do not
        // hold on to the caller's context.
        mContext = context.getApplicationContext();
        downloadlist = new LinkedHashMap<>();
        pendlist = new LinkedHashMap<>();
        batteryReceiver = new BatteryReceiver();
        mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            try {
                // On API 28 and later, this gives this process's WebView its own data directory;
                // the call throws if WebView was already loaded in this process, hence the catch.
                WebView.setDataDirectorySuffix("download");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void registerClient(IDownloadInterface mClient) throws RemoteException {
        // Replaces any earlier client, so only the latest one receives callbacks.
        this.mClient = mClient;
    }

    @Override
    public void unregisterClient() throws RemoteException {
        this.mClient = null;
    }

    @Override
    public synchronized void startDownload(final NxbOfflinePlaybackInfo info, DownloadConfig downloadConfig, String adTag) throws RemoteException {
        Log.d(LOG_TAG, "startDownload start" + info);
        if (info == null) return;

        NxbOfflinePlaybackInfo infoTmp = info;
        // An id that is already active is ignored silently. A pending duplicate is not checked
        // here; it goes on and later replaces the queued entry.
        if (downloadlist.containsKey(info.getVideoId())) return;
        // A default config is built only when the call brings none and none has been remembered
        // yet.
        if (downloadConfig == null && mDownloadConfig == null) {
            mDownloadConfig = new DownloadConfig(mContext);
        }
        if (!(info instanceof NxbOfflinePlaybackInfo)) {
            infoTmp = new NxbOfflinePlaybackInfo(info.getVideoId(), info.getProgrammeId(), info.getUrl(), info.getTitle(), info.getType(), info.getEpisodeImageUrl(), info.getProgrammeImageUrl(), info.getUserToken(), info.getSynopsis(), info.getExtra(), 0, 0, 0.0, null, null, null, null, null, null);
            infoTmp.setWVKeyServer(info.getWVKeyServer());
            infoTmp.setHeaders(info.getHeaders());
            infoTmp.setWidevineKeyHeaders(info.getWidevineKeyHeaders());
            infoTmp.setSubtitle(info.getSubtitle());
        }

        // The network is checked before storage and battery. Without a client, every early return
        // here ends the request with no report at all.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (mClient != null) {
                mClient.onDownloadError(infoTmp, DownloadError.ERROR_NETWORK_NOT_AVAILABLE);
            }
            return;
        }

        // A per-call config takes precedence over the remembered one. Example: batterLevel 15,
        // required level 20, not charging gives FAIL_BATTERY_LEVEL; the same values while charging
        // pass.
        if (downloadConfig != null) {
            Log.d(LOG_TAG, "StorageUtils.getFreeSpace()" + StorageUtils.getStorageFreeSpace(downloadConfig.getCacheFolder()));
            Log.d(LOG_TAG, "downloadConfig.getStorage()" + downloadConfig.getStorage());
            if (StorageUtils.getStorageFreeSpace(downloadConfig.getCacheFolder()) < downloadConfig.getStorage()) {
                if (mClient != null) {
                    mClient.onDownloadError(infoTmp, DownloadError.FAIL_STORAGE);
                }
                return;
            }
            if (batterLevel < downloadConfig.getBatteryLevel() && !isCharging) {
                if (mClient != null) {
                    mClient.onDownloadError(infoTmp, DownloadError.FAIL_BATTERY_LEVEL);
                }
                return;
            }
        } else if (mDownloadConfig != null) {
            Log.d(LOG_TAG, "StorageUtils.getFreeSpace()" + StorageUtils.getStorageFreeSpace(mDownloadConfig.getCacheFolder()));
            Log.d(LOG_TAG, "mDownloadConfig.getStorage()" + mDownloadConfig.getStorage());
            if (StorageUtils.getStorageFreeSpace(mDownloadConfig.getCacheFolder()) < mDownloadConfig.getStorage()) {
                if (mClient != null) {
                    mClient.onDownloadError(infoTmp, DownloadError.FAIL_STORAGE);
                }
                return;
            }
            if (batterLevel < mDownloadConfig.getBatteryLevel() && !isCharging) {
                if (mClient != null) {
                    mClient.onDownloadError(infoTmp, DownloadError.FAIL_BATTERY_LEVEL);
                }
                return;
            }
        }
        // Listeners are attached before the queue decision, so a downloader that waits in pendlist
        // already has them when it is promoted.
        final NexDownloader nexDownloader = new NexDownloader(mContext, infoTmp, infoTmp.getEpisodeImageUrl(), infoTmp.getSubtitle(), adTag);

        if (downloadConfig != null) {
            nexDownloader.setConfig(downloadConfig);
        } else if (mDownloadConfig != null) {
            nexDownloader.setConfig(mDownloadConfig);
        }

        nexDownloader.initialize();
        final NxbOfflinePlaybackInfo finalInfoTmp = infoTmp;
        nexDownloader.setOnDownloadProgressListener(new NexDownloader.OnDownloadProgressListener() {
            @Override
            public void onDownloadProgress(NexDownloader downloader, int progress, double downloadedMB) {
                if (mClient != null) {
                    try {
                        // A null downloader falls back to the info captured at start, so the
                        // client still gets an identifiable item.
                        mClient.onDownloadProgress(downloader != null?downloader.getInfo():finalInfoTmp, progress, downloadedMB);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        nexDownloader.setOnDownloadErrorListener(new NexDownloader.OnDownloadErrorListener() {
            @Override
            public void onDownloadError(final NexDownloader downloader, int error) {
                Log.d(LOG_TAG, "onDownloadError error " + error);

                if (mClient != null) {
                    try {

                        mClient.onDownloadError(downloader !=null?downloader.getInfo():finalInfoTmp, error);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Image, subtitle and ad failures do not stop the video download
                if (error != DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR && error != DownloadError.FAIL_DOWNLOAD_TTML_ERROR && error != DownloadError.FAIL_DOWNLOAD_AD_ERROR) {
                    Log.d(LOG_TAG, "onDownloadError nexDownloader " + downloader);
                    // Fatal errors schedule stopDownload 200 ms later on the main thread instead
                    // of calling it inside the downloader's own callback; that stop frees the slot
                    // and promotes a pending entry.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopDownload(downloader != null?downloader.getInfo():finalInfoTmp);
                        }
                    }, 200);
                }
            }

        });

        nexDownloader.setOnDownloadCompleteListener(new NexDownloader.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(NexDownloader downloader, double size) {
                if (downloader != null && mClient != null) {
                    try {
                        mClient.onDownloadComplete(downloader != null?downloader.getInfo():finalInfoTmp, size);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Completion always ends in stopDownload, which drops the entry and lets the next
                // pending download start.
                stopDownload(downloader != null?downloader.getInfo():finalInfoTmp);
            }
        });

        // The config is remembered here, after the checks above, so later calls without a config
        // and checkPendingDownload use the same maximum.
        if (downloadConfig != null) {
            mDownloadConfig = downloadConfig;
        } else if (mDownloadConfig == null) {
            mDownloadConfig = new DownloadConfig(mContext);
        }
        // The request is queued once the active count reaches the maximum. Example: with a maximum
        // of 2 and two active, a third is stored in pendlist and reported as PENDING, and nothing
        // starts.
        if (downloadlist != null && downloadlist.size() >= mDownloadConfig.getMaxDownload()) {
            Log.d(LOG_TAG, "add download pending ");
            // put returns any downloader already queued under the same id; that one is released so
            // only the newest remains.
            NexDownloader earlier = pendlist.put(info.getVideoId(), nexDownloader);
            if (earlier != null) {
                earlier.downloadRelease();
            }
            if (mClient != null) {
                try {
                    // 4: pending
                    mClient.onDownloadStart(info, DownloadManager.PENDING);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // The key comes from the downloader's info, which is infoTmp, so it matches the ids that
        // stopDownload later removes.
        downloadlist.put(nexDownloader.getInfo().getVideoId(), nexDownloader);

        nexDownloader.downloadRelease();

        // Init and start run later on the main thread, outside this synchronized method; only the
        // membership check re-enters the lock.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop that came before this ran has already removed and released the downloader.
                synchronized (DownloadServiceImpl.this) {
                    if (downloadlist.get(nexDownloader.getInfo().getVideoId()) != nexDownloader) return;
                }
                // A nonzero result is passed to the client as the error code, and stopDownload
                // then frees the slot.
                int re = nexDownloader.initDownload();
                Log.d(LOG_TAG, "startDownloading " + re);
                if (re != 0) {
                    if (mClient != null) {
                        try {
                            mClient.onDownloadError(nexDownloader != null?nexDownloader.getInfo():finalInfoTmp, re);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    stopDownload(nexDownloader != null?nexDownloader.getInfo():finalInfoTmp);
                    return;
                }
                boolean isResumed = false;
                // A stored playback time for this id marks the start as a resume rather than a
                // fresh start.
                if (info != null && !TextUtils.isEmpty(PlaybackHistory.getStoredTime(mContext, info.getVideoId())))
                    isResumed = true;
                re = nexDownloader.downloadStart();
                if (re != 0) {
                    if (mClient != null) {
                        try {
                            mClient.onDownloadError(nexDownloader != null?nexDownloader.getInfo():finalInfoTmp, re);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    stopDownload(nexDownloader != null?nexDownloader.getInfo():finalInfoTmp);
                    return;
                }
                if (mClient != null) {
                    try {
                        // 2: resumed, 0: started
                        mClient.onDownloadStart(nexDownloader.getInfo(), isResumed ? DownloadManager.RESUME : DownloadManager.START);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(LOG_TAG, "startDownload end");
            }
        });
    }

    /**
     * Called only from synchronized methods in this class. Unlike startDownload, it runs init and
     * start right away while the lock is held. When mDownloadConfig is null, the capacity check is
     * skipped.
     */
    private void checkPendingDownload() {
        if (downloadlist != null && mDownloadConfig != null && downloadlist.size() >= mDownloadConfig.getMaxDownload())
            return;
        if (pendlist != null && pendlist.size() > 0) {
            Iterator<Map.Entry<String, NexDownloader>> iterator = pendlist.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, NexDownloader> entry = iterator.next();
                final NexDownloader downloader = entry.getValue();
                String key = entry.getKey();
                // Removed before the checks, so an entry that fails storage or battery is dropped,
                // released and reported, never retried. The recursion then tries the next one, at most once
                // per pending entry.
                pendlist.remove(key);

                // The checks use the config stored on the queued downloader, not mDownloadConfig;
                // a downloader with no config skips both checks.
                DownloadConfig downloadConfig = downloader.getConfig();
                if (downloadConfig != null) {
                    Log.d(LOG_TAG, "StorageUtils.getFreeSpace()" + StorageUtils.getStorageFreeSpace(downloadConfig.getCacheFolder()));
                    Log.d(LOG_TAG, "downloadConfig.getStorage()" + downloadConfig.getStorage());
                    if (StorageUtils.getStorageFreeSpace(downloadConfig.getCacheFolder()) < downloadConfig.getStorage()) {
                        if (mClient != null) {
                            try {
                                mClient.onDownloadError(downloader.getInfo(), DownloadError.FAIL_STORAGE);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        downloader.downloadRelease();
                        // The recursion tries the next queued entry after a failed one.
                        checkPendingDownload();
                        return;
                    }
                    if (batterLevel < downloadConfig.getBatteryLevel() && !isCharging) {
                        if (mClient != null) {
                            try {
                                mClient.onDownloadError(downloader.getInfo(), DownloadError.FAIL_BATTERY_LEVEL);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        downloader.downloadRelease();
                        checkPendingDownload();
                        return;
                    }
                }
                // From here on, a failure goes through stopDownload, which removes this entry and
                // calls checkPendingDownload again, so the next queued entry is still tried.
                downloadlist.put(downloader.getInfo().getVideoId(), downloader);

                downloader.downloadRelease();

                int re = downloader.initDownload();
                Log.d(LOG_TAG, "startDownloading " + re);
                if (re != 0) {
                    if (mClient != null) {
                        try {
                            mClient.onDownloadError(downloader.getInfo(), re);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    stopDownload(downloader.getInfo());
                    return;
                }
                boolean isResumed = false;
                // Same resume test as in startDownload, based on stored playback time.
                if (downloader != null && downloader.getInfo() != null && !TextUtils.isEmpty(PlaybackHistory.getStoredTime(mContext, downloader.getInfo().getVideoId())))
                    isResumed = true;
                re = downloader.downloadStart();
                if (re != 0) {
                    if (mClient != null) {
                        try {
                            mClient.onDownloadError(downloader.getInfo(), re);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    stopDownload(downloader.getInfo());
                    return;
                }
                if (mClient != null) {
                    try {
                        // 2: resumed, 0: started
                        mClient.onDownloadStart(downloader.getInfo(), isResumed ? DownloadManager.RESUME : DownloadManager.START);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(LOG_TAG, "startDownload end");
            }
        }
    }

    @Override
    public synchronized void stopDownload(NxbInfo info) {
        if (info != null) {
            Log.d(LOG_TAG, "stopDownload:" + info.getVideoId());
            NexDownloader downloader = downloadlist.remove(info.getVideoId());
            if (downloader != null) {
                downloader.downloadRelease();
            }
            downloader = pendlist.remove(info.getVideoId());
            if (downloader != null) {
                downloader.downloadRelease();
            }
        }
        checkPendingDownload();
    }

    @Override
    public synchronized void removePending(NxbInfo info) {
        if (info != null) {
            Log.d(LOG_TAG, "removePending:" + info.getVideoId());
            NexDownloader downloader = pendlist.remove(info.getVideoId());
            if (downloader != null) {
                downloader.downloadRelease();
            }
        }
    }

    @Override
    public synchronized void stopAllDownload(boolean overCriteria) throws RemoteException {
        if (downloadlist != null && downloadlist.size() > 0) {
            Iterator<Map.Entry<String, NexDownloader>> iterator = downloadlist.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NexDownloader> entry = iterator.next();
                String key = entry.getKey();
                NexDownloader value = entry.getValue();
                if (value != null) {
                    value.downloadRelease();
                }
                if (overCriteria && pendlist != null) {
                    pendlist.put(key, value);
                }
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                iterator.remove();
            }
        }

        if (!overCriteria && pendlist != null && pendlist.size() > 0) {
            Iterator<Map.Entry<String, NexDownloader>> iterator = pendlist.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NexDownloader> entry = iterator.next();
                NexDownloader value = entry.getValue();
                if (value != null) {
                    value.downloadRelease();
                }
                iterator.remove();
            }
        }
    }

    @Override
    public synchronized void resumeAllDownload() throws RemoteException {
        checkPendingDownload();
    }

    @Override
    public synchronized int getDownloadStatus(NxbInfo info) throws RemoteException {
        // 1: downloading, 4: pending, 0: none, 3: complete, 2: paused
        if (downloadlist != null && downloadlist.containsKey(info.getVideoId())) {
            return DownloadManager.DOWNLOADING;
        }
        if (pendlist != null && pendlist.containsKey(info.getVideoId())) {
            return DownloadManager.PENDING;
        }

        int percent = PlaybackHistory.getPercent(mContext, info);
        if (percent == -1) {
            return DownloadManager.NONE;
        } else if (percent == 100) {
            return DownloadManager.COMPLETED;
        } else
            return DownloadManager.PAUSED;
    }

    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both charging and full count as charging, which lets a low stored level pass the
            // battery checks.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The level is scaled to a percent and truncated. Example: level 57 with scale 100
            // gives 57; level 1 with scale 3 gives 33.
            float batteryPct = level / (float) scale;
            batterLevel = (int) (batteryPct * 100);
            System.err.println("batterLevel" + batterLevel);
        }
    }
}
