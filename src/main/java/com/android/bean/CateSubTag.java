/*
 * A named group of tag strings; no code here sets either field, so both stay null unless filled by
 * deserialization.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of sub-tags of a category.
 */
public class CateSubTag implements Serializable {
    private static final long serialVersionUID = 1L;
    private String group;
    private ArrayList<String> tags;

    public String getGroup() {
        return group;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
}
