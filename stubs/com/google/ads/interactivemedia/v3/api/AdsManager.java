/*
 * Reports only the start, pause, resume, skip, completion and error of each ad. The IMA SDK's
 * quartile, progress and click events, and its tracking pings, are not produced here.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google IMA SDK's ads manager (not served by Maven Central; ad services are not
 * rebuilt): plays a loaded pre-roll pod through the app's VideoAdPlayer, one ad after the other,
 * and turns what that player reports (play, pause, resume, end, error) into ad events.
 */
public class AdsManager {

    private final AdDisplayContainer container;
    private final List<Ad> ads;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private int current = -1;
    private boolean started;
    private boolean destroyed;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            if (!started && getCurrentAd() != null) {
                started = true;
                fire(AdEvent.AdEventType.STARTED);
            }
        }

        @Override
        public void onPause() {
            if (started) {
                fire(AdEvent.AdEventType.PAUSED);
            }
        }

        @Override
        public void onResume() {
            if (started) {
                fire(AdEvent.AdEventType.RESUMED);
            }
        }

        @Override
        public void onEnded() {
            if (getCurrentAd() != null) {
                fire(AdEvent.AdEventType.COMPLETED);
                next();
            }
        }

        @Override
        public void onError() {
            if (getCurrentAd() != null && !destroyed) {
                current = ads.size();
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onAdError(new AdErrorEvent(new AdError(AdError.AdErrorCode.VIDEO_PLAY_ERROR, "The ad could not be played")));
                }
            }
        }
    };

    AdsManager(AdDisplayContainer container, List<Ad> ads) {
        this.container = container;
        this.ads = ads;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /** A pre-roll pod: one cue point at 0. */
    public List<Float> getAdCuePoints() {
        return Collections.singletonList(0f);
    }

    /**
     * The rendering settings are ignored. LOADED carries a null ad, because no ad is current
     * before start, while the IMA SDK's LOADED event carries the loaded ad.
     */
    public void init(AdsRenderingSettings settings) {
        post(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        if (destroyed || current >= 0) {
            return;
        }
        container.getPlayer().addCallback(callback);
        next();
    }

    public Ad getCurrentAd() {
        return current >= 0 && current < ads.size() ? ads.get(current) : null;
    }

    public void skip() {
        Ad ad = getCurrentAd();
        if (ad != null && ad.isSkippable()) {
            container.getPlayer().stopAd();
            fire(AdEvent.AdEventType.SKIPPED);
            next();
        }
    }

    public void pause() {
        if (getCurrentAd() != null) {
            container.getPlayer().pauseAd();
        }
    }

    public void resume() {
        if (getCurrentAd() != null) {
            container.getPlayer().playAd();
        }
    }

    public void discardAdBreak() {
        if (getCurrentAd() != null) {
            container.getPlayer().stopAd();
            current = ads.size() - 1;
            next();
        }
    }

    public void destroy() {
        destroyed = true;
        if (container.getPlayer() != null) {
            container.getPlayer().removeCallback(callback);
        }
    }

    private void next() {
        current++;
        started = false;
        if (current == 0) {
            fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        }
        Ad ad = getCurrentAd();
        if (ad != null) {
            container.getPlayer().loadAd(ad.mediaUrl);
            container.getPlayer().playAd();
        } else {
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    private void post(AdEvent.AdEventType type) {
        main.post(() -> fire(type));
    }

    private void fire(AdEvent.AdEventType type) {
        if (destroyed) {
            return;
        }
        AdEvent event = new AdEvent(type, getCurrentAd(), null);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
