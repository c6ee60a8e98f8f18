package com.cydara.media.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.BannerInfo;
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
import com.cydara.mediaplayer.R;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

/**
 * Fragment that plays the main video in an AdaptivePlayer, overlays the STB UI controllers on
 * playerContainer, and shows IMA ads and a QR-code banner. isPlayingInstreamAd starts true, so
 * audio, subtitle and quality changes are ignored while it stays true.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
    // View
    private FrameLayout playerContainer;
    private FrameLayout adUiContainer;
    private VideoRenderer mVideoRendererView;
    private ProgressBar loadingProgressBar = null;

    // Player UI
    private STBPlayerUIController playerController;
    private NextEpisodeUIController nextEpisodeUIController;
    private ChapterUIController chapterUIController;
    private SubtitleUIController subtitleUIController;
    private WatermarkUIController watemarkUIController;
    private SettingUIController settingUIController;
    private NetworkConnectUIController networkConnectUIController;
    private PlayerGesture playerGesture;
    private QRCodeUIController mQrCodeUIController;
    private OneClickBuyUIController mOneClickBuyUIController;


    // Player
    private AdaptivePlayer player;
    private VideoPlayerFactory.DrmType drmType;
    private String videoUrl = null;
    private String quality;
    private String dubbing;
    private String subtitle;
    private int duration = 0;
    private String subtitles = null;
    private String vmx_env = null;
    private String audio_language = null;
    private String subtitle_language = null;
    private boolean isShareMoment = false;
    private boolean is_ttml = false;
    /**
     * Above 2, audio and subtitle tracks are switched inside the running stream instead of
     * reloading it.
     */
    private int hls_version;

    //Ima Sdk Vast Ad
    private IMAManager imaManager = null;
    private boolean isPlayingInstreamAd = true;
    /**
     * Start empty so the banner URL substitution puts "" for [[rdid]] and [[ecid]] when no value
     * was set.
     */
    private String mRDID = "";
    private String mECID = "";
    //QRCodeEvent
    private boolean hasShowedForQRCode = false;
    private boolean hasF7ForQRcode = false;
    private boolean isShowBanner = false;
    private String boss_id = null;
    private String device_id = null;

    private Timer heartBeatTimer = null;

    @Override
    public void updateVideo(Bundle data) {
        // Drops pending ad messages first so none fires against a player that is about to be
        // released.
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
        if (null != playerGesture) {
            this.playerContainer.removeView(playerGesture);
        }
        if (null != mQrCodeUIController && null != this.playerContainer) {
            this.playerContainer.removeView(mQrCodeUIController.getContainerView());
        }
        // The QR view may be attached to a parent other than playerContainer, so it is detached
        // from whatever parent it has; failures here are logged and do not stop the teardown.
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


        // Cleared so initialize() builds new instances instead of reusing views already removed
        // from the container.
        watemarkUIController = null;
        nextEpisodeUIController = null;
        playerController = null;
        playerGesture = null;

        // Suggest Untilized Memory to Garbage Collector
        System.gc();
        // Cancelled and purged so no heartbeat task outlives the old video; the field is nulled
        // even if cancel throws.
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
                // Read before release() so setStartTime can resume from the same point.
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
                // Only a share-moment clip keeps its stored duration; any other video passes 0.
                player.setDuration(isShareMoment ? duration : 0);
                player.toggleVMXEnv(vmx_env);
                player.toggleDrmType(drmType);
                player.setStartTime(position);
                player.setVideoPath(this.videoUrl);
                if (null != settingUIController) settingUIController.setAudio(this.dubbing);
                // The chosen subtitle URL is applied again because the player was rebuilt.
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

        // HLS above version 2 without TTML selects the subtitle track by the url value inside the
        // stream; TTML or older HLS loads it from the URL.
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
            // Re-applies the in-stream audio and subtitle language picked earlier in
            // changeVideoChannel and changeSubtitle.
            player.setVideoAudioText(audio_language, subtitle_language);

            if (null != settingUIController) settingUIController.setQuality(this.quality);
            if (subtitles != null) {
                // The in-stream subtitle is already carried by setVideoAudioText, so no external
                // subtitle URL is set in that case.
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
                    // No banner while an in-stream ad plays; the flags below stay unchanged in
                    // that case.
                    if (isPlayingInstreamAd) {
                        Log.d(TAG, "isPlayingInstreamAd BANNER_BLOCK");
                        return;
                    }
                    TVBAdManager tvbAdManager = null;
                    if (currentlyAssociatedActivity != null) {
                        tvbAdManager = TVBAdManager.getInstance(currentlyAssociatedActivity);
                        // The previous banner is cleared first, so a null bannerInfo leaves no
                        // banner to show.
                        if (tvbAdManager != null) tvbAdManager.mBannerInfo = null;
                    }
                    BannerInfo bannerInfo = (BannerInfo) objects[1];
                    if (bannerInfo != null && tvbAdManager != null) {
                        if (bannerInfo.isOKBuy()) {
                            // "STBTimeshift" is replaced before [[actionValue]] is filled in, so
                            // an OK-buy URL ends up with "stbokbuytimeshift" in both places.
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
                        if (tvbAdManager != null && tvbAdManager.mBannerInfo != null) {
                            // Fills the remaining placeholders. destUrl is URL-encoded as UTF-8
                            // and becomes "" when empty. The checked UnsupportedEncodingException
                            // from URLEncoder.encode is why this block sits in a try.
                            tvbAdManager.mBannerInfo.setScanUrl(tvbAdManager.mBannerInfo.getScanUrl()
                                    .replace("[[bossId]]", boss_id)
                                    .replace("[[deviceId]]", device_id)
                                    .replace("[[rdid]]", mRDID)
                                    .replace("[[ecid]]", mECID)
                                    .replace("[[actionKey]]", "qrScanFrom")
                                    .replace("[[orderId]]", tvbAdManager.mBannerInfo.getOrderId())
                                    .replace("[[advertiserId]]", tvbAdManager.mBannerInfo.getAdvertiserId())
                                    .replace("[[lineItemId]]", tvbAdManager.mBannerInfo.getLineItemId())
                                    .replace("[[creativeId]]", tvbAdManager.mBannerInfo.getCreativeId())
                                    .replace("[[destUrl]]", URLEncoder.encode(((TextUtils.isEmpty(tvbAdManager.mBannerInfo.getDestUrl())) ? "" : tvbAdManager.mBannerInfo.getDestUrl()), "utf-8")));

                            // The banner is built only when the substituted URL is non-empty and
                            // no QR code is already showing.
                            if (!TextUtils.isEmpty(tvbAdManager.mBannerInfo.getScanUrl()) && !QRCodeUIController.mShowing) {
                                ViewGroup container = getAdQrContainer();
                                View root = null;
                                if (container != null) {
                                    // Emptied first so the container holds a single banner layout.
                                    // The id set below lets BANNER_HIDE find it.
                                    container.removeAllViews();
                                    root = LayoutInflater.from(currentlyAssociatedActivity).inflate(R.layout.skip_ad_layout, null, false);
                                    root.setId(R.id.banner_skip_ad_layout);
                                    container.addView(root);
                                }
                                if (root != null) {
                                    root.setVisibility(View.VISIBLE);
                                    View learnMoreContainer = (View) root.findViewById(R.id.learn_more_container);
                                    if (learnMoreContainer != null) {
                                        learnMoreContainer.setBackground(null);
                                        // The casts expect these views to sit inside a
                                        // LinearLayout in skip_ad_layout. The sizes are raw
                                        // pixels, not dp.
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
                                    View skipContainer = (View) root.findViewById(R.id.skip_ad_container);
                                    if (skipContainer != null) {
                                        skipContainer.setVisibility(View.VISIBLE);
                                        ImageView skipIcon = skipContainer.findViewById(R.id.skip_ad_icon);
                                        Drawable skipICON = getResources().getDrawable(R.drawable.back_icon);
                                        skipIcon.setImageDrawable(skipICON);
                                    }
                                    ImageView learnMoreLogo = (ImageView) root.findViewById(R.id.learn_more_logo);
                                    if (learnMoreLogo != null) {
                                        Drawable learnMoreICON = getResources().getDrawable(tvbAdManager.mBannerInfo.isOKBuy() ? R.drawable.ok_buy_icon : R.drawable.ok_btn);
                                        learnMoreLogo.setImageDrawable(learnMoreICON);

                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) learnMoreLogo.getLayoutParams();
                                        // The OK-buy logo is taller and pinned to the top; the
                                        // plain OK button is centred.
                                        params.height = tvbAdManager.mBannerInfo.isOKBuy() ? 82 : 65;
                                        params.gravity = tvbAdManager.mBannerInfo.isOKBuy() ? android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL : android.view.Gravity.CENTER;
                                        learnMoreLogo.setLayoutParams(params);
                                        learnMoreLogo.setScaleType(tvbAdManager.mBannerInfo.isOKBuy() ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_CENTER);
                                    }
                                    View adContainer = (View) root.findViewById(R.id.ad_container);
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
                    // A new banner resets both QR-code flags.
                    isShowBanner = true;
                    hasF7ForQRcode = false;
                    hasShowedForQRCode = false;
                } else if (ds == DisplayStatus.BANNER_HIDE) {
                    // The banner is only hidden, not removed; the next BANNER_SHOW clears the
                    // container before adding a fresh layout.
                    isShowBanner = false;
                    try {
                        ViewGroup container = getAdQrContainer();
                        if (container != null) {
                            View skipRoot = container.findViewById(R.id.banner_skip_ad_layout);
                            if (null != skipRoot) {
                                skipRoot.setVisibility(View.GONE);
                                View learnMoreContainer = (View) skipRoot.findViewById(R.id.learn_more_container);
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

}
