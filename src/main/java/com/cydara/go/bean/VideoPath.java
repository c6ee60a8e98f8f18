package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A stream of a video at one quality profile.
 */
public class VideoPath implements Serializable {

    private String url;
    private String profile;
    private List<Cookie> cookie;

    public String getUrl() {
        return url;
    }

    public String getProfile() {
        return profile;
    }

    public List<Cookie> getCookie() {
        return cookie;
    }
}
