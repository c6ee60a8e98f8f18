package com.cydara.go.bean;

import java.io.Serializable;

/**
 * A subtitle track of a video: its language and the path of its file.
 */
public class VideoSubtitle implements Serializable {

    private String subtitleLanguage;
    private String subtitlePath;

    public VideoSubtitle(String subtitleLanguage, String subtitlePath) {
        this.subtitleLanguage = subtitleLanguage;
        this.subtitlePath = subtitlePath;
    }

    public String getSubtitleLanguage() {
        return subtitleLanguage;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }
}
