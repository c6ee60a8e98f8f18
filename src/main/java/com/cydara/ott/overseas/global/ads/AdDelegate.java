package com.cydara.ott.overseas.global.ads;

/**
 * Creates the placeholder item that stands for an ad in a list.
 */
public interface AdDelegate<T> {

    T create();
}
