package com.android.view.imageviewtool;

/**
 * Shows loaded images as circles: the image loader's own circle displayer, without a stroke.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
