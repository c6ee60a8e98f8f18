/*
 * Keeps the player's overlay-ad schedule state in one shared instance per process. Setters store
 * the listener, the video time provider, the two modes and three schedule lists. start, stop,
 * pause and resume, together with the ad flag methods, track the run state.
 * getLiveAdIntervalCurrentTime returns the provider's time only while the schedule runs. stop
 * clears the listener and the provider and start does not set them, so after a stop they must be
 * set again before the time can be read.
 */
package com.cydara.timelogmanager;

import android.content.Context;

import com.cydara.timelogmanager.info.AdEventPoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live/VOD overlay-ad schedule of the player (one per process). It keeps the listener, the
 * video time provider, the modes and the schedule lists the player hands it, and its run state:
 * started, paused or stopped.
 */
public class TimeLogManager {

    public enum TimeLogMode { SCTE, NON_SCTE, VOD }

    public enum UwallType { SCTE, PRESET, FLASHSYNC }

    /** Why a schedule refresh failed. */
    public enum Error { NETWORK, NO_SCHEDULE }

    public interface TimeLogListener {
        void onLoadAd(long time, long startTime, UwallType type, String adUnit, String templateId, String ppid,
                      HashMap<String, String> custParams, HashMap<String, String> flashSyncParams);

        void onLoadLiveAd(long startTime, int width, int height, int bitrate, HashMap<String, String> custParams, int i);

        void onShowAd();

        void onFinishedLiveAd(long startTime, long endTime);

        void onRefreshComplete();

        void onRefreshError(Error error);

        void onShowLiveAd(long startTime, long endTime, boolean isLiveAd, long adBreakIdInDay, int width, int height, int bitrate);

        void onFinishedAd();
    }

    public interface VideoTimeProvider {
        long getVideoTime();

        boolean canShowLiveAd();
    }

    /**
     * getInstance creates this on its first call.
     */
    private static TimeLogManager instance;

    private TimeLogListener listener;
    private VideoTimeProvider videoTimeProvider;
    /**
     * Both modes start as SCTE until setUshapeMode or setLiveAdMode changes them.
     */
    private TimeLogMode ushapeMode = TimeLogMode.SCTE;
    private TimeLogMode liveAdMode = TimeLogMode.SCTE;
    private ArrayList<AdEventPoint> breakPoints;
    private ArrayList<AdEventPoint> interval;
    private ArrayList<AdEventPoint> liveAdInterval;
    private boolean started;
    private boolean paused;
    private boolean adLoaded;
    private boolean adShowing;

    /**
     * The method is synchronized so that concurrent first calls create only one instance; the
     * fields themselves are not guarded.
     */
    public static synchronized TimeLogManager getInstance() {
        if (instance == null) {
            instance = new TimeLogManager();
        }
        return instance;
    }

    public void setTimeLogListener(TimeLogListener listener) { this.listener = listener; }
    public void setVideoTimeProvider(VideoTimeProvider provider) { this.videoTimeProvider = provider; }
    public void setUshapeMode(TimeLogMode mode) { this.ushapeMode = mode; }
    public void setLiveAdMode(TimeLogMode mode) { this.liveAdMode = mode; }
    public void setBreakPointList(ArrayList<AdEventPoint> list) { this.breakPoints = list; }
    public void setInterval(ArrayList<AdEventPoint> list) { this.interval = list; }
    public void setLiveAdInterval(ArrayList<AdEventPoint> list) { this.liveAdInterval = list; }

    /**
     * Clears paused and both ad flags, so a restart begins with no ad loaded or showing; the
     * listener and provider are kept as they were set.
     */
    public void start(Context context, String channel) {
        started = true;
        paused = false;
        adLoaded = false;
        adShowing = false;
    }

    /**
     * Leaves paused and the ad flags as they are until the next start; from now on time reads give
     * −1.
     */
    public void stop() {
        started = false;
        listener = null;
        videoTimeProvider = null;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * An ad goes through loadAded, then showAding, then showAded, which clears both flags for the
     * next ad.
     */
    public void loadAded() {
        adLoaded = true;
    }

    public void showAding() {
        adShowing = true;
    }

    public void showAded() {
        adShowing = false;
        adLoaded = false;
    }

    /** The video time of the running schedule, or -1 when it is not running. */
    public long getLiveAdIntervalCurrentTime() {
        // Any of the three gives −1: no start yet or a stop since, a pause not yet resumed, or no
        // provider set.
        if (!started || paused || videoTimeProvider == null) {
            return -1;
        }
        return videoTimeProvider.getVideoTime();
    }
}
