/*
 * Displays a loaded bitmap with only some corners rounded. display wraps the bitmap in a drawable
 * that first lets the parent rounded drawable draw all four corners with the given radius. It then
 * fills a radius-sized square at each corner whose bit is clear, using the paint the parent drew
 * with, so that corner shows the image square again.
 */
package com.android.view.imageviewtool;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Rounds only the chosen corners of a loaded image. Corner flags: 1 top-left, 2 top-right,
 * 4 bottom-left, 8 bottom-right (3 = both top corners).
 */
public class FlexibleRoundedBitmapDisplayer extends RoundedBitmapDisplayer {
    /**
     * Bit values tested with & in draw. A mask of 0 leaves every corner square; 15 keeps all four
     * round.
     */
    private static final int CORNER_TOP_LEFT = 1, CORNER_TOP_RIGHT = 2, CORNER_BOTTOM_LEFT = 4, CORNER_BOTTOM_RIGHT = 8;
    private final int corners;

    public FlexibleRoundedBitmapDisplayer(int cornerRadiusPixels, int corners) {
        super(cornerRadiusPixels);
        this.corners = corners;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageDrawable(new FlexibleRoundedDrawable(bitmap, cornerRadius, corners));
    }

    /** Draws all corners round, then paints square the corners that are not chosen. */
    private static class FlexibleRoundedDrawable extends RoundedDrawable {
        private final int corners;

        FlexibleRoundedDrawable(Bitmap bitmap, int radius, int corners) {
            // The third argument, 0, is the margin passed to the parent drawable.
            super(bitmap, radius, 0);
            this.corners = corners;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            float r = cornerRadius;
            // mRect is the parent's drawing rectangle, and each square covers r by r at one
            // corner. Example: radius 20 with corners 3 repaints a 20x20 square at both bottom
            // corners, leaving the top ones round.
            if ((corners & CORNER_TOP_LEFT) == 0)
                canvas.drawRect(mRect.left, mRect.top, mRect.left + r, mRect.top + r, paint);
            if ((corners & CORNER_TOP_RIGHT) == 0)
                canvas.drawRect(mRect.right - r, mRect.top, mRect.right, mRect.top + r, paint);
            if ((corners & CORNER_BOTTOM_LEFT) == 0)
                canvas.drawRect(mRect.left, mRect.bottom - r, mRect.left + r, mRect.bottom, paint);
            if ((corners & CORNER_BOTTOM_RIGHT) == 0)
                canvas.drawRect(mRect.right - r, mRect.bottom - r, mRect.right, mRect.bottom, paint);
        }
    }
}
