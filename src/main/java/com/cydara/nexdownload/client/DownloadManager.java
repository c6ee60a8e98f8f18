/*
 * Client-side front for the download service. bindService connects to DownloadService through an
 * explicit intent, keeps the returned IDownloadServerInterface proxy in mService and registers
 * this object as the service's callback client. Commands such as start, stop and status go through
 * mService and are dropped or return defaults while it is null, so a connection must exist before
 * they take effect. Events the service sends back arrive on the IDownloadInterface.Stub methods
 * and are passed on to every registered DownloadListener through Platform. Listing, completeness
 * checks, updates and deletion of downloads work directly on local history tables and files, and
 * need no service.
 */
package com.cydara.nexdownload.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cydara.nexdownload.DownloadConfig;
import com.cydara.nexdownload.DownloadError;
import com.cydara.nexdownload.NexDownloader;
import com.cydara.nexdownload.callbacks.ServiceCallback;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.okhttp.utils.Platform;
import com.cydara.nexdownload.server.DownloadService;
import com.cydara.nexdownload.server.IDownloadServerInterface;
import com.cydara.nexdownload.sqlite.PlaybackHistory;
import com.cydara.nexdownload.sqlite.ProgrammeHistory;
import com.cydara.nexdownload.sqlite.SubtitleHistory;
import com.cydara.nexdownload.util.NexFileIO;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager extends IDownloadInterface.Stub {
    private final String TAG = "DownloadManager";
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static DownloadManager instance;
    /**
     * Action set on the bind intent; the explicit component set in bindService decides which
     * service is bound.
     */
    private static final String ACTION_DOWNLOAD_MANAGER_SERVICE = "com.cydara.action.download";
    /**
     * Null before the connection and after onServiceDisconnected; every command checks it first.
     */
    private IDownloadServerInterface mService;
    /**
     * Static and overwritten by each bindService call, so unbindService releases only the
     * connection stored by the most recent bind.
     */
    private static ServiceConnection sServiceConnection;
    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot and listeners may register or
     * unregister, even from inside a callback, without a ConcurrentModificationException.
     */
    private List<DownloadListener> mDownloadListeners = new CopyOnWriteArrayList<DownloadListener>();

    /**
     * none (not yet create) used
     */
    public static final int NONE = 0;

    /**
     * downloading.
     */
    public static final int DOWNLOADING = 1;

    /**
     * paused.
     */
    public static final int PAUSED = 2;

    /**
     * completed.
     */
    public static final int COMPLETED = 3;

    /**
     * is waiting.
     */
    public static final int PENDING = 4;

    /**
     * START and RESUME share their values with NONE and PAUSED.
     */
    public static final int START = 0;

    public static final int RESUME = 2;

    public DownloadManager() {

    }

    /**
     * True from the moment onServiceConnected stores the proxy, even if registerClient then fails,
     * until onServiceDisconnected clears it.
     */
    public boolean isInitialized() {
        return mService != null;
    }

    public boolean bindService(Context context) {
        return bindService(context, null);
    }

    /**
     * Returns whether Context.bindService started the binding; the proxy itself arrives later in
     * onServiceConnected, and serviceCallback reports that moment to the caller. A null context
     * returns false without binding.
     */
    public boolean bindService(Context context, final ServiceCallback serviceCallback) {
        if (context == null) {
            return false;
        }

        Intent service = new Intent(ACTION_DOWNLOAD_MANAGER_SERVICE);
        service.setComponent(new ComponentName(context.getApplicationContext(), DownloadService.class));
        sServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the proxy turns every later command into a no-op and makes
                // getDownloadStatus return NONE until the next connection.
                mService = null;
                if (serviceCallback != null) {
                    serviceCallback.onServiceDisconnected();
                }
                for (DownloadListener downloadListener : mDownloadListeners) {
                    // Listeners receive this error with a null info, so their onDownloadError must
                    // accept null.
                    downloadListener.onDownloadError(null, DownloadError.ERROR_DOWNLOAD_SERVICE_DEATH);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IDownloadServerInterface.Stub.asInterface(service);
                IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

                    @Override
                    public void binderDied() {
                        for (DownloadListener downloadListener : mDownloadListeners) {
                            downloadListener.onDownloadError(null, DownloadError.ERROR_DOWNLOAD_SERVICE_DEATH);
                        }
                    }
                };
                try {
                    service.linkToDeath(deathRecipient, 0);
                    // Registering this object lets the service call back into onDownloadStart,
                    // onDownloadError, onDownloadProgress and onDownloadComplete below.
                    mService.registerClient(DownloadManager.this);
                    if (serviceCallback != null) {
                        serviceCallback.onServiceConnected();
                    }
                } catch (RemoteException e) {
                    // If linking or registration throws, mService stays set, serviceCallback is
                    // not told of the connection, and listeners receive a service-death error
                    // instead.
                    e.printStackTrace();
                    for (DownloadListener downloadListener : mDownloadListeners) {
                        downloadListener.onDownloadError(null, DownloadError.ERROR_DOWNLOAD_SERVICE_DEATH);
                    }
                }
            }
        };
        return context.getApplicationContext().bindService(service, sServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (context == null) {
            return;
        }
        // Must follow bindService, since it releases whichever connection the last bind stored.
        context.getApplicationContext().unbindService(sServiceConnection);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Null is ignored. Adding the same listener twice makes it receive each event twice.
     */
    public void registerListener(DownloadListener downloadListener) {
        if (downloadListener != null) {
            mDownloadListeners.add(downloadListener);
        }
    }

    /**
     * Removes one registration of the listener; null is ignored.
     */
    public void unregisterListener(DownloadListener downloadListener) {
        if (downloadListener != null) {
            mDownloadListeners.remove(downloadListener);
        }
    }

    public void startDownload(NxbOfflinePlaybackInfo info, String adtag) {
        startDownload(info, null, adtag);
    }

    public void startDownload(final NxbOfflinePlaybackInfo info, final DownloadConfig downloadConfig,
            final String adtag) {
        // new Handler() attaches to the calling thread's Looper, so this must be called on a
        // thread that has one. mService is checked only when the posted task runs, and the request
        // is silently dropped if no service is bound at that point.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        mService.startDownload(info, downloadConfig, adtag);
                    } catch (RemoteException e) {
                        // The exception is only printed, and nothing is reported to listeners.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void stopDownload(final NxbInfo info) {
        // Same posting pattern as startDownload, including the Looper requirement and the silent
        // drop while unbound.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        mService.stopDownload(info);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void stopAllDownload(final boolean needResume) {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        // needResume is passed to the service unchanged.
                        mService.stopAllDownload(needResume);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void resumeAllDownload() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (mService != null) {
                    try {
                        mService.resumeAllDownload();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void removePending(NxbOfflinePlaybackInfo info) {
        // Unlike the start and stop calls, this runs synchronously on the caller's thread and
        // needs no Looper.
        if (info == null || mService == null) {
            return;
        }
        try {
            mService.removePending(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStart(final NxbOfflinePlaybackInfo info, final int state) throws RemoteException {
        // Each listener gets its own runnable on Platform.get().execute; info and state are
        // captured as finals for that deferred call.
        for (final DownloadListener downloadListener : mDownloadListeners) {
            Platform.get().execute(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadStart(info, state);
                }
            });
        }
    }

    @Override
    public void onDownloadError(final NxbOfflinePlaybackInfo info, final int errorCode) throws RemoteException {
        Log.d(TAG, "onDownloadError " + errorCode);
        for (final DownloadListener downloadListener : mDownloadListeners) {
            Platform.get().execute(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadError(info, errorCode);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(final NxbOfflinePlaybackInfo info, final int newPercent, final double storeLength)
            throws RemoteException {
        for (final DownloadListener downloadListener : mDownloadListeners) {
            Platform.get().execute(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadProgress(info, newPercent, storeLength);
                }
            });
        }
    }

    @Override
    public void onDownloadComplete(final NxbOfflinePlaybackInfo info, final double storeLength) throws RemoteException {
        for (final DownloadListener downloadListener : mDownloadListeners) {
            Platform.get().execute(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadComplete(info, storeLength);
                }
            });
        }
    }

    public boolean checkVideoExist(String url, String filePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            return false;
        }
        // Removes everything from the first '?' onward, so query parameters never change the file
        // name.
        url = url.replaceAll("\\?.*", "");
        // Requires a scheme before "://" (index above 0) and at least one character after it.
        if (url.indexOf("://") > 0 && url.length() > url.indexOf("://") + 3) {
            String urlRemovePrefix = url.substring(url.indexOf("://") + 3);
            // Separators, ':' and the other listed characters become '_', flattening host and path
            // into one file name.
            urlRemovePrefix = urlRemovePrefix.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_')
                    .replace('?', '_').replace('=', '_').replace('<', '_').replace('>', '_').replace('|', '_');
            // The separator is added only when missing, so a path given with or without a trailing
            // separator yields the same file.
            if (!filePath.endsWith(File.separator)) {
                filePath += File.separator;
            }
            File file = new File(filePath + urlRemovePrefix);
            if (file.exists()) {
                return true;
            }
        }
        // Fallback on the part after the last '/'. This needs a '/' past index 0 and a non-empty
        // tail, so a url ending in '/' skips this check.
        if (url.lastIndexOf("/") > 0 && url.length() > url.lastIndexOf("/") + 1) {
            String urlRemoveDomain = url.substring(url.lastIndexOf("/") + 1);
            urlRemoveDomain = urlRemoveDomain.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_')
                    .replace('?', '_').replace('=', '_').replace('<', '_').replace('>', '_').replace('|', '_');
            if (!filePath.endsWith(File.separator)) {
                filePath += File.separator;
            }
            File file = new File(filePath + urlRemoveDomain);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * context must not be null. The stop request is sent to the service synchronously, before the
     * folder and records are removed; with no service bound, only the local cleanup runs.
     */
    public void deleteDownload(Context context, NxbOfflinePlaybackInfo playbackInfo) {
        if (playbackInfo == null) {
            return;
        }
        if (mService != null) {
            try {
                mService.stopDownload(playbackInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        NexFileIO.deleteFolder(playbackInfo.getStorePath());
        PlaybackHistory.deleteHistory(context.getApplicationContext(), playbackInfo);
        SubtitleHistory.deleteHistory(context.getApplicationContext(), playbackInfo.getVideoId());

        // This runs after PlaybackHistory.deleteHistory, so the removed entry no longer counts
        // when checking whether another download still uses this programme. Only when none does
        // are the programme's image file and record removed.
        String programmeId = playbackInfo.getProgrammeId();
        if (!TextUtils.isEmpty(programmeId)) {
            if (!PlaybackHistory.isExistProgrammeId(context.getApplicationContext(), programmeId)) {
                String imageDic = ProgrammeHistory.getProgrammeImageDic(context.getApplicationContext(), programmeId);
                if (!TextUtils.isEmpty(imageDic)) {
                    NexFileIO.deleteFileSafely(new File(imageDic));
                }
                ProgrammeHistory.deleteHistory(context.getApplicationContext(), programmeId);
            }
        }
    }

    /**
     * Read straight from the local playback history; the service need not be bound.
     */
    public ArrayList<NxbOfflinePlaybackInfo> getDownloadList(Context context) {
        return PlaybackHistory.getOfflinePlaybackList(context.getApplicationContext());
    }

    public HashMap<String, NxbOfflinePlaybackInfo> getDownloadListForMap(Context context) {
        return PlaybackHistory.getOfflinePlaybackMap(context.getApplicationContext());
    }

    /**
     * NONE is returned for null info, a null videoId, an unbound service or a remote failure, so a
     * caller cannot tell these cases apart from a download that was never created.
     */
    public int getDownloadStatus(NxbInfo nxbPlaybackInfo) {
        if (nxbPlaybackInfo == null || nxbPlaybackInfo.getVideoId() == null) {
            return NONE;
        }
        if (mService == null) {
            return NONE;
        }
        try {
            return mService.getDownloadStatus(nxbPlaybackInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return NONE;
        }
    }

    /**
     * Complete means storePercent of at least 100 and a current folder size, in megabytes rounded
     * to six places, exactly equal to the stored length. Example: 5,242,880 bytes gives 5.0, so a
     * stored length of 5.0 passes and 4.999999 fails.
     */
    public boolean isComplete(Context context, NxbOfflinePlaybackInfo info) {
        boolean isComplete = false;
        if (info == null || info.getVideoId() == null) {
            return isComplete;
        }
        if (info.getStorePercent() < 100) {
            return isComplete;
        }
        long length = NexDownloader.getFolderSize(info.getStorePath());
        double storeLength = 0;
        try {
            // Dividing bytes by 1024 twice gives megabytes, and half-up rounding to six decimals
            // makes the exact double comparison below match stored values kept at that scale. If
            // this throws, storeLength stays 0.
            storeLength = new BigDecimal((double) length / 1024 / 1024).setScale(6, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (info.getStoreLength() == storeLength) {
            isComplete = true;
        }
        return isComplete;
    }

    /**
     * Short-circuit order means updateHistory runs only for a non-null info with a videoId whose
     * record already exists. The result is true only when updateHistory returns a count above
     * zero.
     */
    public boolean updateInfo(Context context, NxbInfo playbackInfo) {
        return playbackInfo != null && playbackInfo.getVideoId() != null
                && PlaybackHistory.isExist(context.getApplicationContext(), playbackInfo)
                && PlaybackHistory.updateHistory(context.getApplicationContext(), playbackInfo) > 0;
    }
}
