/*
 * Empty serializable type for one album picture; it declares no fields.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A picture of a user's album (User.pictures).
 */
public class Picture implements Serializable {
    private static final long serialVersionUID = 1L;
}
