package com.cydara.media.player.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** The view the native player draws the video into: a frame holding one SurfaceView. */
public class VideoRenderer extends FrameLayout {

    private final SurfaceView surfaceView;

    public VideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    /** Lets go of the surface: the video view is removed. */
    public void release() {
        removeView(surfaceView);
    }
}
