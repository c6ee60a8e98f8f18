/*
 * Holds an episode's chapter list and a listener behind an empty FrameLayout that starts hidden.
 * Nothing here makes the container visible, and hide() only sets it gone again, so
 * getContainerView() gives callers a placeholder view they can add to their layout.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

import com.cydara.media.player.AdaptivePlayer;
import com.cydara.media.view.controller.ViewController;

import java.util.ArrayList;

/** The chapter-mark list of an episode; the native player only keeps it hidden with its marks. */
public class ChapterUIController {

    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        DONE, CHAPTER_ITEM
    }

    private final FrameLayout container;
    private ViewController.ViewEventListener listener;
    /**
     * Keeps the list reference the caller passed to setData as it is; it stays null until setData
     * is called.
     */
    private ArrayList<? extends Parcelable> chapters;

    public ChapterUIController(Activity activity) {
        container = new FrameLayout(activity);
        container.setVisibility(View.GONE);
    }

    public void setViewEventListener(ViewController.ViewEventListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<? extends Parcelable> chapters) {
        this.chapters = chapters;
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void onConfigurationChanged() {
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
    }

    public View getContainerView() {
        return container;
    }
}
