/*
 * A node of the catalogue tree with its own type, id and library type; getCategories returns its
 * child categories, which are nodes of the same kind.
 */
package com.cydara.go.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the catalogue, with its subcategories.
 */
public class Category implements Serializable {

    private String categoryType;
    private Integer id;
    private String libType;
    private List<Category> categories;

    public String getCategoryType() {
        return categoryType;
    }

    public Integer getId() {
        return id;
    }

    public String getLibType() {
        return libType;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
