/*
 * Shows one technician's profile page. The technician id and booking flags come from the launching
 * intent or from saved state. The profile is fetched over HTTP, parsed with Gson into mTechnician
 * and drawn by refreshView: header, tags, description, latest comment and a list of price items.
 * Scroll callbacks feed setAlphaA, which fades the title bar and swaps the icons. Favourite
 * changes are sent to the server and copied into the application's shared technician list,
 * including when a broadcast reports them. Results from the time-picker and card screens arrive in
 * onActivityResult.
 */
package com.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.Comment;
import com.android.bean.Community;
import com.android.bean.Price;
import com.android.bean.Promotion.TotalReduceEntity;
import com.android.bean.Service1;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.ReservationTimeUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.CommentAdapter;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.PullPushLayout;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Clicks arrive through myOnClick, which the base activity dispatches. Row taps on the price list
 * arrive through onItemClick.
 */
public class TechnicianInfoActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Line limit used when the description is expanded by a tap.
	 */
	private static final int TEXT_DETAILS_MAX_LINES = 100;
	/**
	 * Collapsed line limit. A description longer than this gets the expand spinner in refreshView.
	 */
	private static final int TEXT_DETAILS_MIN_LINES = 3;
	// 页面相关控件
	private MyProgressBarDialog mProgressDialog; // 等待对话框
	/**
	 * tvZjkyTime is hidden when no next time is known or once the user has picked a time;
	 * tvEarliestTime holds the displayed time text.
	 */
	private TextView tvAge, tvEarliestTime, tvZjkyTime;
	private ImageView ivHead;// 头像
	/**
	 * Toggle view next to the description. Both it and tvDesc route to the same click case that
	 * flips isOpenSpinner.
	 */
	private View descSpinner;
	private ImageView ivFavorite;
	private TextView tvTitle, tvName, tvAppointTime, tvDesc, tvShopName, tvCommentTitle, tvSimilarity, tvDistance;
	private LinearLayout rzTagsLayout;
	private View commentView;
	private TextView tvCommentCount;
	private LinearLayout commentItemView;
	private ImageView ivBack, ivShare;
	private RefreshListView mListView;
	private TextView tvServiceItem;
	/**
	 * Outer layout whose measured height setListViewHeight uses to size the price list.
	 */
	private View rootLayout;
	// 适配器相关
	private MyBaseAdapter mAdapter; // 适配器
	/**
	 * Price items of the current technician, taken from mTechnician in refreshView and read by
	 * MyBaseAdapter and onItemClick.
	 */
	private ArrayList<Price> mPrices;
	// 数据相关
	private Technician mTechnician; // 保存显示的互联网人对象
	/**
	 * Id used in the profile URL, the share call and the comment list. It is saved in
	 * onSaveInstanceState, and a child screen's result can replace it.
	 */
	private String technicianId; // 保存互联网的ID
	private DisplayImageOptions options; // 配置相关:图片显示
	private int screenWidth;
	/**
	 * Pattern "####0.##" drops trailing zeros, so 12.50 prints as "12.5" and 30.00 as "30".
	 */
	private DecimalFormat df;

	/**
	 * Tracks whether the description currently shows TEXT_DETAILS_MAX_LINES (true) or the
	 * collapsed limit (false).
	 */
	private boolean isOpenSpinner; // 是否被展开
	/**
	 * Set once in onCreate from whether any app resolves a dial intent; myCall reads it.
	 */
	private boolean canCall;
	/**
	 * Never assigned here, so it stays false. The status-bar branches therefore run only on API 23
	 * and above.
	 */
	private boolean statusbarTxtDark;// 修改状态栏中的字体颜色
	private boolean titleStatus;

	// 技师列表相关
	private int technicianIndex;// 点击进入的互联网人的序号
	private boolean isShowMenu; // 是否显示菜单
	private boolean isFromTechCard;// 是否从技师卡片进入
	private boolean isFromService; // 是否从服务详情中进入
	/**
	 * When true, onCreate opens the card screen straight away and defers the profile load until it
	 * returns.
	 */
	private boolean isDirectToCard;// 直接进入到技师卡片页
	/**
	 * Shared list held by the application object. It is reloaded from there when the card screen
	 * returns, and favourites are written into its entries.
	 */
	private ArrayList<Technician> technicianList;// 技术人员列表
	private View statusbarLayout;
	/**
	 * Next bookable time formatted as "yyyy-MM-dd HH:mm:00.000", passed on to the time picker and
	 * price details.
	 */
	private String appointTime;

	private PullPushLayout mScrollView;
	/**
	 * When non-null, loadServiceInfo fetches the service to refresh the two booking fields below.
	 */
	private String serviceId;
	/**
	 * Value 1 enables the extra badge on price rows whose price reaches appointmentMinBill.
	 */
	private int supportAppointment = 0;
	private double appointmentMinBill = 0;

	/**
	 * Fetches the service record and copies supportAppointment and appointmentMinBill out of its
	 * "data" object. Price rows built after this returns use the new values. A failed request
	 * leaves the intent or saved values in place.
	 */
	private void loadServiceInfo() {
		ServiceManager.getInstance(this).loadServiceInfo(serviceId, null, false, false, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject json) {
				JSONObject object = json.optJSONObject("data");
				if (object != null) {
					Gson gson = new Gson();
					Service1 service = gson.fromJson(object.toString(), Service1.class);
					supportAppointment = service.getSupportAppointment();
					appointmentMinBill = service.getAppointmentMinBill();
				}
			}

			@Override
			public void onFail(String result) {

			}

		});
	}

	/**
	 * Keeps the similarity badge positioned under the photo as the header collapses or stretches,
	 * and maps slide progress to title-bar opacity.
	 */
	private void scrollViewSet() {
		mScrollView.setOnTouchEventMoveListenre(new PullPushLayout.OnTouchEventMoveListenre() {

			@Override
			public void onSlideUp(int headHeight, int maxConverX) {
				// Worked example, screenWidth 1080 and maxConverX 800: w = 432, then 432 + (800 -
				// 432) / 2 = 616, plus 78dp converted to pixels becomes the badge's top margin.
				int w = (int) (screenWidth * 0.4);
				int btnMarginTop = w + (int) ((maxConverX - w) / 2f);
				btnMarginTop = btnMarginTop + DisplayUtil.dip2px(TechnicianInfoActivity.this, 78);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvSimilarity.getLayoutParams();
				lp.setMargins(0, btnMarginTop, 0, 0);
				tvSimilarity.setLayoutParams(lp);

			}

			@Override
			public void onSlideDwon(int headHeight, int maxConverX) {

				int w = (int) (screenWidth * 0.4);
				int btnMarginTop = w + (int) ((maxConverX - w) / 2f);
				btnMarginTop = btnMarginTop + DisplayUtil.dip2px(TechnicianInfoActivity.this, 78);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvSimilarity.getLayoutParams();
				lp.setMargins(0, btnMarginTop, 0, 0);
				tvSimilarity.setLayoutParams(lp);

			}

			@Override
			public void onSlide(int progress) {
				// Progress is doubled, so the bar reaches full opacity at half the slide range.
				setAlphaA(progress * 2);
			}

		});

		// Starts fully transparent, with the light icons at full alpha and the light status-bar
		// setting.
		setAlphaA(0);
	}

	@SuppressLint("NewApi")
	private int alpht;// 记录透明点
	private Drawable bgNavBarDrawable;

	/**
	 * Fades the title bar and crossfades two icon sets. Example, progress 200: alpht 200 gives the
	 * title an alpha of about 0.78. rates = 200 / 255 × 2 ≈ 1.57 > 1, so the dark back/share icons
	 * show at about 0.57 alpha and the dark status-bar setting is used. At progress 60, rates ≈
	 * 0.47, so the light icons show at about 0.53. The icons reach zero alpha at progress 127.5,
	 * where the sets swap.
	 */
	private void setAlphaA(int progress) {
		try {
			alpht = progress;
			// 渐变
			if (alpht > 250) {
				alpht = 255;
			}
			if (bgNavBarDrawable != null) {
				bgNavBarDrawable.setAlpha(alpht);
			}
			tvTitle.setAlpha(alpht / 255f);
			// Uses the unclamped progress, so values over 255 push rates above 2 and the icon
			// alpha past 1.
			float rates = (progress / 255f) * 2;
			float a1 = 1 - rates;
			float a2 = rates - 1;

			if (rates > 1) {
				ivBack.setImageResource(R.mipmap.btn_left_back_2);
				ivShare.setImageResource(R.mipmap.img_tech_share_1);
				ivBack.setAlpha(a2);
				ivShare.setAlpha(a2);
				setStatusbarStatus(true, R.color.translucent);
			} else {
				ivBack.setImageResource(R.mipmap.img_tech_back_2);
				ivShare.setImageResource(R.mipmap.img_tech_share_2);
				ivBack.setAlpha(a1);
				ivShare.setAlpha(a1);
				setStatusbarStatus(false, R.color.translucent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加载互联网人详情
	 */
	private void loadTechnicianDetails() {
		// With a community the URL is ".../technician/{id}/by_buyer?lng=…&lat=…&userId=…". Without
		// one, userId opens the query with "?".
		StringBuilder sb = new StringBuilder();
		sb.append(DaowayApplication.BASE_URL);
		sb.append("/daoway/rest/technician/");
		sb.append(technicianId);
		sb.append("/by_buyer");
		Community c = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
		if (c != null) {
			sb.append("?lng=");
			sb.append(c.getLot());
			sb.append("&lat=");
			sb.append(c.getLat());
		}
		User user = UserManager.getInstance(this).getUser();
		if (user != null) {
			sb.append(c != null ? "&userId=" : "?userId=");
			sb.append(user.getUserId());
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadTechnicianDetails";
		task.mId = "loadTechnicianDetails";
		// Same cookie mode as the favourite request, but no cookiePath is given here.
		task.cookieStatus = 2;
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject json) {
				// A response without "data" leaves the previous mTechnician and view untouched;
				// only the dialog is closed.
				JSONObject object = json.optJSONObject("data");
				if (object != null) {
					Gson gson = new Gson();
					mTechnician = gson.fromJson(object.toString(), Technician.class);
					refreshView();
				}
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}

			@Override
			public void onFail(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				MyToast.showToast(TechnicianInfoActivity.this, result);
			}

		});
	}

	/**
	 * Fills every profile view from mTechnician. It can run again when the card screen picks
	 * another technician, so each block resets its own views rather than relying on their earlier
	 * state.
	 */
	protected void refreshView() {
		if (mTechnician == null) {
			return;
		}

		ImageLoader.getInstance().displayImage(mTechnician.getHeadPhoto(), ivHead, options);
		// The photo URL is kept as the view tag.
		ivHead.setTag(mTechnician.getHeadPhoto());
		String name = mTechnician.getName();

		String sex = mTechnician.getSex();
		// Only the value "女" switches the two headings to the feminine pronoun. Other values leave
		// the layout's text.
		if (!TextUtils.isEmpty(sex) && "女".equals(sex)) {
			tvCommentTitle.setText("对她的评价");
			tvServiceItem.setText("她服务的项目");
		}
		ivFavorite.setSelected(mTechnician.isFavorite());
		tvName.setText(name);
		String age = mTechnician.getAge();// 年龄
		// The server can send the literal text "null", which is treated like empty.
		if (!TextUtils.isEmpty(age) && !"null".equals(age)) {
			tvAge.setText(String.format("%s岁", age));
		} else {
			tvAge.setText("");
		}
		// A score of 80 shows "人脸对比80%相似"; zero or negative hides the badge.
		int score = mTechnician.getPhotoVerifyScore();
		if (score > 0) {
			tvSimilarity.setVisibility(View.VISIBLE);
			tvSimilarity.setText(String.format(Locale.CHINA, "人脸对比%d%%相似", score));
		} else {
			tvSimilarity.setVisibility(View.GONE);
		}

		boolean hasVerify = false;
		// Today's availability wins over tomorrow's. If neither is set, the label is hidden.
		if (mTechnician.isTodayIdle()) {
			tvAppointTime.setVisibility(View.VISIBLE);
			tvAppointTime.setText("今日可约");
		} else if (mTechnician.isTomorrowCanAppointment()) {
			tvAppointTime.setVisibility(View.VISIBLE);
			tvAppointTime.setText("明日可约");
		} else {
			tvAppointTime.setVisibility(View.GONE);
		}

		rzTagsLayout.removeAllViews();
		// Verified identity alone adds a tag but does not set hasVerify. A row holding only that
		// tag stays hidden by the check below.
		hasVerify = false;
		if (mTechnician.getIdCardStatus() == 1) {
			rzTagsLayout.addView(createRZItem("实名认证"));

		}
		if (mTechnician.getHealthVerify() == 1) {
			rzTagsLayout.addView(createRZItem("健康证"));
			hasVerify = true;
		}
		String QualifyVerify = mTechnician.getQualifyVerify();// 资质认证
		if (!TextUtils.isEmpty(QualifyVerify)) {
			rzTagsLayout.addView(createRZItem(QualifyVerify));
			hasVerify = true;
		}
		if (rzTagsLayout.getChildCount() > 0 && hasVerify) {
			rzTagsLayout.setVisibility(View.VISIBLE);
		} else {
			rzTagsLayout.setVisibility(View.GONE);
		}

		String distance = mTechnician.getDistanceView();
		if (!TextUtils.isEmpty(distance) && !"null".equals(distance)) {
			tvDistance.setVisibility(View.VISIBLE);
			tvDistance.setText(String.format("%skm", distance));
		} else {
			tvDistance.setVisibility(View.GONE);
		}

		String description = mTechnician.getDescription();// 描述

		// The limit is raised to 500 first, so the delayed task below measures the full line count
		// before collapsing.
		if (description != null && !"null".equals(description)) {
			tvDesc.setText(description.trim());
			tvDesc.setMaxLines(500);
			tvDesc.invalidate();

		} else {
			tvDesc.setVisibility(View.GONE);
			descSpinner.setVisibility(View.GONE);
		}

		// 获取最早可约时间
		SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
		// getNextAppointTime is used as epoch milliseconds. Seconds in the formatted string are
		// forced to "00".
		Date date = new Date(mTechnician.getNextAppointTime());
		String time = sim.format(date);
		appointTime = time;
		ReservationTimeUtil time1 = new ReservationTimeUtil();
		// An empty result hides the whole earliest-time row.
		String nextTime = time1.getNextTime(mTechnician.getNextAppointTime());
		if (TextUtils.isEmpty(nextTime)) {
			tvZjkyTime.setVisibility(View.GONE);
		} else {
			tvZjkyTime.setVisibility(View.VISIBLE);
			tvEarliestTime.setText(nextTime);
		}

		// Line count is only known after layout, so the check waits 100 ms. A text of 5 lines
		// collapses to 3 and shows the spinner; 2 lines stays at 2 with no spinner.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tvDesc.getLineCount() > TEXT_DETAILS_MIN_LINES) {
					descSpinner.setVisibility(View.VISIBLE);
					tvDesc.setMaxLines(TEXT_DETAILS_MIN_LINES);
					isOpenSpinner = false;
				} else {
					tvDesc.setMaxLines(tvDesc.getLineCount());
					descSpinner.setVisibility(View.GONE);
				}
			}

		}, 100);

		tvShopName.setText(mTechnician.getServiceName());
		tvShopName.setVisibility(View.VISIBLE);

		Comment lastComment = mTechnician.getLastComments(); // 评论
		commentItemView.removeAllViews();
		if (lastComment != null) {
			// A rate of 0.956 becomes 95.6, which truncates to 95 and shows "共12条 好评95%" when
			// there are 12 comments. A zero rate or zero count drops the percentage.
			double rates = mTechnician.getPositiveCommentRate() * 100;
			int ping = (int) rates;
			if (ping == 0 || mTechnician.getCommentsCount() == 0) {
				tvCommentCount.setText(String.format(Locale.CHINA, "共%d条", mTechnician.getCommentsCount()));
			} else {
				tvCommentCount.setText(String.format(Locale.CHINA, "共%d条 好评%d%%", mTechnician.getCommentsCount(), ping));
			}
			ArrayList<Comment> comments = new ArrayList<Comment>();
			comments.add(lastComment);
			// The adapter is used only to build one row view for the latest comment, which is
			// added directly into the layout.
			CommentAdapter adapter = new CommentAdapter(this, comments, 3, null);
			View view = adapter.getView(0, null, null);
			commentItemView.addView(view);
			commentView.setVisibility(View.VISIBLE);
		} else {
			commentView.setVisibility(View.GONE);
		}

		mPrices = mTechnician.getPrices();// 加载服务中项目的基本信息
		// onCreate already sets an adapter, so normally only the notify branch runs, rereading the
		// new mPrices.
		if (mAdapter == null) {
			mAdapter = new MyBaseAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one certification tag: grey 12sp text with a check-mark icon on its left and a 12dp
	 * right gap.
	 */
	private View createRZItem(String text) {
		TextView tvRZItem = new TextView(this);
		tvRZItem.setText(text);
		tvRZItem.setTextColor(0xff898989);
		tvRZItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		Drawable drawable1 = ContextCompat.getDrawable(this, R.mipmap.img_tech_info_rz_gou);
		if (drawable1 != null) {
			// Compound drawables need explicit bounds; without this the icon would draw with empty
			// bounds.
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
		}

		tvRZItem.setCompoundDrawables(drawable1, null, null, null);
		tvRZItem.setCompoundDrawablePadding(DisplayUtil.dip2px(this, 2));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = DisplayUtil.dip2px(this, 12);
		tvRZItem.setLayoutParams(lp);
		tvRZItem.setGravity(Gravity.CENTER_VERTICAL);
		return tvRZItem;
	}

	/**
	 * Metres to text. 850 gives "850m". 1234 gives 1.234, formatted "###0.0#" as "1.23km". 2000
	 * gives "2.0km", because one decimal is always kept.
	 */
	private String getDistance(double mine) {
		DecimalFormat df = new DecimalFormat("###0.0#");
		String distance = "";
		if (mine < 1000) {
			distance = String.format(Locale.CHINA, "%dm", (int) mine);
		} else {
			distance = String.format(Locale.CHINA, "%skm", df.format(mine / 1000f));
		}
		return distance;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The zero check makes the list height computed only once; setListViewHeight sets the
		// value non-zero.
		if (viewPagerMinHeight == 0) {
			setListViewHeight();
		}
	}

	private DisplayImageOptions pricesOptions;

	/**
	 * Sizes the price list to the root height minus 88dp of top chrome and, on API 23+, the status
	 * bar. Until the root is measured it retries every 100 ms. Example: root 1920 px, 88dp = 264
	 * px, status bar 72 px gives a list height of 1584.
	 */
	private void setListViewHeight() {
		int height1 = rootLayout.getMeasuredHeight();
		if (height1 == 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setListViewHeight();
				}
			}, 100);
		} else {
			int statusBarHeight = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (statusbarTxtDark || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The stored height is tried first, with a direct query used when it is zero.
					statusBarHeight = DaowayApplication.getStatusHeight();
					if (statusBarHeight == 0) {
						statusBarHeight = Util.getStatusBarHeight(this);
					}
				}
			}
			viewPagerMinHeight = height1 - DisplayUtil.dip2px(this, 88) - statusBarHeight;
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.height = viewPagerMinHeight;
			mListView.setLayoutParams(params);
		}
	}

	/**
	 * 动画
	 * 
	 * @param view
	 * @param starRotate
	 * @param toRotate
	 */
	private void startAnim(View view, float starRotate, float toRotate) {
		// Pivot at the view's centre. FillAfter keeps the final angle after the 200 ms run ends.
		RotateAnimation rotate = new RotateAnimation(starRotate, toRotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(200);
		rotate.setFillAfter(true);
		view.startAnimation(rotate);
	}

	@Override
	protected void myOnClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.technician_info_btn_back:
			finish();
			break;
		case R.id.technician_info_btn_favorite:
			if (mTechnician == null) {
				break;
			}
			// The request asks for the opposite of the icon's current selected state. The icon
			// changes only after the server confirms.
			requestFavoritesTechnician(!ivFavorite.isSelected());
			break;
		case R.id.technician_info_description_spinner:
		case R.id.technician_info_tv_desc:
			// Shares one toggle between the text and the spinner view.
			if (isOpenSpinner) {
				tvDesc.setMaxLines(TEXT_DETAILS_MIN_LINES);
			} else {
				tvDesc.setMaxLines(TEXT_DETAILS_MAX_LINES);
			}
			isOpenSpinner = !isOpenSpinner;
			break;
		case R.id.technician_info_btn_open_shop:
			// When opened from the service page, going back returns to it instead of stacking
			// another copy.
			if (isFromService) {
				finish();
			} else {
				if (mTechnician == null) {
					break;
				}
				i = new Intent();
				i.setClass(this, ServiceDetailsActivity.class);
				i.putExtra("service_id", mTechnician.getServiceId());
				startActivity(i);
			}

			break;
		case R.id.technician_info_text_time_layout:
			loadServiceTime();
			break;
		case R.id.technician_info_btn_share:
			if (mTechnician == null) {
				break;
			}

			String name = mTechnician.getName();// 姓名
			StringBuffer nameSb = new StringBuffer();
			// Share title is the name followed by two fixed suffixes.
			nameSb.append(name).append("的个人主页");
			nameSb.append(" - ").append("在线直约上门服务");
			name = nameSb.toString();
			String headPhoto = mTechnician.getHeadPhoto();// 头像
			UMImage image = null;
			// A missing photo, including the text "null", falls back to the bundled default head
			// image.
			if (TextUtils.isEmpty(headPhoto) || TextUtils.equals("null", headPhoto)) {
				image = new UMImage(this, R.mipmap.icon_head_comment);
			} else {
				image = new UMImage(this, headPhoto);
			}

			// Hands the title, image, technician id and distance text to ShareManager.
			ShareManager.getInstance().shareToWeixinMin(this, name, image, technicianId, mTechnician.getDistanceView());
			break;
		case R.id.technician_info_comment_btn_layout:
		// Tapping the comment header or the inline comment both open the full comment list for
		// this technician.
		case R.id.technician_info_comment_item_layout:
			i = new Intent(this, CommentListActivity.class);
			i.putExtra("technicianId", technicianId);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return TechnicianInfoActivity.class.getSimpleName();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs.
		isModifyStutusbar = false;
		super.onCreate(savedInstanceState); // 初始化
		setStatusbarStatus(false, R.color.translucent);
		setContentView(R.layout.activity_technician_info); // 加载资源
		// Only technicianId, supportAppointment and appointmentMinBill survive recreation.
		// serviceId and the entry flags are read from the intent only on first creation.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			technicianId = intent.getStringExtra("technicianId");
			technicianIndex = intent.getIntExtra("position", 0);
			isShowMenu = intent.getBooleanExtra("isShowMenu", false);
			isFromTechCard = intent.getBooleanExtra("isFromTechCard", false);
			isFromService = intent.getBooleanExtra("fromService", false);
			isDirectToCard = intent.getBooleanExtra("isDirectToCard", false);
			serviceId = intent.getStringExtra("serviceId");
			supportAppointment = intent.getIntExtra("supportAppointment", 0);
			appointmentMinBill = intent.getDoubleExtra("appointmentMinBill", 0.0);
		} else {
			technicianId = savedInstanceState.getString("technicianId");
			supportAppointment = savedInstanceState.getInt("supportAppointment");
			appointmentMinBill = savedInstanceState.getDouble("appointmentMinBill");
		}

		// Without an id nothing can load, so the splash screen is opened and setup stops.
		// mListView then stays null, which onDestroy checks before unregistering.
		if (TextUtils.isEmpty(technicianId)) {
			openSplash();
			return;
		}

		screenWidth = Util.getScreenWidth(this);

		technicianList = ((DaowayApplication) getApplication()).getTechnicianList();
		mProgressDialog = new MyProgressBarDialog(this);
		df = new DecimalFormat("####0.##");
		// 头像图片显示配置
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Head photos use the default head image for loading, empty URLs and failures. They are
		// cached on disk only.
		builder.showImageOnLoading(R.mipmap.icon_head_comment).showImageForEmptyUri(R.mipmap.icon_head_comment)
				.showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(false).cacheOnDisk(true).considerExifParams(true);
		options = builder.build();
		// Price images get their own placeholder and 3dp rounded corners.
		pricesOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
				.showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(false).cacheOnDisk(true)
				.considerExifParams(true).displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3))).build();

		rootLayout = findViewById(R.id.technician_info_root_layout);
		ivBack = (ImageView) findViewById(R.id.technician_info_btn_back);
		ivShare = (ImageView) findViewById(R.id.technician_info_btn_share);
		ivFavorite = (ImageView) findViewById(R.id.technician_info_btn_favorite);
		tvTitle = (TextView) findViewById(R.id.technician_info_tv_title);
		tvDistance = (TextView) findViewById(R.id.technician_info_text_distance);

		View fakeStatusbar = findViewById(R.id.technician_info_layout_statusbar);
		fakeStatusbar.setOnClickListener(this);
		// The bar's background drawable is kept so setAlphaA can fade it.
		bgNavBarDrawable = fakeStatusbar.getBackground();

		ivHead = (ImageView) findViewById(R.id.technician_info_img_head);
		ViewGroup.LayoutParams lps = ivHead.getLayoutParams();
		// Makes the photo area square, as tall as the screen is wide.
		lps.height = screenWidth;
		tvSimilarity = (TextView) findViewById(R.id.technician_info_tv_photo_similarity);
		tvName = (TextView) findViewById(R.id.technician_info_tv_name);
		tvAge = (TextView) findViewById(R.id.technician_info_tv_age);
		tvAppointTime = (TextView) findViewById(R.id.technician_info_tv_next_appoint_time);
		rzTagsLayout = (LinearLayout) findViewById(R.id.technician_info_rz_tags_layout);
		tvShopName = (TextView) findViewById(R.id.technician_info_btn_open_shop);
		tvDesc = (TextView) findViewById(R.id.technician_info_tv_desc);
		descSpinner = findViewById(R.id.technician_info_description_spinner);
		tvDesc.setOnClickListener(this);
		descSpinner.setOnClickListener(this);
		tvShopName.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivFavorite.setOnClickListener(this);

		tvCommentTitle = (TextView) findViewById(R.id.technician_info_comment_title);
		commentView = findViewById(R.id.technician_info_comment_layout);
		tvCommentCount = (TextView) findViewById(R.id.technician_info_comment_tv_count);
		commentItemView = (LinearLayout) findViewById(R.id.technician_info_comment_item_layout);
		findViewById(R.id.technician_info_comment_btn_layout).setOnClickListener(this);
		commentItemView.setOnClickListener(this);
		tvEarliestTime = (TextView) findViewById(R.id.technician_info_text_earliest_time);
		tvZjkyTime = (TextView) findViewById(R.id.technician_info_text_zjky);
		findViewById(R.id.technician_info_text_time_layout).setOnClickListener(this);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvSimilarity.getLayoutParams();
		// Places the similarity badge 30dp above the bottom edge of the square photo, before any
		// scrolling adjusts it.
		lp.setMargins(0, screenWidth - DisplayUtil.dip2px(this, 30), 0, 0);
		tvSimilarity.setLayoutParams(lp);

		mScrollView = (PullPushLayout) findViewById(R.id.technician_info_scrollview);
		tvServiceItem = (TextView) findViewById(R.id.technician_info_service_item_title);
		View stickyView = findViewById(R.id.technician_info_service_item_title_layout);
		mScrollView.addStickyView(stickyView);
		mScrollView.setAllowPullUp(false);
		// When the sticky header shows its shadow, the bar is forced fully opaque. The inner list
		// may scroll only in that state, which hands scrolling from the outer layout to the list.
		mScrollView.setOnShowShadowDrawable(showShadow -> {
			if (showShadow) {
				if (alpht != 255) {
					setAlphaA(255);
				}
			}
			if (mListView != null) {
				mListView.setAllowListViewScroll(showShadow);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The extra status-bar background is shown and sized only on API 23+, since
			// statusbarTxtDark stays false.
			if (statusbarTxtDark || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				findViewById(R.id.rl_top);
				statusbarLayout = findViewById(R.id.technician_info_mystatusbar_bg);
				statusbarLayout.setVisibility(View.VISIBLE);

				int statusBarHeight = DaowayApplication.getStatusHeight();
				if (statusBarHeight == 0) {
					statusBarHeight = Util.getStatusBarHeight(this);
				}
				// A zero height leaves the layout's own height.
				if (statusBarHeight != 0) {
					ViewGroup.LayoutParams statusBarParams = statusbarLayout.getLayoutParams();
					int statusBarHeightPx = statusBarHeight;
					statusBarParams.height = statusBarHeightPx;
				}
			}
		}
		mListView = (RefreshListView) findViewById(R.id.technician_info_listview);
		mListView.initFooterView();

		mAdapter = new MyBaseAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Pull-to-refresh is off and the footer is marked finished, since all prices come in one
		// profile response.
		mListView.setAllowRefresh(false);
		mListView.onLoadFinish(false);
		mListView.setParentScrollView(mScrollView);
		// Checks only whether any app handles a dial intent, so myCall can warn instead of
		// failing.
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456"));
		canCall = dialIntent.resolveActivity(getPackageManager()) != null;
		scrollViewSet();
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, new IntentFilter("com.android.daojia.bc.REFRESH_TECH_FAVORITE"));
		if (isDirectToCard) {
			// Cleared so the card screen is not opened a second time.
			isDirectToCard = false;
			Intent i = new Intent(this, TechInfoCardActivity.class);
			i.putExtra("position", technicianIndex);
			i.putExtra("isShowMenu", isShowMenu);
			// Request code 12 is handled in onActivityResult, which loads the chosen technician.
			startActivityForResult(i, 12);
		} else {
			if (serviceId != null) {
				loadServiceInfo();
			}
			loadTechnicianDetails();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the last opacity, because icon images and status-bar styling may have been
		// reset while the page was hidden.
		setAlphaA(alpht);
		// Resets the status-bar style one second after resuming, overriding whatever setAlphaA
		// chose.
		new Handler().postDelayed(() -> setStatusbarStatus(false, R.color.translucent), 1000);
	}

	/**
	 * Adds or removes this technician from favourites. With no user, a local login is tried first
	 * and the call repeats on success. If that fails, the third-party login screen opens and
	 * nothing is sent.
	 */
	private void requestFavoritesTechnician(boolean isFavorites) {
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {

				@Override
				public void onSuccess(User user) {
					requestFavoritesTechnician(isFavorites);
				}

				@Override
				public void onFail(String result) {
					Intent i = new Intent(TechnicianInfoActivity.this, ThirdpartyLoginActivity.class);
					startActivity(i);
				}
			});
			return;
		}
		mProgressDialog.show();
		StringBuilder sb = new StringBuilder();
		sb.append(DaowayApplication.BASE_URL);
		sb.append("/daoway/rest/favorites/technician/");
		sb.append(user.getUserId());
		if (isFavorites) {
			sb.append("/add?");
		} else {
			sb.append("/del?");
		}
		// techId carries the dwid, while technicianId below carries a separate id. The success
		// path matches on the latter.
		sb.append("techId=").append(mTechnician.getDwid());
		Community c = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
		if (c != null) {
			sb.append("&lat=").append(c.getLat());
			sb.append("&lot=").append(c.getLot());
		}

		sb.append("&technicianId=").append(mTechnician.getTechnicianId());

		String phone = mTechnician.getPhone();
		if (!TextUtils.isEmpty(phone)) {
			sb.append("&phone=").append(phone);
		}
		String serviceId = mTechnician.getServiceId();
		if (!TextUtils.isEmpty(serviceId)) {
			sb.append("&serviceId=").append(serviceId);
		}

		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "requestFavoritesTechnician";
		// The id includes the dwid, giving each technician its own task id.
		task.mId = "requestFavoritesTechnician" + mTechnician.getDwid();
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject json) {
				if (mTechnician != null) {
					// Uses the requested state rather than anything from the response body.
					refreshFavoriteStatus(mTechnician.getTechnicianId(), isFavorites);
				}
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}

			@Override
			public void onFail(String result) {
				// Failure only reports the message; the icon keeps its state because it was never
				// changed.
				MyToast.showDialog(TechnicianInfoActivity.this, result);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}

		});
	}

	/**
	 * Builds price rows from mPrices. Each getView inflates a new row, so every label starts from
	 * its layout default.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPrices == null ? 0 : mPrices.size();
		}

		@Override
		public Object getItem(int position) {
			return mPrices == null ? null : mPrices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 为每个表项设置属性
		 */

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so row views are not recycled.
			View v = View.inflate(TechnicianInfoActivity.this, R.layout.tech_details_price_item, null); // 设置资源
			MyImageView ivSubItem = (MyImageView) v.findViewById(R.id.service_sub_item_image);
			TextView tvSubName = (TextView) v.findViewById(R.id.service_sub_item_name);
			TextView tvSubItemDdfw = (TextView) v.findViewById(R.id.service_sub_item_ddfw);
			TextView tvSubDescribe = (TextView) v.findViewById(R.id.service_sub_item_describe);
			TextView tvSubItemPrice = (TextView) v.findViewById(R.id.service_sub_item_text_price);
			TextView tvSubItemOldPrice = (TextView) v.findViewById(R.id.service_sub_item_text_price_old);
			TextView tvSubItemFirstReduce = (TextView) v.findViewById(R.id.service_sub_item_text_first_reduce);
			TextView tvSubTotalReduce = (TextView) v.findViewById(R.id.service_sub_item_text_total_reduce);
			View tvSubXYHF= v.findViewById(R.id.service_sub_item_service_iv_xyhf);
			TextView tvSubItemPriceUnit = (TextView) v.findViewById(R.id.item_service_text_price_unit_item);
			TextView tvSales = (TextView) v.findViewById(R.id.service_sub_item_text_sales);
			tvSubItemOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);// 中划线

			Price subItem = mPrices.get(position);
			tvSubName.setText(subItem.getName());
			// Prices under 0.01 count as free and hide the unit.
			if (subItem.getPrice() < 0.01) {
				tvSubItemPrice.setText("免费");
				tvSubItemPriceUnit.setVisibility(View.GONE);
			} else {
				tvSubItemPriceUnit.setVisibility(View.VISIBLE);
				String priceTxt = df.format(subItem.getPrice());
				// A unit equal to the text "null" falls back to "起".
				if ("null".equals(subItem.getPriceUnit())) {
					tvSubItemPrice.setText(priceTxt);
					tvSubItemPriceUnit.setText("起");
				} else {
					tvSubItemPrice.setText(priceTxt);
					tvSubItemPriceUnit.setText(subItem.getPriceUnit());
				}
			}

			int salesSum = subItem.getSalesNum();
			if (salesSum == 0) {
				tvSales.setText("");
			} else {
				tvSales.setText(String.format("已售%d", salesSum));
			}

			String priceType = subItem.getPriceTypeView();
			if (!TextUtils.isEmpty(priceType) && !"null".equals(priceType)) {
				tvSubItemDdfw.setVisibility(View.VISIBLE);
				tvSubItemDdfw.setText(priceType);
			} else {
				tvSubItemDdfw.setVisibility(View.GONE);
			}
			boolean isShowLabel=false;
			// Example, appointmentMinBill 100: a 120 item shows the badge and skips the promotion
			// labels; an 80 item hides it and shows promotions.
			if (supportAppointment == 1) {
				if (ArithTool.sub(subItem.getPrice(),appointmentMinBill)>=0){
					isShowLabel=true;
					tvSubXYHF.setVisibility(View.VISIBLE);
				}else {
					tvSubXYHF.setVisibility(View.GONE);
				}
			} else {
				tvSubXYHF.setVisibility(View.GONE);
			}
			if (!isShowLabel){
				List<TotalReduceEntity> totalReduces = subItem.getTotalPromotions();
				// Non-empty lists are required because getReduceEntity returns null for an empty
				// list.
				if (totalReduces != null && totalReduces.size() > 0) {
					TotalReduceEntity r = getReduceEntity(subItem, totalReduces);
					tvSubTotalReduce.setVisibility(View.VISIBLE);
					tvSubTotalReduce.setText(String.format("满%s减%s", df.format(r.getTotal()), df.format(r.getReduce())));
				} else {
					tvSubTotalReduce.setVisibility(View.GONE);
				}

				List<TotalReduceEntity> firstReduces = subItem.getFirstPromotions();
				if (firstReduces != null && firstReduces.size() > 0) {
					tvSubItemFirstReduce.setVisibility(View.VISIBLE);
					TotalReduceEntity r = getReduceEntity(subItem, firstReduces);
					// Example, price 100. A tier (150, 20) has total over both reduce and price,
					// giving "首单满150减20". A tier (0, 10) gives "首单立减10".
					if (ArithTool.sub(r.getTotal(), r.getReduce()) > 0 && ArithTool.sub(r.getTotal(), subItem.getPrice()) > 0) {
						tvSubItemFirstReduce.setText(String.format("首单满%s减%s", df.format(r.getTotal()), df.format(r.getReduce())));
					} else {
						tvSubItemFirstReduce.setText(String.format("首单立减%s", df.format(r.getReduce())));
					}

				} else {
					tvSubItemFirstReduce.setVisibility(View.GONE);
				}
			}

			// The struck-through old price is styled but always hidden.
			tvSubItemOldPrice.setVisibility(View.GONE);

			String des = subItem.getDescription();
			if (des == null || "null".equals(des)) {
				des = "";
			}
			tvSubDescribe.setText(des.trim());
			String url = subItem.getPicUrl();
			ImageLoader.getInstance().displayImage(url, ivSubItem, pricesOptions);
			return v;
		}
	}

	/**
	 * List height from setListViewHeight; zero means not yet computed.
	 */
	private int viewPagerMinHeight = 0;

	/**
	 * 选择服务时间
	 */
	private void loadServiceTime() {
		// Nothing opens before the profile has loaded.
		if (mTechnician == null) {
			return;
		}
		Intent i = new Intent(this, SelectBuyTimeActivity.class);
		String request = getTechnicianRequestData();
		if (!TextUtils.isEmpty(request)) {
			i.putExtra("technician_request_data", request);
		}
		i.putExtra("technician_id", mTechnician.getTechnicianId());
		i.putExtra("service_id", mTechnician.getServiceId());
		i.putExtra("appointTime", appointTime);
		// Request code 1. The chosen time returns to onActivityResult.
		startActivityForResult(i, 1); // 返回选择的服务时间
	}

	/**
	 * Builds extra query parameters for the time picker, each starting with "&": default address,
	 * dwid, the first price id and its quantity. Any exception while building returns null and the
	 * caller then omits the extra.
	 */
	private String getTechnicianRequestData() {
		try {
			ArrayList<Price> prices = mTechnician.getPrices(); // 保存购买的项目ID
			int count = 0;
			String priceId = null;
			if (prices != null && prices.size() > 0) {
				priceId = prices.get(0).getId();
				try {
					// A non-numeric minimum leaves count at 0, which becomes quantity 1 below. "2"
					// gives quantity 2.
					count = Integer.parseInt(prices.get(0).getMinBuyNum()); // 购买个数
				} catch (Exception e) {
				}
			}

			StringBuilder sb = new StringBuilder();
			// 默认地址
			Address ad = CommunityManager.getInstance(this).getDefaultAddress();
			// City, coordinates, street and door number are added only when the address has a
			// city. Text values are URL-encoded as UTF-8.
			if (!TextUtils.isEmpty(ad.getCity())) {
				sb.append("&manualCity=").append(URLEncoder.encode(ad.getCity(), "UTF-8"));
				sb.append("&lot=").append(ad.getLot());
				sb.append("&lat=").append(ad.getLat());
				if (ad.getName() != null) {
					sb.append("&street=").append(URLEncoder.encode(ad.getName(), "UTF-8"));
				}
				if (ad.getDoorNum() != null) {
					sb.append("&house=").append(URLEncoder.encode(ad.getDoorNum(), "UTF-8"));
				}
			}

			if (mTechnician != null) {
				if (!TextUtils.isEmpty(mTechnician.getDwid())) {
					sb.append("&techId=").append(mTechnician.getDwid());
				}
			}
			if (priceId != null) {
				sb.append("&priceId=").append(priceId);
			}

			count = count == 0 ? 1 : count;
			sb.append("&quantity=").append(count);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the dialler for the technician's phone. An empty phone does nothing, and a device
	 * without a dialler shows a toast.
	 */
	private void myCall() {
		String phone = mTechnician.getPhone();
		if (TextUtils.isEmpty(phone)) {
			return;
		}
		if (canCall) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			MyToast.showToast(this, "无法调用拨号界面");
		}
	}

	/**
	 * Chooses the tier to display. Tiers the price already reaches (total ≤ price) are preferred:
	 * the biggest reduce wins, then the smaller total. If none is reached, the smallest total
	 * wins, then the bigger reduce. Example, price 100 with tiers (50, 5), (100, 12), (200, 30):
	 * (100, 12). At price 40 the result is (50, 5).
	 */
	private TotalReduceEntity getReduceEntity(Price mIntent, List<TotalReduceEntity> fullReduce) {
		TotalReduceEntity appReduceEntity = null;
		TotalReduceEntity unAppReduceEntity = null;
		for (TotalReduceEntity r : fullReduce) {
			if (r.getTotal() <= mIntent.getPrice()) {
				if (appReduceEntity == null) {
					appReduceEntity = r;
				} else {
					if (appReduceEntity.getReduce() < r.getReduce()) {
						appReduceEntity = r;
					} else if (appReduceEntity.getReduce() == r.getReduce()) {
						if (appReduceEntity.getTotal() > r.getTotal()) {
							appReduceEntity = r;
						}
					}
				}
			} else {
				if (unAppReduceEntity == null) {
					unAppReduceEntity = r;
				} else {
					if (unAppReduceEntity.getTotal() > r.getTotal()) {
						unAppReduceEntity = r;
					} else if (unAppReduceEntity.getTotal() == r.getTotal()) {
						if (unAppReduceEntity.getReduce() < r.getReduce()) {
							unAppReduceEntity = r;
						}
					}
				}
			}
		}

		// Returns null only for an empty list.
		return appReduceEntity == null ? unAppReduceEntity : appReduceEntity;
	}

	private boolean isPreview;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ServicePriceDetailsActivity.class); // 跳转至价格详情中
		// id equals the adapter position, because getItemId returns it.
		intent.putExtra("id", mPrices.get((int) id).getId());
		intent.putExtra("isPreview", isPreview);
		intent.putExtra("technician", mTechnician);
		intent.putExtra("appointTime", appointTime);
		// The full price list goes through ServiceManager rather than the intent.
		ServiceManager.getInstance(this).setTempTechPrices(mPrices);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Result from the time picker. It stores the picked time for later screens, shows it as,
		// for example, "3月5日(明天) 14:30", and hides the earliest-time label.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {// 设置预约时间
			if (data != null) {
				SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
				Date date = (Date) data.getSerializableExtra("selectTime");
				String time = sim.format(date);
				appointTime = time;
				String dateStr = getDayLabel(date);
				// The day label is placed inside the pattern. Chinese words print as written,
				// while "E" prints the weekday name.
				SimpleDateFormat formatter = new SimpleDateFormat("M月d日(" + dateStr + ") HH:mm", Locale.CHINA);
				tvEarliestTime.setText(formatter.format(date));
				tvZjkyTime.setVisibility(View.GONE);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Returned position indexes the shared list. An empty or missing list ignores the
			// result.
			if (data == null || technicianList == null || technicianList.size() <= 0) {
				return;
			}
			int position = data.getIntExtra("position", 0);

			Technician t = technicianList.get(position);
			String tId = t.getDwid();
			if (!TextUtils.isEmpty(tId)) {
				technicianIndex = position;
				technicianId = tId;
				loadTechnicianDetails();
			}

		} else if (requestCode == 12) {
			technicianList = ((DaowayApplication) getApplication()).getTechnicianList();
			if (data == null || technicianList == null || technicianList.size() <= 0) {
				finish();
				return;
			}
			// With no position extra, the previous index is kept.
			int position = data.getIntExtra("position", technicianIndex);

			Technician t = technicianList.get(position);
			String tId = t.getDwid();
			if (!TextUtils.isEmpty(tId)) {
				technicianIndex = position;
				technicianId = tId;
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
				loadTechnicianDetails();
			}

			if (serviceId != null) {
				loadServiceInfo();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mListView is null only when onCreate stopped before registering, so unregistering then
		// would throw.
		if (mReceiver != null && mListView != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These three values are read back in onCreate's saved-state branch.
		outState.putString("technicianId", technicianId);
		outState.putInt("supportAppointment", supportAppointment);
		outState.putDouble("appointmentMinBill", appointmentMinBill);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns "今天" or "明天" by comparing month-day text with today and tomorrow. Otherwise it
	 * returns "E", which SimpleDateFormat turns into the weekday.
	 */
	private String getDayLabel(Date date) {
		SimpleDateFormat sim = new SimpleDateFormat("MM-dd");
		Calendar c = Calendar.getInstance();
		String today = sim.format(c.getTime());
		String compare = sim.format(date);
		String dayString = "";
		if (TextUtils.equals(today, compare)) {
			dayString = "今天";
		} else {
			c.add(Calendar.DAY_OF_MONTH, 1);
			today = sim.format(c.getTime());
			if (TextUtils.equals(today, compare)) {
				dayString = "明天";
			} else {
				dayString = "E";
			}
		}
		return dayString;
	}

	/**
	 * 更新技术人员收藏状态
	 * 
	 * @param dwid
	 *            当前技术人员Id
	 * @param isFavorite
	 *            技术人员收藏状态
	 */
	private void refreshFavoriteStatus(String dwid, boolean isFavorite) {
		try {
			// A null list throws inside the try and is caught, so the icon update below still
			// runs.
			for (Technician t : technicianList) {
				// Matches on getTechnicianId. Only the first matching entry is changed.
				if (TextUtils.equals(dwid, t.getTechnicianId())) {
					t.setFavorite(isFavorite);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (ivFavorite != null && mTechnician != null) {
			// The icon changes only if the update concerns the technician on screen.
			if (TextUtils.equals(dwid, mTechnician.getTechnicianId())) {
				ivFavorite.setSelected(isFavorite);
			}
		}

	}

	// 广播接收收藏技术人员信息
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts before the shared list exists are ignored. A missing isFavorite extra
			// counts as unfavourited.
			if (intent == null || technicianList == null) {
				return;
			}
			String dwid = intent.getStringExtra("technicianId");
			boolean isFavorite = intent.getBooleanExtra("isFavorite", false);

			refreshFavoriteStatus(dwid, isFavorite);
		}
	};

}
