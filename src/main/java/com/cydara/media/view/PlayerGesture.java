package com.cydara.media.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydara.mediaplayer.R;

/**
 * The gesture layer over the video: the one-time hint that tells the viewer about swipes (a tap
 * closes it), and horizontal swipes, taken as the viewer's gesture rather than a tap.
 */
public class PlayerGesture extends FrameLayout {

    private static final float SWIPE_PX = 48;

    private final TextView hint;
    private float downX;
    private boolean swiping;

    public PlayerGesture(Activity activity) {
        super(activity);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hint = new TextView(activity);
        hint.setText(R.string.player_gesture_hint);
        hint.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hint.setVisibility(View.GONE);
        hint.setOnClickListener(v -> hint.setVisibility(View.GONE));
        addView(hint);
    }

    public boolean isGestureIcon() {
        return hint.getVisibility() == View.VISIBLE;
    }

    public void showPlayerGestureIcon() {
        hint.setVisibility(View.VISIBLE);
    }

    /** Whether event belongs to a horizontal swipe. */
    public boolean touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            swiping = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > SWIPE_PX) {
            swiping = true;
        }
        return swiping;
    }
}
