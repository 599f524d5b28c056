/*
 * One category row of the home screen: its id, its name and the Price entries shown in it. All
 * fields are getter-only, and items stays null until filled.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category row of the home screen with its items.
 */
public class HomeServiceItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String categoryId;
    private String categoryName;
    private ArrayList<Price> items;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public ArrayList<Price> getItems() {
        return items;
    }
}
