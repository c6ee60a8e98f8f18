/*
 * Bridges the IMA SDK, the ad agent and the app's player for one playback's in-stream ads. The
 * setters should run before initAdAgent, because it copies ad site, PPID and OMID into the new
 * agent. This object also answers the agent's getAdUiContainer and getSkipAdTitle from its fields.
 * As VideoAdPlayer it forwards load, play, pause and stop to the AdPlayerControl and keeps the
 * SDK's callbacks. As the agent's listener it forwards reports to that same control and tracks
 * whether the current ad is skippable or was skipped.
 */
package com.cydara.media.extension.ima;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.extension.ima.listener.AdPlayerControl;
import com.cydara.media.extension.ima.listener.TVBMobileVideoAdListener;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the in-stream ads of one playback: it owns the IMA ad agent, is the VideoAdPlayer that the
 * SDK plays ads through (each call handed to the player's AdPlayerControl) and passes what the
 * agent reports on to that control.
 */
public class IMAManager implements TVBMobileVideoAdListener, VideoAdPlayer {

    private final Activity activity;
    /**
     * Callbacks are kept in the order the SDK adds them. getAdPlayerCallback hands out the first
     * one, and onEnd empties the list.
     */
    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>();
    private AdPlayerControl adPlayerControl;
    private ViewGroup adUiContainer;
    private View skipAdTitle;
    private String adSite;
    private String ppid;
    private boolean enableOMID;
    private TVBMobileVideoAdAgent agent;
    /**
     * Set only from onVideoAdsSkip. Both flags are reset to false whenever initAdAgent builds a
     * new agent.
     */
    private boolean skippable;
    private boolean skipped;

    public IMAManager(Activity activity) {
        this.activity = activity;
    }

    public void setAdPlayerControl(AdPlayerControl adPlayerControl) {
        this.adPlayerControl = adPlayerControl;
    }

    public void setAdUiContainer(ViewGroup adUiContainer) {
        this.adUiContainer = adUiContainer;
    }

    public void setSkipAdTitle(View skipAdTitle) {
        this.skipAdTitle = skipAdTitle;
    }

    public void setAdSite(String adSite) {
        this.adSite = adSite;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public void setEnableOMID(boolean enableOMID) {
        this.enableOMID = enableOMID;
    }

    /** Builds the ad agent and requests the pre-roll of adTag. */
    public void initAdAgent(String adTag) {
        // ppid is read here at construction, so setPpid has to come before initAdAgent to take
        // effect.
        agent = new TVBMobileVideoAdAgent(activity, this, null, ppid);
        agent.setVideoAdListener(this);
        agent.setAdSite(adSite);
        agent.setEnableOMID(enableOMID);
        // The pre-roll request comes last, after the agent is configured and the skip flags are
        // reset, so a previous ad's skip state cannot leak into the new one.
        agent.initAdsLoader();
        skippable = false;
        skipped = false;
        agent.requestVideoAdByAdTagURL(adTag, "preroll");
    }

    /** Playback that starts past the beginning drops the next mid-roll break. */
    public void checkSkipMid(int startTimeMs) {
        // A start of 0 keeps the break, while a start of 120000 discards it. Before initAdAgent or
        // after destory nothing happens.
        if (agent != null && startTimeMs > 0) {
            agent.discardAdBreak();
        }
    }

    /** The SDK's callback for the ad that the player plays, or null before an ad started. */
    public VideoAdPlayerCallback getAdPlayerCallback() {
        // With several callbacks registered, only the earliest added is returned.
        return callbacks.isEmpty() ? null : callbacks.get(0);
    }

    public TVBMobileVideoAdAgent getTvbMobileVideoAdAgent() {
        return agent;
    }

    public void adsSkip() {
        // A skip is honoured only after the agent has reported the ad skippable. Otherwise skipped
        // stays false and the agent is not told.
        if (agent != null && skippable) {
            skipped = true;
            agent.adsSkip();
        }
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean IsSkiped() {
        return skipped;
    }

    public void contentComplete() {
        if (agent != null) {
            agent.contentComplete();
        }
    }

    public boolean hasPostRoll() {
        // Without an agent this is false, so after destory no post-roll is reported.
        return agent != null && agent.hasPostRoll;
    }

    /** The playback ends: the SDK hears nothing more from the player. */
    public void onEnd() {
        // Afterwards getAdPlayerCallback returns null until the SDK adds a callback again.
        callbacks.clear();
    }

    public void destory() {
        destory(false);
    }

    public void destory(boolean isActivityDestroy) {
        // Nulling the agent turns adsSkip, contentComplete, checkSkipMid and hasPostRoll into
        // no-ops until initAdAgent runs again. The no-argument destory passes false.
        if (agent != null) {
            agent.destory(isActivityDestroy, false);
            agent = null;
        }
    }

    // VideoAdPlayer: the SDK plays ads through the player's control.
    @Override
    public void loadAd(String url) {
        // This and the other VideoAdPlayer calls are dropped silently while no AdPlayerControl is
        // set.
        if (adPlayerControl != null) {
            adPlayerControl.loadAd(url);
        }
    }

    @Override
    public void playAd() {
        if (adPlayerControl != null) {
            adPlayerControl.playAd();
        }
    }

    @Override
    public void pauseAd() {
        if (adPlayerControl != null) {
            adPlayerControl.pauseAd();
        }
    }

    @Override
    public void stopAd() {
        if (adPlayerControl != null) {
            adPlayerControl.stopAd();
        }
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        // Duplicates are not filtered, and removeCallback removes only the first matching entry.
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    // TVBMobileVideoAdListener: what the agent needs and reports.
    @Override
    public ContentProgressProvider getContentProgressProvider() {
        // A new provider is built per call, but it reads adPlayerControl at query time, so a
        // control set later is still seen.
        return new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // While there is no control or the content duration is 0 or less, the provider
                // reports VIDEO_TIME_NOT_READY. Otherwise it reports position and duration as
                // given, e.g. 30000 of 1800000.
                if (adPlayerControl == null || adPlayerControl.getPlayerDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(adPlayerControl.getPlayerCurrentPosition(), adPlayerControl.getPlayerDuration());
            }
        };
    }

    @Override
    public ViewGroup getAdUiContainer() {
        return adUiContainer;
    }

    @Override
    public View getSkipAdTitle() {
        return skipAdTitle;
    }

    @Override
    public void onVideoAdsDataSendingRequest() {
        if (adPlayerControl != null) {
            adPlayerControl.onVideoAdsDataSendingRequest();
        }
    }

    @Override
    public void onVideoAdsDataResponese(boolean isSuccess) {
        if (adPlayerControl != null) {
            adPlayerControl.onVideoAdsDataResponese(isSuccess);
        }
    }

    @Override
    public void onVideoAdsEventResponse(boolean isSuccess, int contentType, int adsCount, int index, double duration, String errorMessage) {
        if (adPlayerControl != null) {
            adPlayerControl.onVideoAdsEventResponse(isSuccess, contentType, adsCount, index, duration, errorMessage);
        }
    }

    @Override
    public void onVideoAdsSkip(boolean skippable, double skipOffset) {
        // The flag is stored before the check, so a non-skippable ad resets it to false. The
        // control is told only when the ad is skippable, and skipOffset is not kept.
        this.skippable = skippable;
        if (skippable && adPlayerControl != null) {
            adPlayerControl.onVideoAdsSkip();
        }
    }

    @Override
    public void onFinishedVideoAd() {
        if (adPlayerControl != null) {
            adPlayerControl.onFinishedVideoAd();
        }
    }

    @Override
    public void onVideoAdFetchSuccess() {
        if (adPlayerControl != null) {
            adPlayerControl.onVideoAdFetchSuccess();
        }
    }

    @Override
    public void onVideoAdFetchFailure(TVBMobileVideoAdAgent.TVBAdError error) {
        if (adPlayerControl != null) {
            adPlayerControl.onVideoAdFetchFailure(error);
        }
    }
}
