package com.cydara.ott.overseas.global.enums;

/**
 * What a region-block message is about: the whole app or one video.
 */
public enum MessageType {
    APP, VIDEO
}
