package com.cydara.ott.overseas.global.logging.enums;

/**
 * The part of the app an event comes from.
 */
public enum ResCategory {
    sidemenu, search, favourite, error, episode, subscription, apigateThx, apigateUnsuccess
}
