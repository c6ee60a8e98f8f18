package com.cydara.ott.overseas.global.network.model;

/**
 * A reply whose "success" field is a string ("true" or "false").
 */
public class OneMoreSuccessResponce {

    private String success;

    public String isSuccess() {
        return success;
    }
}
