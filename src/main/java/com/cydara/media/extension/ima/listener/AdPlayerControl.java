package com.cydara.media.extension.ima.listener;

import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;

/**
 * The player side of in-stream ads: IMAManager asks it to load, play, pause and stop an ad
 * through the app's own player and tells it what the ad agent reports.
 */
public interface AdPlayerControl {
    void loadAd(String url);

    void playAd();

    void pauseAd();

    void stopAd();

    void onFinishedVideoAd();

    void onVideoAdFetchSuccess();

    void onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError error);

    int getPlayerDuration();

    int getPlayerCurrentPosition();

    int getAdDuration();

    int getAdCurrentPosition();

    int getVolume();

    void onVideoAdsDataSendingRequest();

    void onVideoAdsDataResponese(boolean isSuccess);

    void onVideoAdsEventResponse(boolean isSuccess, int contentType, int adsCount, int index, double duration, String errorMessage);

    void onVideoAdsError(int errorCode);

    void onVideoAdsSkip();
}
