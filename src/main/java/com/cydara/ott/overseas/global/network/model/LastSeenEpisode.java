package com.cydara.ott.overseas.global.network.model;

import com.cydara.go.bean.Episode;
import com.cydara.go.bean.Programme;

/**
 * An entry of the watch history: the programme, its episode and where watching stopped.
 */
public class LastSeenEpisode {

    private Programme programme;
    private Episode episode;
    private double lastViewDuration;

    public Programme getProgramme() {
        return programme;
    }

    public Episode getEpisode() {
        return episode;
    }

    public double getLastViewDuration() {
        return lastViewDuration;
    }
}
