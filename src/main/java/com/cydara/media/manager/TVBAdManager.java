/*
 * Runs the player's overlay ads. getInstance builds one shared manager from the application
 * context, and initAd stores the ad unit, template ids and base targeting. loadAd merges that
 * targeting with per-call params, requests one custom-template ad and keeps it as currentAd, which
 * every asset getter reads through text(). changePlayerSize, changePlayerSizeForJ,
 * changePlayerSizeWorkround and dismissAd resize the renderer against its parent; only
 * changePlayerSize(show) and dismissAd also update isADDisplaying and notify the status callback.
 * destory clears the ad and UI state but keeps the configuration.
 */
package com.cydara.media.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydara.media.info.BannerInfo;
import com.cydara.media.player.mediaplayer.VideoRenderer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * The player's overlay ads (U-shape, L-shape) around the video, one per process: it loads a
 * native custom-template ad for the ad unit, shrinks the video to make room for it and puts it
 * back, and keeps what the ad offers (its action, scan and landing links, T-commerce data).
 */
public class TVBAdManager {

    public enum ActionType { NORMAL, UNILINK, OCB, OKBUY }

    public enum AdType { USHAPE, LSHAPE, INVERTED_LSHAPE }

    public enum AdUIStatus { SHOWED, HIDED }

    public interface AdUIStatusCallback {
        void onAdUIStatus(AdUIStatus status);
    }

    public interface Callback {
        void onAdStartLoad();

        void onAdReady(NativeCustomTemplateAd ad);

        void onAdClick();
    }

    /** How much of the screen the shrunk video keeps. */
    private static final float SHRUNK = 0.8f;

    /**
     * Created once and kept for the whole process; it holds only the application context, so no
     * Activity is retained through it.
     */
    private static TVBAdManager instance;

    private final Context context;
    /**
     * Callers set and read this field directly; only destory clears it.
     */
    public BannerInfo mBannerInfo;
    public AdType mAdType = AdType.USHAPE;
    /**
     * Callers read this field directly. changePlayerSize(true) and setShapeShowStatus set it;
     * dismissAd, setShapeShowStatus(false) and destory clear it.
     */
    public boolean isADDisplaying = false;
    private String adUnit;
    private String[] templateIds;
    private Bundle custParams;
    private String ppid;
    private String bossId;
    private String deviceId;
    private String rdid;
    private String ecid;
    private ActionType actionType = ActionType.NORMAL;
    private AdUIStatusCallback statusCallback;
    private NativeCustomTemplateAd currentAd;

    private TVBAdManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two first calls cannot build two managers; later calls ignore their
     * context and return the first instance.
     */
    public static synchronized TVBAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new TVBAdManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The Bundle is stored as given and copied only in loadAd, so later changes to it reach every
     * later load.
     */
    public void initAd(String adUnit, String[] templateIds, Bundle custParams) {
        this.adUnit = adUnit;
        this.templateIds = templateIds;
        this.custParams = custParams;
    }

    public void setPpid(String ppid) { this.ppid = ppid; }
    public void setBossId(String bossId) { this.bossId = bossId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setRDID(String rdid) { this.rdid = rdid; }
    public void setECID(String ecid) { this.ecid = ecid; }
    public void setActionType(ActionType type) { this.actionType = type; }
    public ActionType getActionType() { return actionType; }
    public void setAdUIStatusCallback(AdUIStatusCallback callback) { this.statusCallback = callback; }
    public Bundle getBundle() { return custParams; }

    /** Loads one ad of templateId for adUnit; the callback gets it, or null when none came. */
    public void loadAd(boolean isLive, String adUnit, String templateId, String ppid, java.util.HashMap<String, String> params,
                       final Callback callback) {
        // Starting from a copy keeps per-call params out of custParams. A key in params overrides
        // the same key from custParams: custParams {pos=a} plus params {pos=b} sends pos=b.
        Bundle targeting = custParams == null ? new Bundle() : new Bundle(custParams);
        if (params != null) {
            for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                targeting.putString(entry.getKey(), entry.getValue());
            }
        }
        // Only onAdFailedToLoad is overridden, so other AdListener events are ignored here; clicks
        // reach the caller through the custom-click handler.
        AdLoader loader = new AdLoader.Builder(context, adUnit).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onAdReady(null);
            }
        }).forCustomTemplateAd(templateId, ad -> {
            // The loaded ad becomes currentAd, and every asset getter below reads from it until
            // destroyMethod or destory clears it.
            currentAd = ad;
            callback.onAdReady(ad);
        }, (ad, asset) -> callback.onAdClick()).build();
        loader.loadAd(new PublisherAdRequest.Builder().setPublisherProvidedId(ppid).addNetworkExtras(new AdMobExtras(targeting)).build());
        // This is reported right after the request is handed to the loader, before any result
        // arrives.
        callback.onAdStartLoad();
    }

    /**
     * This only sets the flag: unlike changePlayerSize and dismissAd, it neither resizes the video
     * nor notifies the status callback.
     */
    public void setShapeShowStatus(boolean showing) {
        isADDisplaying = showing;
    }

    /** Shrinks the video into its corner and shows the ad's image behind it, or puts the video back. */
    public void changePlayerSize(VideoRenderer renderer, FrameLayout placeHolder, NativeCustomTemplateAd ad, boolean show) {
        // Showing resizes the video, sets the flag and reports SHOWED even without an "Image"
        // asset; in that case the placeholder is left as it was and no impression is recorded.
        if (show) {
            resize(renderer, SHRUNK);
            if (placeHolder != null && ad != null && ad.getImage("Image") != null) {
                ImageView image = new ImageView(placeHolder.getContext());
                image.setImageDrawable(ad.getImage("Image").getDrawable());
                // Clearing the placeholder first means repeated shows leave only one ad image in
                // it.
                placeHolder.removeAllViews();
                placeHolder.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ad.recordImpression();
            }
            isADDisplaying = true;
            status(AdUIStatus.SHOWED);
        } else {
            // Hiding only restores the size. isADDisplaying stays true and no HIDED status is
            // sent; dismissAd does both.
            resize(renderer, 1f);
        }
    }

    /** The L-shape of the T-commerce panel: the same shrink without an ad image. */
    public void changePlayerSizeForJ(VideoRenderer renderer, FrameLayout placeHolder, NativeCustomTemplateAd ad, boolean show) {
        // The placeHolder and ad arguments are not read; only the renderer is resized.
        resize(renderer, show ? SHRUNK : 1f);
    }

    /** Puts the video back to full size after an overlay ad's time ran out. */
    public void changePlayerSizeWorkround(VideoRenderer renderer, FrameLayout placeHolder, NativeCustomTemplateAd ad) {
        // Unlike dismissAd, this leaves the placeholder, the display flag and the status callback
        // untouched.
        resize(renderer, 1f);
    }

    public void dismissAd(VideoRenderer renderer, FrameLayout placeHolder, NativeCustomTemplateAd ad) {
        resize(renderer, 1f);
        if (placeHolder != null) {
            placeHolder.removeAllViews();
        }
        isADDisplaying = false;
        status(AdUIStatus.HIDED);
    }

    public void destroyMethod(NativeCustomTemplateAd ad) {
        // currentAd is cleared only when ad is the one last loaded, so dropping an older ad keeps
        // the getters working for the current one.
        if (ad == currentAd) {
            currentAd = null;
        }
    }

    /**
     * The ad unit, targeting and ids from initAd and the setters are kept, so loadAd can run again
     * without calling initAd.
     */
    public void destory() {
        currentAd = null;
        isADDisplaying = false;
        statusCallback = null;
        mBannerInfo = null;
    }

    public boolean hasScanTrackUrl() {
        return text("ScanTrackUrl") != null;
    }

    public String getScanTrackUrl() { return text("ScanTrackUrl"); }
    public String getSanLandingUrl() { return text("LandingUrl"); }
    public String getOneClickBuyFeedURL() { return text("FeedUrl"); }
    public String getSite() { return text("Site"); }
    public String getSku() { return text("Sku"); }
    public String getImage() { return text("ImageURL"); }

    /**
     * Returns 0 when no ad is loaded or it has no "Cat" text. Text that is not a decimal integer
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getCat() {
        String cat = text("Cat");
        return cat == null ? 0 : Integer.parseInt(cat);
    }

    private String text(String asset) {
        // Returns null both when no ad is loaded and when the ad has no text asset of that name.
        CharSequence value = currentAd == null ? null : currentAd.getText(asset);
        return value == null ? null : value.toString();
    }

    private void status(AdUIStatus status) {
        if (statusCallback != null) {
            statusCallback.onAdUIStatus(status);
        }
    }

    private static void resize(VideoRenderer renderer, float share) {
        // Nothing happens without a renderer or a ViewGroup parent, because the target size is
        // taken from the parent.
        if (renderer == null || !(renderer.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) renderer.getParent();
        ViewGroup.LayoutParams params = renderer.getLayoutParams();
        // The size is a truncated share of the parent's current pixel size: a 1920x1080 parent
        // with share 0.8 gives 1536x864. Any share of 1 or more restores MATCH_PARENT rather than
        // a fixed size.
        params.width = share >= 1f ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (parent.getWidth() * share);
        params.height = share >= 1f ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (parent.getHeight() * share);
        // The edited params must be set back so that the view lays itself out again.
        renderer.setLayoutParams(params);
    }
}
