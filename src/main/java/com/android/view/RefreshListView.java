/*
 * Builds a ListView with a pull-down refresh header and a load-more footer, each hidden by
 * negative padding equal to its measured height and shown by changing that padding. onTouchEvent
 * turns vertical drag distance into header padding and moves a DisplayMode state from pull to
 * release to refreshing, calling OnRefreshListener.onRefresh on release. onScrollStateChanged
 * calls onLoadMoreData when scrolling settles at the bottom. Callers end each cycle with
 * onRefreshFinish or onLoadFinish, which restore padding and state. dispatchTouchEvent can stop a
 * parent scroll view from intercepting, and a delayed Handler message polls the scroll offset to
 * report when sliding stops.
 */
package com.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.control.tool.DisplayUtil;
import com.android.daojia.R;
import com.android.view.pullableview.PullableScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-down-to-refresh header and a load-more footer.
 */
public class RefreshListView extends ListView implements
        android.widget.AbsListView.OnScrollListener {
    private View headerView;// header view
    private View footerView;// footer view
    private TextView footText;
    private LinearLayout footBtn;
    private ImageView footerProgressbar;
    private AnimationDrawable footerAnimator, headerAnimator;
    /**
     * -1 means no down position is recorded yet; ACTION_UP resets it to -1 and the next
     * ACTION_MOVE treats its own y as the origin.
     */
    private int downY = -1;// y value of onTouch() down event
    private int downX = -1;// x value of onTouch() down event
    /**
     * Measured once and used as the size of the negative padding that hides the view.
     */
    private int footerViewHeight;// footview height
    private int headerViewHeight;
    /**
     * Copied from onScroll; the header only follows the finger while this is 0.
     */
    private int firstVisibleItem;
    // current display mode of header view
    private DisplayMode currentState = DisplayMode.Pull_Down_Refresh;
    /**
     * whether the list is scrolled to the bottom
     */
    private boolean isScroll2Bottom = false;
    // whether now pages is loading data
    private boolean isLoadMoring = false;
    // whether more data
    private boolean isMoreData = true;

    /**
     * Flip the header arrow when the state crosses between pull and release.
     */
    private RotateAnimation upAnimation, downAnimation;// animation
    private OnRefreshListener mOnRefreshListener;
    /**
     * Gets onSlide once the drag passes 50 px and onStop once polling sees the offset stop
     * changing.
     */
    private PullableScrollView.OnScrollSlideListener mOnScrollListener;
    private ImageView ivArrow;
    private ImageView pbProgress;
    private TextView tvState, tvLastUpdateTime;
    /**
     * Formats the last update label as month-day hour:minute.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * When false the header padding is never changed, so the state stays Pull_Down_Refresh and
     * release never calls onRefresh.
     */
    private boolean isAllowRefresh = true;
    /**
     * When true, the footer is kept fully visible (padding 0) instead of hidden whenever it would
     * settle after a load or a drag.
     */
    private boolean isOverShowMoreView;

    /**
     * Only the header is added here; footer paths dereference footerView, so initFooterView has to
     * run before the list scrolls to the bottom or loads finish.
     */
    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeaderView();
        // `this` is an AbsListView.OnScrollListener, so this resolves to the list's own overload,
        // not the slide-listener setter below.
        setOnScrollListener(this);
        // Threshold that a downward drag must pass before dispatchTouchEvent lets the parent
        // intercept.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void initFooterView() {
        initFooterView(null);
    }

    // add footview
    public void initFooterView(android.view.View.OnClickListener onclickListener) {
        // Inflated with no root, so it has no layout params until added; measureView supplies
        // defaults.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer, null);
        footText = (TextView) footerView.findViewById(R.id.listview_footer_textview);
        footBtn = (LinearLayout) footerView.findViewById(R.id.listview_footer_btn);
        footerProgressbar = (ImageView) footerView.findViewById(R.id.listview_footer_progressbar);
        footerAnimator = (AnimationDrawable) footerProgressbar.getDrawable();
        footText.setText(getResources().getString(R.string.load_bottom_text));
        footText.setVisibility(View.GONE);
        footBtn.setVisibility(View.GONE);
        // The footer is measured before it is attached so its height is known up front.
        measureView(footerView);
        int marginBottom = 0;
        // With a click listener the bottom button is in use and the hiding padding is made 8dp
        // smaller than the measured height.
        if (onclickListener != null) {
            marginBottom = DisplayUtil.dip2px(getContext(), 8);
            footBtn.setOnClickListener(onclickListener);
        }
        footerViewHeight = footerView.getMeasuredHeight() - marginBottom;
        // A negative bottom padding equal to the height collapses the footer out of sight.
        footerView.setPadding(0, 0, 0, -footerViewHeight);
        footerView.setBackgroundColor(getResources().getColor(R.color.view_bg_6));
        addFooterView(footerView);
    }

    // add headView
    private void initHeaderView() {
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_header, null);
        ivArrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
        pbProgress = (ImageView) headerView.findViewById(R.id.pb_progress);
        tvState = (TextView) headerView.findViewById(R.id.tv_refresh_state);
        tvLastUpdateTime = (TextView) headerView.findViewById(R.id.tv_last_update_time);
        headerAnimator = (AnimationDrawable) pbProgress.getDrawable();

        // Keeps the arrow slot at least 50 px wide.
        ivArrow.setMinimumWidth(50);
        tvLastUpdateTime.setText(getResources().getString(R.string.last_update_text)
                + getLastUpdateTime());
        // measure method
        measureView(headerView);
        // Measured before attach so the hide padding can be set immediately.
        headerViewHeight = headerView.getMeasuredHeight();

        headerView.setBackgroundColor(getResources().getColor(R.color.view_bg_6));
        // Negative top padding hides the header; drags move it toward 0 and beyond.
        headerView.setPadding(0, -headerViewHeight, 0, 0);
        addHeaderView(headerView);

        
        initAnimation();
    }

    private void initAnimation() {
        // Both rotations pivot on the arrow's center: 0 to -180 flips it, -180 to -360 turns it
        // back to its start, and fillAfter holds each end pose.
        upAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        upAnimation.setDuration(500);
        // keep the final state of the animation
        upAnimation.setFillAfter(true);
        downAnimation = new RotateAnimation(-180, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        downAnimation.setDuration(500);
        downAnimation.setFillAfter(true);
    }

    private String getLastUpdateTime() {
        String lastUpdateTime = sdf.format(new Date());
        return lastUpdateTime;
    }

    /**
     * Measures a view that is not laid out yet; the height is UNSPECIFIED unless the layout height
     * is a positive pixel count, so wrap_content gives the natural height.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 leaves the width unconstrained.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
    }

    
    /**
     * Starts loading more data when the list stops or flings at the bottom.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs only at the bottom and only while no load is pending; isLoadMoring blocks repeat
        // calls until onLoadFinish clears it.
        if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING)
                && isScroll2Bottom && !isLoadMoring) {
            // to show footView
            footerView.setPadding(0, 0, 0, 0);
            if (footerAnimator != null) {
                footerAnimator.start();
            }
            if (isMoreData) {
                // Jumps to the last position so the revealed footer is on screen.
                setSelection(getCount());
                isLoadMoring = true;
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onLoadMoreData();
                }
            } else {
                // With no more data and no bottom button, the footer shows briefly and r settles
                // it 500 ms later; removing first keeps only one run pending.
                if (!isShowBottomBtn) {
                    mHandler.removeCallbacks(r);
                    mHandler.postDelayed(r, 500);
                }
            }
        }

        // A focused child in a row gives up focus once the user starts dragging.
        if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View currentFocus = getFocusedChild();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    private Handler mHandler = new Handler();
    /**
     * Puts the footer in its resting position: fully shown if isOverShowMoreView, otherwise
     * hidden.
     */
    private Runnable r = new Runnable() {

        @Override
        public void run() {
            if (isOverShowMoreView) {
                footerView.setPadding(0, 0, 0, 0);
            } else {
                footerView.setPadding(0, 0, 0, -footerViewHeight);
            }
        }
    };

    /**
     * Tracks whether the list reached the bottom and reports the scroll offset
     * to {@link OnScrollYListener}.
     **/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // Example: first 10, visible 5, total 15 gives true; requiring total above visible means a
        // list that fits on screen never counts as at the bottom.
        if (((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > visibleItemCount))) {
            // listview滑动到底部
            isScroll2Bottom = true;
        } else {
            isScroll2Bottom = false;
        }

        View first = view.getChildAt(0);
        if (first != null) {
            // Estimates the offset assuming every row matches the first one's height, e.g. first
            // 3, height 100, top -40 gives 340; the polling handler compares it between checks.
            moveY = firstVisibleItem * first.getHeight() - first.getTop();
        }

        if (mOnScrollYListener != null) {
            int scrollY = 0;
            View c = view.getChildAt(0);
            if (c != null) {
                // Same estimate plus top padding, e.g. top -40, padding 0, first 2, height 100
                // gives 240.
                scrollY = -c.getTop() + view.getPaddingTop() + firstVisibleItem
                        * c.getHeight();
                mOnScrollYListener.onScroll(scrollY);
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * state for handing touch events to a parent scroll view.
     */
    ViewGroup mParentScrollView;
    /**
     * True asks the parent scroll view not to intercept touches; it is recomputed on every event.
     */
    boolean mDisallow;
    private float mStartMotionY;
    private float mLastMotionY;
    private int mTouchSlop;
    private boolean mDragging = false;
    private boolean isAllowListViewScroll;
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only active after setAllowListViewScroll(true) and with a parent set.
        if (isAllowListViewScroll) {
            mDisallow = true;
            if (mDragging) {
                // if the directions are diffrent
                float dis = mStartMotionY - mLastMotionY;
                // Uses positions from earlier events, before the switch updates them; dis below 0
                // means the finger moved down, so a downward drag past slop with the list exactly
                // at its top lets the parent take over.
                if (Math.abs(dis) > mTouchSlop && dis < 0 && getFirstVisiblePosition() == 0) { // 在已到偏移之后拉到顶部，掉交自己的控制
                    View firstChild = getChildAt(0);
                    if (firstChild != null && firstChild.getTop() == 0) {
                        mDisallow = false;
                    }
                }
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = ev.getY();
                    mStartMotionY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mLastMotionY = ev.getY();
                    if (!mDragging) {
                        mDragging = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    break;
                default:
                    break;
            }
            if (mParentScrollView != null) {
                mParentScrollView.requestDisallowInterceptTouchEvent(mDisallow);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    private float xDistance, yDistance, xLast, yLast;

    /**
     * Simulates the pull-down-refresh action.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // how to judge pull-down using MotionEvent.
        switch (event.getAction()) {
            // Records the gesture origin used for every padding computation below.
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY == -1) {
                    downY = (int) event.getY();
                }
                int y = (int) event.getY();
                // Reports a slide at most once per gesture, when vertical travel passes 50 px.
                if (!isSlide && mOnScrollListener != null && Math.abs(y - downY) > 50) {
                    isSlide = true;
                    mOnScrollListener.onSlide();
                }
                // Half the drag distance is applied, e.g. header 120 px: a 300 px drag gives -120
                // + 150 = 30 (past 0, release state); 200 px gives -20.
                int headPadding = -headerViewHeight + (y - downY) / 2;
                int footPadding = 0;
                // With the button showing the footer is already open, so pulling up adds to its
                // full height; otherwise pulling up 100 px on an 80 px footer gives -80 + 50 =
                // -30.
                if (isShowBottomBtn) {
                    footPadding = footerViewHeight + (downY - y) / 2;
                } else {
                    if (isOverShowMoreView) {
                        footPadding = (downY - y) / 2;
                    } else {
                        footPadding = -footerViewHeight + (downY - y) / 2;
                    }
                }

                // While refreshing, drags leave the header and footer alone.
                if (currentState == DisplayMode.Refreshing) {
                    break;
                }

                // The header branch returns from here, so the footer padding is not touched in the
                // same move.
                if (firstVisibleItem == 0 && headPadding > -headerViewHeight) {
                    // when the turn of refresh,set padding to show header;
                    if (isAllowRefresh) {
                        // start refresh margin 0
                        if (currentState == DisplayMode.Pull_Down_Refresh && headPadding > 0) {
                            // Crossing padding 0 switches state, so the label and arrow change
                            // only on a crossing, not on every move.
                            currentState = DisplayMode.Release_Refresh;
                            refreshHeaderViewState();
                        } else if (currentState == DisplayMode.Release_Refresh && headPadding < 0) {
                            currentState = DisplayMode.Pull_Down_Refresh;
                            refreshHeaderViewState();
                        }
                        headerView.setPadding(0, headPadding, 0, 0);
                    }

                    // Exceptions from the list's own handling are swallowed and the event reported
                    // as unhandled.
                    try {
                        return super.onTouchEvent(event);
                    } catch (Exception e) {
                        return false;
                    }
                }

                // The footer follows the finger only at the bottom and while no load is pending.
                if (!isScroll2Bottom || isLoadMoring) {
                    break;
                }
                footerView.setPadding(0, 0, 0, footPadding);
                break;
            case MotionEvent.ACTION_UP:
                downY = -1;
                if (isSlide && mOnScrollListener != null) {
                    // Starts the one-second polling that detects when scrolling stops.
                    handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
                }
                if (currentState == DisplayMode.Pull_Down_Refresh) {
                    // Released before the threshold: the header snaps back to hidden.
                    headerView.setPadding(0, -headerViewHeight, 0, 0);
                } else if (currentState == DisplayMode.Release_Refresh) {
                    // Released past the threshold: the header stays fully open until
                    // onRefreshFinish.
                    headerView.setPadding(0, 0, 0, 0);
                    currentState = DisplayMode.Refreshing;
                    refreshHeaderViewState();
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                }
                if (!isScroll2Bottom || isLoadMoring) {
                    break;
                }
                // The footer returns to its resting position after a drag.
                if (isOverShowMoreView) {
                    footerView.setPadding(0, 0, 0, 0);
                } else {
                    footerView.setPadding(0, 0, 0, -footerViewHeight);
                }
                break;
            default:break;
        }
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    public void setFooterViewEnabled() {
        footerView.setEnabled(true);
    }

    // method from refreshing onFinish.
    public void onLoadFinish(boolean isMoreData) {
        onLoadFinish(isMoreData, false);
    }

    private boolean isShowBottomBtn;

    /**
     * Ends a load: isMoreData chooses between resetting the footer for the next load and showing
     * an end state, and isShowBottomBtn chooses the button over the text.
     */
    public void onLoadFinish(boolean isMoreData, boolean isShowBottomBtn) {
        try {
            // Cleared first so the next bottom scroll can call onLoadMoreData again.
            isLoadMoring = false;
            this.isMoreData = isMoreData;
            this.isShowBottomBtn = isShowBottomBtn;
            if (isMoreData) {
                // The footer is hidden but keeps its progress animation running, ready for the
                // next reveal.
                footerView.setPadding(0, 0, 0, -footerViewHeight);
                footText.setVisibility(View.GONE);
                footBtn.setVisibility(View.GONE);
                footerProgressbar.setVisibility(View.VISIBLE);
                footerAnimator.start();
            } else {
                if (isShowBottomBtn) {
                    // The button replaces the progress image and the footer stays fully open.
                    footBtn.setVisibility(View.VISIBLE);
                    footerProgressbar.setVisibility(View.GONE);
                    footerAnimator.stop();
                    footText.setVisibility(View.GONE);
                    footerView.setPadding(0, 0, 0, 0);
                } else {
                    if (isOverShowMoreView) {
                        footerView.setPadding(0, 0, 0, 0);
                    } else {
                        footerView.setPadding(0, 0, 0, -footerViewHeight);
                    }
                    footText.setVisibility(View.VISIBLE);
                    footBtn.setVisibility(View.GONE);
                    footerProgressbar.setVisibility(View.GONE);
                    footerAnimator.stop();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and dropped; flags assigned before it keep their new
            // values.
            e.printStackTrace();
        }
    }

    /**
     * Ends a refresh: hides the header, returns to Pull_Down_Refresh and stamps the current time.
     */
    public void onRefreshFinish() {
        headerView.setPadding(0, -headerViewHeight, 0, 0);
        currentState = DisplayMode.Pull_Down_Refresh;
        ivArrow.setVisibility(View.VISIBLE);
        pbProgress.setVisibility(View.GONE);
        headerAnimator.stop();
        tvLastUpdateTime.setText(getResources().getString(R.string.last_update_text)
                + getLastUpdateTime());
        tvState.setText(pullToRefreshText);
    }

    /**
     * onRefresh fires on release past the threshold; onLoadMoreData fires when scrolling settles
     * at the bottom with more data.
     */
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMoreData();
    }

    /**
     * List onScroll for the implementation method
     */
    public interface OnScrollYListener {
        public void onScroll(int scrollY);
    }

    /**
     * List scrolled to reach the top 0 only after implementation of the
     * methods.
     */
    public interface OnScroll2TopListener {
        public void onScroll2Top();
    }

    // when headView view status need to refresh.
    private void refreshHeaderViewState() {
        if (currentState == DisplayMode.Pull_Down_Refresh) {
            ivArrow.startAnimation(downAnimation);
            tvState.setText(pullToRefreshText);
        } else if (currentState == DisplayMode.Release_Refresh) {
            ivArrow.startAnimation(upAnimation);
            tvState.setText(releaseToRefreshText);
        } else if (currentState == DisplayMode.Refreshing) {
            // Clears the held arrow rotation before hiding it, so the arrow shows again unrotated
            // after onRefreshFinish.
            ivArrow.clearAnimation();
            ivArrow.setVisibility(View.GONE);
            pbProgress.setVisibility(View.VISIBLE);
            headerAnimator.start();
            tvState.setText(refreshingText);
        }
    }

    // 当前下拉刷新的显示的状态
    public static enum DisplayMode {
        Pull_Down_Refresh, Release_Refresh, Refreshing
    }

    /**
     * Polls every second after a slide: if moveY has not changed since the last check it reports
     * onStop and ends the slide, otherwise it stores the value and checks again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Example: offsets 340, then 520, then 520 give onStop on the third check.
                    if(lastY == moveY){
                        if(mOnScrollListener != null){
                            mOnScrollListener.onStop();
                        }
                        isSlide = false;
                    }else{
                        handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
                        lastY = moveY;
                    }
                    break;
            }
        };
    };
    private int lastY = 0;
    private int moveY = 0;
    private boolean isSlide;
    private OnScrollYListener mOnScrollYListener;

    /**
     * This overload only stores the slide listener; it does not replace the list's scroll listener
     * set in the constructor.
     */
    public void setOnScrollListener(PullableScrollView.OnScrollSlideListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setOnScrollYListener(OnScrollYListener onScrollYListener) {
        mOnScrollYListener = onScrollYListener;
    }

    // header texts for each display mode
    private String pullToRefreshText = "下拉刷新";
    private String releaseToRefreshText = "松开刷新";
    private String refreshingText = "正在刷新";

    /**
     * The texts are read at each state change, so new values take effect on the next transition.
     */
    public void setPullToRefreshText(String pullToRefreshText) {
        this.pullToRefreshText = pullToRefreshText;
    }

    public void setReleaseToRefreshText(String releaseToRefreshText) {
        this.releaseToRefreshText = releaseToRefreshText;
    }

    public void setRefreshingText(String refreshingText) {
        this.refreshingText = refreshingText;
    }
    
    /**
     * set whether pull-down refresh is allowed.
     * @param isAllow true to allow refreshing
     */
    public void setAllowRefresh(boolean isAllow){
        this.isAllowRefresh = isAllow;
    }
    /**
     * is set footView over the show state.
     * @param isOverShowMoreView
     */
    public void setOverShowMoreView(boolean isOverShowMoreView){
        // Takes effect the next time the footer settles; it does not move the footer now.
        this.isOverShowMoreView = isOverShowMoreView;
    }
    /**
     * Receives requestDisallowInterceptTouchEvent calls from dispatchTouchEvent.
     */
    public void setParentScrollView(ViewGroup parentScrollView) {
        this.mParentScrollView = parentScrollView;
    }
    public void setAllowListViewScroll(boolean isAllow){
        this.isAllowListViewScroll = isAllow;
    }
    /**
     * Sets both the footer's layout height and the hide padding size; needs initFooterView to have
     * run, and current padding is left unchanged.
     */
    public void setFooterViewHeight(int height){
        footerViewHeight = height;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.height = height;
        footerView.setLayoutParams(params);
        
    }
}
