/*
 * Wraps the list of programmes that one search page returns, exposed unchanged.
 */
package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of search results.
 */
public class SearchResult implements Serializable {

    private List<Programme> programme;

    public List<Programme> getProgramme() {
        return programme;
    }
}
