/*
 * A ScrollView that reports its scrolling to two optional listeners: one is told when a slide
 * starts and stops and when the title should toggle, the other gets a header height and a 0–255
 * alpha taken from the scroll offset against range. dispatchTouchEvent marks a slide once a
 * vertical drag passes 50 px. On release, handler polls every 300 ms until the offset stops
 * changing, then calls onStop. onScrollChanged records the offset for that poll, fires title
 * changes and feeds offsets up to range into the alpha calculation. canPullDown and canPullUp
 * report the top and bottom edges for Pullable.
 */
package com.android.view.pullableview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.android.control.tool.Util;

public class PullableScrollView extends ScrollView implements Pullable {

    /**
     * Touch-down coordinates, used on ACTION_MOVE to measure drag direction and distance.
     */
    private float startY;
    private float startX;


    public PullableScrollView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }
    
    /**
     * Set in each constructor; its listener returns true only when the vertical scroll distance
     * dominates.
     */
    private GestureDetector mGestureDetector;

    private OnTouchEventMoveListenre mOnTouchEventMoveListenre;

    public void setOnTouchEventMoveListenre(OnTouchEventMoveListenre mOnTouchEventMoveListenre) {
        this.mOnTouchEventMoveListenre = mOnTouchEventMoveListenre;
    }


    private static final float MAX_ALPHA = 255;
    /**
     * The scroll offset at which alpha reaches full; it is also the starting header height.
     */
    private int range;
    private int mAlpha = 0;
    /**
     * Starts at range and is reduced by each scroll delta passed to scrollListen.
     */
    private int mHeaderHeight;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts if an error occurs while checking the gesture
        boolean yScroll = true;
        try {
            // The result follows the detector's answer, so drags that are mostly horizontal are
            // left to children.
            yScroll = (super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev))
                    || mGestureDetector.onTouchEvent(ev);
        } catch (Exception e) {
        }
        return yScroll;
    }
    
    
    
    
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
             // For example, distanceY 12 and distanceX 5 give true.
             return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }





    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setVerticalScrollBarEnabled(false);
        // Runs after inflation, so a setRange call made before this point is overwritten.
        initDefult();
    }

    private void initDefult() {
        mHeaderHeight = range = Util.getScreenWidth(getContext());
    }

    public void setRange(int range) {
        this.range = range;
        this.mHeaderHeight = range;
    }

    /**
     * moveY holds the latest offset from onScrollChanged; lastY holds the value seen at the
     * previous poll.
     */
    private int lastY = 0;
    private int moveY = 0;

    public static interface OnScrollSlideListener {
        public void onSlide();
        public void onStop();
        public void onTitleChange(boolean status);
    }

    public void setOnScrollListener(OnScrollSlideListener mOnScrollListener) {
        this.mOnScrollListener = mOnScrollListener;
    }

    private OnScrollSlideListener mOnScrollListener;
    private boolean isSlide;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. If the
     * offset is unchanged since the last tick (e.g. 400 then 400), the slide has settled and
     * onStop fires. Otherwise the offset is stored and another tick is posted.
     */
    android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (lastY == moveY) {
                    handler.removeMessages(0);
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onStop();
                    }
                    isSlide = false;
                } else {
                    lastY = moveY;
                    handler.sendMessageDelayed(
                            handler.obtainMessage(0), 300);
                }
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();



                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Polling starts only after onSlide was reported, so onStop pairs with it.
                if (isSlide && mOnScrollListener != null) {

                    handler.sendMessageDelayed(
                            handler.obtainMessage(0),
                            300);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float getY = ev.getY();
                float getX = ev.getX();

                // The +10 biases the test: with dx 25, dy −30 gives |−20| < 25 and counts as
                // horizontal, while dy +30 gives 40 and does not. Horizontal moves skip slide
                // detection.
                if (Math.abs((getY - startY) + 10) < Math.abs(getX - startX)) {
                    super.dispatchTouchEvent(ev);
                    return true;

                }
                if (!isSlide && mOnScrollListener != null) {

                    // A slide is reported once per gesture after 50 px of vertical travel, and
                    // isSlide blocks repeats until onStop clears it.
                    if (Math.abs(getY - startY) > 50) {
                        isSlide = true;
                        mOnScrollListener.onSlide();
                    }
                }
                break;
        }
        // Exceptions from the default dispatch are swallowed and the event is reported as
        // unhandled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reference offset for title changes; it moves to oldt when the scroll direction reverses.
     */
    private float scrollY;
    private int deltaTranslationY;
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);


        moveY = t;
        if (mOnScrollListener != null) {
            // For example, with scrollY 0 and t 40, onTitleChange(true) fires, and it fires again
            // on every further change while the gap stays above 30.
            if (scrollY < t) {
                if ((t - scrollY) > 30) {
                    mOnScrollListener.onTitleChange(true);

                }
                if (oldt > t) {
                    scrollY = oldt;
                }
            } else if (scrollY > t) {
                if ((scrollY - t) > 30) {
                    mOnScrollListener.onTitleChange(false);

                }
                if (t > oldt) {
                    scrollY = oldt;
                }
            }
        }

        // Past range or at the bottom, alpha is forced to 255 and the delta bookkeeping is
        // skipped, so lastTranslationY keeps its old value until the offset is back within range.
        if (t > range) {
            if(mOnTouchEventMoveListenre != null)
                mOnTouchEventMoveListenre.onSlide(255);
            return;
        }
        if(this.canPullUp()){
            if(mOnTouchEventMoveListenre != null)
                mOnTouchEventMoveListenre.onSlide(255);
            return;
        }

        float animateScroll = animateScroll(t);
        deltaTranslationY = t - lastTranslationY;
        lastTranslationY = t;
        scrollListen(animateScroll);
    }

    private void scrollListen(float animateScroll){
        // Scrolling down the content (positive delta) shrinks the header height, and scrolling
        // back grows it.
        mHeaderHeight -= deltaTranslationY;

        if(mOnTouchEventMoveListenre == null)return;
        // For example, range 1000 and t 250 give 0.25 and an alpha of 63.
        mAlpha = (int) (animateScroll*255);
        if (deltaTranslationY < 0) {
            mOnTouchEventMoveListenre.onSlideDwon(range, mHeaderHeight);
        } else if (deltaTranslationY > 0) {
            mOnTouchEventMoveListenre.onSlideUp(range, mHeaderHeight);
        }
        // A header back at full height means the top is reached, so the overlay is fully
        // transparent.
        if (mHeaderHeight == range) {
            mAlpha = 0;
        }

        if (mAlpha > 255) mAlpha = 255;
        else if (mAlpha < 0) mAlpha = 0;
        mOnTouchEventMoveListenre.onSlide(mAlpha);
    }

    private float animateScroll(int currentValue) {
        // The ratio of offset to range, capped at 1.
        float a = ((float) currentValue / range);
        return a > 1.0f?1.0f:a;
    }

    private int lastTranslationY;

    public interface OnTouchEventMoveListenre {

        void onSlideUp(int range, int currentValue);

        void onSlideDwon( int range, int currentValue);

        void onSlide(int alpha);
    }



    @Override
    public boolean canPullDown() {
        if (getScrollY() == 0)
            return true;
        else
            return false;
    }

    @Override
    public boolean canPullUp() {
        // Requires a child at index 0; this is true once the offset reaches the child height minus
        // the view height.
        if (getScrollY() >= (getChildAt(0).getHeight() - getMeasuredHeight()))
            return true;
        else
            return false;
    }

    /**
     * Returning 0 stops ScrollView from scrolling on its own to bring a focused child on screen.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }

}
