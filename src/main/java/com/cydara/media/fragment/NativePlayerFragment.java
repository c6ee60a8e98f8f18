package com.cydara.media.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

/**
 * Video player fragment that runs instream ads through IMAManager before and during the main
 * video, reacts to audio focus, and on set-top boxes (STB) takes remote-control and t-commerce
 * broadcasts. Create it through newInstance so the lifecycle and tracking listeners are set before
 * it is attached.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
    /**
     * Milliseconds to wait for the IMA VAST response before the main video starts without ads.
     */
    public final static int IMA_TIME_OUT = 5000;
    /**
     * Heartbeat period in milliseconds: 5 * 60 * 1000 = 300000, i.e. every five minutes.
     */
    public static final int HEART_BEAT_INTERVAL = 5 * 60 * 1000;
    public static final int WATEMARK_DEFAULT_INTERVAL = 15 * 60 * 1000;
    /**
     * Static, so all instances share one Handler. removeCallbacks on it still removes only this
     * instance's runnables, because each instance has its own runnable objects.
     */
    public static final Handler mHandler = new Handler();
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    private VideoPlayerFactory.DrmType drmType;
    private FrameLayout adPlaceHolder;
    private FrameLayout adUiContainer;
    private FrameLayout playerContainer;
    private AdaptivePlayer player;
    private ProgressBar loadingProgressBar = null;
    private String videoUrl = null;
    private String adTag = null;
    private String imaPpid = null;
    private boolean enableOMID = false;
    private String videoPath = null;
    private String videoId = "x";
    private String programmeId = "x";
    private String quality;
    private String subtitle;
    private String dubbing;
    private int startTime = 0;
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
    private String conviva_assetName = null;
    private String conviva_playerName = null;
    private String conviva_viewerId = null;
    private String conviva_customer_key = null;
    private HashMap<String, String> conviva_tags = null;
    private String youbora_assetName = null;
    private String youbora_playerName = null;
    private String youbora_viewerId = null;
    private String youbora_customer_key = null;
    private HashMap<String, String> youbora_tags = null;
    private boolean isLive;
    private boolean isDrm;
    private boolean isMps = false;
    private boolean isShareMoment = false;
    private boolean shareEnable;
    private boolean isFromPush = false;
    private boolean is_ttml = false;
    private int hls_version;
    private ArrayList<Integer> breakPointList = null;
    private ArrayList<Integer> adrollSequenceList = null;
    private ArrayList<? extends Parcelable> chapterMarkList = null;
    private ArrayList<AdBundle> adBundles = null;
    private JSONArray audioChannel = null;
    private int[] ushapeInterval = null;
    private ArrayList<AdEventPoint> ushapeVodBreakPointList = null;
    private ArrayList<AdEventPoint> mPresetUwallAdEventPoints = null;
    private ArrayList<AdEventPoint> mPresetRollAdEventPoints = null;
    private HashMap<AdNature, AdBundle> adBundleMap = null;
    private IMAManager imaManager = null;
    /**
     * Starts true, so the fragment begins in the ad phase. Until this is cleared, no heartbeat is
     * scheduled in onResume and no main-video status is reported to the lifecycle listener.
     */
    private boolean isPlayingInstreamAd = true;
    private int adSectionPassed = 0;
    private int currentAdSection = 0;
    private long mLiveAdDisplayTime = -1;
    private long mLastLshapeShowTime = -1;
    private long mLiveAdRemainingTime = -1;
    private AdNature mAdType = AdNature.InStreamAd;
    private long mLiveAdUwallStartTime = -1;
    private String mShortenUrl = null;
    private long mQRCodeExceedTime = 0;
    private String mQRCodeSMSApiUrl = "";
    private String mVerifiedMobileNumber = "";
    private String mInStreamQRUrl = "";
    private String mRDID = "";
    private String mECID = "";
    private boolean isPressF7 = false;
    private boolean hasShowedForQRCode = false;
    private boolean hasF7ForQRcode = false;
    private boolean isShowBanner = false;
    private boolean isDisableShowUshape = false;
    private boolean isShowUshape = false;
    private boolean isShowTcomm = false;
    private String mTcommFrom = "instreamAd";
    private boolean mUshapeShowed = false;
    private boolean hasReLoadKeyUp = false;
    private DisplayStatus mUshapeDisplayerStatus = DisplayStatus.USHAPE_ENABLE;
    private boolean isEpgMode = false;
    private boolean isFrist = false;
    private boolean isPreRoll = true;
    private boolean isLand = false;
    private NextEpisodeUIController nextEpisodeUIController;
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
    private CalMainVideoTime mCalMainVideoTime;
    private boolean watermarkEnable = false;
    private boolean heartbeatEnable = false;
    private boolean enableConviva = false;
    private boolean testConviva = false;
    private boolean enableYoubora = false;
    private boolean testYoubora = false;
    private boolean isCallinBackground = false;
    /**
     * Hides the watermark and records the hide time in mCurrentTimeMillis.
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
     * Message 0 is the IMA timeout. The ad manager is torn down and the ad and preroll flags are
     * cleared before playMainVideo, so playback continues with no ads and is not treated as an ad
     * phase.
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
    private TimeLogManager.TimeLogMode mLiveAdMode;
    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
    private NativeCustomTemplateAd mUshapeAd;
    private NativeCustomTemplateAd mKeyUpAd;
    private ChapterUIController chapterUIController;
    private WatermarkUIController watemarkUIController;
    private SubtitleUIController subtitleUIController;
    private SettingUIController settingUIController;
    private NetworkConnectUIController networkConnectUIController;
    private STBPlayerUIController playerController;
    private QRCodeUIController mQrCodeUIController;
    private int milliSecWatermark = 0;
    private int secondWatermarkDisplayTime = 0;
    private Timer heartBeatTimer = null;
    private long mCurrentTimeMillis = 0l;
    private int watemark_interval = 0;
    private String title = null;
    private boolean isSoftWare = false;
    private boolean isPause = false;
    private boolean isPressPause = false;
    private boolean isEnd = false;
    private long mLastClickF7Time = -1;
    private PlayerGesture playerGesture;
    private final BroadcastReceiver mRemoteToPlayerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(BaseMediaSupportFragment.TAG, "RemoteToPlayerReceiver" + intent);
            remoteToPlayer(intent);
        }
    };
    /**
     * Runs when the t-commerce overlay is dismissed. It clears the tcomm state, gives the player
     * back its size without the overlay, and reports TCOMM_HIDE with the source that opened it.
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
    private boolean needRemoveAdUIContainerWorkaround = false;
    private boolean needRemoveOKForUwallWorkaround = false;
    private Lock lock = new ReentrantLock();
    private long mLastUshapeShowTimeWorkaround = -1;
    /**
     * HIDED means the U-shape ad has closed. On STB, a one-click-buy or QR code view that was
     * queued while the U-shape was on screen is shown now. One-click-buy wins if both are queued,
     * and each flag is cleared once shown so it appears only once. Any other status marks the
     * U-shape as on screen.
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
    Runnable ushapeHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUshape();
        }
    };
    private boolean isUshape = false;
    private boolean isQrCode = false;
    Runnable qrcodeHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideQRCode(true);
        }
    };
    private boolean isOCB = false;
    private String assetPath = "";
    /**
     * Pauses on transient or permanent focus loss and resumes on regain. The listener hears
     * main-video pause and play only when no instream ad is playing.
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
                // isCallinBackground is set in onPause. The first focus gain after the fragment
                // went to the background therefore does not resume playback. The flag is then
                // cleared, so a later gain will resume.
                if (player != null && player.isInPlaybackState() && !isCallinBackground) {
                    player.resume();
                }
                if (isCallinBackground) {
                    isCallinBackground = false;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.e(BaseMediaSupportFragment.TAG, "AUDIOFOCUS_LOSS");
                // On permanent loss the focus request is abandoned, so no AUDIOFOCUS_GAIN follows
                // unless focus is requested again.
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
        // The receivers are registered only on STB with an activity present. A failed registration
        // is logged and does not stop attachment.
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
            // Youbora is told to play only when it has an active session, not while it is idle.
            if (YouboraManager.getInstance(currentlyAssociatedActivity).getVideoState() != YouboraManager.VideoState.IDLE) {
                YouboraManager.getInstance(currentlyAssociatedActivity).playHandler();
            }
        }
        TimeLogManager.getInstance().resume();
        // The network controller is created lazily and registered on every resume. onPause
        // unregisters it, so register and unregister calls stay paired.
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
            // The timer is created only when none exists, so repeated resumes never stack
            // heartbeat tasks. It is a daemon timer whose first beat runs immediately and then
            // every HEART_BEAT_INTERVAL.
            if (heartBeatTimer == null) {
                heartBeatTimer = new Timer(true);
                heartBeatTimer.schedule(getHeartBeatTask(), 0, HEART_BEAT_INTERVAL);
            }

        }
        // super.onResume runs last, after the player state above is restored.
        super.onResume();
    }

    @Override
    public void onPause() {

        isPause = true;
        // Makes the next AUDIOFOCUS_GAIN skip the automatic resume. See afChangeListener.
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
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            // Pending auto-hide runnables are removed before hiding directly, so they cannot fire
            // after the fragment is paused.
            if (mHandler != null && ushapeHideRunnable != null) {
                mHandler.removeCallbacks(ushapeHideRunnable);
            }
            if (mHandler != null && qrcodeHideRunnable != null) {
                mHandler.removeCallbacks(qrcodeHideRunnable);
            }
            // These flags are cleared before hiding, so a later HIDED status callback finds no
            // one-click-buy or QR code view queued to show.
            isQrCode = false;
            isOCB = false;
            hideUshape();
            hideQRCode(false);
        }
        // On STB the time log is stopped outright. Elsewhere it is only paused, and onResume
        // resumes it.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            TimeLogManager.getInstance().stop();
        } else {
            TimeLogManager.getInstance().pause();
        }
        if (mVideoRendererView != null) {
            mVideoRendererView.setVisibility(View.GONE);
        }
        // A cancelled java.util.Timer cannot take new tasks, so the field is set to null on every
        // path. That lets onResume create a fresh timer.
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
        // The redirect task is cancelled and may be interrupted. It is set to null on every path
        // so that a stale task is not reused.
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
        // The IMA session ends and is destroyed when the fragment stops. The field is set to null,
        // so any later ad playback needs a new manager.
        if (imaManager != null) {
            imaManager.onEnd();
            imaManager.destory(true);
            imaManager = null;
        }
        super.onStop();
    }

}
