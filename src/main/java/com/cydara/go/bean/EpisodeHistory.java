/*
 * One episode's viewing record: its identity, video, full duration and how far it was watched.
 * Only the episode id and lastViewDuration have setters, so the rest stays as it was filled.
 */
package com.cydara.go.bean;

import java.io.Serializable;

/**
 * Where the user stopped watching an episode.
 */
public class EpisodeHistory implements Serializable {

    private Integer episodeId;
    private Integer episodeNo;
    private String episodeName;
    private Integer videoId;
    private String synopsis;
    /**
     * Both durations are primitives, so each reads 0 when never set.
     */
    private double duration;
    private double lastViewDuration;

    public Integer getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(Integer episodeId) {
        this.episodeId = episodeId;
    }

    public Integer getEpisodeNo() {
        return episodeNo;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public Integer getVideoId() {
        return videoId;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public double getDuration() {
        return duration;
    }

    public double getLastViewDuration() {
        return lastViewDuration;
    }

    public void setLastViewDuration(double lastViewDuration) {
        this.lastViewDuration = lastViewDuration;
    }
}
