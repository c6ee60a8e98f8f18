/*
 * Wraps one NexPlayer engine and its NexALFactory behind a media-player-style API with listener
 * callbacks, and adds DRM setup (VMX, MPS and Widevine), offline store and retrieve managers, and
 * live program-time tracking. Callers configure it through setters and then call prepareAsync().
 * That call runs init() on first use, sets up the chosen DRM, registers HTTP headers and opens the
 * source. The engine answers through the NexEventReceiver built in addEventReceiver(); its
 * open-complete branch rebuilds the audio and text stream lists and posts onPrepared. Failures
 * become numeric codes, often a base such as 10021 with digits appended, and go to
 * OnErrorListener, while errorHandle() posts a stop or close to the shared static mHandler.
 */
package com.cydara.media.player.nexstreaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.nexstreaming.httpretrievestoresample.TVBHTTPRetrieveDataManager;
import com.nexstreaming.httpretrievestoresample.TVBHTTPStoreDataManager;
import com.nexstreaming.nexplayerengine.INexDRMLicenseListener;
import com.nexstreaming.nexplayerengine.NexALFactory;
import com.nexstreaming.nexplayerengine.NexClosedCaption;
import com.nexstreaming.nexplayerengine.NexContentInformation;
import com.nexstreaming.nexplayerengine.NexDateRangeData;
import com.nexstreaming.nexplayerengine.NexEmsgData;
import com.nexstreaming.nexplayerengine.NexEventReceiver;
import com.nexstreaming.nexplayerengine.NexHTTPUtil;
import com.nexstreaming.nexplayerengine.NexID3TagInformation;
import com.nexstreaming.nexplayerengine.NexID3TagText;
import com.nexstreaming.nexplayerengine.NexPictureTimingInfo;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexSessionData;
import com.nexstreaming.nexplayerengine.NexStreamInformation;
import com.nexstreaming.nexplayerengine.NexVideoRenderer;
import com.nexstreaming.nexplayerengine.NexWVDRM;
import com.cydara.drm.mps.MpsAppKind;
import com.cydara.drm.mps.MpsClientIdentity;
import com.cydara.drm.mps.MpsContext;
import com.cydara.drm.mps.MpsResult;
import com.cydara.drm.mps.MpsVideoUsage;
import com.cydara.media.enums.StoreFront;
import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.player.TVBMpsNexAdapter;
import com.cydara.media.util.Util;
import com.cydara.media.youbora.YouboraManager;
import com.cydara.stb.sniper.SniperManager;

import dalvik.system.PathClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

/**
 * Holds one engine at a time: init() creates player and factory, and release() sets them back to
 * null, so a later prepareAsync() builds a fresh pair. Only the stream-list rebuilds take a lock;
 * other state is read and written without synchronization.
 */
public class NexStreamingVideoPlayerWrapper {

    public static final String TAG = NexStreamingVideoPlayerWrapper.class.getName();
    /**
     * Created during class initialization, so it posts to the Looper of whichever thread first
     * loads this class. Being static, it is shared by every wrapper instance, and release() clears
     * its queue for all of them.
     */
    public static final Handler mHandler = new Handler();

    /**
     * Preferred languages from setVideoAudioText(). setProperties() hands both to the engine, and
     * initTextStream() also reads the text one on its first scan, where "off" selects no subtitle.
     */
    private String defaultLanguageAudio;
    private String defaultLanguageText;
    /**
     * Bandwidth cap, applied in setProperties() only when positive and multiplied by 1024 first: a
     * value of 2000 becomes 2,048,000.
     */
    private int mMaxBW;

    /**
     * Chooses the DRM branch in prepareAsync(): VMX runs setDRM(), MPS runs loadMps(), and
     * WIDEVINE runs setWideVine() or getDeviceId(). PLAIN and any other value skip DRM setup.
     */
    private VideoPlayerFactory.DrmType drmType = VideoPlayerFactory.DrmType.PLAIN;
    /**
     * Environment selector for setDRM(). "dev" picks a separate server; "prod" and any other
     * value, including null, pick the same one.
     */
    private String vmx_env;
    /**
     * Widevine license server. Both Widevine paths use it, and getHeaderForDeviceId() posts to it
     * second.
     */
    private String wv_key_server;
    /**
     * Server that getHeaderForDeviceId() contacts first to get the X-Auth-Device-ID response
     * header.
     */
    private String device_id_server;
    /**
     * Extra HTTP headers that prepareAsync() adds to the engine before open().
     */
    private HashMap<String, String> headers;
    /**
     * Shared by the Widevine setup methods and the license listeners, which put and remove
     * Content-Type and X-Auth-Device-ID in place. setWidevineKeyHeader() stores the caller's map
     * itself, so those edits appear in the caller's map as well.
     */
    private HashMap<String, String> widevine_key_headers = new HashMap<String, String>();

    /**
     * Together with a non-null storePath, enables the store and retrieve data managers in
     * prepareAsync() and their teardown in stop(). It also picks the platform Widevine offline-key
     * mode and the MPS offline mode.
     */
    private boolean isOffline = false;
    private String storePath;

    /**
     * When set, setProperties() raises both the initial and the re-buffering duration to 30,000
     * ms.
     */
    private boolean isKaraoke = false;

    /**
     * When true, onEndOfContent() reports completion without stopping the engine.
     */
    private boolean noStopEndOfContent = false;
    /**
     * Selects mode 2 instead of 0 when setWideVine() or getDeviceId() initialises the software
     * Widevine manager.
     */
    private boolean enableRetrieving = false;
    /**
     * Cached by getUniqueID() after its first successful call.
     */
    private String uniqueID = null;
    private NexPlayer player;
    private NexALFactory factory;

    /**
     * Digit table indexed by nibble value in bytesToHex().
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private Context context;

    /**
     * setDataSource() sets the source and subtitle together. prepareAsync() opens the source,
     * while the subtitle path is applied only after a successful open completes.
     */
    private String datasource;
    private String subtitle;

    private int videoWidth;
    private int videoHeight;

    /**
     * Picked by initAudioStream() and initTextStream() from the engine's content info.
     * mCurrentTextStream is null when subtitles start as "off".
     */
    private NexStreamInformation mCurrentAudioStream;
    private NexStreamInformation mCurrentTextStream;
    /**
     * initAudioStream() and initTextStream() clear and refill these lists in place. The getters
     * return these same objects, so callers see every later rebuild.
     */
    private List<NexStreamInformation> audioStreams = new ArrayList<NexStreamInformation>();
    private List<NexStreamInformation> textStreams = new ArrayList<NexStreamInformation>();
    private List<String> audioLanguages = new ArrayList<String>();
    private List<String> subtitleLanguages = new ArrayList<String>();
    /**
     * Once initTextStream() sets this to true, nothing resets it, so only the first scan that
     * finds text streams makes the initial subtitle choice. Later scans only refill the lists.
     */
    private boolean isInitTextStream = false;
    // Set when setAudioStream paused a playing stream; only that pause is resumed afterwards.
    private boolean mPausedForStreamSwitch = false;

    /**
     * Language labels kept for the UI. initAudioStream() fills the audio one only while it is
     * empty, and setTextStream(String) updates the subtitle one.
     */
    private String mCurrentAudioLanguage;
    private String mCurrentSubtitleLanguage;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnSubtitleUpdateListener onSubtitleUpdateListener;
    private OnVideoBufferingListener onVideoBufferingListener;
    private OnPreViewListener onPreViewListener;
    private OnPlayPauseListener onPlayPauseListener;
    private OnDynamicThumbnailListener onDynamicThumbnailListener;

    /**
     * Stays 0 when init() succeeds. init() sets 10003 when the factory or the engine fails to
     * initialise, and prepareAsync() reports it.
     */
    private int mError = 0;

    /**
     * Built by addEventReceiver() during init() and registered with the engine; release()
     * unregisters it.
     */
    private NexEventReceiver mEventReceiver;

    private View mFragmentView;
    private NexVideoRenderer mVideoRendererView;

    private boolean isStreamRoot = false;
    // thumbnail
    private boolean mEnableThumbnail = false;
    // live program time
    private long mProgramTime = -1L;
    /**
     * Live timing values in epoch milliseconds. The program-time callbacks write them, the getters
     * read them, and -1 means not yet known. release() resets only mFirstProgramTime and
     * firstOffset.
     */
    private long mFirstProgramTime = -1L;
    private long mCurrentDateTime = -1L;
    private long firstOffset = -1L;

    /**
     * Engine property id written by the Widevine paths. It is set to 1 when platform MediaDrm
     * handles Widevine and to 2 when the NexWVDRM manager does.
     */
    private static final int NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM = 215;
    /**
     * Fifteen days in milliseconds: 1000 × 60 × 60 × 24 × 15 = 1,296,000,000, which still fits in
     * an int.
     */
    private static final int DEVICE_ID_EXPIREDATE = 1000 * 60 * 60 * 24 * 15;
    /**
     * Preferences file holding the cached Widevine device id and the time it was fetched.
     * prepareAsync() reads it and getHeaderForDeviceId() writes it.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Sent as the username in the MPS client identity that loadMps() builds.
     */
    private String userToken = "client123456";
    /**
     * Chooses the MPS app kind in loadMps().
     */
    private StoreFront storeFrontType = null;

    /**
     * Keeps only the application context. No engine object exists until init() runs.
     */
    public NexStreamingVideoPlayerWrapper(Context context) {
        Log.i(TAG, "start");
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the engine and factory, initialises both and registers the event receiver. On
     * failure it stores 10003 in mError and returns early. player is already non-null at that
     * point, so prepareAsync() does not call init() again and reports the stored error instead.
     */
    public void init() {
        // Default log level. On STB devices the nexplayer_log_level config value replaces it, and
        // any negative result, including the config default of -1, falls back to this default.
        int loglevel = -0x10000000;
        mError = 0;
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            loglevel = Integer.parseInt(SniperManager.getTVBConfig("nexplayer_log_level", "-1"));
        }
        if(loglevel < 0) {
            loglevel = -0x10000000;
        }
        player = new NexPlayer();
        factory = new NexALFactory();

        // Init Player
        System.gc();

        Log.i(TAG, "NexALFactory.init()");
        // Failure here returns before the factory is attached, so the engine is never initialised.
        boolean res = factory.init(context, Build.MODEL, "Auto", loglevel, 1);
        if (res == false) {
            Log.i(TAG, "Cannot init factory");
            mError = 10003;
            return;
        }

        Log.i(TAG, "NexPlayer.setNexALFactory()");
        // The factory must be attached before player.init(), whose result is compared against
        // NexErrorCode.NONE.
        player.setNexALFactory(factory);
        Log.i(TAG, "NexPlayer.init()");
        res = (player.init(context, -1) == NexPlayer.NexErrorCode.NONE);
        if (res == false) {
            Log.i(TAG, "Cannot init player");
            mError = 10003;
            return;
        }
        // Properties are applied once, right after the engine initialises. Setters such as
        // setKaraoke, setMaxBW and setVideoAudioText therefore take effect only if called before
        // init() runs.
        setProperties();
        Log.i(TAG, "NexPlayer.setListener()");
        // Receiver setup failures are printed and swallowed, so init() still returns with mError
        // at 0 and no events reach the wrapper.
        try {
            addEventReceiver();
            player.addEventReceiver(mEventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "end");
    }

    /**
     * Pushes the configured buffering, bandwidth, timeout and language preferences to the engine.
     * It does nothing when player is null.
     */
    public void setProperties() {
        if (player != null) {
            if (isKaraoke) {
                player.setProperty(NexPlayer.NexProperty.INITIAL_BUFFERING_DURATION, 30 * 1000);
                player.setProperty(NexPlayer.NexProperty.RE_BUFFERING_DURATION, 30 * 1000);
            }
            player.setProperty(NexPlayer.NexProperty.START_WITH_AV, 1);

            // Sources whose string contains ".mp4" get a 4000 ms socket operation timeout. All
            // other sources keep the engine's own value.
            if (datasource != null && datasource.contains(".mp4"))
                player.setProperty(NexPlayer.NexProperty.SOCKET_OPERATION_TIMEOUT, 4 * 1000);

            if (mMaxBW > 0)
                player.setProperty(NexPlayer.NexProperty.MAX_BW, mMaxBW * 1024);

            //Data inactivity time out 30 seconds
            player.setProperty(NexPlayer.NexProperty.DATA_INACTIVITY_TIMEOUT, 30 * 1000);
            //Source open time out 30 seconds
            player.setProperty(NexPlayer.NexProperty.SOURCE_OPEN_TIMEOUT, 30 * 1000);
            //Enable HTTP header length check
            player.setProperty(NexPlayer.NexProperty.CHECK_HTTP_HEADER_LENGTH, 1);

            // Null or empty preferences are not sent, so the engine keeps its own default.
            if (defaultLanguageAudio != null && !defaultLanguageAudio.equals("")) {
                player.setProperty(NexPlayer.NexProperty.PREFER_LANGUAGE_AUDIO, defaultLanguageAudio);
            }
            if (defaultLanguageText != null && !defaultLanguageText.equals("")) {
                player.setProperty(NexPlayer.NexProperty.PREFER_LANGUAGE_TEXT, defaultLanguageText);
            }
        }
    }

    /**
     * Asks the engine once and caches the answer. It needs a non-null player, so it must follow
     * init(). On Android Q and later the engine is switched to unique ID version 3 before the
     * query, matching what setDRM() does.
     */
    public String getUniqueID() {
        if (uniqueID == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                player.setUniqueIDVer(NexPlayer.NexUniqueIDVer.VERSION_3);
                uniqueID = player.getUniqueID(context, NexPlayer.NexUniqueIDVer.VERSION_3);
            } else {
                uniqueID = player.getUniqueID(context);
            }
            Log.i(TAG, "uniqueID:, " + uniqueID);
        }
        return uniqueID;
    }

    /**
     * Stored only. prepareAsync() reads it when the matching DRM setup runs, so it must be called
     * before prepareAsync().
     */
    public void toggleVMXEnv(String vmx_env) {
        this.vmx_env = vmx_env;
    }

    public void toggleWVKey(String wv_key_server) {
        this.wv_key_server = wv_key_server;
    }

    public void toggleDeviceId(String device_id_server) {
        this.device_id_server = device_id_server;
    }

    public void toggleDrmType(VideoPlayerFactory.DrmType type) {
        this.drmType = type;
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public void setStreamRoot(boolean isStreamRoot) {
        this.isStreamRoot = isStreamRoot;
    }

    public void setEnableThumbnail(boolean enableThumbnail) {
        this.mEnableThumbnail = enableThumbnail;
    }

    public boolean getEnableThumbnail() {
        return this.mEnableThumbnail;
    }

    public void setKaraoke(boolean isKaraoke) {
        this.isKaraoke = isKaraoke;
    }

    public void setNoStopEndOfContent(boolean noStopEndOfContent) {
        this.noStopEndOfContent = noStopEndOfContent;
    }

    /**
     * Must be called before init(), because setProperties() reads these values there.
     * initTextStream() also reads the text value during its first scan.
     */
    public void setVideoAudioText(String language_audio, String language_text) {
        defaultLanguageAudio = language_audio;
        defaultLanguageText = language_text;
    }

    public void setMaxBW(int maxBW) {
        this.mMaxBW = maxBW;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setStoreFrontType(StoreFront type) {
        this.storeFrontType = type;
    }

    /**
     * Runs init() on first use, sets up DRM, offline managers and headers, then calls the engine's
     * open(). Completion arrives later in onAsyncCmdComplete, which posts onPrepared. Failures
     * found here are reported at once: 10003 for init and 10011 for open, each followed by
     * errorHandle().
     */
    public void prepareAsync() throws Exception {
        Log.i(TAG, "prepareAsync start");
        if (player == null) {
            init();
        }
        // The stored init error is reported, and the method returns, only when an error listener
        // is set. With no listener, the method carries on with the engine it has.
        if (mError != 0) {
            if (onErrorListener != null) {
                onErrorListener.onError(this, mError, 0, mError);
                errorHandle();
                return;
            }
        }
        if (player != null) {
            if(drmType == VideoPlayerFactory.DrmType.VMX) {
                setDRM();
            } else if (drmType == VideoPlayerFactory.DrmType.MPS) {
                loadMps();
            } else if(drmType == VideoPlayerFactory.DrmType.WIDEVINE) {
                // A cached Widevine device id is reused if it exists and was fetched less than
                // DEVICE_ID_EXPIREDATE ago. Fetched 10 days ago gives 864,000,000 < 1,296,000,000,
                // so setWideVine() runs. Sixteen days ago, or a stored time of 0, goes through
                // getDeviceId() to fetch a new id.
                mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                String device_id = mSharedPreferences.getString("widevine_device_id", null);
                Long last_time_for_get_device_id = mSharedPreferences.getLong("last_time_for_get_device_id", 0);
                Long now = System.currentTimeMillis();
                if (device_id != null && last_time_for_get_device_id > 0 && (now - last_time_for_get_device_id) < DEVICE_ID_EXPIREDATE) {
                    Log.d(TAG, "device_id!=null&&not expired");
                    setWideVine();
                } else {
                    Log.d(TAG, "device_id=null || device id expired");
                    getDeviceId();
                }
            }
            // mWVLoadLibrary is true only after setWideVine() took its software NexWVDRM path. A
            // Widevine source without it gets only the retrieve manager; every other case gets
            // both store and retrieve.
            if (isOffline && storePath != null) {
                if (drmType == VideoPlayerFactory.DrmType.WIDEVINE && !mWVLoadLibrary) {
                    TVBHTTPRetrieveDataManager.initManagerMulti(player, getEnginePath(), storePath);
                } else {
                    TVBHTTPStoreDataManager.initManagerMulti(player, getEnginePath(), storePath);
                    TVBHTTPRetrieveDataManager.initManagerMulti(player, getEnginePath(), storePath);
                }
            }
            //Widevine offline support
            if (isOffline && drmType == VideoPlayerFactory.DrmType.WIDEVINE && !mWVLoadLibrary) {
                // Offline key mode for the platform Widevine path. The store callback only logs.
                // The retrieve callback returns the bytes of wvcert.bin in storePath, or null when
                // that file does not exist.
                player.setOfflineMode(false, true);
                player.setOfflineKeyListener(new NexPlayer.IOfflineKeyListener() {
                    @Override
                    public void onOfflineKeyStoreListener(NexPlayer nexPlayer, byte[] bytes) {
                        Log.d(TAG, "onOfflineKeyStoreListener");
                    }
                    @Override
                    public byte[] onOfflineKeyRetrieveListener(NexPlayer nexPlayer) {
                        Log.d(TAG, "onOfflineKeyRetrieveListener");
                        File f = new File(storePath, "wvcert.bin");
                        if (f.exists() == false) {
                            return null;
                        }
                        return Util.readFileToBytes(f);
                    }
                });
            }
            boolean res;
            int enumOpenType;
            res = datasource == null || datasource.startsWith("http://") || datasource.startsWith("https://") || datasource.startsWith("rtsp://") || datasource.startsWith("mms://");
            enumOpenType = res?1:0;

            // Headers are registered before open() so the engine's first requests already carry
            // them.
            addHTTPHeaderFields(headers);
            player.setProperty(NexPlayer.NexProperty.TIMED_ID3_META_KEY, "0CSS;0CTY;0CCB;0CPD;0CXL;TXXX");
            // The subtitle path is not passed here. switchSubtitle() applies it when the open
            // completes in onAsyncCmdComplete.
            int error = player.open(datasource, null, null, enumOpenType, 0);
            if (error != 0) {
                // A non-zero synchronous result is reported as 10011 with errorHandle(), but only
                // when a listener is set. Either way no open completion is awaited.
                Log.i(TAG, "Cannot open stream, " + NexPlayer.NexErrorCode.fromIntegerValue(error));
                if (onErrorListener != null) {
                    onErrorListener.onError(this, 10011, 0, 10011);
                    errorHandle();
                }
                return;
            }
        }
        Log.i(TAG, "prepareAsync end");
    }

    /**
     * Binds the renderer to the current engine and makes it visible. Before init() player is null
     * and the call does nothing.
     */
    public void setView(NexVideoRenderer renderer) {
        Log.i(TAG, "start");
        if (player != null) {
            Log.i(TAG, "NexVideoRenderer.init()");
            renderer.init(player);
            Log.i(TAG, "NexVideoRenderer.setVisibility()");
            renderer.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "end");
    }

    public void setFragmentView(View fragmentView) {
        mFragmentView = fragmentView;
    }

    /**
     * Adds each entry to the engine as one "key:value" string; for example {Referer=x} becomes
     * "Referer:x". A null or empty map adds nothing.
     */
    protected void addHTTPHeaderFields(HashMap<String, String> header_info) {
        String[] keys, values;
        if (header_info != null && !header_info.isEmpty()) {
            keys = new String[header_info.size()];
            values = new String[header_info.size()];
            int cntr = 0;
            for (Map.Entry<String, String> mEntry : header_info.entrySet()) {
                keys[cntr] = mEntry.getKey();
                values[cntr] = mEntry.getValue();
                player.addHTTPHeaderFields(keys[cntr] + ":" + values[cntr]);
                cntr++;
            }
        }
    }

    public String getDataSource() {
        return datasource;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Clears any previous subtitle path, because it passes null.
     */
    public void setDataSource(String datasource) {
        setDataSource(datasource, null);
    }

    public void setDataSource(String datasource, String subtitle) {
        this.datasource = datasource;
        this.subtitle = subtitle;
    }

    /**
     * Changes the external subtitle file and clears any captions on screen at once. The engine's
     * answer arrives as async command 15, which reports the caption type and any failure.
     */
    public void switchSubtitle(String path) {
        if (player != null) {
            Log.i(TAG, "changeSubtitlePath: " + path);
            player.changeSubtitlePath(path);
            if (onSubtitleUpdateListener != null) {
                onSubtitleUpdateListener.onSubtitleClear(this);
            }
        }
    }

    /**
     * Returns -1 when no engine exists; otherwise returns the engine's position unchanged.
     */
    public long getCurrentPosition() {
        if (player == null) {
            return -1;
        } else {
            return player.getCurrentPosition();
        }
    }

    /**
     * Returns the content duration from the engine's content info, or -1 before init() or while
     * the content info is still null.
     */
    public long getDuration() {
        if (player != null && player.getContentInfo() != null) {
            return player.getContentInfo().mMediaDuration;
        } else {
            return -1;
        }
    }

    /**
     * Clamps to 0..1 and sets one volume for the whole output: 1.5 becomes 1 and -0.2 becomes 0.
     */
    public void setVolume(float leftVolume) {
        if (player == null) return;
        if (leftVolume < 0) {
            leftVolume = 0;
        } else if (leftVolume > 1) {
            leftVolume = 1;
        }
        player.setVolume(leftVolume);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Returns the live list that the init methods clear and refill; no copy is made.
     */
    public List<NexStreamInformation> getAudioStream() {
        return audioStreams;
    }

    public List<NexStreamInformation> getTextStream() {
        return textStreams;
    }

    public NexStreamInformation getCurrentAudioStream() {
        return mCurrentAudioStream;
    }

    public NexStreamInformation getCurrentTextStream() {
        return mCurrentTextStream;
    }

    public List<String> getAudioLanguage() {
        return audioLanguages;
    }

    public List<String> getSubtitleLanguage() {
        return subtitleLanguages;
    }

    public void setCurrentAudioLanguage(String audioLanguage) {
        mCurrentAudioLanguage = audioLanguage;
    }

    public String getCurrentAudioLanguage() {
        return mCurrentAudioLanguage;
    }

    public void setCurrentSubtitleLanguage(String subtitleLanguage) {
        mCurrentSubtitleLanguage = subtitleLanguage;
    }

    public String getCurrentSubtitleLanguage() {
        return mCurrentSubtitleLanguage;
    }

    public void setHeader(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setWidevineKeyHeader(HashMap<String, String> headers) {
        this.widevine_key_headers = headers;
    }

    /**
     * Rebuilds the audio lists from the engine's content info, keeping only streams whose mType is
     * 0, in engine order, with the language list parallel to the stream list. It runs after an
     * open completes and on status report 9.
     */
    public void initAudioStream() {
        if (audioStreams == null) {
            audioStreams = new ArrayList<NexStreamInformation>();
        }
        if (audioLanguages == null) {
            audioLanguages = new ArrayList<String>();
        }
        // Locking on the language list keeps a rebuild started from another callback from
        // interleaving its clear and add calls with this one.
        synchronized (audioLanguages) {
            audioStreams.clear();
            audioLanguages.clear();
            if (player != null) {
                NexContentInformation mContentInfo = player.getContentInfo();
                for (int trackid = 0; trackid < mContentInfo.mStreamNum; trackid++) {
                    // A failure on one stream is printed and skipped, so the remaining streams are
                    // still listed.
                    try {
                        if (mContentInfo.mArrStreamInformation[trackid] != null
                                && mContentInfo.mArrStreamInformation[trackid].mType == 0) {
                            Log.i(TAG, "AudioStream mName   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mName));
                            Log.i(TAG, "AudioStream mLanguage   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                            // The current stream is the one whose mID equals mCurrAudioStreamID.
                            // Its language becomes mCurrentAudioLanguage only while that field is
                            // empty, so a language set earlier is kept.
                            if (mContentInfo.mCurrAudioStreamID == mContentInfo.mArrStreamInformation[trackid].mID) {
                                mCurrentAudioStream = mContentInfo.mArrStreamInformation[trackid];
                                if (TextUtils.isEmpty(mCurrentAudioLanguage)) {
                                    mCurrentAudioLanguage = Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage);
                                }
                                Log.i(TAG, "AudioStream current mName "
                                        + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mName));
                                Log.i(TAG, "AudioStream current mLanguage "
                                        + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                            }
                            audioStreams.add(mContentInfo.mArrStreamInformation[trackid]);
                            audioLanguages.add(Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Performs the same rebuild for streams whose mType is 2, plus a one-time initial subtitle
     * choice. If no such stream exists, the choice waits for a later scan.
     */
    public void initTextStream() {
        if (textStreams == null) {
            textStreams = new ArrayList<NexStreamInformation>();
        }
        if (subtitleLanguages == null) {
            subtitleLanguages = new ArrayList<String>();
        }
        synchronized (subtitleLanguages) {
            textStreams.clear();
            subtitleLanguages.clear();
            if (player != null) {
                NexContentInformation mContentInfo = player.getContentInfo();
                for (int trackid = 0; trackid < mContentInfo.mStreamNum; trackid++) {
                    try {
                        if (mContentInfo.mArrStreamInformation[trackid] != null
                                && mContentInfo.mArrStreamInformation[trackid].mType == 2) {
                            Log.i(TAG, "TextStream mName   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mName));
                            Log.i(TAG, "TextStream mLanguage   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                            // Rules are checked stream by stream in list order, and the first
                            // stream that meets any rule ends the choice. With streams [eng
                            // (current), chi] and default "chi", eng is chosen, because its
                            // current-ID match is reached before chi's language match.
                            if (!isInitTextStream) {
                                // A default of "off" selects no stream on the first text stream
                                // seen, however many streams exist.
                                if (defaultLanguageText != null && defaultLanguageText.equals("off")) {
                                    mCurrentTextStream = null;
                                    mCurrentSubtitleLanguage = defaultLanguageText;
                                    isInitTextStream = true;
                                }else if(defaultLanguageText != null && defaultLanguageText.equals(Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage))){
                                    mCurrentTextStream = mContentInfo.mArrStreamInformation[trackid];
                                    mCurrentSubtitleLanguage = Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage);
                                    isInitTextStream = true;
                                }else if (mContentInfo.mCurrTextStreamID == mContentInfo.mArrStreamInformation[trackid].mID) {
                                    mCurrentTextStream = mContentInfo.mArrStreamInformation[trackid];
                                    mCurrentSubtitleLanguage = Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage);
                                    Log.i(TAG, "TextStream current mName " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mName));
                                    Log.i(TAG, "TextStream current mLanguage " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                                    isInitTextStream = true;
                                }
                            }
                            textStreams.add(mContentInfo.mArrStreamInformation[trackid]);
                            subtitleLanguages.add(Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Stream id -2 disables a stream, -1 keeps the current one
    public void setAudioStream(int iAudioStream) {
        // Switches only the audio stream. The text and video arguments are -2 when that stream is
        // disabled and -1 otherwise, so neither changes, and the final -1 is passed as it stands.
        if (player != null) {
            Log.i(TAG, "setAudioStream" + iAudioStream);
            int ret;
            NexContentInformation contentInfo = player.getContentInfo();
            if (contentInfo.mCurrAudioStreamID == iAudioStream)
                return;
            // Pausing first means playback stays paused until the set-media-stream completion
            // calls resume(), or at once when the request fails. A stream the user had paused stays
            // paused. If the ID is already current, the method returns before pausing.
            mPausedForStreamSwitch = player.getState() == 3;
            this.onPause();
            ret = player.setMediaStream(iAudioStream,
                    contentInfo.mCurrTextStreamID == -2 ? -2 : -1,
                    contentInfo.mCurrVideoStreamID == -2 ? -2 : -1, -1);
            Log.i(TAG, "setAudioStream result::" + ret);
            if (ret != 0 && mPausedForStreamSwitch) {
                mPausedForStreamSwitch = false;
                resume();
            }
        }
    }

    /**
     * Finds the first stream with mType 0 whose language equals the given text and switches to it
     * by mID. No match, or no engine, changes nothing. A null language throws inside the
     * per-stream try, so it is printed and nothing is selected.
     */
    public void setAudioStream(String language) {
        NexStreamInformation audioStream=null;
        if (player != null) {
            NexContentInformation mContentInfo = player.getContentInfo();
            for (int trackid = 0; trackid < mContentInfo.mStreamNum; trackid++) {
                try {
                    if (mContentInfo.mArrStreamInformation[trackid] != null
                            && mContentInfo.mArrStreamInformation[trackid].mType == 0) {
                        if(language.equals(Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage))){
                            Log.i(TAG, "setAudioStream mName   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mName));
                            Log.i(TAG, "setAudioStream mLanguage   " + Util.getTextString(mContentInfo.mArrStreamInformation[trackid].mLanguage));
                            audioStream=mContentInfo.mArrStreamInformation[trackid];
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(audioStream!=null) {
            this.setAudioStream(audioStream.mID);
        }
    }

    /**
     * Switches only the text stream, passing -2 for audio or video when disabled and -1 to keep
     * them. Unlike setAudioStream(int), it does not pause, and it sends the request even when the
     * ID is already current.
     */
    public void setTextStream(int iTextStream) {
        if (player != null) {
            Log.i(TAG, "setTextStream" + iTextStream);
            NexContentInformation contentInfo = player.getContentInfo();
            Log.i(TAG, "mContentInfo.mCurrTextStreamID" + contentInfo.mCurrTextStreamID);
            int ret = player.setMediaStream(contentInfo.mCurrAudioStreamID == -2 ? -2 : -1,
                    iTextStream,
                    contentInfo.mCurrVideoStreamID == -2 ? -2 : -1, -1);
            Log.i(TAG, "setTextStream result::" + ret);
        }
    }

    /**
     * "off" disables subtitles with ID -2 unless they are already disabled. Any other value
     * selects the first mType 2 stream with that language. mCurrentSubtitleLanguage is updated
     * before the engine confirms the switch, and an unknown language leaves everything unchanged.
     */
    public void setTextStream(String language) {
        NexStreamInformation textStream=null;
        if (player != null) {
            NexContentInformation contentInfo = player.getContentInfo();
            if(language!=null && language.equals("off")){
                if(contentInfo.mCurrTextStreamID == -2)
                    return;
                mCurrentSubtitleLanguage=language;
                setTextStream(-2);
                return;
            }else {
                for (int trackid = 0; trackid < contentInfo.mStreamNum; trackid++) {
                    try {
                        if (contentInfo.mArrStreamInformation[trackid] != null
                                && contentInfo.mArrStreamInformation[trackid].mType == 2) {
                            if (language.equals(Util.getTextString(contentInfo.mArrStreamInformation[trackid].mLanguage))) {
                                Log.i(TAG, "setTextStream mName   " + Util.getTextString(contentInfo.mArrStreamInformation[trackid].mName));
                                Log.i(TAG, "setTextStream mLanguage   " + Util.getTextString(contentInfo.mArrStreamInformation[trackid].mLanguage));
                                textStream = contentInfo.mArrStreamInformation[trackid];
                                mCurrentSubtitleLanguage = language;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if(textStream!=null) {
            this.setTextStream(textStream.mID);
        }
    }

    /**
     * Acts only when the engine reports state 4. In any other state the call is ignored, so
     * calling it while playing has no effect.
     */
    public void resume() {
        Log.i(TAG, "start");
        if (player != null && player.getState() == 4) {
            player.resume();
        }
        Log.i(TAG, "end");
    }

    /**
     * Starts playback from position. The engine's result is only logged; success is reported later
     * as onStart when start command 5, 6 or 258 completes.
     */
    public void start(int position) {
        Log.i(TAG, "start");
        if (player != null) {
            int error = player.start(position);
            Log.i(TAG, "start error: " + NexPlayer.NexErrorCode.fromIntegerValue(error));
        }
        Log.i(TAG, "end");
    }

    /**
     * Same as start(int), but also forwards useSTC to the engine.
     */
    public void start(int position, boolean useSTC) {
        Log.i(TAG, "start");
        if (player != null) {
            int error = player.start(position, useSTC);
            Log.i(TAG, "start error: " + NexPlayer.NexErrorCode.fromIntegerValue(error));
        }
        Log.i(TAG, "end");
    }

    /**
     * Stops a running engine and blocks the caller, polling every 200 ms, until the state is 2 or
     * above 5. An interrupt ends the wait early, so TimeoutThread can put a limit on it. The
     * offline data managers are torn down under the same condition that set them up, even when the
     * engine was already stopped.
     */
    public void stop() {
        Log.i(TAG, "stop start");
        if (player != null && player.isInitialized()) {
            Log.i(TAG, "NexPlayer.stop()" + player.getState());
            // States 2 and below skip both stop() and the wait.
            if (player.getState() > 2) {
                int ret = player.stop();
                Log.i(TAG, "NexPlayer result" + ret);

                try {
                    // wait until the player has stopped
                    while (player.getState() != 2
                            && player.getState() <= 5) {
                        Log.i(TAG, "NexPlayer.while()" + player.getState());
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Exception - stopPlayer() : " + e.getMessage());
                }
            }
            //Deinit Offline Content Manager
            if (isOffline && storePath != null) {
                TVBHTTPStoreDataManager.deinitManagerMulti(player, getEnginePath());
                TVBHTTPRetrieveDataManager.deinitManagerMulti(player, getEnginePath());
            }
        }
        Log.i(TAG, "stop end");
    }

    /**
     * Only a failure returned at once is reported here, as onSeekError. A successful seek is
     * reported later as onSeekComplete, when async command 11 completes with 0.
     */
    public void seekTo(int miniSec) {
        Log.i(TAG, "start");
        if (player != null) {
            Log.i(TAG, "seek: " + miniSec);
            int error = player.seek(miniSec);
            if (error != 0) {
                // Seek Error Occur
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekError(this);
                }
            }
            Log.i(TAG, "seek error: " + NexPlayer.NexErrorCode.fromIntegerValue(error));
        }
        Log.i(TAG, "end");
    }

    public void pause() {
        Log.i(TAG, "start");
        if (player != null) {
            Log.i(TAG, "NexPlayer.pause()");
            player.pause();
        }
        Log.i(TAG, "end");
    }

    /**
     * Closes the opened content but keeps the engine. A later prepareAsync() therefore skips
     * init() and opens the new source on the same engine.
     */
    public void reset() {
        Log.i(TAG, "reset start");
        if (player != null) {
            Log.i(TAG, "NexPlayer.close()");
            player.close();
        }
        Log.i(TAG, "reset end");
    }

    /**
     * Tears down in this order: stop and wait, close if the state is above 1, release the engine,
     * release the factory, release the software Widevine manager. It then clears handler work,
     * unregisters the receiver and drops the MPS adapter. Any exception is logged, not rethrown.
     */
    public void release() {
        Log.i(TAG, "release start");
        try {
            if (player != null) {
                stop();
                // The state is read after stop() has waited, so a stopped engine (state 2) is
                // still closed before release.
                if (player.getState() > 1) {
                    reset();
                }

                if (player != null) {
                    Log.i(TAG, "player release");
                    player.release();
                }
                if (factory != null) {
                    Log.i(TAG, "factory release");
                    factory.release();
                }
                if (mNexWVDRM != null) {
                    mNexWVDRM.releaseDRMManager();
                    mNexWVDRM = null;
                }
            }
            // mHandler is static, so this drops runnables posted by every wrapper instance, not
            // only this one.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            if (mEventReceiver != null) {
                player.removeEventReceiver(mEventReceiver);
            }
            player.setVideoRendererListener(null);
            player = null;
            factory = null;
            if (tvbMpsNexAdapter != null) {
                Log.i(TAG, "tvbMpsNexAdapter release");
                tvbMpsNexAdapter.release();
            }
            tvbMpsNexAdapter = null;
            preViewListener = null;
            mEventReceiver = null;
            // Resetting the error and first-program times lets the next prepareAsync(), which runs
            // init() again, start from a clean state.
            mError = 0;
            mFirstProgramTime = -1;
            firstOffset = -1;
        } catch (Exception e) {
            Log.e(TAG, "Exception - releasePlayer() : " + e.getMessage());
        }

        Log.i(TAG, "end");
    }

    /**
     * Posts cleanup to mHandler, so it runs on the handler's thread after the current callback
     * returns. States 3 and 4 are stopped, state 2 is closed, and other states are left alone. It
     * follows errors sent through onError, a preview stop, and end of content unless
     * noStopEndOfContent is set.
     */
    public void errorHandle() {
        mHandler.post(new Runnable() {
            public void run() {
                if (player != null) {
                    int state = player.getState();
                    Log.i(TAG, "onError state" + state);
                    if (state == 3
                            || state == 4) {
                        player.stop();
                    } else if (state == 2) {
                        player.close();
                    }
                }
            }
        });
    }

    /**
     * Sets up VMX DRM before open(). It turns off offline mode, does not store an offline key, and
     * passes 0 for logging; on Android Q and later it also selects unique ID version 3. It then
     * initialises the DRM with the server chosen by vmx_env and a storage directory.
     */
    public void setDRM() {
        // Init VM DRM
        if (player != null) {
            Log.i(TAG, "NexPlayer.initVMDRM()");

            player.setVMOfflineMode(0);
            // Does not Store offline License
            player.storeVMOfflineKey(0);
            player.setVMLogging(context, 0);
            // On Q and later the app-specific external files directory is used; before Q, the
            // external storage root. Each falls back to "/sdcard/" when the platform returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                player.setUniqueIDVer(NexPlayer.NexUniqueIDVer.VERSION_3);
            }
            int errorReason = 0;
            if(this.vmx_env != null && this.vmx_env.equals("dev")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    errorReason = player.initVMDRM(context, "qa-vcas.example:80", "YOUR_VCAS_COMPANY",
                        (context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null).getPath() : "/sdcard/"));
                } else {
                    errorReason = player.initVMDRM(context, "qa-vcas.example:80", "YOUR_VCAS_COMPANY",
                        (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory().getPath() : "/sdcard/"));
                }        
            } else if(this.vmx_env != null && this.vmx_env.equals("prod")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    errorReason = player.initVMDRM(context, "vcas.example:80", "YOUR_VCAS_COMPANY",
                    (context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null).getPath() : "/sdcard/"));
                } else {
                    errorReason = player.initVMDRM(context, "vcas.example:80", "YOUR_VCAS_COMPANY",
                        (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory().getPath() : "/sdcard/"));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    errorReason = player.initVMDRM(context, "vcas.example:80", "YOUR_VCAS_COMPANY",
                    (context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null).getPath() : "/sdcard/"));
                } else {
                    errorReason = player.initVMDRM(context, "vcas.example:80", "YOUR_VCAS_COMPANY",
                                                   (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory().getPath() : "/sdcard/"));
                }
            }
            // Failures are reported as 10021, or as 10021 followed by the code's distance above
            // -0x60000000 when the code is known and above that base. For example, code
            // -0x60000000 + 7 gives "100217", that is 100217.
            if (errorReason != 0) {
                Log.i(TAG, "Cannot init VM DRM, " + NexPlayer.NexErrorCode.fromIntegerValue(errorReason));
                int extra = 10021;
                // A distance too large for the joined digits to fit in an int makes parseInt
                // throw. The catch then reports plain 10021, because extra was never reassigned.
                try {
                    if (onErrorListener != null) {
                        if(NexPlayer.NexErrorCode.fromIntegerValue(errorReason) != NexPlayer.NexErrorCode.UNKNOWN && NexPlayer.NexErrorCode.fromIntegerValue(errorReason).getIntegerCode() > -0x60000000) {
                            extra = Integer.parseInt("10021" + (NexPlayer.NexErrorCode.fromIntegerValue(errorReason).getIntegerCode() - -0x60000000));
                        }
                        onErrorListener.onError(this, extra, 0, extra);
                    }
                } catch (Exception ex) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(this, extra, 0, extra);
                    }
                }
            }
        }
    }

    /**
     * Sleeps msec, then interrupts the given thread. Interrupting the timer itself first cancels
     * it without touching the target. For example, new TimeoutThread(Thread.currentThread(),
     * 3000).start() before stop() ends stop()'s polling after 3 s.
     */
    public static class TimeoutThread extends Thread {
        public TimeoutThread(final Thread t, final long msec) {
            super(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(msec);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    t.interrupt();
                }
            });
        }
    };

    /**
     * Set to true by setWideVine() when it takes the software NexWVDRM path. prepareAsync() reads
     * it to choose the offline manager setup and whether to use the platform offline key mode.
     */
    boolean mWVLoadLibrary = false;
    /**
     * Software Widevine manager. setWideVine() and getDeviceId() release and replace it on each
     * software setup, and release() releases it.
     */
    private NexWVDRM mNexWVDRM;

    /**
     * Created by loadMps() for each MPS setup and released in release().
     */
    private TVBMpsNexAdapter tvbMpsNexAdapter;
    /**
     * Bridges MPS adapter events to the public listeners. Preview start is forwarded as it is.
     * Preview stop first posts errorHandle() to stop the engine. An MPS error releases the whole
     * wrapper before reporting 10022 followed by the MPS code, so code 5 gives 100225.
     */
    TVBMpsNexAdapter.PreViewListener preViewListener = new TVBMpsNexAdapter.PreViewListener() {
        @Override
        public void onPreViewStart(long seconds) {
            if(onPreViewListener != null) {
                onPreViewListener.onPreViewStarted(NexStreamingVideoPlayerWrapper.this, seconds);
            }
        }
        @Override
        public void onPreViewStop(long seconds) {
            errorHandle();
            if(onPreViewListener != null) {
                onPreViewListener.onPreViewStopped(NexStreamingVideoPlayerWrapper.this, seconds);
            }
        }

        @Override
        public void onError(MpsResult mpsResult) {
            int errorExtra = 10022;
            // When the engine is already gone, the error is only logged and no listener is called.
            if(player == null) {
                Log.e(TAG, "Failed to initialize mps, but the player is null");
                return;
            } else {
                release();
            }
            if (mpsResult != null) {
                Log.e(TAG, "Failed to initialize mps: " + mpsResult.getCode());
                errorExtra = Integer.parseInt("10022" + mpsResult.getCode());
            }
            if(onErrorListener != null){
                onErrorListener.onError(NexStreamingVideoPlayerWrapper.this,errorExtra,0,errorExtra);
            }
        }
    };

    /**
     * Configures Widevine when a fresh device id is cached. If platform MediaDrm supports the
     * scheme, the engine uses it with wv_key_server and the key headers, and property 215 is set
     * to 1. Otherwise a NexWVDRM manager is built over the engine library, and property 2 is set
     * only if its init succeeds.
     */
    public void setWideVine() {
        // Widevine DRM scheme UUID
        UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MediaDrm.isCryptoSchemeSupported(uuid)) {
            Log.d(TAG, " use media drm for widevine ");
            player.setNexMediaDrmKeyServerUri(wv_key_server);
            // Content-Type is stripped before the headers are handed over. The license listeners
            // in getDeviceId() add it back for their own device-id request.
            if (widevine_key_headers != null && !widevine_key_headers.isEmpty()) {
                if (widevine_key_headers.containsKey("Content-Type")) {
                    widevine_key_headers.remove("Content-Type");
                }
                player.setNexMediaDrmOptionalHeaderFields(widevine_key_headers);
                for (Map.Entry<String, String> entry :widevine_key_headers.entrySet()) {
                    Log.d(TAG, "widevine_key_headers key===" + entry.getKey());
                }
            }
            player.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 1);
        } else {
            Log.d(TAG, " use sw for widevine ");
            // Marks the software path, so prepareAsync() sets up both offline managers and skips
            // the platform offline key mode.
            mWVLoadLibrary = true;
            if (mNexWVDRM != null) {
                mNexWVDRM.releaseDRMManager();
                mNexWVDRM = null;
            }
            // The old manager is released and cert.bin removed before the new manager starts.
            checkCert();
            mNexWVDRM = new NexWVDRM();
            // DRM data is kept under the app's private files directory, in "wvcert".
            String drmDataPath = context.getFilesDir().getAbsolutePath() + "/wvcert";
            final String keyServer = wv_key_server;
            Log.d(TAG, "SWDRM: Proxy server addr is.. ( " + keyServer + " )");
            // 0: online mode, 2: retrieve mode
            int offlineEnable = 0;
            if (enableRetrieving) {
                offlineEnable = 2;
            }
            // On a non-zero result the method returns with no listener, headers or property set,
            // and no error is reported.
            int retval = mNexWVDRM.initDRMManager(getEnginePath(), drmDataPath, keyServer, offlineEnable);
            if (retval != 0) // initWVDRM() was failed!
            {
                return;
            }
            mNexWVDRM.enableWVDRMLogs(true);
            mNexWVDRM.setListener(new NexWVDRM.IWVDrmListener() {
                @Override
                public String onModifyKeyAttribute(String info) {
                    Log.d(TAG, "Key Attr: " + info);
                    List<String> data = new ArrayList<String>();
                    String line = "";
                    String remaining = info;
                    int counter = remaining.indexOf("\n");
                    while (counter != -1 && counter != 0) {
                        line = remaining.substring(0, counter);
                        data.add(line);
                        remaining = remaining.substring(counter, remaining.length());
                        counter = remaining.indexOf("\n");
                    }

                    if (counter == -1 || counter == 0) {
                        if (!line.isEmpty()) {
                            int NLidx = remaining.length();
                            String lastString = remaining.substring(0, NLidx);
                            data.add(lastString);
                        } else {
                            data.add(remaining);
                        }
                    }

                    for (int index = 0; index < data.size(); index++) {
                        String temp = data.get(index);

                        if (temp.indexOf("com.widevine") != -1) {
                            info = temp;
                            Log.d(TAG, "Found Key!");
                            break;
                        }
                    }
                    return info;
                }
            });

            if (widevine_key_headers != null && !widevine_key_headers.isEmpty()) {
                if (widevine_key_headers.containsKey("Content-Type")) {
                    widevine_key_headers.remove("Content-Type");
                }
                mNexWVDRM.setNexWVDrmOptionalHeaderFields(widevine_key_headers);
                for (Map.Entry<String, String> entry : widevine_key_headers.entrySet()) {
                    Log.d(TAG, "widevine_key_headers key===" + entry.getKey());
                }
            }
            // Set only after the manager, its listener and its headers are in place.
            player.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 2);
        }
    }

    /**
     * Configures the shared MPS context for this engine while holding its lock. The configuration
     * includes a client identity (device model, OS version and userToken), an app kind from
     * storeFrontType, a new TVBMpsNexAdapter carrying preViewListener, and a custom device id on
     * STB devices.
     */
    private void loadMps() {
        final MpsContext mpsCtx = MpsContext.getInstance();
        synchronized (mpsCtx) {
            MpsClientIdentity clientIdentity = MpsClientIdentity.buildFrom(MpsClientIdentity.newBuilder()
                .withDeviceModel(Build.MODEL)
                .withSystemVersion("Android" + Build.VERSION.RELEASE)
                .withUsername(this.userToken)
                .withMode(MpsVideoUsage.Playback));

            // MyTVSuper is the default, so a null storeFrontType or a value not listed keeps it;
            // the MYTV_SUPER branch sets the same value.
            MpsAppKind appKind = MpsAppKind.MyTVSuper;
            if(StoreFront.MYTV_SUPER == storeFrontType) {
                appKind = MpsAppKind.MyTVSuper;
            } else if(StoreFront.MYTV4_0 == storeFrontType) {
                appKind = MpsAppKind.MyTV4_0;
            } else if(StoreFront.GOTV == storeFrontType) {
                appKind = MpsAppKind.GOTV;
            }

            this.tvbMpsNexAdapter = new TVBMpsNexAdapter(context);
            this.tvbMpsNexAdapter.setPreViewListener(preViewListener);
            MpsResult res = mpsCtx.configureNex(mpsCtx.newNexConfiguration(context)
                .withClientIdentity(clientIdentity)
                .withNexPlayer(player)
                .withAppKind(appKind)
                .useCustomDeviceId(VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB)
                .withNexAdapter(tvbMpsNexAdapter));

            // License store, download mode and offline mode are applied after configureNex(),
            // whatever its result.
            mpsCtx.setLicenseStore(context.getApplicationInfo().dataDir + "/store/");
            mpsCtx.setDownloadMode(false);
            mpsCtx.setOfflineMode(isOffline);

            // A failed configuration is reported as 10022 followed by the MPS code, so code 12
            // gives "1002212". prepareAsync() still goes on to open the source afterwards.
            if (!res.isOk()) {
                Log.e(TAG, "Failed to initialize loadmps: " + res.getCode());
                if(onErrorListener != null) {
                    int errorExtra = 10022;
                    if(res != null){
                        errorExtra = Integer.parseInt("10022" + res.getCode());
                    }
                    onErrorListener.onError(this, errorExtra, 0, errorExtra);
                }
            } else {
                Log.i(TAG, "Initialize mps: " + res);
            }
        }
    }

    public void onResume(NexVideoRenderer display) {

    }

    /**
     * Pauses without logging. setAudioStream(int) calls it before requesting a stream switch.
     */
    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Exposes the engine itself. It is null before init() and after release().
     */
    public NexPlayer getPlayer() {
        return player;
    }

    /**
     * Program time computed in onProgramTime. For DASH it is adjusted by position and userData;
     * for other sources it is the parsed time itself. It stays -1 until the first event.
     */
    public long getProgramTime() {
        return mProgramTime;
    }

    public long getFirstProgramTime() {
        return mFirstProgramTime;
    }

    public long getCurrentDateTime() {
        return mCurrentDateTime;
    }

    public void onSurfaceChanged() {

    }

    public void onSurfaceDestroyed() {

    }

    // event
    public interface OnPreparedListener {
        /**
         * Posted through mHandler once an open command completes with the engine in state 2 and
         * the stream lists rebuilt.
         */
        public void onPrepared(NexStreamingVideoPlayerWrapper mp);
    }

    public interface OnCompletionListener {
        /**
         * Posted at end of content. The stop cleanup is queued behind this callback unless
         * setNoStopEndOfContent(true) was called.
         */
        public void onCompletion(NexStreamingVideoPlayerWrapper mp);
    }

    public interface OnErrorListener {
        /**
         * what and errorCode carry the same wrapper code, except for engine errors, where what is
         * the raw engine code and errorCode the mapped one. extra is 0 in every call here, and
         * each call is made directly on the reporting thread, not through mHandler.
         */
        public boolean onError(NexStreamingVideoPlayerWrapper mp, int what, int extra, int errorCode);

        /**
         * Used for external subtitle failures: plain 10008, or 10008 followed by a positive result
         * code, so 3 gives 100083.
         */
        public boolean onCodedError(NexStreamingVideoPlayerWrapper mp, int ret, int extra);

        public boolean onDRMError(NexStreamingVideoPlayerWrapper mp, int ret, int extra);
    }

    public interface OnSeekCompleteListener {
        /**
         * onSeekComplete is posted after an async seek succeeds. onSeekError is called directly
         * when seek() fails at once.
         */
        public void onSeekComplete(NexStreamingVideoPlayerWrapper mp);

        public void onSeekError(NexStreamingVideoPlayerWrapper mp);
    }

    public interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(NexStreamingVideoPlayerWrapper mp, int width, int height);
    }

    public interface OnSubtitleUpdateListener {
        /**
         * onSubtitleUpdated comes straight from the text render callback. onSubtitleClear follows
         * subtitle path and text stream changes. onSubtitleType receives the engine's caption type
         * or a fixed fallback value.
         */
        public void onSubtitleUpdated(NexStreamingVideoPlayerWrapper mp, int trackIndex, NexClosedCaption caption);

        public void onSubtitleClear(NexStreamingVideoPlayerWrapper mp);

        public void onSubtitleType(int type);
    }

    public interface OnVideoBufferingListener {
        /**
         * Both are posted through mHandler from the engine's buffering begin and end events.
         */
        public void onVideoBufferingStarted(NexStreamingVideoPlayerWrapper mp);

        public void onVideoBufferingStopped(NexStreamingVideoPlayerWrapper mp);
    }

    public interface OnPreViewListener {
        /**
         * Driven by the MPS adapter through preViewListener; seconds passes through unchanged.
         */
        public void onPreViewStarted(NexStreamingVideoPlayerWrapper mp, long seconds);

        public void onPreViewStopped(NexStreamingVideoPlayerWrapper mp, long seconds);
    }

    public interface OnPlayPauseListener {
        /**
         * onStart follows a start command that succeeds. onPlayPause and then onResume follow
         * every resume command, whatever its result.
         */
        public void onPlayPause(NexStreamingVideoPlayerWrapper mp);
        public void onStart();
        public void onResume();
    }

    public interface OnDynamicThumbnailListener {
        public void onDynamicThumbnailData(int timestamp, Bitmap thumbnail);
        public void onDynamicThumbnailRecvEnd();
    };

    public void setOnCompletionListener(OnCompletionListener OnCompletionListener) {
        this.onCompletionListener = OnCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }


    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.onVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    public void setOnSubtitleUpdateListener(OnSubtitleUpdateListener onSubtitleUpdateListener) {
        this.onSubtitleUpdateListener = onSubtitleUpdateListener;
    }

    public void setOnVideoBufferingListener(OnVideoBufferingListener onVideoBufferingListener) {
        this.onVideoBufferingListener = onVideoBufferingListener;
    }

    public void setOnPreViewListener(OnPreViewListener listener) {
        onPreViewListener = listener;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        onPlayPauseListener = listener;
    }

    public void setOnDynamicThumbnailListener(OnDynamicThumbnailListener listener){
        onDynamicThumbnailListener=listener;
    }

    /**
     * Builds the single receiver that turns engine callbacks into wrapper state and listener
     * calls; init() registers it right afterwards. Many branches post to mHandler so listeners run
     * on that thread. Error, subtitle-render and subtitle-clear calls go out directly on the
     * callback's own thread.
     */
    protected void addEventReceiver() {
        mEventReceiver = new NexEventReceiver() {

            @Override
            public void onStartVideoTask(NexPlayer nexplayer) {
                Log.i(TAG, "onStartVideoTask");
            }

            @Override
            public void onStartAudioTask(NexPlayer nexplayer) {
                Log.i(TAG, "onStartAudioTask");
            }

            // Forwards the playhead to the Youbora manager in seconds: 1500 ms becomes 1.5.
            @Override
            public void onTime(NexPlayer nexplayer, int ms) {
                YouboraManager.getInstance(context).setPlayheadPosition(ms / 1000.0);
            }

            // Derives live times from the program date-time string and the userData offset.
            // Sources containing ".mpd" are parsed without milliseconds, others with them, both as
            // GMT. A string that does not parse is printed and leaves every field as it was.
            @Override
            public void onProgramTime(NexPlayer nexplayer, String programTime, long userData) {

                boolean isDash =  datasource != null && datasource.contains(".mpd");
                try {
                    if(isDash) {
                        long publicTime = 0;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf.setTimeZone(SimpleTimeZone.getTimeZone("GMT"));
                        publicTime = sdf.parse(programTime).getTime();
                        Log.i(TAG, "publicTime "+publicTime);
                        Log.i(TAG, "onProgramTime:offset "+userData);
                        Log.i(TAG, "onProgramTime:getCurrentPosition "+nexplayer.getCurrentPosition());
                        // For DASH, mProgramTime = publicTime + userData − position; for example
                        // 1,000,000 + 500 − 200 = 1,000,300. The first such value is also kept as
                        // mFirstProgramTime. mCurrentDateTime is publicTime + userData, here
                        // 1,000,500.
                        if (publicTime > 0&&mFirstProgramTime == -1) {
                            mProgramTime = publicTime + userData - nexplayer.getCurrentPosition();
                            mFirstProgramTime = publicTime  + userData - nexplayer.getCurrentPosition();

                            Log.i(TAG, "ProgramTime:mFirstProgramTime "+mFirstProgramTime);
                        } else {
                            if(mFirstProgramTime == -1){
                                mFirstProgramTime = publicTime  + userData - nexplayer.getCurrentPosition();
                            }
                            mProgramTime = publicTime  + userData - nexplayer.getCurrentPosition();
                        }

                        Log.i(TAG, "ProgramTime "+(publicTime + userData));
                        Log.i(TAG, "CurrentDateTime "+ Util.stringForHHMMSSProgramTime(publicTime + userData));
                        mCurrentDateTime = publicTime  + userData;
                    }else{
                        long publicTime = 0;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        sdf.setTimeZone(SimpleTimeZone.getTimeZone("GMT"));
                        publicTime = sdf.parse(programTime).getTime();
                        // For non-DASH sources the parsed time is stored without adjustment;
                        // mCurrentDateTime still adds userData.
                        mProgramTime = publicTime;
                        // On the first event with positive position and userData, firstOffset =
                        // max(position − userData, 0), so 12,000 and 2,000 give 10,000.
                        // mFirstProgramTime moves back by that offset only when it lies within
                        // 8000 ms of mProgramTime. Until those conditions hold, firstOffset stays
                        // -1 and the check repeats on the next event.
                        if (mProgramTime > 0&&firstOffset == -1) {
                            if(nexplayer != null && nexplayer.getCurrentPosition() > 0 && userData > 0) {
                                firstOffset = (nexplayer.getCurrentPosition() - userData) > 0 ? (nexplayer.getCurrentPosition() - userData) : 0;
                                if(Math.abs(mFirstProgramTime - mProgramTime) <= 8000) {
                                    mFirstProgramTime = mFirstProgramTime - firstOffset;
                                }
                            }
                            Log.i(TAG, "onProgramTime:firstOffset "+firstOffset);
                        }
                        mCurrentDateTime = publicTime + userData;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] nexPictureTimingInfos) {

            }

            @Override
            public void onEmsgData(NexPlayer nexPlayer, NexEmsgData nexEmsgData) {
               Log.d(TAG,"onEmsgData NexEmsgData:"+nexEmsgData);
            }

            // Sets mFirstProgramTime from the HLS first program date-time, parsed as GMT with
            // milliseconds, overwriting any earlier value. A string in another format is printed
            // and ignored.
            @Override
            public void onHlsFirstProgramDateTime(NexPlayer nexPlayer, String programTime) {
                Log.d(TAG,"onHlsFirstProgramDateTime str:"+programTime);
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                    sdf.setTimeZone(SimpleTimeZone.getTimeZone("GMT"));
                    mFirstProgramTime = sdf.parse(programTime).getTime();

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            // Maps the engine error category to a wrapper code and posts errorHandle() to stop or
            // close the engine. It then calls onError with the raw engine code and the mapped one.
            // Several categories append a digit: API INVALID_STATE gives "10003" + "3" = 100033,
            // and GENERAL SOURCE_OPEN_TIMEOUT gives 100103. DOWNLOADER keeps 10011, while a null
            // error or an unlisted category gives 10900.
            @Override
            public void onError(NexPlayer nexplayer, NexPlayer.NexErrorCode error) {
                Log.i(TAG, "onError");
                Log.i(TAG, "start");
                int extra = 10011;
                if(error != null) {
                    switch(error.getCategory()) {
                        case BASE:
                        case INTERNAL: {
                            extra = 100012;
                            break;
                        }
                        case API: {
                            extra = 10003;
                            if(error.getIntegerCode() == NexPlayer.NexErrorCode.HAS_NO_EFFECT.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "1");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_PARAMETER.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "2");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_STATE.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "3");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.PLAYER_ERROR_NOT_AES_ENCRYPTION.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "4");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.PLAYER_ERROR_TIME_LOCKED.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "5");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.UNSUPPORTED_SDK_FEATURE.getIntegerCode()) {
                                extra = Integer.parseInt(10003 + "6");
                            }
                            break;
                        }
                        case AUTH: {
                            extra = 100013;
                            break;
                        }
                        case NETWORK: {
                            extra = 100014;
                            break;
                        }
                        case SYSTEM: {
                            extra = 100015;
                            break;
                        }
                        case DOWNLOADER: {
                            break;
                        }
                        // ERROR_NETWORK_PROTOCOL keeps the 10011 set above; any other protocol
                        // error becomes 10900.
                        case PROTOCOL: {
                            if (error.getIntegerCode() != NexPlayer.NexErrorCode.ERROR_NETWORK_PROTOCOL.getIntegerCode()) {
                                extra = 10900;
                            }
                            break;
                        }
                        case GENERAL: {
                            extra = 10010;
                            if(error.getIntegerCode() == NexPlayer.NexErrorCode.CODEC_DECODING_ERROR.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "1");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.UNKNOWN.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "2");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.SOURCE_OPEN_TIMEOUT.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "3");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.DATA_INACTIVITY_TIMEOUT.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "4");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.ERROR_MEDIA_NOT_FOUND.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "5");
                            } else if(error.getIntegerCode() == NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode()) {
                                extra = Integer.parseInt(10010 + "6");
                            }
                            break;
                        }
                        case NOT_SUPPORT: {
                            extra = 10004;
                            break;
                        }
                        case CONTENT_ERROR: {
                            if(error.getIntegerCode() == NexPlayer.NexErrorCode.INVALID_MEDIA.getIntegerCode()) {
                                extra = 100011;
                            } else {
                                extra = 10900;
                            }
                            break;
                        }
                        // Same composition as in setDRM(): a code 7 above -0x60000000 gives
                        // 100217.
                        case VMDRM: {
                            extra = 10021;
                            if(error.getIntegerCode() > -0x60000000) {
                                extra = Integer.parseInt("10021" + (error.getIntegerCode() - -0x60000000));
                            }
                            break;
                        }
                        default: {
                            extra = 10900;
                        }
                    }
                } else {
                    extra = 10900;
                }

                errorHandle();

                if (onErrorListener != null) {
                    int ret = 0;
                    if (error != null) {
                        ret = error.getIntegerCode();
                    }
                    // Only data inactivity timeouts, including those routed from
                    // onDataInactivityTimeOut, are also passed to the Youbora manager.
                    if(error != null && error.getIntegerCode() == NexPlayer.NexErrorCode.DATA_INACTIVITY_TIMEOUT.getIntegerCode()) {
                        YouboraManager.getInstance(context).errorHandler(error);
                    }
                    onErrorListener.onError(NexStreamingVideoPlayerWrapper.this, ret, 0, extra);

                }

                Log.i(TAG, "end");
            }

            // Posts the end handling. errorHandle() posts again from inside it, so the engine is
            // stopped only after onCompletion has run, unless noStopEndOfContent is set.
            @Override
            public void onEndOfContent(NexPlayer nexplayer) {
                Log.i(TAG, "start");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (noStopEndOfContent == false) {
                            errorHandle();
                        }
                        if (onCompletionListener != null) {
                            onCompletionListener.onCompletion(NexStreamingVideoPlayerWrapper.this);
                        }
                    }
                });
                Log.i(TAG, "end");
            }

            @Override
            public void onSignalStatusChanged(NexPlayer nexplayer, int previous, int now) {
                Log.i(TAG, "onSignalStatusChanged");
            }

            @Override
            public void onStateChanged(NexPlayer nexplayer, int previous, int now) {
                Log.i(TAG, "onStateChanged");
            }

            // Reacts to the command numbers below and only logs all others. Every handled branch
            // treats ret 0 as success.
            @Override
            public void onAsyncCmdComplete(NexPlayer nexplayer, int cmd, int ret, int type, int param2) {
                Log.i(TAG, "onAsyncCmdComplete:" + cmd);
                Log.i(TAG, "start");
                switch(cmd){
                    // open commands
                    case 1:
                    case 2:
                    case 257: {
                        if (ret == 0) {
                            // Preparation is reported only when the engine has reached state 2. A
                            // successful open seen in any other state does nothing more.
                            if (player != null && player.getState() == 2) {
                                if (!TextUtils.isEmpty(subtitle)) {
                                    switchSubtitle(subtitle);
                                }

                                // The caption type reported here is a fixed value, not the logged
                                // mCaptionType, so listeners start with the same type for every
                                // source.
                                if (onSubtitleUpdateListener != null) {
                                    Log.i(TAG, "NEXPLAYER_ASYNC_CMD_OPEN_STREAMING mCaptionType  " + player.getContentInfo().mCaptionType);
                                    Log.i(TAG, "NEXPLAYER_ASYNC_CMD_OPEN_STREAMING reset mCaptionType  " + 0x50000001);
                                    onSubtitleUpdateListener.onSubtitleType(0x50000001);
                                }
                                Log.i(TAG, "onPreparedListener.onPrepared()");
                                // Stream lists are rebuilt before onPrepared is posted, so the
                                // listener can read them.
                                initAudioStream();
                                initTextStream();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (onPreparedListener != null) {
                                            onPreparedListener.onPrepared(NexStreamingVideoPlayerWrapper.this);
                                        }
                                    }
                                });

                            }
                        } else {
                            // A failed open is reported as 10011 and cleaned up only when an error
                            // listener is set.
                            if (onErrorListener != null) {
                                onErrorListener.onError(NexStreamingVideoPlayerWrapper.this, 10011, 0, 10011);
                                errorHandle();
                            }
                        }
                        break;
                    }
                    // start commands
                    case 5:
                    case 6:
                    case 258: {
                        if (ret == 0) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if(onPlayPauseListener != null){
                                        onPlayPauseListener.onStart();
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // resume command
                    case 10: {
                        // Posted whatever ret is, so a failed resume still reaches the listener.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if(onPlayPauseListener != null){
                                    onPlayPauseListener.onPlayPause(NexStreamingVideoPlayerWrapper.this);
                                }
                                if(onPlayPauseListener != null){
                                    onPlayPauseListener.onResume();
                                }
                            }
                        });
                        break;
                    }
                    // external subtitle command
                    case 15: {
                        Log.i(TAG, "NEXPLAYER_ASYNC_CMD_SETEXTSUBTITLE  " + ret);
                        if (onSubtitleUpdateListener != null) {
                            int typeSubtitle = player.getContentInfo().mCaptionType;
                            Log.i(TAG, "NEXPLAYER_ASYNC_CMD_SETEXTSUBTITLE mCaptionType  " + typeSubtitle);
                            // A caption type of 0 is replaced by a fixed fallback value before it
                            // is reported.
                            if(typeSubtitle == 0){
                                typeSubtitle = 0x50000002;
                            }
                            onSubtitleUpdateListener.onSubtitleType(typeSubtitle);
                        }
                        if (onSubtitleUpdateListener != null) {
                            onSubtitleUpdateListener.onSubtitleClear(NexStreamingVideoPlayerWrapper.this);
                        }
                        if (ret != 0) {
                            if (onErrorListener != null) {
                                int extra = 10008;
                                // Positive results are appended, so ret 3 gives 100083; negative
                                // results report plain 10008.
                                if(ret > 0) {
                                    extra = Integer.parseInt("10008" + ret);
                                }
                                onErrorListener.onCodedError(NexStreamingVideoPlayerWrapper.this, extra, 0);
                            }
                        }
                        break;
                    }
                    // seek command
                    case 11:
                        Log.i(TAG, "NEXPLAYER_ASYNC_CMD_SEEK");
                        if (ret == 0) {
                            if (player != null) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (onSeekCompleteListener != null) {
                                            onSeekCompleteListener.onSeekComplete(NexStreamingVideoPlayerWrapper.this);
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    // set media stream command
                    case 49:
                        Log.i(TAG, "SET_MEDIA_STREAM  " + type);
                        // text stream
                        if (2 == type) {
                            Log.i(TAG, "NEXPLAYER_ASYNC_CMD_SET_MEDIA_STREAM");
                            if (onSubtitleUpdateListener != null) {
                                onSubtitleUpdateListener.onSubtitleClear(NexStreamingVideoPlayerWrapper.this);
                            }
                        }
                        // Only the completion after setAudioStream(int) paused a playing stream
                        // calls resume(), so a stream the user paused stays paused.
                        if (mPausedForStreamSwitch) {
                            mPausedForStreamSwitch = false;
                            resume();
                        }
                        break;
                    default:
                        break;
                }
                Log.i(TAG, "end");
            }

            // Routed through onError() with DATA_INACTIVITY_TIMEOUT, so it gets the same mapping,
            // cleanup and Youbora report as a timeout the engine reports itself.
            @Override
            public void onDataInactivityTimeOut(NexPlayer nexplayer) {
                onError(nexplayer, NexPlayer.NexErrorCode.DATA_INACTIVITY_TIMEOUT);
            }

            @Override
            public String onModifyHttpRequest(NexPlayer nexplayer, int dataType, Object data) {
                return null;
            }

            @Override
            public void onBufferingBegin(NexPlayer nexplayer) {
                Log.i(TAG, "onBufferingBegin start");
                NexStreamingVideoPlayerWrapper.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onVideoBufferingListener != null) {
                            onVideoBufferingListener.onVideoBufferingStarted(NexStreamingVideoPlayerWrapper.this);
                        }
                    }
                });
                Log.i(TAG, "onBufferingBegin end");
            }

            @Override
            public void onBufferingEnd(NexPlayer nexplayer) {
                Log.i(TAG, "onBufferingEnd start");
                NexStreamingVideoPlayerWrapper.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onVideoBufferingListener != null) {
                            onVideoBufferingListener.onVideoBufferingStopped(NexStreamingVideoPlayerWrapper.this);
                        }
                    }
                });
                Log.i(TAG, "onBufferingEnd end");
            }

            @Override
            public void onBuffering(NexPlayer nexplayer, int progress) {
                Log.i(TAG, "onBuffering" + progress);
            }

            @Override
            public void onRecordingErr(NexPlayer nexplayer, int err) {
                Log.i(TAG, "onRecordingErr");
            }

            @Override
            public void onRecordingEnd(NexPlayer nexplayer, int success) {
                Log.i(TAG, "onRecordingEnd");
            }

            @Override
            public void onRecording(NexPlayer nexplayer, int recDuration, int recSize) {
                Log.i(TAG, "onRecording");
            }

            @Override
            public void onTimeshiftErr(NexPlayer nexplayer, int err) {
                Log.i(TAG, "onTimeshiftErr");
            }

            @Override
            public void onTimeshift(NexPlayer nexplayer, int currentTime, int totalTime) {
                Log.i(TAG, "onTimeshift");
                Log.i(TAG, "start");
                Log.i(TAG, "end");
            }

            @Override
            public void onAudioRenderPrepared(NexPlayer nexplayer) {
                Log.i(TAG, "onAudioRenderPrepared");
            }

            @Override
            public void onAudioRenderCreate(NexPlayer nexplayer, int samplingRate, int channelNum) {
                Log.i(TAG, "onAudioRenderCreate");
            }

            @Override
            public void onAudioRenderDelete(NexPlayer nexplayer) {
                Log.i(TAG, "onAudioRenderDelete");
            }

            @Override
            public void onVideoRenderPrepared(NexPlayer nexplayer) {
                Log.i(TAG, "onVideoRenderPrepared");
            }

            @Override
            public void onVideoRenderCreate(NexPlayer nexplayer, int width, int height, Object surface) {
                Log.i(TAG, "onVideoRenderCreate");
                Log.i(TAG, "start");
                Log.i(TAG, "w: " + width + ", h: " + height);
                Log.i(TAG, "end");
            }

            @Override
            public void onVideoRenderDelete(NexPlayer nexplayer) {
                Log.i(TAG, "onVideoRenderDelete");
            }

            @Override
            public void onVideoRenderRender(NexPlayer nexplayer) {
                Log.i(TAG, "onVideoRenderRender");
            }

            @Override
            public void onVideoRenderCapture(NexPlayer nexplayer, int width, int height, int pixelByteSize,
                                             Object bitmap) {
                Log.i(TAG, "onVideoRenderCapture");
            }

            @Override
            public void onTextRenderInit(NexPlayer nexplayer, int classNum) {
                Log.i(TAG, "onTextRenderInit");
            }

            @Override
            public void onTextRenderRender(NexPlayer nexplayer, int trackIndex, NexClosedCaption textInfo) {
                Log.i(TAG, "onTextRenderRender");

                // Called directly, not posted, so subtitle listeners run on the engine's callback
                // thread.
                if (onSubtitleUpdateListener != null) {
                    onSubtitleUpdateListener.onSubtitleUpdated(NexStreamingVideoPlayerWrapper.this, trackIndex, textInfo);
                }
            }

            // ID3 timed metadata
            @Override
            public void onTimedMetaRenderRender(final NexPlayer nexplayer, final NexID3TagInformation timedMeta) {
                // Decodes each extra data entry's text and ID as UTF-8 on the handler thread and
                // logs them as "Array#i :(text, id)" lines. Nothing else uses the metadata, and
                // any Throwable is logged.
                Log.i(TAG, "onTimedMetaRenderRender");

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "ID3TAG NEXSTREAMING CALLED");
                        StringBuffer sb = new StringBuffer();
                        try {
                            if (timedMeta != null) {
                                String strText;
                                String strType;
                                ArrayList<NexID3TagText> arrExtraData = timedMeta.getArrExtraData();
                                if (arrExtraData != null)
                                {
                                    for (int i = 0; i < arrExtraData.size(); i++)
                                    {
                                        NexID3TagText tag_text = arrExtraData.get(i);
                                        strText = new String(tag_text.getTextData(), 0, tag_text.getTextData().length, "UTF-8");
                                        strType = new String(tag_text.getExtraDataID(), 0, tag_text.getExtraDataID().length, "UTF-8");

                                        sb.append("\nArray#" + String.valueOf(i) + " :(" + strText.trim() + ", " + strType.trim() + ")");
                                        Log.i(TAG, ("\nArray#" + String.valueOf(i) + " :(" + strText.trim() + ", " + strType.trim() + ")").trim());
                                    }
                                }
                                Log.i(TAG, "\nonTimedMetaRenderRender\n" + sb.toString());
                            }
                        } catch (Throwable e) {
                            Log.d(TAG, "Exception - onTimedMetaRenderRender() : " + e.getMessage());
                        }
                    }
                });
            }


            // Status 9 rebuilds both stream lists, which also refreshes the current audio stream.
            // Status 7 logs the bandwidth of each stream's current track. 5, 96 and 97 are only
            // logged.
            @Override
            public void onStatusReport(NexPlayer nexplayer, int status, int ext) {

                Log.i(TAG, "onStatusReport " + status);
                if (status == 9) { // media info changed

                    initAudioStream();
                    initTextStream();

                } else if (status == 7) {
                    Log.d(TAG, "Stream DSI CHANGED.");
                    if (player != null) {
                        NexContentInformation m_contentInfo = player.getContentInfo();
                        for (int i = 0; i < m_contentInfo.mStreamNum; i++) {
                            for (int j = 0; j < m_contentInfo.mArrStreamInformation[i].mTrackCount; j++) {
                                // A track counts as current when its mTrackID equals the stream's
                                // mCurrTrackID; only its bandwidth is logged.
                                if (m_contentInfo.mArrStreamInformation[i].mCurrTrackID == m_contentInfo.mArrStreamInformation[i].mArrTrackInformation[j].mTrackID) {
                                    int bitrate = m_contentInfo.mArrStreamInformation[i].mArrTrackInformation[j].mBandWidth;
                                    Log.d(TAG, "Current track bitrate: " + bitrate);
                                }
                            }
                        }
                    }
                } else if (status == 5) {
                    Log.d(TAG, "Stream TRACK CHANGED.");
                }else if (status == 96) {
                    Log.d(TAG, "Stream Receive Pause.");
                } else if (status == 97) {
                    Log.d(TAG, "Stream Receive Resume.");
                }

            }

            //Downloader Event
            @Override
            public void onDownloaderError(NexPlayer player, int result, int extra) {
                Log.i(TAG, "onDownloaderError");
            }

            @Override
            public void onDownloaderAsyncCmdComplete(NexPlayer player, int cmd, int result, int extra) {
                Log.i(TAG, "onDownloaderAsyncCmdComplete");
            }

            @Override
            public void onDownloaderEventBegin(NexPlayer player, int start, int stop) {
                Log.i(TAG, "onDownloaderEventBegin");
            }

            @Override
            public void onDownloaderEventProgress(NexPlayer player, int start, int stop, long time, long data) {
                Log.i(TAG, "onDownloaderEventProgress");
            }

            @Override
            public void onDownloaderEventComplete(NexPlayer player, int ret) {
                Log.i(TAG, "onDownloaderEventComplete");
            }

            @Override
            public void onDownloaderEventState(NexPlayer player, int state, int value) {
                Log.i(TAG, "onDownloaderEventState");
            }

            @Override
            public void onSessionData(NexPlayer player, NexSessionData[] arrSessionData) {}
            @Override
            public void onHTTPRequest(NexPlayer player, String req){}
            @Override
            public void onHTTPResponse(NexPlayer player, String res){}
            @Override
            public void onPauseSupervisionTimeOut(NexPlayer player) {}

            @Override
            public void onRTSPCommandTimeOut(NexPlayer player) {}

            @Override
            public void onDateRangeData(NexPlayer nexplayer, NexDateRangeData[] datas) {
            }
        };
    }


    /**
     * Writes two uppercase hex digits per byte, high nibble first. For 0xAF, v = 175, 175 >>> 4 =
     * 10 gives 'A', and 175 & 0x0F = 15 gives 'F'. The & 0xFF keeps negative bytes in 0..255
     * before the shift. An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Path of the native engine library, passed to the offline managers and the NexWVDRM manager.
     * findLibrary() returns null when it cannot find the library. A class loader that is not a
     * PathClassLoader throws on the cast, and the method falls back to the lib directory under the
     * app data dir.
     */
    private String getEnginePath() {
        if (context == null)
            return null;
        String libraryPath;
        try {
            PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
            libraryPath = pathClassLoader.findLibrary("nexplayerengine");
        } catch (Exception e) {
            e.printStackTrace();
            libraryPath = context.getApplicationInfo().dataDir + "/lib/libnexplayerengine.so";
        }
        return libraryPath;
    }

    /**
     * Widevine setup used when no fresh device id is cached. It follows setWideVine(), but each
     * license challenge goes first to device_id_server through getHeaderForDeviceId(), which
     * stores the returned id and forwards the challenge to wv_key_server. The MediaDrm branch sets
     * property 215 to 1; the software branch builds a manager against device_id_server and sets 2
     * only if init succeeds.
     */
    private void getDeviceId() {

        UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MediaDrm.isCryptoSchemeSupported(uuid)) {
            final String keyServer = device_id_server;
            player.setNexMediaDrmKeyServerUri(wv_key_server);
            if (widevine_key_headers != null && !widevine_key_headers.isEmpty()) {
                if (widevine_key_headers.containsKey("Content-Type")) {
                    widevine_key_headers.remove("Content-Type");
                }
                player.setNexMediaDrmOptionalHeaderFields(widevine_key_headers);
                for (Map.Entry<String, String> entry : widevine_key_headers.entrySet()) {
                    Log.d(TAG, "widevine_key_headers key===" + entry.getKey());
                }
            }
            player.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 1);
            player.setLicenseRequestListener(new INexDRMLicenseListener() {
                @Override
                public byte[] onLicenseRequest(byte[] bytes) {
                    byte[] response = null;
                    try {
                        // Content-Type is added for the device-id POST; getHeaderForDeviceId()
                        // takes its presence as the cue to forward the request. An IOException,
                        // including one from an HTTP error status of 400 or above, makes the
                        // listener return null.
                        widevine_key_headers.put("Content-Type", "application/octet-stream");
                        response = getHeaderForDeviceId(keyServer, bytes, widevine_key_headers);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return response;
                }
            });
        }else{
            if (mNexWVDRM != null) {
                mNexWVDRM.releaseDRMManager();
                mNexWVDRM = null;
            }
            checkCert();

            mNexWVDRM = new NexWVDRM();
            String drmDataPath = context.getFilesDir().getAbsolutePath() + "/wvcert";

            // 0: online mode, 2: retrieve mode
            int offlineEnable = 0;
            if (enableRetrieving) {
                offlineEnable = 2;
            }
            final String keyServer = device_id_server;
            // A non-zero result leaves the new manager without listeners or headers. The method
            // returns without setting the property or reporting an error.
            int retval = mNexWVDRM.initDRMManager(this.getEnginePath(), drmDataPath, keyServer, offlineEnable);
            if (retval != 0) // initWVDRM() was failed!
            {
                return;
            }
            mNexWVDRM.enableWVDRMLogs(true);
            mNexWVDRM.setLicenseRequestListener(new INexDRMLicenseListener() {
                @Override
                public byte[] onLicenseRequest(byte[] bytes) {
                    byte[] response = null;
                    try {
                        widevine_key_headers.put("Content-Type", "application/octet-stream");
                        response = getHeaderForDeviceId(keyServer, bytes, widevine_key_headers);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return response;
                }
            });
            mNexWVDRM.setListener(new NexWVDRM.IWVDrmListener() {
                @Override
                public String onModifyKeyAttribute(String info) {
                    Log.d(TAG, "Key Attr: " + info);
                    List<String> data = new ArrayList<String>();
                    String line = "";
                    String remaining = info;
                    int counter = remaining.indexOf("\n");
                    while (counter != -1 && counter != 0) {
                        line = remaining.substring(0, counter);
                        data.add(line);
                        remaining = remaining.substring(counter, remaining.length());
                        counter = remaining.indexOf("\n");
                    }

                    if (counter == -1 || counter == 0) {
                        if (!line.isEmpty()) {
                            int NLidx = remaining.length();
                            String lastString = remaining.substring(0, NLidx);
                            data.add(lastString);
                        } else {
                            data.add(remaining);
                        }
                    }

                    for (int index = 0; index < data.size(); index++) {
                        String temp = data.get(index);

                        if (temp.indexOf("com.widevine") != -1) {
                            info = temp;
                            Log.d(TAG, "Found Key!");
                            break;
                        }
                    }
                    return info;
                }
            });

            // A Content-Type left in the map by an earlier license request is removed before the
            // map becomes the manager's optional headers.
            if (widevine_key_headers != null && !widevine_key_headers.isEmpty()) {
                if (widevine_key_headers.containsKey("Content-Type")) {
                    widevine_key_headers.remove("Content-Type");
                }
                mNexWVDRM.setNexWVDrmOptionalHeaderFields(widevine_key_headers);
                for (Map.Entry<String, String> entry : widevine_key_headers.entrySet()) {
                    Log.d(TAG, "widevine_key_headers: key===" + entry.getKey());
                }
            }
            player.setProperties(NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, 2);
        }
    }


    /**
     * Deletes cert.bin from the external storage root when storage is mounted; errors are printed
     * and ignored. Both Widevine software paths call it before creating a NexWVDRM manager.
     */
    private void checkCert() {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdCardDir = Environment.getExternalStorageDirectory().toString();
            String mCertPath = sdCardDir + File.separator + "cert.bin";
            try {
                File cert = new File(mCertPath);
                if (cert.exists()) {
                    cert.delete();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * POSTs the license challenge to url with the given headers. On HTTP 200 with an
     * X-Auth-Device-ID header, it stores the first value and the current time in shared
     * preferences, the values prepareAsync() checks against DEVICE_ID_EXPIREDATE. If the map holds
     * Content-Type, it swaps that for X-Auth-Device-ID, posts the same challenge to wv_key_server
     * and returns that reply. Otherwise it returns the first response's body.
     */
    public byte[] getHeaderForDeviceId(String url, byte[] request, Map<String, String> requestProperties) throws IOException {

        HttpURLConnection connection = null;
        byte[] bytes = null;
        String device_id = null;
        URL urlObject;
        try {
            Uri uri = Uri.parse(url);
            urlObject = new URL(uri.toString());
            // The connection is wrapped for Firebase Performance monitoring before use.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObject.openConnection());
            connection.setRequestMethod("POST");
            // Output is enabled only when there is a body; a null request sends a POST with no
            // body.
            connection.setDoOutput(request != null);
            connection.setDoInput(true);
            if (requestProperties != null) {
                for (Map.Entry<String, String> next : requestProperties.entrySet()) {
                    connection.setRequestProperty(next.getKey(), next.getValue());
                }
            }

            if (request != null) {
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                try {
                    out.write(request);
                } finally {
                    out.close();
                }
            }
            // Only an exact 200 is checked for the device id. Any other status is logged, and the
            // code still goes on to read the body below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                Map<String, List<String>> tempResponse = connection.getHeaderFields();
                if(tempResponse != null && tempResponse.containsKey("X-Auth-Device-ID")) {
                    // An empty value list for the header is logged and leaves device_id null.
                    if(connection.getHeaderFields().get("X-Auth-Device-ID").size() != 0) {
                        device_id =   connection.getHeaderFields().get("X-Auth-Device-ID").get(0);
                    } else {
                        Log.e(TAG, "urlConnection.getHeaderFields().get(\"X-Auth-Device-ID\") error: "+ connection.getHeaderFields().get("X-Auth-Device-ID"));
                    }
                } else {
                    Log.e(TAG, "urlConnection getHeaderFields error, or does not have device id key, tempResponse: "+ tempResponse);
                }

            } else {
                Log.e(TAG, "urlConnection error, response code: "+connection.getResponseCode());
            }
            if(device_id != null) {

                mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                Long last_time_for_get_device_id = System.currentTimeMillis();
                editor.putString("widevine_device_id", device_id);
                editor.putLong("last_time_for_get_device_id", last_time_for_get_device_id);
                // commit() writes synchronously, so the cached id is stored before the license
                // request is forwarded.
                editor.commit();
                if(widevine_key_headers.containsKey("Content-Type")){
                    widevine_key_headers.remove("Content-Type");
                    // The X-Auth-Device-ID entry stays in the shared map, so later requests that
                    // use widevine_key_headers also carry it.
                    widevine_key_headers.put("X-Auth-Device-ID", device_id);
                    return NexHTTPUtil.executePost(wv_key_server, request, widevine_key_headers);
                }
            }else{
                Log.e(TAG, "Device id null error");
            }

            // Reached when no device id was found, or when the map lacked Content-Type. For an
            // error status, getInputStream() throws IOException, which reaches the caller.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                bytes = convertInputStreamToByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the forwarded-request return and exceptions.
            if (connection != null) connection.disconnect();
        }

        return bytes;
    }


    /**
     * Reads in 1024-byte chunks until the end of the stream; an empty stream gives a zero-length
     * array. It closes the input stream itself before returning.
     */
    private static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        result.flush();
        result.close();
        is.close();
        return result.toByteArray();
    }
}
