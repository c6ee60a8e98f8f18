package com.cydara.ott.overseas.global.enums;

import android.content.Context;

import com.cydara.ott.overseas.global.R;

/**
 * Subtitle languages: the id (a string resource, as the backend names the language) and the name
 * shown for it.
 */
public enum Sub {
    Off(R.string.sub_id_off, R.string.sub_name_off),
    English(R.string.sub_id_eng, R.string.language_name_eng),
    Chinese(R.string.sub_id_chi, R.string.language_name_chi);

    private final int subId;
    private final int nameId;

    Sub(int subId, int nameId) {
        this.subId = subId;
        this.nameId = nameId;
    }

    public int getSubId() {
        return subId;
    }

    public static String getNameById(Context context, int subId) {
        return getNameById(context, context.getString(subId));
    }

    /** The shown name of the subtitle id; an unknown id is shown as it is. */
    public static String getNameById(Context context, String subId) {
        for (Sub sub : values()) {
            if (context.getString(sub.subId).equals(subId)) {
                return context.getString(sub.nameId);
            }
        }
        return subId;
    }
}
