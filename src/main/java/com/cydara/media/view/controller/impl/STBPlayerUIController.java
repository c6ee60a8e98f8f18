/*
 * Builds a hidden, full-width bottom bar with back, play/pause and forward buttons, and drives the
 * AdaptivePlayer from these buttons or from direct calls. Each action is ignored until enableUI()
 * has been called, a player is set and the player reports a playback state; only then does it act
 * on the player and report events to the listener. Visibility is set by show() and hide(), or by
 * setViewStatus with the show and hide display statuses.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.view.controller.ViewController;
import com.cydara.mediaplayer.R;

/**
 * The playback bar: play/pause, back and forward by SEEK_STEP_MS, also driven by the remote's
 * keys. Each action is done on the player and reported as a view event.
 */
public class STBPlayerUIController implements ViewController {

    /**
     * Ten seconds in milliseconds: the step of each back or forward seek.
     */
    public static final int SEEK_STEP_MS = 10 * 1000;

    public enum PlayerUIControllerViewEvent implements ViewEvent {
        PLAY_BUTTON, PAUSE_BUTTON, SEEKBAR, SEEK_FORWARD, SEEK_BACKWARD, SEEK_STAY, SEEK_FROM, SEEK_TO, CLEAR_CAPTIONSTRING
    }

    private final LinearLayout bar;
    private final Button playPause;
    private ViewEventListener listener;
    private AdaptivePlayer player;
    /**
     * Starts false, so a new bar ignores every button and call until enableUI().
     */
    private boolean enabled;

    public STBPlayerUIController(Activity activity) {
        bar = new LinearLayout(activity);
        bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        Button back = new Button(activity);
        back.setText(R.string.player_back);
        back.setOnClickListener(v -> backWard());
        playPause = new Button(activity);
        // The label starts as pause, and each toggle in playorpause() flips it, so it names the
        // action the next press takes.
        playPause.setText(R.string.player_pause);
        playPause.setOnClickListener(v -> playorpause());
        Button forward = new Button(activity);
        forward.setText(R.string.player_forward);
        forward.setOnClickListener(v -> forWard());
        bar.addView(back);
        bar.addView(playPause);
        bar.addView(forward);
        bar.setVisibility(View.GONE);
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
        this.player = player;
    }

    /** Controls act only once the main video plays. */
    public void enableUI() {
        enabled = true;
    }

    public void disableUI() {
        enabled = false;
    }

    public void playorpause() {
        if (!enabled || player == null || !player.isInPlaybackState()) {
            return;
        }
        // A playing player is paused and the button then offers play; otherwise the player resumes
        // and the button offers pause. Either way PAUSE_BUTTON or PLAY_BUTTON is reported with no
        // arguments.
        if (player.isPlaying()) {
            player.pause();
            playPause.setText(R.string.player_play);
            report(PlayerUIControllerViewEvent.PAUSE_BUTTON);
        } else {
            player.resume();
            playPause.setText(R.string.player_pause);
            report(PlayerUIControllerViewEvent.PLAY_BUTTON);
        }
    }

    public void forWard() {
        seekBy(SEEK_STEP_MS, PlayerUIControllerViewEvent.SEEK_FORWARD);
    }

    public void backWard() {
        seekBy(-SEEK_STEP_MS, PlayerUIControllerViewEvent.SEEK_BACKWARD);
    }

    private void seekBy(int offset, PlayerUIControllerViewEvent event) {
        if (!enabled || player == null || !player.isInPlaybackState()) {
            return;
        }
        int from = player.getPosition();
        // Clamps the target to 0..duration. From 5000, a back step gives -5000 and becomes 0; from
        // 55000 with a 60000 duration, a forward step gives 65000 and becomes 60000.
        int to = Math.max(0, Math.min(from + offset, player.getDuration()));
        player.seekTo(to);
        // Reports three events in order: the direction event without arguments, SEEK_FROM with the
        // old position, then SEEK_TO with the clamped target, so a listener can pair them.
        report(event);
        report(PlayerUIControllerViewEvent.SEEK_FROM, from);
        report(PlayerUIControllerViewEvent.SEEK_TO, to);
    }

    /** Seeks are done at once, so none is ever queued to drop. */
    public void removeSeekMessage() {
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    public boolean isShowing() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
    }

    private void report(ViewEvent event, Object... args) {
        if (listener != null) {
            listener.onViewEvent(event, args);
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setViewEventListener(ViewEventListener listener) {
        this.listener = listener;
    }

    @Override
    public View getContainerView() {
        return bar;
    }

    @Override
    public ViewGroup getLayoutContainer() {
        return bar;
    }

    @Override
    public View getViewById(int type) {
        return bar.findViewById(type);
    }

    @Override
    public View getViewByTag(Object tag) {
        return bar.findViewWithTag(tag);
    }

    @Override
    public <E extends ViewEvent> void setViewVisibility(E event, int visible) {
    }

    @Override
    public void setViewStatus(VideoPlayerUIComponent component, DisplayStatus status) {
        // Other statuses leave the bar as it is, and the component argument plays no part.
        if (status == DisplayStatus.SHOW_UICONTROLLER) {
            show();
        } else if (status == DisplayStatus.HIDE_UICONTROLLER) {
            hide();
        }
    }

    @Override
    public void onViewEventComplete(ViewEvent event, Object... values) {
    }
}
