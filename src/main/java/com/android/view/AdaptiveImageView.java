/*
 * Sizes an image view to the width it is offered and a height in the image's proportions, falling
 * back to normal measuring when there is no drawable or it has no intrinsic size.
 */
package com.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Takes the width it is given and sets its height from the image's aspect ratio, so the whole
 * image shows undistorted at full width. With no image it measures as usual.
 */
public class AdaptiveImageView extends AppCompatImageView {

    public AdaptiveImageView(Context context) {
        super(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Drawables without an intrinsic size, such as plain colors, report -1; this guard also
        // keeps the division below from using 0.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer arithmetic: width 1080 with an 800×600 image gives 1080 * 600 / 800 = 810; the
        // height spec is not consulted.
        setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
    }
}
