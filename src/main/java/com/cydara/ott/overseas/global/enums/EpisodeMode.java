package com.cydara.ott.overseas.global.enums;

/**
 * How the player screen shows a programme's episodes.
 */
public enum EpisodeMode {
    LIST, GRID
}
