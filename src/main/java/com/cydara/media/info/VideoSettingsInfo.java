package com.cydara.media.info;

import java.io.Serializable;
import java.util.List;

/** A video's settings as the settings panel lists them: its qualities and subtitles. */
public class VideoSettingsInfo implements Serializable {

    private List<String> qualityList;
    private List<Subtitle> subtitleList;

    public void setQualityList(List<String> qualityList) {
        this.qualityList = qualityList;
    }

    public void setSubtitleList(List<Subtitle> subtitleList) {
        this.subtitleList = subtitleList;
    }

    /** One subtitle choice: its language code and, when given, its file's path. */
    public static class Subtitle implements Serializable {
        private final String language;
        private final String path;

        public Subtitle(String language) {
            this(language, null);
        }

        public Subtitle(String language, String path) {
            this.language = language;
            this.path = path;
        }

        public String getLanguage() {
            return language;
        }
    }
}
