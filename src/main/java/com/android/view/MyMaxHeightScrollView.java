/*
 * When a cap is set, replaces the incoming height spec with an AT_MOST spec. ScrollView then
 * measures the content no taller than the cap.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that is as tall as its content up to a maximum height, then scrolls.
 */
public class MyMaxHeightScrollView extends ScrollView {
    private int mMaxHeight;

    public MyMaxHeightScrollView(Context context) {
        super(context);
    }

    public MyMaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Caps the measured height at maxHeight pixels (0 or less: no cap). */
    public void setHeightMeasureSpec(int maxHeight) {
        mMaxHeight = maxHeight;
        // requestLayout makes a new cap take effect without waiting for some other layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            // The parent's height spec is dropped entirely, so a cap above the parent's limit can
            // make this view taller than the parent offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
