package com.nexstreaming.nexplayerengine;

import android.content.Context;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): the factory of the audio and video
 * renderers. Storing a stream renders nothing, so it only records that it is ready.
 */
public class NexALFactory {

    private boolean mInitialized;

    public boolean init(Context context, String deviceModel, String renderMode, int logLevel, int colorDepth) {
        mInitialized = context != null;
        return mInitialized;
    }

    boolean isInitialized() {
        return mInitialized;
    }

    public void release() {
        mInitialized = false;
    }
}
