/*
 * Defines the abstract contract for a video player that the app's player screens drive. This
 * covers the surface, headers and DRM settings, the lifecycle (play, pause, resume, seek,
 * release), audio and subtitle tracks, and UI controllers. The playback state lives in videostate,
 * which starts at IDLE and is exposed through getState. Setters with empty bodies are optional
 * hooks: subclasses override them only when they support the feature, and calls to them are
 * otherwise ignored.
 */
package com.cydara.media.player;

import android.view.View;

import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;

import java.util.HashMap;
import java.util.List;

public abstract class AdaptivePlayer {

    /**
     * Only the getter reads this here; subclasses are responsible for moving it through the
     * VideoState values.
     */
    protected AdaptivePlayer.VideoState videostate = VideoState.IDLE;
    
    public AdaptivePlayer.VideoState getState() {
        return this.videostate;
    }

    /**
     * Lifecycle states reported by getState; SEEKING is listed after PLAYBACK_COMPLETED but is an
     * ordinary state.
     */
    public enum VideoState {
        ERROR,
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED, SEEKING
    }

    public abstract View getSurface();
    public abstract Object getBasePlayer();

    public abstract void setSurface(View surface);

    /**
     * No-op by default, as are the other concrete setters below, so callers can invoke them on any
     * subclass.
     */
    public void setVolume(float value) {
    }

    public abstract void setSoftWare(boolean software);

    public abstract void setWideVineKeyHeaders(HashMap<String, String> headercontainer);
    
    public abstract void setHeaders(HashMap<String, String> headercontainer);

    public void setMaxBW(int bw) {
    }

    public abstract void setPlayerGesture(PlayerGesture playerGesture);

    public abstract void setPlayerController(ViewController controller);

    public abstract void setTimeShiftPlayerController(TimeShiftPlayerUIController controller);

    public void setNoStopEndOfContent(boolean nostop){}

    public void setKaraoke(boolean karaoke){}

    public abstract void onConfigurationChanged();

    public abstract void setStoreFrontType(String type);

    public abstract void setUserToken(String token);

    public abstract void setOnMediaPlayerListener(OnMediaPlayerListener l);

    public abstract String getVideoPath();

    public abstract void setVideoPath(String url);

    public abstract void playVideo();

    public abstract void onPause();

    public abstract void release();

    public abstract void reset();

    public abstract void stop();

    public abstract void setStartTime(int time);

    public abstract void toggleDrmType(VideoPlayerFactory.DrmType type);

    public abstract void toggleWVKeyServer(String urlLink);

    public abstract void toggleVMXEnv(String env);

    public abstract void toggleWVDeviceIdServer(String id);


    /**
     * Check if the status is in Playback state
     */
    public abstract boolean isInPlaybackState();

    /**
     * The offline flag is passed here as well as through setOffline, whose default ignores it.
     */
    public abstract void start(boolean offline);

    public void setOffline(boolean offline) {
    }

    public void setStorePath(String path) {
    }

    public void setEnableThumbnail(boolean enableThumbnail) {
    }

    public abstract void setAudioLanguage(String lang);

    public abstract List<String> getAudioLanguage();

    public abstract String getCurrentAudioLanguage();

    public abstract void setSubtitleLanguage(String lang);

    public abstract List<String> getSubtitleLanguage();

    public abstract String getCurrentSubtitleLanguage();

    public abstract void switchSubtitle(String subtitleLanguage);

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void resume();

    public abstract void seekTo(int milisecond);

    public abstract int getDuration();

    public abstract void setDuration(int milsecond);

    public abstract int getPosition();

    public abstract long getCurrentDateTime();

    /**
     * Ignored unless a subclass overrides it.
     */
    public void setLive(boolean isLive) {
    }

    public abstract void setSubtitle(String subTitle);

    public abstract void setVideoAudioText(String videoAudioText, String subtitleText);

    public void setStreamRoot(boolean isRoot){ }

    public void setAutoStart(boolean autoStart) { }

    public abstract String getUniqueID();
}
