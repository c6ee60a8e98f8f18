package com.cydara.media.fragment;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.manager.TVBKeyUpManager;
import com.cydara.media.oneclickbuy.view.OneClickBuyUIController;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.WatermarkUIController;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class NativePlayerFragment extends BaseVideoPlayerFragment
        implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener{

    /**
     * This handler is static and shared by every instance, so posted UI work from all fragments
     * runs on one queue.
     */
    public static final Handler mHandler = new Handler();
    private FrameLayout adPlaceHolder;
    private OneClickBuyUIController mOneClickBuyUIController;
    private NativeCustomTemplateAd mUshapeAd;
    private STBPlayerUIController playerController;
    private SubtitleUIController subtitleUIController;
    private WatermarkUIController watemarkUIController;

    private IMAManager imaManager = null;
    /**
     * Starts true, so key-up ads stay suppressed until this is cleared.
     */
    private boolean isPlayingInstreamAd = true;

    private AdNature mAdType = AdNature.InStreamAd;

    private String mQRCodeSMSApiUrl = "";
    private String mVerifiedMobileNumber = "";
    private String mInStreamQRUrl = "";
    private String mRDID = "";
    private String mECID = "";

    private Handler watermarkDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (watemarkUIController != null) {
                watemarkUIController.hide();
            }
            // Records when the watermark was hidden.
            mCurrentTimeMillis = System.currentTimeMillis();
        }
    };

    private void showOCB(boolean bIsUshape) {
        isUshape = false;
        isOCB = true;
        // When a U-shape ad is enabled and already shown with an OCB scan-track URL, its click is
        // fired instead and isUshape is set. That makes the method return below without building
        // the OCB panel.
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
                    // The image asset URI is preferred, and the "ImageURL" text asset is the
                    // fallback.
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
        // A U-shape request with no direct click still sets isUshape, which selects the scan-track
        // branch inside the posted runnable.
        if (bIsUshape && !isUshape) {
            isUshape = true;
        }

        mHandler.post(new Runnable() {
            public void run() {
                // An existing controller is destroyed and closed but reused. It is recreated only
                // when null, so a reused controller keeps its earlier placeholder.
                if (mOneClickBuyUIController != null) {
                    mOneClickBuyUIController.onDestroy();
                    mOneClickBuyUIController.closeProductInfoPage();
                }
                ViewGroup viewGroup = null;
                try {
                    // The container is looked up by resource name. If it is missing or the lookup
                    // throws, viewGroup stays null and the controller is given a null placeholder.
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


                // There are two sources for the scan URL: the U-shape scan-track URL, read from
                // its query parameters, or the in-stream IMA OCB info. If neither applies, scanUrl
                // stays empty and the controller is torn down below.
                if (isUshape &&
                        TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB
                        && TVBAdManager.getInstance(currentlyAssociatedActivity).hasScanTrackUrl()) {
                    scanUrl = TVBAdManager.getInstance(currentlyAssociatedActivity).getScanTrackUrl();

                    Uri uri = Uri.parse(scanUrl);
                    // getQueryParameter returns null for an absent key, and that null is passed
                    // straight to the setters.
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
                        // URL-encoded in UTF-8, with null or empty values becoming "". The other
                        // values go in raw and must be non-null, because String.replace throws
                        // NullPointerException on a null replacement and the catch below handles
                        // only the encoding exception.
                        scanUrl = qrUrl
                                .replace("[[bossId]]", boss_id)
                                .replace("[[deviceId]]", device_id)
                                .replace("[[rdid]]", rdid)
                                .replace("[[ecid]]", mECID)
                                .replace("[[actionKey]]", "qrScanFrom")
                                .replace("[[orderId]]", info.getOrderId())
                                .replace("[[advertiserId]]", info.getAdvertiserId())
                                .replace("[[vastAdId]]", info.getVastAdId())
                                .replace("[[creativeId]]", info.getCreativeId())
                                .replace("[[assetPath]]", URLEncoder.encode(TextUtils.isEmpty(info.getAssetPath()) ? "" : info.getAssetPath(), "utf-8"))
                                .replace("[[destUrl]]", URLEncoder.encode(TextUtils.isEmpty(info.getDestUrl()) ? "" : info.getDestUrl(), "utf-8"));


                        OCBFeedURL = info.getDestUrl();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


                Log.d(TAG, "scanUrl:" + scanUrl);

                if (!TextUtils.isEmpty(scanUrl)) {
                    // Whatever is playing is paused. playorpause toggles, so main content is
                    // touched only while it is in a playback state.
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


    private boolean hasReLoadKeyUp = false;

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
                // A null ad triggers exactly one reload per fragment, because the flag is never
                // cleared here. A second null replaces the current ad with null, and showKeyUp
                // then does nothing.
                if (ad == null && !hasReLoadKeyUp) {
                    hasReLoadKeyUp = true;
                    loadKeyUp();

                } else {
                    // The previous key-up ad is destroyed before the reference is overwritten.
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
    private Lock lock = new ReentrantLock();
    private void showKeyUp() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    // The key-up ad is never shown during an in-stream ad. Otherwise it is shown
                    // only when U-shape is disabled or the ad manager reports an ad displaying.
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


    private void hideKeyUp() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mKeyUpAd != null) {
                    // dismissAd is called only when the key-up manager reports it is showing.
                    if (TVBKeyUpManager.getInstance(currentlyAssociatedActivity).isShowing()) {
                        TVBKeyUpManager.getInstance(currentlyAssociatedActivity).dismissAd(adPlaceHolder, mKeyUpAd);
                    }
                }
            }
        });
    }

    private void showWatermark(){
        if (watemarkUIController == null ) {
            return;
        }
        // An already visible watermark returns early, so repeated calls do not extend its display
        // time.
        if( watemarkUIController != null && watemarkUIController.isShow() ) {

            return;
        }
        if( watemarkUIController != null) {
            watemarkUIController.show();
        }
        if( watermarkDisplayHandler != null){
            // Clearing pending messages restarts the 15000 ms (15 s) hide timer instead of
            // stacking several hides.
            watermarkDisplayHandler.removeMessages(0);
            watermarkDisplayHandler.sendEmptyMessageDelayed(0,15000);
        }

    }// end showWatermark()

    private boolean isShowUshape = false;
    private boolean mUshapeShowed = false;
    private NativeCustomTemplateAd mKeyUpAd;


    private boolean isLand = false;

    private OrientationEventListener mOrientationListener;// 屏幕方向改变监听器



    private final void starOrientationtListener() {

        mOrientationListener = new OrientationEventListener(currentlyAssociatedActivity, SensorManager.SENSOR_DELAY_NORMAL) {

            // Starts at 0, so early readings within 45 degrees of 0 are dropped until the device
            // turns further.
            int lastPos = 0;

            @Override
            public void onOrientationChanged(int orientation) {
                // A phone lying flat reports no usable angle.
                if (orientation == ORIENTATION_UNKNOWN) {// 手机平放时，检测不到有效的角度
                    return;
                }

                // Readings less than 45 degrees from the last accepted one are ignored, so small
                // wobbles never re-request. A gap over 270 is also ignored, which treats a step
                // across 0/360 as small. For example, lastPos 350 and orientation 10 give a gap of
                // 340, so nothing happens.
                if (Math.abs(lastPos - orientation) < 45 || Math.abs(lastPos - orientation) > 270) return;

                int requestedOrientation = 1;

                isLand = false;
                // The ranges are checked in order and each covers ±45 degrees, so 135 matches 90
                // first and 225 matches 180 first. Readings from 0 to 44 and from 316 to 359 match
                // none of them and keep the portrait default of 1.
                if (isInRange(orientation, 90)) {
                    // These are ActivityInfo screen-orientation constants. The reverse values 8
                    // and 9 only exist from API 9, so older devices fall back to plain landscape 0
                    // or portrait 1.
                    requestedOrientation = Build.VERSION.SDK_INT < 9 ? 0 : 8;
                    isLand = true;
                } else if (isInRange(orientation, 180)) {
                    requestedOrientation = Build.VERSION.SDK_INT < 9 ? 1 : 9;
                    isLand = false;
                } else if (isInRange(orientation, 270)) {
                    requestedOrientation = Build.VERSION.SDK_INT < 9 ? 0 : 8;
                    isLand = true;
                }
                lastPos = orientation;
                // Called for every accepted change, including the portrait fallback.
                currentlyAssociatedActivity.setRequestedOrientation(requestedOrientation);

            }

        };
        mOrientationListener.enable();
    }// end starOrientationtListener()


    private boolean isInRange(final int orientation, int value) {
        return Math.abs(value - orientation) <= 45;
    }// end isInRange()


    private String memberToken = null;
    private String boss_id = null;
    private String device_id = null;
    private boolean isUshape = false;
    private boolean isOCB = false;
    private String assetPath = "";

}// end class
