/*
 * Resolves an ad tag into a pre-roll pod of linear ads without the IMA SDK's ad rules, wrapper
 * following and tracking pings, and it never reads the settings passed in.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt), old
 * 3.x API shape. requestAds fetches the ad tag URL over HTTP off the main thread and reads it as
 * VAST: each InLine Ad gives one linear ad of a pre-roll pod (its MediaFile, Duration, skipoffset,
 * ClickThrough, AdParameters as trafficking parameters). The loaded AdsManager then plays the pod
 * through the app's VideoAdPlayer and reports the ad events; everything reaches the listeners on
 * the main thread. A failed fetch, an empty response or one that is not VAST is an AdErrorEvent.
 */
public class AdsLoader {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private final ImaSdkSettings settings;
    private final AdDisplayContainer container;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    AdsLoader(ImaSdkSettings settings, AdDisplayContainer container) {
        this.settings = settings;
        this.container = container;
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /** Tells the SDK that the content ended; a pre-roll-only pod has nothing left to play. */
    public void contentComplete() {
    }

    public void requestAds(AdsRequest request) {
        final String tag = request.adTagUrl;
        if (TextUtils.isEmpty(tag)) {
            fail(new AdError(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "No ad tag URL"));
            return;
        }
        NETWORK.execute(() -> {
            List<Ad> ads;
            try {
                ads = parseVast(fetch(tag));
            } catch (AdError e) {
                fail(e);
                return;
            }
            if (ads.isEmpty()) {
                fail(new AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "The VAST response has no ads"));
                return;
            }
            main.post(() -> {
                AdsManager manager = new AdsManager(container, ads);
                for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
                    listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                }
            });
        });
    }

    private void fail(AdError error) {
        main.post(() -> {
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(new AdErrorEvent(error));
            }
        });
    }

    private static Document fetch(String tag) throws AdError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(tag).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != 200) {
                throw new AdError(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, "Ad server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (AdError e) {
            throw e;
        } catch (org.xml.sax.SAXException e) {
            throw new AdError(AdError.AdErrorCode.UNKNOWN_AD_RESPONSE, "The ad response is not XML");
        } catch (Exception e) {
            throw new AdError(AdError.AdErrorCode.FAILED_TO_REQUEST_ADS, String.valueOf(e.getMessage()));
        }
    }

    private static List<Ad> parseVast(Document vast) throws AdError {
        // A VMAP (ad rules) response has a different root element, so it fails here with
        // UNKNOWN_AD_RESPONSE, while the IMA SDK would schedule its breaks.
        if (!"VAST".equals(vast.getDocumentElement().getTagName())) {
            throw new AdError(AdError.AdErrorCode.UNKNOWN_AD_RESPONSE, "The ad response is not VAST");
        }
        List<Ad> ads = new ArrayList<>();
        NodeList adNodes = vast.getElementsByTagName("Ad");
        for (int i = 0; i < adNodes.getLength(); i++) {
            Element ad = (Element) adNodes.item(i);
            Element linear = first(ad, "Linear");
            // Takes the first MediaFile whatever its type or bitrate, while the IMA SDK picks one
            // by the rendering settings' mime types. A Wrapper ad, which carries no MediaFile, is
            // dropped rather than followed.
            String media = text(ad, "MediaFile");
            if (linear == null || media == null) {
                continue;
            }
            Element creative = first(ad, "Creative");
            String skip = linear.getAttribute("skipoffset");
            ads.add(new Ad(ad.getAttribute("id"), creative == null ? "" : creative.getAttribute("id"),
                    creative == null ? "" : creative.getAttribute("AdID"), seconds(text(linear, "Duration")),
                    TextUtils.isEmpty(skip) ? -1 : seconds(skip), text(linear, "AdParameters"),
                    text(linear, "ClickThrough"), media));
        }
        double total = 0;
        for (Ad ad : ads) {
            total += ad.getDuration();
        }
        for (int i = 0; i < ads.size(); i++) {
            ads.get(i).setAdPodInfo(new AdPodInfo(ads.size(), i + 1, 0, total));
        }
        return ads;
    }

    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? null : element.getTextContent().trim();
    }

    /** "HH:MM:SS(.mmm)" in seconds. */
    private static double seconds(String time) {
        if (time == null) {
            return 0;
        }
        double seconds = 0;
        for (String part : time.trim().split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return seconds;
    }
}
