package com.cydara.go;

import com.google.gson.annotations.SerializedName;

/**
 * The SDK's value types.
 */
public class Enum {

    /** An error of an SDK call: the backend's error code and message. */
    public static class Error {

        @SerializedName("errorCode")
        private final String code;
        @SerializedName("errorMessage")
        private final String message;

        public Error(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
