/*
 * Abstract player fragment that a host configures with setListener and then drives through the
 * abstract methods (video updates, track and quality switches, UI status, key events). Subclasses
 * report back through lifeCycleListener for status, errors and actions, and through
 * trackingController for page, video, click, ad and share tracking. Both listeners stay null until
 * setListener runs. Two shared helpers are provided: resolving a redirecting URL on a background
 * task, and finding the host's QR-code container by resource name.
 */
package com.cydara.media.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.view.controller.ViewController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * The player library's fragment API that a host (the player screen) drives, with the listener
 * types through which a player fragment reports its status, actions and tracking to the host.
 */
public abstract class BaseVideoPlayerFragment extends BaseMediaSupportFragment {

    /**
     * Statuses a subclass passes to the life-cycle listener, together with free-form extra
     * objects.
     */
    public enum PlayerStatus {
        MAIN_VIDEO_START, MAIN_VIDEO_PLAY, MAIN_VIDEO_PAUSE, MAIN_VIDEO_END, MAIN_VIDEO_COMPLETION, MAIN_VIDEO_ERROR,
        IN_STREAM_AD_START, IN_STREAM_AD_END, IN_STRRAM_AD_ERROR, IN_STRRAM_AD_SET_COMPLETED, SHARING_END,
        INITIALIZE_ERROR_ROOT_VIEW_NULL_POINTER
    }

    /** An action reported through onTvbPlayerAction (VideoPlayerAction). */
    public interface PlayerAction {
    }

    /** A kind of in-stream ad tracking (VideoPlayerTrackingType). */
    public interface TrackingType {
    }

    public interface TvbPlayerLifeCycleListener {
        /**
         * The extras are untyped varargs, so sender and receiver must agree on their count, order
         * and types.
         */
        void onTvbPlayerChangeStatus(PlayerStatus status, Object... objects);

        void onTvbPlayerError(PlayerStatus status, Object... objects);

        void onTvbPlayerAction(PlayerAction action, Object... objects);
    }

    public interface TvbPlayerTrackingController {
        void doTvbPlayerPageImpressionTracking(Object... objects);

        void doTvbPlayerVideoTracking(Object... objects);

        void doTvbPlayerClickEventTracking(Object... objects);

        /**
         * type is a marker interface; VideoPlayerTrackingType's constants are one set of values
         * for it.
         */
        void doTvbInStreamAdTracking(TrackingType type, Object... objects);

        void onTvbPlayerShareToSocialNetwork(Object... objects);
    }

    /** Gets the real playback URL that a live feed URL redirects to. */
    public interface RedirectHandler {
        void onRedirect(String realVideoPath);
    }

    protected TvbPlayerLifeCycleListener lifeCycleListener;
    protected TvbPlayerTrackingController trackingController;
    /**
     * Each call to handleRedirectVideoURL replaces this reference without touching a task started
     * earlier.
     */
    protected AsyncTask<String, Void, String> redirectVideoURLTask;

    public void setListener(TvbPlayerLifeCycleListener lifeCycleListener, TvbPlayerTrackingController trackingController) {
        this.lifeCycleListener = lifeCycleListener;
        this.trackingController = trackingController;
    }

    /** Follows the redirects of url off the main thread and hands the final URL to the handler. */
    protected void handleRedirectVideoURL(final RedirectHandler handler, String url) {
        redirectVideoURLTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                String location = urls[0];
                try {
                    // At most five hops are followed by hand. Automatic redirects are off per
                    // connection, and each 3xx reply that carries a Location header moves location
                    // on. After the fifth hop the last target is returned without being fetched.
                    for (int i = 0; i < 5; i++) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                        connection.setInstanceFollowRedirects(false);
                        int code = connection.getResponseCode();
                        String next = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (code / 100 != 3 || next == null) {
                            break;
                        }
                        // The Location value is resolved against the current URL, so both relative
                        // and absolute Location values work.
                        location = new URL(new URL(location), next).toString();
                    }
                } catch (Exception e) {
                    // On any failure the last URL reached is still returned, so the handler always
                    // receives a URL, possibly the original one.
                    e.printStackTrace();
                }
                return location;
            }

            @Override
            protected void onPostExecute(String realVideoPath) {
                // onPostExecute runs on the main thread, so the handler may update views directly.
                handler.onRedirect(realVideoPath);
            }
        };
        // execute uses AsyncTask's default serial executor, so this task queues behind any other
        // AsyncTask of the process.
        redirectVideoURLTask.execute(url);
    }

    /** The host's view named "adQrContainer", where set-top boxes show the QR-code banner. */
    public ViewGroup getAdQrContainer() {
        // Returns null until onAttach has seen an Activity.
        if (currentlyAssociatedActivity == null) {
            return null;
        }
        // Looked up by name at run time, so the library needs no compile-time id. getIdentifier
        // gives 0 when the host has no such id, which yields null.
        int id = currentlyAssociatedActivity.getResources().getIdentifier("adQrContainer", "id", currentlyAssociatedActivity.getPackageName());
        return id == 0 ? null : (ViewGroup) currentlyAssociatedActivity.findViewById(id);
    }

    /** Whether the channel info banner belongs to this fragment: only when the host shows it. */
    public boolean isChannelInfoForCurrentControlFragment() {
        // Only View.VISIBLE counts. INVISIBLE, GONE or a missing container all give false.
        return getAdQrContainer() != null && getAdQrContainer().getVisibility() == View.VISIBLE;
    }

    protected abstract void extractBundledMetadate(Bundle bundle);

    protected abstract void initialUIComponents(View view);

    public abstract void updateVideo(Bundle data);

    public abstract void changeVideoChannel(String dubbing, String videoUrl);

    public abstract void changeSubtitle(String language, String url);

    public abstract void changeQuality(String quality, String videoUrl);

    public abstract void changeQuality(String quality, String videoUrl, HashMap<String, String> cookies);

    public abstract void changeVideoChannelTitle(String title);

    public abstract void changeSubtitleTitle(String title);

    public abstract void changeQualityTitle(String title);

    public abstract void updateUI(VideoPlayerUIComponent component, Object... objects);

    public abstract void forceStop();

    public abstract boolean setUIStatus(VideoPlayerUIComponent component, DisplayStatus status);

    public abstract boolean onkeyevent(View view, int keyCode, KeyEvent event);

    public abstract void onConfigurationChanged(boolean isLandscape);

    public abstract String getCurrentAudioLanguage();

    public abstract String getCurrentSubtitleLanguage();

    public abstract List<String> getAudioLanguage();

    public abstract List<String> getSubtitleLanguage();

    public abstract AdaptivePlayer getPlayer();

    public abstract ViewController getController();

    public abstract <E extends ViewController.ViewEvent> void setViewVisibility(E view, int visibility);

    public abstract String getVideoPath();

    public abstract boolean canLoadAd();

    public abstract int getPosition();
}
