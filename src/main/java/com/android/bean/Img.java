/*
 * Describes a picture by url and img strings plus integer width and height. The sizes read 0 until
 * filled, since nothing here sets them.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A picture with its size.
 */
public class Img implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private String img;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
