/*
 * Empty serializable type for a home-screen promotion; it declares no fields.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A promotion of the home screen.
 */
public class HomePromotion implements Serializable {
    private static final long serialVersionUID = 1L;
}
