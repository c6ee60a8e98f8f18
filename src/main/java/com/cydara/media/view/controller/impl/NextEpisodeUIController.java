/*
 * Builds a hidden button in the bottom end corner whose label is a string resource formatted with
 * the next episode's name. show() and hide() only toggle its visibility. A click reports
 * NEXT_EPISODE, with no arguments, to the listener set by setViewEventListener, and a click before
 * any listener is set does nothing.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.view.controller.ViewController;
import com.cydara.mediaplayer.R;

/** The "next episode" button shown near the end of an episode; a click reports NEXT_EPISODE. */
public class NextEpisodeUIController {

    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        NEXT_EPISODE
    }

    private final Activity activity;
    private final Button button;
    private ViewController.ViewEventListener listener;

    public NextEpisodeUIController(Activity activity) {
        this.activity = activity;
        button = new Button(activity);
        // FrameLayout.LayoutParams with bottom and end gravity place the button in that corner, so
        // the button is laid out for a FrameLayout parent.
        button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onViewEvent(PlayerUIControllerViewEvent.NEXT_EPISODE);
            }
        });
    }

    public void setViewEventListener(ViewController.ViewEventListener listener) {
        this.listener = listener;
    }

    public void setNextEpisodeValue(String name, String thumbnailUrl) {
        // The resource's format argument receives name, and each call replaces the label, so the
        // last call wins.
        button.setText(activity.getString(R.string.player_next_episode, name));
    }

    public void show() {
        button.setVisibility(View.VISIBLE);
    }

    public void hide() {
        button.setVisibility(View.GONE);
    }

    /** The button keeps its corner in any orientation. */
    public void onConfigurationChanged() {
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
    }

    public View getContainerView() {
        return button;
    }
}
