/*
 * Contract between the ad agent and its owner. Three getters supply content progress, the ad UI
 * container and the skip-ad view. The on* callbacks report ad data requests and responses, ad
 * events, skippability, finished ads and fetch results. IMAManager implements it and passes these
 * reports on to an AdPlayerControl.
 */
package com.cydara.media.extension.ima.listener;

import android.view.View;
import android.view.ViewGroup;

import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/** What TVBMobileVideoAdAgent needs from its owner and reports to it. */
public interface TVBMobileVideoAdListener {
    ContentProgressProvider getContentProgressProvider();

    ViewGroup getAdUiContainer();

    View getSkipAdTitle();

    void onVideoAdsDataSendingRequest();

    void onVideoAdsDataResponese(boolean isSuccess);

    void onVideoAdsEventResponse(boolean isSuccess, int contentType, int adsCount, int index, double duration, String errorMessage);

    void onVideoAdsSkip(boolean skippable, double skipOffset);

    void onFinishedVideoAd();

    void onVideoAdFetchSuccess();

    void onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError error);
}
