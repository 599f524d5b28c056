/*
 * Stand-in for the Umeng share SDK's common base of shareable media (image, web page, mini
 * program): title, description and thumbnail.
 */
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    String title;
    String description;
    UMImage thumb;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
