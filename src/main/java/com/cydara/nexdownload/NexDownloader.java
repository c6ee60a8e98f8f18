/*
 * Downloads one piece of offline content with NexPlayer in offline store mode, along with its
 * subtitle files, episode image and programme image, and reports one combined percentage to
 * listeners. Callers run initialize, then initDownload, then downloadStart, and finally
 * downloadRelease, because each step uses fields the earlier one set, such as the cache folder,
 * config and player. The video is fetched once per audio language. Completion of command 257
 * builds the language list and starts the player, and status reports feed mVideoPercent. Each end
 * of content, followed by a successful command 8, switches to the next language. Side downloads
 * and player callbacks all end in the synchronized updateProgress, which writes percent and size
 * to PlaybackHistory and, at 100, releases the player before reporting completion.
 */
package com.cydara.nexdownload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaDrm;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.nexstreaming.httpretrievestoresample.TVBHTTPRetrieveDataManager;
import com.nexstreaming.httpretrievestoresample.TVBHTTPStoreDataManager;
import com.nexstreaming.nexplayerengine.NexALFactory;
import com.nexstreaming.nexplayerengine.NexClosedCaption;
import com.nexstreaming.nexplayerengine.NexContentInformation;
import com.nexstreaming.nexplayerengine.NexDateRangeData;
import com.nexstreaming.nexplayerengine.NexID3TagInformation;
import com.nexstreaming.nexplayerengine.NexPictureTimingInfo;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexSessionData;
import com.nexstreaming.nexplayerengine.NexStreamInformation;
import com.nexstreaming.nexplayerengine.NexWVDRM;
import com.cydara.nexdownload.callbacks.DownloadCallbacks;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.okhttp.OkHttpError;
import com.cydara.nexdownload.okhttp.OkHttpUtils;
import com.cydara.nexdownload.okhttp.callback.FileCallBack;
import com.cydara.nexdownload.sqlite.PlaybackHistory;
import com.cydara.nexdownload.sqlite.ProgrammeHistory;
import com.cydara.nexdownload.sqlite.SubtitleHistory;
import com.cydara.nexdownload.util.NexFileIO;
import com.cydara.nexdownload.util.Util;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

/**
 * Registers itself as the player's listener in initDownload, so most IListener methods below are
 * empty. Only the end of content, error, command completion, status report and HTTP response
 * callbacks drive the download.
 */
public class NexDownloader implements NexPlayer.IListener {


    private final static String TAG = "NexDownloader";

    public final static String SUBTITLE = "subtitle";
    /**
     * Appended to a video or programme id to form the OkHttp request tag, so downloadRelease can
     * cancel the episode image request by the same tag.
     */
    public final static String IMAGE = "image";
    public final static String AD = "ad";

    private static final String LOG_TAG = "NexDownloader";

    public static final int MAX_PROGRESS = 100 + 2;

    /**
     * Bound to the main looper; end of content, open completion, status progress and error cleanup
     * are posted here rather than run on the thread that delivered the callback.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so every downloader shares this cached pool. Each subtitle task runs on it, and
     * subtitle tasks from several downloaders can run at the same time.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    private Context mContext;

    /**
     * Folder that receives the key file, the subtitles and the episode image. initialize sets it
     * from getStoreFolderPath, and initDownload, downloadVideo and setWideVine all rely on it
     * being set.
     */
    protected String mCacheFolderPath;
    protected DownloadConfig mConfig;
    /**
     * URL handed to open. initHistory and addHistory replace the info URL with the stored video
     * path when PlaybackHistory has a nonempty one.
     */
    protected String mVideoPath;

    protected NexPlayer mNexPlayer;
    private NexALFactory mNexALFactory;
    private NexWVDRM mNexWVDRM;

    protected NxbOfflinePlaybackInfo mNxbOfflinePlaybackInfo = null;

    private DownloadState downloadState = DownloadState.STATE_NONE;
    private OnDownloadErrorListener mOnDownloadErrorLinstener;
    private OnDownloadProgressListener mOnDownloadProgressListener;
    private OnDownloadCompleteListener mOnDownloadCompleteListener;

    private String  wv_key_server;
    private HashMap<String, String> headers;
    private HashMap<String, String> widevine_key_headers;

    /**
     * Last error code from initDownload, downloadStart or downloadVideo. 0 means success, and each
     * of these methods resets it on entry.
     */
    private int mError = 0;
    private String mCurrentAudioLanguage;
    private String mCurrentSubtitleLanguage;
    private String defaultLanguageAudio;
    private String defaultLanguageText;
    private NexStreamInformation mCurrentAudioStream;
    private NexStreamInformation mCurrentTextStream;
    private List<NexStreamInformation> audioStreams = new ArrayList<>();
    private List<NexStreamInformation> textStreams = new ArrayList<>();
    /**
     * Language of each audio stream, in the order initAudioStream found them. Its size sets how
     * many full passes the video needs and the denominator in updateProgress, and its order drives
     * the language switch in onAsyncCmdComplete.
     */
    private List<String> audioLanguages = new ArrayList<>();
    private List<String> subtitleLanguages = new ArrayList<>();
    /**
     * Latched by initTextStream once a subtitle choice is made, so later calls keep that choice
     * and only rebuild the lists.
     */
    private boolean isInitTextStream = false;

    private String mEpisodeImageUrl = null;
    /**
     * Absolute path of the saved episode image, set only on a successful response. It stays null
     * when the image fails or has no URL, and that null is what goes into the image history.
     */
    private String mEpisodeImageDic = null;
    private String mProgrammeImageUrl = null;
    private String mProgrammeImageDic = null;
    private List<NxbInfo.SubtitleInfo> mSubtitles = null;
    private String mAdtag = null;
    private SubtitleDownloadTask subtitleDownloadTask;

    private int mMaxProgress = MAX_PROGRESS;
    /**
     * Cumulative video progress across audio passes: pass k reports k*100 plus the engine's
     * percent. With two languages it runs from 0 to 200.
     */
    private int mVideoPercent;
    /**
     * Each status field moves from 0 to 1 once its side step ends, whether it succeeded or failed,
     * and adds one point to the numerator in updateProgress.
     */
    private int mEpisodeImageStatus = 0;
    private int mProgrammeImageStatus = 0;
    private int mSubtitleStatus = 0;
    /**
     * Number of audio passes finished. onEndOfContent increments it, and the command 8 branch
     * stops switching languages once it reaches the language count.
     */
    private int mAudioIndex = 0;
    boolean mWVLoadLibrary = false;

    /**
     * Passed to setProperties with 1 on the MediaDrm route and with 2 on the software DRM route in
     * setWideVine.
     */
    private static final int NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM = 215;

    boolean enableRetrieving = true;

    /**
     * Leaves the subtitle list, image URLs and ad tag null. As a result, downloadSubtitle counts
     * its step as done at once, and both image steps report an image error while still counting
     * toward progress, unless the programme image is already downloaded.
     */
    public NexDownloader(Context context, NxbOfflinePlaybackInfo info) {
        // Keeps the application context, so an activity passed in is not held by the downloader.
        mContext = context.getApplicationContext();
        mNxbOfflinePlaybackInfo = info;
    }

    /**
     * Takes the episode image URL and subtitle list from the caller, but reads the programme image
     * URL from info, so info must not be null here.
     */
    public NexDownloader(Context context, NxbOfflinePlaybackInfo info, String imageUrl, List<NxbInfo.SubtitleInfo> subtitle, String adTag) {
        mContext = context.getApplicationContext();
        mNxbOfflinePlaybackInfo = info;
        mEpisodeImageUrl = imageUrl;
        mProgrammeImageUrl = info.getProgrammeImageUrl() ;
        mSubtitles = subtitle;
        mAdtag = adTag;
    }


    public void setConfig(DownloadConfig downloadConfig) {
        mConfig = downloadConfig;
    }

    public DownloadConfig getConfig() {
        return mConfig;
    }


    public DownloadState getState() {
        return downloadState;
    }


    public NxbOfflinePlaybackInfo getInfo() {
        return mNxbOfflinePlaybackInfo;
    }

    public void setOnDownloadErrorListener(OnDownloadErrorListener listener) {
        mOnDownloadErrorLinstener = listener;
    }

    public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
        mOnDownloadProgressListener = listener;
    }

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
        mOnDownloadCompleteListener = listener;
    }

    /**
     * Must run before initDownload and downloadStart. It supplies a default config when none was
     * set, fixes the store folder, and writes that folder back into info so later calls to
     * getStoreFolderPath on this info pick the same folder.
     */
    public void initialize() {
        if(mConfig == null) {
            mConfig = new DownloadConfig(mContext);
        }
        mCacheFolderPath = getStoreFolderPath();
        Log.d(TAG, "mCacheFolderPath : " + mCacheFolderPath);
        mNxbOfflinePlaybackInfo.setStorePath(mCacheFolderPath);
        // The Widevine server and headers are read here, before initDownload calls setWideVine,
        // which uses them.
        wv_key_server = mNxbOfflinePlaybackInfo.getWVKeyServer();
        Log.d(TAG, "wv_key_server : " + wv_key_server);
        headers = mNxbOfflinePlaybackInfo.getHeaders();
        Log.d(TAG, "headers : " + (headers != null ? headers.keySet() : null));
        widevine_key_headers = mNxbOfflinePlaybackInfo.getWidevineKeyHeaders();
        Log.d(TAG, "widevine_key_headers : " + (widevine_key_headers != null ? widevine_key_headers.keySet() : null));

        // Creates or refreshes the playback history row and picks mVideoPath before any download
        // begins.
        initHistory(mNxbOfflinePlaybackInfo);

        addSubtitleHistory(mNxbOfflinePlaybackInfo);
    }

    /**
     * Builds the native stack in a fixed order. The factory must init before the player takes it,
     * and the player must init before properties, the listener and DRM setup are applied. Returns
     * 0 on success; otherwise it returns a DownloadError code and sets the state to STATE_ERROR.
     */
    public int initDownload() {
        mError = 0;

         {
            mNexPlayer = new NexPlayer();

            mNexALFactory = new NexALFactory();
            System.gc();
            // A false return stops setup here, before the factory is handed to the player, leaving
            // mNexPlayer constructed but not initialized.
            if (!mNexALFactory.init(mContext, android.os.Build.MODEL, "Auto", 1, 1)) {
                downloadState = DownloadState.STATE_ERROR;
                mError = DownloadError.INITIALIZATION_ERROR_NATIVE;
                return mError;
            }

            mNexPlayer.setNexALFactory(mNexALFactory);

            if (mNexPlayer.init(mContext, 1) != NexPlayer.NexErrorCode.NONE) {
                downloadState = DownloadState.STATE_ERROR;
                mError = DownloadError.INITIALIZATION_ERROR_NATIVE;
                return mError;
            }
            setProperties();
            mNexPlayer.setListener(this);

            if (mNxbOfflinePlaybackInfo != null) {
                System.err.println("type " + mNxbOfflinePlaybackInfo.getType());
                // Widevine content gets DRM set up before open, and a nonzero mError afterwards
                // stops setup. getType must not be null at this point.
                if (mNxbOfflinePlaybackInfo.getType().equals("wv")) {
                    setWideVine();

                    if (mError != 0) {
                        downloadState = DownloadState.STATE_ERROR;
                        return mError;
                    }
                } else if (mNxbOfflinePlaybackInfo.getType().equals("vmx")) {

                }
            }


            // Both the content folder and the shared programme image folder are created up front,
            // so the key listener, image callbacks and subtitle task find them.
            File file = new File(mCacheFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(getStorePrgrammeImagePath());
            if (!file.exists()) {
                file.mkdirs();
            }

            // Both store and retrieve managers are bound to this player, the engine library path
            // and the content folder; downloadRelease unbinds them.
            String strEnginePath =  findNativeLibraryPath(mContext, "nexplayerengine");
            Log.d(TAG, "strEnginePath "+strEnginePath);
            Log.d(TAG, "getEnginePath " + getEnginePath(mContext));
            Log.d(TAG, "mCacheFolderPath " + mCacheFolderPath);
            TVBHTTPStoreDataManager.initManagerMulti(mNexPlayer, strEnginePath, mCacheFolderPath);
            TVBHTTPRetrieveDataManager.initManagerMulti(mNexPlayer, strEnginePath, mCacheFolderPath);
        }


        return mError;
    }

    /**
     * Sets both the data inactivity timeout and the source open timeout to 1*1000*60 = 60000. A
     * null player is skipped.
     */
    public void setProperties()
    {
        if(mNexPlayer != null)
        {
            mNexPlayer.setProperty(NexPlayer.NexProperty.DATA_INACTIVITY_TIMEOUT, 1*1000*60);
            mNexPlayer.setProperty(NexPlayer.NexProperty.SOURCE_OPEN_TIMEOUT, 1*1000*60);
        }
    }

    /**
     * Asks the app's PathClassLoader for the library by its short name. When the loader is another
     * type or the lookup throws, it falls back to the lib folder under the data directory. A null
     * result from findLibrary is returned as is, not replaced by the fallback.
     */
    protected String findNativeLibraryPath(final Context context, final String libName){
        if(context == null){
            return null;
        }

        if(TextUtils.isEmpty(libName)){
            return null;
        }

        try{
            final ClassLoader classLoader = context.getClassLoader();
            if(classLoader instanceof PathClassLoader){
                final PathClassLoader pathClassLoader = (PathClassLoader) classLoader;
                return pathClassLoader.findLibrary(libName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return context.getApplicationInfo().dataDir + "/lib/libnexplayerengine.so";
    }

    /**
     * Builds a path to the engine library, used only in a log line in initDownload. It first cuts
     * the files directory after the package name, so /data/data/pkg/files with package pkg gives
     * /data/data/pkg/. On API 9 and above it then replaces that prefix with nativeLibraryDir read
     * by reflection; a reflection failure keeps the first prefix.
     */
    public static String getEnginePath(Context context) {
        Context appContext = context.getApplicationContext();
        String result = appContext.getFilesDir().getAbsolutePath();

        result = result.substring(0, result.indexOf(appContext.getPackageName()) + appContext.getPackageName().length()) + "/";

        ApplicationInfo info = context.getApplicationInfo();
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                result = ApplicationInfo.class.getField("nativeLibraryDir").get(info) + "/";
        } catch (Exception e) {

        }
        result += "libnexplayerengine.so";

        return result;
    }

    /**
     * Stamps the stored time, then starts the side steps before the video: subtitle, episode
     * image, and the programme image only if it is not already stored. Those steps finish
     * asynchronously, so the return value reflects only whether the video open was accepted.
     */
    public int downloadStart() {
        mError = 0;
        if(mNxbOfflinePlaybackInfo != null) {
            mNxbOfflinePlaybackInfo.setStoredTime(PlaybackHistory.getDateTime());
            PlaybackHistory.updateDateTimeAndPercent(mContext, mNxbOfflinePlaybackInfo);
        }

        downloadSubtitle();

        downloadImage();

        // A programme image already recorded as downloaded counts as done at once. Programme
        // images live in the shared IMAGE folder keyed by programme id, so episodes of one
        // programme share a single image.
        boolean isDownloaded = ProgrammeHistory.isDownloaded(mContext, mNxbOfflinePlaybackInfo.getProgrammeId());
        if(isDownloaded) {
            mProgrammeImageStatus = 1;
            updateProgress();
        } else {
            ProgrammeHistory.addHistory(mContext, mNxbOfflinePlaybackInfo.getProgrammeId(), mNxbOfflinePlaybackInfo.getProgrammeImageUrl());
            downloadProgrammeImage();
        }

        mError = downloadVideo();
        return mError;
    }

    private void downloadSubtitle() {
        Log.e(TAG, "downloadSubtitle");
        if(mNxbOfflinePlaybackInfo != null && mSubtitles != null) {
            // Runs the subtitle list through SubtitleDownloadTask on the shared pool, saving into
            // the content folder under the video id. The task is kept so downloadRelease can
            // cancel it.
            subtitleDownloadTask = new SubtitleDownloadTask(mContext, mCacheFolderPath, mNxbOfflinePlaybackInfo.getVideoId(), mSubtitles, new DownloadCallbacks() {
                @Override
                public void onDownloadStart(AsyncTask task) {

                }

                @Override
                public void onDownloadComplete(AsyncTask task) {
                    mSubtitleStatus = 1;
                    updateProgress();
                }

                @Override
                public void onDownloadError(AsyncTask task, int status) {
                    // An error still marks the subtitle step as finished and counts it, so the
                    // download can reach 100 when the subtitle ends last.
                    mSubtitleStatus = 1;
                    if(mOnDownloadErrorLinstener != null) {
                        mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, DownloadError.FAIL_DOWNLOAD_TTML_ERROR);
                    }
                    updateProgress();
                }
            });
            subtitleDownloadTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        } else {
            // With no subtitle list no task runs, so the step counts as done and never holds
            // back 100.
            mSubtitleStatus = 1;
        }
    }

    /**
     * Fetches the episode image into the content folder, passing the video id to FileCallBack and
     * tagging the request so downloadRelease can cancel it. Success, failure and a missing URL all
     * set the status to 1 and write the image history, so this step always counts toward progress.
     */
    private void downloadImage() {
        if(mNxbOfflinePlaybackInfo != null && !TextUtils.isEmpty(mEpisodeImageUrl)) {
            OkHttpUtils.getInstance()
                    .get()
                    .tag(mNxbOfflinePlaybackInfo.getVideoId() + IMAGE)
                    .url(mEpisodeImageUrl)
                    .build()
                    .execute(new FileCallBack(mCacheFolderPath, mNxbOfflinePlaybackInfo.getVideoId()) {
                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            Log.e(TAG, "downloadImage progress :" + progress + " total " + total + " id " + id);
                        }

                        @Override
                        public void onError(Call call, int status, int id) {
                            Log.e(TAG, "downloadImage onError :" + status);

                            mEpisodeImageStatus = 1;
                            PlaybackHistory.updateImageHistory(mContext, mNxbOfflinePlaybackInfo.getVideoId(), mEpisodeImageDic, mEpisodeImageStatus);
                            updateProgress();
                            // Only a status above OkHttpError.ERROR_NO_ERROR reaches the error
                            // listener. Lower or equal statuses still finish the step, but
                            // silently.
                            if(mOnDownloadErrorLinstener != null && status > OkHttpError.ERROR_NO_ERROR) {
                                mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR);
                            }
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            Log.e(TAG, "downloadImage onResponse :" + response.getAbsolutePath());
                            // The saved path is written to the image history together with status
                            // 1.
                            mEpisodeImageDic = response.getAbsolutePath();

                            mEpisodeImageStatus = 1;
                            PlaybackHistory.updateImageHistory(mContext, mNxbOfflinePlaybackInfo.getVideoId(), mEpisodeImageDic, mEpisodeImageStatus);
                            updateProgress();
                        }

                    });


        } else {
            // With no URL, the step is counted as done with a null image path and is still
            // reported as an image error.
            Log.e(TAG, "downloadImage image path empty");
            mEpisodeImageStatus = 1;
            PlaybackHistory.updateImageHistory(mContext, mNxbOfflinePlaybackInfo.getVideoId(), mEpisodeImageDic, mEpisodeImageStatus);
            updateProgress();

            if(mOnDownloadErrorLinstener != null) {
                mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR);
            }
        }
    }

    /**
     * Same flow as downloadImage, but it stores into the shared IMAGE folder under the programme
     * id and writes ProgrammeHistory. Failure or a missing URL writes status 0 to that history,
     * while mProgrammeImageStatus still becomes 1 so progress moves on.
     */
    private void downloadProgrammeImage() {
        if(mNxbOfflinePlaybackInfo != null && !TextUtils.isEmpty(mProgrammeImageUrl)) {
            OkHttpUtils.getInstance()
                    .get()
                    .tag(mNxbOfflinePlaybackInfo.getProgrammeId() + IMAGE)
                    .url(mProgrammeImageUrl)
                    .build()
                    .execute(new FileCallBack(getStorePrgrammeImagePath(), mNxbOfflinePlaybackInfo.getProgrammeId()) {
                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            Log.e(TAG, "downloadProgrammeImage progress :" + progress + " total " + total + " id " + id);
                        }

                        @Override
                        public void onError(Call call, int status, int id) {
                            Log.e(TAG, "downloadProgrammeImage onError :" + status);

                            mProgrammeImageStatus = 1;
                            ProgrammeHistory.updateHistory(mContext, mNxbOfflinePlaybackInfo.getProgrammeId(), mProgrammeImageDic, 0);
                            updateProgress();

                            if(mOnDownloadErrorLinstener != null && status > OkHttpError.ERROR_NO_ERROR) {
                                mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR);
                            }
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            Log.e(TAG, "downloadProgrammeImage onResponse :" + response.getAbsolutePath());
                            mProgrammeImageDic = response.getAbsolutePath();
                            mProgrammeImageStatus = 1;
                            ProgrammeHistory.updateHistory(mContext, mNxbOfflinePlaybackInfo.getProgrammeId(), mProgrammeImageDic, mProgrammeImageStatus);
                            updateProgress();
                        }

                    });


        } else {
            Log.e(TAG, "downloadProgrammeImage image path empty");
            mProgrammeImageStatus = 1;
            ProgrammeHistory.updateHistory(mContext, mNxbOfflinePlaybackInfo.getProgrammeId(), mProgrammeImageDic, 0);
            updateProgress();

            if(mOnDownloadErrorLinstener != null) {
                mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, DownloadError.FAIL_DOWNLOAD_IMAGE_ERROR);
            }
        }
    }

    /**
     * Hands each entry to the player as one key:value string, so a Cookie entry with value a=1
     * becomes Cookie:a=1, with no space after the colon. The arrays only feed the loop and the
     * log. A null or empty map adds nothing, and mNexPlayer must already exist.
     */
    protected void addHTTPHeaderFields(HashMap<String,String> header){
        if((header == null) || (header.isEmpty())){
            return;
        }

        String[] keys = new String[header.size()];
        String[] values = new String[header.size()];
        int count = 0;
        for(Map.Entry<String, String> entry : header.entrySet()){
            keys[count] = entry.getKey();
            values[count] = entry.getValue();

            Log.d(TAG, "cookie"  + keys[count]);
            mNexPlayer.addHTTPHeaderFields(keys[count] + ":" + values[count]);
            count++;
        }
    }

    /**
     * Requires a player that passed init. Before open, it pins a single target bitrate, applies
     * headers, switches to offline store mode and installs the key listener. The player is started
     * later, when command 257 completes successfully in onAsyncCmdComplete.
     */
    private int downloadVideo() {
        mError = 0;
        if (mNexPlayer.isInitialized()) {
            int[] target_bandwidth = new int[1];
            // Uses the config bitrate unless info already holds a stored bandwidth above 0. The
            // choice is saved back into info, so a later run on the same info asks for the same
            // bitrate.
            int videoBitrate = getVideoBitrate();
            mNxbOfflinePlaybackInfo.setStoreBandWidth(videoBitrate);
            target_bandwidth[0] = videoBitrate;
            mNexPlayer.setVideoBitrates(target_bandwidth, 2);

            addHTTPHeaderFields(headers);

            mNexPlayer.setOfflineMode(true, true);

            mNexPlayer.setOfflineKeyListener(new NexPlayer.IOfflineKeyListener() {
                // Each key the engine hands over is written as wvcert.bin in the content folder,
                // recreating the folder first if it is missing.
                @Override
                public void onOfflineKeyStoreListener(NexPlayer nexPlayer, byte[] bytes) {
                    Log.d(TAG, "onOfflineKeyStoreListener " + (bytes != null ? bytes.length : 0));
                    File keyFile = null;
                    File folder = new File(mCacheFolderPath);

                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    keyFile = new File(folder, "wvcert.bin");

                    NexFileIO.writeFile(keyFile, bytes);
                }

                // Returns null, so no stored key is handed back to the engine from here.
                @Override
                public byte[] onOfflineKeyRetrieveListener(NexPlayer nexPlayer) {
                    Log.d(TAG, "onOfflineKeyRetrieveListener");
                    return null;
                }

                @Override
                public void onOfflineKeyExpiredListener(NexPlayer nexPlayer) {

                }

            });

            Log.d(TAG, "Store Target BW : " + videoBitrate);
            if (mNexPlayer.open(mVideoPath, null, null, 2, 0) != 0) {
                downloadState = DownloadState.STATE_ERROR;
                mError = DownloadError.ERROR_OPEN_SRC_DOWNLOAD_FAIL;
            } else {
                downloadState = DownloadState.STATE_DOWNLOADING;
            }
        } else {
            downloadState = DownloadState.STATE_ERROR;
            mError = DownloadError.INITIALIZATION_ERROR_NATIVE;
        }

        return mError;
    }

    /**
     * Acts only when the player state is above 2. A stop that returns 0 refreshes the history row.
     * The thread then polls every 200 ms until the state is 2 or above 5, so the caller blocks
     * until the stop settles.
     */
    private void downloadStop() {
        if (mNexPlayer != null && mNexPlayer.isInitialized() && mNexPlayer.getState() > 2) {

            if (mNexPlayer.stop() == 0) {
                addHistory(mNxbOfflinePlaybackInfo);
            }

            // wait until the player is back in state 2
            while (true) {
                if (mNexPlayer.getState() == 2)
                    break;

                if (mNexPlayer.getState() > 5)
                    break;

                Log.i(LOG_TAG, "NexPlayer.while()" + mNexPlayer.getState());

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tears down in order: stop and close the player, release the software DRM, the player and the
     * factory, unbind the data managers, cancel the subtitle task and the episode image request,
     * then possibly delete the folder. STATE_DOWNLOADED survives release; any other state becomes
     * STATE_NONE. When no player exists, only the state reset runs.
     */
    public void downloadRelease() {
        if(downloadState == null || downloadState != DownloadState.STATE_DOWNLOADED) {
            downloadState = DownloadState.STATE_NONE;
        }
        if (mNexPlayer != null) {
            int playerState = mNexPlayer.getState();
            Log.d(TAG, "onDestroy. getState:" + playerState);

            if (playerState > 1) {
                downloadStop();
            }

            // The state is read again because downloadStop may have changed it; close runs only
            // while the state is still above 1.
            if (mNexPlayer.getState() > 1) {
                if (mNexPlayer != null) {
                    mNexPlayer.close();
                }
            }

            if (mNexWVDRM != null) {
                mNexWVDRM.releaseDRMManager();
            }

            if (mNexPlayer != null) {
                mNexPlayer.release();
            }

            if (mNexALFactory != null) {
                mNexALFactory.release();
            }
            // The managers are unbound with a path built from the data directory.
            String strEnginePath = mContext.getApplicationInfo().dataDir + "/lib/libnexplayerengine.so";
            TVBHTTPStoreDataManager.deinitManagerMulti(mNexPlayer, strEnginePath);
            TVBHTTPRetrieveDataManager.deinitManagerMulti(mNexPlayer, strEnginePath);

            if(subtitleDownloadTask != null) {
                subtitleDownloadTask.cancel(true);
                subtitleDownloadTask = null;
            }

            if(mNxbOfflinePlaybackInfo != null) {
                // Only the episode image tag is cancelled here; the programme image request uses a
                // different tag built from the programme id.
                OkHttpUtils.getInstance().cancelTag(mNxbOfflinePlaybackInfo.getVideoId() + IMAGE);
            }

            // The folder is removed when NexFileIO.isCacheExist reports false for it.
            if(!NexFileIO.isCacheExist(mCacheFolderPath)) {
                NexFileIO.deleteFolder(mCacheFolderPath);
            }

            // Nulling both fields lets onStatusReport and errorHandle ignore late callbacks and
            // lets a new initDownload build fresh objects.
            mNexPlayer = null;
            mNexALFactory = null;
        }
    }

    /**
     * Picks the DRM route. MediaDrm is used when the OS is API 18 or newer and supports the wvuuid
     * scheme; otherwise the software NexWVDRM manager is used. Either route first deletes an old
     * certificate file, drops any Content-Type entry from the Widevine headers before handing them
     * over, and sets the DRM property to 1 or 2.
     */
    public void setWideVine() {

        UUID wvuuid = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MediaDrm.isCryptoSchemeSupported(wvuuid)) {
            // use MediaDrm Path
            String strCertPath = mCacheFolderPath + "wvcert.bin";
            Log.d(TAG, "strCertPath" + strCertPath);
            try {
                File fS = new File(strCertPath);
                if (fS.exists()) {
                    fS.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, " use media drm for widevine ");
            String serverUrl = wv_key_server;
            mNexPlayer.setNexMediaDrmKeyServerUri(serverUrl);
            if((widevine_key_headers != null) && (!widevine_key_headers.isEmpty())) {
                // Content-Type is removed from the widevine_key_headers map itself, so it is also
                // missing for any later use of that map.
                if(widevine_key_headers.containsKey("Content-Type")){
                    widevine_key_headers.remove("Content-Type");
                }
                mNexPlayer.setNexMediaDrmOptionalHeaderFields(widevine_key_headers);
                for (Map.Entry<String, String> map : widevine_key_headers.entrySet()) {

                    Log.d(TAG, "widevine_key_headers key===" + map.getKey());

                }
            }
            mNexPlayer.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 1);
            return;
        }
        Log.d(TAG, " use sw for widevine ");
        // A manager left over from an earlier call is released before a new one replaces it.
        if (mNexWVDRM != null) {
            mNexWVDRM.releaseDRMManager();
            mNexWVDRM = null;
        }

        checkCert();

        mNexWVDRM = new NexWVDRM();
        // The software route uses a wvcert path with no extension, joined directly onto the folder
        // path.
        String strCertPath = mCacheFolderPath + "wvcert";
        Log.d(TAG, "strCertPath" + strCertPath);
        try {
            File fS = new File(strCertPath);
            if (fS.exists()) {
                fS.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String strServerAddr = wv_key_server;

        Log.d(TAG, "SWDRM: Proxy server addr is.. ( " + strServerAddr + " )");

        // Only a 0 return from initDRMManager installs the listener and headers and sets the
        // property to 2.
        if (mNexWVDRM.initDRMManager(getEnginePath(), strCertPath, strServerAddr, 1) == 0) {
            mNexWVDRM.enableWVDRMLogs(true);
            mNexWVDRM.setListener(new NexWVDRM.IWVDrmListener() {
                // Splits the key attribute on newlines and returns the first line containing
                // com.widevine; if no line does, it returns the input unchanged. For A\nB
                // com.widevine\nC the lines are A, B com.widevine and C, so B com.widevine is
                // returned. Splitting stops when the remainder starts with a newline, and that
                // remainder is kept as one entry.
                @Override
                public String onModifyKeyAttribute(String value) {
                    Log.d(TAG, "onModifyKeyAttribute");

                    Log.d(TAG, "Key Attr: " + value);

                    String uri1line = "";
                    String uri2line = "";
                    String remaining = value;


                    List<String> attr = new ArrayList<String>();

                    int loc = 0;
                    while ((loc = remaining.indexOf("\n")) != -1 && loc != 0) {
                        uri2line = remaining.substring(0, loc);
                        attr.add(uri2line);

                        remaining = remaining.substring(loc + 1, remaining.length());
                    }

                    // Both branches append whatever follows the last newline, so the final line is
                    // always checked.
                    if ((loc == -1 || loc == 0) && !uri2line.isEmpty()) {
                        attr.add(remaining.substring(0, remaining.length()));
                    } else {
                        attr.add(remaining);
                    }

                    // return the first line carrying a Widevine key, otherwise the unchanged attribute
                    for (int i = 0; i < attr.size(); i++) {
                        uri1line = attr.get(i);
                        if (uri1line.indexOf("com.widevine") != -1) {
                            Log.d(TAG, "Found Key!");
                            value = uri1line;
                            break;
                        }
                    }

                    return value;
                }
            });

            if((widevine_key_headers != null) && (!widevine_key_headers.isEmpty())) {
                if(widevine_key_headers.containsKey("Content-Type")){
                    widevine_key_headers.remove("Content-Type");
                }
                mNexWVDRM.setNexWVDrmOptionalHeaderFields(widevine_key_headers);

                for (Map.Entry<String, String> map : widevine_key_headers.entrySet()) {

                    Log.d(TAG, "widevine_key_headers key===" + map.getKey());

                }
            }

            mNexPlayer.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 2);
        }

    }

    /**
     * Deletes cert.bin at the root of external storage when storage is mounted; otherwise nothing
     * is touched.
     */
    private void checkCert() {
        String strCertPath = "";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            strCertPath = Environment.getExternalStorageDirectory().toString() + File.separator + "cert.bin";
        } else {
            return;
        }


        try {
            File fS = new File(strCertPath);
            if (fS.exists()) {
                fS.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same lookup as findNativeLibraryPath with the name fixed to nexplayerengine. Its result is
     * the engine path given to the software DRM manager.
     */
    private String getEnginePath()
    {
        if(mContext == null){
            return null;
        }
        try{
            final ClassLoader classLoader = mContext.getClassLoader();
            if(classLoader instanceof PathClassLoader){
                final PathClassLoader pathClassLoader = (PathClassLoader) classLoader;
                return pathClassLoader.findLibrary("nexplayerengine");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(mContext != null)
            return mContext.getApplicationInfo().dataDir + "/lib/libnexplayerengine.so";
        else
            return null;
    }

    /**
     * Prefers the path already on info, then the path PlaybackHistory stored for the video id,
     * then a new NexFileIO folder for the video id under the config cache folder. A video already
     * in history therefore keeps the folder recorded for it. Needs mConfig, which initialize
     * guarantees.
     */
    private String getStoreFolderPath() {
        String path = null;
        if (!TextUtils.isEmpty(mNxbOfflinePlaybackInfo.getStorePath())) {
            path = mNxbOfflinePlaybackInfo.getStorePath();
        } else {
            path = PlaybackHistory.getStorePath(mContext, mNxbOfflinePlaybackInfo.getVideoId(), mConfig.getCacheFolder());
            if (path == null)
                path = NexFileIO.getCacheFolderPath(mConfig.getCacheFolder(), mNxbOfflinePlaybackInfo.getVideoId());
        }
        return path;
    }


    /**
     * One IMAGE folder under the cache folder holds every programme image.
     */
    private String getStorePrgrammeImagePath() {
        return NexFileIO.getCacheFolderPath(mConfig.getCacheFolder(), "IMAGE");
    }

    private int getVideoBitrate() {
        int bitrate = mConfig.getStoreTrackBW();
        if (mNxbOfflinePlaybackInfo.getStoreBandWidth() > 0)
            bitrate = mNxbOfflinePlaybackInfo.getStoreBandWidth();

        return bitrate;
    }

    /**
     * Called from initialize. An existing row is re-initialised from info; otherwise a new row is
     * added. mVideoPath starts as the info URL and is replaced by the stored video path when the
     * row has a nonempty one.
     */
    private void initHistory(NxbOfflinePlaybackInfo info) {
        mVideoPath = info.getUrl();
        if(PlaybackHistory.isExist(mContext, info)) {
            PlaybackHistory.initHistory(mContext, info);
            String videoPath = PlaybackHistory.getVideoPath(mContext, info.getVideoId());
            if(!TextUtils.isEmpty(videoPath)) {
                mVideoPath = videoPath;
            }
        } else {
            PlaybackHistory.addHistory(mContext, info);
        }
    }

    /**
     * Runs after a stop that returns 0 in downloadStop. Unlike initHistory, it only updates the
     * time and percent of an existing row.
     */
    private void addHistory(NxbOfflinePlaybackInfo info) {
        mVideoPath = info.getUrl();
        if(PlaybackHistory.isExist(mContext, info)) {
            PlaybackHistory.updateDateTimeAndPercent(mContext, info);
            String videoPath = PlaybackHistory.getVideoPath(mContext, info.getVideoId());
            if(!TextUtils.isEmpty(videoPath)) {
                mVideoPath = videoPath;
            }
        } else {
            PlaybackHistory.addHistory(mContext, info);
        }
    }


    /**
     * Writes the subtitle list once per video id. An existing entry is left as it is, and an empty
     * or null list writes nothing.
     */
    private void addSubtitleHistory(NxbOfflinePlaybackInfo info) {
        if(info != null && mSubtitles != null && mSubtitles.size() > 0) {
            if(!SubtitleHistory.isExist(mContext, info.getVideoId())) {
                SubtitleHistory.addHistory(mContext, info.getVideoId(), mSubtitles);
            }
        }
    }

    /**
     * Synchronized because image, subtitle and player callbacks all call it. With n audio
     * languages the denominator is 100n+3. For two languages that is 203: all three side steps
     * plus the first pass (3+100) gives 103/203*100 = 50.7, cut to 50, and everything done gives
     * 100. Before the language list exists, any finished side step yields 1.
     */
    private synchronized void updateProgress() {
        if (mNxbOfflinePlaybackInfo != null) {
            int percent = 0;
            if(audioLanguages.size() > 0) {
                int state = mEpisodeImageStatus + mProgrammeImageStatus + mSubtitleStatus + mVideoPercent;
                int max = 100 * audioLanguages.size() + 3; // audios + image + programme image  + subtitle

                percent = (int) ((state / ((float) (max))) * 100);
            } else {
                if(mEpisodeImageStatus == 1 || mProgrammeImageStatus == 1 || mSubtitleStatus == 1) {
                    percent = 1;
                }
            }

            Log.d(TAG, "mVideoPercent" + mVideoPercent);
            Log.d(TAG, "mEpisodeImageStatus" + mEpisodeImageStatus);
            Log.d(TAG, "mSubtitleStatus" + mSubtitleStatus);

            Log.d(TAG, "updateProgress" + percent);


            // Progress never goes down or repeats. A value not above the stored percent is dropped
            // before the size scan, the history write or any callback.
            if(percent <= mNxbOfflinePlaybackInfo.getStorePercent() )
                return;

            mNxbOfflinePlaybackInfo.setStorePercent(percent);

            // The size is the whole content folder in bytes, turned into MB with 6 decimals,
            // rounded half up; 1,572,864 bytes gives 1.5.
            long length = getFolderSize(mCacheFolderPath);

            double result = 0;
            try {
                BigDecimal bigResult = new BigDecimal(length / 1024.0 / 1024.0);
                bigResult = bigResult.setScale(6, BigDecimal.ROUND_HALF_UP);
                result = bigResult.doubleValue();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            mNxbOfflinePlaybackInfo.setStoreLength(result);

            // Persists the new percent and size to the history row.
            PlaybackHistory.initHistory(mContext, mNxbOfflinePlaybackInfo);

            if(mOnDownloadProgressListener != null) {
                mOnDownloadProgressListener.onDownloadProgress(this, percent, result);
            }

            // At exactly 100, and only when a complete listener is set, the player is released
            // first and the listener then gets the size. Without that listener, nothing is
            // released here.
            if(percent == 100) {
                if(mOnDownloadCompleteListener != null) {
                    downloadRelease();

                    mOnDownloadCompleteListener.onDownloadComplete(this, result);
                }
            }
        }
    }

    @Override
    public void onAudioRenderCreate(NexPlayer nexPlayer, int samplingRate, int channelNum) {

    }

    @Override
    public void onAudioRenderPrepared(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderCreate(NexPlayer nexPlayer, int width, int height, Object rgbBuffer) {

    }

    @Override
    public void onVideoRenderPrepared(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderRender(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderCapture(NexPlayer nexPlayer, int width, int height, int pixelByteSize, Object bitmap) {

    }

    @Override
    public void onBufferingBegin(NexPlayer nexPlayer) {

    }

    @Override
    public void onBuffering(NexPlayer nexPlayer, int progressPercent) {

    }

    @Override
    public void onBufferingEnd(NexPlayer nexPlayer) {

    }

    @Override
    public void onDataInactivityTimeOut(NexPlayer nexPlayer) {

    }

    @Override
    public void onPauseSupervisionTimeOut(NexPlayer nexPlayer) {

    }

    /**
     * Marks one audio pass as finished on the main thread. mVideoPercent jumps to the full
     * (index+1)*100 before the index moves, so after the first of two passes it is 100 and the
     * index is 1. The state becomes STATE_DOWNLOADED at each pass. The player is then stopped, and
     * a later successful command 8 is where onAsyncCmdComplete picks the next language.
     */
    @Override
    public void onEndOfContent(final NexPlayer nplayer) {
        Log.d(TAG, "onEndOfContent");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Download complete");
                downloadState = DownloadState.STATE_DOWNLOADED;

                mVideoPercent = (mAudioIndex+1) * 100;
                mAudioIndex++;

                nplayer.stop();
                updateProgress();
            }
        });
    }

    @Override
    public void onAudioRenderDelete(NexPlayer nexPlayer) {

    }

    @Override
    public void onVideoRenderDelete(NexPlayer nexPlayer) {

    }

    /**
     * Maps the engine error to a DownloadError code by category; a null error or an unmatched
     * category becomes UNKNOWN_PLAYER_ERROR. Cleanup is then queued, the listener is told, and the
     * state becomes STATE_ERROR. onAsyncCmdComplete also calls this when command 257 or 258 fails.
     */
    @Override
    public void onError(NexPlayer nexPlayer, NexPlayer.NexErrorCode nexErrorCode) {
        Log.i(LOG_TAG, "onError" + nexErrorCode);

        Log.i(LOG_TAG, "start");

        int errorCode = DownloadError.STREAMING_ERROR_DOWNLOAD_FAILED;

        if (nexErrorCode != null) {
            switch (nexErrorCode.getCategory()) {
                case NOT_SUPPORT:
                    errorCode = DownloadError.CODEC_NOT_SUPPORT;
                    break;
                case GENERAL:
                    errorCode = DownloadError.NEXSTREAM_ERROR_GENERAL;
                    // Some codes get a decimal digit appended to the category code through string
                    // concatenation, so a base of 12 would give 121 here. That equals
                    // base*10+digit for a non-negative base.
                    if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.CODEC_DECODING_ERROR.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 1);
                    } else if(nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.UNKNOWN.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 2);
                    } else if(nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.SOURCE_OPEN_TIMEOUT.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 3);
                    } else if(nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.DATA_INACTIVITY_TIMEOUT.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 4);
                    } else if(nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.ERROR_MEDIA_NOT_FOUND.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 5);
                    } else if(nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 6);
                    }
                    break;
                case INTERNAL:
                    errorCode = DownloadError.NEXSTREAM_ERROR_INTERNAL;
                    break;
                case PROTOCOL:
                    if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.ERROR_NETWORK_PROTOCOL.getIntegerCode()) {
                        // keeps the default code
                    } else {
                        errorCode = DownloadError.UNKNOWN_PLAYER_ERROR;
                    }
                    break;
                // Downloader errors keep STREAMING_ERROR_DOWNLOAD_FAILED, as
                // ERROR_NETWORK_PROTOCOL does above.
                case DOWNLOADER:
                    break;
                case SYSTEM:
                    errorCode = DownloadError.NEXSTREAM_ERROR_SYSTEM;
                    break;
                case API:
                    errorCode = DownloadError.NEXSTREAM_ERROR_API;
                    if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.HAS_NO_EFFECT.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 1);
                    } else if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_PARAMETER.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 2);
                    } else if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_STATE.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 3);
                        break;
                    } else if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.PLAYER_ERROR_TIME_LOCKED.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 5);
                        break;
                    } else if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.UNSUPPORTED_SDK_FEATURE.getIntegerCode()) {
                        errorCode = Integer.parseInt(errorCode + "" + 6);
                    }
                    break;
                case BASE:
                    errorCode = DownloadError.NEXSTREAM_ERROR_INTERNAL;
                    break;
                case CONTENT_ERROR:
                    errorCode = DownloadError.UNKNOWN_PLAYER_ERROR;
                    if (nexErrorCode.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_MEDIA.getIntegerCode()) {
                        errorCode = DownloadError.NEXSTREAM_ERROR_CONTENT;
                    }
                    break;
                case NETWORK:
                    errorCode = DownloadError.NEXSTREAM_ERROR_NETWORK;
                    break;
                case AUTH:
                    errorCode = DownloadError.NEXSTREAM_ERROR_AUTH;
                    break;

                default:
                    errorCode = DownloadError.UNKNOWN_PLAYER_ERROR;
                    break;
            }
        } else {
            errorCode = DownloadError.UNKNOWN_PLAYER_ERROR;
        }

        Log.i(LOG_TAG, "errorHandle 11111");
        // errorHandle only queues the stop or close on the main thread; it does not wait for it
        // before the listener is called.
        errorHandle();

        Log.i(LOG_TAG, "errorHandle 22222");
        if (mOnDownloadErrorLinstener != null) {
            Log.i(LOG_TAG, "errorHandle 33333");
            mOnDownloadErrorLinstener.onDownloadError(NexDownloader.this, errorCode);
        }

        downloadState = DownloadState.STATE_ERROR;

        Log.i(LOG_TAG, "end");
    }

    @Override
    public void onStartVideoTask(NexPlayer nexPlayer) {

    }

    @Override
    public void onStartAudioTask(NexPlayer nexPlayer) {

    }

    /**
     * Drives the download from command results. A successful 257 rebuilds the audio list on the
     * main thread and then starts the player. A failed 257 or 258 goes through onError. A
     * successful 8 may start the next audio pass.
     */
    @Override
    public void onAsyncCmdComplete(NexPlayer player, int nCmd, int nResult, int param1, int param2) {
        Log.d(TAG, "onAsyncCmdComplete command : " + nCmd + " result : " + nResult);
        switch (nCmd) {
            case 257:
                if (nResult == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initAudioStream();

                            if (mNexPlayer != null) {
                                mNexPlayer.start(0);
                            }
                        }
                    });
                } else {
                    onError(player, NexPlayer.NexErrorCode.fromIntegerValue(nResult));
                }

                break;
            case 258:
                if (nResult == 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } else {
                    onError(player, NexPlayer.NexErrorCode.fromIntegerValue(nResult));
                }
                break;
            case 8:
                // after each audio language finishes, switch to the next one and continue
                if (nResult == 0) {
                    if(mNexPlayer != null) {
                        if (audioLanguages != null && mAudioIndex < audioLanguages.size()) {
                            // Acts only right after a pass ends, when mVideoPercent equals
                            // mAudioIndex*100, and while passes remain. With languages [A, B] and
                            // A first: after A ends the index is 1, so B is chosen and started.
                            // After B ends the index is 2 and nothing restarts.
                            if (mVideoPercent > 0 && mVideoPercent == mAudioIndex * 100) {
                                if (audioLanguages.size() > 1) {
                                    int index = -1;
                                    // Finds the position of the current language; with duplicate
                                    // languages, the last match wins.
                                    for (int i = 0; i < audioLanguages.size(); i++) {
                                        String lan = audioLanguages.get(i);
                                        if (lan.equals(mCurrentAudioLanguage)) {
                                            index = i;
                                        }
                                    }

                                    if (index > -1 && index + 1 < audioLanguages.size()) {
                                        if (mAudioIndex < audioLanguages.size()) {
                                            setAudioStream(audioLanguages.get(index + 1));

                                            mNexPlayer.start(0);
                                            break;
                                        }
                                    }
                                    // When the current language is last in the list, the pass
                                    // wraps to the first one. Starting on B of [A, B], B ends with
                                    // the index at 1 and A is played next, so each language is
                                    // still fetched once.
                                    if (index > -1) {
                                        if (mAudioIndex < audioLanguages.size()) {
                                            setAudioStream(audioLanguages.get(0));

                                            mNexPlayer.start(0);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                break;


            default:
                break;
        }
    }

    @Override
    public void onSessionData(NexPlayer nexPlayer, NexSessionData[] nexSessionDatas) {

    }

    @Override
    public void onTime(NexPlayer nexPlayer, int millisec) {

    }

    @Override
    public void onTimedMetaRenderRender(NexPlayer nexPlayer, NexID3TagInformation nexID3TagInformation) {

    }

    @Override
    public void onTextRenderInit(NexPlayer nexPlayer, int classNum) {

    }

    @Override
    public void onTextRenderRender(NexPlayer nexPlayer, int trackIndex, NexClosedCaption nexClosedCaption) {

    }

    @Override
    public void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] nexPictureTimingInfos) {

    }

    @Override
    public void onDateRangeData(NexPlayer nexPlayer, NexDateRangeData[] nexDateRangeDatas) {

    }

    /**
     * Ignored once the player is released. For msg 128 while the state is 3 or above, param1 is
     * taken as the current pass's percent and offset by finished passes, so the second pass at 40
     * gives 140. The field is written on the calling thread, and updateProgress is posted to the
     * main thread.
     */
    @Override
    public void onStatusReport(NexPlayer nplayer, int msg, final int param1) {
        if (mNexPlayer == null)
            return;

        Log.d(TAG, "onStatusReport msg : " + msg + " , param1 : " + param1 + " , state : " + mNexPlayer.getState());

        if (msg == 128) {
            if (mNexPlayer.getState() >= 3) {

                mVideoPercent = mAudioIndex * 100 + param1;

                Log.d(TAG, "onStatusReport msg : " + msg  + " , mVideoPercent : " + mVideoPercent);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                        Log.d(TAG, param1 + " %");
                    }
                });

            }
        }
    }

    /**
     * When a response mentions 302 or Location, takes the text after "Location: " up to the first
     * newline and stores it as the info URL, in memory and in history. The character just before
     * the newline is also cut, so Location: abc\r\n gives abc. A Location header at the very start
     * of the text is skipped because the index must be above 0.
     */
    @Override
    public void onHTTPResponse(NexPlayer nexPlayer, String httpResponse) {
        if(httpResponse != null && (httpResponse.contains("302") || httpResponse.contains("Location"))) {
            int index = httpResponse.indexOf("Location: ");
            if(index > 0) {
                String url = httpResponse.substring(index + 10);
                if(url != null) {
                    int pos = url.indexOf('\n');
                    if(pos > 0 && pos < url.length()) {
                        url = url.substring(0, pos - 1);
                        if(mNxbOfflinePlaybackInfo != null) {
                            Log.d(TAG, "onHTTPResponse url : " +url);
                            // Locks info while its URL is changed and persisted, so code that
                            // synchronizes on the same object sees both updates together.
                            synchronized (mNxbOfflinePlaybackInfo) {
                                mNxbOfflinePlaybackInfo.setUrl(url);
                                PlaybackHistory.updateUrl(mContext, mNxbOfflinePlaybackInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String onModifyHttpRequest(NexPlayer nexPlayer,  int requestType,  Object object) {
        return null;
    }

    @Override
    public void onHTTPRequest(NexPlayer nexPlayer, String request) {

    }

    @Override
    public void onDownloaderEventBegin(NexPlayer nexPlayer, int param1, int param2) {

    }

    @Override
    public void onDownloaderError(NexPlayer nexPlayer, int msg, int param1) {

    }

    @Override
    public void onDownloaderAsyncCmdComplete(NexPlayer nexPlayer, int msg, int param1, int param2) {

    }

    @Override
    public void onDownloaderEventProgress(NexPlayer nexPlayer, int param1, int param2, long param3, long param4) {

    }

    @Override
    public void onDownloaderEventState(NexPlayer nexPlayer, int param1, int param2) {

    }

    @Override
    public void onDownloaderEventComplete(NexPlayer nexPlayer, int param1) {

    }

    @Override
    public void onTimeshift(NexPlayer nexPlayer, int currentTime, int totalTime) {

    }

    @Override
    public void onRecording(NexPlayer nexPlayer, int recDuration, int recSize) {

    }

    @Override
    public void onTimeshiftErr(NexPlayer nexPlayer, int err) {

    }

    @Override
    public void onRecordingEnd(NexPlayer nexPlayer, int success) {

    }

    @Override
    public void onRecordingErr(NexPlayer nexPlayer, int err) {

    }

    @Override
    public void onProgramTime(NexPlayer nexPlayer, String strTag, long offset) {

    }

    @Override
    public void onSignalStatusChanged(NexPlayer nexPlayer, int previous, int now) {

    }

    @Override
    public void onRTSPCommandTimeOut(NexPlayer nexPlayer) {

    }

    /**
     * Posts cleanup to the main thread based on the state at that moment: 3 or 4 stops the player,
     * 2 closes it, and other states or a released player do nothing.
     */
    public void errorHandle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNexPlayer != null) {
                    int stState = mNexPlayer.getState();
                    Log.i(LOG_TAG, "onError state" + stState);
                    if (stState == 3 ||
                            stState == 4) {

                        mNexPlayer.stop();
                    } else if (stState == 2) {
                        mNexPlayer.close();
                    }
                }
            }
        });
    }

    //stream
    public void initAudioStream() {
        // Rebuilds the audio stream and language lists from the content info, keeping every stream
        // of type 0 in engine order. The stream whose ID matches the current audio stream ID
        // becomes the current language. A failure on one entry is logged and skipped. Called after
        // command 257 completes; the list size fixes the pass count used for progress.
        if (audioStreams == null) {
            audioStreams = (new ArrayList<NexStreamInformation>());
        }
        if(audioLanguages == null) {
            audioLanguages = (new ArrayList<String>());
        }

        audioStreams.clear();
        audioLanguages.clear();

        if (mNexPlayer != null) {
            NexContentInformation cinfo = mNexPlayer.getContentInfo();
            for (int i = 0; i < cinfo.mStreamNum; i++) {
                try {
                    if (cinfo.mArrStreamInformation[i] != null) {
                        if (cinfo.mArrStreamInformation[i].mType == 0) {
                            Log.i(LOG_TAG, "AudioStream mName   " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                            Log.i(LOG_TAG, "AudioStream mLanguage   " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));
                            if (cinfo.mCurrAudioStreamID == cinfo.mArrStreamInformation[i].mID) {
                                mCurrentAudioStream = cinfo.mArrStreamInformation[i];
                                mCurrentAudioLanguage = Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage);
                                Log.i(LOG_TAG, "AudioStream current mName " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                                Log.i(LOG_TAG, "AudioStream current mLanguage " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));
                            }

                            audioStreams.add(cinfo.mArrStreamInformation[i]);
                            audioLanguages.add(Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the subtitle lists from type 2 streams. Until a choice is latched, each stream is
     * tested in this order: a default of off, a language equal to the default, or an ID matching
     * the current text stream. isInitTextStream then keeps that choice for later calls.
     */
    public void initTextStream() {
        if (textStreams == null) {
            textStreams = (new ArrayList<NexStreamInformation>());
        }
        if(subtitleLanguages == null) {
            subtitleLanguages = (new ArrayList<String>());
        }

        textStreams.clear();
        subtitleLanguages.clear();

        if (mNexPlayer != null) {
            NexContentInformation cinfo = mNexPlayer.getContentInfo();
            for (int i = 0; i < cinfo.mStreamNum; i++) {
                try {
                    if (cinfo.mArrStreamInformation[i] != null) {
                        if (cinfo.mArrStreamInformation[i].mType == 2) {
                            Log.i(LOG_TAG, "TextStream mName   " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                            Log.i(LOG_TAG, "TextStream mLanguage   " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));

                            if (!isInitTextStream) {
                                if (defaultLanguageText != null && defaultLanguageText.equals("off")) {
                                    mCurrentTextStream = null;
                                    mCurrentSubtitleLanguage = defaultLanguageText;
                                    isInitTextStream = true;
                                } else if (defaultLanguageText != null && defaultLanguageText.equals(Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage))) {
                                    mCurrentTextStream = cinfo.mArrStreamInformation[i];
                                    mCurrentSubtitleLanguage = Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage);
                                    isInitTextStream = true;
                                } else if (cinfo.mCurrTextStreamID == cinfo.mArrStreamInformation[i].mID) {
                                    mCurrentTextStream = cinfo.mArrStreamInformation[i];
                                    mCurrentSubtitleLanguage = Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage);

                                    Log.i(LOG_TAG, "TextStream current mName " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                                    Log.i(LOG_TAG, "TextStream current mLanguage " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));
                                    isInitTextStream = true;
                                }
                            }

                            textStreams.add(cinfo.mArrStreamInformation[i]);
                            subtitleLanguages.add(Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches only the audio stream. The text and video IDs are sent as -1 unless the content
     * currently reports -2 for them, in which case -2 is passed along. The last argument is fixed
     * at -1, and the result is only logged.
     */
    public void setAudioStream(int id) {
        if (mNexPlayer != null) {
            Log.i(LOG_TAG, "setAudioStream" + id);
            NexContentInformation cinfo = mNexPlayer.getContentInfo();
            int nVideoStreamId = -1;
            int nAudioStreamId = -1;
            int nTextStreamId = -1;

            nAudioStreamId = id;

            if (cinfo.mCurrTextStreamID == -2)
                nTextStreamId = -2;

            if (cinfo.mCurrVideoStreamID == -2)
                nVideoStreamId = -2;

            int result = mNexPlayer.setMediaStream(nAudioStreamId, nTextStreamId, nVideoStreamId, -1);

            Log.i(LOG_TAG, "setAudioStream result::" + result);
        }
    }

    /**
     * Picks the first type 0 stream whose language equals the given one, records it as current,
     * then switches to it by ID. An unknown language changes nothing.
     */
    public void setAudioStream(String language) {
        NexStreamInformation audioStream = null;

        if (mNexPlayer != null) {
            NexContentInformation cinfo = mNexPlayer.getContentInfo();

            for (int i = 0; i < cinfo.mStreamNum; i++) {
                try {
                    if (cinfo.mArrStreamInformation[i] != null) {
                        if (cinfo.mArrStreamInformation[i].mType == 0 && language.equals(Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage))) {
                            Log.i(LOG_TAG, "setAudioStream mName   " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                            Log.i(LOG_TAG, "setAudioStream mLanguage   " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));

                            audioStream = cinfo.mArrStreamInformation[i];
                            mCurrentAudioLanguage = language;
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(audioStream != null) {
            setAudioStream(audioStream.mID);
        }
    }

    /**
     * Mirror of setAudioStream(int) for subtitles: -2 is kept for audio or video when the content
     * reports it, and every other ID is sent as -1.
     */
    public void setTextStream(int streamId) {
        if (mNexPlayer != null) {
            Log.i(LOG_TAG, "setTextStream" + streamId);
            NexContentInformation cinfo = mNexPlayer.getContentInfo();
            int nVideoStreamId = -1;
            int nAudioStreamId = -1;
            int nTextStreamId = -1;
            nTextStreamId = streamId;

            if (cinfo.mCurrAudioStreamID == -2)
                nAudioStreamId = -2;

            if (cinfo.mCurrVideoStreamID == -2)
                nVideoStreamId = -2;

            int result = mNexPlayer.setMediaStream(nAudioStreamId, nTextStreamId, nVideoStreamId, -1);

            Log.i(LOG_TAG, "setTextStream result::" + result);
        }
    }

    /**
     * off sends -2 as the text ID unless the current text ID already is -2, then returns in either
     * case. Any other language picks the first type 2 stream with that language; no match changes
     * nothing.
     */
    public void setTextStream(String language) {
        NexStreamInformation textStream = null;

        if (mNexPlayer != null) {
            NexContentInformation cinfo = mNexPlayer.getContentInfo();

            if(language != null && language.equals("off")) {
                if (!(cinfo.mCurrTextStreamID == -2)) {
                    mCurrentSubtitleLanguage = language;
                    setTextStream(-2);
                }
                return ;
            }

            for (int i = 0; i < cinfo.mStreamNum; i++) {
                try {
                    if (cinfo.mArrStreamInformation[i] != null) {
                        if (cinfo.mArrStreamInformation[i].mType == 2 && language.equals(Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage))) {
                            Log.i(LOG_TAG, "setTextStream mName   " + Util.getTextString(cinfo.mArrStreamInformation[i].mName));
                            Log.i(LOG_TAG, "setTextStream mLanguage   " + Util.getTextString(cinfo.mArrStreamInformation[i].mLanguage));

                            textStream = cinfo.mArrStreamInformation[i];
                            mCurrentSubtitleLanguage = language;
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(textStream != null) {
            setTextStream(textStream.mID);
        }
    }

    /**
     * An empty or null path counts as 0 bytes without touching the file system.
     */
    public static long getFolderSize(String path) {
        if(TextUtils.isEmpty(path)) {
            return 0L;
        }

        return  getFolderSize(new File(path));
    }

    /**
     * Adds file lengths recursively. listFiles returns null for a missing path or a plain file,
     * and the resulting exception is caught, leaving the total at 0. An exception partway through
     * keeps the sum collected so far.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Receives DownloadError codes from the side steps as well as from player errors, so one
     * download can report several.
     */
    public interface OnDownloadErrorListener {
        void onDownloadError(NexDownloader downloader, int error);
    }

    /**
     * progress is the percent from updateProgress, which only ever rises; downloadedMB is the
     * content folder size in MB.
     */
    public interface OnDownloadProgressListener {
        void onDownloadProgress(NexDownloader downloader, int progress, double downloadedMB);
    }

    /**
     * Called from updateProgress at 100, after the player has been released.
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(NexDownloader downloader, double downloadedMB);
    }

    public interface OnDownloadStatusListener {
        void onDownloadStatus(NexDownloader downloader, DownloadState state);

    }

    /**
     * STATE_DOWNLOADING follows a successful open, and STATE_DOWNLOADED is set at each end of
     * content and kept through release. STATE_ERROR marks init, open and player failures, and
     * release turns any state other than STATE_DOWNLOADED back to STATE_NONE.
     */
    public enum DownloadState {
        STATE_NONE,
        STATE_DOWNLOADING,
        STATE_DOWNLOADED,
        STATE_ERROR
    }

}
