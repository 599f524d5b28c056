/*
 * Moves the content child up or down with the finger, revealing a text row above or below it.
 * dispatchTouchEvent adds half of each finger move to mOffset while the content cannot scroll
 * further that way, and onLayout places header, content and footer around that offset. On release,
 * release chooses refresh, load or snap back. animateTo then runs the offset to its target through
 * setOffset, which also updates the row texts and reports onScroll. mState goes from IDLE to
 * REFRESHING or LOADING, then to DONE in finish, and back to IDLE only when an animation to 0
 * ends; pulls start only in IDLE.
 */
package com.android.view.pullableview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh and pull-up-to-load around one content child that implements Pullable. The
 * header and footer are text rows made here. Pulled past the header (footer) height and released,
 * it stays open and calls onRefresh (onLoadMore); the owner ends it with refreshFinish /
 * loadmoreFinish: 0 success, 1 failure (each shown for a moment), 2 close at once, 3 nothing more
 * to load. onScroll gets the pull distance (positive down, negative up, 0 at rest).
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);

        void onScroll(float dy);
    }

    /**
     * Only IDLE accepts new pulls. DONE covers the time a result text is shown and the closing
     * animation.
     */
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2, DONE = 3;
    private OnRefreshListener mListener;
    private View mContent;
    private TextView mHead, mFoot;
    private int mState = IDLE;
    private float mOffset, mLastY;
    private boolean mCanPullRefresh = true, mCanLoadMore = true, mCancelled;
    private String mPullText = "下拉刷新", mReleaseText = "释放立即刷新", mRefreshingText = "正在刷新...";
    private ValueAnimator mAnimator;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first inflated child is the content. The two rows are added after it, so they become
        // children 1 and 2.
        mContent = getChildAt(0);
        mHead = newRow();
        mFoot = newRow();
    }

    private TextView newRow() {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xff999999);
        // Rows are 60 dp high. Because release and setOffset compare against the row height, this
        // is also the pull distance needed to refresh or load.
        addView(tv, LayoutParams.MATCH_PARENT, (int) (60 * getResources().getDisplayMetrics().density));
        return tv;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setCanPullRefresh(boolean can) {
        mCanPullRefresh = can;
    }

    public void setCanLoadMoer(boolean can) {
        mCanLoadMore = can;
    }

    public void setPullToRefreshText(String text) {
        mPullText = text;
    }

    public void setReleaseToRefreshText(String text) {
        mReleaseText = text;
    }

    public void setRefreshingText(String text) {
        mRefreshingText = text;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mContent == null) return;
        // Example: an offset of 90 with 60 px rows puts the header at 30..90 and the content from
        // 90 down. A negative offset brings the footer up below the content in the same way.
        int w = right - left, off = (int) mOffset, h = mContent.getMeasuredHeight();
        mContent.layout(0, off, w, off + h);
        mHead.layout(0, off - mHead.getMeasuredHeight(), w, off);
        mFoot.layout(0, off + h, w, off + h + mFoot.getMeasuredHeight());
    }

    private boolean canPull(boolean down) {
        // A Pullable content decides for itself. Any other view may be pulled down when it cannot
        // scroll further up (direction -1), and up when it cannot scroll further down.
        if (mContent instanceof Pullable) {
            return down ? ((Pullable) mContent).canPullDown() : ((Pullable) mContent).canPullUp();
        }
        return !mContent.canScrollVertically(down ? -1 : 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While idle, a new touch stops a running close animation and leaves the offset
                // where it is, so the finger picks it up from there. During refresh, load or DONE
                // the animation keeps running.
                if (mAnimator != null && mState == IDLE) mAnimator.cancel();
                mCancelled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset grows by half the finger travel since the last event. mLastY is
                // updated before the state check, so a pull that starts later does not jump.
                float dy = (y - mLastY) / 2;
                mLastY = y;
                if (mState != IDLE || mContent == null) break;
                // An open pull follows the finger in either direction. A new pull starts only in a
                // direction that is enabled and that the content allows.
                if (mOffset != 0 || (dy > 0 && mCanPullRefresh && canPull(true))
                        || (dy < 0 && mCanLoadMore && canPull(false))) {
                    float offset = mOffset + dy;
                    // mOffset * offset < 0 means the move would cross zero, for example offset 10
                    // with dy -25. The offset stops at 0 instead, so one move never turns a pull
                    // down into a pull up.
                    setOffset(mOffset * offset < 0 ? 0 : offset);
                    // When pulling starts, the child gets a cancel so it drops its press or
                    // scroll. If the pull returns to 0, the child gets a fresh down so the same
                    // finger can scroll the content again. mCancelled makes each happen once per
                    // change.
                    if (mOffset != 0 && !mCancelled) {
                        mCancelled = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (mOffset == 0 && mCancelled) {
                        mCancelled = false;
                        MotionEvent down = MotionEvent.obtain(ev);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        super.dispatchTouchEvent(down);
                        down.recycle();
                    }
                    // While pulling, moves are consumed here and the child sees none of them.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release with the content pulled decides the outcome and is not passed on. A
                // release at offset 0 reaches the child as usual.
                if (mState == IDLE && mOffset != 0) {
                    release();
                    return true;
                }
                break;
        }
        // Every event passed on records its y, so the first move after a down measures from the
        // down point.
        mLastY = y;
        return super.dispatchTouchEvent(ev);
    }

    private void release() {
        int head = mHead.getHeight(), foot = mFoot.getHeight();
        // Example: with 60 px rows, offset 75 starts a refresh and settles at 60, while offset -40
        // falls short of the footer and snaps back to 0.
        if (mOffset >= head) {
            mState = REFRESHING;
            mHead.setText(mRefreshingText);
            animateTo(head);
            // State and text are set before the listener runs, so a listener that calls
            // refreshFinish straight away finds REFRESHING and is handled.
            if (mListener != null) mListener.onRefresh(this);
        } else if (-mOffset >= foot) {
            mState = LOADING;
            mFoot.setText("正在加载...");
            animateTo(-foot);
            if (mListener != null) mListener.onLoadMore(this);
        } else {
            animateTo(0);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        // Texts change only while idle, so the refreshing, loading and result texts stay in place
        // while an animation drives the offset.
        if (mState == IDLE) {
            mHead.setText(offset >= mHead.getHeight() ? mReleaseText : mPullText);
            mFoot.setText(-offset >= mFoot.getHeight() ? "释放立即加载" : "上拉加载更多");
        }
        // The new offset takes effect in onLayout.
        requestLayout();
        if (mListener != null) mListener.onScroll(offset);
    }

    private void animateTo(float target) {
        // The new animation starts from wherever the cancelled one stopped. A cancelled animator
        // still calls onAnimationEnd, so a cancelled close also returns the state to IDLE.
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mOffset, target).setDuration(200);
        mAnimator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        // Only closing animations reset the state. Opening ones leave REFRESHING or LOADING in
        // place until finish is called.
        if (target == 0) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mState = IDLE;
                }
            });
        }
        mAnimator.start();
    }

    private void finish(int state, TextView row, int result, String success, String fail) {
        // A call for a run that is not active, such as a second refreshFinish, does nothing.
        if (mState != state) return;
        mState = DONE;
        // Result 2 closes without showing anything. Result 0 or 1 shows the success or failure
        // text, and any other value shows the fixed no-more text; each is shown for one second
        // before the row closes.
        if (result == 2) {
            animateTo(0);
            return;
        }
        row.setText(result == 0 ? success : result == 1 ? fail : "没有更多了");
        postDelayed(() -> animateTo(0), 1000);
    }

    /** Ends a refresh: 0 success, 1 failure, 2 close at once. */
    public void refreshFinish(int result) {
        finish(REFRESHING, mHead, result, "刷新成功", "刷新失败");
    }

    /** Ends a load: 0 success, 1 failure, 2 close at once, 3 nothing more to load. */
    public void loadmoreFinish(int result) {
        finish(LOADING, mFoot, result, "加载成功", "加载失败");
    }
}
