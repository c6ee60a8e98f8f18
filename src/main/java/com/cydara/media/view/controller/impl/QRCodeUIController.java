package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.media.view.controller.ViewController;
import com.cydara.mediaplayer.R;

import java.util.HashMap;

/**
 * The set-top box's ad link panel: shows an ad's link for the viewer's phone (QRCODE), then on OK
 * the link by SMS to the verified number (SMS). Each step is reported with the ad's type, order,
 * advertiser, creative and link.
 */
public class QRCodeUIController {

    /** Whether any panel is on screen (the ad agent skips its own learn-more UI then). */
    public static boolean mShowing = false;

    public enum State { IDLE, QRCODE, SMS }

    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        HIDE_SMS, SHOW_QRCODE, SHOW_SMS, SEND_SMS
    }

    private final TextView panel;
    private final HashMap<String, String> ad = new HashMap<>();
    private ViewController.ViewEventListener listener;
    private State state = State.IDLE;
    private String tag;
    private boolean okBuy;
    private boolean tall;

    public QRCodeUIController(Activity activity) {
        panel = new TextView(activity);
        panel.setBackgroundResource(R.drawable.skip_ad_bg01);
    }

    public void setViewEventListener(ViewController.ViewEventListener listener) { this.listener = listener; }
    public void setShortenUrl(String url) { ad.put("shortenUrl", url); }
    public void setQRCodeSMSApiUrl(String url) { ad.put("smsApiUrl", url); }
    public void setVerifiedMobileNumber(String number) { ad.put("mobile", number); }
    public void setRdid(String rdid) { ad.put("rdid", rdid); }
    public void setEcid(String ecid) { ad.put("ecid", ecid); }
    public void setDeviceId(String deviceId) { ad.put("deviceId", deviceId); }
    public void setUserToken(String token) { ad.put("token", token); }
    public void setCreativeId(String id) { ad.put("creativeId", id); }
    public void setOrderId(String id) { ad.put("orderId", id); }
    public void setAdvertiserId(String id) { ad.put("advertiserId", id); }
    public void setType(String type) { ad.put("type", type); }
    public void setSMSUrl(String url) { ad.put("smsUrl", url); }
    public void setIsOKBuy(boolean okBuy) { this.okBuy = okBuy; }
    public void setTag(String tag) { this.tag = tag; }
    public String getTag() { return tag; }

    /** Whether the panel sits above a shown playback bar. */
    public void setControllerHeight(boolean tall) {
        this.tall = tall;
    }

    public View getContainerView() {
        return panel;
    }

    public State getState() {
        return state;
    }

    public boolean showed() {
        return state != State.IDLE;
    }

    /** Puts the link panel into container. */
    public void displayQRCode(ViewGroup container, String url) {
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panel.setText(url);
        panel.setPadding(0, 0, 0, tall ? 120 : 0);
        container.addView(panel);
        state = State.QRCODE;
        mShowing = true;
        report(PlayerUIControllerViewEvent.SHOW_QRCODE);
    }

    /** Sends the link by SMS to the verified number. */
    public void displaySMS() {
        state = State.SMS;
        panel.setText(ad.get("mobile"));
        report(PlayerUIControllerViewEvent.SHOW_SMS);
        report(PlayerUIControllerViewEvent.SEND_SMS);
    }

    public void dismissQRCode() {
        if (state == State.SMS) {
            report(PlayerUIControllerViewEvent.HIDE_SMS);
        }
        hide();
    }

    public void hide() {
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        state = State.IDLE;
        mShowing = false;
    }

    public void onDestroy() {
        listener = null;
    }

    private void report(PlayerUIControllerViewEvent event) {
        if (listener != null) {
            listener.onViewEvent(event, ad.get("type"), ad.get("orderId"), ad.get("advertiserId"), ad.get("creativeId"), tag);
        }
    }
}
