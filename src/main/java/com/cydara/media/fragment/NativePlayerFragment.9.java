package com.cydara.media.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.manager.TVBKeyUpManager;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.player.mediaplayer.VideoRenderer;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.stb.sniper.SniperManager;
import com.cydara.timelogmanager.TimeLogManager;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player fragment that shows and hides the U-shape ad around the video and hands T-commerce
 * purchases to a separate service, from either an in-stream ad or the U-shape.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
    /**
     * Static and built with the no-argument constructor, so it is bound to the looper of the
     * thread that first initializes this class, and every instance shares it.
     */
    public static final Handler mHandler = new Handler();
    private FrameLayout adPlaceHolder;
    private NativeCustomTemplateAd mKeyUpAd;
    private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
    private NativeCustomTemplateAd mUshapeAd;
    private VideoRenderer mVideoRendererView;
    private STBPlayerUIController playerController;
    private SubtitleUIController subtitleUIController;
    private String videoId = "x";
    private String programmeId = "x";
    private boolean isLive = false;
    private IMAManager imaManager = null;
    private boolean isPlayingInstreamAd = true;
    private long mLiveAdDisplayTime = -1;
    private long mLastLshapeShowTime = -1;
    private long mLiveAdRemainingTime = -1;
    private AdNature mAdType = AdNature.InStreamAd;
    private long mLiveAdUwallStartTime = -1;
    private String mRDID = "";
    private boolean hasShowedForQRCode = false;
    private boolean hasF7ForQRcode = false;
    private boolean isDisableShowUshape = false;
    private boolean isShowUshape = false;
    private boolean isShowTcomm = false;
    private String mTcommFrom = "instreamAd";
    private DisplayStatus mUshapeDisplayerStatus = DisplayStatus.USHAPE_ENABLE;
    private String boss_id = null;
    private String device_id = null;
    private boolean needRemoveOKForUwallWorkaround = false;
    private Lock lock = new ReentrantLock();
    private long mLastUshapeShowTimeWorkaround = -1;
    /**
     * Auto-hide for the U-shape, scheduled by showUshape after mLiveAdDisplayTime milliseconds.
     */
    Runnable ushapeHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUshape();
        }
    };
    private boolean isOCB = false;
    private String assetPath = "";

    /**
     * Does nothing if U-shape is disabled, recording the refusal in isDisableShowUshape. While an
     * in-stream ad or T-commerce is on screen it also skips, and in NON_SCTE mode marks the slot
     * as shown so it is not retried.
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
        // These QR flags apply to one showing, so each new showing clears them.
        hasF7ForQRcode = false;
        hasShowedForQRCode = false;
        needRemoveOKForUwallWorkaround = false;
        TVBAdManager.getInstance(currentlyAssociatedActivity).setShapeShowStatus(isShowUshape);
        // Layout and reporting changes are posted to the shared handler rather than run on the
        // calling thread.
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
                    // A visible key-up ad is dismissed before the player is resized for the
                    // U-shape.
                    if (mKeyUpAd != null) {
                        if (TVBKeyUpManager.getInstance(currentlyAssociatedActivity).isShowing()) {
                            TVBKeyUpManager.getInstance(currentlyAssociatedActivity).dismissAd(adPlaceHolder, mKeyUpAd);
                        }
                    }
                    Log.d("Ads", "showUshape changePlayerSize");
                    TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSize(mVideoRendererView, adPlaceHolder, mUshapeAd, true);
                    // A null or unparsable scan track URL is caught and leaves the ids as empty
                    // strings. A missing query parameter makes that id null.
                    try {
                        String url = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();
                        Uri uri = Uri.parse(url);
                        orderId = uri.getQueryParameter("orderId");
                        advertiserId = uri.getQueryParameter("advertiserId");
                        creativeId = uri.getQueryParameter("creativeId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The Image asset wins and the ImageURL text is the fallback. assetPath keeps
                    // whichever URL was reported.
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
        // Paired with resume() in hideUshape.
        TimeLogManager.getInstance().pause();
        mLastLshapeShowTime = System.currentTimeMillis();
        if (VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB) {
            mLastUshapeShowTimeWorkaround = System.currentTimeMillis();
        }
        // Only one auto-hide may be pending, so the delay counts from this showing. Handler treats
        // a negative delay as 0, so with mLiveAdDisplayTime still -1 the U-shape is hidden
        // straight away.
        mHandler.removeCallbacks(ushapeHideRunnable);
        mHandler.postDelayed(ushapeHideRunnable, mLiveAdDisplayTime);
    }

    private void hideUshape() {
        hideUshape(false);
    }


    /**
     * With keepVideo the ad is dismissed and HIDED is reported. Without it the player is resized
     * back from the U-shape layout. Either way the timers and show status are reset under the
     * lock.
     */
    private void hideUshape(final boolean keepVideo) {
        if (!isOCB && currentlyAssociatedActivity != null && !currentlyAssociatedActivity.isFinishing()) {
            currentlyAssociatedActivity.isDestroyed();
        }

        // Hiding now makes the scheduled auto-hide redundant.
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

                    // -1 means no U-shape timing is in progress.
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
     * Sends an OKBUY request to the T-commerce service. Ad ids, site, SKUs and category come from
     * the IMA ad when an in-stream ad plays, else from TVBAdManager when the U-shape is shown.
     * With neither, empty values and category 0 are sent.
     */
    private void showTcomm() {
        isShowTcomm = true;
        String bossId = boss_id;

        String orderId = "";
        String advertiserId = "";
        String creativeId = "";
        int category = 0;
        String assetPath = "";
        String bundle = "";
        String site = "";
        String sku = "";
        if (subtitleUIController != null) {
            subtitleUIController.setTcomm(true);
        }

        if (isPlayingInstreamAd) {
            mTcommFrom = "instreamAd";
            // The same click-through URL is passed as both arguments.
            callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(), imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());

            TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
            if (imaManager.getTvbMobileVideoAdAgent().getCustParam() != null) {
                bundle = (String) imaManager.getTvbMobileVideoAdAgent().getCustParam().get("programmeId");
            }

            TVBAdManager.getInstance(currentlyAssociatedActivity).changePlayerSizeForJ(mVideoRendererView, adPlaceHolder, null, true);
            HashMap<String, String> adParameters = info.getAdParameters();

            site = adParameters.get("tsite");
            // SKUs arrive HTML-escaped: "a&amp;b" becomes "a&b" and is later split into ["a",
            // "b"].
            sku = adParameters.get("tsku").replace("&amp;", "&");
            // A missing or non-numeric tcat leaves category at 0.
            try {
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
            // The click is posted so it runs on the shared handler's thread.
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
                    NativeAd.Image image1 = mUshapeAd.getImage("Image");

                    if (image1 != null) {
                        String imageUrl = image1.getUri().toString();

                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                    }
                } else if (!TextUtils.isEmpty(mUshapeAd.getText("ImageURL"))) {
                    String imageUrl = mUshapeAd.getText("ImageURL").toString();
                    if (lifeCycleListener != null) {
                        lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.USHAPE_CLICK, imageUrl, TVBAdManager.getInstance(currentlyAssociatedActivity).mAdType);
                    }
                }
            }

            // Passes true, so the ad is dismissed and HIDED reported instead of restoring the
            // player size.
            hideUshape(true);



            // Unlike showUshape, a failure parsing this URL is not caught here.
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
                bundle = TVBAdManager.getInstance(currentlyAssociatedActivity).getBundle().getString("programmeId");
            }

        }

        // Hand the purchase request over to the T-commerce service
        Intent intent = new Intent("com.cydara.stb.mytvsuper.tcommerce.server.action.OKBUY");

        intent.setPackage("com.cydara.stb.mytvsuper.tcommerce");
        intent.putExtra("site", site);
        // The boss id is sent both as cid and as muid.
        intent.putExtra("cid", bossId);
        intent.putExtra("categoryId", category);
        intent.putExtra("skus", sku.split("&"));
        intent.putExtra("displayImage", false);

        intent.putExtra("deviceId", device_id);
        intent.putExtra("muid", bossId);
        // If the lookup throws, the previous mRDID is sent, initially "".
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
        // Live streams use the programmeId from the ad's custom parameters, falling back to "x".
        // On-demand video always uses this fragment's programmeId.
        String pgmId = "x";
        if (isLive) {
            if (!TextUtils.isEmpty(bundle)) {
                pgmId = bundle;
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
}
