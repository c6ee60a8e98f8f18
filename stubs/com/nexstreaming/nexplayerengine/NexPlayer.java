package com.nexstreaming.nexplayerengine;

/**
 * Stand-in for the NexPlayer SDK (licensed, not served by any registry): only the error code type
 * that YouboraManager reports.
 */
public class NexPlayer {

    public enum NexErrorCode {
        NONE(0, "No error"),
        UNKNOWN(1, "Unknown error");

        private final int code;
        private final String desc;

        NexErrorCode(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getIntegerCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
