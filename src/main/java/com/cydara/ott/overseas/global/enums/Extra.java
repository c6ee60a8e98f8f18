package com.cydara.ott.overseas.global.enums;

/**
 * The keys of intent extras, used by their names.
 */
public enum Extra {
    PROGRAMME, EPISODE, TITLE, LAST_SEEN_DURATION, MAIN_CAT_PATH, LIB_PATH, ATTR_PATH, ED_PATH,
    DOWNLOAD_PLAYBACK_INFO, DOWNLOAD_INT_INFO, STORE_LENGTH
}
