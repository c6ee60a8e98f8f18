/*
 * Collects content metadata into a configuration map and drives one analytics plugin through a
 * monitoring session for whichever player is in use. Callers set the customer key, player type and
 * enabled flag, then call setYouboraContentInfo to build the map before startMonitor, because the
 * plugin is constructed from that map only when no plugin exists. videoState and isStart together
 * gate the monitoring and handler calls: the handlers move videoState between IDLE, PLAYING,
 * PAUSED and STOP. stopMonitor discards the plugin and resets both, so the next startMonitor
 * builds a fresh plugin. The MediaPlayer and NexPlayer specific methods forward only when the
 * matching plugin class is live.
 */
package com.cydara.media.youbora;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.nexstreaming.nexplayerengine.NexPlayer;
import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.youboralib.utils.YBLog;
import com.cydara.media.fragment.VideoPlayerFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class YouboraManager {

    public final static String TAG = "YouboraManager";

    private static final String TEST_KEY = "YOUR_ACCOUNT_CODE";
    /**
     * Static, so the key is shared by every caller of this class; it stays null until
     * setCustomerKey runs, and that null would then be put into the config as accountCode.
     */
    private static String CUSTOMER_KEY;

    /**
     * Created lazily by getInstance and never reset, so every caller shares one manager and its
     * plugin state.
     */
    private static YouboraManager MANAGER;

    private LinkedHashMap<String, Object> youboraConfig;

    private PluginGeneric plugin;

    private boolean isPlayingInstreamAd = false;
    private boolean isOpen = false;
    private boolean isTest = false;

    private PlayerType playerType = PlayerType.NEXSTREAMING;

    private VideoState videoState = VideoState.IDLE;

    /**
     * Set only by a successful startMonitor and cleared only by stopMonitor, so it survives
     * onCompletion and onError, which reset videoState to IDLE.
     */
    private boolean isStart = false;

    public enum PlayerType {
        NATIVE, NEXSTREAMING
    }

    public enum VideoState {
        IDLE, PLAYING, PAUSED, STOP
    }

    /**
     * The context argument is not read. The lock plus the second null check keeps two threads that
     * both saw null from each creating a manager.
     */
    public static YouboraManager getInstance(Context context) {
        if (MANAGER == null) {
            synchronized (YouboraManager.class) {
                if (MANAGER == null) {
                    MANAGER = new YouboraManager();
                }
            }
        }
        return MANAGER;
    }

    public void setPlayerType(PlayerType type) {
        this.playerType = type;
    }

    public void setEnabled(boolean enable) {
        isOpen = enable;
    }

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    /**
     * A null key falls back to TEST_KEY. The value is read only when setYouboraContentInfo builds
     * the next config.
     */
    public void setCustomerKey(String customerKey) {
        if ( customerKey != null) {
            CUSTOMER_KEY = customerKey;
        } else {
            CUSTOMER_KEY = TEST_KEY;
        }

    }

    /**
     * Builds a new config map on each call and replaces the previous one. An existing plugin was
     * created from the earlier map, so new content info reaches the analytics only after
     * stopMonitor and another startMonitor.
     */
    public void setYouboraContentInfo(String title, String resource, boolean isLive,
                                      String param1,
                                      String username,
                                      String deviceId,
                                      Map<String, String> extra) {
        debugLog( "setYouboraContentInfo" );

        if (isTest)
            YBLog.setDebugLevel(5);

        youboraConfig = new LinkedHashMap<>(20);

        Map<String, Object> mediaInfo = new HashMap<>(5);
        Map<String, String> properties = new HashMap<>(16);
        Map<String, String> extraParameters = new HashMap<>(10);
        Map<String, Integer> deviceInfo = new HashMap<>(2);

        // config
        youboraConfig.put("accountCode", CUSTOMER_KEY);
        // The enabled flag is captured when the map is built, so setEnabled must come before this
        // call to affect the next session.
        youboraConfig.put("enableAnalytics", isOpen);
        youboraConfig.put("username", username);
        youboraConfig.put("service", "analytics.example");

        // media info
        mediaInfo.put("resource", resource);
        // A non-empty play_mode of catch_up forces isLive to true; any other value, or no
        // play_mode at all, keeps the isLive argument. For example, play_mode catch_up with isLive
        // false sends true, while play_mode vod with isLive false sends false.
        if (extra != null && extra.containsKey("play_mode") && !TextUtils.isEmpty(extra.get("play_mode"))) {
            mediaInfo.put("isLive", extra.get("play_mode").equals("catch_up") ? true : isLive);
        } else {
            mediaInfo.put("isLive", isLive);
        }
        mediaInfo.put("title", title);
        youboraConfig.put("media", mediaInfo);

        // properties
        properties.put("filename", title);
        if (extra != null) {
            properties.put("content_id", extra.get("videoId"));
        }
        youboraConfig.put("properties", properties);

        // extra parameters
        extraParameters.put("param1", param1);
        // Keys missing from extra yield null values here. Without extra, only filename and param1
        // are set.
        if (extra != null) {
            extraParameters.put("param2", extra.get("deviceId"));
            extraParameters.put("param3", extra.get("customer_stage"));
            extraParameters.put("param4", extra.get("video_stage"));
            extraParameters.put("param5", extra.get("network_type"));
            extraParameters.put("param6", extra.get("resolution"));
            extraParameters.put("param7", extra.get("quality_label"));
            extraParameters.put("param8", extra.get("advertisingId"));
            extraParameters.put("param9", extra.get("stb_ver"));
            extraParameters.put("param10", extra.get("app_ver"));
            extraParameters.put("param11", extra.get("launcher_ver"));
        }
        youboraConfig.put("extraParams", extraParameters);

        // device info
        if ( VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.TABLET ) {
            deviceInfo.put("deviceId", 53);
        } else if ( VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.MOBILE ) {
            deviceInfo.put("deviceId", 54);
        } else if ( VideoPlayerFactory.getDeviceType() == VideoPlayerFactory.DeviceType.STB ) {
            deviceInfo.put("deviceId", 55);
        }

        // A device type outside the three checked leaves this map empty, but the device entry is
        // still added.
        youboraConfig.put("device", deviceInfo);
        youboraConfig.put("httpSecure", true);
    }

    /**
     * The plugin class is fixed when the plugin is created, so setPlayerType has no effect after
     * this until stopMonitor clears the plugin. A null player still creates the plugin but does
     * not start it. A second call while isStart is true, or while videoState is not IDLE, does
     * nothing.
     */
    public void startMonitor(Object player) {
        debugLog( "startMonitor" );
        if ( plugin == null ) {
            if ( playerType == PlayerType.NEXSTREAMING ) {
                plugin = new PluginNexplayer(youboraConfig);
            } else if ( playerType == PlayerType.NATIVE ) {
                plugin = new PluginNuplayer(youboraConfig);
            }
        }

        if ( plugin != null && player != null ) {

            if ( videoState == VideoState.IDLE && !isStart) {
                debugLog( "startMonitoring" );
                plugin.startMonitoring(player, true);
                videoState = VideoState.PLAYING;
                isStart = true;
            }
        }
    }

    /**
     * Swaps the player only during a started session. Which setPlayer runs depends on the plugin's
     * class, not on playerType.
     */
    public void updatePlayer(Object player) {
        if (plugin != null && plugin instanceof PluginNuplayer && isStart) {
            ((PluginNuplayer) plugin).setPlayer(player);
        } else if (plugin != null && plugin instanceof PluginNexplayer && isStart) {
            ((PluginNexplayer) plugin).setPlayer(player);
        }
    }

    /**
     * Unlike pauseHandler, this ignores the current videoState and sets PAUSED whenever a session
     * is started.
     */
    public void pauseMonitor() {
        debugLog( "pauseMonitor" );
        if ( plugin != null && isStart) {
            plugin.pauseMonitoring();
            videoState = VideoState.PAUSED;
        }
    }

    /**
     * Sets PLAYING from any state of a started session, including STOP and IDLE.
     */
    public void resumeMonitor() {
        debugLog( "resumeMonitor" );
        if ( plugin != null && isStart ) {
            plugin.resumeMonitoring();
            videoState = VideoState.PLAYING;
        }
    }

    /**
     * Runs whenever a plugin exists, even if isStart is false. Clearing plugin here is what lets
     * the next startMonitor build a new plugin from the current config and player type.
     */
    public void stopMonitor() {
        debugLog( "stopMonitor" );
        if ( plugin != null) {
            plugin.stopMonitoring();
            videoState = VideoState.IDLE;
            isStart = false;
            plugin = null;
        }
    }

    /**
     * Accepted from PLAYING, PAUSED or STOP. STOP is the only state playHandler accepts, so ended
     * followed by play restarts reporting, while pause and resume only toggle between PLAYING and
     * PAUSED.
     */
    public void endedHandler() {
        debugLog( "endedHandler" );
        if ( plugin != null && videoState != VideoState.IDLE && isStart) {
            plugin.endedHandler();
            videoState = VideoState.STOP;
        }
    }

    public void playHandler() {
        debugLog( "playHandler" );
        if ( plugin != null && videoState == VideoState.STOP && isStart) {
            plugin.playHandler();
            videoState = VideoState.PLAYING;
        }
    }

    public void pauseHandler() {
        debugLog( "pauseHandler" );
        if ( plugin != null && videoState == VideoState.PLAYING && isStart) {
            plugin.pauseHandler();
            videoState = VideoState.PAUSED;
        }
    }

    public void resumeHandler() {
        debugLog( "resumeHandler" );
        if ( plugin != null && videoState == VideoState.PAUSED && isStart) {
            plugin.resumeHandler();
            videoState = VideoState.PLAYING;
        }
    }

    /**
     * Not gated on isStart or videoState, and it leaves videoState unchanged. A null code sends a
     * generic message; otherwise the description is sent with its integer code as text, so a code
     * of 5 becomes "5".
     */
    public void errorHandler(NexPlayer.NexErrorCode errorCode) {
        debugLog( "errorHandler" );
        if ( plugin == null ) {
            return;
        }

        if (errorCode == null) {
            plugin.errorHandler("Unknown error");
        } else {
            plugin.errorHandler(errorCode.getDesc(), Integer.toString(errorCode.getIntegerCode()));
        }
    }

    public void ignoringAdHandler() {
        debugLog( "ignoringAdHandler" );
        if (plugin != null) {
            plugin.ignoringAdHandler();
        }
    }

    public void ignoredAdHandler() {
        debugLog( "ignoredAdHandler" );
        if ( plugin != null ) {
            plugin.ignoredAdHandler();
        }
    }

    /**
     * Each of these setters forwards only to the plugin class that has the method and is dropped
     * otherwise: bitrate goes to the native plugin, and duration and playhead go to the NexPlayer
     * plugin.
     */
    public void setBitrate(Double bitrate) {
        if ( plugin != null && plugin instanceof PluginNuplayer) {
            ((PluginNuplayer) plugin).setBitrate(bitrate);
        }
    }

    public void setMediaDuration(Double duration) {
        if ( plugin != null && plugin instanceof PluginNexplayer) {
            ((PluginNexplayer) plugin).setMediaDuration(duration);
        }
    }

    /**
     * Playhead updates are dropped while the state is paused, stopped or idle.
     */
    public void setPlayheadPosition(Double position) {
        if ( plugin != null && plugin instanceof PluginNexplayer && videoState == VideoState.PLAYING) {
            ((PluginNexplayer) plugin).setPlayheadPosition(position);
        }
    }

    public void onPrepared(MediaPlayer player) {
        if ( plugin != null && plugin instanceof PluginNuplayer) {
            ((PluginNuplayer) plugin).onPrepared(player);
        }
    }

    /**
     * Sets IDLE but leaves isStart true. The state-gated handlers therefore stop forwarding, and
     * startMonitor stays blocked until stopMonitor runs.
     */
    public void onCompletion(MediaPlayer player) {
        if ( plugin != null && plugin instanceof PluginNuplayer) {
            videoState = VideoState.IDLE;
            ((PluginNuplayer) plugin).onCompletion(player);
        }
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        if ( plugin != null && plugin instanceof PluginNuplayer) {
            videoState = VideoState.IDLE;
            return ((PluginNuplayer) plugin).onError(player, what, extra);
        }

        // Returning false from a MediaPlayer error listener tells the platform the error was not
        // handled, which leads to the completion listener being called.
        return false;
    }

    /**
     * Only stored and returned here; nothing in this class reads it to change reporting.
     */
    public void setPlayingInstreamAdStatus(boolean status) {
        isPlayingInstreamAd = status;
    }

    public VideoState getVideoState() {
        return videoState;
    }

    public boolean getPlayingInstreamAdStatus() {
        return isPlayingInstreamAd;
    }

    public void debugLog(String msg) {
        Log.i(TAG, msg);
    }
}
