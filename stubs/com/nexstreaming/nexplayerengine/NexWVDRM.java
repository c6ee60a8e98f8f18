package com.nexstreaming.nexplayerengine;

import java.util.HashMap;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): its software Widevine module. No
 * Widevine is to be had here, so initDRMManager always fails (-1) and protected content is not
 * stored.
 */
public class NexWVDRM {

    public interface IWVDrmListener {
        String onModifyKeyAttribute(String keyAttribute);
    }

    public int initDRMManager(String enginePath, String certPath, String keyServer, int offlineMode) {
        return -1;
    }

    public void enableWVDRMLogs(boolean enable) {
    }

    public void setListener(IWVDrmListener listener) {
    }

    public void setNexWVDrmOptionalHeaderFields(HashMap<String, String> headers) {
    }

    public void releaseDRMManager() {
    }
}
