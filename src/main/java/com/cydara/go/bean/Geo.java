package com.cydara.go.bean;

import java.io.Serializable;

/**
 * Where the device is and whether the service is offered there.
 */
public class Geo implements Serializable {

    private String country;
    private boolean allowInThisCountry;

    public String getCountry() {
        return country;
    }

    public boolean isAllowInThisCountry() {
        return allowInThisCountry;
    }
}
