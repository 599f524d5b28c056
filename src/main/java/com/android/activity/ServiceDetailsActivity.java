/*
 * Shows one service's page. It reads the service id and flags from saved state or the launching
 * intent, fetches the service as JSON and parses it with Gson. It then fills a header and a
 * ViewPager of promotion, price, optional technician and comment fragments. showService is the hub
 * after loading: it builds the pager, then starts the coupon request and, when technicians can be
 * chosen, the technician request, and their callbacks push results into the fragment at index 0.
 * Fragments report touches and scroll positions through one shared OnListScrollSlideListener, and
 * a Handler polling every 100 ms decides when scrolling has stopped so the chat button or bottom
 * bar can slide out and back. Favourite changes go through ServiceManager and are confirmed by
 * broadcasts caught in MyBroadcastReceiver.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.activity.fragment.ShopDetailsFragment.PriceListFragment;
import com.android.activity.fragment.ShopDetailsFragment.PromotionListFragment;
import com.android.activity.fragment.ShopDetailsFragment.ShopCommentFragment;
import com.android.activity.fragment.ShopDetailsFragment.TechnicianListFragment;
import com.android.adapter.FragmentServiceListAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Coupon;
import com.android.bean.Img;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.bean.SubCategories;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyViewPager;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDetailsActivity extends MyBaseActivity {
	/**
	 * Checked only in onActivityResult, where a RESULT_OK for this code redraws the page through
	 * showService.
	 */
	private static final int LOGIN_ACTIVITY_BACK = 102;
	/**
	 * Request code used when the comment button opens CommentOrderActivity for a result.
	 */
	private static final int COMMENT_ACTIVITY_BACK = 103;
	private boolean isOfficial;

	private ImageView btnCollect, btnTitleShare;
	private TextView tvCartNum, tvTitle, tvTime;
	private TextView tvQYRZ, tvCommentStar;
	private ImageView ivPic;
	private View cursor, statusbarLayout, commentArrow;
	private View topNameLayout, categoryLayout, categoryItemLayout;
	private ListView cateListView;
	private MyViewPager mPager;
	private LinearLayout bottomLayout;
	private ImageButton ibChat;
	private DisplayImageOptions options;
	private MyProgressBarDialog rl_pb;
	/**
	 * Becomes true when the first load returns. Tab taps are ignored while it is false, and the
	 * value is passed to the pager's setScanScroll when set.
	 */
	private boolean isLoadSuccess;
	private ShareManager sManager;
	private String referer;
	/**
	 * Hides the collect button on create and is sent with the load request. showService also
	 * forces it true when the logged-in user owns the service.
	 */
	private boolean isPreview;
	/**
	 * True when opened with the chatActivity flag; the chat buttons then just finish this activity
	 * instead of opening a chat.
	 */
	private boolean isChat;
	/**
	 * Set in showService for service ids starting with "template"; it hides the bottom bar and
	 * chat button and turns both slide animations into no-ops.
	 */
	private boolean isQuick;
	private String mServiceId; // 上门服务的ID
	private MyBroadcastReceiver mReceiver;
	private ShopPathFrom fromEvent;
	private ArrayList<Fragment> fragmentList;
	/**
	 * Pixel distance between tab starts: the first tab's measured width plus 30dp. It stays 0
	 * until getLineWidth manages to measure the tab.
	 */
	private int offset;
	private List<View> imageViews;
	/**
	 * X position where the last cursor animation ended, used as the start of the next one so the
	 * cursor moves from the tab it was drawn under.
	 */
	private int currFromX;
	private TextView tvTab1, tvTab2, tvTab3, tvTab4;
	private Handler handler;
	/**
	 * moveY is the latest scroll position reported by a fragment; lastY is the value seen at the
	 * previous 100 ms poll, and equal values mean scrolling has stopped.
	 */
	private int lastY = 0, moveY = 0;
	/**
	 * True from a detected slide until the stop that shows the buttons again, so each gesture
	 * hides and shows them only once.
	 */
	private boolean isSlide = false;
	/**
	 * Null until a load returns a data object, and stays null if the response has none.
	 */
	private Service1 mServiceInfo;
	private OnListScrollSlideListener mOnScrollSlideListener;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate. The loaded service itself is not saved,
		// so a restored activity fetches it again.
		outState.putString("service_id", mServiceId);
		outState.putString("referer", referer);
		outState.putBoolean("isPreview", isPreview);
		outState.putBoolean("chatActivity", isChat);
		outState.putSerializable("shopFromPath", fromEvent);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onStart() {
		super.onStart();
		// The badge shows a count only when there are goods and a user is logged in; for example 3
		// goods while logged out hides it.
		int cartNum = CartManager.getInstance(this).getGoodsTotalCount();
		if (cartNum > 0 && UserManager.getInstance(this).getUser() != null) {
			tvCartNum.setText(String.valueOf(cartNum));
			if (tvCartNum.getVisibility() != View.VISIBLE) {
				tvCartNum.setVisibility(View.VISIBLE);
			}
		} else {
			tvCartNum.setVisibility(View.GONE);
		}
	}

	public void loadServiceInfo() {
		// On success the dialog is closed in showService; on failure the activity finishes
		// instead.
		rl_pb.show();
		ServiceManager.getInstance(this).loadServiceInfo(mServiceId, referer, false, isPreview, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {

				// A response without a data object leaves mServiceInfo unchanged, and showService
				// then stops right after closing the dialog.
				JSONObject obj = json.optJSONObject("data"); // 具体服务信息
				if (obj != null) {
					Gson gson = new Gson();
					mServiceInfo = gson.fromJson(obj.toString(), Service1.class);
				}
				showService();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(ServiceDetailsActivity.this, msg);
				finish();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field is already false while the base class's
		// onCreate runs.
		isModifyStutusbar = false;
		super.onCreate(savedInstanceState);
		// Restored state takes precedence over the intent; both sources use the same keys.
		if (savedInstanceState != null) {
			mServiceId = savedInstanceState.getString("service_id");
			isPreview = savedInstanceState.getBoolean("isPreview", false);
			isChat = savedInstanceState.getBoolean("chatActivity", false);
			fromEvent = (ShopPathFrom) savedInstanceState.getSerializable("shopFromPath");
			referer = savedInstanceState.getString("referer");
		} else {
			Intent intent = getIntent();
			mServiceId = intent.getStringExtra("service_id");
			isPreview = intent.getBooleanExtra("isPreview", false);
			isChat = intent.getBooleanExtra("chatActivity", false);
			fromEvent = (ShopPathFrom) intent.getSerializableExtra("shopFromPath");
			referer = intent.getStringExtra("referer");
		}
		setTranslucentStatusbar();
		setContentView(R.layout.activity_service_details);
		// Logs the entry path as an analytics event named by the lowercased value; a null path
		// logs nothing.
		setFromEvent(fromEvent);
		btnTitleShare = (ImageView) findViewById(R.id.service_details_btn_menu);
		ImageView btnBack = (ImageView) findViewById(R.id.service_details_btn_back);
		btnCollect = (ImageView) findViewById(R.id.service_details_btn_collect);
		ImageView btnCart = (ImageView) findViewById(R.id.service_details_btn_cart);
		tvCartNum = (TextView) findViewById(R.id.service_details_tv_cart_count);
		ivPic = (ImageView) findViewById(R.id.service_details_img_service_pic);
		tvTitle = (TextView) findViewById(R.id.service_details_tv_title);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTime = (TextView) findViewById(R.id.service_details_tv_time);
		tvQYRZ = (TextView) findViewById(R.id.service_details_tv_qyrz);
		tvCommentStar = (TextView) findViewById(R.id.service_details_tv_comment_star);
		commentArrow = findViewById(R.id.service_details_tv_comment_star_arrow);
		bottomLayout = (LinearLayout) findViewById(R.id.service_details_bottom_layout);
		ibChat = (ImageButton) findViewById(R.id.service_details_btn_float_chat);
		topNameLayout = findViewById(R.id.service_details_top_center_layout);
		findViewById(R.id.service_details_title_search).setOnClickListener(this);
		findViewById(R.id.service_details_btn_category).setOnClickListener(this);
		findViewById(R.id.service_details_btn_info).setOnClickListener(this);
		findViewById(R.id.service_details_btn_chat).setOnClickListener(this);
		topNameLayout.setOnClickListener(this);
		View rlTop = findViewById(R.id.rl_top);

		int statusHeight = 0;
		// From KitKat on, a status-bar spacer is shown when dark status text is in use or on
		// Marshmallow and later, and sized to the bar's height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (statusbarTxtDark || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				statusbarLayout = findViewById(R.id.service_details_mystatusbar_bg);
				statusbarLayout.setVisibility(View.VISIBLE);
				statusHeight = DaowayApplication.getStatusHeight();
				// Falls back to measuring when the application has no cached height; if both give
				// 0, the spacer keeps its layout height.
				if (statusHeight == 0) {
					statusHeight = Util.getStatusBarHeight(this);
				}
				if (statusHeight != 0) {
					ViewGroup.LayoutParams layoutParams = statusbarLayout.getLayoutParams();
					layoutParams.height = statusHeight;
				}
			}

		}

		ViewGroup.LayoutParams layoutParams = rlTop.getLayoutParams();
		// The header keeps a width-to-height ratio of 2.737 plus the spacer. For example, 1080 px
		// wide with a 72 px bar gives (int)(394.59 + 72) = 466.
		layoutParams.height = (int) ((double) Util.getScreenWidth(this) / 2.737 + statusHeight);

		mPager = (MyViewPager) findViewById(R.id.viewpager);
		rl_pb = new MyProgressBarDialog(this);
		rl_pb.setCancelable(true);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default).showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true).cacheOnDisk(true).build();
		btnBack.setOnClickListener(this);
		btnCart.setOnClickListener(this);
		btnCollect.setOnClickListener(this);
		btnTitleShare.setOnClickListener(this);
		ibChat.setOnClickListener(this);
		if (isPreview) {
			btnCollect.setVisibility(View.INVISIBLE);
		}

		categoryLayout = findViewById(R.id.service_details_category_layout);
		categoryItemLayout = findViewById(R.id.service_details_category_item_layout);
		cateListView = (ListView) findViewById(R.id.service_details_category_listview);
		TextView tvAll = (TextView) findViewById(R.id.service_details_category_tv_all);
		tvAll.getPaint().setFakeBoldText(true);
		findViewById(R.id.service_details_category_btn_close).setOnClickListener(this);
		categoryLayout.setOnClickListener(this);

		// Registered here and unregistered in onDestroy; it confirms favourite changes requested
		// from the collect button.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_DEL_COLLECTION_OVER");
		filter.addAction("com.android.daojia.ACTION_ADD_COLLECTION_OVER");
		registerReceiver(mReceiver, filter);
		sManager = ShareManager.getInstance();
		// The listener must exist before loadServiceInfo, because initViewPager hands it to every
		// fragment.
		initListScrollListener();

		// Tab views must be looked up before the load finishes, since showService changes tvTab3's
		// visibility.
		initViewCursor();
		loadServiceInfo();
	}

	private void initListScrollListener() {
		mOnScrollSlideListener = new OnListScrollSlideListener() {

			private float startY;

			@Override
			public void onEvent(MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Records where the touch began so the slide distance is measured from
						// this point.
						startY = ev.getY();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// On lift or cancel, starts the 100 ms poll that waits for fling scrolling
						// to settle, unless a poll is already pending.
						if (!handler.hasMessages(0)) {
							handler.sendEmptyMessageDelayed(0, 100);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// A move of more than 50 px from the down point counts as one slide;
						// isSlide blocks repeats until the stop is detected.
						if (!isSlide && Math.abs(ev.getY() - startY) > 50) {
							isSlide = true;
							mOnScrollSlideListener.onSlide();
						}
						break;
				}
			}

			@Override
			public void onScrolled(int y) {
				// Only stores the position; the handler compares it between polls.
				moveY = y;
			}

			@Override
			public void onStop() {
				showHongbaoBtn();
			}

			@Override
			public void onSlide() {
				hideHongbaoBtn();
			}
		};

		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// If the position has not changed for 100 ms, scrolling has stopped and the
				// buttons return if a slide hid them; otherwise it polls again. For example,
				// positions 400, 520, 520 stop on the third tick.
				if (msg.what == 0) {
					if (lastY == moveY) {
						handler.removeMessages(0);
						if (isSlide && mOnScrollSlideListener != null) {
							mOnScrollSlideListener.onStop();
						}
						isSlide = false;
					} else {
						handler.sendEmptyMessageDelayed(0, 100);
						lastY = moveY;
					}
				}
				return false;
			}
		});
	}

	private void setFromEvent(ShopPathFrom from) {
		if (from != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(from.toString().toLowerCase());

			MobclickAgent.onEvent(this, builder.toString());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics event and the server-side view event are sent on every resume, not only on
		// first display.
		MobclickAgent.onEvent(this, "shop");
		// 服务详情的浏览情况统计
		UserManager.getInstance(this).uploadPostEvent("ShopView", "serviceId", mServiceId);
		getLineWidth();

		// Applies the translucent status bar again one second after resuming.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setTranslucentStatusbar();
			}
		}, 1000);
	}

	private void getLineWidth() {
		// Runs only once, because later calls return after offset is set. Until the first tab has
		// been measured, it re-posts itself every 100 ms.
		if (offset > 0) {
			return;
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int lineWidth = tvTab1.getMeasuredWidth();
				if (lineWidth == 0) {
					getLineWidth();
					return;
				}
				// For example, a 60 px tab with 30dp = 60 px at density 2 gives an offset of 120.
				// The cursor is sized to the tab's width.
				offset = DisplayUtil.dip2px(ServiceDetailsActivity.this, 30) + lineWidth;
				ViewGroup.LayoutParams layoutParams = cursor.getLayoutParams();
				layoutParams.width = lineWidth;
				cursor.setLayoutParams(layoutParams);
			}
		}, 100);
	}

	// 初始化ViewPager的光标
	private void initViewCursor() {
		cursor = findViewById(R.id.cursor);
		tvTab1 = (TextView) findViewById(R.id.tv_guid1);
		tvTab2 = (TextView) findViewById(R.id.tv_guid2);
		tvTab3 = (TextView) findViewById(R.id.tv_guid3);
		tvTab4 = (TextView) findViewById(R.id.tv_guid4);
		// Each tab carries its page index from 0 to 3. When the technician tab is gone the pager
		// has 3 pages, so ViewPager clamps index 3 to the last page.
		tvTab1.setOnClickListener(new txListener(0));
		tvTab2.setOnClickListener(new txListener(1));
		tvTab3.setOnClickListener(new txListener(2));
		tvTab4.setOnClickListener(new txListener(3));
	}

	public class txListener implements View.OnClickListener {
		private int index;

		private txListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Taps do nothing until the service has loaded.
			if (!isLoadSuccess) {
				return;
			}
			mPager.setCurrentItem(index);
		}

	}

	public void setPagerCurrentItem(int index) {
		// Accepts only indexes 0 to 3; exceptions from the pager are printed rather than thrown.
		if (mPager != null && index >= 0 && index <= 3) {
			try {
				mPager.setCurrentItem(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initViewPager(boolean hasTehie) {
		// The page order is fixed: promotions at 0 and prices at 1, which other methods cast by
		// index, then technicians if hasTehie, and comments last, at index 2 or 3.
		fragmentList = new ArrayList<Fragment>(4);
		fragmentList.add(new PromotionListFragment(mServiceInfo, mOnScrollSlideListener));
		fragmentList.add(new PriceListFragment(mOnScrollSlideListener));
		if (hasTehie) {
			fragmentList.add(new TechnicianListFragment(mServiceId, mServiceInfo.getTitle(), mOnScrollSlideListener));
		}
		fragmentList.add(new ShopCommentFragment(mServiceId, mOnScrollSlideListener));

		mPager.setAdapter(new FragmentServiceListAdapter(getSupportFragmentManager(), fragmentList));
		mPager.setCurrentItem(0);
		mPager.addOnPageChangeListener(new MyOnPageChangeListener());
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Slides the cursor from its last position to the selected tab. With offset 120 and a 60
		 * px cursor, page 1 goes to 150, page 2 to 300 with the technician tab shown or 330
		 * without it, and page 3 to 450.
		 */
		public void onPageSelected(int arg) {
			Animation animation = null;
			int toWidth = 0;
			switch (arg) {
				case 0:
					break;
				case 1:
					toWidth = offset + cursor.getWidth() / 2;
					break;
				case 2:
					if (tvTab3.getVisibility() == View.VISIBLE) {
						toWidth = offset * 2 + cursor.getWidth();
					} else {
						toWidth = offset * 2 + (cursor.getWidth() / 2) * 3;
					}
					break;
				case 3:
					toWidth = offset * 3 + (cursor.getWidth() / 2) * 3;
					break;
			}
			// fillAfter keeps the cursor drawn at the end point while its layout position never
			// moves, so currFromX has to track where it appears.
			animation = new TranslateAnimation(currFromX, toWidth, 0, 0);
			currFromX = toWidth;
			animation.setFillAfter(true);
			animation.setDuration(200);
			cursor.startAnimation(animation);
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	}

	private void refreshViewPagerStatus() {
		mPager.setScanScroll(isLoadSuccess);
	}

	public void setLoadSuccess(boolean loadSuccess) {
		this.isLoadSuccess = loadSuccess;
		refreshViewPagerStatus();
	}

	/**
	 * Slides the floating chat button right by its own width when it is showing, otherwise slides
	 * the bottom bar down by its own height. fillAfter leaves the view hidden until showHongbaoBtn
	 * plays the reverse.
	 */
	private void hideHongbaoBtn() {
		if (isQuick) {
			return;
		}
		if (ibChat.getVisibility() == View.VISIBLE) {
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(200);
			ibChat.startAnimation(translateAnimation);
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(200);
			bottomLayout.startAnimation(translateAnimation);
		}
	}

	/**
	 * Uses the same visibility test as hideHongbaoBtn, so the view that was moved out is the one
	 * brought back.
	 */
	private void showHongbaoBtn() {
		if (isQuick) {
			return;
		}
		if (ibChat.getVisibility() == View.VISIBLE) {
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(200);
			ibChat.startAnimation(translateAnimation);
		} else {
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(200);
			bottomLayout.startAnimation(translateAnimation);
		}
	}

	private void loadTechnicianList() {
		// Builds the query from the user id (empty when logged out), the device id and, when a
		// community is set, its URL-encoded city and coordinates, asking for the first 50 entries.
		StringBuilder sb = new StringBuilder();
		User user = UserManager.getInstance(this).getUser();
		String userId = user != null ? user.getUserId() : "";
		String imei = DaowayApplication.getDevicesId();
		Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
		sb.append(DaowayApplication.BASE_URL).append("/daoway/rest/technicians/buyer_by/").append(mServiceId).append("?userId=").append(userId);
		if (community != null) {
			try {
				sb.append("&city=").append(URLEncoder.encode(community.getCity(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&lng=").append(community.getLot());
			sb.append("&lat=").append(community.getLat());
		}
		sb.append("&imei=").append(imei).append("&start=").append(0).append("&size=").append(50);

		DownloadTask mTask = new DownloadTask();
		mTask.mUrl = sb.toString();
		mTask.mIsSimple = true;
		mTask.mTag = "loadTechnicianList";
		mTask.mId = "loadTechnicianList" + mServiceId;
		mTask.cookieStatus = 2;
		mTask.cookiePath = "linjiacookie";
		DownloadCenter.getInstance(this).start(mTask, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject json) {
				{
					JSONArray arry = json.optJSONArray("data"); // 所有技师的数据
					ArrayList<Technician> lists = null;
					// A list is built only for two or more entries; zero or one technician passes
					// null together with the service's technician count.
					if (arry != null && arry.length() > 0) {
						Gson gson = new Gson();
						if (arry.length() > 1) {
							lists = new ArrayList<Technician>();
							for (int i = 0; i < arry.length(); i++) {
								lists.add(gson.fromJson(arry.optJSONObject(i).toString(), Technician.class));
							}
						}
					}
					// The promotions fragment at index 0 receives the result; without service info
					// nothing is passed.
					if (mServiceInfo != null) {
						((PromotionListFragment) fragmentList.get(0)).refreshTechView(lists, mServiceInfo.getTechnicianNum());
					}
				}
			}

			@Override
			public void onFail(String msg) {

			}

			@Override
			public void onFail(String msg, String errorType) {
				// Only an error type of exactly "error" clears the technician view with a count of
				// 0.
				if (TextUtils.equals(errorType, "error")) {
					((PromotionListFragment) fragmentList.get(0)).refreshTechView(null, 0);
				}
			}

		});
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_service_main: {
				openSplash();
				// Broadcasts a change_activity request with id 0 for another component to act on.
				Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
				intent.putExtra("changeActivityId", 0);
				sendBroadcast(intent);
				break;
			}
			case R.id.btn_service_comment: {
				// The server's commentOk check must succeed before the comment screen opens;
				// otherwise its message is shown as a toast.
				if (checkIsLogin()) {
					UserManager.getInstance(this).commentOk(mServiceId, new MyDownloadListener() {
						@Override
						public void onSuccess(JSONObject json) {
							Intent intent = new Intent(ServiceDetailsActivity.this, CommentOrderActivity.class);
							intent.putExtra("service_id", mServiceId);
							intent.putExtra("serviceTitle", mServiceInfo.getTitle());
							// Passes only the first image, and only when the list exists and its
							// first element is not null.
							if (mServiceInfo.getImgs() != null && !mServiceInfo.getImgs().isEmpty() && mServiceInfo.getImgs().get(0) != null) {
								intent.putExtra("serviceImgUrl", mServiceInfo.getImgs().get(0).getUrl());
							}
							String catid = mServiceInfo.getCategoryId();
							intent.putExtra("isFengwu", catid != null && catid.startsWith("4") ? true : false);
							startActivityForResult(intent, COMMENT_ACTIVITY_BACK);
						}

						@Override
						public void onFail(String msg) {
							MyToast.showToast(ServiceDetailsActivity.this, msg);
						}
					});
				}
				break;
			}
			case R.id.btn_service_collection: {// 去服务商收藏服务
				if (checkIsLogin()) {
					Intent intent = new Intent(this, MyCollectionActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.service_details_btn_back:
				finish();
				break;
			case R.id.service_details_btn_cart:
				if (checkIsLogin()) {
					Intent intent11 = new Intent(ServiceDetailsActivity.this, MyCartActivity.class);
					startActivity(intent11);
				}
				break;
			case R.id.service_details_btn_collect:
				// Does nothing before the service loads. The current favourite flag picks delete
				// or add, and the button only changes when the result broadcast arrives.
				if (mServiceInfo == null) {
					return;
				}
				if (checkIsLogin()) {
					String id = mServiceInfo.getId();
					if (mServiceInfo.isFavorite()) {
						ServiceManager.getInstance(this).loadDelCollectionServices(id);
					} else {
						ServiceManager.getInstance(this).loadAddCollectionServices(id);
					}
				}
				break;
			case R.id.service_details_btn_category:
				if (categoryLayout.getVisibility() == View.VISIBLE) {
					return;
				}
				if (mServiceInfo == null) {
					return;
				}
				ArrayList<SubCategories> subCategories = mServiceInfo.getSubCategories();
				// Visible rows are clamped: fewer than 5 categories still reserve 5 rows and more
				// than 10 reserve 10.5, so 3 gives 5, 7 gives 7 and 12 gives 10.5. The list height
				// is that count times a 40.5dp row.
				float n = subCategories == null ? 0 : subCategories.size();
				if (n < 5)
					n = 5f;
				else if (n > 10)
					n = 10.5f;
				cateListView.getLayoutParams().height = (int) (DisplayUtil.dip2px(this, 40.5f) * n);
				cateListView.setAdapter(new MyCategoryAdapter(subCategories));
				categoryLayout.setVisibility(View.VISIBLE);

				// The panel slides up from one own-height below into place over 200 ms.
				TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
				translateAnimation.setFillAfter(true);
				translateAnimation.setDuration(200);
				categoryItemLayout.startAnimation(translateAnimation);
				break;
			case R.id.service_details_btn_menu:
				if (isOfficial) {
					sManager.shareOfficialApp(this, R.mipmap.ic_launcher);
				} else {
					if (mServiceInfo == null) {
						return;
					}
					// The share carries the title, the description, the first image or a default
					// icon, and a link with the service id, plus the user id as inviter when
					// someone is logged in.
					String title = String.format("%s - 到家直约上门服务", mServiceInfo.getTitle());
					String url = "http://www.shop-service.example/h5/detailspage.html?share=1&id=" + mServiceInfo.getId();
					User user = UserManager.getInstance(this).getUser();
					if (user != null) {
						url = url + "&inviter=" + user.getUserId();
					}
					ArrayList<Img> imgs = mServiceInfo.getImgs();
					UMImage image;
					if (imgs != null && imgs.size() > 0) {
						image = new UMImage(this, imgs.get(0).getUrl());
					} else {
						image = new UMImage(this, R.mipmap.seviece_type_default_icon);
					}
					sManager.openShareView(this, title, mServiceInfo.getDescription(), image, url, "serviceId=" + mServiceInfo.getServiceId());
				}
				MobclickAgent.onEvent(this, "share_shop");
				break;
			case R.id.service_details_btn_chat:
			case R.id.service_details_btn_float_chat:
				toChatPage();
				break;
			case R.id.btn_service_search:
			case R.id.service_details_title_search:
				// Search only needs the service id, so it works before the service info has
				// loaded.
				if (TextUtils.isEmpty(mServiceId)) {
					return;
				}
				Intent intent = new Intent(this, SearchInShopActivity.class);
				intent.putExtra("service_id", mServiceId);
				startActivity(intent);
				break;
			case R.id.service_details_category_btn_close:
				closeCategoryView();
				break;
			case R.id.service_details_btn_info:
			case R.id.service_details_top_center_layout: {
				if (mServiceInfo != null) {
					Intent intent1 = new Intent(this, ShopAboutActivity.class);
					intent1.putExtra("service", mServiceInfo);
					startActivity(intent1);
				}
				break;
			}
			default:
				break;
		}
	}

	private void closeCategoryView() {
		// Slides the panel down out of view over 150 ms and hides the whole layout only when the
		// animation ends, so the movement is seen.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(150);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				categoryLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		categoryItemLayout.startAnimation(translateAnimation);
	}

	/**
	 * 跳转到与商家的聊天页面
	 */
	private void toChatPage() {
		// Requires loaded info with an owner and a logged-in user, and refuses a chat with
		// oneself.
		if (mServiceInfo == null || mServiceInfo.getOwner() == null) {
			return;
		}
		if (checkIsLogin()) {
			String ownerId = mServiceInfo.getOwner().getUserId();
			if (TextUtils.equals(ownerId, UserManager.getInstance(this).getUser().getUserId())) {
				MyToast.showToast(this, "不能和自己聊天！");
				return;
			}
			// When opened with the chat flag, the page finishes rather than opening another chat
			// screen.
			if (isChat) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, MyChatActivity.class);
				intent.putExtra("userId", ownerId);
				intent.putExtra("easeMobId", mServiceInfo.getOwner().getEaseMobId());
				intent.putExtra("title", mServiceInfo.getTitle());
				startActivity(intent);
			}
		}
	}

	private void showService() {
		// The dialog is closed and loading marked done before the null check, so a response
		// without data leaves an empty page with the tabs enabled.
		rl_pb.cancel();

		setLoadSuccess(true);
		if (mServiceInfo == null) {
			return;
		}
		// The technician tab is shown and its list requested only when the service allows choosing
		// a technician. The pager is built first because the technician and coupon callbacks cast
		// fragmentList entries.
		if (mServiceInfo.isCanChooseTechnician()) {
			initViewPager(true);
			tvTab3.setVisibility(View.VISIBLE);
			loadTechnicianList();
		} else {
			tvTab3.setVisibility(View.GONE);
			initViewPager(false);
		}
		User user = UserManager.getInstance(this).getUser();
		// An owner viewing their own service gets preview mode and no share button.
		if (user != null && user.getUserId().equals(mServiceInfo.getOwner().getUserId())) {
			btnTitleShare.setVisibility(View.INVISIBLE);
			isPreview = true;
		}
		btnCollect.setVisibility(View.VISIBLE);
		btnCollect.setSelected(mServiceInfo.isFavorite());

		// Passing false makes a failed coupon load clear the coupon view quietly instead of
		// showing a toast.
		loadCoupons(false);
		// The banner falls back to the first image; with neither, the image options show the
		// default picture.
		String banner = mServiceInfo.getBanner();
		if (TextUtils.isEmpty(banner)) {
			ArrayList<Img> imgs = mServiceInfo.getImgs();
			if (imgs != null && imgs.size() > 0)
				banner = imgs.get(0).getUrl();
		}
		ImageLoader.getInstance().displayImage(banner, ivPic, options);
		tvTitle.setText(mServiceInfo.getTitle());
		isQuick = mServiceInfo.getServiceId().startsWith("template");
		if (isQuick) {
			tvTitle.setTextColor(ContextCompat.getColor(this, R.color.shop_quick_title));
			bottomLayout.setVisibility(View.GONE);
			ibChat.setVisibility(View.GONE);
			tvQYRZ.setVisibility(View.GONE);
			tvCommentStar.setVisibility(View.GONE);
			commentArrow.setVisibility(View.GONE);
		} else {
			// An empty company name replaces the label with fixed text.
			if (TextUtils.isEmpty(mServiceInfo.getCompanyName())) {
				tvQYRZ.setText("商家");
			}
			// A score that fails to parse stays 0 and shows as "0.0" with its suffix; "4.66" is
			// shown as "4.7".
			String startStr = mServiceInfo.getServiceScore();
			double star = 0d;
			try {
				star = Double.parseDouble(startStr);
			} catch (Exception e) {
			}
			startStr = String.format("%s分", new DecimalFormat("#0.0").format(star));
			tvCommentStar.setText(startStr);
			ArrayList<SubCategories> subCategories = mServiceInfo.getSubCategories();
			// Without subcategories the bottom bar is swapped for the floating chat button, and
			// this choice also decides which view the slide animations move.
			if (subCategories == null || subCategories.size() == 0) {
				bottomLayout.setVisibility(View.GONE);
				ibChat.setVisibility(View.VISIBLE);
			} else {
				ibChat.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
		topNameLayout.setVisibility(View.VISIBLE);
		String startTime = mServiceInfo.getStartTime();
		String endTime = mServiceInfo.getEndTime();
		// After the header is filled, the price fragment at index 1 and the promotions fragment at
		// index 0 receive the service data.
		tvTime.setText(String.format("服务时间 %s-%s", startTime, endTime));
		((PriceListFragment) fragmentList.get(1)).setPrices(mServiceInfo.getPrices(), mServiceInfo.getSupportAppointment(),
				mServiceInfo.getAppointmentMinBill());
		((PromotionListFragment) fragmentList.get(0)).setServiceInfo(mServiceInfo);

		// Half a second later, shows a long toast naming the chosen community when it is outside
		// the service's range; without a community there is no toast.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean inDistanceScope = mServiceInfo.isInDistanceScope();
				if (inDistanceScope == false) {
					Community mCommunity = CommunityManager.getInstance(ServiceDetailsActivity.this).getSupermarketInfo().getCommunity();
					if (mCommunity != null) {
						MyToast.showToast(ServiceDetailsActivity.this, String.format("抱歉！您的地址“%s”已超出该商家设定的服务范围。该商家可能暂时无法为您提供服务。",
								mCommunity.getName()), 1);
					}
				}
			}
		}, 500);
	}

	public boolean isShowSubCategoryView() {
		// True only when the loaded service has at least one subcategory; it reads mServiceInfo
		// directly.
		ArrayList<SubCategories> subCategories = mServiceInfo.getSubCategories();
		if (subCategories == null || subCategories.size() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Supplies rows for the category panel, and each row keeps its SubCategories as the view tag.
	 */
	private class MyCategoryAdapter extends BaseAdapter {

		private ArrayList<SubCategories> list;

		private MyCategoryAdapter(ArrayList<SubCategories> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is inflated fresh; convertView is not reused.
			View view = View.inflate(ServiceDetailsActivity.this, R.layout.item_shop_category_tags, null);
			TextView tvName = (TextView) view.findViewById(R.id.item_category_tags_name);
			TextView tvNum = (TextView) view.findViewById(R.id.item_category_tags_num);
			SubCategories tags = list.get(position);
			tvName.setText(tags.getName());
			// Locale.CHINA fixes the digit format, so 7 prices show as "(7)".
			tvNum.setText(String.format(Locale.CHINA, "(%d)", tags.getPriceNum()));
			view.setTag(tags);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() == null) {
						return;
					}
					if (mServiceInfo == null) {
						return;
					}
					// Collects the prices whose category id equals the tapped category, in their
					// original order, and opens them with the appointment settings. The panel is
					// then hidden without its closing animation.
					SubCategories tags = (SubCategories) v.getTag();
					ArrayList<Price> prices;
					prices = mServiceInfo.getPrices();
					ArrayList<Price> lists = new ArrayList<Price>();
					String categoryId = tags.getId();
					for (int j = 0; j < prices.size(); j++) {
						Price price = prices.get(j);
						if (TextUtils.equals(price.getCategoryId(), categoryId)) {
							lists.add(price);
						}
					}
					Intent intent = new Intent(ServiceDetailsActivity.this, SubCategoryPriceActivity.class);
					intent.putExtra("lists", lists);
					intent.putExtra("title", tags.getName());
					intent.putExtra("supportAppointment", mServiceInfo.getSupportAppointment());
					intent.putExtra("appointmentMinBill", mServiceInfo.getAppointmentMinBill());
					startActivity(intent);
					categoryLayout.setVisibility(View.GONE);
				}
			});
			return view;
		}
	}

	/**
	 * break_down picks how failure is handled: true shows the message as a toast, false clears the
	 * coupon view.
	 */
	private void loadCoupons(final boolean break_down) {
		Community mCommunity = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
		User user = UserManager.getInstance(this).getUser();

		StringBuilder sb = new StringBuilder();
		sb.append(DaowayApplication.BASE_URL).append("/daoway/rest/promotion/manual_coupons");

		// Any exception while adding parameters, including one from a null community, is caught,
		// and the request goes out with the URL built so far.
		try {
			sb.append("?manualCity=").append(URLEncoder.encode(mCommunity.getCity(), "UTF-8"));
			if (user != null) {
				sb.append("&userId=").append(user.getUserId());
			}
			if (mServiceInfo != null) {
				sb.append("&serviceId=").append(mServiceInfo.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DownloadTask mTask = new DownloadTask();
		mTask.mUrl = sb.toString();
		mTask.mIsSimple = true;
		mTask.mTag = "getCoupons";
		// A fixed id, unlike the technician task, whose id includes the service id.
		mTask.mId = "getCoupons";
		mTask.cookieStatus = 2; // 判断是否要有登录的Cookie
		DownloadCenter.getInstance(ServiceDetailsActivity.this).start(mTask, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject json) {
				JSONArray data = json.optJSONArray("data");
				// A missing data array yields an empty list, whereas a failure passes null.
				ArrayList<Coupon> list = new ArrayList<>();
				if (data != null) {
					Gson gson = new Gson();
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.optJSONObject(i);
						list.add(gson.fromJson(obj.toString(), Coupon.class));
					}
				}
				setCouponData(list);
			}

			@Override
			public void onFail(String msg) {
				if (break_down) {
					MyToast.showToast(ServiceDetailsActivity.this, msg);
				} else {
					setCouponData(null);
				}
			}
		});
	}

	/**
	 * The pager must already be built, because this casts fragmentList entry 0.
	 */
	protected void setCouponData(ArrayList<Coupon> list) {
		((PromotionListFragment) fragmentList.get(0)).refreshCouponView(list);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also passed to the share SDK so its share and login flows can complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Request 100 with result 200 closes the page; 101 with RESULT_OK reloads coupons with
		// failures shown as toasts; a login result redraws the page.
		if (requestCode == 100 && resultCode == 200) {
			finish();
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			loadCoupons(true);
		} else if (requestCode == LOGIN_ACTIVITY_BACK && resultCode == RESULT_OK) {
			showService();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	// 重写返回事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open category panel and otherwise finishes; only the key-down event
		// is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (categoryLayout.getVisibility() == View.VISIBLE) {
				closeCategoryView();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		if (imageViews != null) {
			for (View img : imageViews) {
				ImageLoader.getInstance().cancelDisplayTask((ImageView) img);
			}
			imageViews.clear();
			imageViews = null;
		}
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return null;
	}

	/**
	 * The fragments call onEvent with raw touches and onScrolled with scroll positions; onSlide
	 * and onStop are fired by the activity's own listener and poll.
	 */
	public interface OnListScrollSlideListener {
		void onEvent(MotionEvent event);

		void onScrolled(int y);

		void onSlide();

		void onStop();
	}

	/**
	 * 接收添加/取消收藏结果的广播
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a successful result for this page's service id changes the flag and the button;
			// broadcasts for other services are ignored.
			if ("com.android.daojia.ACTION_ADD_COLLECTION_OVER".equals(action)) {// 添加收藏完成
				boolean status = intent.getBooleanExtra("status", false);
				String serviceId = intent.getStringExtra("id");
				if (status && TextUtils.equals(serviceId, mServiceId)) {
					MyToast.showToast(ServiceDetailsActivity.this, "已关注");
					if (mServiceInfo != null) {
						mServiceInfo.setFavorite(true);
					}
					btnCollect.setSelected(true);
				}
			} else if ("com.android.daojia.ACTION_DEL_COLLECTION_OVER".equals(action)) {// 取消收藏完成
				// A missing status extra counts as success here, whereas for adding it counts as
				// failure.
				boolean status = intent.getBooleanExtra("status", true);
				String serviceId = intent.getStringExtra("id");
				if (status && TextUtils.equals(serviceId, mServiceId)) {
					MyToast.showToast(ServiceDetailsActivity.this, "取消关注");
					if (mServiceInfo != null) {
						mServiceInfo.setFavorite(false);
					}
					btnCollect.setSelected(false);
				}
			}
		}
	}

}
