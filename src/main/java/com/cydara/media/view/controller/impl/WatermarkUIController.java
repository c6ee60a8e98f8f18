package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydara.media.player.AdaptivePlayer;

/**
 * The forensic watermark: the viewer's id written over the video while it is shown. A pause
 * takes it off screen and play brings it back if it was showing.
 */
public class WatermarkUIController {

    private final TextView mark;
    private boolean showing;

    public WatermarkUIController(Activity activity) {
        mark = new TextView(activity);
        mark.setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        mark.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        mark.setVisibility(View.GONE);
    }

    public void setWaterMarkValue(String value) {
        mark.setText(value);
    }

    /** Shows the mark, when it has a value. */
    public void show() {
        showing = mark.getText().length() > 0;
        mark.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        showing = false;
        mark.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return showing;
    }

    public void pauseWaterMark() {
        mark.setVisibility(View.GONE);
    }

    public void playWaterMark() {
        mark.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    public void destoryWaterMark() {
        hide();
        mark.setText("");
    }

    public void onConfigurationChanged() {
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
    }

    public View getContainerView() {
        return mark;
    }
}
