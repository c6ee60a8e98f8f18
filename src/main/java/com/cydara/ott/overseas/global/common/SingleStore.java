package com.cydara.ott.overseas.global.common;

import androidx.appcompat.widget.Toolbar;

/**
 * Shared state of the running app: the home screen's toolbar and whether ads stop loading.
 */
public class SingleStore {

    private static final SingleStore instance = new SingleStore();

    private Toolbar homeToolbar;
    private boolean mStopLoadAd;

    public static SingleStore getInstance() {
        return instance;
    }

    public Toolbar getHomeToolbar() {
        return homeToolbar;
    }

    public void setHomeToolbar(Toolbar homeToolbar) {
        this.homeToolbar = homeToolbar;
    }

    /** The home toolbar's current title, or null without a home toolbar. */
    public CharSequence getToolBarTitle() {
        return homeToolbar == null ? null : homeToolbar.getTitle();
    }

    public boolean ismStopLoadAd() {
        return mStopLoadAd;
    }

    public void setmStopLoadAd(boolean stopLoadAd) {
        mStopLoadAd = stopLoadAd;
    }
}
