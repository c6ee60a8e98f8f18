/*
 * The data of one episode: number, name, synopsis, the video to play, duration, whether it is
 * free, download, expiry and status fields, and images. As an EpisodeItem it answers false to
 * isAdvert, so a mixed list of items can tell it from adverts. Being Serializable, it can be put
 * in an Intent or Bundle.
 */
package com.cydara.go.bean;

import com.cydara.go.bean.ad.EpisodeItem;

import java.io.Serializable;
import java.util.List;

/**
 * An episode of a programme and the video that plays it.
 */
public class Episode implements Serializable, EpisodeItem {

    private Integer episodeId;
    private Integer episodeNo;
    private String episodeName;
    private String synopsis;
    private Integer videoId;
    /**
     * A primitive, so it reads 0 when never set, unlike the boxed fields, which read null.
     */
    private double duration;
    /**
     * free, remainingPeriod and isDownload have getters only; no setter in this class changes
     * them.
     */
    private boolean free;
    private Long remainingPeriod;
    private Boolean isDownload;
    private Integer expiryTime;
    private String episodeStatus;
    private List<Image> images;

    public Integer getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(Integer episodeId) {
        this.episodeId = episodeId;
    }

    public Integer getEpisodeNo() {
        return episodeNo;
    }

    public void setEpisodeNo(Integer episodeNo) {
        this.episodeNo = episodeNo;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public Integer getVideoId() {
        return videoId;
    }

    public void setVideoId(Integer videoId) {
        this.videoId = videoId;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public boolean isFree() {
        return free;
    }

    public Long getRemainingPeriod() {
        return remainingPeriod;
    }

    public Boolean getIsDownload() {
        return isDownload;
    }

    public Integer getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(Integer expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getEpisodeStatus() {
        return episodeStatus;
    }

    public void setEpisodeStatus(String episodeStatus) {
        this.episodeStatus = episodeStatus;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Fixed to false for every episode, whatever its fields hold.
     */
    @Override
    public boolean isAdvert() {
        return false;
    }
}
