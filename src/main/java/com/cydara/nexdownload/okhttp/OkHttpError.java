package com.cydara.nexdownload.okhttp;

/**
 * Statuses given to FileCallBack.onError besides an answer's HTTP status: only values above
 * ERROR_NO_ERROR are failures.
 */
public class OkHttpError {

    public static int ERROR_NO_ERROR = 0;

    public static int ERROR_IO = 1;
}
