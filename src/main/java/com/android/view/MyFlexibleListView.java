/*
 * Turns overscroll on and replaces the vertical overscroll limit passed to overScrollBy with a
 * fixed pixel distance. The list's own scrolling then does the stretching and springing back.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that bounces: it may be dragged or flung up to MAX_OVERSCROLL_DP past either end and
 * springs back.
 */
public class MyFlexibleListView extends ListView {
    private static final int MAX_OVERSCROLL_DP = 60;
    private final int mMaxOverscroll;

    public MyFlexibleListView(Context context) {
        this(context, null);
    }

    public MyFlexibleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels once and truncated, not rounded: 60dp at density 3 gives 180 pixels.
        mMaxOverscroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced; the horizontal one is passed through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverscroll, isTouchEvent);
    }
}
