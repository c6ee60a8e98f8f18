package com.cydara.stb.sniper;

import java.util.UUID;

/**
 * The set-top box's ad identities: the resettable device id for ads (DPID, the ads' "rdid") and
 * the box's customer id (ECID), each made once per process.
 */
public class SniperManager {
    private static final String DPID = UUID.randomUUID().toString();
    private static final String ECID = UUID.randomUUID().toString();

    public static String getDPID() {
        return DPID;
    }

    public static String getECID() {
        return ECID;
    }
}
