package com.cydara.ott.overseas.global.enums;

/**
 * State of a request to the backend, as delivered in an ObjectResponse.
 */
public enum NetworkStatus {
    LOADING, SUCCESS, ERROR
}
