package com.cydara.ott.overseas.global.logging;

import android.util.Log;

import com.cydara.ott.overseas.global.logging.enums.ResCategory;
import com.cydara.ott.overseas.global.logging.enums.ResType;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;

/**
 * The app's usage events: screen views and button clicks, written to the log.
 */
public class GtmLogging {

    private static final String TAG = "GtmLogging";
    private static final GtmLogging instance = new GtmLogging();

    public static GtmLogging getInstance() {
        return instance;
    }

    public void screenEvent(ScreenTracking screenTracking) {
        Log.i(TAG, "screen: " + screenTracking);
    }

    /** A click on a screen: the screen's name, the category and type of what was clicked, and an optional label. */
    public void btnClickEvent(String screenName, ResCategory category, String resType, String label) {
        Log.i(TAG, "click: " + screenName + " " + category + " " + resType + (label == null ? "" : " " + label));
    }

    public void btnClickEvent(ResCategory category, String resType, String label) {
        btnClickEvent(null, category, resType, label);
    }

    /** A click with two labels. */
    public void btnClickEvent(String screenName, ResCategory category, String resType, String label, String label2) {
        btnClickEvent(screenName, category, resType, label + " " + label2);
    }

    public void btnClickFavoriteEvent(ResCategory category, ResType resType, Integer programmeId) {
        btnClickEvent(null, category, resType.name(), String.valueOf(programmeId));
    }

    /** A popup shown: its category, its type and an optional label. */
    public void popupEvent(ResCategory category, ResType resType, String label) {
        Log.i(TAG, "popup: " + category + " " + resType + (label == null ? "" : " " + label));
    }
}
