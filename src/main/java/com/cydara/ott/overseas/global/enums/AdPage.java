package com.cydara.ott.overseas.global.enums;

/**
 * The pages that ads are requested for.
 */
public enum AdPage {
    download, myfavorite, recentlywatched, prog
}
