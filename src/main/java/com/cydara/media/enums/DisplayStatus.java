package com.cydara.media.enums;

/** What a player UI component is told to show or how it is laid out. */
public enum DisplayStatus {
    BANNER_SHOW, BANNER_HIDE, SHOW_UICONTROLLER, HIDE_UICONTROLLER, SHOW_EPG, USHAPE_ENABLE, USHAPE_DISABLE,
    FULL_SCREEN_LANDSCAPE, NON_FULL_SCREEN_LANDSCAPE, NON_FULL_SCREEN_PORTRAIT
}
