package com.cydara.go.bean;

import java.io.Serializable;

/**
 * A cookie that a video path needs.
 */
public class Cookie implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
