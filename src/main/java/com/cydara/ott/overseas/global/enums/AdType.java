package com.cydara.ott.overseas.global.enums;

/**
 * The kinds of ad the app requests.
 */
public enum AdType {
    Splash, Banner
}
