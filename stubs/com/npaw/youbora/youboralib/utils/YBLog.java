package com.npaw.youbora.youboralib.utils;

/** Stand-in for the Youbora library's logger (not served by Maven Central): the debug level. */
public class YBLog {
    private static int debugLevel;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

}
