package com.cydara.ott.overseas.global.logging.model;

/**
 * A screen view to report: the screen's name.
 */
public class ScreenTracking {

    private final String screenName;

    public ScreenTracking(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}
