package com.cydara.media.fragment;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.info.AdNature;
import com.cydara.media.manager.TVBAdManager;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.mediaplayer.R;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class NativePlayerFragment extends BaseVideoPlayerFragment
		implements ViewController.ViewEventListener, View.OnTouchListener, OnMediaPlayerListener, AdPlayerControl {

	private boolean isLive = false;


	private AdaptivePlayer player;
	private IMAManager imaManager = null;

	private boolean isPlayingInstreamAd = true;
	private AdNature mAdType = AdNature.InStreamAd;
	private String mShortenUrl = null;
	/**
	 * Seconds the QR code stays up before auto-hide. Zero or less disables it.
	 */
	private long mQRCodeExceedTime = 0;
	private String mQRCodeSMSApiUrl = "";
	private String mVerifiedMobileNumber = "";
	private String mInStreamQRUrl = "";
	private String mRDID = "";
	private String mECID = "";
	public static final Handler mHandler = new Handler();
	private boolean hasShowedForQRCode = false;

	private boolean isShowBanner = false;
	private boolean isShowUshape = false;
	private boolean mUshapeShowed = false;

	private NativeCustomTemplateAd mUshapeAd;

    private String memberToken = null;
    private String boss_id = null;
    private String device_id = null;
	private boolean isPause=false;

	private QRCodeUIController mQrCodeUIController;

	private Lock lock=new ReentrantLock();

	private boolean isUshape=false;
	private boolean isQrCode=false;

	/**
	 * Shows the QR code for whichever ad is active. If a U-shape ad is on screen and a scan-track
	 * URL exists, it clicks the ad, reports USHAPE_CLICK, hides the U-shape and returns without a
	 * QR code. In that case the isUShape argument is ignored.
	 */
	private void showQRCode(boolean isUShape) {

		// Reset on every call so the U-shape mode of an earlier call cannot carry over.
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

					// Serializes QR set-up so two queued shows cannot configure the shared
					// controller at the same time.
					lock.lock();

					// An existing controller is torn down and reused rather than recreated. Its
					// fields are then overwritten for the new ad.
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

					// Source priority is the U-wall scan-track URL, then the playing in-stream ad,
					// then the banner. This reads the field isUshape when the runnable runs, not
					// the argument.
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

						// The SMS landing link is the scan URL with the "qrScanFrom" action key
						// swapped for "smsLandFrom".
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

							// Only assetPath and destUrl are URL-encoded, and an empty value
							// becomes "". For example, "a b/c" turns into "a+b%2Fc". If encoding
							// throws, url is never assigned and stays "", so the QR code is not
							// displayed and QRCODE_HIDE is reported.
							url = baseUrl
									.replace("[[bossId]]", boss_id)
									.replace("[[deviceId]]", device_id)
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
								// OKBUY ads also rewrite a literal STBInstream already in the
								// template, not just the placeholder.
								url = url.replace("[[actionValue]]","stbokbuyinstream");
								url = url.replace("STBInstream","stbokbuyinstream");
							}else{
								url = url.replace("[[actionValue]]","STBInstream");
							}
							sms_url = url.replace("qrScanFrom","smsLandFrom");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Skippable ads get the taller controller layout.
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
							mQrCodeUIController.setType(isChannelInfoForCurrentControlFragment() ? "swbar" : "conbar");

							url = manager.mBannerInfo.getScanUrl();
							sms_url = url.replace("qrScanFrom","smsLandFrom");
						}
					}

					Log.d(TAG, "scanUrl:" + url);
					if (!TextUtils.isEmpty(url)) {
						mQrCodeUIController.setSMSUrl(sms_url);
						ViewGroup container = null;
						try {
							// The container is looked up by resource name in the host app's
							// package. If it is missing or lookup fails, container stays null and
							// is still passed to displayQRCode.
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
						TvbPlayerLifeCycleListener listener = lifeCycleListener;
						// Drop any pending auto-hide so the timer restarts for this QR code.
						mHandler.removeCallbacks(qrcodeHideRunnable);
						// mQRCodeExceedTime is in seconds: 15 gives a hide after 15000 ms. Zero or
						// less means no auto-hide.
						if (mQRCodeExceedTime > 0) {
							mHandler.postDelayed(qrcodeHideRunnable, mQRCodeExceedTime * 1000);
						}
					} else {
						// No URL could be built, so listeners are told the QR code is hidden.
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

	// hides the QR code once its display time has run out
	Runnable qrcodeHideRunnable =new Runnable(){

		@Override
		public void run() {
			hideQRCode(true);
		}
	};

	/**
	 * Hides the QR code, reports QRCODE_EXCEED when the timer ran out or QRCODE_HIDE otherwise,
	 * then restores the ad's learn-more or skip UI.
	 */
	private synchronized void hideQRCode(final boolean isQrcodeExceed) {
		Log.d(TAG, "hideQRCode");
		// Prevents the timed hide from firing again after a manual hide.
		mHandler.removeCallbacks(qrcodeHideRunnable);
		// The flag is set only when the controller's tag matches the current ad's click-through or
		// banner scan URL. That means the QR code just hidden belonged to this ad.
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
					// Live streams and a missing player report position 0.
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

		// These branches run after hasShowedForQRCode was updated above. So learn-more is shown
		// again only when the hidden QR code was not for the current in-stream ad.
		if (currentlyAssociatedActivity != null && isPlayingInstreamAd && !hasShowedForQRCode) {

			Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);

			if (imaManager != null && imaManager.getTvbMobileVideoAdAgent() != null) {

				imaManager.getTvbMobileVideoAdAgent().showLearnMore();
			}

		}
		else if(currentlyAssociatedActivity != null && isPlayingInstreamAd && !isPause){
			Log.d(TAG, "clickThroughUrl isPlayingInstreamAd:" + isPlayingInstreamAd);
			// Once IMA reports the ad as skipped, hiding the QR code completes the skip, unless
			// playback is paused.
			if (imaManager != null && imaManager.IsSkiped() && imaManager.getTvbMobileVideoAdAgent() != null) {
				onVideoAdsSkip();
			}
		}
		else if (currentlyAssociatedActivity != null && isShowBanner && TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo != null
				&& !isPause && !TextUtils.isEmpty(TVBAdManager.getInstance(currentlyAssociatedActivity).mBannerInfo.getScanUrl())) {

			ViewGroup container = getAdQrContainer();
			View learnMoreContainer = container.findViewById(R.id_2.banner_skip_ad_layout);
			// The skip layout is inflated only for the channel-info fragment. It is given a fixed
			// id so later hides find and reuse it instead of inflating again.
			if (learnMoreContainer == null && isChannelInfoForCurrentControlFragment()) {
				if (container != null) {
					container.removeAllViews();
					View rootView = LayoutInflater.from(currentlyAssociatedActivity).inflate(R.layout.skip_ad_layout,
							null, false);
					rootView.setId(R.id_2.banner_skip_ad_layout);
					container.addView(rootView);

					learnMoreContainer = rootView;
				}
			}

			if (learnMoreContainer != null) {
				learnMoreContainer.setVisibility(View.VISIBLE);
				View bubbleView = learnMoreContainer.findViewById(R.id_2.learn_more_container);
				if (bubbleView != null) {
					TextView title1 = (TextView) learnMoreContainer.findViewById(R.id_2.learn_more_title1);
					TextView title2 = (TextView) learnMoreContainer.findViewById(R.id_2.learn_more_title2);
					title1.setText(getResources().getString(R.string.learn_more_press));
					title2.setText(getResources().getString(R.string.learn_more_msg));
					// The learn-more bubble stays hidden once this banner's QR code has been
					// shown.
					if (hasShowedForQRCode) {
						bubbleView.setVisibility(View.GONE);
					} else {
						bubbleView.setVisibility(View.VISIBLE);
					}
				}

				View skipContainer = learnMoreContainer.findViewById(R.id_2.skip_ad_container);
				if (skipContainer != null) {
					skipContainer.setVisibility(View.VISIBLE);
					ImageView skipIcon = (ImageView) skipContainer.findViewById(R.id_2.skip_ad_icon);
					skipIcon.setImageDrawable(getResources().getDrawable(R.drawable.back_icon));
				}

				View adContainer = learnMoreContainer.findViewById(R.id_2.ad_container);
				if (adContainer != null) {
					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) adContainer
							.getLayoutParams();
					// LayoutParams margins are in pixels, so this is 40 px and not scaled by
					// density.
					params.bottomMargin = 40;
					adContainer.setLayoutParams(params);
				}
			}
		}
	}

}
