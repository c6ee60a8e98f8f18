package com.cydara.media.fragment;

import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.player.mediaplayer.NativePlayer;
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
import com.cydara.mediaplayer.R;
import com.cydara.timelogmanager.TimeLogManager;
import com.cydara.timelogmanager.info.AdEventPoint;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that plays video through a NativePlayer, runs IMA instream ads, schedules live U-shape
 * ads through the TimeLogManager singleton and stacks the STB UI controllers over the video
 * surface.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {

    /**
     * Static, so one Handler is shared by every instance. It binds to the Looper of the thread
     * that first loads this class, and loadingProgressBar posts through it.
     */
    public static final Handler mHandler = new Handler();

    private ProgressBar loadingProgressBar = null;

    private VideoRenderer mVideoRendererView;
    private QRCodeUIController mQrCodeUIController;

    private AudioManager mAm;

    //播放器
    private AdaptivePlayer player;
    private TimeLogManager.TimeLogMode mLiveAdMode;
    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;

    private String videoUrl = null;
    private String adTag = null;
    private String imaPpid = null;
    private boolean enableOMID = false;
    private String videoPath = null;
    private int startTime = 0;
    private int duration = 0;
    private String subtitles = null;
    private String vmx_env = null;
    private String audio_language = null;
    private String subtitle_language = null;
    private boolean isLive = false;
    private boolean is_ttml = false;
    private ArrayList<AdEventPoint> ushapeVodBreakPointList = null; //非直播广告的插广告点
    private ArrayList<AdEventPoint> mPresetUwallAdEventPoints = null;//直播u墙广告点
    private ArrayList<AdEventPoint> mPresetRollAdEventPoints = null;//roll插广告点
    private HashMap<AdNature, AdBundle> adBundleMap = null;

    private IMAManager imaManager = null; // 广告
    private boolean isPlayingInstreamAd = true; // 当前是否在播放 instream广告

    //直播广告相关
    private NativeCustomTemplateAd mUshapeAd; // 直播广告
    private long mLiveAdDisplayTime = -1;//直播广告显示时间
    private AdNature mAdType = AdNature.InStreamAd;
    private long mLiveAdUwallStartTime = -1;//U墙广告开始时间

    //STB UI
    private STBPlayerUIController playerController;
    private PlayerGesture playerGesture;
    private ChapterUIController chapterUIController;
    private SubtitleUIController subtitleUIController;
    private SettingUIController settingUIController;
    private NextEpisodeUIController nextEpisodeUIController;
    private WatermarkUIController watemarkUIController;
    private NetworkConnectUIController networkConnectUIController;

    private boolean isShowTcomm = false;
    private FrameLayout adUiContainer;
    private boolean isEpgMode = false;

    private boolean isFrist = false;
    private int hls_version;
    private String memberToken = null;//Member token

    private boolean isSoftWare = false;
    private VideoPlayerFactory.DrmType drmType;
    private boolean isPressPause = false;
    private boolean isEnd = false;

    private boolean isQrCode = false;

    /**
     * Listener, time provider and modes go to the TimeLogManager singleton. Modes are set before
     * start(), and break points or intervals are set after it.
     */
    private void initLiveAd() {

        //直播广告初始化
        TimeLogManager.getInstance().setTimeLogListener(new TimeLogManager.TimeLogListener() {
            @Override
            public void onLoadAd(long time, long startTime, TimeLogManager.UwallType type, String adUnit, String templateId, String ppid, HashMap<String, String> custParams, HashMap<String, String> flashSyncParams) {

                if (isShowTcomm) {
                    return;
                }
                // The U-wall type only chooses which AdBundle initializes TVBAdManager. A null
                // type or a missing bundle skips the init, but the ad is still loaded below.
                if (type != null) {
                    if (type.equals(TimeLogManager.UwallType.SCTE)) {

                        // adBundleMap must be non-null before TimeLogManager fires onLoadAd,
                        // because containsKey is called on it without a check.
                        if (adBundleMap.containsKey(AdNature.Uwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.Uwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                            }
                        }
                    } else if (type.equals(TimeLogManager.UwallType.PRESET)) {

                        if (adBundleMap.containsKey(AdNature.PresetUwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.PresetUwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                            }
                        }
                    } else if (type.equals(TimeLogManager.UwallType.FLASHSYNC)) {

                        if (adBundleMap.containsKey(AdNature.FlashSyncUwall)) {
                            AdBundle adBundle = adBundleMap.get(AdNature.FlashSyncUwall);
                            if (adBundle != null && currentlyAssociatedActivity != null) {
                                TVBAdManager.getInstance(currentlyAssociatedActivity).initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForFlashSyncUwallAd(flashSyncParams));
                            }
                        }
                    }
                }

                // The start time is recorded even when no bundle was initialized.
                mLiveAdUwallStartTime = startTime;

                // The load uses the adUnit, templateId and ppid passed in by TimeLogManager, not
                // the ones from the bundle.
                TVBAdManager.getInstance(currentlyAssociatedActivity).loadAd(false, adUnit, templateId, ppid, custParams, new TVBAdManager.Callback() {

                    @Override
                    public void onAdStartLoad() {
                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_START_LOAD);
                        }
                    }

                    @Override
                    public void onAdReady(NativeCustomTemplateAd ad) {

                        // Before the new ad is kept, the previous one is released. Its image
                        // drawable's callback is cleared and the ad is destroyed, so at most one
                        // U-shape ad is held.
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

                        // The default is USHAPE on STB and LSHAPE on other devices. A "Type" text
                        // of "Inverted-L-Shape" overrides this on any device.
                        TVBAdManager.AdType ushape = TVBAdManager.AdType.USHAPE;
                        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
                            ushape = TVBAdManager.AdType.LSHAPE;
                        }
                        mUshapeAd = ad;
                        if (mUshapeAd != null) {
                            String duration = (String) mUshapeAd.getText("Duration");
                            if (!TextUtils.isEmpty(duration)) {
                                // Duration text is in seconds and is stored in ms. For example,
                                // "15" becomes 15000. Non-numeric text throws
                                // NumberFormatException. Empty text keeps the previous display
                                // time.
                                mLiveAdDisplayTime = Long.parseLong(duration) * 1000;
                            }


                            if (!TextUtils.isEmpty(ad.getText("Type"))
                                    && ad.getText("Type").equals("Inverted-L-Shape")) {
                                ushape = TVBAdManager.AdType.INVERTED_LSHAPE;
                            }
                        }
                        // TimeLogManager is told the load finished before USHAPE_LOADED is
                        // reported.
                        TimeLogManager.getInstance().loadAded();

                        if (lifeCycleListener != null) {
                            lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_LOADED, ushape);
                        }
                    }

                    @Override
                    public void onAdClick() {
                        if (lifeCycleListener != null && mUshapeAd != null) {


                            // The click URL prefers the Image asset URI and falls back to the
                            // "ImageURL" text. If neither exists, no click is reported.
                            if (mUshapeAd.getImage("Image") != null) {
                                NativeAd.Image i = mUshapeAd.getImage("Image");
                                if (i != null) {
                                    String url = i.getUri().toString();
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
                // The QR-code flag is cleared before the U-shape is shown.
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

        TimeLogManager.getInstance().setVideoTimeProvider(new TimeLogManager.VideoTimeProvider() {
            @Override
            public long getVideoTime() {

                // For live streams this is the stream's date-time; for VOD it is the playback
                // position. It is -1 while there is no player.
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
                // Always false, so this provider never allows live ads.
                return false;
            }
        });

        TimeLogManager.getInstance().setUshapeMode(mLiveAdUshapeMode);
        TimeLogManager.getInstance().setLiveAdMode(mLiveAdMode);

        TimeLogManager.getInstance().start(currentlyAssociatedActivity, "");

        // VOD U-shape mode uses the break-point list. Every other mode uses the preset U-wall
        // intervals.
        if (mLiveAdUshapeMode == TimeLogManager.TimeLogMode.VOD) {
            TimeLogManager.getInstance().setBreakPointList(ushapeVodBreakPointList);
        }else {
            TimeLogManager.getInstance().setInterval(mPresetUwallAdEventPoints);
        }
        // Roll-ad intervals are only given in NON_SCTE mode.
        if (mLiveAdMode == TimeLogManager.TimeLogMode.NON_SCTE) {
            TimeLogManager.getInstance().setLiveAdInterval(mPresetRollAdEventPoints);
        }

    }

    /**
     * Needs getView() to be non-null, so call it only after the fragment's view exists.
     */
    private void initIMA() {
        imaManager = new IMAManager(currentlyAssociatedActivity);
        imaManager.setAdPlayerControl(this);
        imaManager.setAdUiContainer(adUiContainer);

        View skipView = getView().findViewById(R.id_2.skip_ad_layout);
        imaManager.setSkipAdTitle(skipView);
        imaManager.setAdSite("app.mytv.dev.tvb");
        imaManager.setPpid(imaPpid);
        imaManager.setEnableOMID(enableOMID);
    }

    /**
     * Reuses an existing player and reapplies settings and listeners to it. The view must be a
     * ViewGroup.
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

        // Add order sets z-order, with later views drawn on top. The order is subtitles, player
        // controls, settings, chapters, watermark, network notice, gesture layer, next-episode.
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


        if (this.networkConnectUIController != null) {
            try {
                // The network container may still be attached from an earlier call. addView on a
                // child that already has a parent throws IllegalStateException, so it is detached
                // first.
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
        // The surface is attached only after every controller is wired up.
        player.setSurface(mVideoRendererView);

        mVideoRendererView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once isEnd is set. The same player instance is released and then reconfigured,
     * not replaced.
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

        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB && getView() != null && getView().findViewById(R.id_2.skip_ad_layout) != null) {
            getView().findViewById(R.id_2.skip_ad_layout).setVisibility(View.GONE);
        }

        // The banner skip button is hidden only when the channel info does not belong to the
        // current control fragment.
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB && getView() != null && getAdQrContainer() != null && getAdQrContainer().findViewById(R.id_2.banner_skip_ad_layout) != null && !isChannelInfoForCurrentControlFragment()) {
            getAdQrContainer().findViewById(R.id_2.banner_skip_ad_layout).setVisibility(View.GONE);
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_START);
        }

        loadingProgressBar(true);

        if (adUiContainer != null) {
            adUiContainer.removeAllViews();
        }

        // Returning here leaves the spinner showing and isPlayingInstreamAd unchanged.
        if (mAm == null) {
            Log.e(TAG, "the AudioManager is null, so return");

            return;
        }

        // If audio focus is refused, MAIN_VIDEO_ERROR is reported with code 10005 and the URL, and
        // nothing plays.
        if (!requestFocus()) {
            if (lifeCycleListener != null) {
                lifeCycleListener.onTvbPlayerChangeStatus(PlayerStatus.MAIN_VIDEO_ERROR);
                lifeCycleListener.onTvbPlayerError(PlayerStatus.MAIN_VIDEO_ERROR, String.valueOf(10005), videoUrl);
            }
            return;
        }

        // The ad flag is cleared only after focus is granted, and Youbora gets the new value.
        isPlayingInstreamAd = false;

        YouboraManager.getInstance(currentlyAssociatedActivity).setPlayingInstreamAdStatus(isPlayingInstreamAd);
        if (imaManager != null) {
            imaManager.checkSkipMid(startTime);
        }
        if (player != null) {
            // A negative duration is passed as 0.
            player.setDuration(this.duration > 0 ? this.duration : 0);
            player.toggleVMXEnv(vmx_env);
            player.toggleDrmType(drmType);
            player.setStartTime(startTime);
            player.setVideoPath(videoUrl);
            player.setVideoAudioText(audio_language, subtitle_language);
            player.setUserToken(memberToken);
            if (subtitles != null) {
                // With hls_version above 2 and non-TTML subtitles, the subtitles string is not
                // passed and null is set instead.
                if (hls_version > 2 && !is_ttml) {
                    player.setSubtitle(null);
                } else {
                    player.setSubtitle(this.subtitles);
                }
            }

            player.playVideo();
        }
        // Live-ad timing resumes even when there is no player.
        TimeLogManager.getInstance().resume();
    }

    //Surface创建成功
    @Override
    public void onSurfaceCreated() {

        // There are two paths. If the surface comes back while the player is in a playback state,
        // playback resumes. Otherwise the one-time first start runs.
        if (player != null) {
            if (player.isInPlaybackState()) {
                System.err.println("onSurfaceCreated resume");
                // MAIN_VIDEO_PLAY is only reported for the main video. During an ad, the IMA ad
                // callback is resumed instead.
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
                // isFrist makes this block run on the first non-playback surface only, so ads and
                // KeyUp load once.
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

                        // Message 0 is removed before being rescheduled 5000 ms ahead, so only one
                        // pending message remains.
                        if (imaVastHandler != null) {
                            imaVastHandler.removeMessages(0);
                            imaVastHandler.sendEmptyMessageDelayed(0, 5000L);
                        }

                        mAdType = AdNature.InStreamAd;
                        // EPG mode starts the ad agent with an empty tag and skips the
                        // INSTREAM_ADS_REQUEST report.
                        imaManager.initAdAgent(isEpgMode ? "" : adTag);
                        if (!isEpgMode && lifeCycleListener != null && adBundleMap != null && adBundleMap.containsKey(AdNature.InStreamAd)) {

                            if (adBundleMap.get(AdNature.InStreamAd) != null) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.INSTREAM_ADS_REQUEST, adBundleMap.get(AdNature.InStreamAd));
                            }
                        }
                    }
                    TVBAdManager.getInstance(currentlyAssociatedActivity).setAdUIStatusCallback(mAdUIStatusCallback);

                    // adBundleMap must be non-null here too.
                    if (adBundleMap.containsKey(AdNature.KeyUp)) {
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

    private void loadingProgressBar(final boolean isShow) {

        // When the progress bar is null this is a no-op. Otherwise the visibility is set later on
        // the Handler's thread, not inline.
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
}
