package com.cydara.bbcmembership.components.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in its own SharedPreferences file (for example "app_type" and
 * "api_host", the sign-in service's base URL). get returns null for a key never stored.
 */
public class Storer {

    private final SharedPreferences preferences;

    public Storer(Context context) {
        preferences = context.getSharedPreferences("bbcl_membership", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
