package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The keywords offered before a search: hot searches, audio and subtitle languages.
 */
public class HotSearchResult implements Serializable {

    private List<SearchNameKeyPair> hotSearch;
    private List<SearchNameKeyPair> audio;
    private List<SearchNameKeyPair> subtitle;

    public List<SearchNameKeyPair> getHotSearch() {
        return hotSearch;
    }

    public List<SearchNameKeyPair> getAudio() {
        return audio;
    }

    public List<SearchNameKeyPair> getSubtitle() {
        return subtitle;
    }
}
