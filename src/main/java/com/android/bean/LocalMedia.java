/*
 * Wraps the path of one picture on the device. The path is fixed at construction and has no
 * setter.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A picture on the device.
 */
public class LocalMedia implements Serializable {
    private static final long serialVersionUID = 1L;
    private String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
