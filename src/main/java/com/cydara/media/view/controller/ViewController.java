package com.cydara.media.view.controller;

import android.view.View;
import android.view.ViewGroup;

import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerUIComponent;

/** A player UI controller: a view over the video that reports what the viewer does as view events. */
public interface ViewController {

    /** Something a viewer did on a controller. */
    interface ViewEvent {
    }

    interface ViewEventListener {
        void onViewEvent(ViewEvent event, Object... args);
    }

    void initialize();

    void setViewEventListener(ViewEventListener listener);

    View getContainerView();

    ViewGroup getLayoutContainer();

    View getViewById(int type);

    View getViewByTag(Object tag);

    <E extends ViewEvent> void setViewVisibility(E event, int visible);

    void setViewStatus(VideoPlayerUIComponent component, DisplayStatus status);

    void onViewEventComplete(ViewEvent event, Object... values);
}
