/*
 * Loads Google Mobile Ads custom-template native ads and shows one as an image inside a layout
 * supplied by the caller. One shared instance is configured through initAd and the setters, then
 * loadAd sends a request and reports through Callback: onAdStartLoad once the request is
 * submitted, and onAdReady with the ad, or with null on failure. The caller passes the ad to
 * displayAd, which inflates the layout, sets the image and records an impression. dismissAd clears
 * that layout again. All calls share mCallback, mClickthroughImage (reset on each load) and the
 * isADDisplaying flag.
 */
package com.cydara.media.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.nexstreaming.nexplayerengine.NexVideoRenderer;
import com.cydara.mediaplayer.R;

public class TVBKeyUpManager
{
	public static final String TAG = TVBKeyUpManager.class.getName();
	/**
	 * Lazily created single instance, built under the class lock in getInstance.
	 */
	private static TVBKeyUpManager MANAGER = null;
	private NexVideoRenderer mVideoRendererView;
	private Context mContext;
	private Callback mCallback;
	private String mAdUnitId;
	private String mPpid;
	private String[] mTemplate;
	private Bundle mBundle;
	private String mParamsId;
	private String mClickthroughImage;
	/**
	 * Set true by displayAd and false by initAd and dismissAd; isShowing returns it.
	 */
	public boolean isADDisplaying = false;
	
	/**
	 * Registered for every template id in loadAd, so ads of all configured templates arrive here.
	 */
	NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener mOnCustomTemplateAdLoadedListener = new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener()
		{

			@Override
			public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad)
			{
				Log.e(TAG, "onCustomTemplateAdLoaded " + (ad!=null ? ad.getAvailableAssetNames() : ""));
				// onAdReady runs before mClickthroughImage is captured below, so
				// hasClickthroughImage() called inside that callback still sees the null that
				// loadAd set.
				if(mCallback!=null){
					mCallback.onAdReady(ad);
				}
				// The URI is stored only when a ClickthroughImage asset exists and its URI string
				// is non-empty; otherwise the field stays null from the reset in loadAd.
				if(ad!=null
						&& ad.getImage("ClickthroughImage") !=null
						&& !TextUtils.isEmpty(ad.getImage("ClickthroughImage").getUri().toString()))
				{
					Log.e("I/Ads","onCustomTemplateAdLoaded ClickthroughImage"+ad.getImage("ClickthroughImage").getUri().toString());
					mClickthroughImage = ad.getImage("ClickthroughImage").getUri().toString();
				}
			}
		};

	NativeCustomTemplateAd.OnCustomClickListener mOnCustomClickListener = new NativeCustomTemplateAd.OnCustomClickListener()
		{
			@Override
			public void onCustomClick(NativeCustomTemplateAd ad, String assetName)
			{
				Log.e(TAG, "onCustomClick " + assetName);
			}
		};



	public TVBKeyUpManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Only the first call's application context is kept; context arguments on later calls are
	 * ignored.
	 */
	public static TVBKeyUpManager getInstance(Context context) {
		if (MANAGER == null) {
			synchronized (TVBKeyUpManager.class) {
				if (MANAGER == null) {
					MANAGER = new TVBKeyUpManager(context.getApplicationContext());
				}
			}
		}
		return MANAGER;
	}
	
	/**
	 * Drops only the callback and renderer references; the ad unit, templates, bundle and
	 * clickthrough URI remain for the next load.
	 */
	public void destroy(){
		if(mCallback!=null){
			mCallback = null;
		}
		if(mVideoRendererView!=null){
			mVideoRendererView = null;
		}
	}
	
	public void initAd(String adUnit, String[] template, Bundle bundle) {
		setAdUnitId(adUnit);
		setTemplate(template);
		setBundle(bundle);
		this.isADDisplaying = false;
	}
	
	public void setAdUnitId(String adUnitId) {
		this.mAdUnitId = adUnitId;
	}

	public void setTemplate(String[] template) {
		this.mTemplate = template;
	}
	
	public void setBundle(Bundle bundle) {
		this.mBundle = bundle;

	}
	
	public void setPpid(String ppid) {
		this.mPpid = ppid;

	}
	
	public void setParamsId(String paramsId) {
		this.mParamsId = paramsId;
	}
	
	public boolean isShowing(){
		return isADDisplaying;
	}
	
	public boolean hasClickthroughImage(){
		return !TextUtils.isEmpty(mClickthroughImage);
	}
	
	public String getClickthroughImage(){
		return mClickthroughImage;
	}
	
	public void setVideoRendererView(NexVideoRenderer v){
		mVideoRendererView = v;
	}

	public void loadAd(boolean isLive, String videoID, String programmeId, String episodeId, Callback callback) {
		Log.e(TAG, "loadAd ");
		// With missing configuration the method returns without invoking the callback, so the
		// caller receives neither onAdStartLoad nor onAdReady.
		if (TextUtils.isEmpty(this.mAdUnitId) || this.mTemplate== null || this.mTemplate.length == 0 || this.mBundle == null){
			Log.e(TAG, "loadAd "+"Unit:" + this.mAdUnitId + " Template:" + this.mTemplate + " Bundle:" + this.mBundle);
			return;
		}
		if ((this.mContext == null) ) {
			return;
		}
		// Cleared before the new request so a URI from the previous ad is not reported for this
		// one.
		mClickthroughImage = null;
		mCallback = callback;
		// Failure is reported as onAdReady(null); onAdLoaded only logs, because the loaded ad is
		// delivered through the template listener.
		AdLoader.Builder builder = new AdLoader.Builder(this.mContext, this.mAdUnitId).withAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(int errorCode) 
							{
								Log.e(TAG, "onAdFailedToLoad "+errorCode);
								if(mCallback!=null){
									mCallback.onAdReady(null);
								}
								super.onAdFailedToLoad(errorCode);
							}

							@Override
							public void onAdLoaded() {
								Log.e(TAG, "onAdLoaded "+mAdUnitId);
								super.onAdLoaded();
							}});
		for (String t : this.mTemplate) {
			// A null click listener is passed, so mOnCustomClickListener is not attached here.
			builder = builder.forCustomTemplateAd(t, mOnCustomTemplateAdLoadedListener, null);
		}
		AdLoader adLoader = builder.build();
		 PublisherAdRequest.Builder mPublisherAdRequestBuilder = new PublisherAdRequest.Builder();
		 // Writes into the same Bundle passed to initAd, so the values put here persist into later
		 // loads.
		 mBundle.putString("keyword", videoID);
		 if(mBundle!=null){
			 // programmeId is written only when it is absent or still "x"; an empty argument
			 // writes "x". For example, a bundle holding "x" with argument "123" becomes "123",
			 // and a later load with "456" keeps "123" because the stored value is no longer "x".
			 if(mBundle.containsKey("programmeId")
		    		&& mBundle.getString("programmeId").equals("x")){
		    	 mBundle.putString("programmeId",TextUtils.isEmpty(programmeId) ? "x" : programmeId);
		     }else if(!mBundle.containsKey("programmeId")){
		    	 mBundle.putString("programmeId",TextUtils.isEmpty(programmeId) ? "x" : programmeId);
		     }
		     
		     // Same rule as programmeId, applied to the episode key with episodeId.
		     if(mBundle.containsKey("episode")
		    		&& mBundle.getString("episode").equals("x")){
		    	 mBundle.putString("episode",TextUtils.isEmpty(episodeId) ? "x" : episodeId);
		     }else if(!mBundle.containsKey("episode")){
		    	 mBundle.putString("episode",TextUtils.isEmpty(episodeId) ? "x" : episodeId);
		     }
		 }
		 Log.e(TAG, "bundle "+mBundle);
		 AdMobExtras extras = new AdMobExtras(mBundle);
		 mPublisherAdRequestBuilder.setPublisherProvidedId(this.mPpid);
		 mPublisherAdRequestBuilder.addNetworkExtras(extras);
		 adLoader.loadAd(mPublisherAdRequestBuilder.build());
		 // Called after adLoader.loadAd has submitted the request.
		 if(mCallback!=null){
			 mCallback.onAdStartLoad();
		 }
	}

	public void dismissAd(ViewGroup adLayout, NativeCustomTemplateAd adData){
		if (adLayout != null) {
			ImageView imageView = (ImageView)adLayout.findViewById(R.id.contentad_image);
			if(imageView!=null){
			Drawable drawable = imageView.getDrawable();
			if(drawable!=null){
				// Detaching the drawable's callback means the drawable no longer refers back to
				// the ImageView before the view is removed.
				drawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
			}
		    adLayout.removeAllViews();
		}
		// Reset even when adLayout is null.
		this.isADDisplaying = false;
	}

	public void displayAd(ViewGroup adLayout, NativeCustomTemplateAd adData){
		Log.e(TAG, "I/Ads"+"displayAd ");
		// The flag is set before displayUshapeAd checks the layout, so isShowing() is true even if
		// adLayout is null.
		isADDisplaying = true;
        displayUshapeAd(adLayout, adData);
	}
	
	private void displayUshapeAd(ViewGroup adLayout, NativeCustomTemplateAd adData){
		Log.e(TAG, "I/Ads"+ "displayUshapeAd ");
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) adLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.layout_ad_ushape, adLayout, false);

        adLayout.addView(view);

        // The pivot sits at the horizontal screen centre on the top edge, for example x = 540 on a
        // 1080-pixel-wide screen, and the scale is reset to 1.
        adLayout.setPivotX(screenWidth() / 2);
        adLayout.setPivotY(0);
        adLayout.setScaleX(1f);
        adLayout.setScaleY(1f);

        // With a null ad the empty layout stays inflated and no impression is recorded.
        if (adData == null) {
            return;
        }
        displayCustomTemplateAd(view, adData);
        adData.recordImpression();
	}
	
	public void displayCustomTemplateAd(View view, NativeCustomTemplateAd customTemplateAd) 
	{
		// Requires the view to contain contentad_image and the ad to have an asset named "Image".
		ImageView imageView = (ImageView) view.findViewById(R.id.contentad_image);
        Log.e(TAG, "getAvailableAssetNames "+customTemplateAd.getAvailableAssetNames());
        imageView.setImageDrawable(customTemplateAd.getImage("Image").getDrawable());
        // Touches on the ad image are forwarded to the video renderer
        imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mVideoRendererView!=null){
					mVideoRendererView.dispatchTouchEvent(event);
				}
				// Returning true consumes every touch on the image, even when no renderer is set.
				return true;
			}
		});
	}
	
	/**
	 * Measured from the application context's display metrics, in pixels.
	 */
	private int screenWidth() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

	public interface Callback
	{
		void onAdStartLoad();

		void onAdReady(NativeCustomTemplateAd adData);

		void onAdClick();
	}
}
