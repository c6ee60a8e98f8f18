package com.npaw.youbora.plugins;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Youbora analytics plugin (not served by Maven Central; the analytics service is
 * not rebuilt). It keeps the view's state like the real plugin (a start opens a view, a stop or
 * an end closes it) and logs each report it would send, in order, where a reader can see them;
 * with "enableAnalytics" off in its options it sends nothing.
 */
public class PluginGeneric {

    private static final String TAG = "Youbora";
    private static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    protected final Map<String, Object> options;
    private boolean viewOpen;

    public PluginGeneric(Map<String, Object> options) {
        this.options = options;
    }

    /** The reports sent so far in this process, e.g. "start", "pause", "error:what". */
    public static List<String> sentReports() {
        return new ArrayList<>(sent);
    }

    /** Sends report, unless the options turn analytics off. */
    protected void send(String report) {
        if (Boolean.FALSE.equals(options.get("enableAnalytics"))) {
            return;
        }
        Log.i(TAG, report + " " + options);
        sent.add(report);
    }

    public void startMonitoring(Object player, boolean autoStart) {
        viewOpen = true;
        send("start");
    }

    public void stopMonitoring() {
        if (viewOpen) {
            send("stop");
        }
        viewOpen = false;
    }

    public void pauseMonitoring() {
        send("pause");
    }

    public void resumeMonitoring() {
        send("resume");
    }

    public void playHandler() {
        viewOpen = true;
        send("start");
    }

    public void endedHandler() {
        if (viewOpen) {
            send("stop");
        }
        viewOpen = false;
    }

    public void pauseHandler() {
        send("pause");
    }

    public void resumeHandler() {
        send("resume");
    }

    public void errorHandler(String message) {
        send("error:" + message);
    }

    public void errorHandler(String message, String code) {
        send("error:" + message + ":" + code);
    }

    public void ignoringAdHandler() {
        send("ignoringAd");
    }

    public void ignoredAdHandler() {
        send("ignoredAd");
    }
}
