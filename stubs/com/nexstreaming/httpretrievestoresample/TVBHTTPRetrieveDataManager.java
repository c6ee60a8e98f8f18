package com.nexstreaming.httpretrievestoresample;

import com.nexstreaming.nexplayerengine.NexPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the NexPlayer SDK's retrieve module (a vendor library that can't be had): it points a
 * player at a folder of stored data for offline play. The stand-in player only stores streams, so
 * the folder is only kept while the player is set up.
 */
public class TVBHTTPRetrieveDataManager {

    private static final Map<NexPlayer, String> RETRIEVE_FOLDERS = new ConcurrentHashMap<>();

    public static int initManagerMulti(NexPlayer player, String enginePath, String storePath) {
        if (player == null || storePath == null) {
            return -1;
        }
        RETRIEVE_FOLDERS.put(player, storePath);
        return 0;
    }

    public static int deinitManagerMulti(NexPlayer player, String enginePath) {
        return player != null && RETRIEVE_FOLDERS.remove(player) != null ? 0 : -1;
    }
}
