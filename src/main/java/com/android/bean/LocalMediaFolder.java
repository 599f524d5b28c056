/*
 * Groups device pictures under a folder name and the path of its first image.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of device pictures.
 */
public class LocalMediaFolder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String firstImagePath;
    /**
     * Created eagerly, so a new folder never holds a null list. getImages hands out this same
     * list, not a copy, so additions made through it change what getImageNum reports.
     */
    private List<LocalMedia> images = new ArrayList<LocalMedia>();

    /**
     * Counts the images currently in the list; 0 for a new folder.
     */
    public int getImageNum() {
        return images.size();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public List<LocalMedia> getImages() {
        return images;
    }
}
