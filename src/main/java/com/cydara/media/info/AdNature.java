package com.cydara.media.info;

/** Where and how an ad bundle's ads are shown. */
public enum AdNature {
    InStreamAd, Uwall, AdInsertionAtMidroll, AdInsertionAtLive, KeyUp, PresetUwall, PresetRoll, FlashSyncUwall
}
