/*
 * Pairs a backend error code with its message. Only the constructor sets them, and ObjectResponse
 * copies both out for its error state.
 */
package com.cydara.ott.overseas.global.network.model;

/**
 * The backend's error body.
 */
public class ErrorModel {

    private String errorCode;
    private String errorMessage;

    public ErrorModel(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
