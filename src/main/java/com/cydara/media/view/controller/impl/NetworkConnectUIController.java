/*
 * Shows a centered, initially hidden notice over the video when the device has no connected
 * network. register() subscribes a receiver to connectivity broadcasts, and each broadcast reruns
 * onResume(), which reads the active network and sets the notice's visibility; callers can also
 * call onResume() directly. unregister() and onDestroy() end the subscription, and the registered
 * flag makes a repeated register or unregister call do nothing.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydara.media.player.AdaptivePlayer;
import com.cydara.mediaplayer.R;

/** The "no network" notice over the video: shown while the device has no connection, from register to unregister. */
public class NetworkConnectUIController {

    private final Activity activity;
    private final TextView notice;
    private boolean registered;

    /**
     * Every connectivity broadcast rechecks the network through onResume(), so while registered
     * the notice follows each change.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResume();
        }
    };

    public NetworkConnectUIController(Activity activity) {
        this.activity = activity;
        notice = new TextView(activity);
        notice.setText(R.string.player_no_network);
        notice.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        notice.setVisibility(View.GONE);
    }

    public void register() {
        if (!registered && activity != null) {
            activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregister() {
        // Only unregisters what was registered, since Android throws IllegalArgumentException for
        // a receiver that is not registered.
        if (registered) {
            activity.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /** Shows or hides the notice after the connection now. */
    public void onResume() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline, so the notice
        // shows.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        notice.setVisibility(network != null && network.isConnected() ? View.GONE : View.VISIBLE);
    }

    public void onDestroy() {
        unregister();
    }

    public void onConfigurationChanged() {
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
    }

    public View getContainerView() {
        return notice;
    }
}
