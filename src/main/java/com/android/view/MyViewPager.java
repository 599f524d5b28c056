/*
 * Both touch entry points return false while swiping is off, so the pager neither steals touches
 * from its children nor scrolls on its own. setCurrentItem is unaffected.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager whose swiping can be turned off (setScanScroll(false)); pages can still be changed
 * in code.
 */
public class MyViewPager extends ViewPager {
    private boolean mScanScroll = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scanScroll) {
        mScanScroll = scanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: super is not called at all while swiping is off, so those events leave no
        // drag state in the pager.
        return mScanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScanScroll && super.onTouchEvent(ev);
    }
}
