/*
 * Tracks which one-click-buy layer is open and reports each change to a listener. display attaches
 * the buy button and moves to MAIN, and checkNumberSaved moves to SMS. The close methods step
 * back: closeDialog to SMS, closeSMSPage to MAIN, closeProductInfoPage to IDEL. The setters only
 * fill a string map that report reads, so they must run before the events whose ids they should
 * carry.
 */
package com.cydara.media.oneclickbuy.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import com.cydara.media.view.controller.ViewController;
import com.cydara.mediaplayer.R;

import java.util.HashMap;

/**
 * The set-top box's one-click-buy panel over an ad: the product page (MAIN) with its buy button,
 * the SMS page and the confirmation dialog; BACK closes one layer at a time. Each step is
 * reported with the ad's type, order, advertiser and creative.
 */
public class OneClickBuyUIController {

    public enum State { MAIN, IDEL, SMS, DIALOG }

    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        SHOW_OCB, SHOW_SMS, HIDE_SMS, SEND_SMS, SEND_SMS_SUCCESS, SEND_SMS_FAIL, SEND_REMOTE_SUCCESS, HIDE_OCB
    }

    private final Button buyButton;
    /**
     * Holds all ad and user data as string pairs. report reads only type, orderId, advertiserId
     * and creativeId, and any key never set is reported as null.
     */
    private final HashMap<String, String> ad = new HashMap<>();
    private ViewGroup adPlaceHolder;
    private ViewController.ViewEventListener listener;
    private State state = State.IDEL;

    public OneClickBuyUIController(Activity activity) {
        // The button is built once and then only added to or removed from the placeholder, never
        // rebuilt.
        buyButton = new Button(activity);
        buyButton.setText(R.string.ocb_to_buy);
        buyButton.setFocusable(true);
    }

    public void setAdPlaceHolder(ViewGroup placeHolder) { this.adPlaceHolder = placeHolder; }
    public void setViewEventListener(ViewController.ViewEventListener listener) { this.listener = listener; }
    public void setSMSApiUrl(String url) { ad.put("smsApiUrl", url); }
    public void setRemoteAppApiUrl(String url) { ad.put("remoteAppApiUrl", url); }
    public void setVerifiedMobileNumber(String number) { ad.put("mobile", number); }
    public void setRdid(String rdid) { ad.put("rdid", rdid); }
    public void setEcid(String ecid) { ad.put("ecid", ecid); }
    public void setDeviceId(String deviceId) { ad.put("deviceId", deviceId); }
    public void setUserToken(String token) { ad.put("token", token); }
    public void setCreativeId(String id) { ad.put("creativeId", id); }
    public void setOrderId(String id) { ad.put("orderId", id); }
    public void setAdvertiserId(String id) { ad.put("advertiserId", id); }
    public void setTag(String tag) { ad.put("type", tag); }
    public void setAssetPath(String path) { ad.put("assetPath", path); }
    public void setScanUrl(String url) { ad.put("scanUrl", url); }

    public State getState() {
        return state;
    }

    public boolean isFocusedForBuyBtn() {
        // Returns true whenever the button is attached, even without focus, which means while the
        // product page is open.
        return buyButton.isFocused() || buyButton.getParent() != null;
    }

    /** Shows the product page of the feed. */
    public void display(String feedUrl) {
        ad.put("feedUrl", feedUrl);
        // The parent check stops a second display from adding the button again; ViewGroup.addView
        // throws IllegalStateException for a view that already has a parent.
        if (adPlaceHolder != null && buyButton.getParent() == null) {
            adPlaceHolder.addView(buyButton);
        }
        state = State.MAIN;
        report(PlayerUIControllerViewEvent.SHOW_OCB);
    }

    /** The buy button on a device whose number is saved goes straight to the SMS page. */
    public void checkNumberSaved(String deviceId) {
        // This overwrites any id given earlier through setDeviceId.
        ad.put("deviceId", deviceId);
        state = State.SMS;
        report(PlayerUIControllerViewEvent.SHOW_SMS);
    }

    public void closeProductInfoPage() {
        if (adPlaceHolder != null) {
            adPlaceHolder.removeView(buyButton);
        }
        state = State.IDEL;
        report(PlayerUIControllerViewEvent.HIDE_OCB);
    }

    public void closeSMSPage() {
        state = State.MAIN;
        report(PlayerUIControllerViewEvent.HIDE_SMS);
    }

    public void closeDialog() {
        // Unlike the other close methods, this reports no event.
        state = State.SMS;
    }

    /**
     * The listener is dropped so later state changes report nothing; the stored ad data and the
     * current state are kept.
     */
    public void onDestroy() {
        if (adPlaceHolder != null) {
            adPlaceHolder.removeView(buyButton);
        }
        listener = null;
    }

    private void report(PlayerUIControllerViewEvent event) {
        if (listener != null) {
            // Each event carries the tag from setTag as its type, followed by the order,
            // advertiser and creative ids.
            listener.onViewEvent(event, ad.get("type"), ad.get("orderId"), ad.get("advertiserId"), ad.get("creativeId"));
        }
    }
}
