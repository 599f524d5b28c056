/*
 * Lets a user dismiss the screen by dragging its content to the right. onInterceptTouchEvent
 * records the down point in raw screen coordinates and decides whether the drag began on the touch
 * view and has turned into a rightward slide. onTouchEvent then shifts the content by scrolling to
 * a negative x and, on release, starts a Scroller run that computeScroll plays frame by frame.
 * mSliding gates following the finger; mFinishing blocks new slides once an exit run has begun and
 * tells computeScroll to call the listener when that run ends.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Swipe right to close: a mostly horizontal drag to the right that starts on the touch view moves
 * the content along with the finger. Released past a third of the width it slides out and the
 * listener is told (the screen finishes); otherwise it slides back.
 */
public class SildingFinishLayout extends RelativeLayout {

    public interface OnSildingFinishListener {
        void onSildingFinish();
    }

    private final int mTouchSlop;
    private final Scroller mScroller;
    private final Rect mRect = new Rect();
    private OnSildingFinishListener mListener;
    private View mTouchView;
    private float mDownX, mDownY;
    private boolean mOnTouchView, mSliding, mFinishing;

    public SildingFinishLayout(Context context) {
        this(context, null);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
    }

    public void setOnSildingFinishListener(OnSildingFinishListener listener) {
        mListener = listener;
    }

    public void setTouchView(View touchView) {
        mTouchView = touchView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
            mSliding = false;
            // The down point and the touch view's rectangle are both in screen coordinates, so
            // they can be compared directly. With no touch view set, or one that is not visible,
            // mOnTouchView is false and no slide can start.
            mOnTouchView = mTouchView != null && mTouchView.getGlobalVisibleRect(mRect)
                    && mRect.contains((int) mDownX, (int) mDownY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mOnTouchView && !mFinishing) {
            float dx = ev.getRawX() - mDownX;
            // A slide needs more rightward travel than the touch slop and less vertical than
            // horizontal travel. For example, dx 40 with dy 10 starts one, dx 40 with dy 50 does
            // not, and a leftward move never does.
            mSliding = dx > mTouchSlop && Math.abs(ev.getRawY() - mDownY) < dx;
        }
        return mSliding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down. It records the down point through
                // onInterceptTouchEvent and claims the gesture only if it began on the touch view.
                return onInterceptTouchEvent(ev) || mOnTouchView;
            case MotionEvent.ACTION_MOVE:
                // Without interception, moves arrive here directly, so the slide test is also run
                // here until it passes.
                if (!mSliding) onInterceptTouchEvent(ev);
                // A negative scroll x shifts the children right. Travel left of the down point is
                // clamped to 0, so the content never moves left.
                if (mSliding) scrollTo(-(int) Math.max(0, ev.getRawX() - mDownX), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mSliding = false;
                    // Example: a width of 900 gives a threshold of 300. A release at 350 px slides
                    // out by the remaining 550 px over 250 ms; a release at 200 px slides back by
                    // 200.
                    mFinishing = -getScrollX() > getWidth() / 3;
                    int dx = mFinishing ? -getWidth() - getScrollX() : -getScrollX();
                    mScroller.startScroll(getScrollX(), 0, dx, 0, 250);
                    postInvalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            // The listener fires on the frame where the Scroller reports it is done, and only for
            // an exit run. mFinishing is not cleared afterwards, so no later slide starts.
            if (mScroller.isFinished() && mFinishing && mListener != null) {
                mListener.onSildingFinish();
            }
        }
    }
}
