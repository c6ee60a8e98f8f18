package com.cydara.media.info;

/** A video's settings as the settings panel lists them. */
public class VideoSettingsInfo {

    /** One subtitle choice: its language code. */
    public static class Subtitle {
        private final String language;

        public Subtitle(String language) {
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }
    }
}
