/*
 * Wraps one private SharedPreferences file named "preferences" behind a singleton that init must
 * create before getInstance returns anything but null. Each getter falls back to a default,
 * several of them app resources, when its key was never written. Each setter writes through apply,
 * so the new value reads back at once while the disk write finishes later.
 */
package com.cydara.ott.overseas.global.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.network.model.UserModel;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences: the backend's base URL, the user's country and
 * profile, and the playback choices.
 */
public class PreferencesController {

    private static PreferencesController instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferencesController(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeps the application context so the singleton never holds an activity; calling init
        // again replaces the instance, which reads the same file.
        instance = new PreferencesController(context.getApplicationContext());
    }

    public static PreferencesController getInstance() {
        return instance;
    }

    /** The backend's base URL: the string resource api_base_url unless a run has set another. */
    public String getBaseUrl() {
        return prefs.getString("api_base_url", context.getString(R.string.api_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        prefs.edit().putString("api_base_url", baseUrl).apply();
    }

    public String getUserCountry() {
        return prefs.getString("user_country", null);
    }

    public void setUserCountry(String country) {
        prefs.edit().putString("user_country", country).apply();
    }

    public void setIsEligibleCountry(boolean eligible) {
        prefs.edit().putBoolean("eligible_country", eligible).apply();
    }

    public boolean isTablet() {
        // Read from a resource that depends on the screen, not from the stored settings, so no
        // setter here changes it.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public String getLanguage() {
        return prefs.getString("language", context.getString(R.string.language_default));
    }

    public UserModel getProfile() {
        // Gson turns a missing string (null) into a null profile, and setProfile(null) stores the
        // text "null", which also reads back as null.
        return new Gson().fromJson(prefs.getString("profile", null), UserModel.class);
    }

    public void setProfile(UserModel profile) {
        prefs.edit().putString("profile", new Gson().toJson(profile)).apply();
    }

    /**
     * Uses its own context only for the default resource; the subtitle getter below does the same,
     * its default being the resource sub_id_off.
     */
    public String getAudio(Context context) {
        return prefs.getString("audio_language", context.getString(R.string.audio_id_default));
    }

    public void setAudioLanguage(String language) {
        prefs.edit().putString("audio_language", language).apply();
    }

    public String getSub(Context context) {
        return prefs.getString("sub_language", context.getString(R.string.sub_id_off));
    }

    public void setSubLanguage(String language) {
        prefs.edit().putString("sub_language", language).apply();
    }

    public boolean isDefaultAudioLangChanged() {
        return prefs.getBoolean("default_audio_changed", false);
    }

    public void setIsDefaultAudioChanged(boolean changed) {
        prefs.edit().putBoolean("default_audio_changed", changed).apply();
    }

    public boolean isDefaultSubLangChanged() {
        return prefs.getBoolean("default_sub_changed", false);
    }

    public void setIsDefaultSubChanged(boolean changed) {
        prefs.edit().putBoolean("default_sub_changed", changed).apply();
    }

    public int getQuality() {
        return prefs.getInt("quality", 0);
    }

    public void setQuality(int quality) {
        prefs.edit().putInt("quality", quality).apply();
    }

    public boolean isPlayNextAuto() {
        return prefs.getBoolean("play_next_auto", true);
    }

    public boolean isUseHardwarePlayer() {
        return prefs.getBoolean("use_hardware_player", true);
    }

    public boolean isUseMobileData() {
        return prefs.getBoolean("use_mobile_data", true);
    }

    public boolean isUseMobileDataForDownload() {
        return prefs.getBoolean("use_mobile_data_for_download", false);
    }

    /** Downloads the user may still start; each started download takes one. */
    public int getRemainingQuota() {
        // Before the first write the quota is the resource download_quota; e.g. with a resource
        // value of 5 and one deduction, 4 is stored and read from then on.
        return prefs.getInt("remaining_quota", context.getResources().getInteger(R.integer.download_quota));
    }

    public void setRemainingQuota(int quota) {
        prefs.edit().putInt("remaining_quota", quota).apply();
    }

    /** Keeps a video deleted while offline, to tell the backend later. */
    public void addDeleteVideoToDeleteVideoList(int videoId) {
        // Copies the stored set, since the set getStringSet returns must not be changed in place;
        // ids are stored as text and a repeated id is kept once.
        Set<String> ids = new HashSet<>(prefs.getStringSet("delete_video_list", new HashSet<>()));
        ids.add(String.valueOf(videoId));
        prefs.edit().putStringSet("delete_video_list", ids).apply();
    }
}
