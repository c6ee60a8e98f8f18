package com.cydara.ott.overseas.global.network.model;

/**
 * A reply whose data tells whether the request succeeded.
 */
public class SuccessResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public boolean success;
    }
}
