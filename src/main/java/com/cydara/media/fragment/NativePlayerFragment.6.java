package com.cydara.media.fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.manager.TVBKeyUpManager;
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
import com.cydara.mediaplayer.R;
import com.cydara.stb.sniper.SniperManager;
import com.cydara.timelogmanager.TimeLogManager;
import com.cydara.timelogmanager.info.AdEventPoint;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Native playback fragment. It receives controller view events, media player callbacks, ad player
 * control calls and touches on the video renderer.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment
        implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl,  View.OnTouchListener {

    private FrameLayout adUiContainer;

    private FrameLayout adPlaceHolder;

    private FrameLayout playerContainer;

    private ProgressBar loadingProgressBar = null;

    private VideoRenderer mVideoRendererView;

    /**
     * The ViewController of the playerController
     */
    private STBPlayerUIController playerController;

    private SettingUIController settingUIController;
    private ChapterUIController chapterUIController;
    private NextEpisodeUIController nextEpisodeUIController;
    private WatermarkUIController watemarkUIController;
    private NetworkConnectUIController networkConnectUIController;
    private SubtitleUIController subtitleUIController;
    private PlayerGesture playerGesture;

    /**
     * The ViewController of the qrcodeController
     */
    private QRCodeUIController mQrCodeUIController;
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
    private String videoId = "x";
    private String programmeId = "x";
    private int startTime = 0;
    private int duration = 0;
    private String episodeName = null;
    private int episodeNumber = 0;
    private String programmeName = null;
    private String nextEpisodeName = null;
    private String nextEpisodeThumbnailUrl = null;
    private String subtitles = null;
    private String vmx_env = null;
    private String audio_language = null;
    private String subtitle_language = null;
    private VideoPlayerFactory.DrmType drmType;
    private String quality;
    private String dubbing;
    private String subtitle;
    private int hls_version;

    /**
     * Conviva
     */
    private String conviva_assetName = null;
    private String conviva_playerName = null;
    private String conviva_viewerId = null;
    private String conviva_customer_key = null;
    private HashMap<String, String> conviva_tags  = null;

    /**
     * Youbora
     */
    private String youbora_assetName = null;
    private String youbora_playerName = null;
    private String youbora_viewerId = null;
    private String youbora_customer_key = null;
    private HashMap<String, String> youbora_tags  = null;

    /**
     * boolean
     */
    private boolean isLive = false;
    private boolean isDrm = false;
    private boolean isMps = false;
    private boolean isShareMoment = false;
    private boolean shareEnable = false;
    private boolean isFromPush = false;
    private boolean is_ttml = false;
    private ArrayList<Integer> breakPointList = null;
    private ArrayList<Integer> adrollSequenceList = null;
    private ArrayList<? extends Parcelable> chapterMarkList = null;
    private ArrayList<AdBundle> adBundles =null;
    private JSONArray audioChannel = null;
    private ArrayList<AdEventPoint> ushapeVodBreakPointList = null;
    private ArrayList<AdEventPoint> mPresetUwallAdEventPoints = null;
    private ArrayList<AdEventPoint> mPresetRollAdEventPoints = null;
    private HashMap<AdNature, AdBundle> adBundleMap = null;

    private long mLiveAdDisplayTime = -1;
    private String mShortenUrl = null;
    private long mQRCodeExceedTime = 0;
    private String mQRCodeSMSApiUrl = "";
    private String mVerifiedMobileNumber = "";
    private String mInStreamQRUrl = "";
    private String mRDID = "";
    private String mECID = "";

    /**
     * Tcomm boolean
     */
    private boolean isShowTcomm = false;

    private String memberToken = null;
    private String boss_id = null;
    private String device_id = null;
    private String memberId = null;
    private String uuid = null;

    private boolean watermarkEnable = false;
    private boolean heartbeatEnable = false;
    private boolean enableConviva = false;
    private boolean testConviva = false;
    private boolean enableYoubora = false;
    private boolean testYoubora = false;

    private TimeLogManager.TimeLogMode mLiveAdMode;

    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
    private int milliSecWatermark = 0;
    private int watemark_interval = 0;
    private String title = null;

    private boolean isSoftWare = false;

    @Override
    protected void extractBundledMetadate(Bundle bundle) {
        if (bundle != null) {
            videoPath = bundle.getString("video_path","");
            videoId = bundle.getString("videoId", "x");
            programmeId = bundle.getString("programmeId", "x");
            isLive = bundle.getBoolean("is_live", false);
            isShareMoment = bundle.getBoolean("preview", false);
            isFromPush = bundle.getBoolean("is_from_push", false);
            memberToken = bundle.getString("member_token");
            boss_id = bundle.getString("boss_id");
            device_id = bundle.getString("deivce_id");
            memberId = bundle.getString("member_id");
            uuid = bundle.getString("uuid");
            adTag = bundle.getString("ad_tag","");
            imaPpid = bundle.getString("imaPpid","");
            enableOMID = bundle.getBoolean("enable_omid", false);
            title = bundle.getString("title","");
            isSoftWare = bundle.getBoolean("software_decode");
            // HLS version 2 is used when the key is absent.
            hls_version = bundle.getInt("hls_version",2);
            duration = bundle.getInt("duration",0);
            vmx_env = bundle.getString("vmx_env","prod");
            isDrm = bundle.getBoolean("is_drm", false);
            try {
                // A value of the wrong type throws ClassCastException, which is caught and logged,
                // so drmType keeps its prior value (null on first use).
                drmType = (VideoPlayerFactory.DrmType) bundle.getSerializable("drm_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // VMX keeps is_drm as passed and MPS also sets isMps. Any other DRM type forces isDrm
            // off, and a missing or unreadable drm_type leaves isDrm as passed.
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
            // The default is 15*60*1000 = 900000 ms, i.e. 15 minutes.
            watemark_interval = bundle.getInt("watermark_interval",15*60*1000);
            mShortenUrl = bundle.getString("shortenurl");
            // VOD-only fields. For live they keep their defaults: startTime 0, watermark offset 0,
            // next-episode name null, lists null.
            if (!isLive) {
                startTime = bundle.getInt("start_time",0);
                // Random watermark offset in whole seconds: (int)(Math.random()*20) gives 0..19,
                // so the result is -9000..9000 ms; e.g. 0.5 gives (10+1-10)*1000 = 1000.
                milliSecWatermark = ((int) (Math.random() * (20)) + 1 - 10) * 1000;
                episodeName = bundle.getString("episode_name", "");
                episodeNumber = bundle.getInt("episode_number",0);
                programmeName = bundle.getString("programme_name", "");
                nextEpisodeName = bundle.getString("next_episode_name", null);
                nextEpisodeThumbnailUrl = bundle.getString("next_episode_thumbnail_url", null);
                subtitles = bundle.getString("subtitle", "");
                // Every VOD source is treated as TTML subtitles.
                is_ttml = true;
                Log.e(TAG, "is_ttml" + is_ttml);
                breakPointList = bundle.getIntegerArrayList("break_point_list");
                adrollSequenceList = bundle.getIntegerArrayList("adroll_sequence_list");
                chapterMarkList = bundle.getParcelableArrayList("chapter_mark_list");
                try {
                    // With the "" default, new JSONArray("") throws JSONException, so audioChannel
                    // stays null when no list is passed.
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

            String adSource;
            // First match wins, so a path containing both "edgeware" and "akamai" counts as
            // INHOUSE.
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
            // Youbora is configured on every extraction, so adSource must be computed before this
            // point.
            YouboraManager youboraManager = YouboraManager.getInstance(currentlyAssociatedActivity);
            youboraManager.setEnabled(enableYoubora);
            youboraManager.setTest(testYoubora);
            youboraManager.setCustomerKey(youbora_customer_key);
            youboraManager.setPlayerType(YouboraManager.PlayerType.NATIVE);
            youboraManager.setYouboraContentInfo(youbora_assetName, videoPath, isLive, youbora_playerName, youbora_viewerId, adSource, youbora_tags);
            // Bundle.getLong and getInt return 0 for a missing key, so a non-null bundle always
            // replaces the -1 and 0 defaults with 0 when these keys are absent.
            mLiveAdDisplayTime = bundle.getLong("ushape_display_time");
            mQRCodeExceedTime = bundle.getInt("qrcode_exceed_time");
            // getString without a default returns null for a missing key, replacing the ""
            // initialisers.
            mQRCodeSMSApiUrl = bundle.getString("qrcode_sms_api_url");
            mVerifiedMobileNumber = bundle.getString("verified_mobile_number");
            mInStreamQRUrl = bundle.getString("instream_qr_url");
            adBundles = bundle.getParcelableArrayList("adbundles");

            // One bundle per AdNature. If several share a nature, the last one in the list wins,
            // both here and for the in-stream ad tag below.
            adBundleMap = new HashMap<>();
            if (adBundles!=null && adBundles.size()>0){
                for(AdBundle adBundle: adBundles){
                    AdNature adNature = adBundle.getAdNature();
                    adBundleMap.put(adNature, adBundle);

                    // These natures are read later through adBundleMap, so nothing is done for
                    // them here.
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

            // SCTE is the default and switches to NON_SCTE only when a PresetRoll bundle has at
            // least one event point.
            mLiveAdMode = TimeLogManager.TimeLogMode.SCTE;


            /******************************************
             * Initialise the ad managers
             ******************************************/
            TVBAdManager tvbAdManager = TVBAdManager.getInstance(currentlyAssociatedActivity);
            // PresetUwall takes precedence over Uwall, so TVBAdManager.initAd runs at most once.
            // Live stores the points as preset U-wall events in NON_SCTE mode, and VOD stores them
            // as break points in VOD mode.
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

            if (adBundleMap!=null && adBundleMap.containsKey(AdNature.PresetRoll)){
                AdBundle adBundle = adBundleMap.get(AdNature.PresetRoll);
                mPresetRollAdEventPoints = adBundle.getAdEventPoints();
                if (mPresetRollAdEventPoints!=null && mPresetRollAdEventPoints.size()>0){
                    mLiveAdMode = TimeLogManager.TimeLogMode.NON_SCTE;
                }
            }

            // These are set whether or not any ad bundle was passed.
            tvbAdManager.setPpid(imaPpid);
            tvbAdManager.setBossId(boss_id);
            tvbAdManager.setDeviceId(device_id);

            if (adBundleMap!=null && adBundleMap.containsKey(AdNature.KeyUp)){
                TVBKeyUpManager keyUpManager = TVBKeyUpManager.getInstance(currentlyAssociatedActivity);
                AdBundle adBundle = adBundleMap.get(AdNature.KeyUp);
                if (adBundle!=null) keyUpManager.initAd(adBundle.getAdUnit(), adBundle.getTemplateId(), adBundle.generateCustParamsForUShapeAd());
                keyUpManager.setPpid(imaPpid);
            }
            // Set-top boxes only. Any exception is logged and leaves mRDID and mECID at their
            // previous values ("" at first).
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
        // The chapter controller and gestures exist only off set-top boxes. On STB they stay null,
        // hence the null checks below.
        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
            chapterUIController = new ChapterUIController(currentlyAssociatedActivity);
            chapterUIController.setViewEventListener(this);
            if (!isLive)
                chapterUIController.setData(chapterMarkList);
        }
        // nextEpisodeName is read only for VOD, so this controller is usually created only for VOD
        // content.
        if (nextEpisodeName!=null){
            nextEpisodeUIController = new NextEpisodeUIController(currentlyAssociatedActivity);
            nextEpisodeUIController.setViewEventListener(this);
            if (!isLive)
                nextEpisodeUIController.setNextEpisodeValue(nextEpisodeName, nextEpisodeThumbnailUrl == null ? "" : nextEpisodeThumbnailUrl);
        }
        watemarkUIController = new WatermarkUIController(currentlyAssociatedActivity);
        // The watermark shows boss_id, and falls back to memberToken when boss_id is null or
        // empty.
        if (watermarkEnable){
            if (!TextUtils.isEmpty(boss_id))
                watemarkUIController.setWaterMarkValue(boss_id);
            else
                watemarkUIController.setWaterMarkValue(memberToken);
        }
        // The network and QR controllers are reused if already created. The other controllers are
        // rebuilt on every call.
        if (networkConnectUIController == null) {
            Log.e(TAG, "initialUIComponents(): controller == null, new NetworkConnectUIController()");
            networkConnectUIController = new NetworkConnectUIController(currentlyAssociatedActivity);
        }
        subtitleUIController = new SubtitleUIController(currentlyAssociatedActivity, 0);
        subtitleUIController.setTcomm(isShowTcomm);
        if (VideoPlayerFactory.getDeviceType() != VideoPlayerFactory.DeviceType.STB) {
            playerGesture = new PlayerGesture(currentlyAssociatedActivity);
        }
        // Live playback hides every settings row plus the settings, chapter and next-episode
        // panels.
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
        // Without Tcomm the renderer fills its parent. Otherwise the layout size from XML is kept.
        if (!isShowTcomm) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        playerContainer = (FrameLayout) mView.findViewById(R.id.playerContainer);
        adUiContainer = (FrameLayout) mView.findViewById(R.id.adUiContainer);
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {

            // The hierarchy listener fires only for direct children of adUiContainer. A WebView
            // nested deeper is not made non-focusable.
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
        // Runs last so the containers and controllers above exist before IMA and the player start.
        initIMA();
        initPlayer(playerContainer);
    }

}
