/*
 * Touch dispatch claims the gesture from the parent on every down. It hands the gesture back on a
 * move only in the one case page change needs. ScrollView's own touch handling and the scroll
 * listener run unchanged.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A scroll view that reports its scroll position. It keeps its drags from the scrolling parent,
 * except that with page change allowed a downward drag at its top goes to the parent, which can
 * then turn back to the previous page (as in SlidingChangeScrollView).
 */
public class MyVerticalScrollView extends ScrollView {

    public interface MyOnScrollChangeListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private MyOnScrollChangeListener mListener;
    private boolean mAllowChangePage;
    /**
     * Y of the previous event, used to tell a downward move (y grows) from an upward one.
     */
    private float mLastY;

    public MyVerticalScrollView(Context context) {
        super(context);
    }

    public MyVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyOnScrollChangeListener(MyOnScrollChangeListener listener) {
        mListener = listener;
    }

    public void setAllowChangePage(boolean allow) {
        mAllowChangePage = allow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Claimed anew on each down because the parent resets the disallow flag at the
                // start of every gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mAllowChangePage
                    && ev.getY() > mLastY && getScrollY() == 0) {
                // Only while scrolled to the very top, with the finger moving down and page change
                // allowed. Once released, the parent may intercept the rest of the gesture.
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        // Updated after the check on every event, so each move is compared with the event just
        // before it.
        mLastY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
