/*
 * Small stateless helpers for the membership screens: pixel sizes, string resources, reading a
 * consent flag, and opening a web page or an email app through an implicit intent.
 */
package com.cydara.bbcmembership.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Static helpers of the membership library.
 */
public class TVBID_Utils {

    /**
     * Rounds dp times screen density; at density 1.5, 3 dp gives 4.5, which rounds to 5 px.
     */
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getLocaleStringResource(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * True unless the consent JSON holds true under key.
     */
    public static boolean requestNotOptedIn(JSONObject json, String key) {
        // A key that is missing or not a boolean counts as not opted in.
        return !json.optBoolean(key, false);
    }

    public static void goToWebsite(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }
}
