package com.google.ads.interactivemedia.v3.api;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;
    private final List<View> overlays = new ArrayList<>();

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    VideoAdPlayer getPlayer() {
        return player;
    }

    public void setAdContainer(ViewGroup container) {
        adContainer = container;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public void registerVideoControlsOverlay(View overlay) {
        overlays.add(overlay);
    }

    public void unregisterAllVideoControlsOverlays() {
        overlays.clear();
    }

    public void destroy() {
        player = null;
    }
}
