package com.cydara.media.fragment;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.oneclickbuy.view.OneClickBuyUIController;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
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

public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {

    private boolean isLive = false;
    public static final Handler mHandler = new Handler();

    private boolean isPlayingInstreamAd = true;
    private AdNature mAdType = AdNature.InStreamAd;
    private boolean isPressF7 = false;
    private boolean hasShowedForQRCode = false;

    private FrameLayout adUiContainer;
    private FrameLayout playerContainer;
    private AdaptivePlayer player;

    private STBPlayerUIController playerController;
    private SubtitleUIController subtitleUIController;
    private ChapterUIController chapterUIController;
    private SettingUIController settingUIController;
    private WatermarkUIController watemarkUIController;
    private NetworkConnectUIController networkConnectUIController;
    private NextEpisodeUIController nextEpisodeUIController;
    private PlayerGesture playerGesture;

    private IMAManager imaManager = null;

    private QRCodeUIController mQrCodeUIController;
    private boolean isShowBanner = false;
    private boolean isShowUshape = false;
    private boolean isShowTcomm = false;

    private NativeCustomTemplateAd mUshapeAd;
    private OneClickBuyUIController mOneClickBuyUIController;
    private boolean mUshapeShowed = false;

    private boolean isEpgMode = false;

    private long mLastClickF7Time = -1;


    @Override
    public void forceStop() {
        if (lifeCycleListener != null) {
            // Listeners are told the main video ended before anything is torn down.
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

        // Each controller view is detached only if both it and the container exist. Views that are
        // not children are ignored by removeView.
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
        if (playerGesture != null) {
            playerContainer.removeView(playerGesture);
        }

        if (playerContainer != null && mQrCodeUIController != null) {
            playerContainer.removeView(mQrCodeUIController.getContainerView());
        }
        // The removeView above only works when playerContainer is the parent. This detaches the QR
        // view from whatever parent it has, so it can be attached again later. Any exception is
        // logged and swallowed so the rest of the teardown still runs.
        if (mQrCodeUIController != null && mQrCodeUIController.getContainerView() != null) {
            try {
                ViewParent vp = mQrCodeUIController.getContainerView().getParent();
                if (vp != null && vp instanceof ViewGroup) {
                    ViewGroup playerGestureVP = (ViewGroup) vp;
                    playerGestureVP.removeView(mQrCodeUIController.getContainerView());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Setting the container to null makes a repeated forceStop skip this block.
        if (adUiContainer != null) {
            adUiContainer.removeAllViews();
            adUiContainer = null;
        }

    }

    @Override
    public boolean setUIStatus(VideoPlayerUIComponent vpc, DisplayStatus ds) {
        Log.i(TAG, "setUIStatus VideoPlayerUIComponent " + vpc + " DisplayStatus" + ds);
        if (vpc == VideoPlayerUIComponent.FULL_SCREEN_BUTTON) {
            playerController.setViewStatus(vpc, ds);
            // After a full-screen change the player is told to recompute its layout for the new
            // size.
            if (player != null) {
                player.onConfigurationChanged();
            }
        } else if(vpc == VideoPlayerUIComponent.PLAYER_UICONTROLLER) {
            if (playerController != null) {
                playerController.setViewStatus(vpc, ds);
            }
            // The key-up hint is the opposite of the controller: showing the controller hides the
            // hint, and hiding it shows the hint.
            if (ds == DisplayStatus.SHOW_UICONTROLLER) {
                hideKeyUp();
            } else if (ds == DisplayStatus.HIDE_UICONTROLLER) {
                showKeyUp();
            }
        } else if (vpc == VideoPlayerUIComponent.EPG) {
            // EPG mode is on only for SHOW_EPG, and any other status for EPG turns it off.
            isEpgMode = ds == DisplayStatus.SHOW_EPG;
        }
        // Every component reports success, including ones this method ignores.
        return true;
    }

    @Override
    public boolean onkeyevent(View view, final int keyCode, KeyEvent event) {
        // While an in-stream ad plays, only centre, F7, DEL and BACK get through. Every other key
        // returns false here, so it stays unhandled and can reach other listeners.
        if (isPlayingInstreamAd && keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_F7 && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        int action = event.getAction();
        // Colour keys act on key down, and all other handled keys act on key up.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if (getPlayer() != null && getPlayer().isInPlaybackState()) {
                        // Seek and pause are ignored for live streams, and also when the player is
                        // not in a playback state.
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
                        // The green key stops playback only for non-live content that is playing.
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

                case KeyEvent.KEYCODE_BACK:
                    // BACK closes one OCB layer, picked by state. The QR code is hidden only when
                    // no OCB state above matched.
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
                    // The flag swallows exactly one centre press and is cleared as it does so.
                    if (isPressF7) {
                        isPressF7 = false;
                        return true;
                    }
                    // A centre press within 1000 ms of the last F7 click is swallowed, and -1
                    // means F7 has not been clicked yet. For example, with F7 at 5000 ms, a centre
                    // press at 5800 ms (800 ms later) is dropped, but one at 6100 ms is handled.
                    if (mLastClickF7Time != -1 && (System.currentTimeMillis() - mLastClickF7Time) <= 1000L) {
                        return true;
                    }
                    // A visible QR code takes the centre key even when it is not in the QRCODE
                    // state. The break stops every ad branch below from running.
                    if (currentlyAssociatedActivity != null && null != mQrCodeUIController && mQrCodeUIController.showed()) {
                        if (mQrCodeUIController.getState() == QRCodeUIController.State.QRCODE) {
                            mQrCodeUIController.displaySMS();
                        }
                        break;
                    }
                    // The branches below are tried in order and only the first match runs. U-shape
                    // actions need both isShowUshape and mUshapeShowed, and they take priority
                    // over in-stream ad clicks.
                    if (currentlyAssociatedActivity != null && isShowUshape && mUshapeShowed && TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.UNILINK) { //U型透明點擊，連結到廣告頁-unilink
                        if (TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
                            // The template click is posted to mHandler, so it runs after this key
                            // handler returns rather than inside it. The mUshapeAd null check is
                            // repeated in the runnable because it runs later.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mUshapeAd != null) {
                                        mUshapeAd.performClick("ClickthroughImage");
                                    }
                                }
                            });

                            if (null != lifeCycleListener && mUshapeAd != null) {
                                String imageUrl = null;
                                // The Image asset takes precedence, and the ImageURL text is used
                                // only when no image asset exists.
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
                        // UNILINK_CLICK is reported whenever the landing URL is non-empty, even
                        // without a scan track URL.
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
                        Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
                            // Click tracking goes out before the destination URL is checked. A
                            // UNILINK ad with an empty destination is still tracked, but click()
                            // is not called and nothing is reported.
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

                        // showOCB and click() run only when a click-through URL exists, while the
                        // tracking call above runs regardless.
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
                        showTcomm();
                    } else if (currentlyAssociatedActivity != null && isPlayingInstreamAd && imaManager != null //內容廣告點擊彈QRCodeOCB功能表-QRCode
                            && imaManager.getTvbMobileVideoAdAgent() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo() != null
                            && imaManager.getTvbMobileVideoAdAgent().getInfo().getType() != TVBMobileVideoAdAgent.Info.Type.OCB
                            && !hasShowedForQRCode) {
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
                    // F7 is handed to remoteToPlayer with no argument.
                    remoteToPlayer(null);
                    break;
                case KeyEvent.KEYCODE_DEL:
                    // The break after a skip keeps BANNER_AD_SKIP from also being reported. If
                    // there is no agent, control falls through to the banner check.
                    if (isPlayingInstreamAd) {
                        if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {
                            imaManager.adsSkip();
                            TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
                            if (null != lifeCycleListener) {
                                lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.ADS_SKIP, info.getCreativeId(), info.getOrderId(), info.getAdvertiserId(), info.getAssetPath());
                            }
                            break;
                        }
                    }
                    if (currentlyAssociatedActivity != null && isShowBanner) {
                        // A banner skip is reported only when no QR code is on screen.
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
        // Every path ends here with false except the swallowed centre presses, so handled keys are
        // still passed on.
        return false;
    }
}
