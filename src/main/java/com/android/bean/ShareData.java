/*
 * Holds one share or picture entry. Only type, imgUrl and index have setters, so the other fields
 * are filled reflectively, and index defaults to 0 until set.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * Something to share or a picture to show; type "0" is a plain picture, "1" a shareable item.
 */
public class ShareData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * type is a String, so the "0" and "1" cases are text values, not numbers.
     */
    private String type;
    private String title;
    private String content;
    private String iconUrl;
    private String imgUrl;
    private String url;
    private int index;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
