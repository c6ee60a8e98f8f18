package com.cydara.ott.overseas.global.enums;

/**
 * Whether a dialog that blocks playback is on screen.
 */
public enum BlockDialogState {
    SHOWING
}
