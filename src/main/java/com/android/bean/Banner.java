/*
 * A banner entry with a picture URL and a target, both settable, so banners can be built by hand
 * as well as parsed.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A banner picture and the link it opens.
 */
public class Banner implements Serializable {
    private static final long serialVersionUID = 1L;
    private String imgUrl;
    private String target;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
