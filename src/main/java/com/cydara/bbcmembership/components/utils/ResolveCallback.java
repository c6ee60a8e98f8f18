package com.cydara.bbcmembership.components.utils;

/**
 * Hands the result of a library step back to whoever started it.
 */
public interface ResolveCallback<T> {
    void resolve(T result);
}
