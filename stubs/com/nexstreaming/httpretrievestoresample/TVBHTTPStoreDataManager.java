package com.nexstreaming.httpretrievestoresample;

import com.nexstreaming.nexplayerengine.NexPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the NexPlayer SDK's store module (a vendor library that can't be had): it gives a
 * player the folder that its store stream is written to (see NexPlayer).
 */
public class TVBHTTPStoreDataManager {

    private static final Map<NexPlayer, String> STORE_FOLDERS = new ConcurrentHashMap<>();

    public static int initManagerMulti(NexPlayer player, String enginePath, String storePath) {
        if (player == null || storePath == null) {
            return -1;
        }
        STORE_FOLDERS.put(player, storePath);
        return 0;
    }

    public static int deinitManagerMulti(NexPlayer player, String enginePath) {
        return player != null && STORE_FOLDERS.remove(player) != null ? 0 : -1;
    }

    /**
     * The folder the player stores into, null when none was given.
     */
    public static String getStoreFolder(NexPlayer player) {
        return STORE_FOLDERS.get(player);
    }
}
