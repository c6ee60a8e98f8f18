package com.cydara.bbcmembership.apiUtil;

import android.util.Log;

/**
 * Logs an exception that the library catches and does not pass on.
 */
public class ExceptionLogWrapper {

    private static final String TAG = "bbcmembership";

    public static void log(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
