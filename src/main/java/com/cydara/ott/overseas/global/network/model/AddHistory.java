/*
 * A watch-history entry that addHistory turns into JSON with Gson, so its field names are the keys
 * the backend receives; it has no getters and does not change once built.
 */
package com.cydara.ott.overseas.global.network.model;

/**
 * The body of a watch-history entry.
 */
public class AddHistory {

    private final Integer programmeId;
    private final Integer episodeId;
    private final Integer videoId;
    private final double lastViewDuration;

    public AddHistory(Integer programmeId, Integer episodeId, Integer videoId, double lastViewDuration) {
        this.programmeId = programmeId;
        this.episodeId = episodeId;
        this.videoId = videoId;
        this.lastViewDuration = lastViewDuration;
    }
}
