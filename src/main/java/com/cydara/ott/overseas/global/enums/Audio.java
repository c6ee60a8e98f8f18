package com.cydara.ott.overseas.global.enums;

import android.content.Context;

import com.cydara.ott.overseas.global.R;

/**
 * Audio languages: the id (a string resource, as the backend names the language) and the name
 * shown for it.
 */
public enum Audio {
    Cantonese(R.string.audio_id_default, R.string.language_name_yue),
    Mandarin(R.string.audio_id_cmn, R.string.language_name_cmn),
    English(R.string.sub_id_eng, R.string.language_name_eng);

    private final int audioId;
    private final int nameId;

    Audio(int audioId, int nameId) {
        this.audioId = audioId;
        this.nameId = nameId;
    }

    /** The shown name of the audio id; an unknown id is shown as it is. */
    public static String getNameById(Context context, String audioId) {
        for (Audio audio : values()) {
            if (context.getString(audio.audioId).equals(audioId)) {
                return context.getString(audio.nameId);
            }
        }
        return audioId;
    }
}
