/*
 * Runs one playback session on a single AdaptivePlayer that carries both ads and the main video.
 * The first surface creation arms a 5000 ms fallback and asks IMAManager for ads. Each ad URL
 * arrives through loadAd and is played by gotoPlayAd. A fetch failure or the fallback leads to
 * playMainVideo, and a main-video onPrepared starts the progress poller CalMainVideoTime, the
 * heartbeat timer and the TimeLogManager scheduler that loads and shows U-shape ads. The field
 * isPlayingInstreamAd is the shared state that tells each player, key and remote callback whether
 * it is handling an ad or content. Setup runs initialize, then extractBundledMetadate, then
 * initialUIComponents, which calls initIMA and initPlayer; updateVideo and forceStop undo the
 * attachment, and onDestroy releases the rest.
 */
package com.cydara.media.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.oneclickbuy.view.OneClickBuyUIController;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.player.mediaplayer.VideoRenderer;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.ChapterUIController;
import com.cydara.media.view.controller.impl.NetworkConnectUIController;
import com.cydara.media.view.controller.impl.NextEpisodeUIController;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SettingUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.WatermarkUIController;
import com.cydara.media.youbora.YouboraManager;
import com.cydara.timelogmanager.TimeLogManager;
import com.cydara.timelogmanager.info.AdEventPoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import android.text.TextUtils;
import com.cydara.media.view.controller.impl.NexStreamingPlayerUIController;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;
import com.cydara.mediaplayer.R;
import java.util.List;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.info.BannerInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.view.KeyEvent;
import com.google.android.gms.ads.formats.NativeAd;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.CookieManager;
import com.cydara.media.util.OkHttpTool;
import java.io.IOException;
import java.io.File;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;
import android.webkit.WebView;
import com.cydara.media.manager.TVBKeyUpManager;
import com.cydara.stb.sniper.SniperManager;
import org.json.JSONException;
import com.cydara.media.player.mediaplayer.NativePlayer;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.URLUtil;
import com.cydara.android.addownload.helper.AdDownloadManager;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import com.cydara.media.api.MediaAPI;
import com.cydara.media.enums.VideoPlayerTrackingType;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Video player fragment that runs instream ads through IMAManager before and during the main
 * video, reacts to audio focus, and on set-top boxes (STB) takes remote-control and t-commerce
 * broadcasts. Create it through newInstance so the lifecycle and tracking listeners are set before
 * it is attached.
 *
 * Fragment that plays the main video in an AdaptivePlayer, overlays the STB UI controllers on
 * playerContainer, and shows IMA ads and a QR-code banner. isPlayingInstreamAd starts true, so
 * audio, subtitle and quality changes are ignored while it stays true.
 *
 * Video player fragment that also routes remote-control presses to ad actions: one-click-buy,
 * handing a QR-code link to the remote, and click tracking.
 *
 * Native playback fragment. It receives controller view events, media player callbacks, ad player
 * control calls and touches on the video renderer.
 *
 * Fragment that plays video through a NativePlayer, runs IMA instream ads, schedules live U-shape
 * ads through the TimeLogManager singleton and stacks the STB UI controllers over the video
 * surface.
 *
 * Player fragment that shows and hides the U-shape ad around the video and hands T-commerce
 * purchases to a separate service, from either an in-stream ad or the U-shape.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
    /**
     * Delay in milliseconds for the fallback on the first IMA request. onSurfaceCreated posts
     * message 0 to imaVastHandler with this delay. Unless gotoPlayAd, updateVideo or
     * onVideoAdFetchFailure removes the message within 5000 ms, the handler discards IMA and
     * starts the main video.
     */
    public final static int IMA_TIME_OUT = 5000;
    /**
     * Heartbeat period, 5 × 60 × 1000 = 300000 ms. It is both the Timer period used in onResume
     * and onPrepared and the interval argument passed to MediaAPI.requestVideoHeartBeat. The Timer
     * is scheduled with no initial delay, so the first beat goes out at once.
     */
    public static final int HEART_BEAT_INTERVAL = 5 * 60 * 1000;
    /**
     * Default watermark interval, 15 × 60 × 1000 = 900000 ms, used when the bundle has no
     * watermark_interval. Only live playback reads the interval, in CalMainVideoTime, as the gap
     * after which the watermark appears again.
     */
    public static final int WATEMARK_DEFAULT_INTERVAL = 15 * 60 * 1000;
    /**
     * Static, so every instance shares it; it is created when the class is initialised, on that
     * thread's looper. The show and hide runnables for U-shape, QR, OCB and key-up ads are posted
     * here. onDestroy clears all of its callbacks and messages, including those posted by another
     * instance.
     */
    public static final Handler mHandler = new Handler();
    /**
     * Cached thread pool created in the static block. onPrepared runs CalMainVideoTime on it, so
     * the one-second polling loop gets its own thread instead of occupying AsyncTask's serial
     * default executor.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = null;
    /**
     * Read from the bundle key drm_type and null when that key is absent. Content starts hand it
     * back to the player, while gotoPlayAd switches the player to PLAIN for ads.
     */
    private VideoPlayerFactory.DrmType drmType;
    /**
     * Frame beside the renderer. TVBAdManager and TVBKeyUpManager place the U-shape and key-up ads
     * in it, and changePlayerSize resizes the video against it.
     */
    private FrameLayout adPlaceHolder;
    /**
     * Container handed to IMAManager for ad UI. playMainVideo empties it, and CalMainVideoTime
     * empties it when children remain while no ad plays. updateVideo and forceStop set it to null,
     * so initialUIComponents must find it again before initIMA runs.
     */
    private FrameLayout adUiContainer;
    // View
    private FrameLayout playerContainer;
    // Player
    //播放器
    private AdaptivePlayer player;
    /**
     * Toggled only through loadingProgressBar(boolean), which posts to mHandler. It stays null
     * until initialUIComponents and is set to null in onDestroy, after which the toggle does
     * nothing.
     */
    private ProgressBar loadingProgressBar = null;
    /**
     * URL the main video is actually played from. It is copied from videoPath on the first surface
     * creation and replaced by changeQuality and by the reload path of changeVideoChannel. Every
     * onTvbPlayerError report passes it along.
     */
    private String videoUrl = null;
    /*******************************
     * PARA input value.
     *******************************/
    /**
     * Google IMA Para
     */
    private String adTag = null;
    private String imaPpid = null;
    private boolean enableOMID = false;
    /**
     * Video Information
     */
    private String videoPath = null;
    /**
     * Becomes "x" when the bundle has no videoId; initialize resets it before the bundle is read,
     * and showTcomm sends it as the videoId extra.
     */
    private String videoId = "x";
    /**
     * Becomes "x" when absent. For VOD, showTcomm sends it as pgmId, while live sends the ad's own
     * programme id instead.
     */
    private String programmeId = "x";
    private String quality;
    private String subtitle;
    private String dubbing;
    /**
     * Millisecond position the main video starts from. It comes from start_time for VOD, and
     * gotoPlayAd overwrites it with the content position before an ad so that playMainVideo
     * resumes content at the same point.
     */
    private int startTime = 0;
    /**
     * Length in milliseconds from the bundle. playMainVideo passes it to the player when it is
     * positive, changeQuality and changeVideoChannel pass it only in share-moment mode, and the
     * OCB remote broadcast sends it as duration.
     */
    private int duration = 0;
    private String episodeName = null;
    private int episodeNumber = 0;
    private String programmeName = null;
    private String nextEpisodeName = null;
    private String nextEpisodeThumbnailUrl = null;
    private VideoRenderer mVideoRendererView;
    private String subtitles = null;
    private String vmx_env = null;
    private String audio_language = null;
    private String subtitle_language = null;
    /**
     * Conviva
     */
    private String conviva_assetName = null;
    private String conviva_playerName = null;
    private String conviva_viewerId = null;
    private String conviva_customer_key = null;
    private HashMap<String, String> conviva_tags = null;
    /**
     * Youbora
     */
    private String youbora_assetName = null;
    private String youbora_playerName = null;
    private String youbora_viewerId = null;
    private String youbora_customer_key = null;
    private HashMap<String, String> youbora_tags = null;
    /**
     * boolean
     */
    private boolean isLive;
    private boolean isDrm;
    private boolean isMps = false;
    private boolean isShareMoment = false;
    private boolean shareEnable;
    private boolean isFromPush = false;
    private boolean is_ttml = false;
    /**
     * HLS version from the bundle, 2 when absent. Above 2, audio and subtitle changes switch
     * tracks inside the running stream instead of reloading it, and content starts pass a null
     * subtitle file unless the subtitles are TTML.
     */
    private int hls_version;
    private ArrayList<Integer> breakPointList = null;
    private ArrayList<Integer> adrollSequenceList = null;
    private ArrayList<? extends Parcelable> chapterMarkList = null;
    private ArrayList<AdBundle> adBundles = null;
    private JSONArray audioChannel = null;
    private int[] ushapeInterval = null;
    /**
     * Event points of the PresetUwall bundle for VOD, given to TimeLogManager.setBreakPointList
     * when the U-shape mode is VOD.
     */
    private ArrayList<AdEventPoint> ushapeVodBreakPointList = null;
    /**
     * Event points of the PresetUwall bundle for live. They go to TimeLogManager.setInterval in
     * every non-VOD U-shape mode, so that call receives null unless a PresetUwall bundle came with
     * a live stream.
     */
    private ArrayList<AdEventPoint> mPresetUwallAdEventPoints = null;
    /**
     * Event points of the PresetRoll bundle. A non-empty list switches mLiveAdMode to NON_SCTE and
     * is passed to setLiveAdInterval.
     */
    private ArrayList<AdEventPoint> mPresetRollAdEventPoints = null;
    /**
     * Ad bundles keyed by AdNature and rebuilt on each extractBundledMetadate; when two bundles
     * share a nature, the later one in the list replaces the earlier.
     */
    private HashMap<AdNature, AdBundle> adBundleMap = null;
    //Ima Sdk Vast Ad
    private IMAManager imaManager = null;
    /**
     * Tells whether the shared player currently carries an ad. gotoPlayAd and initialize set it;
     * playMainVideo, onFinishedVideoAd, onVideoAdFetchFailure, the IMA timeout and the reload
     * paths clear it. Player callbacks use it to choose between IMA and content handling, and the
     * key and remote handlers use it to choose which ad a press targets.
     */
    private boolean isPlayingInstreamAd = true;
    private int adSectionPassed = 0;
    private int currentAdSection = 0;
    /**
     * Milliseconds a U-shape ad stays up, from ushape_display_time, or 0 when that key is absent.
     * onAdReady overrides it from the ad's Duration text in seconds: "15" gives 15 × 1000 = 15000.
     * showUshape uses it as the auto-hide delay, and remoteToPlayer sends it divided by 1000.
     */
    private long mLiveAdDisplayTime = -1;
    private long mLastLshapeShowTime = -1;
    private long mLiveAdRemainingTime = -1;
    private AdNature mAdType = AdNature.InStreamAd;
    /**
     * Start time that TimeLogManager passed with the last U-shape load; canLoadAd measures its
     * window against it. showUshape resets it to -1 when it blocks a NON_SCTE slot, and hideUshape
     * resets it after every hide.
     */
    private long mLiveAdUwallStartTime = -1;
    private String mShortenUrl = null;
    /**
     * QR display limit in seconds, from qrcode_exceed_time. When positive, showQRCode schedules
     * qrcodeHideRunnable after this many seconds × 1000; 0 leaves the QR up until it is closed.
     */
    private long mQRCodeExceedTime = 0;
    /**
     * Besides going to the QR controller, this URL gives showOCB only its host, from which the two
     * OCB endpoints are built; a null or empty value leaves both endpoints empty.
     */
    private String mQRCodeSMSApiUrl = "";
    private String mVerifiedMobileNumber = "";
    /**
     * QR template for in-stream ads, whose [[...]] tokens are filled by remoteToPlayer, showQRCode
     * and showOCB. It is "" when the bundle has none, and the URLs built from it are then empty.
     */
    private String mInStreamQRUrl = "";
    /**
     * Device identifiers read from SniperManager on STB in extractBundledMetadate, together with
     * mECID below. They fill [[rdid]] and [[ecid]] in QR templates and are passed to the QR and
     * OCB controllers; showTcomm reads mRDID again before sending it.
     */
    private String mRDID = "";
    private String mECID = "";
    /**
     * Set when an F7 or remote press has been handled, so that the DPAD_CENTER key-up that follows
     * is swallowed once in onkeyevent, which then clears the flag.
     */
    private boolean isPressF7 = false;
    //QRCodeEvent
    private boolean hasShowedForQRCode = false;
    /**
     * Limits remoteToPlayer to one QR URL sent to the remote per ad, banner or U-shape. It is set
     * when a send is attempted and reset by loadAd, showUshape and BANNER_SHOW.
     */
    private boolean hasF7ForQRcode = false;
    /**
     * Whether a banner with a scan URL is on screen. It is set by BANNER_SHOW, and by initialize
     * when TVBAdManager still holds banner info for the current control fragment; BANNER_HIDE and
     * STB loadAd clear it.
     */
    private boolean isShowBanner = false;
    private boolean isDisableShowUshape = false;
    /**
     * Set and cleared by showUshape and hideUshape, whereas mUshapeShowed follows the
     * AdUIStatusCallback. The click and remote routes require both, so a press reaches the U-shape
     * only after it has been asked to show and has also reported itself shown.
     */
    private boolean isShowUshape = false;
    /**
     * Tcomm boolean
     */
    private boolean isShowTcomm = false;
    /**
     * Source that opened T-commerce, either "instreamAd" or "instreamAdUWall"; the hide broadcast
     * reports it back with TCOMM_HIDE.
     */
    private String mTcommFrom = "instreamAd";
    private boolean mUshapeShowed = false;
    /**
     * Allows loadKeyUp exactly one retry when the first key-up load returns no ad; initialize
     * resets it.
     */
    private boolean hasReLoadKeyUp = false;
    /**
     * While this is USHAPE_DISABLE, showUshape refuses to show and sets isDisableShowUshape
     * instead.
     */
    private DisplayStatus mUshapeDisplayerStatus = DisplayStatus.USHAPE_ENABLE;
    /**
     * Follows setUIStatus for the EPG component. While it is set, onSurfaceCreated gives IMA an
     * empty ad tag and, on STB, loadAd ends each ad at once and clears isPreRoll.
     */
    private boolean isEpgMode = false;
    /**
     * Guards the one-time ad start in onSurfaceCreated, so a second surface creation before
     * playback does not request ads again; initialize resets it for the next video.
     */
    private boolean isFrist = false;
    /**
     * True until the pre-roll stage ends through a fetch failure, the timeout or an EPG skip. It
     * is reported with IN_STREAM_AD_START and REACH_REPORT_INSTREAM_ADS.
     */
    private boolean isPreRoll = true;
    private boolean isLand = false;
    private NextEpisodeUIController nextEpisodeUIController;
    /**
     * Records whether CalMainVideoTime has shown the next-episode button, so show and hide run
     * once per crossing of the 10-second mark rather than on every tick.
     */
    private boolean shownNextEpisode = false;
    private String memberToken = null;
    private String boss_id = null;
    private String device_id = null;
    private String memberId = null;
    private String uuid = null;
    private OrientationEventListener mOrientationListener;
    private SharedPreferences sharedPreferences;
    private OneClickBuyUIController mOneClickBuyUIController;
    private AudioManager mAm;
    /**
     * Current progress poller. onPrepared cancels the previous one before starting a new one, and
     * onDestroy cancels the last.
     */
    private CalMainVideoTime mCalMainVideoTime;
    private boolean watermarkEnable = false;
    private boolean heartbeatEnable = false;
    private boolean enableConviva = false;
    private boolean testConviva = false;
    private boolean enableYoubora = false;
    private boolean testYoubora = false;
    /**
     * Set by onPause. While it is set, an AUDIOFOCUS_GAIN does not resume the player and clears
     * the flag instead; onPrepared also clears it.
     */
    private boolean isCallinBackground = false;
    /**
     * Message 0 arrives 15000 ms after showWatermark. Handling it hides the watermark and restarts
     * the live interval clock by storing the current time, which also replaces the -1 that
     * suspended the interval check.
     */
    private Handler watermarkDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if (watemarkUIController != null) {
                watemarkUIController.hide();
            }
            mCurrentTimeMillis = System.currentTimeMillis();
        }
    };
    /**
     * Timeout handler for the first IMA request. onSurfaceCreated sends message 0, and it is
     * removed when an ad starts loading, the fetch fails or the video changes. If it fires, IMA is
     * destroyed, pre-roll ends and playMainVideo starts content.
     */
    private Handler imaVastHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.e(BaseMediaSupportFragment.TAG, "ima vast timeout");
                    if (imaManager != null) {
                        imaManager.destory();
                        imaManager = null;
                    }
                    isPlayingInstreamAd = false;
                    if (isPreRoll) {
                        isPreRoll = false;
                    }
                    playMainVideo();
                    break;
            }
        }
    };
    /**
     * Live ad mode given to TimeLogManager: SCTE by default, NON_SCTE when a PresetRoll bundle
     * carries event points.
     */
    private TimeLogManager.TimeLogMode mLiveAdMode;
    /**
     * U-shape scheduling mode: SCTE by default, NON_SCTE for a live PresetUwall, VOD for a VOD
     * PresetUwall. initLiveAd uses it to choose between break points and intervals, and canLoadAd
     * applies its time window only in NON_SCTE.
     */
    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
    //直播广告相关
    private NativeCustomTemplateAd mUshapeAd;
    /**
     * Current key-up ad; loadKeyUp replaces it and destroys the previous one the same way as for
     * mUshapeAd.
     */
    private NativeCustomTemplateAd mKeyUpAd;
    private ChapterUIController chapterUIController;
    private WatermarkUIController watemarkUIController;
    private SubtitleUIController subtitleUIController;
    private SettingUIController settingUIController;
    private NetworkConnectUIController networkConnectUIController;
    // Player UI
    /**
     * The ViewController of the playerController
     */
    //STB UI
    private STBPlayerUIController playerController;
    /**
     * The ViewController of the qrcodeController
     */
    private QRCodeUIController mQrCodeUIController;
    /**
     * Random offset for the second VOD watermark. Math.random() × 20 truncated gives 0..19; adding
     * 1 and subtracting 10 gives -9..10; times 1000 gives -9000..10000 ms.
     */
    private int milliSecWatermark = 0;
    /**
     * Position in ms of the second VOD watermark, recomputed on every progress tick as half the
     * duration plus milliSecWatermark.
     */
    private int secondWatermarkDisplayTime = 0;
    private Timer heartBeatTimer = null;
    /**
     * Live watermark clock. 0 means not started, -1 means the watermark is shown and waiting for
     * watermarkDisplayHandler, and any other value is the time the interval counts from.
     */
    private long mCurrentTimeMillis = 0l;
    /**
     * Live watermark interval in ms, from watermark_interval, or WATEMARK_DEFAULT_INTERVAL when
     * that key is absent.
     */
    private int watemark_interval = 0;
    private String title = null;
    private boolean isSoftWare = false;
    /**
     * True between onPause and onResume. onPrepared then prepares without resuming, hideQRCode
     * skips restoring the skip and banner hints, and the four ad getters return fixed values
     * during an ad.
     */
    private boolean isPause = false;
    /**
     * Whether playback is paused by the user, by focus loss or by onPause. onSeekComplete uses it
     * to report MAIN_VIDEO_PLAY once after a seek made while paused, and content starts clear it.
     */
    private boolean isPressPause = false;
    /**
     * Set by onDestroy and cleared by initialize. Once it is set, playMainVideo returns at once
     * and onPrepared releases the player instead of starting it.
     */
    private boolean isEnd = false;
    /**
     * Time of the last handled F7 or remote press, or -1 when none. A DPAD_CENTER key-up within
     * 1000 ms of it is ignored: after a press at t, a center key at t + 800 ms is dropped, and one
     * at t + 1200 ms is handled.
     */
    private long mLastClickF7Time = -1;
    private PlayerGesture playerGesture;
    /**
     * Registered on STB in onAttachToContext for the remote-to-player action. Each broadcast goes
     * to remoteToPlayer with its intent, so the deviceId extra is available there.
     */
    private final BroadcastReceiver mRemoteToPlayerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(BaseMediaSupportFragment.TAG, "RemoteToPlayerReceiver" + intent);
            remoteToPlayer(intent);
        }
    };
    /**
     * Handles the T-commerce hide broadcast: clears isShowTcomm, restores the subtitle layout and
     * the full player size, then reports TCOMM_HIDE with the source that opened it.
     */
    private final BroadcastReceiver mTcommerceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(BaseMediaSupportFragment.TAG, "mTcommerceReceiver" + intent);
            isShowTcomm = false;
            if (subtitleUIController != null) {
                subtitleUIController.setTcomm(false);
            }
            TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSizeForJ(mVideoRendererView, adPlaceHolder, null, false);
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.TCOMM_HIDE, mTcommFrom);
            }
        }
    };
    //Some Workarounds
    private boolean needRemoveAdUIContainerWorkaround = false;
    /**
     * Same two-tick delay for a U-wall learn-more view left inside the renderer after the U-shape
     * is hidden; showUshape clears it.
     */
    private boolean needRemoveOKForUwallWorkaround = false;
    /**
     * Held around the posted bodies of hideUshape, showQRCode and showKeyUp. It is reentrant, and
     * each body releases it in finally.
     */
    private Lock lock = new ReentrantLock();
    /**
     * On STB, the time showUshape last displayed a U-shape, otherwise -1. CalMainVideoTime resizes
     * the renderer back once the display time plus 5000 ms has passed and the renderer is still
     * not full width, then resets this to -1.
     */
    private long mLastUshapeShowTimeWorkaround = -1;
    /**
     * Registered with TVBAdManager on the first surface creation and also called directly by
     * hideUshape. HIDED brings back the key-up ad and, on STB, opens the OCB or QR panel that a
     * U-shape press deferred, through showOCB(true) or showQRCode(true). Any other status marks
     * the U-shape as shown.
     */
    TVBAdManager.AdUIStatusCallback mAdUIStatusCallback = new TVBAdManager.AdUIStatusCallback() {
        @Override
        public void onAdUIStatus(TVBAdManager.AdUIStatus status) {
            Log.d(BaseMediaSupportFragment.TAG, "onAdUIStatus:" + status);
            if (status == TVBAdManager.AdUIStatus.HIDED) {
                showKeyUp();
                mUshapeShowed = false;
                if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
                    if (isOCB) {
                        showOCB(true);
                        isOCB = false;
                    } else if (isQrCode) {
                        showQRCode(true);
                        isQrCode = false;
                    }
                }
            } else {
                mUshapeShowed = true;
            }
        }
    };
    /**
     * Posted by showUshape with the mLiveAdDisplayTime delay. onPause and hideUshape remove it,
     * and showUshape removes the previous one before each new post.
     */
    Runnable ushapeHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUshape();
        }
    };
    /**
     * Scratch flag of showQRCode and showOCB. It is true when the call handed off to the U-shape
     * route, either by hiding a visible U-shape and returning, or because a deferred call passed
     * true, in which case the panel uses the U-shape's scan URL.
     */
    private boolean isUshape = false;
    /**
     * Marks a QR that a U-shape press left pending, so the HIDED callback reopens it. onPause and
     * onShowAd clear it, as does the reopen itself.
     */
    private boolean isQrCode = false;
    // hides the QR code once its display time has run out
    Runnable qrcodeHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideQRCode(true);
        }
    };
    /**
     * Marks a pending OCB panel, so the HIDED callback opens it on STB. HIDE_OCB, onPause and the
     * reopen clear it; showOCB sets it, and initialize clears it together with isQrCode.
     */
    private boolean isOCB = false;
    /**
     * Name of the current ad asset: the file name guessed from the ad URL in loadAd, or the
     * U-shape image URL in showUshape. showOCB hands it to the OCB controller.
     */
    private String assetPath = "";
    /**
     * Both transient and permanent loss of audio focus pause the player and set isPressPause.
     * Permanent loss also abandons focus, so no further changes arrive until requestFocus runs
     * again from playMainVideo or gotoPlayAd. Status goes to the listener only for content, not
     * for ads.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.e(BaseMediaSupportFragment.TAG, "onAudioFocusChange" + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.e(BaseMediaSupportFragment.TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (lifeCycleListener != null && !isPlayingInstreamAd) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PAUSE);
                }
                isPressPause = true;
                if (player != null && player.isInPlaybackState()) {
                    player.pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.e(BaseMediaSupportFragment.TAG, "AUDIOFOCUS_GAIN");
                if (lifeCycleListener != null && !isPlayingInstreamAd) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
                }
                isPressPause = false;
                // After the fragment went to the background, the first gain only clears
                // isCallinBackground and leaves the player paused.
                if (player != null && player.isInPlaybackState() && !isCallinBackground) {
                    player.resume();
                }
                if (isCallinBackground) {
                    isCallinBackground = false;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.e(BaseMediaSupportFragment.TAG, "AUDIOFOCUS_LOSS");
                if (mAm != null) {
                    mAm.abandonAudioFocus(afChangeListener);
                }
                if (lifeCycleListener != null && !isPlayingInstreamAd) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PAUSE);
                }
                isPressPause = true;
                if (player != null && player.isInPlaybackState()) {
                    player.pause();
                }
            }
        }
    };

    public static NativePlayerFragment newInstance(TvbPlayerLifeCycleListener tvbPlayerEventListener, TvbPlayerTrackingController tvbPlayerTrackingController) {
        final NativePlayerFragment fragment = new NativePlayerFragment();
        fragment.setListener(tvbPlayerEventListener, tvbPlayerTrackingController);
        return fragment;
    }

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        Log.d(TAG, "NativePlayerFragment" + getActivity());
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB && getActivity() != null) {
            Log.d(TAG, "registerReceiver RemoteToPlayerReceiver");
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.cydara.stb.action.REMOTE_TO_PLAYER");
                getActivity().registerReceiver(mRemoteToPlayerReceiver, intentFilter);
                IntentFilter intentFilterTcomm = new IntentFilter();
                intentFilterTcomm.addAction("com.cydara.okbuy.hideview");
                getActivity().registerReceiver(mTcommerceReceiver, intentFilterTcomm);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume()");
        isPause = false;
        if (mVideoRendererView != null) {
            mVideoRendererView.setVisibility(View.VISIBLE);
        }
        if (currentlyAssociatedActivity != null) {
            if (YouboraManager.getInstance(currentlyAssociatedActivity).getVideoState() != YouboraManager.VideoState.IDLE) {
                YouboraManager.getInstance(currentlyAssociatedActivity).playHandler();
            }
        }
        TimeLogManager.getInstance().resume();
        if (networkConnectUIController == null) {
            Log.e(TAG, "onResume(): controller == null, new NetworkConnectUIController");
            networkConnectUIController = new NetworkConnectUIController(currentlyAssociatedActivity);
        }
        if (networkConnectUIController != null) {
            Log.e(TAG, "onResume(): networkConnectUIController.register()");
            networkConnectUIController.register();
            networkConnectUIController.onResume();
        }
        if (!isPlayingInstreamAd && heartbeatEnable) {
            Log.e(TAG, "onResume(): !isPlayingInstreamAd, schedule timer task");
            if (heartBeatTimer == null) {
                heartBeatTimer = new Timer(true);
                heartBeatTimer.schedule(getHeartBeatTask(), 0, HEART_BEAT_INTERVAL);
            }

        }
        super.onResume();
    }

    @Override
    public void onPause() {

        isPause = true;
        isCallinBackground = true;
        Log.e(TAG, "onPause()");
        if (networkConnectUIController != null) {
            Log.e(TAG, "onPause(): networkConnectUIController.unregister()");
            networkConnectUIController.unregister();
        }
        if (lifeCycleListener != null && !isPlayingInstreamAd) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PAUSE);
        }
        isPressPause = true;
        if (player != null && player.isInPlaybackState()) {
            player.onPause();
        }
        if (currentlyAssociatedActivity != null) {
            if (YouboraManager.getInstance(currentlyAssociatedActivity).getVideoState() != YouboraManager.VideoState.IDLE) {
                YouboraManager.getInstance(currentlyAssociatedActivity).endedHandler();
            }
        }
        // On STB the pending auto-hides are removed and the U-shape and QR are closed at once.
        // isQrCode and isOCB are cleared first, so the HIDED callback caused by closing the
        // U-shape does not reopen a panel.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            if (mHandler != null && ushapeHideRunnable != null) {
                mHandler.removeCallbacks(ushapeHideRunnable);
            }
            if (mHandler != null && qrcodeHideRunnable != null) {
                mHandler.removeCallbacks(qrcodeHideRunnable);
            }
            isQrCode = false;
            isOCB = false;
            hideUshape();
            hideQRCode(false);
        }
        // STB stops TimeLogManager entirely, while other devices only pause it so that onResume
        // can resume the same schedule.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            TimeLogManager.getInstance().stop();
        } else {
            TimeLogManager.getInstance().pause();
        }
        if (mVideoRendererView != null) {
            mVideoRendererView.setVisibility(View.GONE);
        }
        if (heartBeatTimer != null) {
            Log.e(TAG, "onPause(): cancel heart beat task");
            try {
                heartBeatTimer.cancel();
                heartBeatTimer.purge();
                heartBeatTimer = null;
            } catch (Exception e) {
                heartBeatTimer = null;
            }
        }
        if (watemarkUIController != null) {
            watemarkUIController.pauseWaterMark();
        }
        if (redirectVideoURLTask != null) {
            Log.e(TAG, "onPause(): cancel redirect video url task");
            try {
                redirectVideoURLTask.cancel(true);
                redirectVideoURLTask = null;
            } catch (Exception e) {
                redirectVideoURLTask = null;
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        if (imaManager != null) {
            imaManager.onEnd();
            imaManager.destory(true);
            imaManager = null;
        }
        super.onStop();
    }


    @Override
    public void onDestroy() {
        try {
            try {
                if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
                    if (getActivity() != null) {
                        getActivity().unregisterReceiver(mRemoteToPlayerReceiver);
                        getActivity().unregisterReceiver(mTcommerceReceiver);
                    }
                }
            } catch (IllegalArgumentException mE) {
                mE.printStackTrace();
            }

            TimeLogManager.getInstance().stop();
            TVBAdManager.getInstance(currentlyAssociatedActivity).destory();

            // Set before anything is released, so a later onPrepared or playMainVideo returns
            // without starting playback.
            isEnd = true;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            if (watermarkDisplayHandler != null) {
                watermarkDisplayHandler.removeCallbacksAndMessages(null);
            }
            if (imaVastHandler != null) {
                imaVastHandler.removeCallbacksAndMessages(null);
            }

            if (networkConnectUIController != null) {
                Log.e(TAG, "onDestroy(): networkConnectUIController.onDestroy()");
                networkConnectUIController.onDestroy();
                networkConnectUIController = null;
            }

            // Abandons focus and drops both references; with mAm null, playMainVideo and
            // gotoPlayAd return early from then on.
            if (mAm != null && afChangeListener != null) {
                mAm.abandonAudioFocus(afChangeListener);
                afChangeListener = null;
                mAm = null;
            }

            if (lifeCycleListener != null) {
                // MAIN_VIDEO_END is reported on destroy whether content or an ad was playing.
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
            }

            if (imaManager != null) {
                imaManager.onEnd();
                imaManager.destory(true);
                imaManager = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
            if (mVideoRendererView != null) {
                mVideoRendererView.release();
                mVideoRendererView = null;
            }
            if (currentlyAssociatedActivity != null) {
                YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();
            }
            if (imaVastHandler != null) {
                imaVastHandler.removeMessages(0);
            }

            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }

            if (heartBeatTimer != null) {
                Log.e(TAG, "onPause(): cancel heart beat task");
                try {
                    heartBeatTimer.cancel();
                    heartBeatTimer.purge();
                    heartBeatTimer = null;
                } catch (Exception mE) {
                    heartBeatTimer = null;
                }
            }

            if (watemarkUIController != null) {
                watemarkUIController.destoryWaterMark();
            }
            if (subtitleUIController != null) {
                subtitleUIController.clearCaptionString();
            }

            loadingProgressBar = null;
            playerController = null;
            settingUIController = null;
            chapterUIController = null;
            watemarkUIController = null;
            nextEpisodeUIController = null;
            networkConnectUIController = null;
            subtitleUIController = null;
            playerGesture = null;
            mQrCodeUIController = null;

            if (mUshapeAd != null) {
                TVBAdManager.getInstance(getContext())
                        .destroyMethod(mUshapeAd);
            }
            if (mKeyUpAd != null) {
                TVBAdManager.getInstance(getContext())
                        .destroyMethod(mKeyUpAd);
            }

            mUshapeAd = null;
            mKeyUpAd = null;

            if (mCalMainVideoTime != null) {
                mCalMainVideoTime.cancel(true);
                mCalMainVideoTime = null;
            }

            super.onDestroy();
        } catch (Exception mE) {
            mE.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(boolean isLandscape) {
        this.isLand = isLandscape;
        if (player != null) {
            try {
                player.onConfigurationChanged();
            } catch (Exception mE) {
                mE.printStackTrace();
            }
        }
    }

    @Override
    public String getVideoPath() {
        return videoUrl;
    }

    @Override
    public boolean canLoadAd() {
        if(mUshapeAd == null){ return true; }

        // Outside NON_SCTE mode, or outside the 30 seconds before the Uwall start time, a new ad may be loaded
        return mLiveAdUshapeMode != TimeLogManager.TimeLogMode.NON_SCTE || mUshapeAd == null || TimeLogManager.getInstance().getLiveAdIntervalCurrentTime() <  mLiveAdUwallStartTime - 30000L || TimeLogManager.getInstance().getLiveAdIntervalCurrentTime()  > mLiveAdUwallStartTime;
    }

    @Override
    public void onViewEvent(ViewController.ViewEvent mEvent, Object... args) {

        if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PLAY_BUTTON || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PLAY_BUTTON) {
            trackingController.doTvbPlayerClickEventTracking("play btn clicked");
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.PLAY_BUTTON_CLICKED);
            isPressPause = false;
            TimeLogManager.getInstance().resume();
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PAUSE_BUTTON || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.PAUSE_BUTTON) {
            trackingController.doTvbPlayerClickEventTracking("pause btn clicked");
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PAUSE);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.PAUSE_BUTTON_CLICKED);
            isPressPause = true;
            TimeLogManager.getInstance().pause();
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEKBAR || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEKBAR) {
            trackingController.doTvbPlayerClickEventTracking("seeked");
            if (player != null) {
                player.resume();
            }
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FORWARD || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FORWARD) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_FORWARD_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_BACKWARD || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_BACKWARD) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_BACKWARD_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_STAY || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_STAY) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_STAY_DETECTED);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_FROM) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEK_FROM, args);
        } else if (mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.SEEK_TO) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEK_TO, args);

        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.DONE) {
            settingUIController.hide();
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SETTING_DONE_BUTTON_CLICKED);
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.QUALITY) {
            settingUIController.hide();
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_QUALITY_SELECTION);
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.AUDIO) {
            settingUIController.hide();
            playerController.enableUI();

            // Builds the list of audio track names and finds the index of the current one; tracks
            // [A, B] with B current give index 1, reported with "v4" and the list. With no tracks,
            // "v2" is reported without them.
            List<String> audioList = new ArrayList<String>();
            List<String> audioLanguage = player.getAudioLanguage();
            int audioIdx = 0;
            String currentAudioName = "";
            for (int i = 0; i < audioLanguage.size(); i++) {
                if (TextUtils.equals(audioLanguage.get(i), player.getCurrentAudioLanguage())) {
                    currentAudioName = audioLanguage.get(i);
                    audioIdx = i;
                }
                audioList.add(audioLanguage.get(i));
            }
            if (audioList.size() > 0 && audioLanguage != null && audioLanguage.size() > 0) {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_VIDEO_CHANNEL_SELECTION, "v4", audioIdx, audioList);
            } else {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_VIDEO_CHANNEL_SELECTION, "v2");
            }
        } else if (mEvent == SettingUIController.PlayerUIControllerViewEvent.SUBTITLE) {
            settingUIController.hide();
            playerController.enableUI();

            // Same scheme for subtitle tracks; when no track matches the current language, the
            // index stays 0.
            List<String> subtitleList = new ArrayList<String>();
            List<String> subtitleLanguage = player.getSubtitleLanguage();
            int subtitleIdx = 0;
            String subtitleLanguageName = "";
            for (int i = 0; i < subtitleLanguage.size(); i++) {
                if (TextUtils.equals(subtitleLanguage.get(i), player.getCurrentSubtitleLanguage())) {
                    subtitleLanguageName = subtitleLanguage.get(i);
                    subtitleIdx = i;
                }
                subtitleList.add(subtitleLanguage.get(i));
            }
            if (subtitleList.size() > 0 && subtitleLanguage != null && subtitleLanguage.size() > 0) {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_SUBTITLE_SELECTION, "v4", subtitleIdx, subtitleList);
            } else {
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_SUBTITLE_SELECTION, "v2");
            }
        } else if (mEvent == ChapterUIController.PlayerUIControllerViewEvent.DONE) {
            if (chapterUIController != null) {
                chapterUIController.hide();
            }
            playerController.enableUI();
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.CHAPTER_MARK_DONE_BUTTON_CLICKED);
        } else if (mEvent == ChapterUIController.PlayerUIControllerViewEvent.CHAPTER_ITEM) {
            if (chapterUIController != null) {
                chapterUIController.hide();
            }
            playerController.enableUI();

            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.CHAPTER_MARK_ITEM_CLICKED);
        } else if (mEvent == NextEpisodeUIController.PlayerUIControllerViewEvent.NEXT_EPISODE) {
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.NEXT_EPISODE_BUTTON_CLICKED);
        } else if (mEvent == NexStreamingPlayerUIController.PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING || mEvent == STBPlayerUIController.PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING || mEvent == TimeShiftPlayerUIController
                .PlayerUIControllerViewEvent.CLEAR_CAPTIONSTRING) {
            if (subtitleUIController != null) {
                subtitleUIController.clearCaptionString();
            }
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.HIDE_SMS) {
            hideQRCode(false);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SHOW_QRCODE) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SHOW, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SHOW_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SMS_SHOW, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == QRCodeUIController.PlayerUIControllerViewEvent.SEND_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_SMS_SEND, args[0], args[1], args[2], args[3], args[4]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SHOW_OCB) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SHOW, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SHOW_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SHOW, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.HIDE_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_HIDE, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS_SUCCESS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND_SUCCESS, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_SMS_FAIL) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_SMS_SEND_FAIL, args[0], args[1], args[2], args[3]);
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.SEND_REMOTE_SUCCESS) {
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_REMOTE_SEND_SUCCESS, args[0], args[1], args[2], args[3]);


            try {
                String url = (String) args[5];
                String device_id = (String) args[6];
                if (lifeCycleListener != null) {
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(device_id)) {
                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_FROM_REMOTE, url);
                        if (currentlyAssociatedActivity != null) {
                            Intent intent = new Intent("com.cydara.stb.action.QRCODE_URL_TO_REMOTE");
                            intent.putExtra("url", url);
                            intent.putExtra("duration", duration);
                            intent.putExtra("device_id", device_id);
                            intent.putExtra("source", "oneclickbuy");
                            currentlyAssociatedActivity.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mEvent == OneClickBuyUIController.PlayerUIControllerViewEvent.HIDE_OCB) {

            isOCB = false;
            if (currentlyAssociatedActivity != null && !currentlyAssociatedActivity.isFinishing() && !currentlyAssociatedActivity.isDestroyed()) {
                TVBAdManager.getInstance(currentlyAssociatedActivity).setActionType(TVBAdManager.ActionType.NORMAL);
            }
            if (mOneClickBuyUIController != null) {
                mOneClickBuyUIController.onDestroy();
                mOneClickBuyUIController = null;
            }
            if (lifeCycleListener != null)
                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_HIDE, args[0], args[1], args[2], args[3]);
            if (isPlayingInstreamAd) {
                if (player != null) {
                    player.resume();
                }
                playAd();

            } else {
                if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                    if (playerController != null) {
                        playerController.playorpause();
                        if (subtitleUIController != null)
                            subtitleUIController.showCaptionString();
                    }
                }
            }

        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_video_player_base_native;
    }

    @Override
    public void updateVideo(Bundle data) {
        if (imaVastHandler != null) {
            imaVastHandler.removeMessages(0);
        }
        if (this.lifeCycleListener != null) {
            this.lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
        }
        if (player != null) {
            player.release();
        }
        if (null != currentlyAssociatedActivity) {
            YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();
        }

        if (imaManager != null) {
            imaManager.destory();
            imaManager = null;
        }
        if (mVideoRendererView != null) mVideoRendererView.setVisibility(View.GONE);
        if (null != watemarkUIController) {
            watemarkUIController.destoryWaterMark();
        }
        if (null != subtitleUIController) {
            subtitleUIController.clearCaptionString();
        }
        if (null != subtitleUIController && null != this.playerContainer) {
            this.playerContainer.removeView(subtitleUIController.getContainerView());
        }
        if (null != playerController && null != this.playerContainer) {
            this.playerContainer.removeView(playerController.getContainerView());
        }
        if (null != settingUIController && null != this.playerContainer) {
            this.playerContainer.removeView(settingUIController.getContainerView());
        }
        if (null != chapterUIController && null != this.playerContainer) {
            this.playerContainer.removeView(chapterUIController.getContainerView());
        }
        if (null != networkConnectUIController && null != this.playerContainer) {
            this.playerContainer.removeView(networkConnectUIController.getContainerView());
        }
        if (null != nextEpisodeUIController && null != this.playerContainer) {
            this.playerContainer.removeView(nextEpisodeUIController.getContainerView());
        }
        if (null != watemarkUIController && null != this.playerContainer) {
            this.playerContainer.removeView(watemarkUIController.getContainerView());
        }
        if (null != playerGesture && null != this.playerContainer) {
            this.playerContainer.removeView(playerGesture);
        }
        if (null != mQrCodeUIController && null != this.playerContainer) {
            this.playerContainer.removeView(mQrCodeUIController.getContainerView());
        }
        if (null != mQrCodeUIController && null != mQrCodeUIController.getContainerView()) {
            try {
                ViewParent viewParent = mQrCodeUIController.getContainerView().getParent();
                if (viewParent != null && viewParent instanceof ViewGroup) {
                    ViewGroup viewParentVG = ((ViewGroup) viewParent);
                    viewParentVG.removeView(mQrCodeUIController.getContainerView());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mQrCodeUIController != null) {
            mQrCodeUIController.onDestroy();
            mQrCodeUIController.hide();
            mQrCodeUIController = null;
        }
        if (mOneClickBuyUIController != null) {
            mOneClickBuyUIController.onDestroy();
            mOneClickBuyUIController = null;
        }
        if (adUiContainer != null) {
            adUiContainer.removeAllViews();
            adUiContainer = null;
        }


        watemarkUIController = null;
        nextEpisodeUIController = null;
        playerController = null;
        playerGesture = null;

        // Suggest Untilized Memory to Garbage Collector
        System.gc();
        if (heartBeatTimer != null) {
            Log.e(TAG, "updateVideo(): cancel heart beat task");
            try {
                heartBeatTimer.cancel();
                heartBeatTimer.purge();
                heartBeatTimer = null;
            } catch (Exception e) {
                heartBeatTimer = null;
            }
        }

        Bundle p = getArguments();
        if (p == null) p = new Bundle();
        p.putAll(data);
        initialize();
    }

    @Override
    public void changeVideoChannel(String dubbing, String videoUrl) {
        if (isPlayingInstreamAd) return;
        if (player != null) {
            if (hls_version > 2) {
                if (null != settingUIController) settingUIController.setAudio(dubbing);
                audio_language = videoUrl;
                player.setAudioLanguage(videoUrl);
            } else {
                int position = player.getPosition();
                this.dubbing = dubbing;
                this.videoUrl = videoUrl;
                loadingProgressBar(true);
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
                }
                player.release();
                this.isPlayingInstreamAd = false;
                YouboraManager.getInstance(currentlyAssociatedActivity)
                        .setPlayingInstreamAdStatus(isPlayingInstreamAd);
                player.setDuration(isShareMoment ? duration : 0);
                player.toggleVMXEnv(vmx_env);
                player.toggleDrmType(drmType);
                player.setStartTime(position);
                player.setVideoPath(this.videoUrl);
                if (null != settingUIController) settingUIController.setAudio(this.dubbing);
                if (subtitles != null) {
                    player.setSubtitle(subtitles);
                }
                player.playVideo();
            }
        }
    }

    @Override
    public void changeSubtitle(String language, String url) {
        if (isPlayingInstreamAd || player == null) return;

        subtitle = language;
        subtitles = url;

        if (null != settingUIController) settingUIController.setSubtitle(language);

        if (hls_version > 2 && !is_ttml) {
            subtitle_language = url;
            player.setSubtitleLanguage(url);
        } else {
            player.switchSubtitle(url);
        }
    }

    @Override
    public void changeQuality(String quality, String videoUrl) {
        if (isPlayingInstreamAd) return;
        if (player != null) {
            int position = player.getPosition();
            this.quality = quality;
            this.videoUrl = videoUrl;
            //Show LoadingProgressBar
            loadingProgressBar(true);
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
            }

            player.release();
            this.isPlayingInstreamAd = false;
            if (currentlyAssociatedActivity != null) {
                YouboraManager.getInstance(currentlyAssociatedActivity)
                        .setPlayingInstreamAdStatus(isPlayingInstreamAd);
            }

            player.setDuration(isShareMoment ? duration : 0);
            player.toggleVMXEnv(vmx_env);
            player.toggleDrmType(drmType);
            player.setStartTime(position);
            player.setVideoPath(videoUrl);
            player.setVideoAudioText(audio_language, subtitle_language);

            if (null != settingUIController) settingUIController.setQuality(this.quality);
            if (subtitles != null) {
                if (hls_version > 2 && !is_ttml) {
                    player.setSubtitle(null);
                } else {
                    player.setSubtitle(subtitles);
                }
            }
            player.playVideo();
        }
    }

    @Override
    public void changeVideoChannelTitle(String title) {
        if (null != settingUIController) settingUIController.setAudio(title);
    }

    @Override
    public void changeSubtitleTitle(String title) {

        if (null != settingUIController) settingUIController.setSubtitle(title);
    }

    @Override
    public void changeQualityTitle(String title) {

        if (null != settingUIController) settingUIController.setQuality(title);
    }

    @Override
    public void updateUI(VideoPlayerUIComponent component, Object... objects) {

        if (component == VideoPlayerUIComponent.QRCODE_UICONTROLLER) {
            if (objects != null && objects.length > 0) {

                DisplayStatus ds = (DisplayStatus) objects[0];
                if (ds == DisplayStatus.BANNER_SHOW) {
                    Log.d(TAG, "BANNER_SHOW");
                    if (isPlayingInstreamAd) {
                        Log.d(TAG, "isPlayingInstreamAd BANNER_BLOCK");
                        return;
                    }
                    TVBAdManager tvbAdManager = null;
                    if (currentlyAssociatedActivity != null) {
                        tvbAdManager = TVBAdManager.getInstance(currentlyAssociatedActivity);
                        if (tvbAdManager != null) tvbAdManager.mBannerInfo = null;
                    }
                    BannerInfo bannerInfo = (BannerInfo) objects[1];
                    if (bannerInfo != null && tvbAdManager != null) {
                        // The action value depends on the banner kind. OK-buy banners replace
                        // "STBTimeshift" and [[actionValue]] with "stbokbuytimeshift"; others fill
                        // [[actionValue]] with "STBTimeshift", so a template ending
                        // a=[[actionValue]] becomes a=STBTimeshift.
                        if (bannerInfo.isOKBuy()) {
                            String scanUrl = bannerInfo.getScanUrl().replace("STBTimeshift", "stbokbuytimeshift");
                            scanUrl = scanUrl.replace("[[actionValue]]", "stbokbuytimeshift");
                            bannerInfo.setScanUrl(scanUrl);
                        } else {
                            String scanUrl = bannerInfo.getScanUrl().replace("[[actionValue]]", "STBTimeshift");
                            bannerInfo.setScanUrl(scanUrl);
                        }
                        tvbAdManager.mBannerInfo = bannerInfo;
                    }

                    try {
                        // Fills the remaining tokens, URL-encoding only destUrl in UTF-8. The
                        // order, advertiser, line item and creative ids are inserted raw and must
                        // be non-null for replace to succeed.
                        if (tvbAdManager != null && tvbAdManager.mBannerInfo != null) {
                            tvbAdManager.mBannerInfo.setScanUrl(tvbAdManager.mBannerInfo.getScanUrl()
                                    .replace("[[bossId]]", TextUtils.isEmpty(boss_id) ? "" : boss_id)
                                    .replace("[[deviceId]]", TextUtils.isEmpty(device_id) ? "" : device_id)
                                    .replace("[[rdid]]", mRDID)
                                    .replace("[[ecid]]", mECID)
                                    .replace("[[actionKey]]", "qrScanFrom")
                                    .replace("[[orderId]]", tvbAdManager.mBannerInfo.getOrderId())
                                    .replace("[[advertiserId]]", tvbAdManager.mBannerInfo.getAdvertiserId())
                                    .replace("[[lineItemId]]", tvbAdManager.mBannerInfo.getLineItemId())
                                    .replace("[[creativeId]]", tvbAdManager.mBannerInfo.getCreativeId())
                                    .replace("[[destUrl]]", URLEncoder.encode(((TextUtils.isEmpty(tvbAdManager.mBannerInfo.getDestUrl())) ? "" : tvbAdManager.mBannerInfo.getDestUrl()), "utf-8")));

                            // The hint is built only when the scan URL is non-empty and no QR is
                            // showing, and the container is emptied first so it holds at most one
                            // hint.
                            if (!TextUtils.isEmpty(tvbAdManager.mBannerInfo.getScanUrl()) && !QRCodeUIController.mShowing) {
                                ViewGroup container = getAdQrContainer();
                                View root = null;
                                if (container != null) {
                                    container.removeAllViews();
                                    root = LayoutInflater.from(currentlyAssociatedActivity).inflate(R.layout.skip_ad_layout, null, false);
                                    root.setId(R.id.banner_skip_ad_layout);
                                    container.addView(root);
                                }
                                if (root != null) {
                                    root.setVisibility(View.VISIBLE);
                                    View learnMoreContainer = root.findViewById(R.id.learn_more_container);
                                    if (learnMoreContainer != null) {
                                        learnMoreContainer.setBackground(null);
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) learnMoreContainer.getLayoutParams();
                                        params.height = 67;
                                        params.bottomMargin = 6;
                                        learnMoreContainer.setLayoutParams(params);

                                        learnMoreContainer.setPadding(20, 0, 0, 0);

                                        TextView learnMoreTitle1 = (TextView) root.findViewById(R.id.learn_more_title1);
                                        TextView learnMoreTitle2 = (TextView) root.findViewById(R.id.learn_more_title2);
                                        learnMoreTitle1.setText(getResources().getString(R.string.learn_more_press));
                                        if (tvbAdManager.mBannerInfo.isOKBuy()) {
                                            learnMoreTitle2.setText(getContext().getResources().getString(R.string.ok_buy_msg));
                                        } else {
                                            learnMoreTitle2.setText(getResources().getString(R.string.learn_more_msg));
                                        }
                                        learnMoreContainer.setVisibility(View.VISIBLE);
                                    }
                                    View skipContainer = root.findViewById(R.id.skip_ad_container);
                                    if (skipContainer != null) {
                                        skipContainer.setVisibility(View.VISIBLE);
                                        ImageView skipIcon = skipContainer.findViewById(R.id.skip_ad_icon);
                                        skipIcon.setImageDrawable(getResources().getDrawable(R.drawable.back_icon));
                                    }
                                    ImageView learnMoreLogo = (ImageView) root.findViewById(R.id.learn_more_logo);
                                    if (learnMoreLogo != null) {
                                        // OK-buy banners use the buy icon at height 82, aligned to
                                        // the top and drawn from the start; others use the OK icon
                                        // at height 65, centred.
                                        learnMoreLogo.setImageDrawable(getResources().getDrawable(tvbAdManager.mBannerInfo.isOKBuy() ? R.drawable.ok_buy_icon : R.drawable.ok_btn));

                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) learnMoreLogo.getLayoutParams();
                                        params.height = tvbAdManager.mBannerInfo.isOKBuy() ? 82 : 65;
                                        params.gravity = tvbAdManager.mBannerInfo.isOKBuy() ? android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL : android.view.Gravity.CENTER;
                                        learnMoreLogo.setLayoutParams(params);
                                        learnMoreLogo.setScaleType(tvbAdManager.mBannerInfo.isOKBuy() ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_CENTER);
                                    }
                                    View adContainer = root.findViewById(R.id.ad_container);
                                    if (adContainer != null) {
                                        adContainer.setBackground(getResources().getDrawable(R.drawable.skip_ad_layout_border));
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                                        params.bottomMargin = 40;
                                        adContainer.setLayoutParams(params);
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Resetting these lets DPAD_CENTER and F7 act on the new banner even when a QR
                    // for an earlier banner was already shown or sent.
                    isShowBanner = true;
                    hasF7ForQRcode = false;
                    hasShowedForQRCode = false;
                } else if (ds == DisplayStatus.BANNER_HIDE) {
                    isShowBanner = false;
                    try {
                        ViewGroup container = getAdQrContainer();
                        if (container != null) {
                            View skipRoot = container.findViewById(R.id.banner_skip_ad_layout);
                            if (null != skipRoot) {
                                skipRoot.setVisibility(View.GONE);
                                View learnMoreContainer = skipRoot.findViewById(R.id.learn_more_container);
                                if (learnMoreContainer != null) learnMoreContainer.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    public void forceStop() {
        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_END);
        }

        if (player != null) {
            player.release();
        }
        if (currentlyAssociatedActivity != null) {
            YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();
        }
        if (watemarkUIController != null) {
            watemarkUIController.destoryWaterMark();
        }

        if (subtitleUIController != null) {
            subtitleUIController.clearCaptionString();
        }

        if (playerContainer != null && subtitleUIController != null) {
            playerContainer.removeView(subtitleUIController.getContainerView());
        }

        if (playerContainer != null && playerController != null) {
            playerContainer.removeView(playerController.getContainerView());
        }

        if (playerContainer != null && settingUIController != null) {
            playerContainer.removeView(settingUIController.getContainerView());
        }
        if (playerContainer != null && chapterUIController != null) {
            playerContainer.removeView(chapterUIController.getContainerView());
        }
        if (playerContainer != null && networkConnectUIController != null) {
            playerContainer.removeView(networkConnectUIController.getContainerView());
        }
        if (playerContainer != null && nextEpisodeUIController != null) {
            playerContainer.removeView(nextEpisodeUIController.getContainerView());
        }
        if (playerContainer != null && watemarkUIController != null) {
            playerContainer.removeView(watemarkUIController.getContainerView());
        }
        if (playerGesture != null && playerContainer != null) {
            playerContainer.removeView(playerGesture);
        }

        if (playerContainer != null && mQrCodeUIController != null) {
            playerContainer.removeView(mQrCodeUIController.getContainerView());
        }
        if (mQrCodeUIController != null && mQrCodeUIController.getContainerView() != null) {
            try {
                ViewParent vp = mQrCodeUIController.getContainerView().getParent();
                if (vp != null && vp instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup) vp;
                    parentViewGroup.removeView(mQrCodeUIController.getContainerView());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (adUiContainer != null) {
            adUiContainer.removeAllViews();
            adUiContainer = null;
        }

    }

    @Override
    public boolean setUIStatus(VideoPlayerUIComponent vpc, DisplayStatus ds) {
        Log.i(TAG, "setUIStatus VideoPlayerUIComponent " + vpc + " DisplayStatus" + ds);
        if (vpc == VideoPlayerUIComponent.FULL_SCREEN_BUTTON) {
            if (playerController != null) {
                playerController.setViewStatus(vpc, ds);
            }
            if (player != null) {
                // The full-screen toggle also makes the player lay itself out again.
                player.onConfigurationChanged();
            }
        } else if(vpc == VideoPlayerUIComponent.PLAYER_UICONTROLLER) {
            if (playerController != null) {
                playerController.setViewStatus(vpc, ds);
            }
            if (ds == DisplayStatus.SHOW_UICONTROLLER) {
                hideKeyUp();
            } else if (ds == DisplayStatus.HIDE_UICONTROLLER) {
                showKeyUp();
            }
        } else if (vpc == VideoPlayerUIComponent.EPG) {
            isEpgMode = ds == DisplayStatus.SHOW_EPG;
        }
        return true;
    }

    @Override
    public boolean onkeyevent(View view, final int keyCode, KeyEvent event) {
        if (isPlayingInstreamAd && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_F7 && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                        if (playerController != null && !isLive) {
                            playerController.backWard();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_BLUE:
                    if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                        if (playerController != null && !isLive) {
                            playerController.forWard();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                        if (playerController != null && !isLive) {
                            playerController.playorpause();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                        if (!isLive) {
                            forceStop();
                        }
                    }
                    break;
                default:
                    break;
            }

        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {

                // Back closes the innermost OCB layer according to its state (product page, SMS
                // page or dialog); only when no OCB is open does it close a shown QR.
                case KeyEvent.KEYCODE_BACK:
                    if (mOneClickBuyUIController != null && (mOneClickBuyUIController.getState() == OneClickBuyUIController.State.MAIN || mOneClickBuyUIController.getState() == OneClickBuyUIController.State.IDEL)) {
                        mOneClickBuyUIController.closeProductInfoPage();
                    } else if (mOneClickBuyUIController != null && mOneClickBuyUIController.getState() == OneClickBuyUIController.State.SMS) {
                        mOneClickBuyUIController.closeSMSPage();
                    } else if (mOneClickBuyUIController != null && mOneClickBuyUIController.getState() == OneClickBuyUIController.State.DIALOG) {
                        mOneClickBuyUIController.closeDialog();
                    } else if (null != mQrCodeUIController && mQrCodeUIController.showed()) {
                        hideQRCode(false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // DPAD_CENTER tries its targets in priority order: swallow after F7, move a
                    // shown QR to its SMS page, the U-shape (unilink, OCB, QR), the in-stream ad
                    // (unilink, OCB, T-commerce, QR), and last a banner's QR. Only the first
                    // matching branch runs.
                    if (isPressF7) {
                        isPressF7 = false;
                        return true;
                    }
                    if (mLastClickF7Time != -1 && (System.currentTimeMillis() - mLastClickF7Time) <= 1000L) {
                        return true;
                    }
                    if (currentlyAssociatedActivity != null && null != mQrCodeUIController && mQrCodeUIController.showed()) {
                        if (mQrCodeUIController.getState() == QRCodeUIController.State.QRCODE) {
                            mQrCodeUIController.displaySMS();
                        }
                        break;
                    }
                    // U-shape unilink: the ad is clicked and its image reported only when a
                    // scan-track URL exists, while the landing URL is reported whenever
                    // TVBAdManager has one.
                    if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.UNILINK) { //U型透明點擊，連結到廣告頁-unilink
                        if (TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mUshapeAd != null) {
                                        mUshapeAd.performClick("ClickthroughImage");
                                    }
                                }
                            });

                            if (null != lifeCycleListener && mUshapeAd != null) {
                                String imageUrl = null;
                                if (mUshapeAd.getImage("Image") != null) {
                                    NativeAd.Image image = mUshapeAd.getImage("Image");
                                    if (image != null) {
                                        imageUrl = image.getUri().toString();
                                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                                    }
                                } else if (!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                                    imageUrl = mUshapeAd.getText("ImageURL").toString();
                                    if (null != lifeCycleListener) {
                                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                                    }
                                }
                            }
                        }
                        String destURL = TVBAdManager.getInstance(currentlyAssociatedActivity).getSanLandingUrl();
                        if (!TextUtils.isEmpty(destURL)) {
                            if (null != lifeCycleListener) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.UNILINK_CLICK, destURL, "instreamAdUWall");
                            }
                        }
                    } else if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB &&
                            TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl() && mOneClickBuyUIController == null) { //U型透明點擊，OCB-彈出動能表
                        if (null != lifeCycleListener) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_LANDING);
                        }
                        showOCB(false);
                    } else if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() != TVBAdManager.ActionType.OCB &&
                            TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) { //U型透明點擊，顯示QRCode-QRcode
                        if (null != lifeCycleListener) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_LANDING);
                        }
                        showQRCode(false);
                    } else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null
                            && imaManager.getTvbMobileVideoAdAgent() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.UNILINK) { //內容廣告點擊跳出錯配廣告頁面-unilink
                        // In-stream unilink: the click-through is fired with cookies, then the
                        // destination is reported with the ad's ids and the agent records the
                        // click.
                        Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
                            callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(), imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
                        }
                        TVBMobileVideoAdAgent.Info mUnilinkInfo = imaManager.getTvbMobileVideoAdAgent().getInfo();

                        String uniLink = mUnilinkInfo.getDestUrl();
                        Log.d(TAG, "uniLink:" + uniLink);
                        if (!TextUtils.isEmpty(uniLink)) {
                            imaManager.getTvbMobileVideoAdAgent().click();
                            if (null != lifeCycleListener) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.UNILINK_CLICK, uniLink, "instreamAd", mUnilinkInfo.getCreativeId(), mUnilinkInfo.getOrderId(), mUnilinkInfo.getAdvertiserId(), mUnilinkInfo.getAssetPath());
                            }
                        }
                    } else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null //內容廣告點擊彈出OCB功能表-OCB
                            && imaManager.getTvbMobileVideoAdAgent() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.OCB && mOneClickBuyUIController == null) {
                        Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
                            callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(), imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
                        }

                        String clickThroughUrl = imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl();
                        Log.d(TAG, "clickThroughUrl:" + clickThroughUrl);

                        if (!TextUtils.isEmpty(clickThroughUrl)) {
                            if (null != lifeCycleListener) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.OCB_LANDING);
                            }
                            showOCB(false);
                            imaManager.getTvbMobileVideoAdAgent().click();
                        }
                    } else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null //內容廣告點擊T.COMM彈窗-T.COMM
                            && imaManager.getTvbMobileVideoAdAgent() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.TCOMM
                            && !isShowTcomm) {
                        // T-commerce opens once; isShowTcomm keeps further presses from reopening
                        // it until the hide broadcast arrives.
                        showTcomm();
                    } else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null //內容廣告點擊彈QRCodeOCB功能表-QRCode
                            && imaManager.getTvbMobileVideoAdAgent() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() != TVBMobileVideoAdAgent.Info.Type.OCB
                            && !hasShowedForQRCode) {
                        // QR for other in-stream ad types. Nothing happens for a blank ad agent or
                        // an empty click-through URL.
                        Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null && !imaManager.getTvbMobileVideoAdAgent().isBlank()) {
                            callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(), imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
                            String clickThroughUrl = imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl();
                            Log.d(TAG, "clickThroughUrl:" + clickThroughUrl);
                            if (!TextUtils.isEmpty(clickThroughUrl)) {
                                showQRCode(false);
                                imaManager.getTvbMobileVideoAdAgent().click();
                            }
                        }

                    } else if (currentlyAssociatedActivity != null && isShowBanner && !hasShowedForQRCode) {
                        // Banner: fires the banner click URL with the cookies of the ad server
                        // host, shows its QR and hides the press-OK hint.
                        if (TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo != null) {
                            callClickUrl("https://pubads.g.doubleclick.net", TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getClickUrl());
                        }
                        showQRCode(false);
                        if (getAdQrContainer() != null) {
                            View bannerSkipAdLayout = getAdQrContainer().findViewById(R.id.banner_skip_ad_layout);
                            if (bannerSkipAdLayout != null) {
                                bannerSkipAdLayout.setVisibility(View.GONE);
                                View learnMoreContainer
                                        = bannerSkipAdLayout.findViewById(R.id.learn_more_container);
                                if (learnMoreContainer != null) {
                                    learnMoreContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_F7:
                    remoteToPlayer(null);
                    break;
                // During an ad with an agent, DEL skips the ad and reports the skip with the ad
                // ids. Otherwise, with a banner up and no QR shown, it reports a banner skip and
                // leaves the banner itself to the listener.
                case KeyEvent.KEYCODE_DEL:
                    if (isPlayingInstreamAd) {
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
                            imaManager.adsSkip();
                            TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
                            if (null != lifeCycleListener && null != info) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.ADS_SKIP, info.getCreativeId(), info.getOrderId(), info.getAdvertiserId(), info.getAssetPath());
                            }
                            break;
                        }
                    }
                    if (currentlyAssociatedActivity != null && isShowBanner) {
                        if (null == mQrCodeUIController || !mQrCodeUIController.showed()) {
                            if (null != lifeCycleListener) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.BANNER_AD_SKIP);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

  /**
   * Handles F7 and the remote broadcast. Unilink targets are ignored. For OCB targets, U-shape or
   * in-stream, a press confirms the purchase when the buy button has focus and the broadcast
   * carried a deviceId; otherwise the press sends a QR link to the remote, at most once per
   * target. The F7 key passes a null intent, so deviceId stays null and confirmation never happens
   * from it.
   */
  public void remoteToPlayer(Intent intent) {
    try {
      if (currentlyAssociatedActivity != null) {
        Log.d(TAG, "onReceive isShowUshape:" + isShowUshape + " mUshapeShowed:" + mUshapeShowed + " mOneClickBuyUIController:" + mOneClickBuyUIController + " isOCB:" + (TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB));
      }
      if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.UNILINK) {
        return;
      }else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.UNILINK) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (mOneClickBuyUIController != null) {
      Log.d(TAG, "onReceive mOneClickBuyUIController getState:" + mOneClickBuyUIController.getState());
    }
    String deviceId = null;
    if (intent != null) {
      deviceId = intent.getStringExtra("deviceId");
    }

    // A U-shape OCB counts as a target while the U-shape shows or while the OCB panel is already
    // open; either way the method returns here without sending a QR link.
    if (currentlyAssociatedActivity != null && (isShowUshape && mUshapeShowed || mOneClickBuyUIController != null) && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB) {
      if (mOneClickBuyUIController != null && deviceId != null && mOneClickBuyUIController.getState() == OneClickBuyUIController.State.MAIN && (mOneClickBuyUIController.isFocusedForBuyBtn())) {
        isPressF7 = true;
        mLastClickF7Time = System.currentTimeMillis();
        mOneClickBuyUIController.checkNumberSaved(deviceId);
      } else {
        isPressF7 = false;
        mLastClickF7Time = -1L;
      }
      return;
    }
    try {
      if (imaManager != null  && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo() != null) {
        Log.d(TAG, "onReceive isPlayingInstreamAd:" + isPlayingInstreamAd + " isOCB:" + (imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.OCB));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo() != null && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.OCB) {
      if (mOneClickBuyUIController != null && deviceId != null && mOneClickBuyUIController.getState() == OneClickBuyUIController.State.MAIN && (mOneClickBuyUIController.isFocusedForBuyBtn())) {
        isPressF7 = true;
        mLastClickF7Time = System.currentTimeMillis();
        mOneClickBuyUIController.checkNumberSaved(deviceId);
      } else {
        isPressF7 = false;
        mLastClickF7Time = -1L;
      }
      return;
    }
    // Recorded before the checks below, so the one-second center-key guard applies even when no
    // link ends up being sent.
    mLastClickF7Time = System.currentTimeMillis();
    if(mQrCodeUIController!=null  &&  mQrCodeUIController.showed()){
      return;
    }
    isPressF7 = true;
    // One link per target: a second press returns here until loadAd, showUshape or BANNER_SHOW
    // clears the flag.
    if (hasF7ForQRcode) {
      return;
    }
    hasF7ForQRcode = true;
    String qrScanUrl = "";
    int adDuration = 0;
    // U-shape: the scan-track URL is sent with qrScanFrom changed to remoteLandFrom, and the
    // display time in whole seconds, 15000 ms giving 15.
    if (isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity) .hasScanTrackUrl()) {
      if(mUshapeAd!=null){
        mUshapeAd.performClick("ClickthroughImage");
      }
      String scanTrackUrl = TVBAdManager.getInstance(currentlyAssociatedActivity) .getScanTrackUrl();
      Uri uri = Uri.parse(scanTrackUrl);
      uri.getQueryParameter("orderId");
      uri.getQueryParameter("advertiserId");
      uri.getQueryParameter("creativeId");
      qrScanUrl = scanTrackUrl.replace("qrScanFrom", "remoteLandFrom");
      adDuration = (int) (mLiveAdDisplayTime / 1000);
    } else if (isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo()!=null && !imaManager.getTvbMobileVideoAdAgent().isBlank()) {
      callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(),imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
      String rdId = mRDID;
      TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
      String destUrl = mInStreamQRUrl;
      try {
        qrScanUrl = destUrl.replace("[[bossId]]", TextUtils.isEmpty(boss_id) ? "" : boss_id)
                .replace("[[deviceId]]", TextUtils.isEmpty(device_id) ? "" : device_id)
                .replace("[[rdid]]", rdId)
                .replace("[[ecid]]", mECID)
                .replace("[[actionKey]]", "qrScanFrom")
                .replace("[[orderId]]", info.getOrderId())
                .replace("[[advertiserId]]", info.getAdvertiserId())
                .replace("[[vastAdId]]", info.getVastAdId())
                .replace("[[creativeId]]", info.getCreativeId())
                .replace("[[assetPath]]", URLEncoder.encode(TextUtils.isEmpty(info.getAssetPath())?"":info.getAssetPath(),"utf-8"))
                .replace("[[destUrl]]", URLEncoder.encode(TextUtils.isEmpty(info.getDestUrl())?"":info.getDestUrl(),"utf-8"));
        if(info!=null && info.getType() == TVBMobileVideoAdAgent.Info.Type.OKBUY){
          qrScanUrl = qrScanUrl.replace("[[actionValue]]", "stbokbuyinstream").replace("STBInstream", "stbokbuyinstream");
        }else{
          qrScanUrl = qrScanUrl.replace("[[actionValue]]", "STBInstream");
        }
        qrScanUrl = qrScanUrl.replace("qrScanFrom", "remoteLandFrom");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      adDuration = getAdDuration() / 1000;
    } else if (currentlyAssociatedActivity != null && isShowBanner && TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo != null) {
      callClickUrl("https://pubads.g.doubleclick.net",TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getClickUrl());
      qrScanUrl = TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getScanUrl().replace("qrScanFrom", "remoteLandFrom");
    }

    // Nothing is reported or broadcast when no branch produced a URL; the device_id extra is null
    // when the press came from F7.
    if (lifeCycleListener != null && !TextUtils.isEmpty(qrScanUrl)) {
      lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_FROM_REMOTE, qrScanUrl);
      if (currentlyAssociatedActivity != null) {
        Intent remoteIntent = new Intent("com.cydara.stb.action.QRCODE_URL_TO_REMOTE");
        remoteIntent.putExtra("url", qrScanUrl);
        remoteIntent.putExtra("duration", adDuration);
        remoteIntent.putExtra("device_id", deviceId);
        remoteIntent.putExtra("source", "ad");
        currentlyAssociatedActivity.sendBroadcast(remoteIntent);
      }
    }
  }


  /**
   * Fires a click-tracking GET in the background through OkHttpTool. referer is used only to look
   * up WebView cookies, sent as the cookie header, and the other headers imitate a WebView
   * browser. The response is closed unread and failures are only logged, so callers get no result.
   */
  private void callClickUrl(String referer, String clickThroughUrl) {

    String cookieStr = null;
    if(!TextUtils.isEmpty(referer)){
      cookieStr  = CookieManager.getInstance().getCookie(referer);
    }
    Log.d("CookieManager", "cookieStr"+cookieStr);
    HashMap<String,String> headerMap = new HashMap<>();
    if(cookieStr!=null){
      headerMap.put("cookie",cookieStr);
    }
    headerMap.put("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
    headerMap.put("Upgrade-Insecure-Requests","1");
    headerMap.put("User-Agent","Mozilla/5.0 (Linux; Android 6.0.1; A12 Build/MHC19J; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.119 Safari/537.36");
    headerMap.put("Accept-Encoding","gzip, deflate");
    headerMap.put("Accept-Language","en,en-US;q=0.8");
    headerMap.put("X-Requested-With","com.android.browser");
    headerMap.put("Pragma","no-cache");
    headerMap.put("Cache-Control","no-cache");
    Log.d(TAG, "clickThroughUrl:" + clickThroughUrl);
    if(!TextUtils.isEmpty(clickThroughUrl)){
      OkHttpTool.get(clickThroughUrl, Headers.of(headerMap), new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Log.d(TAG, "clickThroughUrl onFailure:");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          Log.d(TAG, "clickThroughUrl onResponse:" + response);
          response.close();
        }
      });
    }

  }
  @Override
  protected void initialize() {
    sharedPreferences = currentlyAssociatedActivity.getApplicationContext().getSharedPreferences(currentlyAssociatedActivity.getPackageName(),
            Context.MODE_PRIVATE);
    mAm = (AudioManager) (currentlyAssociatedActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
    currentlyAssociatedActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    isFrist = false;
    isPreRoll = true;
    isEnd = false;
    isPlayingInstreamAd = true;
    hasReLoadKeyUp = false;
    mPresetUwallAdEventPoints = null;
    mPresetRollAdEventPoints = null;


    // SCTE is the default for both modes; extractBundledMetadate switches them when preset bundles
    // are present.
    mLiveAdUshapeMode=TimeLogManager.TimeLogMode.SCTE;
    mLiveAdMode=TimeLogManager.TimeLogMode.SCTE;

    isShowBanner = false;

    videoId = "x";
    programmeId = "x";

    isQrCode = false;
    isOCB = false;
    mLastUshapeShowTimeWorkaround = -1L;
    needRemoveAdUIContainerWorkaround = false;
    needRemoveOKForUwallWorkaround = false;


    if(currentlyAssociatedActivity!=null  && !currentlyAssociatedActivity.isFinishing() && !currentlyAssociatedActivity.isDestroyed()){
      TVBAdManager.getInstance(currentlyAssociatedActivity).setActionType(TVBAdManager.ActionType.NORMAL);
      if(TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo!=null && isChannelInfoForCurrentControlFragment()){
        isShowBanner = true;
      }
    }

    extractBundledMetadate(getArguments());
    // For a live path without m3u8, "?feed" is appended to the path that is resolved; when the
    // view is gone by the callback, INITIALIZE_ERROR_ROOT_VIEW_NULL_POINTER is reported instead of
    // building the UI.
    if (isLive && !videoPath.contains("m3u8")) {
      // resolve the actual playback URL before setting up the UI
      handleRedirectVideoURL(new RedirectHandler() {
        @Override
        public void onRedirect(final String realVideoPath) {
          videoPath = realVideoPath;
          if (getView() == null) {
            lifeCycleListener.onTvbPlayerError(PlayerStatus.INITIALIZE_ERROR_ROOT_VIEW_NULL_POINTER);
          } else {
            initialUIComponents(getView());
          }
        }
      }, videoPath + "?feed");
    } else {
      initialUIComponents(getView());
    }
  }

    @Override
    protected void extractBundledMetadate(Bundle bundle) {
        if (bundle != null) {
            videoPath = bundle.getString("video_path","");
            // A downloaded copy plays from its file in the store folder, named after the URL's last segment.
            if (bundle.getBoolean("offline", false)) {
                videoPath = new File(bundle.getString("store_path"), Uri.parse(videoPath).getLastPathSegment()).getPath();
            }
            videoId = bundle.getString("videoId", "x");
            programmeId = bundle.getString("programmeId", "x");
            isLive = bundle.getBoolean("is_live", false);
            isShareMoment = bundle.getBoolean("preview", false);
            isFromPush = bundle.getBoolean("is_from_push", false);
            memberToken = bundle.getString("member_token");
            boss_id = bundle.getString("boss_id");
            // The device id is read under the key "deivce_id" exactly as written here.
            device_id = bundle.getString("deivce_id");
            memberId = bundle.getString("member_id");
            uuid = bundle.getString("uuid");
            adTag = bundle.getString("ad_tag","");
            imaPpid = bundle.getString("imaPpid","");
            enableOMID = bundle.getBoolean("enable_omid", false);
            title = bundle.getString("title","");
            isSoftWare = bundle.getBoolean("software_decode");
            hls_version = bundle.getInt("hls_version",2);
            duration = bundle.getInt("duration",0);
            vmx_env = bundle.getString("vmx_env","prod");
            isDrm = bundle.getBoolean("is_drm", false);
            try {
                // An absent key gives null. A value of another type throws ClassCastException,
                // which is logged and leaves drmType as it was.
                drmType = (VideoPlayerFactory.DrmType) bundle.getSerializable("drm_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // VMX keeps isDrm from the bundle and clears isMps; MPS sets isMps; any other type
            // clears both isDrm and isMps. With no type, only isMps is cleared.
            if (drmType != null) {
                if (drmType != null && drmType == VideoPlayerFactory.DrmType.VMX) {
                    isMps = false;
                } else if (drmType == VideoPlayerFactory.DrmType.MPS) {
                    isMps = true;
                } else {
                    isDrm = false;
                    isMps = false;
                }
            } else {
                isMps = false;
            }
            audio_language = bundle.getString("audio_language");
            subtitle_language = bundle.getString("subtitle_language");
            quality = bundle.getString("default_quality");
            subtitle = bundle.getString("default_subtitle");
            dubbing = bundle.getString("default_dubbing");
            watermarkEnable = bundle.getBoolean("watermark_enable", false);
            heartbeatEnable = bundle.getBoolean("heartbeat_enable", false);
            shareEnable = bundle.getBoolean("share_enable",false);
            watemark_interval = bundle.getInt("watermark_interval",WATEMARK_DEFAULT_INTERVAL);
            mShortenUrl = bundle.getString("shortenurl");
            // These VOD-only fields are read only when the stream is not live; for a live stream
            // they keep whatever values they already held.
            if (!isLive) {
                startTime = bundle.getInt("start_time",0);
                // Picks the random offset for the second watermark in the -9000..10000 ms range
                // shown at milliSecWatermark.
                milliSecWatermark = ((int) (Math.random() * (20)) + 1 - 10) * 1000;
                episodeName = bundle.getString("episode_name", "");
                episodeNumber = bundle.getInt("episode_number",0);
                programmeName = bundle.getString("programme_name", "");
                nextEpisodeName = bundle.getString("next_episode_name", null);
                nextEpisodeThumbnailUrl = bundle.getString("next_episode_thumbnail_url", null);
                subtitles = bundle.getString("subtitle", "");
                // Every VOD marks its subtitles as TTML, so VOD subtitle changes load files
                // instead of switching in-stream tracks.
                is_ttml = true;
                Log.e(TAG, "is_ttml" + is_ttml);
                breakPointList = bundle.getIntegerArrayList("break_point_list");
                adrollSequenceList = bundle.getIntegerArrayList("adroll_sequence_list");
                chapterMarkList = bundle.getParcelableArrayList("chapter_mark_list");
                try {
                    // An absent audio_channel_list yields "", which JSONArray rejects; the
                    // JSONException is logged and audioChannel keeps its old value.
                    audioChannel = new JSONArray(bundle.getString("audio_channel_list",""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            enableConviva = bundle.getBoolean("enable_conviva", false);
            testConviva = bundle.getBoolean("test_conviva", false);
            conviva_assetName = bundle.getString("conviva_asset_name");
            conviva_playerName = bundle.getString("conviva_player_name");
            conviva_viewerId = bundle.getString("conviva_viewer_id");
            conviva_tags = (HashMap<String, String>) bundle.getSerializable("conviva_tags");
            conviva_customer_key = bundle.getString("conviva_customer_key");

            // The analytics ad source is chosen by which of two host markers the video path
            // contains, and is OTHER when it contains neither.
            String adSource;
            if (videoPath!=null && videoPath.contains("edgeware")){
                adSource = "INHOUSE";
            } else if (videoPath!=null && videoPath.contains("akamai")){
                adSource = "AKAMAI";
            } else {
                adSource = "OTHER";
            }

            enableYoubora = bundle.getBoolean("enable_youbora", false);
            testYoubora = bundle.getBoolean("test_youbora", false);
            youbora_assetName = bundle.getString("youbora_asset_name");
            youbora_playerName = bundle.getString("youbora_player_name");
            youbora_viewerId = bundle.getString("youbora_viewer_id");
            youbora_tags = (HashMap<String, String>) bundle.getSerializable("youbora_tags");
            youbora_customer_key = bundle.getString("youbora_customer_key");
            YouboraManager youboraManager = YouboraManager.getInstance(currentlyAssociatedActivity);
            youboraManager.setEnabled(enableYoubora);
            youboraManager.setTest(testYoubora);
            youboraManager.setCustomerKey(youbora_customer_key);
            youboraManager.setPlayerType(YouboraManager.PlayerType.NATIVE);
            youboraManager.setYouboraContentInfo(youbora_assetName, videoPath, isLive, youbora_playerName, youbora_viewerId, adSource, youbora_tags);
            // getLong and getInt give 0 for missing keys. A bundle without them therefore sets no
            // U-shape display time, unless the ad supplies Duration, and no QR time limit.
            mLiveAdDisplayTime = bundle.getLong("ushape_display_time");
            mQRCodeExceedTime = bundle.getInt("qrcode_exceed_time");
            // getString without a default returns null for a missing key, replacing the ""
            // initialisers; the in-stream QR template, filled in without a null check, stays "".
            mQRCodeSMSApiUrl = bundle.getString("qrcode_sms_api_url");
            mVerifiedMobileNumber = bundle.getString("verified_mobile_number");
            mInStreamQRUrl = bundle.getString("instream_qr_url", "");
            adBundles = bundle.getParcelableArrayList("adbundles");

            // Indexes the bundles by nature. An in-stream bundle also rebuilds adTag, overriding
            // the ad_tag key, with one of two generators chosen by the bundle. Uwall, mid-roll,
            // live, key-up and preset natures need only their map entry here.
            adBundleMap = new HashMap<>();
            if (adBundles!=null && adBundles.size()>0){
                for(AdBundle adBundle: adBundles){
                    AdNature adNature = adBundle.getAdNature();
                    adBundleMap.put(adNature, adBundle);

                    if (adNature == AdNature.Uwall || adNature == AdNature.AdInsertionAtMidroll || adNature == AdNature.AdInsertionAtLive
                        || adNature == AdNature.KeyUp || adNature == AdNature.PresetUwall || adNature == AdNature.PresetRoll){

                    } else if (adNature == AdNature.InStreamAd){
                        if (adBundle!=null && adBundle.isSpotX()){
                            adTag = adBundle.generateAdTagForSpotX("x", "x", "x", null);
                        } else if (adBundle!=null){
                            adTag = adBundle.generateAdTag("x", "x", "x", null);
                        }
                    }
                }
            }

            mLiveAdMode = TimeLogManager.TimeLogMode.SCTE;


            /******************************************
             * Initialise the ad managers
             ******************************************/
            TVBAdManager tvbAdManager = TVBAdManager.getInstance(currentlyAssociatedActivity);
            // PresetUwall takes precedence over Uwall. For live its points become intervals under
            // NON_SCTE; for VOD they become break points under VOD mode. A plain Uwall keeps SCTE
            // and only initialises the ad unit.
            if (adBundleMap.containsKey(AdNature.PresetUwall)){
                AdBundle adBundle = adBundleMap.get(AdNature.PresetUwall);
                if (isLive){
                    mPresetUwallAdEventPoints = adBundle.getAdEventPoints();
                    mLiveAdUshapeMode = TimeLogManager.TimeLogMode.NON_SCTE;
                } else{
                    ushapeVodBreakPointList = adBundle.getAdEventPoints();
                    mLiveAdUshapeMode = TimeLogManager.TimeLogMode.VOD;
                }
                if (adBundle != null) {
                    tvbAdManager.initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                }
            } else if (adBundleMap!=null && adBundleMap.containsKey(AdNature.Uwall)){
                AdBundle adBundle = adBundleMap.get(AdNature.Uwall);
                if (adBundle!=null) tvbAdManager.initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
            }

            // PresetRoll switches the live ad mode to NON_SCTE only when it carries at least one
            // event point.
            if (adBundleMap!=null && adBundleMap.containsKey(AdNature.PresetRoll)){
                AdBundle adBundle = adBundleMap.get(AdNature.PresetRoll);
                mPresetRollAdEventPoints = adBundle.getAdEventPoints();
                if (mPresetRollAdEventPoints!=null && mPresetRollAdEventPoints.size()>0){
                    mLiveAdMode = TimeLogManager.TimeLogMode.NON_SCTE;
                }
            }

            tvbAdManager.setPpid(imaPpid);
            tvbAdManager.setBossId(boss_id);
            tvbAdManager.setDeviceId(device_id);

            // The key-up manager is configured only when a KeyUp bundle exists, the same key
            // onSurfaceCreated checks before calling loadKeyUp.
            if (adBundleMap!=null && adBundleMap.containsKey(AdNature.KeyUp)){
                TVBKeyUpManager keyUpManager = TVBKeyUpManager.getInstance(currentlyAssociatedActivity);
                AdBundle adBundle = adBundleMap.get(AdNature.KeyUp);
                if (adBundle!=null) keyUpManager.initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                keyUpManager.setPpid(imaPpid);
            }
            // On STB the ad identifiers are fetched once per session and shared with TVBAdManager;
            // a failure is logged and leaves the previous values.
            if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
                try {
                    mRDID = SniperManager.getDPID();//获取RDID
                    mECID = SniperManager.getECID();//获取ECID
                    TVBAdManager.getInstance(currentlyAssociatedActivity).setRDID(mRDID);
                    TVBAdManager.getInstance(currentlyAssociatedActivity).setECID(mECID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
       }

    }


    @Override
    protected void initialUIComponents(View mView) {
        loadingProgressBar = (ProgressBar) mView.findViewById(R.id.loading);
        loadingProgressBar.setIndeterminate(true);
        loadingProgressBar(true);
        playerController = new STBPlayerUIController(currentlyAssociatedActivity);
        playerController.setViewEventListener(this);
        settingUIController = new SettingUIController(currentlyAssociatedActivity);
        settingUIController.setViewEventListener(this);
        settingUIController.setSettingValue(quality, dubbing, subtitle);
        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
            chapterUIController = new ChapterUIController(currentlyAssociatedActivity);
            chapterUIController.setViewEventListener(this);
            if (!isLive)
                chapterUIController.setData(chapterMarkList);
        }
        if (nextEpisodeName!=null){
            nextEpisodeUIController = new NextEpisodeUIController(currentlyAssociatedActivity);
            nextEpisodeUIController.setViewEventListener(this);
            if (!isLive)
                nextEpisodeUIController.setNextEpisodeValue(nextEpisodeName, nextEpisodeThumbnailUrl == null ? "" : nextEpisodeThumbnailUrl);
        }
        watemarkUIController = new WatermarkUIController(currentlyAssociatedActivity);
        if (watermarkEnable){
            if (!TextUtils.isEmpty(boss_id))
                watemarkUIController.setWaterMarkValue(boss_id);
            else
                watemarkUIController.setWaterMarkValue(memberToken);
        }
        if (networkConnectUIController == null) {
            Log.e(TAG, "initialUIComponents(): controller == null, new NetworkConnectUIController()");
            networkConnectUIController = new NetworkConnectUIController(currentlyAssociatedActivity);
        }
        subtitleUIController = new SubtitleUIController(currentlyAssociatedActivity, 0);
        subtitleUIController.setTcomm(isShowTcomm);
        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
            playerGesture = new PlayerGesture(currentlyAssociatedActivity);
        }
        if (isLive) {
            if (settingUIController != null) {
                settingUIController.setViewVisibility(SettingUIController.PlayerUIControllerViewEvent.AUDIO, View.GONE);
                settingUIController.setViewVisibility(SettingUIController.PlayerUIControllerViewEvent.QUALITY, View.GONE);
                settingUIController.setViewVisibility(SettingUIController.PlayerUIControllerViewEvent.SUBTITLE, View.GONE);
                settingUIController.setViewVisibility(SettingUIController.PlayerUIControllerViewEvent.DONE, View.GONE);
                settingUIController.hide();
            }
            if (chapterUIController != null) {
                chapterUIController.hide();
            }
            if (nextEpisodeUIController != null) {
                nextEpisodeUIController.hide();
            }
        }

        mVideoRendererView = (VideoRenderer) mView.findViewById(R.id.video_renderer);
        mVideoRendererView.setOnTouchListener(this);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)  mVideoRendererView.getLayoutParams();
        // The renderer is forced to full size unless T-commerce is showing and holding it at a
        // changed size.
        if (!isShowTcomm) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        playerContainer = (FrameLayout) mView.findViewById(R.id.playerContainer);
        adUiContainer = (FrameLayout) mView.findViewById(R.id.adUiContainer);
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {

            adUiContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof WebView) {
                        // Keep ad WebViews from taking focus away from the player UI.
                        ((WebView) child).setFocusable(false);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });
        }
        adPlaceHolder = (FrameLayout) mView.findViewById(R.id.fl_adplaceholder);

        if (mQrCodeUIController == null) {
            mQrCodeUIController = new QRCodeUIController(currentlyAssociatedActivity);
        }
        initIMA();
        initPlayer(playerContainer);
    }

    /**
     * Connects TimeLogManager to this fragment and starts it. onPrepared calls this on every
     * content prepare, including after each mid-roll, so the listener and time provider are
     * replaced and start runs again each time.
     */
    private void initLiveAd() {

        //直播广告初始化
        TimeLogManager.getInstance().setTimeLogListener(new TimeLogManager.TimeLogListener() {
            @Override
            public void onLoadAd(long time, long startTime, TimeLogManager.UwallType type, String adUnit, String templateId, String ppid, HashMap<String, String> custParams, HashMap<String, String> flashSyncParams) {

                // U-shape loads are skipped while T-commerce is open. Otherwise TVBAdManager is
                // re-initialised with the bundle matching the type TimeLogManager asks for, and
                // the load uses the unit, template and parameters TimeLogManager supplies.
                if (isShowTcomm) {
                    return;
                }
                if (type != null) {
                    if (type.equals(TimeLogManager.UwallType.SCTE)) {

                        if (adBundleMap != null && adBundleMap.containsKey(AdNature.Uwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.Uwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                            }
                        }
                    } else if (type.equals(TimeLogManager.UwallType.PRESET)) {

                        if (adBundleMap != null && adBundleMap.containsKey(AdNature.PresetUwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.PresetUwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                            }
                        }
                    } else if (type.equals(TimeLogManager.UwallType.FLASHSYNC)) {

                        if (adBundleMap != null && adBundleMap.containsKey(AdNature.FlashSyncUwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.FlashSyncUwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForFlashSyncUwallAd(flashSyncParams));
                            }
                        }
                    }
                }

                // Stored before loading so canLoadAd can measure the NON_SCTE window from it.
                mLiveAdUwallStartTime = startTime;

                TVBAdManager.getInstance(currentlyAssociatedActivity).loadAd(false, adUnit, templateId, ppid, custParams, new TVBAdManager.Callback() {

                    @Override
                    public void onAdStartLoad() {
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_START_LOAD);
                        }
                    }

                    @Override
                    public void onAdReady(NativeCustomTemplateAd ad) {

                        // The previous U-shape ad is torn down before the new one replaces it: its
                        // image drawable loses its callback, then TVBAdManager destroys it.
                        if (mUshapeAd != null) {

                            NativeAd.Image image = mUshapeAd.getImage("Image");

                            if (image != null) {
                                Drawable drawable = image.getDrawable();

                                if (drawable != null) {
                                    drawable.setCallback(null);
                                }

                            }

                            TVBAdManager.getInstance(getContext()).destroyMethod(mUshapeAd);
                            mUshapeAd = null;

                        }

                        // Layout kind reported to the listener: USHAPE on STB, LSHAPE elsewhere,
                        // and INVERTED_LSHAPE whenever the ad's Type text is "Inverted-L-Shape".
                        TVBAdManager.AdType ushape = TVBAdManager.AdType.USHAPE;
                        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                            ushape = TVBAdManager.AdType.LSHAPE;
                        }
                        mUshapeAd = ad;
                        if (mUshapeAd != null) {
                            // The ad's Duration text is in seconds and overrides the bundle's
                            // display time, "20" giving 20000 ms; an empty value keeps the
                            // previous time.
                            String duration = (String) mUshapeAd.getText("Duration");
                            if (!TextUtils.isEmpty(duration)) {
                                mLiveAdDisplayTime = Long.parseLong(duration) * 1000;
                            }


                            if (!TextUtils.isEmpty(ad.getText("Type"))
                                    && ad.getText("Type").equals("Inverted-L-Shape")) {
                                ushape = TVBAdManager.AdType.INVERTED_LSHAPE;
                            }
                        }
                        TimeLogManager.getInstance().loadAded();

                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_LOADED, ushape);
                        }
                    }

                    @Override
                    public void onAdClick() {
                        if (lifeCycleListener != null && mUshapeAd != null) {


                            if (mUshapeAd.getImage("Image") != null) {
                                NativeAd.Image image = mUshapeAd.getImage("Image");
                                if (image != null) {
                                    String url = image.getUri().toString();
                                    lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, url, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);

                                }

                            } else if (!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                                String url = mUshapeAd.getText("ImageURL").toString();
                                if (lifeCycleListener != null) {
                                    lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, url, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                                }

                            }
                        }
                    }
                });
            }

            @Override
            public void onLoadLiveAd(long startTime, int width, int height, int bitrate, HashMap<String, String> custParams, int i) {


            }

            @Override
            public void onShowAd() {
                // Clears isQrCode so that hiding this new U-shape does not reopen a QR left
                // pending from an earlier one.
                isQrCode = false;
                showUshape();
            }

            @Override
            public void onFinishedLiveAd(long startTime, long endTime) {

            }

            @Override
            public void onRefreshComplete() {

            }

            @Override
            public void onRefreshError(TimeLogManager.Error error) {

            }

            @Override
            public void onShowLiveAd(long startTime, long endTime, boolean isLiveAd, long adBreakIdInDay, int width, int height, int bitrate) {

            }

            @Override
            public void onFinishedAd() {

            }
        });

        // Time base for ad scheduling: live uses the stream's current date time, VOD the position
        // in ms, and -1 when there is no player. canShowLiveAd always answers false.
        TimeLogManager.getInstance().setVideoTimeProvider(new TimeLogManager.VideoTimeProvider() {
            @Override
            public long getVideoTime() {

                if (player != null) {
                    if (isLive) {
                        return player.getCurrentDateTime();
                    } else  {

                        return player.getPosition();
                    }
                }

                return -1;
            }

            @Override
            public boolean canShowLiveAd() {
                return false;
            }
        });

        // The modes are set before start. VOD mode takes break points, and every other mode takes
        // the preset U-shape intervals, which may be null; the live ad interval is given only in
        // NON_SCTE.
        TimeLogManager.getInstance().setUshapeMode(mLiveAdUshapeMode);
        TimeLogManager.getInstance().setLiveAdMode(mLiveAdMode);

        TimeLogManager.getInstance().start(currentlyAssociatedActivity, "");

        if (mLiveAdUshapeMode == TimeLogManager.TimeLogMode.VOD) {
            TimeLogManager.getInstance().setBreakPointList(ushapeVodBreakPointList);
        }else {
            TimeLogManager.getInstance().setInterval(mPresetUwallAdEventPoints);
        }
        if (mLiveAdMode == TimeLogManager.TimeLogMode.NON_SCTE) {
            TimeLogManager.getInstance().setLiveAdInterval(mPresetRollAdEventPoints);
        }

    }

    /**
     * Builds a new IMAManager on each call; updateVideo and onStop destroy the previous one.
     * getView() must be non-null here for the skip-layout lookup.
     */
    private void initIMA() {
        imaManager = new IMAManager(currentlyAssociatedActivity);
        imaManager.setAdPlayerControl(this);
        imaManager.setAdUiContainer(adUiContainer);

        View skipView = getView().findViewById(R.id.skip_ad_layout);
        imaManager.setSkipAdTitle(skipView);
        imaManager.setAdSite("app.mytv.dev.tvb");
        imaManager.setPpid(imaPpid);
        imaManager.setEnableOMID(enableOMID);
    }

    /**
     * Creates the NativePlayer only when the field is null; updateVideo and the reload paths
     * release it but keep the object. Controllers receive the player, then their views are added
     * in stacking order, later ones on top: subtitles, controls, settings, chapters, watermark,
     * network, gesture layer, next episode. The subtitle step casts player to NativePlayer.
     */
    private void initPlayer(View view) {
        if (player == null) {
            player = new NativePlayer(currentlyAssociatedActivity);
        }

        player.setSoftWare(isSoftWare);
        player.toggleVMXEnv(vmx_env);
        player.toggleDrmType(drmType);
        if (playerController != null) {
            player.setPlayerController(playerController);
        }
        player.setOnMediaPlayerListener(this);
        player.setUserToken(memberToken);

        Log.e(TAG, "initPlayer() surfaceView");
        if (this.chapterUIController != null) {
            chapterUIController.setAdaptivePlayer(player);
        }
        if (this.settingUIController != null) {
            this.settingUIController.setAdaptivePlayer(player);
        }
        if (this.watemarkUIController != null) {
            this.watemarkUIController.setAdaptivePlayer(player);
        }

        if (this.networkConnectUIController != null) {
            Log.e(TAG, "initPlayer(): networkConnectUIController.setAdaptivePlayer(player)");
            this.networkConnectUIController.setAdaptivePlayer(player);
        }

        if (this.subtitleUIController != null) {
            this.subtitleUIController.setAdaptivePlayer(player);
            ((NativePlayer) player).setSubtitleController(subtitleUIController);
        }

        if (this.subtitleUIController != null) {
            ((ViewGroup) view).addView(this.subtitleUIController.getContainerView());
        }
        if (this.playerController != null) {
            ((ViewGroup) view).addView(this.playerController.getContainerView());
        }
        if (this.settingUIController != null) {
            ((ViewGroup) view).addView(this.settingUIController.getContainerView());
        }
        if (this.chapterUIController != null) {
            ((ViewGroup) view).addView(this.chapterUIController.getContainerView());
        }
        if (this.watemarkUIController != null) {
            ((ViewGroup) view).addView(this.watemarkUIController.getContainerView());
        }


        // The network controller can outlive updateVideo, and onResume may create it, so its view
        // is detached from any current parent before being added.
        if (this.networkConnectUIController != null) {
            try {
                ViewParent parent = this.networkConnectUIController.getContainerView().getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(this.networkConnectUIController.getContainerView());
                }

                Log.e(TAG, "initPlayer(): addView(networkConnectUIController.getContainerView())");
                ((ViewGroup) view).addView(this.networkConnectUIController.getContainerView());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.playerGesture != null) {
            ((ViewGroup) view).addView(this.playerGesture);
        }

        if (this.nextEpisodeUIController != null) {
            this.nextEpisodeUIController.setAdaptivePlayer(player);
            ((ViewGroup) view).addView(this.nextEpisodeUIController.getContainerView());
        }

        if (this.playerGesture != null) {
            player.setPlayerGesture(playerGesture);
        }
        player.setSurface(mVideoRendererView);

        mVideoRendererView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts content on the shared player. It returns early after onDestroy, without an
     * AudioManager, or when focus is denied, reporting code 10005 in that case.
     * isPlayingInstreamAd is cleared before configuring, and the player restarts from startTime
     * with the content URL, DRM, languages and subtitles.
     */
    private void playMainVideo() {
        isPressPause = false;
        if(isEnd)
        {
            return;
        }

        if (player != null) {
            player.release();
        }

        // The STB ad hints are hidden, but the banner hint stays when the banner belongs to the
        // current control fragment.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB && getView() != null && getView().findViewById(R.id.skip_ad_layout) != null) {
            getView().findViewById(R.id.skip_ad_layout).setVisibility(View.GONE);
        }

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB && getView() != null && getAdQrContainer() != null && getAdQrContainer().findViewById(R.id.banner_skip_ad_layout) != null && !isChannelInfoForCurrentControlFragment()) {
            getAdQrContainer().findViewById(R.id.banner_skip_ad_layout).setVisibility(View.GONE);
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_START);
        }

        loadingProgressBar(true);

        if (adUiContainer != null) {
            adUiContainer.removeAllViews();
        }

        if (mAm == null) {
            Log.e(TAG, "the AudioManager is null, so return");

            return;
        }

        if (!requestFocus()) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(10005), videoUrl);
            }
            return;
        }

        isPlayingInstreamAd = false;

        YouboraManager.getInstance(currentlyAssociatedActivity).setPlayingInstreamAdStatus(isPlayingInstreamAd);
        // IMA receives the resume position through checkSkipMid before content starts.
        if (imaManager != null) {
            imaManager.checkSkipMid(startTime);
        }
        if (player != null) {
            // Unlike changeQuality, a positive duration is always passed here.
            player.setDuration(this.duration > 0 ? this.duration : 0);
            player.toggleVMXEnv(vmx_env);
            player.toggleDrmType(drmType);
            player.setStartTime(startTime);
            player.setVideoPath(videoUrl);
            player.setVideoAudioText(audio_language, subtitle_language);
            player.setUserToken(memberToken);
            if (subtitles != null) {
                if (hls_version > 2 && !is_ttml) {
                    player.setSubtitle(null);
                } else {
                    player.setSubtitle(this.subtitles);
                }
            }

            player.playVideo();
        }
        TimeLogManager.getInstance().resume();
    }

    //Surface创建成功
    @Override
    public void onSurfaceCreated() {

        if (player != null) {
            if (player.isInPlaybackState()) {
                System.err.println("onSurfaceCreated resume");
                if (lifeCycleListener != null && !isPlayingInstreamAd) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
                }
                isPressPause = false;
                player.resume();
                if (isPlayingInstreamAd && imaManager != null) {
                    if (imaManager.getAdPlayerCallback() != null) {
                        imaManager.getAdPlayerCallback().onResume();
                    }

                }
            } else {
                if (!isFrist) {
                    isFrist = true;
                    System.err.println("onSurfaceCreated isFrist");
                    videoUrl = videoPath;
                    if (mQrCodeUIController != null && mQrCodeUIController.showed() && (mQrCodeUIController.getState() == QRCodeUIController.State.QRCODE || mQrCodeUIController.getState() == QRCodeUIController.State.SMS)) {
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_LANDING);
                        }
                    }

                    if (imaManager != null) {

                        if (imaVastHandler != null) {
                            // Any earlier timeout message is removed before a new 5000 ms one is
                            // armed.
                            imaVastHandler.removeMessages(0);
                            imaVastHandler.sendEmptyMessageDelayed(0, IMA_TIME_OUT);
                        }

                        mAdType = AdNature.InStreamAd;
                        // In EPG mode the agent gets an empty tag and the in-stream request is not
                        // reported.
                        imaManager.initAdAgent(isEpgMode ? "" : adTag);
                        if (!isEpgMode && lifeCycleListener != null && adBundleMap != null && adBundleMap.containsKey(AdNature.InStreamAd)) {

                            if (adBundleMap.get(AdNature.InStreamAd) != null) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.INSTREAM_ADS_REQUEST, adBundleMap.get(AdNature.InStreamAd));
                            }
                        }
                    }
                    TVBAdManager.getInstance(currentlyAssociatedActivity).setAdUIStatusCallback(mAdUIStatusCallback);

                    if (adBundleMap != null && adBundleMap.containsKey(AdNature.KeyUp)) {
                        loadKeyUp();
                    }

                }
            }

        } else {
            System.err.println("onSurfaceCreated null");
        }
    }

    @Override
    public void onSizeChanged() {
        if (this.chapterUIController != null) {
            chapterUIController.onConfigurationChanged();
        }
        if (this.settingUIController != null) {
            this.settingUIController.onConfigurationChanged();
        }
        if (this.nextEpisodeUIController != null) {
            this.nextEpisodeUIController.onConfigurationChanged();
        }
        if (this.watemarkUIController != null) {
            this.watemarkUIController.onConfigurationChanged();
        }

        if (this.networkConnectUIController != null) {
            Log.e(TAG, "onConfigurationChanged(): networkConnectUIController.onConfigurationChanged()");
            this.networkConnectUIController.onConfigurationChanged();
        }
    }

    /**
     * Posts the visibility change to mHandler so it can be called from any thread; a bar that is
     * null at call time makes it do nothing.
     */
    private void loadingProgressBar(final boolean isShow) {

        if (loadingProgressBar == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingProgressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }
    static {
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    @Override
    public void onPrepared(AdaptivePlayer player) {
        if (trackingController != null)
            trackingController.doTvbPlayerVideoTracking("video prepared");
        loadingProgressBar(false);
        isCallinBackground = false;
        if (player == null) {
            return;
        }
        if (isEnd) {
            if (player != null) {
                player.release();
            }
            return;
        }

        if (!isPause) {
            player.resume();
        }

        if (lifeCycleListener != null) {
            if (!isPlayingInstreamAd) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
            }
        }
        isPressPause = false;

        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onPlay();
            imaManager.getAdPlayerCallback().onResume();
        } else if (!isPlayingInstreamAd) {
            if (watemarkUIController != null
                    && watermarkEnable) {
                watemarkUIController.playWaterMark();
            }
            Log.e(TAG, "onPrepared(): play main video, start heart beat");
            if (heartBeatTimer == null
                    && heartbeatEnable) {
                heartBeatTimer = new Timer(true);
                heartBeatTimer.schedule(getHeartBeatTask(), 0, HEART_BEAT_INTERVAL);
            }
            if (subtitleUIController != null) {
                subtitleUIController.showCaptionString();
            }
            if (playerController != null) {
                playerController.enableUI();
            }
            // The gesture hint shows once per install, on non-STB VOD: the GESTURE_ICON_SHOW
            // preference is written before showing it.
            if (!isLive
                    && playerGesture != null
                    && sharedPreferences != null
                    && !sharedPreferences.getBoolean("GESTURE_ICON_SHOW", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("GESTURE_ICON_SHOW", true);
                editor.commit();

                if (VideoPlayerFactory.getDeviceType() != null
                        && VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                    playerGesture.showPlayerGestureIcon();
                }
            }
            if (mCalMainVideoTime != null) {
                mCalMainVideoTime.cancel(true);
                mCalMainVideoTime = null;
            }
            mCalMainVideoTime = new CalMainVideoTime(this);
            // Above API 10 the poller runs on FULL_TASK_EXECUTOR; otherwise plain execute is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mCalMainVideoTime.executeOnExecutor(FULL_TASK_EXECUTOR, new String[] {});
            } else {
                mCalMainVideoTime.execute(new String[] {});
            }
            initLiveAd();
        }

    }

    @Override
    public void onCompletion(AdaptivePlayer player) {
        System.err.println("onCompletion");
        if (this.player != null && !isPlayingInstreamAd) {
            this.player.release();
        }

        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onEnded();
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STREAM_AD_END);
            }
        } else {
            if (trackingController != null)
                trackingController.doTvbPlayerVideoTracking("video end");
            if (imaManager != null) {
                imaManager.contentComplete();
            }
            if (imaManager == null || (imaManager != null && !imaManager.hasPostRoll())) {
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_COMPLETION);
                }
            }
            YouboraManager.getInstance(currentlyAssociatedActivity).onCompletion((MediaPlayer) player.getBasePlayer());
        }
    }

    @Override
    public void onError(AdaptivePlayer player, int what, int extra, int errorCode) {
        System.err.println("onError" + "what:" + what + " extra:" + extra + " errorCode:" + errorCode);

        isPressPause = false;

        if (this.player != null) {
            this.player.release();
        }

        if (imaManager != null && isPlayingInstreamAd) {
            imaManager.getAdPlayerCallback().onError();

            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR, String.valueOf(errorCode), videoUrl);
            }
        } else {
            if (trackingController != null)
                trackingController.doTvbPlayerVideoTracking("video end");
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(errorCode), videoUrl);
            }
            YouboraManager.getInstance(currentlyAssociatedActivity).onError((MediaPlayer) player.getBasePlayer(), what, extra);
            YouboraManager.getInstance(currentlyAssociatedActivity).stopMonitor();

        }
    }

    @Override
    public void onCodedError(AdaptivePlayer player, int what, int extra) {
        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(what), videoUrl);
        }
    }

    @Override
    public void onDRMError(AdaptivePlayer player, int what, int extra) {
        if (trackingController != null)
            trackingController.doTvbPlayerVideoTracking("video end");
        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
            lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(extra), videoUrl);
        }
    }

    @Override
    public void onSeekStart(AdaptivePlayer player) {
        loadingProgressBar(true);
    }

    @Override
    public void onSeekComplete(AdaptivePlayer player) {
        loadingProgressBar(false);
        if (isPressPause) {
            if (player != null) {
                if (lifeCycleListener != null) {
                    if (!isPlayingInstreamAd) {
                        lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_PLAY);
                    }
                }
                isPressPause = false;
            }
        }
    }

    /**
     * Hides every overlay before an ad. On STB captions are only hidden; other devices clear them.
     */
    public void hideAllController() {
        if (subtitleUIController != null) {
            if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                subtitleUIController.clearCaptionString();
            } else {
                subtitleUIController.hideCaptionString();
            }
        }
        if (playerController != null) {
            playerController.disableUI();
        }
        if (settingUIController != null) {
            settingUIController.hide();
        }
        if (chapterUIController != null) {
            chapterUIController.hide();
        }
        if (nextEpisodeUIController != null) {
            nextEpisodeUIController.hide();
        }
        if (watemarkUIController != null) {
            watemarkUIController.hide();
        }
    }

    /**
     * Moves the shared player to an ad. The U-shape, key-up ad, IMA timeout and overlays are
     * removed first. The content position is saved in startTime only while content plays, so
     * back-to-back ads keep the original resume point. Focus is required; the ad then plays from 0
     * without DRM, subtitles or store path, and TimeLogManager pauses.
     */
    private void gotoPlayAd(final String url) {
        Log.e(TAG, "loadAd()");
        if (isShowUshape) {
            hideUshape();
        }
        hideKeyUp();

        if (imaVastHandler != null) {
            imaVastHandler.removeMessages(0);
        }

        if (getPlayer() != null && getPlayer().isInPlaybackState()) {
            if (playerController != null) {
                if (!isLive) {
                    playerController.removeSeekMessage();
                }
            }
        }

        if (watemarkUIController != null) {
            watemarkUIController.pauseWaterMark();
        }

        hideAllController();
        loadingProgressBar(true);

        if (player != null && !isPlayingInstreamAd) {
            startTime = player.getPosition();
            Log.e(TAG, "loadAd() startTime" + startTime);
        }

        if (mAm == null) {
            Log.e(TAG, "the AudioManager is null, so return");
            return;
        }

        // request focus
        if (!requestFocus()) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR, String.valueOf(10005), videoUrl);
            }
            return;
        }

        if (lifeCycleListener != null) {
            // report instream ad
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STREAM_AD_START, isPreRoll, mAdType);
        }

        YouboraManager mYouboraManager = YouboraManager.getInstance(currentlyAssociatedActivity);
        mYouboraManager.pauseHandler();
        mYouboraManager.ignoringAdHandler();

        if (this.player != null) {
            // start instream ad
            isPlayingInstreamAd = true;
            needRemoveAdUIContainerWorkaround = false;
            mYouboraManager.setPlayingInstreamAdStatus(true);
            this.player.setDuration(0);
            this.player.setStartTime(0);
            this.player.toggleDrmType(VideoPlayerFactory.DrmType.PLAIN);
            this.player.setVideoPath(url);
            this.player.setSubtitle(null);
            this.player.setStorePath(null);
            this.player.playVideo();
        }
        TimeLogManager.getInstance().pause();
    }

    @Override
    public void loadAd(final String url) {
        Log.d(TAG, "loadAd isPreRoll:" + isPreRoll + " isEpgMode:" + isEpgMode);

        if ((VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) && isEpgMode) {
            if (imaManager != null) {
                imaManager.getAdPlayerCallback().onEnded();
            }
            isPreRoll = false;
            return;
        }

        if (isShowTcomm) {
            return;
        }

        hasF7ForQRcode = false;
        hasShowedForQRCode = false;

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getView().findViewById(R.id.skip_ad_layout) != null) {
            isShowBanner = false;
            getView().findViewById(R.id.skip_ad_layout).setVisibility(View.GONE);

            if (getAdQrContainer() != null
                    && getAdQrContainer().findViewById(R.id.banner_skip_ad_layout) != null) {
                getAdQrContainer().findViewById(R.id.banner_skip_ad_layout).setVisibility(View.GONE);
            }
        }

        if (lifeCycleListener != null) {
            // URLUtil.guessFileName takes the name from the URL's last path segment, so a URL
            // ending in /ad1.mp4 gives ad1.mp4.
            assetPath = URLUtil.guessFileName(url, null, null);
            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.REACH_REPORT_INSTREAM_ADS,
                    assetPath, isPreRoll);
        }

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {

            AdDownloadManager.GetAdCallback callback = new AdDownloadManager.GetAdCallback() {

                @Override
                public void onAdDownloadError(AdDownloadManager.AdError error) {
                    if (imaManager != null && isPlayingInstreamAd) {
                        // Download errors are reported only while an ad is active, and the URL is
                        // played anyway. NETWORK_ERROR gives newCode 1, so "12303" + "1" parses to
                        // 123031; a null error keeps 12303.
                        int code = 12303;
                        if (error != null) {
                            int newCode = 0;
                            if (error == AdDownloadManager.AdError.AD_FILE_DELETED) {
                                newCode = 0;
                            }
                            else if (error == AdDownloadManager.AdError.NETWORK_ERROR) {
                                newCode = 1;
                            }
                            else if (error == AdDownloadManager.AdError.NO_AD_AVAILABLE) {
                                newCode = 2;
                            }
                            else if (error == AdDownloadManager.AdError.GENERAL_ERROR) {
                                newCode = 3;
                            }

                            // the reason digit is appended to the base code
                            code = Integer.parseInt(code + "" + newCode);
                        }

                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_ERROR);
                            lifeCycleListener.onTvbPlayerError(PlayerStatus.IN_STRRAM_AD_ERROR,
                                    String.valueOf(code), videoUrl);
                        }
                    }

                    gotoPlayAd(url);

                }

                @Override
                public void onAdDownloadComplete(String path) {
                    Log.d(TAG, "onAdDownloadComplete" + path);

                    if (!TextUtils.isEmpty(path)) {
                        gotoPlayAd(path);
                    } else {
                        gotoPlayAd(url);
                    }

                }
            };

            AdDownloadManager.getInstance().getAd(currentlyAssociatedActivity.getApplicationContext(), url, callback);

        } else {
            gotoPlayAd(url);
        }
    }

    @Override
    public void playAd() {
        Log.e(TAG, "playAd()");

        if (imaManager != null && imaManager.getAdPlayerCallback() != null) {
            imaManager.getAdPlayerCallback().onPlay();
            imaManager.getAdPlayerCallback().onResume();
        }

        if (isShowTcomm) {
            if (imaManager != null) {
                imaManager.getAdPlayerCallback().onError();

            }
        }
    }

    @Override
    public void pauseAd() {
        Log.e(TAG, "pauseAd()");
        if (this.player != null) {
            this.player.pause();
        }

        if (imaManager != null && imaManager.getAdPlayerCallback() != null) {
            imaManager.getAdPlayerCallback().onPause();
        }
    }

    @Override
    public void stopAd() {
        Log.e(TAG, "stopAd()");
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getView().findViewById(R.id.skip_ad_layout) != null) {
            getView().findViewById(R.id.skip_ad_layout).setVisibility(View.GONE);
        }

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
                && getView() != null
                && getAdQrContainer() != null
                && getAdQrContainer().findViewById(R.id.banner_skip_ad_layout) != null
                && !isChannelInfoForCurrentControlFragment()) {
            getAdQrContainer().findViewById(R.id.banner_skip_ad_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishedVideoAd() {
        Log.e(TAG, "onFinishedVideoAd()");

        isPlayingInstreamAd = false;
        if (!isLive) {
            if (imaManager != null && imaManager.hasPostRoll()) {
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_COMPLETION);
                }
            }
        }
    }

    @Override
    public void onVideoAdFetchSuccess() {
        Log.e(TAG, "onVideoAdFetchSuccess()");
    }

    @Override
    public void onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError e) {
        Log.e(TAG, "onVideoAdFetchFailure()");

        if (player != null && !isPlayingInstreamAd) {
            startTime = player.getPosition();
        }

        if (imaVastHandler != null) {
            imaVastHandler.removeMessages(0);
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.IN_STRRAM_AD_SET_COMPLETED);
        }

        if (isPlayingInstreamAd && currentlyAssociatedActivity != null) {
            YouboraManager.getInstance(currentlyAssociatedActivity).ignoredAdHandler();
            YouboraManager.getInstance(currentlyAssociatedActivity).resumeHandler();
        }

        isPlayingInstreamAd = false;
        if (isPreRoll) {
            isPreRoll = false;
        }
        playMainVideo();
        showKeyUp();
    }

    @Override
    public int getPlayerDuration() {
        if (isPause && isPlayingInstreamAd) {
            return 60;
        }
        if (this.player == null) {
            return 0;
        }
        return this.player.getDuration();
    }

    @Override
    public int getPlayerCurrentPosition() {
        if (isPause && isPlayingInstreamAd) {
            return 10;
        }
        if (this.player == null) {
            return 0;
        }
        return this.player.getPosition();
    }

    @Override
    public int getAdDuration() {
        if (isPause && isPlayingInstreamAd) {
            return 60;
        }
        if (this.player == null || !isPlayingInstreamAd) {
            return 0;
        }
        return this.player.getDuration();
    }

    @Override
    public int getAdCurrentPosition() {
        if (isPause && isPlayingInstreamAd) {
            return 10;
        }
        if (this.player == null || !isPlayingInstreamAd) {
            return 0;
        }
        return this.player.getPosition();
    }

    @Override
    public int getPosition() {
        if (this.player == null) {
            return 0;
        }
        return this.player.getPosition();
    }

    /**
     * Displays the U-shape when called from onShowAd. A disabled status only records the refusal.
     * During an ad or T-commerce nothing shows, though in NON_SCTE the slot is marked done and its
     * start cleared. Otherwise the flags reset, the video is resized around the ad on the main
     * thread, TimeLogManager pauses and the hide is scheduled after the display time.
     */
    private void showUshape() {
        Log.d("Ads", "showUshape mUshapeDisplayerStatus" + mUshapeDisplayerStatus + " isPlayingInstreamAd:" + isPlayingInstreamAd);
        if (DisplayStatus.USHAPE_DISABLE == mUshapeDisplayerStatus) {
            isDisableShowUshape = true;
            return;
        }
        if (isPlayingInstreamAd || isShowTcomm) {
            if (TimeLogManager.TimeLogMode.NON_SCTE == mLiveAdUshapeMode) {
                TimeLogManager.getInstance().showAded();
                mLiveAdUwallStartTime = -1;
            }
            return;
        }
        TimeLogManager.getInstance().showAding();
        isShowUshape = true;
        hasF7ForQRcode = false;
        hasShowedForQRCode = false;
        needRemoveOKForUwallWorkaround = false;
        TVBAdManager.getInstance(currentlyAssociatedActivity).setShapeShowStatus(isShowUshape);
        // The posted body dismisses a showing key-up ad, resizes the player and reports the show
        // with ids parsed from the scan-track URL; a URL that fails to parse leaves the ids empty.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String orderId = "";
                String creativeId = "";
                String advertiserId = "";
                if (mUshapeAd != null) {
                    if (lifeCycleListener != null) {
                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_SHOW, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                    }
                    if (mKeyUpAd != null) {
                        if (TVBKeyUpManager.getInstance(currentlyAssociatedActivity).isShowing()) {
                            TVBKeyUpManager.getInstance(currentlyAssociatedActivity).dismissAd(adPlaceHolder, mKeyUpAd);
                        }
                    }
                    Log.d("Ads", "showUshape changePlayerSize");
                    TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSize(mVideoRendererView, adPlaceHolder, mUshapeAd, true);
                    try {
                        String url = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();
                        Uri uri = Uri.parse(url);
                        orderId = uri.getQueryParameter("orderId");
                        advertiserId = uri.getQueryParameter("advertiserId");
                        creativeId = uri.getQueryParameter("creativeId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mUshapeAd != null && mUshapeAd.getImage("Image") != null) {
                        NativeAd.Image image = mUshapeAd.getImage("Image");
                        if (image != null) {
                            String imageUrl = image.getUri().toString();
                            assetPath = imageUrl;
                            if (lifeCycleListener != null) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.REACH_REPORT_SHAPE, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType, creativeId, orderId, advertiserId);
                            }
                        }
                    } else if (mUshapeAd != null && !TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                        String imageUrl = mUshapeAd.getText("ImageURL").toString();
                        assetPath = imageUrl;
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.REACH_REPORT_SHAPE, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType, creativeId, orderId, advertiserId);
                        }
                    }
                }
            }
        });
        TimeLogManager.getInstance().pause();
        mLastLshapeShowTime = System.currentTimeMillis();
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            mLastUshapeShowTimeWorkaround = System.currentTimeMillis();
        }
        mHandler.removeCallbacks(ushapeHideRunnable);
        // A display time of 0, with no bundle value and no Duration text, hides the U-shape on the
        // next handler turn.
        mHandler.postDelayed(ushapeHideRunnable, mLiveAdDisplayTime);
    }

    private void hideUshape() {
        hideUshape(false);
    }


    /**
     * keepVideo true dismisses the ad without restoring the player size and fires HIDED directly;
     * T-commerce uses it. false restores the size through changePlayerSize. With no ad held, HIDED
     * is fired directly. Either way TimeLogManager resumes and the show state clears.
     */
    private void hideUshape(final boolean keepVideo) {
        if (!isOCB && currentlyAssociatedActivity != null && !currentlyAssociatedActivity.isFinishing()) {
            currentlyAssociatedActivity.isDestroyed();
        }

        mHandler.removeCallbacks(ushapeHideRunnable);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();

                    if (mUshapeAd != null) {
                        if (keepVideo) {
                            TVBAdManager.getInstance(currentlyAssociatedActivity).dismissAd(mVideoRendererView, adPlaceHolder, mUshapeAd);
                            if (mAdUIStatusCallback != null) {
                                mAdUIStatusCallback.onAdUIStatus(TVBAdManager.AdUIStatus.HIDED);
                            }
                        } else {

                            TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSize(mVideoRendererView, adPlaceHolder, mUshapeAd, false);
                        }
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_HIDE, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                        }
                        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                            if (playerController != null) {
                                playerController.enableUI();
                            }
                        }
                    } else {
                        if (mAdUIStatusCallback != null) {
                            mAdUIStatusCallback.onAdUIStatus(TVBAdManager.AdUIStatus.HIDED);
                        }
                    }
                    TimeLogManager.getInstance().resume();
                    TimeLogManager.getInstance().showAded();

                    isShowUshape = false;
                    mLastLshapeShowTime = -1;
                    mLiveAdRemainingTime = -1;
                    mLiveAdUwallStartTime = -1;
                    TVBAdManager.getInstance(currentlyAssociatedActivity).setShapeShowStatus(isShowUshape);

                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Opens T-commerce for the in-stream ad or the shown U-shape. Ids, site, SKUs, category and
     * asset come from the ad's parameters or from TVBAdManager, then a service intent goes to the
     * T-commerce package and TCOMM_SHOW is reported. When neither source applies, the intent
     * carries empty values.
     */
    private void showTcomm() {
        isShowTcomm = true;
        String bossId = boss_id;

        String orderId = "";
        String advertiserId = "";
        String creativeId = "";
        int category = 0;
        String assetPath = "";
        String adProgrammeId = "";
        String site = "";
        String sku = "";
        if (subtitleUIController != null) {
            subtitleUIController.setTcomm(true);
        }

        if (isPlayingInstreamAd) {
            mTcommFrom = "instreamAd";
            callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(), imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());

            TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
            if (imaManager.getTvbMobileVideoAdAgent().getCustParam() != null) {
                adProgrammeId = imaManager.getTvbMobileVideoAdAgent().getCustParam().get("programmeId");
            }

            // The video is resized for T-commerce here, and the hide broadcast calls the same
            // method with false.
            TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSizeForJ(mVideoRendererView, adPlaceHolder, null, true);
            HashMap<String, String> adParameters = info.getAdParameters();

            site = adParameters.get("tsite");
            // SKUs arrive HTML-escaped: "a&amp;b" becomes "a&b" and is later split into ["a",
            // "b"].
            sku = TextUtils.isEmpty(adParameters.get("tsku")) ? "" : adParameters.get("tsku").replace("&amp;", "&");
            try {
                // An absent or non-numeric tcat is logged and leaves category 0.
                category = Integer.parseInt(adParameters.get("tcat"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            creativeId = info.getCreativeId();
            orderId = info.getOrderId();
            advertiserId = info.getAdvertiserId();
            assetPath = info.getAssetPath();
        } else if (isShowUshape) {
            mTcommFrom = "instreamAdUWall";
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUshapeAd != null) {
                        mUshapeAd.performClick("ClickthroughImage");
                    }
                }
            });


            if (lifeCycleListener != null && mUshapeAd != null) {
                if (mUshapeAd.getImage("Image") != null) {
                    NativeAd.Image image = mUshapeAd.getImage("Image");

                    if (image != null) {
                        String imageUrl = image.getUri().toString();

                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                    }
                } else if (!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                    String imageUrl = mUshapeAd.getText("ImageURL").toString();
                    if (lifeCycleListener != null) {
                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                    }
                }
            }

            // The U-shape is hidden with keepVideo true, so its resize is not undone and HIDED
            // fires at once.
            hideUshape(true);



            String url = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();

            Uri uri = Uri.parse(url);
            orderId = uri.getQueryParameter("orderId");
            advertiserId = uri.getQueryParameter("advertiserId");
            creativeId = uri.getQueryParameter("creativeId");


            site = TVBAdManager.getInstance(currentlyAssociatedActivity).getSite();
            sku = TVBAdManager.getInstance(currentlyAssociatedActivity).getSku();
            category= TVBAdManager.getInstance(currentlyAssociatedActivity).getCat();
            assetPath= TVBAdManager.getInstance(currentlyAssociatedActivity).getImage();
            if (TVBAdManager.getInstance(currentlyAssociatedActivity).getBundle() != null) {
                adProgrammeId = TVBAdManager.getInstance(currentlyAssociatedActivity).getBundle().getString("programmeId");
            }

        }

        // Hand the purchase request over to the T-commerce service
        Intent intent = new Intent("com.cydara.stb.mytvsuper.tcommerce.server.action.OKBUY");

        intent.setPackage("com.cydara.stb.mytvsuper.tcommerce");
        intent.putExtra("site", site);
        intent.putExtra("cid", bossId);
        intent.putExtra("categoryId", category);
        intent.putExtra("skus", sku.split("&"));
        intent.putExtra("displayImage", false);

        intent.putExtra("deviceId", device_id);
        intent.putExtra("muid", bossId);
        try {
            mRDID = SniperManager.getDPID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("rdid", mRDID);
        intent.putExtra("videoId", videoId);
        intent.putExtra("adOrderId", orderId);
        intent.putExtra("adCreativeId", creativeId);
        intent.putExtra("source", "player");
        // For live, the ad's programme id is sent when present, otherwise "x"; VOD sends
        // programmeId.
        String pgmId = "x";
        if (isLive) {
            if (!TextUtils.isEmpty(adProgrammeId)) {
                pgmId = adProgrammeId;
            }
        } else {
            pgmId = programmeId;
        }

        intent.putExtra("pgmId", pgmId);
        currentlyAssociatedActivity.startService(intent);

        if (lifeCycleListener != null) {

            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.TCOMM_SHOW, mTcommFrom, creativeId, orderId, advertiserId, assetPath, site, category, sku);
        }

    }

	/**
	 * Shows a QR for the current target. A visible U-shape with a scan URL is clicked, reported
	 * and hidden, and the call returns; the QR then opens from the HIDED callback through
	 * showQRCode(true). Otherwise the posted body takes the URL from the U-shape (when called with
	 * true), the in-stream ad, or the banner, in that order.
	 */
	private void showQRCode(boolean isUShape) {

		this.isUshape=false;
		this.isQrCode=true;

		if (currentlyAssociatedActivity != null && isShowUshape
				&& this.mUshapeShowed
				&& TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mUshapeAd != null) {
						mUshapeAd.performClick("ClickthroughImage");
					}
				}
			});
			this.isUshape=true;
			if(lifeCycleListener != null && mUshapeAd != null){
				if(mUshapeAd.getImage("Image")!=null){
					NativeAd.Image img = mUshapeAd.getImage("Image");
					if(img != null){
						String url =  img.getUri().toString();
						lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK,url,TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
					}
				}else if(!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))){
					String url =  mUshapeAd.getText("ImageURL").toString();
					if(lifeCycleListener != null){
						lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK,url,TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
					}
				}
			}
			this.hideUshape();
		}

		if(this.isUshape){
			return;
		}

		if(isUShape){
			this.isUshape=true;
		}

		mHandler.post(new Runnable() {

			public void run() {

				try{

					lock.lock();

					// The previous controller is destroyed and hidden but reused; a new one is
					// created only when the field is null.
					if (mQrCodeUIController != null) {
						mQrCodeUIController.onDestroy();
						mQrCodeUIController.hide();
					}

					if (mQrCodeUIController == null) {
						mQrCodeUIController = new QRCodeUIController(currentlyAssociatedActivity);
					}
					mQrCodeUIController.setViewEventListener(NativePlayerFragment.this);
					mQrCodeUIController.setShortenUrl(mShortenUrl);
					mQrCodeUIController.setQRCodeSMSApiUrl(mQRCodeSMSApiUrl);
					mQrCodeUIController.setVerifiedMobileNumber(mVerifiedMobileNumber);
					mQrCodeUIController.setRdid(mRDID);
					mQrCodeUIController.setEcid(mECID);

					mQrCodeUIController.setDeviceId(device_id);
					mQrCodeUIController.setUserToken(memberToken);

					String url = "";
					String sms_url="";

					if (isUshape
							&& TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {

						mQrCodeUIController.setControllerHeight(false);
						url = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();

						Uri scanUrl = Uri.parse(url);

						String orderId = scanUrl.getQueryParameter("orderId");
						String advertiserId = scanUrl.getQueryParameter("advertiserId");
						String creativeId = scanUrl.getQueryParameter("creativeId");

						mQrCodeUIController.setCreativeId(creativeId);
						mQrCodeUIController.setOrderId(orderId);
						mQrCodeUIController.setAdvertiserId(advertiserId);
						mQrCodeUIController.setIsOKBuy(TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OKBUY);
						mQrCodeUIController.setType("instreamAdUWall");

						// The SMS URL is the scan URL with qrScanFrom replaced by smsLandFrom.
						sms_url = url.replace("qrScanFrom","smsLandFrom");

					} else if (isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
						TVBMobileVideoAdAgent.Info tvbAdInfo = imaManager.getTvbMobileVideoAdAgent().getInfo();
						String baseUrl = mInStreamQRUrl;

						try {
							mQrCodeUIController.setTag(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
							mQrCodeUIController.setCreativeId(tvbAdInfo.getCreativeId());
							mQrCodeUIController.setOrderId(tvbAdInfo.getOrderId());
							mQrCodeUIController.setAdvertiserId(tvbAdInfo.getAdvertiserId());
							mQrCodeUIController.setIsOKBuy(tvbAdInfo.getType() == TVBMobileVideoAdAgent.Info.Type.OKBUY);
							mQrCodeUIController.setType("instreamAd");

							url = baseUrl
									.replace("[[bossId]]", TextUtils.isEmpty(boss_id) ? "" : boss_id)
									.replace("[[deviceId]]", TextUtils.isEmpty(device_id) ? "" : device_id)
									.replace("[[rdid]]", mRDID)
									.replace("[[ecid]]", mECID)
									.replace("[[actionKey]]", "qrScanFrom")
									.replace("[[orderId]]", tvbAdInfo.getOrderId())
									.replace("[[advertiserId]]", tvbAdInfo.getAdvertiserId())
									.replace("[[vastAdId]]", tvbAdInfo.getVastAdId())
									.replace("[[creativeId]]", tvbAdInfo.getCreativeId())
									.replace("[[assetPath]]", URLEncoder.encode(TextUtils.isEmpty(tvbAdInfo.getAssetPath()) ? "" : tvbAdInfo.getAssetPath(), "utf-8"))
									.replace("[[destUrl]]", URLEncoder.encode(TextUtils.isEmpty(tvbAdInfo.getDestUrl()) ? "" : tvbAdInfo.getDestUrl(), "utf-8"));

							//check ok buy or not
							if(tvbAdInfo != null && tvbAdInfo.getType() == TVBMobileVideoAdAgent.Info.Type.OKBUY){
								url = url.replace("[[actionValue]]","stbokbuyinstream");
								url = url.replace("STBInstream","stbokbuyinstream");
							}else{
								url = url.replace("[[actionValue]]","STBInstream");
							}
							sms_url = url.replace("qrScanFrom","smsLandFrom");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// A skippable ad gets the taller controller layout.
						if (imaManager.isSkippable()) {
							mQrCodeUIController.setControllerHeight(true);
						} else {
							mQrCodeUIController.setControllerHeight(false);
						}

					} else if (isShowBanner) {
						TVBAdManager manager = null;
						if (currentlyAssociatedActivity != null) {
							manager = TVBAdManager.getInstance(currentlyAssociatedActivity);
						}
						if (manager != null && manager.mBannerInfo != null) {
							mQrCodeUIController.setTag(manager.mBannerInfo.getScanUrl());
							mQrCodeUIController.setControllerHeight(false);

							mQrCodeUIController.setCreativeId(manager.mBannerInfo.getCreativeId());
							mQrCodeUIController.setOrderId(manager.mBannerInfo.getOrderId());
							mQrCodeUIController.setAdvertiserId(manager.mBannerInfo.getAdvertiserId());
							mQrCodeUIController.setIsOKBuy(manager.mBannerInfo.isOKBuy());
							// The banner type is "swbar" when the banner belongs to the current
							// control fragment and "conbar" otherwise.
							mQrCodeUIController.setType(isChannelInfoForCurrentControlFragment() ? "swbar" : "conbar");

							url = manager.mBannerInfo.getScanUrl();
							sms_url = url.replace("qrScanFrom","smsLandFrom");
						}
					}

					Log.d(TAG, "scanUrl:" + url);
					// An empty URL means no target had one, so QRCODE_HIDE is reported instead of
					// showing anything.
					if (!TextUtils.isEmpty(url)) {
						mQrCodeUIController.setSMSUrl(sms_url);
						ViewGroup container = null;
						try {
							// The container is found by resource name in the activity's layout
							// rather than the fragment's view, and is emptied so it holds only
							// this QR.
							String packageName = currentlyAssociatedActivity.getPackageName();
							int id = currentlyAssociatedActivity.getResources().getIdentifier("adQrContainer", "id",
									packageName);

							container = (ViewGroup) currentlyAssociatedActivity.findViewById(id);

							if (container != null) {
								container.removeAllViews();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (isShowBanner) {
							mQrCodeUIController.displayQRCode(container, url);
						} else {
							try {
								mQrCodeUIController.displayQRCode(container, url);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						mHandler.removeCallbacks(qrcodeHideRunnable);
						// The limit is in seconds, so 30 schedules the hide after 30000 ms; 0
						// leaves no timer.
						if (mQRCodeExceedTime > 0) {
							mHandler.postDelayed(qrcodeHideRunnable, mQRCodeExceedTime * 1000);
						}
					} else {
						if (lifeCycleListener != null) {
							lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_HIDE);
						}
					}
				}
				finally {
					lock.unlock();
				}


			}
		});
	}

	/**
	 * Closing the QR of the current ad or banner marks it as seen. The dismissal and the
	 * QRCODE_EXCEED or QRCODE_HIDE report, carrying the VOD position or 0 for live, are posted.
	 * Then an ad whose QR was not seen gets its learn-more hint back; otherwise, while not paused,
	 * onVideoAdsSkip runs when imaManager.IsSkiped() holds, or a banner's hint is rebuilt, its
	 * bubble hidden once seen.
	 */
	private synchronized void hideQRCode(final boolean isQrcodeExceed) {
		Log.d(TAG, "hideQRCode");
		mHandler.removeCallbacks(qrcodeHideRunnable);
		if (isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null
				&& mQrCodeUIController != null && mQrCodeUIController.getTag() != null
				&& mQrCodeUIController.getTag().equals(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl())) {
			hasShowedForQRCode = true;
		} else if (isShowBanner && TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo != null
				&& mQrCodeUIController != null && mQrCodeUIController.getTag() != null
				&& mQrCodeUIController.getTag().equals(TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getScanUrl())) {
			hasShowedForQRCode = true;
		}

		if (currentlyAssociatedActivity != null && mQrCodeUIController != null) {
			mHandler.post(new Runnable() {

				public void run() {
					if (mQrCodeUIController != null) {
						mQrCodeUIController.dismissQRCode();
						mQrCodeUIController.onDestroy();
						mQrCodeUIController.hide();
					}
					long time = 0;
					if (player != null && !isLive) {
						time = player.getPosition();
					}
					TvbPlayerLifeCycleListener listener = lifeCycleListener;
					if (listener != null) {
						if (isQrcodeExceed) {
							listener.onTvbPlayerAction(VideoPlayerAction.QRCODE_EXCEED, time);
						} else {
							listener.onTvbPlayerAction(VideoPlayerAction.QRCODE_HIDE, time);
						}
					}
				}
			});
		}

		if (currentlyAssociatedActivity != null && isPlayingInstreamAd && !hasShowedForQRCode) {

			Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);

			if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {

				imaManager.getTvbMobileVideoAdAgent().showLearnMore();
			}

		}
		else if(currentlyAssociatedActivity != null && isPlayingInstreamAd && !isPause){
			Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
			if (imaManager != null && imaManager.IsSkiped() && imaManager.getTvbMobileVideoAdAgent() != null) {
				onVideoAdsSkip();
			}
		}
		else if (currentlyAssociatedActivity != null && isShowBanner && TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo != null
				&& !isPause && !TextUtils.isEmpty(TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getScanUrl())) {

			ViewGroup container = getAdQrContainer();
			View learnMoreContainer = container != null ? container.findViewById(R.id.banner_skip_ad_layout) : null;
			// When the hint was removed and the banner belongs to the current control fragment,
			// the hint is inflated again.
			if (learnMoreContainer == null && isChannelInfoForCurrentControlFragment()) {
				if (container != null) {
					container.removeAllViews();
					View rootView = LayoutInflater.from(currentlyAssociatedActivity).inflate(R.layout.skip_ad_layout,
							null, false);
					rootView.setId(R.id.banner_skip_ad_layout);
					container.addView(rootView);

					learnMoreContainer = rootView;
				}
			}

			if (learnMoreContainer != null) {
				learnMoreContainer.setVisibility(View.VISIBLE);
				View bubbleView = learnMoreContainer.findViewById(R.id.learn_more_container);
				if (bubbleView != null) {
					TextView title1 = (TextView) learnMoreContainer.findViewById(R.id.learn_more_title1);
					TextView title2 = (TextView) learnMoreContainer.findViewById(R.id.learn_more_title2);
					title1.setText(getResources().getString(R.string.learn_more_press));
					title2.setText(getResources().getString(R.string.learn_more_msg));
					if (hasShowedForQRCode) {
						bubbleView.setVisibility(View.GONE);
					} else {
						bubbleView.setVisibility(View.VISIBLE);
					}
				}

				View skipContainer = learnMoreContainer.findViewById(R.id.skip_ad_container);
				if (skipContainer != null) {
					skipContainer.setVisibility(View.VISIBLE);
					ImageView skipIcon = (ImageView) skipContainer.findViewById(R.id.skip_ad_icon);
					skipIcon.setImageDrawable(getResources().getDrawable(R.drawable.back_icon));
				}

				View adContainer = learnMoreContainer.findViewById(R.id.ad_container);
				if (adContainer != null) {
					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) adContainer
							.getLayoutParams();
					params.bottomMargin = 40;
					adContainer.setLayoutParams(params);
				}
			}
		}
	}

    /**
     * Opens the one-click-buy panel for the U-shape or an OCB in-stream ad, in the same way as
     * showQRCode. A visible OCB U-shape is clicked and hidden, and the panel opens later from
     * HIDED through showOCB(true). The posted body rebuilds the controller, sets the endpoints and
     * ids, and displays only when a scan URL was built; otherwise the controller is discarded.
     */
    private void showOCB(boolean bIsUshape) {
        isUshape = false;
        isOCB = true;
        if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed) {
            if (TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB
                    && TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUshapeAd != null) {
                            mUshapeAd.performClick("ClickthroughImage");
                        }
                    }
                });
                isUshape = true;

                if (lifeCycleListener != null && mUshapeAd != null) {
                    if (mUshapeAd.getImage("Image") != null) {
                        NativeAd.Image image = mUshapeAd.getImage("Image");
                        if (image != null) {
                            String imageUrl = image.getUri().toString();
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                        }
                    } else {
                        if (!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                            String imageUrl = mUshapeAd.getText("ImageURL").toString();
                            if (lifeCycleListener != null) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                            }
                        }
                    } // end if-else
                }// end if lifeCycleListener != null ...

                hideUshape();
            }
        }
        Log.d(TAG, "showOCB mOneClickBuyUIController isUshape" + isUshape);
        if (isUshape) {
            return;
        }
        if (bIsUshape && !isUshape) {
            isUshape = true;
        }

        mHandler.post(new Runnable() {
            public void run() {
                if (mOneClickBuyUIController != null) {
                    mOneClickBuyUIController.onDestroy();
                    mOneClickBuyUIController.closeProductInfoPage();
                }
                ViewGroup viewGroup = null;
                try {
                    int containerId = currentlyAssociatedActivity.getResources().getIdentifier("adQrContainer", "id", currentlyAssociatedActivity.getPackageName());
                    viewGroup = (ViewGroup) currentlyAssociatedActivity.findViewById(containerId);
                    if (viewGroup != null) {
                        viewGroup.removeAllViews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mOneClickBuyUIController == null) {
                    mOneClickBuyUIController = new OneClickBuyUIController(currentlyAssociatedActivity);
                    mOneClickBuyUIController.setAdPlaceHolder(viewGroup);
                }

                mOneClickBuyUIController.setViewEventListener(NativePlayerFragment.this);

                String scanUrl = "";
                String advertiserId = "";
                String orderId = "";
                String creativeId = "";
                String sms_api_url = "";
                String remote_app_api_url = "";

                String OCBFeedURL = "";

                // Only the host of the SMS API URL is used: both endpoints are https on that host,
                // each with its fixed path appended.
                if (mQRCodeSMSApiUrl != null) {
                    if (!TextUtils.isEmpty(mQRCodeSMSApiUrl)) {
                        Uri uri = Uri.parse(mQRCodeSMSApiUrl);
                        sms_api_url = "https://" + uri.getHost() + "/frontend/customer/one_click_buy_sms";
                        remote_app_api_url = "https://" + uri.getHost() + "/frontend/customer/one_click_buy_url";
                    }
                }
                mOneClickBuyUIController.setSMSApiUrl(sms_api_url);
                mOneClickBuyUIController.setRemoteAppApiUrl(remote_app_api_url);

                mOneClickBuyUIController.setVerifiedMobileNumber(mVerifiedMobileNumber);


                String rdid = mRDID;
                mOneClickBuyUIController.setRdid(rdid);

                mOneClickBuyUIController.setEcid(mECID);
                mOneClickBuyUIController.setDeviceId(device_id);
                mOneClickBuyUIController.setUserToken(memberToken);


                if (isUshape &&
                        TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB
                        && TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
                    scanUrl = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();

                    Uri uri = Uri.parse(scanUrl);
                    orderId = uri.getQueryParameter("orderId");
                    advertiserId = uri.getQueryParameter("advertiserId");
                    creativeId = uri.getQueryParameter("creativeId");

                    mOneClickBuyUIController.setCreativeId(creativeId);
                    mOneClickBuyUIController.setOrderId(orderId);
                    mOneClickBuyUIController.setAdvertiserId(advertiserId);
                    OCBFeedURL = TVBAdManager.getInstance(currentlyAssociatedActivity).getOneClickBuyFeedURL();


                } else if (isPlayingInstreamAd && imaManager != null
                        && imaManager.getTvbMobileVideoAdAgent() != null
                        && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                        && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() == TVBMobileVideoAdAgent.Info.Type.OCB) {
                    TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
                    String qrUrl = mInStreamQRUrl;
                    try {
                        mOneClickBuyUIController.setTag(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
                        mOneClickBuyUIController.setCreativeId(info.getCreativeId());
                        mOneClickBuyUIController.setOrderId(info.getOrderId());
                        mOneClickBuyUIController.setAdvertiserId(info.getAdvertiserId());

                        // Fills the in-stream QR template. Only assetPath and destUrl are
                        // URL-encoded in UTF-8, with null or empty values becoming "", as do the
                        // boss and device ids. The other values go in raw and must be non-null,
                        // because String.replace throws NullPointerException on a null
                        // replacement and the catch below handles only the encoding exception.
                        scanUrl = qrUrl
                                .replace("[[bossId]]", TextUtils.isEmpty(boss_id) ? "" : boss_id)
                                .replace("[[deviceId]]", TextUtils.isEmpty(device_id) ? "" : device_id)
                                .replace("[[rdid]]", rdid)
                                .replace("[[ecid]]", mECID)
                                .replace("[[actionKey]]", "qrScanFrom")
                                .replace("[[orderId]]", info.getOrderId())
                                .replace("[[advertiserId]]", info.getAdvertiserId())
                                .replace("[[vastAdId]]", info.getVastAdId())
                                .replace("[[creativeId]]", info.getCreativeId())
                                .replace("[[assetPath]]", URLEncoder.encode(TextUtils.isEmpty(info.getAssetPath()) ? "" : info.getAssetPath(), "utf-8"))
                                .replace("[[destUrl]]", URLEncoder.encode(TextUtils.isEmpty(info.getDestUrl()) ? "" : info.getDestUrl(), "utf-8"));


                        // The OCB feed is the ad's destination URL for in-stream ads, and
                        // TVBAdManager's OCB feed for the U-shape.
                        OCBFeedURL = info.getDestUrl();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


                Log.d(TAG, "scanUrl:" + scanUrl);

                // Before display, the ad is paused or playing content is toggled to pause, and
                // captions are hidden; HIDE_OCB undoes this.
                if (!TextUtils.isEmpty(scanUrl)) {
                    if (isPlayingInstreamAd) {
                        pauseAd();
                    } else {
                        if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                            if (playerController != null) {
                                playerController.playorpause();
                            }

                        }
                    }

                    if (subtitleUIController != null) {
                        subtitleUIController.hideCaptionString();
                    }

                    mOneClickBuyUIController.setAssetPath(assetPath);
                    mOneClickBuyUIController.setScanUrl(scanUrl);
                    mOneClickBuyUIController.display(OCBFeedURL);

                } else {
                    if (mOneClickBuyUIController != null) {
                        mOneClickBuyUIController.onDestroy();
                        mOneClickBuyUIController = null;
                    }
                }

            }// end run()
        });// end post()
    }// end showOCB()

    /**
     * Loads the key-up ad with fixed parameters. A null first result triggers one reload; after
     * that the result, even null, replaces and destroys the previous ad, and showKeyUp runs.
     */
    private void loadKeyUp() {
        TVBKeyUpManager.getInstance(currentlyAssociatedActivity).loadAd(false, "", "x", "x",
                new TVBKeyUpManager.Callback() {
            @Override
            public void onAdStartLoad() {
                if (lifeCycleListener != null) {
                    lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.KEY_UP_START_LOAD);
                }
            }

            @Override
            public void onAdReady(NativeCustomTemplateAd ad) {
                if (ad == null && !hasReLoadKeyUp) {
                    hasReLoadKeyUp = true;
                    loadKeyUp();

                } else {
                    if (mKeyUpAd != null) {
                        TVBAdManager.getInstance(getContext()).destroyMethod(mKeyUpAd);
                        mKeyUpAd = null;
                    }

                    mKeyUpAd = ad;
                    showKeyUp();
                }
            }

            @Override
            public void onAdClick() {

            }
        });
    }
    /**
     * Shows the key-up ad on the main thread, only outside ads, and only when no U-shape is
     * showing or TVBAdManager reports its ad as displaying.
     */
    private void showKeyUp() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    if (mKeyUpAd != null && !isPlayingInstreamAd) {
                        if (!isShowUshape ||
                                (TVBAdManager.getInstance(currentlyAssociatedActivity).isADDisplaying)) {
                            TVBKeyUpManager.getInstance(currentlyAssociatedActivity).displayAd(adPlaceHolder, mKeyUpAd);
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        });
    }// end showKeyUp()


    /**
     * Dismisses the key-up ad on the main thread when TVBKeyUpManager reports it showing.
     */
    private void hideKeyUp() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mKeyUpAd != null) {
                    if (TVBKeyUpManager.getInstance(currentlyAssociatedActivity).isShowing()) {
                        TVBKeyUpManager.getInstance(currentlyAssociatedActivity).dismissAd(adPlaceHolder, mKeyUpAd);
                    }
                }
            }
        });
    }

    /**
     * Shows the watermark and hides it 15000 ms later. A call while it is shown does nothing, so
     * the progress tick's two-second windows do not restart the timer.
     */
    private void showWatermark(){
        if (watemarkUIController == null ) {
            return;
        }
        if( watemarkUIController != null && watemarkUIController.isShow() ) {

            return;
        }
        if( watemarkUIController != null) {
            watemarkUIController.show();
        }
        if( watermarkDisplayHandler != null){
            watermarkDisplayHandler.removeMessages(0);
            watermarkDisplayHandler.sendEmptyMessageDelayed(0,15000);
        }

    }// end showWatermark()



    /**
     * Requests the screen orientation from the sensor. A change under 45 degrees from the last
     * accepted angle is ignored, and a difference above 270 counts as a wrap near 0, so going from
     * 350 to 10 (difference 340) is ignored. Angles 45..135 give reverse landscape, 136..225
     * reverse portrait, 226..315 landscape, and the rest portrait.
     */
    private final void startOrientationListener() {

        mOrientationListener = new OrientationEventListener(currentlyAssociatedActivity, SensorManager.SENSOR_DELAY_NORMAL) {

            int lastPos = 0;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {// 手机平放时，检测不到有效的角度
                    return;
                }

                if (Math.abs(lastPos - orientation) < 45 || Math.abs(lastPos - orientation) > 270) return;

                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                isLand = false;
                if (isInRange(orientation, 90)) {
                    requestedOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    isLand = true;
                } else if (isInRange(orientation, 180)) {
                    requestedOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    isLand = false;
                } else if (isInRange(orientation, 270)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    isLand = true;
                }
                lastPos = orientation;
                currentlyAssociatedActivity.setRequestedOrientation(requestedOrientation);

            }

        };
        mOrientationListener.enable();
    }// end startOrientationListener()


    /**
     * True when the angle lies within 45 degrees of value, inclusive. 135 is in range of both 90
     * and 180, and the caller's order gives it to 90.
     */
    private boolean isInRange(final int orientation, int value) {
        return Math.abs(value - orientation) <= 45;
    }// end isInRange()

	/*
	 * Builds the heart beat task
	 */
	private TimerTask getHeartBeatTask() {
		return new TimerTask() {

			@Override
			public void run() {
				Log.e(TAG, "VideoHeartBeatHelper.run(): Send heart beat");
				MediaAPI.requestVideoHeartBeat(new MediaAPI.VideoHeartBeatListener() {

					@Override
					public void onReceiveHeartBeat(MediaAPI.HeartBeatStatus status) {
						Log.e(TAG, "VideoHeartBeatHelper.onReceiveHeartBeat(): status = " + status.name());
						boolean needStopPlaying = false;
						if (status == MediaAPI.HeartBeatStatus.KICK_OUT) {
							needStopPlaying = true;
							if (lifeCycleListener != null) {
								lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.HEART_BEAT_KICK_OUT);
							}
						} else if (status == MediaAPI.HeartBeatStatus.USAGE_EXCEED_LIMIT) {
							needStopPlaying = true;
							if (lifeCycleListener != null) {
								lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.HEART_BEAT_USAGE_EXCEED_LIMIT);
							}
						}
						if (needStopPlaying) mHandler.post(() -> {
							// The answer comes on a network thread, so the teardown is posted to the main
							// thread. It releases the player and ad manager first, then hides the
							// renderer and detaches every overlay from playerContainer.
							if (player != null)
								player.release();
							if(imaManager!=null){
								imaManager.destory();
								imaManager = null;
							}
							if (mVideoRendererView != null)
								mVideoRendererView.setVisibility(View.GONE);
							if (watemarkUIController != null)
								watemarkUIController.destoryWaterMark();
							if (subtitleUIController != null && playerContainer != null)
								playerContainer.removeView(subtitleUIController.getContainerView());
							if (playerController != null && playerContainer != null)
								playerContainer.removeView(playerController.getContainerView());
							if (settingUIController != null && playerContainer != null)
								playerContainer.removeView(settingUIController.getContainerView());
							if (chapterUIController != null && playerContainer != null)
								playerContainer.removeView(chapterUIController.getContainerView());
							if (nextEpisodeUIController != null && playerContainer != null)
								playerContainer.removeView(nextEpisodeUIController.getContainerView());
							if (watemarkUIController != null && playerContainer != null)
								playerContainer.removeView(watemarkUIController.getContainerView());
							if (playerGesture != null && playerContainer != null)
								playerContainer.removeView(playerGesture);
							if (mQrCodeUIController != null && playerContainer != null) {
								playerContainer.removeView(mQrCodeUIController.getContainerView());
							}
							if (mQrCodeUIController != null && mQrCodeUIController.getContainerView() != null) {
								try {
									ViewParent parent = mQrCodeUIController.getContainerView().getParent();
									if (parent != null && parent instanceof ViewGroup) {
										((ViewGroup) parent).removeView(mQrCodeUIController.getContainerView());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							watemarkUIController = null;
							nextEpisodeUIController = null;
							playerGesture = null;
							// Stop heart beat timer
							if (heartBeatTimer != null) {
								Log.e(TAG, "updateVideo(): cancel heart beat task");
								try {
									heartBeatTimer.cancel();
									heartBeatTimer.purge();
									heartBeatTimer = null;
								} catch (Exception e) {
									heartBeatTimer = null;
								}
							}
						});
					}
				}, memberToken, uuid, HEART_BEAT_INTERVAL);
			}
		};
	}

	/**
	 * Asks for lasting music focus; any result other than AUDIOFOCUS_REQUEST_GRANTED counts as
	 * failure.
	 */
	private boolean requestFocus() {
		int result = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		Log.e(TAG, "requestFocus" + result);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return true;
		else
			return false;
	}
	/************************************
	 * Override Methods
	 ************************************/
	@Override
	public void onVideoResume() {

	}

	@Override
	public void changeQuality(String quality, String videoUrl, HashMap<String, String> cookies) {
		// The stream's cookies go with every request of the new stream.
		if (player != null) player.setHeaders(cookies);
		changeQuality(quality, videoUrl);
	}

	@Override
	public int getVolume() {
		return 100;
	}

	@Override
	public String getCurrentAudioLanguage() {
		if (player != null)
			return player.getCurrentAudioLanguage();
		else
			return null;
	}

	@Override
	public String getCurrentSubtitleLanguage() {
		if (player != null)
			return player.getCurrentSubtitleLanguage();
		else
			return null;
	}

	@Override
	public List<String> getAudioLanguage() {
		if (player != null)
			return player.getAudioLanguage();
		else
			return null;
	}

	@Override
	public List<String> getSubtitleLanguage() {
		if (player != null)
			return player.getSubtitleLanguage();
		else
			return null;
	}


	@Override
	public void onVideoStart() {

	}

	@Override
	public void onVideoAdsDataSendingRequest() {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_DATA_REQUEST);
	}

	@Override
	public void onVideoAdsDataResponese(boolean isSuccess) {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_DATA_RESPONSE, isSuccess);
	}

	@Override
	public void onVideoAdsEventResponse(boolean isSuccess, int contentType, int adsCount, int index, double duration, String errorMessage) {
		if (trackingController != null)
			trackingController.doTvbInStreamAdTracking(VideoPlayerTrackingType.IN_STREAM_ADS_EVENT_RESPONSE, isSuccess, contentType, adsCount, index, duration);

		String orderId = "";
		String advertiserId = "";
		String creativeId = "";
		try{
			if(imaManager!=null && imaManager.getTvbMobileVideoAdAgent()!=null && imaManager.getTvbMobileVideoAdAgent().getInfo()!=null){
				TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
				orderId = info.getOrderId();
				advertiserId = info.getAdvertiserId();
				creativeId = info.getCreativeId();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(lifeCycleListener != null){
			lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.INSTREAM_ADS_RESPONSE,isSuccess,contentType,adsCount,index,duration,errorMessage,creativeId,orderId,advertiserId);
		}
	}

	@Override
	public void onVideoAdsError(int errorCode) {

	}

	@Override
	public void onVideoAdsSkip() {
		if (lifeCycleListener != null)
			lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SHOW_ADS_SKIP_UI);

		if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
			if (getView() != null && getView().findViewById(R.id.skip_ad_layout) != null) {
				Log.d(TAG, "Build.MODEL" + Build.MODEL);
				getView().findViewById(R.id.skip_ad_layout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.skip_ad_container).setVisibility(View.VISIBLE);
				((ImageView) getView().findViewById(R.id.skip_ad_icon)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon));
				getView().findViewById(R.id.learn_more_container).setBackground(null);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getView().findViewById(R.id.learn_more_container).getLayoutParams();
				layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				getView().findViewById(R.id.learn_more_container).setLayoutParams(layoutParams);
				((LinearLayout) getView().findViewById(R.id.learn_more_container)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				getView().findViewById(R.id.learn_more_container).setPadding(40, 0, 0, 0);
				getView().findViewById(R.id.ad_container).setBackground(getResources().getDrawable(R.drawable.skip_ad_bg02));
				getView().findViewById(R.id.skip_ad_container).setPadding(40, 0, 0, 0);
				getView().findViewById(R.id.skip_ad_container).post(new Runnable() {

					@Override
					public void run() {
						if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("A12")) {
						}
					}
				});
			}
		}
	}

	@Override
	public void onPreViewStarted(AdaptivePlayer mediaPlayer, long elapsedTime) {

	}

	@Override
	public void onPreViewStopped(AdaptivePlayer mediaPlayer, long elapsedTime) {

	}

	@Override
	public void onSeekError(AdaptivePlayer player) {

	}


	@Override
	public AdaptivePlayer getPlayer() {
		return player;
	}

	@Override
	public ViewController getController() {
		// Null before the controls are created and after they are released.
		if (playerController != null) {
			return playerController;
		} else {
			return null;
		}
	}


	@Override
	public <E extends ViewController.ViewEvent> void setViewVisibility(E view, int visibility) {

	}
	
	/**
	 * Call to update time and set loop function
	 */
	protected static class CalMainVideoTime extends AsyncTask<String, Integer, Object> {
		/**
		 * Last published position in ms; for VOD the loop runs only while this stays below the
		 * duration snapshot.
		 */
		int playbacktime = 0;
		/**
		 * Duration snapshot taken once in onPreExecute. It stays 0 when there is no player, and
		 * then the loop does not run for VOD.
		 */
		int mDuration = 0;
		/**
		 * Counts progress updates for the ten-update analytics report.
		 */
		int count = 0;
		private WeakReference<NativePlayerFragment> mFragmentRef;

		public CalMainVideoTime(NativePlayerFragment fragment) {
			mFragmentRef = new WeakReference<NativePlayerFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			NativePlayerFragment fragment = mFragmentRef.get();
			if(fragment == null)
				return;
			if (fragment.player != null) {
				mDuration = fragment.getPlayerDuration();
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				NativePlayerFragment fragment = mFragmentRef.get();
				while (fragment.player != null && fragment.player.isInPlaybackState() & (playbacktime < mDuration || fragment.isLive) & !fragment.isPlayingInstreamAd) {
					try {
						if(fragment.player.isPlaying()){
							if(playbacktime > fragment.player.getPosition()){
								Log.e(TAG, "live error = playbacktime " + playbacktime + " getPosition" + fragment.player.getPosition());
							}
							playbacktime = fragment.player.getPosition();
							this.publishProgress(playbacktime);
						}
						if(isCancelled()){
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				NativePlayerFragment fragment = mFragmentRef.get();
				if(fragment == null)
					return;
				if (fragment.player == null || values == null)
					return;
				int currentPosition = values[0];

				// Every tenth update, about every ten seconds, reports SEEKBAR_MOVMENT_DETECTED:
				// count climbs 0 to 9, and the update that finds 9 fires and resets it. Live sends
				// the stream date time, VOD the position.
				if (count == 9) {
					if (fragment.lifeCycleListener != null)
						fragment.lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.SEEKBAR_MOVMENT_DETECTED, fragment.isLive ? fragment.player.getCurrentDateTime() : currentPosition);
					count = 0;
				} else {
					count++;
				}

				Log.e(TAG, "onProgressUpdate(): currentPosition = " + currentPosition);

				// A share moment pauses at the snapshot duration and reports SHARING_END; once
				// paused, the loop publishes nothing more.
				if (fragment.isShareMoment && currentPosition >= mDuration) {
					if (fragment.player != null) {
						fragment.player.pause();
						fragment.lifeCycleListener.onTvbPlayerChangeStatus(BaseVideoPlayerFragment.PlayerStatus.SHARING_END);
					}
				}
				// Within the last 10 s the next-episode button shows once: a duration of 1200000
				// and a position of 1191000 leave 9000 ≤ 10000. Seeking back out of that range
				// hides it again, and share moments never show it.
				if (mDuration - currentPosition <= 10 * 1000) {
					if (fragment.nextEpisodeUIController != null && !fragment.shownNextEpisode && !fragment.isShareMoment) {
						Log.e(TAG, "show next episode button");
						fragment.shownNextEpisode = true;
						fragment.nextEpisodeUIController.show();
					}
				} else if (fragment.nextEpisodeUIController != null && fragment.shownNextEpisode) {
					Log.e(TAG, "hide next episode button");
					fragment.shownNextEpisode = false;
					fragment.nextEpisodeUIController.hide();
				}
				// Set WaterMark
				if (fragment.isLive) {
					if (fragment.mCurrentTimeMillis == 0) {
						fragment.mCurrentTimeMillis = System.currentTimeMillis();
					}
					if (fragment.mCurrentTimeMillis != -1 && (System.currentTimeMillis() - fragment.mCurrentTimeMillis) >= fragment.watemark_interval) {
						fragment.mCurrentTimeMillis = -1;
						fragment.showWatermark();
					}
				} else {
					// VOD: the watermark shows at 60–61 s and again near half the duration plus
					// the random offset. A duration of 1800000 and an offset of -4000 give 896000
					// ms, so it shows while the position reads 896 or 897 whole seconds; the
					// two-second window lets a one-second tick land in it.
					fragment.secondWatermarkDisplayTime = mDuration / 2 + fragment.milliSecWatermark;
					if (currentPosition / 1000 >= 60 && currentPosition / 1000 <= 61) {
						Log.e(TAG, "onProgressUpdate(): currentPosition == 60 * 1000");
						fragment.showWatermark();
					} else if (currentPosition / 1000 >= fragment.secondWatermarkDisplayTime / 1000 && currentPosition / 1000 <= (fragment.secondWatermarkDisplayTime + 1000) / 1000) {
						Log.e(TAG, "onProgressUpdate(): currentPosition == secondWatermarkDisplayTime");
						fragment.showWatermark();
					}
				}
				
				try {
					/*
					 * Workaround for U wall: once the U shape ad time has passed, resize the player
					 */
					if (fragment.mLastUshapeShowTimeWorkaround > 0 && System.currentTimeMillis() >= (fragment.mLastUshapeShowTimeWorkaround + fragment.mLiveAdDisplayTime + 5000) && fragment.mVideoRendererView != null) {
						if (fragment.mVideoRendererView.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									TVBAdManager.getInstance(fragment.currentlyAssociatedActivity).changePlayerSizeWorkround(fragment.mVideoRendererView, fragment.adPlaceHolder, fragment.mUshapeAd);
								}
							});
						}
						fragment.mLastUshapeShowTimeWorkaround = -1;
					}
					/*
					 * Workaround for U wall: remove the U shape LearnMore layout
					 */
					if (!fragment.isShowUshape && fragment.mVideoRendererView != null && fragment.mVideoRendererView.findViewById(R.id.uwall_learnmore_layout) != null) {
						Log.d(TAG, "needRemoveOKForUwallWorkaround:" + fragment.needRemoveOKForUwallWorkaround);
						if (fragment.needRemoveOKForUwallWorkaround) {
							View view = fragment.mVideoRendererView.findViewById(R.id.uwall_learnmore_layout);
							if (view != null) {
								Log.d(TAG, "needRemoveOKForUwallWorkaround remove view uwall_learnmore_layout");
								fragment.mVideoRendererView.removeView(view);
							}
							fragment.needRemoveOKForUwallWorkaround = false;
						} else {
							fragment.needRemoveOKForUwallWorkaround = true;
						}
					}
					// Same two-tick removal for ad UI left in adUiContainer while no ad plays; the
					// first tick only arms the flag, about one second before removal.
					if (fragment.adUiContainer != null && !fragment.isPlayingInstreamAd && fragment.adUiContainer.getChildCount() > 0) {//If ad ui container still has child views while ads are not playing, remove them
						Log.d(TAG, "needRemoveAdUIContainerWorkaround:" + fragment.needRemoveAdUIContainerWorkaround);
						if (fragment.needRemoveAdUIContainerWorkaround) {
							Log.d(TAG, "needRemoveAdUIContainerWorkaround removeAllViews");
							fragment.adUiContainer.removeAllViews();
							fragment.needRemoveAdUIContainerWorkaround = false;
						} else {
							fragment.needRemoveAdUIContainerWorkaround = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			System.err.println("CalMainVideoTime:::onPostExecute");
		}

	}
	

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event == null) {
			return true;
		}
		if (playerGesture != null && playerGesture.isGestureIcon()) {
			return true;
		}

		// Detect Gesture if live video is not currently selected
		if (getPlayer() != null && getPlayer().isInPlaybackState() && !isLive && !isPlayingInstreamAd) {
			// Not show bar, then detect gesture
			if (playerController==null || (playerController!=null && !playerController.isShowing())) {
				// Detect Gesture
				if (playerGesture != null && playerGesture.touch(v, event)) {
					return true;
				}
			}
		}

		if (settingUIController != null && settingUIController.isShowing()) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && getPlayer() != null && getPlayer().isInPlaybackState()) {
			if (playerController != null) {
				if (playerController.isShowing())
					playerController.hide();
				else
					playerController.show();
			}
		}
		return true;
	}
}// end class
