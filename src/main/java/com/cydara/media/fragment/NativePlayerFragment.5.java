package com.cydara.media.fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.oneclickbuy.view.OneClickBuyUIController;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.util.OkHttpTool;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.timelogmanager.TimeLogManager;
import com.cydara.timelogmanager.info.AdEventPoint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * Video player fragment that also routes remote-control presses to ad actions: one-click-buy,
 * handing a QR-code link to the remote, and click tracking.
 */
public final class NativePlayerFragment extends BaseVideoPlayerFragment
    implements ViewController.ViewEventListener, OnMediaPlayerListener, AdPlayerControl, View.OnTouchListener {
  private OneClickBuyUIController mOneClickBuyUIController;

  private AudioManager mAm;

  private TimeLogManager.TimeLogMode mLiveAdMode;
  private TimeLogManager.TimeLogMode mLiveAdUshapeMode;
  private QRCodeUIController mQrCodeUIController;
  private NativeCustomTemplateAd mUshapeAd;
  private String videoPath = null;
  private String videoId = "x";
  private String programmeId = "x";
  private boolean isLive = false;
  private ArrayList<AdEventPoint> mPresetUwallAdEventPoints = null;
  private ArrayList<AdEventPoint> mPresetRollAdEventPoints = null;
  private IMAManager imaManager = null;
  private boolean isPlayingInstreamAd = true;
  private long mLiveAdDisplayTime = -1L;
  private String mInStreamQRUrl = "";
  private String mRDID = "";
  private String mECID = "";
  private boolean isPressF7 = false;
  private boolean isShowUshape = false;
  private boolean mUshapeShowed = false;
  private boolean hasReLoadKeyUp = false;
  private boolean isFrist = false;
  private boolean isPreRoll = true;
  private String boss_id = null;
  private String device_id = null;
  private boolean isEnd = false;
  private long mLastClickF7Time = -1L;
  private boolean needRemoveAdUIContainerWorkaround = false;
  private boolean needRemoveOKForUwallWorkaround = false;
  private long mLastUshapeShowTimeWorkaround = -1L;
  private boolean isQrCode = false;
  private boolean isOCB = false;

  private boolean hasF7ForQRcode = false;

  private boolean isShowBanner = false;

  public void remoteToPlayer(Intent intent) {
    try {
      if (currentlyAssociatedActivity != null) {
        Log.d(TAG, "onReceive isShowUshape:" + isShowUshape + " mUshapeShowed:" + mUshapeShowed + " mOneClickBuyUIController:" + mOneClickBuyUIController + " isOCB:" + (TVBAdManager.getInstance(currentlyAssociatedActivity).getActionType() == TVBAdManager.ActionType.OCB));
      }
      // Unilink ads consume the press with no action. An exception while checking is logged and
      // handling falls through to the steps below.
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

    // One-click-buy gets the press only when its main screen has the buy button focused. Any other
    // state clears the press. Either way this path returns and no QR link is sent.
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
    // Stamped before the QR-visible check, so presses while a QR code is showing still update the
    // time.
    mLastClickF7Time = System.currentTimeMillis();
    if(mQrCodeUIController!=null  &&  mQrCodeUIController.showed()){
      return;
    }
    isPressF7 = true;
    // Latches after the first press that gets this far, so later presses never rebuild or resend
    // the link. Nothing here clears it, not even initialize().
    if (hasF7ForQRcode) {
      return;
    }
    hasF7ForQRcode = true;
    String qrScanUrl = "";
    int adDuration = 0;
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
      // Whole seconds, truncated: 15500 ms gives 15, and the unset value -1 gives 0.
      adDuration = (int) (mLiveAdDisplayTime / 1000);
    } else if (isPlayingInstreamAd && imaManager != null && imaManager.getTvbMobileVideoAdAgent()!=null && !imaManager.getTvbMobileVideoAdAgent().isBlank()) {
      // The same URL serves as referer and target, so cookies come from the click-through host
      // itself.
      callClickUrl(imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl(),imaManager.getTvbMobileVideoAdAgent().getClickThroughUrl());
      String rdId = mRDID;
      TVBMobileVideoAdAgent.Info info = imaManager.getTvbMobileVideoAdAgent().getInfo();
      String destUrl = mInStreamQRUrl;
      try {
        // Fills the template's placeholders. Asset path and destination are URL-encoded as UTF-8,
        // with null or empty values becoming "". [[actionKey]] becomes qrScanFrom here and is
        // rewritten below, so the final link carries remoteLandFrom.
        qrScanUrl = destUrl.replace("[[bossId]]", boss_id)
                .replace("[[deviceId]]", device_id)
                .replace("[[rdid]]", rdId)
                .replace("[[ecid]]", mECID)
                .replace("[[actionKey]]", "qrScanFrom")
                .replace("[[orderId]]", info.getOrderId())
                .replace("[[advertiserId]]", info.getAdvertiserId())
                .replace("[[vastAdId]]", info.getVastAdId())
                .replace("[[creativeId]]", info.getCreativeId())
                .replace("[[assetPath]]", URLEncoder.encode(TextUtils.isEmpty(info.getAssetPath())?"":info.getAssetPath(),"utf-8"))
                .replace("[[destUrl]]", URLEncoder.encode(TextUtils.isEmpty(info.getDestUrl())?"":info.getDestUrl(),"utf-8"));
        // For OKBUY the action value is stbokbuyinstream, and any literal STBInstream already in
        // the template is changed to match.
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
      // Banner cookies are looked up under the fixed ad-server host, not the click URL.
      callClickUrl("https://pubads.g.doubleclick.net",TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getClickUrl());
      qrScanUrl = TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getScanUrl().replace("qrScanFrom", "remoteLandFrom");
    }

    // Nothing is sent when no branch produced a link. The requesting deviceId is echoed back with
    // the URL and duration.
    if (lifeCycleListener != null && !TextUtils.isEmpty(qrScanUrl)) {
      lifeCycleListener.onTvbPlayerAction(VideoPlayerAction.QRCODE_FROM_REMOTE, qrScanUrl);
      if (currentlyAssociatedActivity != null) {
        Intent intent1 = new Intent("com.cydara.stb.action.QRCODE_URL_TO_REMOTE");
        intent1.putExtra("url", qrScanUrl);
        intent1.putExtra("duration", adDuration);
        intent1.putExtra("device_id", deviceId);
        intent1.putExtra("source", "ad");
        currentlyAssociatedActivity.sendBroadcast(intent1);
      }
    }
  }


  /**
   * Fires a GET to the click-through URL with the WebView cookies for the referer and browser-like
   * headers. The outcome is only logged. An empty URL sends nothing, and an empty referer sends no
   * cookie.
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
        }
      });
    }

  }



  private SharedPreferences sharedPreferences;
  @Override
  protected void initialize() {
    sharedPreferences = currentlyAssociatedActivity.getApplicationContext().getSharedPreferences(currentlyAssociatedActivity.getPackageName(),
            Context.MODE_PRIVATE);
    mAm = (AudioManager) (currentlyAssociatedActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
    // Keeps the screen on while this window has the flag.
    currentlyAssociatedActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Resets per-playback state to its defaults before the new arguments are read.
    isFrist = false;
    isPreRoll = true;
    isEnd = false;
    isPlayingInstreamAd = true;
    hasReLoadKeyUp = false;
    mPresetUwallAdEventPoints = null;
    mPresetRollAdEventPoints = null;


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


    // Ad state is touched only while the activity is alive. The banner shows only when banner info
    // exists and isChannelInfoForCurrentControlFragment() holds.
    if(currentlyAssociatedActivity!=null  && !currentlyAssociatedActivity.isFinishing() && !currentlyAssociatedActivity.isDestroyed()){
      TVBAdManager.getInstance(currentlyAssociatedActivity).setActionType(TVBAdManager.ActionType.NORMAL);
      if(TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo!=null && isChannelInfoForCurrentControlFragment()){
        isShowBanner = true;
      }
    }

    extractBundledMetadate(getArguments());
    // Live URLs that are not HLS playlists are first resolved through a redirect with "?feed"
    // appended, and UI setup waits for it. Requires extractBundledMetadate to set videoPath when
    // live.
    if (isLive && !videoPath.contains("m3u8")) {
      // resolve the actual playback URL before setting up the UI
      handleRedirectVideoURL(new RedirectHandler() {
        @Override
        public void onRedirect(final String realVideoPath) {
          videoPath = realVideoPath;
          // The view may be gone when the redirect returns. This is reported as an initialization
          // error.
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

}
