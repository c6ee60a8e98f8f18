package com.cydara.go.bean;

import java.io.Serializable;

/**
 * A keyword as shown to the user and as sent to the search.
 */
public class SearchNameKeyPair implements Serializable {

    private String displayName;
    private String searchKey;

    public SearchNameKeyPair(String displayName, String searchKey) {
        this.displayName = displayName;
        this.searchKey = searchKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
