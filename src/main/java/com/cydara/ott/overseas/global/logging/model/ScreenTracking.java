/*
 * Holds one screen view for the usage log: a name fixed at construction plus optional programme,
 * episode, video and label fields, set by chained setters that each return this and rendered into
 * one line by toString.
 */
package com.cydara.ott.overseas.global.logging.model;

/**
 * A screen view to report: the screen's name and, for a programme's episode, what is watched.
 */
public class ScreenTracking {

    private final String screenName;
    private Integer episodeNo;
    private Integer programId;
    private Integer episodeId;
    private Integer videoId;
    private String label;

    public ScreenTracking(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public ScreenTracking setEpisodeNo(Integer episodeNo) {
        this.episodeNo = episodeNo;
        return this;
    }

    public ScreenTracking setProgramId(Integer programId) {
        this.programId = programId;
        return this;
    }

    public ScreenTracking setEpisodeId(Integer episodeId) {
        this.episodeId = episodeId;
        return this;
    }

    public ScreenTracking setVideoId(Integer videoId) {
        this.videoId = videoId;
        return this;
    }

    public ScreenTracking setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public String toString() {
        // The programme part appears only when programId is set, e.g. "player" with programme 5,
        // episode 9, no. 2, video 11 prints "player programme 5 episode 9 (no. 2) video 11"; unset
        // episode fields print as null.
        return screenName + (programId == null ? "" : " programme " + programId + " episode " + episodeId
                + " (no. " + episodeNo + ") video " + videoId) + (label == null ? "" : " " + label);
    }
}
