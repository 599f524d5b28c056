/*
 * dispatchTouchEvent drives the gesture: it claims it from the parent, turns moves at an edge into
 * a pull amount at half the finger distance, and on release animates that amount back to zero.
 * setPull is the single place where a pull is applied: header height for positive values, content
 * translation for negative ones. onScrollChanged separately handles the alpha report and the
 * sticky view. The header's resting height is captured when a pull starts from zero.
 */
package com.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A scroll view whose content starts with a header (the first child of its content layout).
 * Pulling down at the top stretches the header; on release it springs back. While the header
 * height changes the listener gets onSlideDwon (growing) or onSlideUp (shrinking) with the header's
 * resting height and its current height. Scrolling reports onSlide with an alpha 0..255 that
 * grows over the header height. With pull-up allowed the content also bounces at the bottom; with
 * page change allowed an upward drag at the bottom goes to the scrolling parent instead (as in
 * SlidingChangeScrollView). A sticky view stays at the top once scrolled past, and the shadow
 * listener hears when it gets stuck or comes loose.
 */
public class PullPushLayout extends ScrollView {

    public interface OnTouchEventMoveListenre {
        void onSlideUp(int range, int currentValue);

        void onSlideDwon(int range, int currentValue);

        void onSlide(int alpha);
    }

    public interface OnShowShadowListener {
        void onShow(boolean showShadow);
    }

    private OnTouchEventMoveListenre mMoveListener;
    private OnShowShadowListener mShadowListener;
    private View mStickyView;
    private boolean mStuck;
    private boolean mAllowPullUp = true;
    private boolean mAllowPageChange;
    private float mLastY;
    private float mPull; // > 0 header stretch, < 0 bottom bounce
    /**
     * The header height captured at the start of a pull. It keeps its last value between pulls and
     * also serves as the alpha range.
     */
    private int mRange;
    /**
     * The running spring-back, kept so a new touch can stop it.
     */
    private ValueAnimator mBack;

    public PullPushLayout(Context context) {
        super(context);
    }

    public PullPushLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEventMoveListenre(OnTouchEventMoveListenre listener) {
        mMoveListener = listener;
    }

    public void setOnShowShadowDrawable(OnShowShadowListener listener) {
        mShadowListener = listener;
    }

    public void addStickyView(View view) {
        mStickyView = view;
    }

    public void setAllowPullUp(boolean allow) {
        mAllowPullUp = allow;
    }

    public void setAllowPageChange(boolean allow) {
        mAllowPageChange = allow;
    }

    private View header() {
        View content = getChildAt(0);
        return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
                ? ((ViewGroup) content).getChildAt(0) : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        ViewParent parent = getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops the spring-back where it is, so the pull continues from the
                // current value instead of jumping.
                if (mBack != null) mBack.cancel();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - mLastY;
                boolean atBottom = !canScrollVertically(1);
                mLastY = y;
                // Only at rest; once a pull or bounce is under way, moves keep feeding it instead.
                if (mPull == 0 && dy < 0 && atBottom && mAllowPageChange) {
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                } else if (mPull != 0 || (dy > 0 && getScrollY() == 0) || (dy < 0 && atBottom && mAllowPullUp)) {
                    // Halving gives resistance: a 100 px drag moves the pull 50 px.
                    float pull = mPull + dy / 2;
                    // A move that would carry the pull across zero stops it at zero, so a header
                    // stretch cannot turn straight into a bottom bounce within one move.
                    setPull(mPull * pull < 0 ? 0 : pull);
                    // Returning without calling super keeps ScrollView from scrolling the content
                    // while the pull takes the move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPull != 0) {
                    // Runs 200 ms from the current pull back to zero, with each frame going
                    // through setPull.
                    mBack = ValueAnimator.ofFloat(mPull, 0).setDuration(200);
                    mBack.addUpdateListener(a -> setPull((Float) a.getAnimatedValue()));
                    mBack.start();
                    // The release is passed on as a cancel, so a pull does not end as a click on a
                    // child.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        // Stored for every event, including the down, so the first move is measured from where the
        // finger went down.
        mLastY = y;
        return super.dispatchTouchEvent(ev);
    }

    private void setPull(float pull) {
        View header = header();
        // Captured only when leaving zero; during a stretch the header is already taller, so
        // reading it then would grow the base.
        if (mPull == 0 && header != null) {
            mRange = header.getHeight();
        }
        float old = mPull;
        mPull = pull;
        View content = getChildAt(0);
        if (content != null) {
            // Only negative pulls move the content, upward for a bottom bounce; positive ones act
            // through the header height instead.
            content.setTranslationY(Math.min(0, pull));
        }
        // The old > 0 test lets the final step to zero or below restore the resting height and
        // report it.
        if (header != null && (pull > 0 || old > 0)) {
            int height = mRange + (int) Math.max(0, pull);
            // Writes the height in pixels into the header's layout params; at the end of a pull it
            // is left at mRange.
            header.getLayoutParams().height = height;
            header.requestLayout();
            if (mMoveListener != null) {
                // Direction is judged by the change in pull, so a shrinking stretch, during the
                // drag or the spring-back, reports onSlideUp.
                if (pull > old) mMoveListener.onSlideDwon(mRange, height);
                else mMoveListener.onSlideUp(mRange, height);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Uses the captured resting height once a pull has happened, otherwise the header's
        // current height; with neither, no alpha is reported.
        int range = mRange > 0 ? mRange : header() != null ? header().getHeight() : 0;
        if (mMoveListener != null && range > 0) {
            // Example: a 400 px header scrolled 100 px gives 100*255/400 = 63 with integer
            // rounding down; from 400 px on it stays 255.
            mMoveListener.onSlide(Math.min(255, t * 255 / range));
        }
        if (mStickyView != null) {
            int top = 0;
            // Sums the tops from the sticky view up to this scroll view, giving its offset within
            // the scrolled content.
            for (View v = mStickyView; v != null && v != this; v = (View) v.getParent()) {
                top += v.getTop();
            }
            // Strictly past: at exactly its own top, it is not yet stuck.
            boolean stuck = t > top;
            // Translating by the distance scrolled past its top keeps it visually at the top of
            // this view.
            mStickyView.setTranslationY(stuck ? t - top : 0);
            // The raised Z draws the stuck view above the siblings it now overlaps.
            mStickyView.setTranslationZ(stuck ? 1 : 0);
            // The shadow listener hears only changes, not every scroll.
            if (stuck != mStuck) {
                mStuck = stuck;
                if (mShadowListener != null) mShadowListener.onShow(stuck);
            }
        }
    }
}
