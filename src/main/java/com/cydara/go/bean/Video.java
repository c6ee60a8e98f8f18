/*
 * Groups a video's identifiers, its streams per quality profile, subtitle tracks, breakpoints and
 * the heartbeat token of its checkout. Only the heartbeat token has a setter, so it is the one
 * field a caller can replace after the object is filled; every other value is read through
 * getters.
 */
package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A video: its streams, subtitles, audio languages and the heartbeat token of its checkout.
 */
public class Video implements Serializable {

    private Integer videoId;
    private String contentId;
    private String heartbeatToken;
    private String programmeInfo;
    private String videoStage;
    private Integer expirytime;
    private List<VideoPath> videoPaths;
    private List<VideoSubtitle> videoSubtitles;
    /**
     * Breakpoints are plain Double values; this class attaches no unit or order to them.
     */
    private List<Double> videoBreakpoints;

    public Integer getVideoId() {
        return videoId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getHeartbeatToken() {
        return heartbeatToken;
    }

    /**
     * The only mutator here, so this token is the only state that can change after the object is
     * filled.
     */
    public void setHeartbeatToken(String heartbeatToken) {
        this.heartbeatToken = heartbeatToken;
    }

    public String getProgrammeInfo() {
        return programmeInfo;
    }

    public String getVideoStage() {
        return videoStage;
    }

    public Integer getExpirytime() {
        return expirytime;
    }

    public List<VideoPath> getVideoPaths() {
        return videoPaths;
    }

    public List<VideoSubtitle> getVideoSubtitles() {
        return videoSubtitles;
    }

    public List<Double> getVideoBreakpoints() {
        return videoBreakpoints;
    }
}
