/*
 * Two-page vertical scroller: its LinearLayout child holds two views, both sized to one computed
 * page height, and a finger release snaps the scroll to either the top page or the second page
 * depending on drag distance. Touch handling filters gestures, with dispatch swallowing mostly
 * horizontal moves and interception claiming mostly vertical ones. openMenu, closeMenu and
 * toggleMenu switch pages from code. The ispageOne flag records the current page, and page
 * switches and release snaps report it to the optional listener.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.application.DaowayApplication;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;

/**
 * @ClassName SlidingChangeScrollView
 * @Description 滚动控件
 */
public class SlidingChangeScrollView extends ScrollView {
	// 手动设置高度时，是否设置过的判断符号
	private boolean isSetted = false;
	// 每一屏的高度
	private int mScreenHeight;
	// 偏移量
	private int mSlidingOffset;
	// 判断当前view显示的是哪一屏
	private boolean ispageOne = true;
	// 手势检测器
	private GestureDetector mGestureDetector;

	public SlidingChangeScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SlidingChangeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingChangeScrollView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Page height comes from the first available source: the stored fragment height when positive,
	 * otherwise the screen height less a fixed dp allowance and the known status bar height,
	 * otherwise the screen height less a larger fixed allowance.
	 */
	private void init(Context context) {
		if(DaowayApplication.getFragmentHeight() >0){
			mScreenHeight = DaowayApplication.getFragmentHeight() - DisplayUtil.dip2px(context, 41);
		}else if(DaowayApplication.getStatusHeight()!=0){
			mScreenHeight = Util.getScreenHeight(context) - DisplayUtil.dip2px(context, 94)
						-DaowayApplication.getStatusHeight();
		}else{
			mScreenHeight = Util.getScreenHeight(context) - DisplayUtil.dip2px(context, 119);
		}
		// Drag distance, in pixels, that a release must pass to change page; see onTouchEvent.
		mSlidingOffset = DisplayUtil.dip2px(context, 80);
        //获得手势检测器
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	private float start_X;
	private float start_Y;

	// 解决滚动冲突..当竖向滑动时..禁止同时横向滑动
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Claims the gesture only when it moves more vertically than horizontally, e.g.
			// distanceY 12 and distanceX 5 returns true, so horizontal swipes stay with child
			// views.
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				return true;
			}
			return false;
		}
	}

	/******* 用于拦截垂直方向的触摸事件 *****/
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 分发事件给YScrollDetector.... 把事件交由GestureDetector手动处理....
		try{
		// A true result from the detector is what decides interception; the base result only
		// matters together with it.
		if (super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev)) {
			return true;
		} else if (mGestureDetector.onTouchEvent(ev)) {
			// 如果是竖向滑动... 那么把事件拦截，不允许继续分发给子View....
			return true;
		}
		// 默认放行
		return false;
		}catch(Exception e){}
		return true;
	}

	/**
	 *测量
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Child heights are forced only on the first measure, so later setChildHeight calls are
		// not overwritten; the new layout params take effect in the measure pass below.
		if (!isSetted) {
			isSetted = true;
			// Requires the first child to be a LinearLayout with at least two children, otherwise
			// the cast or lookup in setChildHeight fails.
			setChildHeight(mScreenHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 *设置子容器高度
	 * @param newChildHeight
	 */
	public void setChildHeight(int newChildHeight) { 
		// <ScrollView>在布局文件中第一个子控件是<LinearLayout>
		LinearLayout linearLayout = (LinearLayout) getChildAt(0);
		// <LinearLayout>的第一个子控件是显示商品
		View one = linearLayout.getChildAt(0);
		// <LinearLayout>的第二个子控件是加载更多
		View two = linearLayout.getChildAt(1);

		// 设置商品展示的高度
		one.getLayoutParams().height = newChildHeight;
		// 设置加载更多的高度
		two.getLayoutParams().height = newChildHeight;
	}

	/**
	 * 滚动到顶部
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each change in bounds returns the scroll position to the top.
		if (changed) {
			scrollTo(0, 0);
		}
	}
	
	/**
	 *分发触摸
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			start_X = ev.getX();
			start_Y = ev.getY();
		}
		if(ev.getAction() == MotionEvent.ACTION_MOVE){
			float move_y = ev.getY();
			float move_x = ev.getX();
			// Both coordinates being exactly 0 is taken to mean no start point is set yet; the
			// start point is taken again on each touch-down, so every gesture measures from its
			// own start.
			if(start_X == 0f && start_Y == 0f){
				start_X = move_x;
				start_Y = move_y;
			}
			// A move whose horizontal travel exceeds its vertical travel by more than 50 px is
			// consumed without reaching this view or its children, e.g. dx 120 and dy 40 gives 90
			// < 120.
			if(Math.abs(move_y - start_Y) + 50 < Math.abs(move_x - start_X)){
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 滚动监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only release is handled here; the drag itself uses the base ScrollView scrolling, and
		// the release is consumed so the base release handling does not run.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			int scrollY = this.getScrollY();
			//判断滑到那一屏
			if (ispageOne) {
				//关闭
				if (scrollY <= mSlidingOffset) {
					this.smoothScrollTo(0, 0);
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(true);
					}
				} else {
					//打开
					this.smoothScrollTo(0, mScreenHeight);
					this.setFocusable(false);
					ispageOne = false;
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(false);
					}
				}

			} else {
				//回滑距离不小于mSlidingOffset 返回上第一屏
				if (mScreenHeight - scrollY >= mSlidingOffset) {
					this.smoothScrollTo(0, 0);
					ispageOne = true;
					//监听
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(true);
					}
				} else {
					//回滑距离小于mSlidingOffset 停留在第二屏
					this.smoothScrollTo(0, mScreenHeight);
					if (onPageChangeListener != null) { 
						onPageChangeListener.onChange(false);
					}
				}
			}

			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 关闭菜单
	 */
	public void closeMenu() {
		// The guard keeps a repeated call from reporting the same page change twice.
		if (ispageOne)
			return;
		this.smoothScrollTo(0, 0);
		ispageOne = true;
		if (onPageChangeListener != null) {
			onPageChangeListener.onChange(true);
		}
	}

	/**
	 *打开菜单
	 */
	public void openMenu() {
		if (ispageOne == false)
			return;
		this.smoothScrollTo(0, mScreenHeight);
		ispageOne = false;
		if (onPageChangeListener != null) {
			onPageChangeListener.onChange(false);
		}
	}

	/**
	 *切换菜单
	 */
	public void toggleMenu() {
		if (ispageOne)
			openMenu();
		else
			closeMenu();
	}

	/**
	 * 页面切换监听
	 */
	private OnPageChangeListener onPageChangeListener;

	public void setOnPageChangeListener(
			OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;

	}

	/**
	 * onChange receives true when page one is shown and false for page two; a release that snaps
	 * back to the current page also calls it.
	 */
	public interface OnPageChangeListener {

		void onChange(boolean isOne);
	}

}
