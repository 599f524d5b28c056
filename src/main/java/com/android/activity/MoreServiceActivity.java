/*
 * Shows three service lists (recommend, new, sale) in a MyViewPager, each a MoreServiceFragment
 * built with its sort key from states, under three tab labels with a sliding underline cursor. The
 * "sort" intent extra picks the starting page. Tab clicks and swipes both end in the pager, and
 * MyOnPageChangeListener then moves the cursor, recolors the tabs and asks the selected fragment
 * to refreshData. getLineWidth and the listener share offset and currIndex, and the cursor's x
 * position is always currIndex * offset plus a left margin that centers it under the label.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.activity.fragment.MoreServiceFragment;
import com.android.adapter.FragmentServiceListAdapter;
import com.android.application.DaowayApplication;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyViewPager;

import java.util.ArrayList;

/**
 * 按类型/最新/热销来展示的服务列表
 */
public class MoreServiceActivity extends MyBaseActivity {

	private MyViewPager mPager;// 页卡内容
	private ArrayList<Fragment> fragmentList;// Tab页面列表
	private View cursor;// 动画图片
	private TextView mTabText1, mTabText2, mTabText3;
	/**
	 * This is the width in pixels of one tab slot (screen width / 3). It stays 0 until
	 * getLineWidth has measured the label, so a page change before that animates without moving.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * This is the page the cursor currently sits on. onPageSelected reads it as the animation
	 * start before overwriting it.
	 */
	private int currIndex = 0;// 当前页卡编号
	
	/**
	 * Index i of states is the sort key for page i; only the first three entries get pages.
	 */
	private final String[] states = {"recommend" ,"new" ,"sale" ,"lifePlus"} ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_service);
		// The extra may be missing; null matches neither key below and falls through to page 0.
		String sort = getIntent().getStringExtra("sort") ;
		
		mTabText1 = (TextView) findViewById(R.id.more_service_tabwidget_1);
		mTabText2 = (TextView) findViewById(R.id.more_service_tabwidget_2);
		mTabText3 = (TextView) findViewById(R.id.more_service_tabwidget_3);

		cursor = findViewById(R.id.more_service_tabwidget_cursor);

		findViewById(R.id.more_service_tabwidget_layout_1).setOnClickListener(
				this);
		findViewById(R.id.more_service_tabwidget_layout_2).setOnClickListener(
				this);
		findViewById(R.id.more_service_tabwidget_layout_3).setOnClickListener(
				this);
		findViewById(R.id.more_service_back).setOnClickListener(this);
		findViewById(R.id.more_service_btn_search).setOnClickListener(this);

		initViewPager();
		
		// For example, "new" opens page 1, "sale" opens page 2, and anything else (including
		// "recommend" or null) opens page 0. Moving away from page 0 goes through
		// MyOnPageChangeListener, which refreshes the chosen fragment.
		if(TextUtils.equals(states[1], sort)){//最新
			mPager.setCurrentItem(1);
		}else if(TextUtils.equals(states[2],sort)){//热销
			mPager.setCurrentItem(2);
		}else{
			mPager.setCurrentItem(0);
		}
		
	}

	// 初始化ViewPager
	public void initViewPager() {
		mPager = (MyViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();
		// The fragments must be added in states order, because page index and states index are
		// used interchangeably.
		fragmentList.add(new MoreServiceFragment(states[0])); // 按类别-推荐
		fragmentList.add(new MoreServiceFragment(states[1])); // 最新
		fragmentList.add(new MoreServiceFragment(states[2])); // 热销

		mPager.setScanScroll(true);
		mPager.setAdapter(new FragmentServiceListAdapter(
				getSupportFragmentManager(), fragmentList));
		// Page 0 is selected before the change listener is added, so this first selection neither
		// refreshes nor animates.
		mPager.setCurrentItem(0);
		setBtnSelected(0);
		mPager.addOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器

		// Page 0 never gets onPageSelected at start, so its first refreshData is posted here after
		// 500 ms. It runs even when the intent moved the pager to page 1 or 2.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MoreServiceFragment f = (MoreServiceFragment) fragmentList
						.get(0);
				f.refreshData();
			}
		}, 500);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cursor geometry is recomputed on every resume from the current screen width and
		// currIndex.
		getLineWidth();
	}

	// 通过文字宽度设置线的宽度和初始位置
	private void getLineWidth() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int lineWidth = mTabText1.getMeasuredWidth();
				// A measured width of 0 means layout has not happened yet, so the method re-posts
				// itself every 100 ms until the label has a size.
				if (lineWidth == 0) {
					getLineWidth();
					return;
				}
				int screenWidth = Util.getScreenWidth(MoreServiceActivity.this);
				offset = screenWidth / 3;

				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) cursor
						.getLayoutParams();
				l.width = lineWidth;
				// For example, a 1080 px screen gives offset 360; a 120 px label gives margin (360
				// - 120) / 2 = 120, so the cursor spans 120–240, centered in the first slot.
				int margin = (offset - lineWidth) / 2;
				l.setMargins(margin, 0, 0, 0);
				cursor.setLayoutParams(l);

				// This is a zero-distance move that starts and ends at currIndex * offset, with
				// fillAfter set, so the cursor jumps to the current tab without a visible slide.
				// For example, currIndex 2 with offset 360 holds it 720 px right of its margin.
				Animation animation = new TranslateAnimation(currIndex * offset,
						currIndex * offset, 0, 0);
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(20);
				cursor.startAnimation(animation);
			}
		}, 100);
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageSelected(int position) {

			// The cursor slides from the old slot to the new one; going from page 0 to 2 with
			// offset 360 moves it from 0 to 720 over 200 ms. currIndex must be read here, before
			// the next line overwrites it.
			Animation animation = new TranslateAnimation(currIndex * offset, position
					* offset, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(200);
			cursor.startAnimation(animation);

			// The label colors follow swipes as well as tab clicks.
			setBtnSelected(position);

			// Every selection calls refreshData, so returning to a page reloads it.
			MoreServiceFragment f = (MoreServiceFragment) fragmentList
					.get(position);
			f.refreshData();
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.more_service_tabwidget_layout_1:
			// Each tab click recolors the tabs at once, and onPageSelected recolors them again
			// when the page actually changes. Clicking the tab that is already current only
			// recolors and does not refresh.
			setBtnSelected(0);
			mPager.setCurrentItem(0);
			break;
		case R.id.more_service_tabwidget_layout_2:
			setBtnSelected(1);
			mPager.setCurrentItem(1);
			break;
		case R.id.more_service_tabwidget_layout_3:
			setBtnSelected(2);
			mPager.setCurrentItem(2);
			break;
		case R.id.more_service_back:
			finish();
			break;
		case R.id.more_service_btn_search:
			// The search button opens SearchActivity without extras.
			Intent intent = new Intent(MoreServiceActivity.this,
					SearchActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 设置3个按钮的选中状态
	 * 
	 * @param index
	 */
	private void setBtnSelected(int index) {
		// Only indexes 0–2 change anything; other values leave the tabs and the order-click action
		// as they were.
		switch (index) {
		case 0:
			mTabText1.setTextColor(getResources().getColor(R.color.text_11));
			mTabText1.setSelected(true);
			mTabText2.setTextColor(getResources().getColor(R.color.text_1));
			mTabText3.setTextColor(getResources().getColor(R.color.text_1));
			mTabText2.setSelected(false);
			mTabText3.setSelected(false);
			// Besides the colors, each page stores its own order-click action string on
			// DaowayApplication: "provider", "newprovider" or "hotprovider".
			DaowayApplication.setOrderClickAction("provider");//;推荐供应商
			break;
		case 1:
			mTabText2.setTextColor(getResources().getColor(R.color.text_11));
			mTabText2.setSelected(true);
			mTabText1.setTextColor(getResources().getColor(R.color.text_1));
			mTabText3.setTextColor(getResources().getColor(R.color.text_1));
			mTabText1.setSelected(false);
			mTabText3.setSelected(false);
			DaowayApplication.setOrderClickAction("newprovider");//;新供应商
			break;
		case 2:
			mTabText3.setTextColor(getResources().getColor(R.color.text_11));
			mTabText3.setSelected(true);
			mTabText1.setTextColor(getResources().getColor(R.color.text_1));
			mTabText2.setTextColor(getResources().getColor(R.color.text_1));
			mTabText1.setSelected(false);
			mTabText2.setSelected(false);
			DaowayApplication.setOrderClickAction("hotprovider");//;热销供应商
			break;
		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return MoreServiceActivity.class.getSimpleName();
	}
}
