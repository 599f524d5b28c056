/*
 * Adds no behaviour to AppCompatImageView; it only exposes the code and XML constructors so
 * layouts can name it.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's plain image view, used in layouts and as an image-loader target.
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
