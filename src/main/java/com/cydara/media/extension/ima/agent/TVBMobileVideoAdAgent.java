/*
 * Runs video ads through the IMA SDK for a content player and reports each stage to one listener.
 * initAdsLoader builds the shared display container and the loader, and requestVideoAdByAdTagURL
 * sends a request through them, so it must run first. setVideoAdListener should come before that,
 * because the container only takes the listener's views if a listener is set by then. Each loaded
 * AdsManager replaces the previous one. Its events parse per-ad metadata into Info and post pause
 * and resume callbacks on a shared Handler, which also toggle mIsAdPlaying. destory sets isEnd, so
 * a manager that arrives afterwards is torn down instead of started, and it drops the listener.
 */
package com.cydara.media.extension.ima.agent;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.cydara.media.extension.ima.listener.TVBMobileVideoAdListener;
import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.view.controller.impl.QRCodeUIController;
import com.cydara.mediaplayer.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TVBMobileVideoAdAgent extends TVBMobileAd {

	private static final String PREFS_NAME = "TimeslotPrefsFile";
	protected VideoAdPlayer videoAdPlayer;
	private String imaPpid;

	private ImaSdkFactory mSdkFactory;
	private String mAdTag;
	private AdsLoader mAdsLoader;
	private AdsManager mAdsManager;
	private TVBMobileVideoAdListener videoAdListener;
	private AdDisplayContainer mAdDisplayContainer;
	private String videoAdType;
	private String adSite = null;
	private String language = "zh-TW";
	/**
	 * Set only when a request goes out while a listener exists. The first loader error or manager
	 * load clears it, so onVideoAdsDataResponese fires at most once per request.
	 */
	private boolean isRequest = false;
	/**
	 * Set by destory and cleared by initAdsLoader; AdsLoadedListener reads it to decide between
	 * destroying and initialising a newly loaded manager.
	 */
	private boolean isEnd = false;
	/**
	 * Cleared in initAdsLoader and set when a loaded manager's cue points contain -1; nothing in
	 * this class sets it back to false in between.
	 */
	public boolean hasPostRoll = false;
	private boolean enableOMID = false;
	/**
	 * Handler() takes the looper of the thread that initialises this class, and every instance
	 * posts its listener callbacks and its delayed teardown to that one handler.
	 */
	private static final Handler mHandler = new Handler();
	private HashMap<String, String> custParam;
	/**
	 * Becomes true when the pauseContent runnable runs or on RESUMED, and false when the
	 * resumeContent runnable runs or on PAUSED. It selects the resume code and whether destory
	 * tears down at once or after a delay.
	 */
	private boolean mIsAdPlaying;
	/**
	 * Read reflectively from the ad on each STARTED. It gates isBlank, click and showLearnMore.
	 */
	private String mClickThroughUrl = null;
	private Info info;
	/**
	 * One-shot request set by discardAdBreak and consumed by the next CONTENT_PAUSE_REQUESTED
	 * whose pod index is above 0.
	 */
	private boolean shouldSkipAdBreak = false;

	/**
	 * This form and the next leave imaPpid null and info null; initAdsLoader creates an Info
	 * either way.
	 */
	public TVBMobileVideoAdAgent(Context context, VideoAdPlayer videoAdPlayer) {
		super(context);
		this.videoAdPlayer = videoAdPlayer;
	}

	public TVBMobileVideoAdAgent(Context context, VideoAdPlayer videoAdPlayer, String language) {
		super(context);
		this.videoAdPlayer = videoAdPlayer;
		this.language = language;
	}

	/**
	 * The ppid stored here reaches the SDK settings only if it is non-empty when initAdsLoader
	 * runs.
	 */
	public TVBMobileVideoAdAgent(Context context, VideoAdPlayer videoAdPlayer, String language, String iamPpid) {
		super(context);
		this.videoAdPlayer = videoAdPlayer;
		this.language = language;
		this.imaPpid = iamPpid;
		this.info = new Info();
	}

	/**
	 * Runs initAdsLoader on every call, so each call builds a new container, loader and Info and
	 * resets the session flags before returning the new loader.
	 */
	public AdsLoader getAdsLoader() {
		initAdsLoader();
		return mAdsLoader;
	}

	public void setAdSite(String site) {
		adSite = site;
	}

	public void setEnableOMID(boolean isEnable) {
		this.enableOMID = isEnable;
	}

	public void setCustParam(HashMap<String, String> map) {
		this.custParam = map;
	}

	public HashMap<String, String> getCustParam() {
		return custParam;
	}

	/**
	 * Builds a GET ad tag from the shared base parameters. sz comes from the tablet flag, iu from
	 * adSite and adUnit, and url from getReferrelUrl. A null adSite or app name is appended as the
	 * text null. The correlator is the local time to the second in 14 digits, so two requests in
	 * the same second share it. custParams goes in as given, without encoding, followed by a
	 * trailing ampersand.
	 */
	protected String getAdTagURL(String adUnit, String custParams) {
		StringBuffer url = new StringBuffer("");

		url.append("http://pubads.g.doubleclick.net/gampad/ads?");
		url.append("sz=").append(getVideoAdSize());
		url.append("&iu=/7299/").append(adSite).append("/").append(adUnit);
		url.append("&ciu_szs=&env=vp&gdfp_req=1&impl=s&output=xml_vast3&unviewed_position_start=1&m_ast=vast&url=")
				.append(getReferrelUrl());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String correlator = dateFormat.format(date);
		url.append("&correlator=").append(correlator);

		url.append("&cust_params=").append(custParams).append("&");

		return url.toString();
	}

	/**
	 * Produces the same URL as the two-argument form, with cust as the cust_params value.
	 */
	protected String getAdTagURL(String adUnit, String cust, HashMap<String, String> map) {
		StringBuffer url = new StringBuffer("");

		url.append("http://pubads.g.doubleclick.net/gampad/ads?");
		url.append("sz=").append(getVideoAdSize());
		url.append("&iu=/7299/").append(adSite).append("/").append(adUnit);
		url.append("&ciu_szs=&env=vp&gdfp_req=1&impl=s&output=xml_vast3&unviewed_position_start=1&m_ast=vast&url=")
				.append(getReferrelUrl());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String correlator = dateFormat.format(date);
		url.append("&correlator=").append(correlator);

		url.append("&cust_params=").append(cust).append("&");

		return url.toString();
	}

	/**
	 * Needs initAdsLoader to have run, since it uses mAdsLoader and mSdkFactory directly. Only
	 * preroll or midroll replace the stored ad type; any other value, or null, keeps the previous
	 * one. The request carries the listener's progress provider, so the SDK can schedule
	 * cue-pointed breaks against content time.
	 */
	public void requestVideoAdByAdTagURL(String adTagURL, String videoAdType) {
		System.err.println("VIDEO_AD:::requestVideoAdByAdtagURL:::adTagUrl is:::" + adTagURL);
		System.err.println("VIDEO_AD:::requestVideoAdByAdtagURL:::adType is:::" + videoAdType);
		if (videoAdType != null && (videoAdType.equals("preroll") || videoAdType.equals("midroll")))
			setVideoAdType(videoAdType);

		// Destroys the previous manager so its events stop before a new one is loaded.
		if (null != mAdsManager)
			mAdsManager.destroy();

		mAdsLoader.contentComplete();

		AdsRequest request = mSdkFactory.createAdsRequest();
		this.mAdTag = adTagURL;
		request.setAdTagUrl(adTagURL);
		if (getVideoAdListener() != null) {
			request.setContentProgressProvider(getVideoAdListener().getContentProgressProvider());
		}
		mAdsLoader.requestAds(request);
		// isRequest is armed only when a listener will receive the matching response, so a later
		// loader error or load without a listener reports nothing.
		if (getVideoAdListener() != null) {
			isRequest = true;
			getVideoAdListener().onVideoAdsDataSendingRequest();
		}
	}

	/**
	 * Resets the per-session state and rebuilds the SDK objects. Language comes from the device
	 * locale: language zh with country TW gives zh-TW. The listener's ad UI container and
	 * skip-title overlay are attached only if a listener is already set. The loader is created
	 * with the application context.
	 */
	public void initAdsLoader() {
		this.hasPostRoll = false;
		this.mIsAdPlaying = false;
		this.isEnd = false;
		this.info = new Info();
		ImaSdkSettings imaSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
		imaSettings.setLanguage(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
		if (!TextUtils.isEmpty(imaPpid)) {
			imaSettings.setPpid(imaPpid);
		}
		mSdkFactory = ImaSdkFactory.getInstance();

		// Create an AdDisplayContainer. Use the same instance of
		// AdDisplayContainer for all ads.
		mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
		mAdDisplayContainer.setPlayer(videoAdPlayer);
		if (getVideoAdListener() != null) {
			mAdDisplayContainer.setAdContainer(getVideoAdListener().getAdUiContainer());
			mAdDisplayContainer.registerVideoControlsOverlay(getVideoAdListener().getSkipAdTitle());
		}

		// Create the ads loader.
		mAdsLoader = mSdkFactory.createAdsLoader(getContext().getApplicationContext(), imaSettings, mAdDisplayContainer);

		// Add listeners for when ads are loaded and errors.
		mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
			@Override
			public void onAdError(AdErrorEvent error) {
				// Reports the failed request once, through the same isRequest handshake as the
				// success path.
				if (getVideoAdListener() != null && isRequest) {
					isRequest = false;
					getVideoAdListener().onVideoAdsDataResponese(false);
				}
				log("AdsLoader Ad Error: " + error.getError().getMessage());
				log("AdsLoader Ad Error: " + error.getError().getErrorCodeNumber());
				log("AdsLoader Ad Error: " + error.getError().getErrorCode());
				// UNKNOWN_AD_RESPONSE is reported as an empty playlist; every other loader error
				// becomes PLAYLIST_ERROR. Both go through resumeContent, so content resumes either
				// way.
				if (error != null && error.getError() != null
						&& error.getError().getErrorCode() == AdError.AdErrorCode.UNKNOWN_AD_RESPONSE) {
					resumeContent(TVBAdError.PLAYLIST_EMPTY);
				} else {
					resumeContent(TVBAdError.PLAYLIST_ERROR);
				}
			}
		});
		mAdsLoader.addAdsLoadedListener(new AdsLoadedListener());
	}

	/**
	 * Handles each manager load in this order: store the manager, answer the pending request,
	 * attach the error listener, scan cue points, attach the event listener, and finally init or
	 * destroy depending on isEnd.
	 */
	private class AdsLoadedListener implements com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener {
		@Override
		public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
			log("Ad onAdsManagerLoaded: ");
			mAdsManager = adsManagerLoadedEvent.getAdsManager();
			// Attach the AdEvent and AdErrorEvent listeners before the
			// AdsManager is initialized.
			if (getVideoAdListener() != null && isRequest) {
				isRequest = false;
				getVideoAdListener().onVideoAdsDataResponese(true);
			}
			mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
				@Override
				public void onAdError(AdErrorEvent error) {
					log("Ad Error: " + error.getError().getMessage());
					// The listener first gets a zeroed event response, and then the ADS_ERROR
					// failure that resumes content.
					if (getVideoAdListener() != null) {
						getVideoAdListener().onVideoAdsEventResponse(false, 0, 0, 0, 0.0, null);
					}
					resumeContent(TVBAdError.ADS_ERROR);
				}
			});

			List<Float> adCuePoints = mAdsManager.getAdCuePoints();
			for (float cuePoint : adCuePoints) {
				log("getAdCuePoints: " + cuePoint);
				// a cue point of -1 marks a postroll
				if (cuePoint == -1.0f) {
					hasPostRoll = true;
				}
			}
			mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
				@Override
				public void onAdEvent(AdEvent event) {
					log("Event: " + event.getType());
					// Each SDK event maps to a listener callback or a state change. Callbacks that
					// touch the listener are posted to mHandler and not run inline.
					switch (event.getType()) {
					case LOADED:
						// AdEvent.AdEventType.LOADED will be fired when ads
						// are ready to be played. AdsManager.start() begins ad
						// playback.
						if (null != mAdsManager)
							mAdsManager.start();
						break;

					// Reads skip data, the survey URL and trafficking parameters for the ad that
					// has just started, and refreshes Info and the click URL. For trafficking
					// parameters orderId=12,action=okbuy, adParams gets both pairs, orderId
					// becomes 12, advertiserId stays 0 and type becomes OKBUY.
					case STARTED:
						mClickThroughUrl = null;
						double skipOffset = 0;
						boolean bIsSkippable = false;
						String surveyUrl = null;
						if (null != event.getAd()) {
							skipOffset = event.getAd().getSkipTimeOffset();
							bIsSkippable = event.getAd().isSkippable();
							surveyUrl = event.getAd().getSurveyUrl();
							log("surveryUrl: " + surveyUrl);

							if (getVideoAdListener() != null) {
								getVideoAdListener().onVideoAdsSkip(bIsSkippable, skipOffset);
							}
							// custom key/value pairs from the trafficking parameters
							HashMap<String, String> adParams = new HashMap<String, String>();
							Info.Type type = Info.Type.NORMAL;
							String orderId = "0";
							String advertiserId = "0";
							String parameters = event.getAd().getTraffickingParameters();
							if (!TextUtils.isEmpty(parameters)) {
								String[] keyValues = parameters.split(",");
								for (String keyValue : keyValues) {
									// indexOf > 0 demands a non-empty key. split drops a trailing
									// empty value, so k= is skipped, and a=b=c stores a with value
									// b.
									if (!TextUtils.isEmpty(keyValue) && keyValue.indexOf("=") > 0) {
										String[] tmp = keyValue.split("=");
										if (tmp.length > 1) {
											log("Key:" + tmp[0] + " value:" + tmp[1]);
											adParams.put(tmp[0], tmp[1]);
										}
									}
									if (keyValue.contains("orderId")) {
										orderId = keyValue.replace("orderId=", "");
									}
									if (keyValue.contains("advertiserId")) {
										advertiserId = keyValue.replace("advertiserId=", "");
									}
									// Each pair is tested again, so the last pair carrying a known
									// action decides the type. Pairs with no action leave it as it
									// was.
									if (keyValue.contains("action=ocb")) {
										type = Info.Type.OCB;
									} else if (keyValue.contains("action=okbuy")) {
										type = Info.Type.OKBUY;
									} else if (keyValue.contains("action=unilink")) {
										type = Info.Type.UNILINK;
									} else if (keyValue.contains("action=unilink")) {
										type = Info.Type.UNILINK;
									} else if (keyValue.contains("action=tcomm")) {
										type = Info.Type.TCOMM;
									}
								}
							}
							// info is null here if COMPLETED cleared it for the previous ad.
							if (info == null) {
								info = new Info();
							}
							info.setOrderId(orderId);
							info.setAdvertiserId(advertiserId);
							info.setVastAdId(event.getAd().getAdId());
							info.setCreativeId(event.getAd().getCreativeId());
							info.setType(type);
							info.setAdParameters(adParams);
							// Returns null if the ad object has no declared field of this name,
							// because getObjFromFields swallows the exception.
							mClickThroughUrl = (String) getObjFromFields(event.getAd(), "clickThroughUrl");

							// The learn-more overlay is skipped while the QR code overlay is
							// showing.
							if (!TextUtils.isEmpty(mClickThroughUrl) && !QRCodeUIController.mShowing) {
								Uri uri = Uri.parse(mClickThroughUrl);
								// getQueryParameter decodes the adurl value. When it is missing or
								// empty, the whole click-through URL is used as the destination.
								String destUrl = uri.getQueryParameter("adurl");
								info.setDestUrl(TextUtils.isEmpty(destUrl) ? mClickThroughUrl : destUrl);

								// The overlay is shown only on STB devices and only when isBlank
								// finds a real destination.
								if (getVideoAdListener() != null && getVideoAdListener().getSkipAdTitle() != null
										&& VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB
										&& !isBlank()) {
									getVideoAdListener().getSkipAdTitle().setVisibility(View.VISIBLE);
									View learnMoreContainer = getVideoAdListener().getSkipAdTitle().findViewById(
											com.cydara.mediaplayer.R.id.learn_more_container);
									View skipAdContainer = getVideoAdListener().getSkipAdTitle().findViewById(
											com.cydara.mediaplayer.R.id.skip_ad_container);
									ImageView learnMoreLogo = (ImageView) getVideoAdListener().getSkipAdTitle()
											.findViewById(com.cydara.mediaplayer.R.id.learn_more_logo);
									// OKBUY and TCOMM share one layout and one icon.
									boolean bIsOkBuy = (type == Info.Type.OKBUY || type == Info.Type.TCOMM);
									if (skipAdContainer != null) {
										skipAdContainer.setVisibility(View.GONE);
									}
									if (learnMoreContainer != null) {
										TextView title = (TextView) learnMoreContainer
												.findViewById(com.cydara.mediaplayer.R.id.learn_more_title1);
										TextView msg = (TextView) learnMoreContainer
												.findViewById(com.cydara.mediaplayer.R.id.learn_more_title2);
										// OCB sets both texts. The OK-buy layout sets only the
										// message, so its title keeps whatever text the view
										// already had. Every other type uses the learn-more texts.
										if (type == Info.Type.OCB) {
											title.setText(getContext().getResources().getString(R.string.ocb_press));
											msg.setText(getContext().getResources().getString(R.string.ocb_to_buy));
										} else if (bIsOkBuy) {
											msg.setText(getContext().getResources().getString(R.string.ok_buy_msg));
										} else {
											title.setText(
													getContext().getResources().getString(R.string.learn_more_press));
											msg.setText(getContext().getResources().getString(R.string.learn_more_msg));
										}

										learnMoreContainer.setVisibility(View.VISIBLE);

										// The casts need the container's parent, and the container
										// itself, to be LinearLayouts; otherwise a
										// ClassCastException is thrown here.
										LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams) learnMoreContainer
												.getLayoutParams();
										// LayoutParams take raw pixels: OK-buy gets height 75,
										// bottom margin 15 and 4 px vertical padding, while other
										// types get 67, 6 and 0.
										layoutParamsTmp.height = bIsOkBuy ? 75 : 67;
										layoutParamsTmp.bottomMargin = bIsOkBuy ? 15 : 6;
										layoutParamsTmp.gravity = Gravity.CENTER;
										learnMoreContainer.setLayoutParams(layoutParamsTmp);

										((LinearLayout) learnMoreContainer).setGravity(Gravity.CENTER);
										learnMoreContainer.setPadding(0, bIsOkBuy ? 4 : 0, 0, bIsOkBuy ? 4 : 0);
									}

									if (learnMoreLogo != null) {
										learnMoreLogo.setImageDrawable(getContext().getResources().getDrawable(
												bIsOkBuy ? R.drawable.ok_buy_icon : R.drawable.ok_btn));

										LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams) learnMoreLogo
												.getLayoutParams();
										// The logo is 82 px tall and top-aligned for OK-buy, and
										// 65 px and centred otherwise.
										layoutParamsTmp.height = bIsOkBuy ? 82 : 65;
										layoutParamsTmp.gravity = bIsOkBuy ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
												: Gravity.CENTER;
										learnMoreLogo.setLayoutParams(layoutParamsTmp);
										learnMoreLogo.setScaleType(
												bIsOkBuy ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_CENTER);
									}

									View skipAdTitleContainer = getVideoAdListener().getSkipAdTitle()
											.findViewById(com.cydara.mediaplayer.R.id.ad_container);
									if (skipAdTitleContainer != null) {
										skipAdTitleContainer.setBackground(getContext().getResources()
												.getDrawable(R.drawable.skip_ad_bg01));
										LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams) skipAdTitleContainer
												.getLayoutParams();
										// Uses the same 55 px bottom margin that showLearnMore
										// applies, so both paths lay out the overlay the same way.
										layoutParamsTmp.bottomMargin = 55;
										skipAdTitleContainer.setLayoutParams(layoutParamsTmp);
									}
								}
							}

							log("getDuration(): " + event.getAd().getDuration());
							log("getTraffickingParameters: " + event.getAd().getTraffickingParameters());
							log("getAdId: " + event.getAd().getAdId());
							log("getCreativeId: " + event.getAd().getCreativeId());
							log("getCreativeAdId: " + event.getAd().getCreativeAdId());
						}

						// With pod info the listener gets the pod counts; without it, the flag is
						// false and zeros are sent, but the survey URL still goes along.
						if (event.getAd() != null && event.getAd().getAdPodInfo() != null) {
							int totalAds = event.getAd().getAdPodInfo().getTotalAds();
							int adPosition = event.getAd().getAdPodInfo().getAdPosition();
							int podIndex = event.getAd().getAdPodInfo().getPodIndex();
							double maxDuration = event.getAd().getAdPodInfo().getMaxDuration();
							log("totalAds: " + totalAds);
							log("adPosition: " + adPosition);
							log("podIndex: " + podIndex);
							log("maxDuration: " + maxDuration);
							if (getVideoAdListener() != null) {
								getVideoAdListener().onVideoAdsEventResponse(true, totalAds, adPosition, podIndex,
										maxDuration, surveyUrl);
							}
						} else {
							if (getVideoAdListener() != null) {
								getVideoAdListener().onVideoAdsEventResponse(false, 0, 0, 0, 0.0, surveyUrl);
							}
						}
						break;

					case LOG:
						if (event.getAdData() != null) {
							log("LOG: " + event.getAdData().toString());
						}
						break;

					// For a break after the preroll (pod index above 0), a pending discard request
					// drops the break and skips pauseContent, so the listener never sees the ad
					// start. At pod 0 the request stays pending.
					case CONTENT_PAUSE_REQUESTED:
						// AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired
						// immediately before a video ad is played.
						if (mAdsManager != null && mAdsManager.getCurrentAd() != null
								&& mAdsManager.getCurrentAd().getAdPodInfo() != null
								&& mAdsManager.getCurrentAd().getAdPodInfo().getPodIndex() > 0) {
							log("Event: discardAdBreak" + mAdsManager.getCurrentAd().getAdPodInfo().getPodIndex());
							if (shouldSkipAdBreak) {
								shouldSkipAdBreak = false;
								mAdsManager.discardAdBreak();
								break;
							}
						}
						pauseContent();
						break;

					case CONTENT_RESUME_REQUESTED:
						// AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is
						// fired when the ad is completed and the content
						// should start playing.
						resumeContent(mIsAdPlaying ? TVBAdError.ADS_NORMRL : TVBAdError.ADS_NO_PREROLL);
						break;
					case PAUSED:
						mIsAdPlaying = false;
						break;
					case RESUMED:
						mIsAdPlaying = true;
						break;
					case COMPLETED:
						// getInfo returns null between the end of one ad and the next STARTED,
						// unless setCurrentAdVideoPath recreates it.
						info = null;
						break;
					// The finished callback is posted, but the manager is destroyed inline, so
					// pause, resume, adsSkip and getAdCuePoints become no-ops as soon as this
					// event returns.
					case ALL_ADS_COMPLETED:
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								public void run() {
									// fired when all video ads have completed
									if (getVideoAdListener() != null) {
										getVideoAdListener().onFinishedVideoAd();
									}
								}
							});
						}
						if (null != mAdsManager) {
							mAdsManager.destroy();
							mAdsManager = null;
						}
						break;
					default:
						break;
					}
				}
			});
			// destory ran while this load was in flight, so the new manager is torn down instead
			// of started.
			if (isEnd) {
				destory(false, false);
			} else {
				AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
				// Show ads in specified media formats.
				List<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("video/mp4");
				// Only MP4 creatives are accepted, video loading may take up to 30 s, and the skip
				// button is not given focus automatically.
				adsRenderingSettings.setLoadVideoTimeout(30 * 1000);
				adsRenderingSettings.setMimeTypes(mimeTypes);
				adsRenderingSettings.setFocusSkipButtonWhenAvailable(false);
				// Initialize the AdsManager.
				mAdsManager.init(adsRenderingSettings);
			}
		}
	}

	/**
	 * Gives app.<name>.android.tvb when an app name is set, and null otherwise.
	 */
	private String getReferrelUrl() {
		if (null != getAppName()) {
			return "app." + getAppName() + ".android.tvb";
		}
		return null;
	}

	public String getClickThroughUrl() {
		return mClickThroughUrl;
	}

	/**
	 * Tablets request 1024x768; other devices request 480x320.
	 */
	private String getVideoAdSize() {
		return isTablet ? "1024x768" : "480x320";
	}

	public void setVideoAdListener(TVBMobileVideoAdListener videoAdListener) {
		this.videoAdListener = videoAdListener;
	}

	protected TVBMobileVideoAdListener getVideoAdListener() {
		return this.videoAdListener;
	}

	protected String getVideoAdType() {
		return this.videoAdType;
	}

	protected void setVideoAdType(String videoAdType) {
		this.videoAdType = videoAdType;
	}

	public String getAdTag() {
		return mAdTag;
	}

	public void setAdTag(String adTag) {
		this.mAdTag = adTag;
	}

	/**
	 * Recreates Info when COMPLETED has cleared it, so the asset path is not lost.
	 */
	public void setCurrentAdVideoPath(String path) {
		if (info == null) {
			info = new Info();
		}
		info.setAssetPath(path);
	}

	public Info getInfo() {
		return info;
	}

	/**
	 * Per-ad metadata filled on STARTED. The IDs default to 0 and the paths to the empty string.
	 * type and adParameters stay null until an ad starts.
	 */
	public static class Info {
		public enum Type {
			NORMAL, OCB, OKBUY, UNILINK, TCOMM
		};

		private String orderId = "0";
		private String advertiserId = "0";
		private String vastAdId = "0";
		private String creativeId = "0";
		private String assetPath = "";
		private String destUrl = "";
		private Type type;
		private HashMap<String, String> adParameters;

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		public String getAdvertiserId() {
			return advertiserId;
		}

		public void setAdvertiserId(String advertiserId) {
			this.advertiserId = advertiserId;
		}

		public String getVastAdId() {
			return vastAdId;
		}

		public void setVastAdId(String vastAdId) {
			this.vastAdId = vastAdId;
		}

		public String getCreativeId() {
			return creativeId;
		}

		public void setCreativeId(String creativeId) {
			this.creativeId = creativeId;
		}

		public String getAssetPath() {
			return assetPath;
		}

		public void setAssetPath(String path) {
			assetPath = path;
		}

		public String getDestUrl() {
			return destUrl;
		}

		public void setDestUrl(String url) {
			destUrl = url;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public HashMap<String, String> getAdParameters() {
			return adParameters;
		}

		public void setAdParameters(HashMap<String, String> map) {
			adParameters = map;
		}
	}

	/**
	 * Passed to onVideoAdFetchFailure for both error and normal outcomes; ADS_NORMRL and
	 * ADS_NO_PREROLL mark the normal ends of an ad break.
	 */
	public static enum TVBAdError {
		PLAYLIST_EMPTY, PLAYLIST_ERROR, ADS_ERROR, ADS_NORMRL, ADS_NO_PREROLL
	}

	/**
	 * The listener is called on the handler's thread, and mIsAdPlaying turns true only after that
	 * callback returns.
	 */
	private void pauseContent() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (getVideoAdListener() != null) {
						getVideoAdListener().onVideoAdFetchSuccess();
					}
					mIsAdPlaying = true;
				}
			});
		}
	}

	/**
	 * error is final so the posted runnable can capture it, and the playing flag is cleared after
	 * the listener has run.
	 */
	private void resumeContent(final TVBAdError error) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (getVideoAdListener() != null) {
						getVideoAdListener().onVideoAdFetchFailure(error);
					}
					mIsAdPlaying = false;
				}
			});
		}
	}

	/**
	 * Has no immediate effect; the next break after the preroll is dropped when its
	 * CONTENT_PAUSE_REQUESTED arrives.
	 */
	public void discardAdBreak() {
		shouldSkipAdBreak = true;
	}

	public void adsSkip() {
		if (null != mAdsManager) {
			mAdsManager.skip();
		}
	}

	/**
	 * Returns null before the first load, after ALL_ADS_COMPLETED and after destory has released
	 * the manager.
	 */
	public List<Float> getAdCuePoints() {
		if (null != mAdsManager)
			return mAdsManager.getAdCuePoints();
		else
			return null;
	}

	/**
	 * getDeclaredField searches only the runtime class itself and not its superclasses. Any
	 * failure, including a null obj, prints a stack trace and returns null. If the field was not
	 * accessible it is unlocked only for the read and then locked again.
	 */
	public Object getObjFromFields(Object obj, String objName) {
		Object nObj = null;
		try {
			// 2.取得字段
			Field siF = obj.getClass().getDeclaredField(objName);
			siF.getName();
			// 4.从类中的到字段的存取权限
			boolean isAccessible = siF.isAccessible();
			// 5.更改字段存取权限
			if (!isAccessible)
				siF.setAccessible(true);
			// 6.取得该字段的值
			nObj = siF.get(obj);
			// 7.还原字段的存取权限，
			if (!isAccessible)
				siF.setAccessible(false);
			return nObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nObj;
	}

	private void log(String message) {
		System.err.println("TVBMobileVideoAdAgent: " + message);
	}

	public void contentComplete() {
		if (null != mAdsLoader)
			mAdsLoader.contentComplete();
	}

	public AdsManager getAdsManager() {
		return mAdsManager;
	}

	public void pause() {
		if (null != mAdsManager) {
			mAdsManager.pause();
		}
	}

	public void resume() {
		if (null != mAdsManager) {
			mAdsManager.resume();
		}
	}

	// hide the learn more container
	public void click() {
		// Does nothing unless a click-through URL exists. It hides the whole skip-title overlay
		// and then the learn-more container inside it.
		if (!TextUtils.isEmpty(mClickThroughUrl) && getVideoAdListener() != null
				&& getVideoAdListener().getSkipAdTitle() != null) {
			getVideoAdListener().getSkipAdTitle().setVisibility(View.GONE);
			View learnMoreContainer = getVideoAdListener().getSkipAdTitle()
					.findViewById(com.cydara.mediaplayer.R.id.learn_more_container);
			if (learnMoreContainer != null) {
				learnMoreContainer.setVisibility(View.GONE);
			}
		}
	}

	public void showLearnMore() {
		// Undoes click, but only when the destination is not blank. Unlike STARTED, it checks
		// neither the device type nor the QR overlay.
		if (!TextUtils.isEmpty(mClickThroughUrl) && getVideoAdListener() != null
				&& getVideoAdListener().getSkipAdTitle() != null && !isBlank()) {
			getVideoAdListener().getSkipAdTitle().setVisibility(View.VISIBLE);
			View learnMoreContainer = getVideoAdListener().getSkipAdTitle()
					.findViewById(com.cydara.mediaplayer.R.id.learn_more_container);
			if (learnMoreContainer != null) {
				learnMoreContainer.setVisibility(View.VISIBLE);
			}
			View skipAdTitleContainer = getVideoAdListener().getSkipAdTitle()
					.findViewById(com.cydara.mediaplayer.R.id.ad_container);
			if (skipAdTitleContainer != null) {
				LinearLayout.LayoutParams layoutParamsTmp = (LinearLayout.LayoutParams) skipAdTitleContainer
						.getLayoutParams();
				layoutParamsTmp.bottomMargin = 55;
				skipAdTitleContainer.setLayoutParams(layoutParamsTmp);
			}
		}
	}

	/**
	 * Returns true when there is no click-through URL. Otherwise it tests the destination (adurl
	 * or the full URL) for ://blank.org, either plain or URL-encoded as %3A%2F%2Fblank.org.
	 */
	public boolean isBlank() {
		if (!TextUtils.isEmpty(mClickThroughUrl)) {
			Uri uri = Uri.parse(mClickThroughUrl);
			String adUrl = uri.getQueryParameter("adurl");
			String tmp = TextUtils.isEmpty(adUrl) ? mClickThroughUrl : adUrl;

			try {
				return (tmp.contains("://blank.org")
						|| tmp.contains(URLEncoder.encode("://blank.org", "UTF-8"))) ? true : false;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * With no ad playing and keepAdBreak false, it destroys the manager and container at once.
	 * Otherwise it discards the current break and defers the same teardown by 500 ms.
	 * isActivityDestory decides whether the container is dropped or reattached to the listener's
	 * view. With no manager, only isEnd and the listener change.
	 */
	public void destory(final boolean isActivityDestory, final boolean keepAdBreak) {
		log("destory");
		isEnd = true;
		if (mAdsManager != null) {
			if (!mIsAdPlaying && !keepAdBreak) {
				mAdsManager.destroy();
				mAdsManager = null;

				if (mAdDisplayContainer != null) {
					mAdDisplayContainer.destroy();
					mAdDisplayContainer.unregisterAllVideoControlsOverlays();
					if (mAdDisplayContainer.getAdContainer() != null) {
						mAdDisplayContainer.getAdContainer().removeAllViews();
					}

					if (isActivityDestory) {
						mAdDisplayContainer = null;
					} else {
						if (getVideoAdListener() != null) {
							mAdDisplayContainer.setAdContainer(getVideoAdListener().getAdUiContainer());
						}
					}
				}
			} else {
				mAdsManager.discardAdBreak();
				// The deferred runnable runs after videoAdListener has been cleared below. The
				// reattach step therefore finds a listener only if setVideoAdListener is called
				// again within the delay.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mAdsManager != null) {
							mAdsManager.destroy();
							mAdsManager = null;
						}

						if (mAdDisplayContainer != null) {
							mAdDisplayContainer.destroy();
							mAdDisplayContainer.unregisterAllVideoControlsOverlays();
							if (mAdDisplayContainer.getAdContainer() != null) {
								mAdDisplayContainer.getAdContainer().removeAllViews();
							}

							if (isActivityDestory) {
								mAdDisplayContainer = null;
							} else {
								if (getVideoAdListener() != null) {
									mAdDisplayContainer.setAdContainer(getVideoAdListener().getAdUiContainer());
								}
							}
						}
					}
				}, 500);
			}
		}

		// Cleared after teardown has been scheduled. Posted callbacks that run later find no
		// listener and skip it.
		videoAdListener = null;
	}
}
