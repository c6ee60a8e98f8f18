package com.cydara.ott.overseas.global.common;

import android.content.Context;

import com.cydara.go.bean.Video;
import com.cydara.go.bean.VideoSubtitle;

import java.util.List;

/**
 * Picks a video's subtitle and audio language from the user's settings.
 */
public class LanguageSettingHelper {

    /** The video's subtitle in the chosen subtitle language, or null when it has none. */
    public static VideoSubtitle getSubtitle(Video video, Context context) {
        String language = PreferencesController.getInstance().getSub(context);
        if (video != null && video.getVideoSubtitles() != null) {
            for (VideoSubtitle subtitle : video.getVideoSubtitles()) {
                if (language.equals(subtitle.getSubtitleLanguage())) {
                    return subtitle;
                }
            }
        }
        return null;
    }

    /** The chosen audio language when the stream has it, otherwise the stream's first. */
    public static String getAudio(List<String> languages, Context context) {
        String language = PreferencesController.getInstance().getAudio(context);
        if (languages == null || languages.isEmpty() || languages.contains(language)) {
            return language;
        }
        return languages.get(0);
    }
}
