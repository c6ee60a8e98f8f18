package com.cydara.media.enums;

/** The player UI components a host can update or set a status on. */
public enum VideoPlayerUIComponent {
    QRCODE_UICONTROLLER, FULL_SCREEN_BUTTON, PLAYER_UICONTROLLER, EPG
}
