/*
 * Carries one catalogue programme's id, name, path, type, rating, episode numbering and library
 * list. Each field is exposed only through a getter, and nothing in this class assigns them.
 */
package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A programme (series, movie or catch-up) of the catalogue.
 */
public class Programme implements Serializable {

    private Integer programmeId;
    private String programmeName;
    private String programmePath;
    private String programmeType;
    private String rating;
    private Integer episodeNo;
    private Integer noOfEpisode;
    /**
     * The getter returns this stored list itself, so callers share it. It stays null until
     * something fills it.
     */
    private List<Lib> libs;

    public Integer getProgrammeId() {
        return programmeId;
    }

    public String getProgrammeName() {
        return programmeName;
    }

    public String getProgrammePath() {
        return programmePath;
    }

    public String getProgrammeType() {
        return programmeType;
    }

    public String getRating() {
        return rating;
    }

    public Integer getEpisodeNo() {
        return episodeNo;
    }

    public Integer getNoOfEpisode() {
        return noOfEpisode;
    }

    public List<Lib> getLibs() {
        return libs;
    }
}
