/*
 * Carries a web service's title, image link and page link. No code here assigns the fields, so
 * they are filled reflectively, for example by deserialization.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A service shown as a web page.
 */
public class ServiceH5 implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String imgUrl;
    private String h5url;

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getH5url() {
        return h5url;
    }
}
