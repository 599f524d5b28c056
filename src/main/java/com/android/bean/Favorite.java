/*
 * Read-only pair of an icon URL and a nick; both have getters only and stay null until filled.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A favorite entry (icon and nick).
 */
public class Favorite implements Serializable {
    private static final long serialVersionUID = 1L;
    private String iconUrl;
    private String nick;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNick() {
        return nick;
    }
}
