/*
 * A test activity that hosts one player fragment in a FrameLayout made in onCreate and records
 * what the fragment reports in public lists that tests read. play asks VideoPlayerFactory for the
 * fragment, handing back the current one, and adds it to the container only if it is not added
 * yet. Status callbacks go to statuses, errors to strings, and actions with their arguments to two
 * parallel lists; the tracking callbacks do nothing. onCreate must have run before play, since the
 * container is created there.
 */
package com.cydara.media.fragment;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain host of the player library, as the app's player screen joins it: it takes its player
 * fragment from VideoPlayerFactory and writes down what the fragment reports.
 */
public class PlayerHostActivity extends FragmentActivity
        implements BaseVideoPlayerFragment.TvbPlayerLifeCycleListener, BaseVideoPlayerFragment.TvbPlayerTrackingController {

    /**
     * View id given to the container in onCreate and used by play's transaction, so the fragment
     * lands in this FrameLayout.
     */
    public static final int CONTAINER = 0x7f7f0001;

    public final List<Object> statuses = new ArrayList<>();
    public final List<Object> actions = new ArrayList<>();
    /**
     * Entry i holds the arguments of actions entry i, since onTvbPlayerAction always appends to
     * both together.
     */
    public final List<List<Object>> actionArgs = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    /**
     * The fragment from the latest play, handed back to the factory on the next call.
     */
    public BaseVideoPlayerFragment player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    public void play(Bundle args) {
        // This activity serves both as the lifecycle listener and as the tracking controller.
        play(args, this);
    }

    /** Plays with listener hearing the player's statuses and actions (null: a host that hears none). */
    public void play(Bundle args, BaseVideoPlayerFragment.TvbPlayerLifeCycleListener listener) {
        player = VideoPlayerFactory.getPlayerInstance(player, false, VideoPlayerFactory.DrmType.PLAIN,
                VideoPlayerFactory.QualityType.QUALITY_1080P, false, args, listener, this);
        // A fragment already in the container is left in place instead of being replaced.
        if (!player.isAdded()) {
            // commitNow runs the transaction at once, so the fragment is attached when play
            // returns.
            getSupportFragmentManager().beginTransaction().replace(CONTAINER, player).commitNow();
        }
    }

    @Override
    public void onTvbPlayerChangeStatus(BaseVideoPlayerFragment.PlayerStatus status, Object... objects) {
        statuses.add(status);
    }

    @Override
    public void onTvbPlayerError(BaseVideoPlayerFragment.PlayerStatus status, Object... objects) {
        // Kept as text, for example "<status> [1, abc]", with the arguments formatted by
        // Arrays.toString.
        errors.add(status + " " + Arrays.toString(objects));
    }

    @Override
    public void onTvbPlayerAction(BaseVideoPlayerFragment.PlayerAction action, Object... objects) {
        actions.add(action);
        // Arrays.asList wraps the varargs array as a list in the same order.
        actionArgs.add(Arrays.asList(objects));
    }

    /**
     * The tracking callbacks are required by the interface but record nothing.
     */
    @Override
    public void doTvbPlayerPageImpressionTracking(Object... objects) {
    }

    @Override
    public void doTvbPlayerVideoTracking(Object... objects) {
    }

    @Override
    public void doTvbPlayerClickEventTracking(Object... objects) {
    }

    @Override
    public void doTvbInStreamAdTracking(BaseVideoPlayerFragment.TrackingType type, Object... objects) {
    }

    @Override
    public void onTvbPlayerShareToSocialNetwork(Object... objects) {
    }
}
