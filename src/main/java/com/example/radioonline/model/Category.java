/*
 * Holds one genre of the directory as JsonParser.getCategoryList builds it: id, name, station
 * count, a has-children flag and the sub-genres. That parser gives the sub-genres as an empty list
 * when the genre has none.
 */
package com.example.radioonline.model;

import java.util.List;

/**
 * A genre of the directory with its station count and its sub-genres.
 */
public class Category {

    private int id;
    private String name;
    private int count;
    private boolean haschildren;
    private List<Category> children;

    public Category(int id, String name, int count, boolean haschildren, List<Category> children) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.haschildren = haschildren;
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public List<Category> getChildren() {
        return children;
    }
}
