package com.cydara.ott.overseas.global.common;

import com.cydara.go.bean.Episode;

/**
 * Told of a tapped episode (to play from timeToSeek seconds) and of its download button.
 */
public interface OnEpisodeClickListener {

    void onEpisodeClick(Episode episode, double timeToSeek);

    /** A tap in the grid, on the given page. */
    void onEpisodeClick(Episode episode, double timeToSeek, int page);

    void onDownloadClick(Episode episode);
}
