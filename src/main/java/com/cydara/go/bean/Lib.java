package com.cydara.go.bean;

import java.io.Serializable;

/**
 * A content library; premium libraries need a subscription.
 */
public class Lib implements Serializable {

    private Integer id;

    public Integer getId() {
        return id;
    }
}
