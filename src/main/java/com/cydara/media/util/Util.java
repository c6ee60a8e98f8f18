package com.cydara.media.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Helpers of the player's settings panel. */
public class Util {

    /** This install's id, as the heartbeat and the players report it. */
    public static String str_uuid = UUID.randomUUID().toString();

    /** The id of the string resource called name, or 0 when there is none. */
    public static int getResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** The audio languages in the order the panel lists them: alphabetical by code. */
    public static List<String> getAudioLanguageListAfterSort(List<String> languages) {
        if (languages == null) {
            return null;
        }
        List<String> sorted = new ArrayList<>(languages);
        Collections.sort(sorted);
        return sorted;
    }
}
