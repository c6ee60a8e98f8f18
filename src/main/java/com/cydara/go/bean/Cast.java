package com.cydara.go.bean;

import java.io.Serializable;

/**
 * An artist of a programme.
 */
public class Cast implements Serializable {

    private String artistName;

    public String getArtistName() {
        return artistName;
    }
}
