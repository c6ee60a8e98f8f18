/*
 * Plays one video path through android.media.MediaPlayer. playVideo releases any earlier player,
 * builds a new one, sets its data source (with headers when given) and prepares it asynchronously;
 * the MediaPlayer callbacks update videostate and forward to the OnMediaPlayerListener. The
 * SurfaceHolder callback on the VideoRenderer attaches or detaches the display as the surface
 * comes and goes, so setSurface may run before or after playVideo. Controls and track queries act
 * only while isInPlaybackState holds.
 */
package com.cydara.media.player.mediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.cydara.media.fragment.VideoPlayerFactory;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.player.OnMediaPlayerListener;
import com.cydara.media.view.PlayerGesture;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.media.view.controller.impl.SubtitleUIController;
import com.cydara.media.view.controller.impl.TimeShiftPlayerUIController;
import com.cydara.media.youbora.YouboraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The AdaptivePlayer on android.media.MediaPlayer: one MediaPlayer per playVideo, prepared
 * asynchronously, drawn into a VideoRenderer; everything it sees goes to its OnMediaPlayerListener.
 */
public class NativePlayer extends AdaptivePlayer {

    private static final String TAG = "NativePlayer";

    private final Activity activity;
    /**
     * Random for each instance and returned by getUniqueID, so owners can tell players apart.
     */
    private final String uniqueId = UUID.randomUUID().toString();
    private MediaPlayer mediaPlayer;
    private VideoRenderer renderer;
    /**
     * The surface is kept so that a MediaPlayer built after it exists can still be given it in
     * playVideo.
     */
    private SurfaceHolder holder;
    private OnMediaPlayerListener listener;
    private SubtitleUIController subtitleController;
    private ViewController playerController;
    private PlayerGesture playerGesture;
    private String videoPath;
    private String subtitlePath;
    private String audioLanguage;
    private String subtitleLanguage;
    private String userToken;
    private String vmxEnv;
    private VideoPlayerFactory.DrmType drmType;
    private boolean software;
    private HashMap<String, String> headers;
    /**
     * Position in milliseconds to seek to once prepared; 0 or less starts from the beginning.
     */
    private int startTime;
    private int duration;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The holder is saved first so a later playVideo can attach it; a player that already
            // exists gets it at once.
            holder = surfaceHolder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (listener != null) {
                listener.onSizeChanged();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The holder is cleared so playVideo never attaches a destroyed surface, and the
            // current player's display is detached for the same reason.
            holder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public NativePlayer(Activity activity) {
        this.activity = activity;
    }

    public void setSubtitleController(SubtitleUIController controller) {
        this.subtitleController = controller;
    }

    @Override
    public View getSurface() {
        return renderer;
    }

    @Override
    public Object getBasePlayer() {
        return mediaPlayer;
    }

    /** The view must be a VideoRenderer; the owner hears onSurfaceCreated at once. */
    @Override
    public void setSurface(View surface) {
        // Any other kind of view throws ClassCastException here.
        renderer = (VideoRenderer) surface;
        // Removing before adding keeps repeated calls with the same renderer from registering the
        // callback twice.
        renderer.getHolder().removeCallback(surfaceCallback);
        renderer.getHolder().addCallback(surfaceCallback);
        // This is reported as soon as the renderer is set, not when its surface actually exists.
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    @Override
    public void setSoftWare(boolean software) {
        this.software = software;
    }

    @Override
    public void setWideVineKeyHeaders(HashMap<String, String> headercontainer) {
    }

    @Override
    public void setHeaders(HashMap<String, String> headercontainer) {
        this.headers = headercontainer;
    }

    @Override
    public void setPlayerGesture(PlayerGesture playerGesture) {
        this.playerGesture = playerGesture;
    }

    @Override
    public void setPlayerController(ViewController controller) {
        this.playerController = controller;
        if (controller instanceof STBPlayerUIController) {
            ((STBPlayerUIController) controller).setAdaptivePlayer(this);
        }
    }

    @Override
    public void setTimeShiftPlayerController(TimeShiftPlayerUIController controller) {
    }

    @Override
    public void onConfigurationChanged() {
        if (listener != null) {
            listener.onSizeChanged();
        }
    }

    @Override
    public void setStoreFrontType(String type) {
    }

    @Override
    public void setUserToken(String token) {
        this.userToken = token;
    }

    @Override
    public void setOnMediaPlayerListener(OnMediaPlayerListener l) {
        this.listener = l;
    }

    @Override
    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public void setVideoPath(String url) {
        this.videoPath = url;
    }

    /** Drops any current MediaPlayer and prepares a new one for the video path. */
    @Override
    public void playVideo() {
        // Releasing first makes each call start from a fresh MediaPlayer in the IDLE state.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            videostate = VideoState.PREPARED;
            // The start position is applied here because seeking needs a prepared player. This
            // seek sends no onSeekStart, but its completion still reaches onSeekComplete.
            if (startTime > 0) {
                mp.seekTo(startTime);
            }
            if (!YouboraManager.getInstance(activity).getPlayingInstreamAdStatus()) {
                YouboraManager.getInstance(activity).onPrepared(mp);
            }
            if (listener != null) {
                listener.onPrepared(this);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            videostate = VideoState.PLAYBACK_COMPLETED;
            if (listener != null) {
                listener.onCompletion(this);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            videostate = VideoState.ERROR;
            if (listener != null) {
                listener.onError(this, what, extra, what);
            }
            return true;
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            if (listener != null) {
                listener.onSeekComplete(this);
            }
        });
        try {
            // The Uri form of setDataSource sends the headers with the request; without headers
            // the path string is passed as it is.
            if (headers != null) {
                mediaPlayer.setDataSource(activity, android.net.Uri.parse(videoPath), headers);
            } else {
                mediaPlayer.setDataSource(videoPath);
            }
        } catch (IOException | RuntimeException e) {
            // A bad path ends the call in ERROR with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO
            // reported. The unprepared MediaPlayer stays in the field until the next release.
            Log.e(TAG, "setDataSource " + videoPath, e);
            videostate = VideoState.ERROR;
            if (listener != null) {
                listener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO);
            }
            return;
        }
        // With no surface yet, surfaceCreated attaches it later.
        if (holder != null) {
            mediaPlayer.setDisplay(holder);
        }
        // PREPARING keeps isInPlaybackState false, so pause, resume and seekTo are ignored until
        // onPrepared sets PREPARED.
        videostate = VideoState.PREPARING;
        mediaPlayer.prepareAsync();
        YouboraManager youbora = YouboraManager.getInstance(activity);
        // Youbora hears of the player only when no in-stream ad is marked as playing: startMonitor
        // when its state is IDLE, otherwise updatePlayer with the new MediaPlayer.
        if (!youbora.getPlayingInstreamAdStatus()) {
            if (youbora.getVideoState() == YouboraManager.VideoState.IDLE) {
                youbora.startMonitor(mediaPlayer);
            } else {
                youbora.updatePlayer(mediaPlayer);
            }
        }
    }

    @Override
    public void onPause() {
        pause();
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videostate = VideoState.IDLE;
    }

    @Override
    public void reset() {
        // The MediaPlayer object is kept, so a later playVideo still releases it before building a
        // new one.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        videostate = VideoState.IDLE;
    }

    @Override
    public void stop() {
        // The state becomes IDLE in every case, so resume does nothing until playVideo prepares
        // again.
        if (isInPlaybackState()) {
            mediaPlayer.stop();
        }
        videostate = VideoState.IDLE;
    }

    @Override
    public void setStartTime(int time) {
        this.startTime = time;
    }

    @Override
    public void toggleDrmType(VideoPlayerFactory.DrmType type) {
        this.drmType = type;
    }

    @Override
    public void toggleWVKeyServer(String urlLink) {
    }

    @Override
    public void toggleVMXEnv(String env) {
        this.vmxEnv = env;
    }

    @Override
    public void toggleWVDeviceIdServer(String id) {
    }

    @Override
    public boolean isInPlaybackState() {
        // IDLE, PREPARING and ERROR are excluded; the controls and track queries below check this
        // first.
        return mediaPlayer != null && (videostate == VideoState.PREPARED || videostate == VideoState.PLAYING
                || videostate == VideoState.PAUSED || videostate == VideoState.PLAYBACK_COMPLETED);
    }

    @Override
    public void start(boolean offline) {
        // The offline flag is not read; playback begins through resume.
        resume();
    }

    @Override
    public void setAudioLanguage(String lang) {
        // The language is stored even when no track matches, so getCurrentAudioLanguage returns
        // what was asked for.
        this.audioLanguage = lang;
        selectTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, lang);
    }

    @Override
    public List<String> getAudioLanguage() {
        return trackLanguages(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, audioLanguage);
    }

    @Override
    public String getCurrentAudioLanguage() {
        return audioLanguage;
    }

    @Override
    public void setSubtitleLanguage(String lang) {
        this.subtitleLanguage = lang;
        selectTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, lang);
    }

    @Override
    public List<String> getSubtitleLanguage() {
        return trackLanguages(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, subtitleLanguage);
    }

    @Override
    public String getCurrentSubtitleLanguage() {
        return subtitleLanguage;
    }

    /** Shows the subtitle file at url from now on. */
    @Override
    public void switchSubtitle(String subtitleUrl) {
        setSubtitle(subtitleUrl);
    }

    @Override
    public boolean isPlaying() {
        // The tracked state and MediaPlayer must agree, so a player that reached the end, in
        // PLAYBACK_COMPLETED, counts as not playing.
        return mediaPlayer != null && videostate == VideoState.PLAYING && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            mediaPlayer.pause();
            videostate = VideoState.PAUSED;
        }
    }

    @Override
    public void resume() {
        if (isInPlaybackState()) {
            // Each call, including the first start after preparation, reports onVideoResume.
            mediaPlayer.start();
            videostate = VideoState.PLAYING;
            if (listener != null) {
                listener.onVideoResume();
            }
        }
    }

    @Override
    public void seekTo(int milisecond) {
        if (isInPlaybackState()) {
            // onSeekStart goes out before the seek, and onSeekComplete follows from the callback
            // set in playVideo.
            if (listener != null) {
                listener.onSeekStart(this);
            }
            mediaPlayer.seekTo(milisecond);
        }
    }

    /** A positive duration given to setDuration wins over the stream's own. */
    @Override
    public int getDuration() {
        // setDuration(60000) makes this return 60000 whatever the stream says; setDuration(0)
        // falls back to the stream's length, or 0 before preparation.
        if (duration > 0) {
            return duration;
        }
        return isInPlaybackState() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void setDuration(int milsecond) {
        this.duration = milsecond;
    }

    @Override
    public int getPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getCurrentDateTime() {
        // This is the device's wall-clock time, not a position in the stream.
        return System.currentTimeMillis();
    }

    @Override
    public void setSubtitle(String subTitle) {
        this.subtitlePath = subTitle;
        if (subtitleController != null) {
            subtitleController.setSubtitlePath(subTitle);
        }
    }

    @Override
    public void setVideoAudioText(String videoAudioText, String subtitleText) {
        // The audio track is selected first, then the subtitle track, each by its language code.
        setAudioLanguage(videoAudioText);
        setSubtitleLanguage(subtitleText);
    }

    @Override
    public String getUniqueID() {
        return uniqueId;
    }

    /** The languages of the stream's tracks of one type; the current one alone when the stream lists none. */
    private List<String> trackLanguages(int type, String current) {
        List<String> languages = new ArrayList<>();
        for (MediaPlayer.TrackInfo track : tracks()) {
            // Repeated languages are skipped: tracks eng, eng, chi give [eng, chi].
            if (track.getTrackType() == type && !languages.contains(track.getLanguage())) {
                languages.add(track.getLanguage());
            }
        }
        // Before preparation there are no tracks, so the list holds only the stored language, or
        // nothing if none was set.
        if (languages.isEmpty() && current != null) {
            languages.add(current);
        }
        return languages;
    }

    private void selectTrack(int type, String language) {
        MediaPlayer.TrackInfo[] tracks = tracks();
        for (int i = 0; i < tracks.length; i++) {
            // The first track of that type whose language equals the argument is selected; if none
            // matches, the current track stays.
            if (tracks[i].getTrackType() == type && tracks[i].getLanguage().equals(language)) {
                mediaPlayer.selectTrack(i);
                return;
            }
        }
    }

    private MediaPlayer.TrackInfo[] tracks() {
        // An unprepared or missing player yields an empty array without calling getTrackInfo, and
        // so does a RuntimeException from getTrackInfo.
        if (!isInPlaybackState()) {
            return new MediaPlayer.TrackInfo[0];
        }
        try {
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            return tracks == null ? new MediaPlayer.TrackInfo[0] : tracks;
        } catch (RuntimeException e) {
            return new MediaPlayer.TrackInfo[0];
        }
    }
}
