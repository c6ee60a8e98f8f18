package com.cydara.ott.overseas.global.logging.enums;

/**
 * What an event's button or popup is.
 */
public enum ResType {
    membership, account, pairing, myfav, recentlywatched, setting, help, terms, program,
    storageFull, knowmore, cancel, ok, promotion, list, grid, add, remove, download
}
