/*
 * One image entry with its type, position and path, which are read-only here.
 */
package com.cydara.go.bean;

import java.io.Serializable;

/**
 * An image of a programme or episode.
 */
public class Image implements Serializable {

    private String imageType;
    private String position;
    private String imagePath;

    public String getImageType() {
        return imageType;
    }

    public String getPosition() {
        return position;
    }

    public String getImagePath() {
        return imagePath;
    }
}
