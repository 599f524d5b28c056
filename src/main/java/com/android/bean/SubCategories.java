/*
 * Read-only sub-category record: id and name are text, and priceNum is an int that stays 0 when
 * the data gives none.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A sub-category of a service with its number of prices.
 */
public class SubCategories implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private int priceNum;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriceNum() {
        return priceNum;
    }
}
