package com.cydara.ott.overseas.global.logging.enums;

/**
 * The device kind reported with the app's events.
 */
public enum GtmTag {
    tablet, phone
}
