/*
 * Fills a two-column list in which each row pairs two entries: first the goods entries, whose
 * count is set through setSupermarketViewCount, then the service entries that follow them.
 * getCount and getView share that split to map a row to list indices. The left entry's category id
 * picks the goods or service layout, and a recycled row is reused only for the same id. Goods
 * cells show the first price with plus and minus buttons; their listeners change that price's
 * quantity in place, push it to CartManager and, inside MyOftenBuyActivity, refresh its cart count
 * and play a badge animation. Tapping a cell opens goods details, a service details screen or a
 * web page, using the list index kept in its tag. A further helper turns the community
 * supermarket's hours, open days and lead time into a delivery-time line.
 */
package com.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.MyOftenBuyActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.SupermarketDetailsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.bean.SupermarketInfo;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SupermarketAndServiceAdapter extends BaseAdapter implements OnClickListener {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * The caller's list is stored by reference, not copied; getView, onClick and the plus and
	 * minus listeners all index into it by list position, and the listeners change the first Price
	 * of an entry in place.
	 */
	private ArrayList<Service1> list;
	/**
	 * Count of leading list entries that are goods; entries from this index on are services. It
	 * stays 0 until setSupermarketViewCount is called, and while it is 0 every row is mapped as a
	 * service row.
	 */
	private int supermarketViewCount;
	/**
	 * Side of the square goods images and height of service images: half the screen width after
	 * 12dp is taken off, e.g. 1080px at density 3 gives (1080 - 36) / 2 = 522.
	 */
	private int mImageWidth;
	/**
	 * Large images show the default picture while loading, for an empty URI and on failure, and
	 * are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions options_icon;
	private DecimalFormat df;
	private int maxWidth;
	private int tvWidth;
	/**
	 * Screen height, used here only as the vertical target of the add-to-cart badge animation.
	 */
	private int displayHeight;

	public SupermarketAndServiceAdapter(Context context, ArrayList<Service1> list) {
		this.mContext = context;
		this.list = list;
		int screenWidth = Util.getScreenWidth(context);
		displayHeight = Util.getScreenHeight(context);
		mImageWidth = (screenWidth - DisplayUtil.dip2px(context, 12)) / 2;
		maxWidth = mImageWidth - DisplayUtil.dip2px(mContext, 30);
		mLayoutInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
				.showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).build();
		options_icon = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		df = Util.getDecimalFormat();
		tvWidth = mImageWidth / 2 - DisplayUtil.dip2px(mContext, 5) - 5;
	}

	/**
	 * Should be called with the number of goods entries at the head of the list before rows are
	 * built, since getCount and getView both split goods rows from service rows by it.
	 */
	public void setSupermarketViewCount(int viewCount) {
		this.supermarketViewCount = viewCount;
	}

	/**
	 * Goods rows, then service rows, each half their count rounded up. For example, 3 goods and 2
	 * services give 2 + 1 = 3 rows. A null list gives 0 rows.
	 */
	@Override
	public int getCount() {
		int size = 0;
		if (list != null) {
			size = list.size();
			// Clamping keeps the row count within the list when more goods are declared than it
			// holds: 10 declared with 4 entries gives 2 goods rows and 0 service rows.
			int goods = Math.min(supermarketViewCount, size); // 商品与服务各自成行
			return (goods + 1) / 2 + (size - goods + 1) / 2;
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A goods row r binds list entries 2r and 2r+1; service rows start after the goods. The left
	 * entry's category decides which layout is used for the whole row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view;
		// Worked mapping with 3 goods and 5 entries: goodsRows is 2, row 0 starts at entry 0, row
		// 1 at entry 2, and row 2, the first service row, at entry 3, so a lone last goods entry
		// never shares a row with a service.
		int goodsRows = (supermarketViewCount + 1) / 2;
		position = position < goodsRows ? position * 2 : supermarketViewCount + (position - goodsRows) * 2;// 每行显示两条数据
		Service1 data = list.get(position);
		// A recycled row is reused only if its holder was built for the same category id; any
		// other id, even another non-"200" one, inflates a fresh layout, because the two layouts
		// fill different holder fields.
		if (convertView != null && TextUtils.equals(((ViewHolder) convertView.getTag()).categoryId, data.getCategoryId())) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			holder.categoryId = data.getCategoryId();
			// Category "200" selects the goods layout with price and plus/minus controls; every
			// other id gets the service layout.
			if (TextUtils.equals(data.getCategoryId(), "200")) {
				view = mLayoutInflater.inflate(R.layout.layout_item_supermarket, null);
				holder.mTopLayout = view.findViewById(R.id.item_supermarket_top_layout);
				holder.mTopTime = (TextView) view.findViewById(R.id.item_supermarket_top_tv_time);

				holder.mTextTitle = (TextView) view.findViewById(R.id.item_supermarket_text_title);
				holder.mTextPrice = (TextView) view.findViewById(R.id.item_supermarket_text_price);
				holder.mTextOriginalPrice = (TextView) view.findViewById(R.id.item_supermarket_text_original_price);
				holder.mTextDetails = (TextView) view.findViewById(R.id.item_supermarket_text_details);
				holder.mImgPic = (MyImageView) view.findViewById(R.id.item_supermarket_img_img);
				holder.mImgTag = (ImageView) view.findViewById(R.id.item_supermarket_img_tag);
				holder.mIvReduce = (ImageView) view.findViewById(R.id.supermarket_item_buy_reduce);
				holder.mTvBuyNum = (TextView) view.findViewById(R.id.supermarket_item_tv_buy_num);
				holder.mIvPlus = (ImageView) view.findViewById(R.id.supermarket_item_buy_append);

				holder.mTextTitle_1 = (TextView) view.findViewById(R.id.item_supermarket_text_title_1);
				holder.mTextPrice_1 = (TextView) view.findViewById(R.id.item_supermarket_text_price_1);
				holder.mTextOriginalPrice_1 = (TextView) view.findViewById(R.id.item_supermarket_text_original_price_1);
				holder.mTextDetails_1 = (TextView) view.findViewById(R.id.item_supermarket_text_details_1);
				holder.mImgPic_1 = (MyImageView) view.findViewById(R.id.item_supermarket_img_img_1);
				holder.mImgTag_1 = (ImageView) view.findViewById(R.id.item_supermarket_img_tag_1);
				holder.mIvReduce_1 = (ImageView) view.findViewById(R.id.supermarket_item_buy_reduce_1);
				holder.mTvBuyNum_1 = (TextView) view.findViewById(R.id.supermarket_item_tv_buy_num_1);
				holder.mIvPlus_1 = (ImageView) view.findViewById(R.id.supermarket_item_buy_append_1);

				holder.itemLeftLayout = view.findViewById(R.id.item_supermarket_left_layout);
				holder.itemRightLayout = view.findViewById(R.id.item_supermarket_right_layout);
				view.setTag(holder);
			} else {
				view = mLayoutInflater.inflate(R.layout.layout_item_service, null);
				holder.mTopSign = view.findViewById(R.id.item_service_top_sign_layout);
				holder.mTextTitle = (TextView) view.findViewById(R.id.item_service_text_title);
				holder.mTextCommentRate = (TextView) view.findViewById(R.id.item_service_text_comment_rate);
				holder.mImgPic = (MyImageView) view.findViewById(R.id.item_service_img_img);
				holder.mTextTitle_1 = (TextView) view.findViewById(R.id.item_service_text_title_1);
				holder.mTextCommentRate_1 = (TextView) view.findViewById(R.id.item_service_text_comment_rate_1);
				holder.mImgPic_1 = (MyImageView) view.findViewById(R.id.item_service_img_img_1);
				holder.itemLeftLayout = view.findViewById(R.id.item_service_left_layout);
				holder.itemRightLayout = view.findViewById(R.id.item_service_right_layout);

				view.setTag(holder);
			}
		}
		if (TextUtils.equals(data.getCategoryId(), "200")) {// 商超商品数据绑定
			// The header block shows only on the row holding entry 0; recycled views keep their
			// old visibility, so it is reset to GONE for every other row.
			if (position == 0) {
				holder.mTopLayout.setVisibility(View.VISIBLE);
			} else {
				holder.mTopLayout.setVisibility(View.GONE);
			}
			ArrayList<Price> prices = data.getPrices();
			// Only the first price of an entry is displayed and edited; an empty price list throws
			// IndexOutOfBoundsException here.
			Price detail = prices.get(0);
			// The tag holds the list index, which onClick reads back to find the entry.
			holder.itemLeftLayout.setTag(position);
			holder.itemLeftLayout.setOnClickListener(this);
			String picUrl = detail.getPicUrl();
			// The cast assumes the image's layout params are FrameLayout ones; the size is forced
			// square at mImageWidth on every bind.
			LayoutParams params = (LayoutParams) holder.mImgPic.getLayoutParams();
			params.height = mImageWidth;
			params.width = mImageWidth;
			holder.mImgPic.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic, options);
			int quantity = detail.getQuantity();// 购买数量
			// The count and the minus button appear only for a positive quantity, so a zero
			// quantity shows just the plus button.
			if (quantity > 0) {
				holder.mTvBuyNum.setText(String.valueOf(quantity));
				holder.mTvBuyNum.setVisibility(View.VISIBLE);
				holder.mIvReduce.setVisibility(View.VISIBLE);
			} else {
				holder.mTvBuyNum.setVisibility(View.GONE);
				holder.mIvReduce.setVisibility(View.GONE);
			}

			if (detail.isSoldOut()) {// 显示位置：售罄 > 限购 > 优惠
				holder.mImgTag.setVisibility(View.VISIBLE);
				holder.mImgTag.setImageResource(R.mipmap.sold_out_tag_small);
			} else if (detail.isLimit()) {
				holder.mImgTag.setVisibility(View.VISIBLE);
				holder.mImgTag.setImageResource(R.mipmap.limit_tag_small);
			} else if (detail.isDiscount()) {
				holder.mImgTag.setVisibility(View.VISIBLE);
				holder.mImgTag.setImageResource(R.mipmap.special_tag_small);
			} else {
				holder.mImgTag.setVisibility(View.GONE);
			}
			String title = detail.getName();
			holder.mTextTitle.setText(title);
			// Any price under 0.01, including zero, shows the free label instead of a formatted
			// amount: 0.005 is shown as free, 0.01 goes through df.
			if (detail.getPrice() < 0.01) {
				holder.mTextPrice.setText("免费");
			} else {
				String price = df.format(detail.getPrice());
				holder.mTextPrice.setText(price);
			}
			holder.mTextOriginalPrice.setText("");
			// setFlags replaces all paint flags, so this text is drawn struck through and
			// anti-aliased with no other flags set.
			holder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			String description = detail.getDescription();
			// A literal "null" string from the data is treated like a missing description.
			if (TextUtils.isEmpty(description) || TextUtils.equals(description, "null")) {
				description = "";
			}
			holder.mTextDetails.setText(description);
			// New listeners are made on each bind so they carry this row's current list index, not
			// one from the view's earlier use.
			holder.mIvReduce.setOnClickListener(new MySubItemReduceClickListener(holder.mTvBuyNum, position));
			holder.mIvPlus.setOnClickListener(new MySubItemAppendClickListener(holder.mIvReduce, holder.mTvBuyNum, position));

			// From here position is the right-hand entry's index.
			position++;
			// A right goods cell exists only while its index is still below the goods count; with
			// 3 goods, row 1 binds entry 2 on the left and leaves the right cell empty.
			if (supermarketViewCount > position) {
				holder.itemRightLayout.setVisibility(View.VISIBLE);
				holder.itemRightLayout.setTag(position);
				holder.itemRightLayout.setOnClickListener(this);

				detail = list.get(position).getPrices().get(0);
				picUrl = detail.getPicUrl();
				LayoutParams params1 = (LayoutParams) holder.mImgPic_1.getLayoutParams();
				params1.height = mImageWidth;
				params1.width = mImageWidth;
				holder.mImgPic_1.setLayoutParams(params);
				ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic_1, options);
				quantity = detail.getQuantity();// 购买数量
				if (quantity > 0) {
					holder.mTvBuyNum_1.setText(String.valueOf(quantity));
					holder.mTvBuyNum_1.setVisibility(View.VISIBLE);
					holder.mIvReduce_1.setVisibility(View.VISIBLE);
				} else {
					holder.mTvBuyNum_1.setVisibility(View.GONE);
					holder.mIvReduce_1.setVisibility(View.GONE);
				}
				if (detail.isSoldOut()) {// 显示位置：售罄 > 限购 > 优惠
					holder.mImgTag_1.setVisibility(View.VISIBLE);
					holder.mImgTag_1.setImageResource(R.mipmap.sold_out_tag_small);
				} else if (detail.isLimit()) {
					holder.mImgTag_1.setVisibility(View.VISIBLE);
					holder.mImgTag_1.setImageResource(R.mipmap.limit_tag_small);
				} else if (detail.isDiscount()) {
					holder.mImgTag_1.setVisibility(View.VISIBLE);
					holder.mImgTag_1.setImageResource(R.mipmap.special_tag_small);
				} else {
					holder.mImgTag_1.setVisibility(View.GONE);
				}

				title = detail.getName();
				holder.mTextTitle_1.setText(title);
				if (detail.getPrice() < 0.01) {
					holder.mTextPrice_1.setText("免费");
				} else {
					String price = df.format(detail.getPrice());
					holder.mTextPrice_1.setText(price);
				}
				holder.mTextOriginalPrice_1.setText("");
				holder.mTextOriginalPrice_1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				description = detail.getDescription();
				if (TextUtils.isEmpty(description) || TextUtils.equals(description, "null")) {
					description = "";
				}
				holder.mTextDetails_1.setText(description);
				holder.mIvReduce_1.setOnClickListener(new MySubItemReduceClickListener(holder.mTvBuyNum_1, position));
				holder.mIvPlus_1.setOnClickListener(new MySubItemAppendClickListener(holder.mIvReduce_1,
						holder.mTvBuyNum_1, position));
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space in the layout.
				holder.itemRightLayout.setVisibility(View.INVISIBLE);
			}
		} else {// 增值服务项数据绑定
			// The service section header is shown on the first service row, whose left entry is
			// list entry supermarketViewCount; 3 goods put it on row 2.
			if (position == supermarketViewCount) {
				holder.mTopSign.setVisibility(View.VISIBLE);
			} else {
				holder.mTopSign.setVisibility(View.GONE);
			}
			holder.itemLeftLayout.setTag(position);
			holder.itemLeftLayout.setOnClickListener(this);
			String imgUrl = data.getImgUrl();
			LayoutParams params = (LayoutParams) holder.mImgPic.getLayoutParams();
			params.height = mImageWidth;
			// Service images span the cell width and are mImageWidth tall, unlike the square goods
			// images.
			params.width = LayoutParams.MATCH_PARENT;
			holder.mImgPic.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(imgUrl, holder.mImgPic, options);
			String title = data.getTitle();
			holder.mTextTitle.setText(title);
			String positiveRate = data.getPositiveCommentRate();
			String noEvaluation = "暂无评价";
			// An empty rate, "--" or "null" shows the no-rating text; any other value gets the
			// prefix, so "98%" becomes "好评98%".
			if (TextUtils.isEmpty(positiveRate) || "--".equals(positiveRate) || "null".equals(positiveRate)) {
				positiveRate = noEvaluation;
			} else {
				positiveRate = String.format("好评%s", positiveRate);
			}
			holder.mTextCommentRate.setText(positiveRate);

			position++;
			// Service rows run to the end of the list, so a right cell exists whenever one more
			// entry follows; with 5 entries and 3 goods, row 2 pairs entries 3 and 4.
			if (list.size() > position) {
				holder.itemRightLayout.setVisibility(View.VISIBLE);
				holder.itemRightLayout.setTag(position);
				holder.itemRightLayout.setOnClickListener(this);

				data = list.get(position);
				imgUrl = data.getImgUrl();
				LayoutParams params1 = (LayoutParams) holder.mImgPic_1.getLayoutParams();
				params1.height = mImageWidth;
				params1.width = LayoutParams.MATCH_PARENT;
				holder.mImgPic_1.setLayoutParams(params);
				ImageLoader.getInstance().displayImage(imgUrl, holder.mImgPic_1, options);
				title = data.getTitle();
				holder.mTextTitle_1.setText(title);
				positiveRate = data.getPositiveCommentRate();
				if (TextUtils.isEmpty(positiveRate) || "--".equals(positiveRate) || "null".equals(positiveRate)) {
					positiveRate = noEvaluation;
				} else {
					positiveRate = String.format("好评%s", positiveRate);
				}
				holder.mTextCommentRate_1.setText(positiveRate);
			} else {
				holder.itemRightLayout.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/** 获取商超最早送达的时间 */
	private String getTopTime() {
		// Builds the delivery-time line for the community's supermarket: an empty string when none
		// is set, otherwise its opening hours plus either a fixed minutes estimate, when now plus
		// the lead time falls on an open day within the hours, or the earliest delivery slot.
		SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
		if (info == null || TextUtils.isEmpty(info.getId())) {
			return "";
		} else {
			double aheadHours = info.getAheadHours();
			String days = info.getAvailableDays();
			Calendar c = Calendar.getInstance();
			// Start and end times must be hour:minute strings; a missing colon or a non-number
			// throws ArrayIndexOutOfBoundsException or NumberFormatException, which this method
			// does not catch.
			String[] time = info.getStartTime().split(":");
			String[] time2 = info.getEndTime().split(":");
			int sHour = Integer.parseInt(time[0]);
			int sMinute = Integer.parseInt(time[1]);
			int eHour = Integer.parseInt(time2[0]);
			int eMinute = Integer.parseInt(time2[1]);
			if (aheadHours < 0) {
				aheadHours = 0;
			}
			// The lead time is split into whole days, hours and minutes and added to now; 26.5
			// hours gives 1 day, 2 hours and 30 minutes.
			double day = aheadHours / 24;
			int day_1 = (int) day;
			int hour = (int) (aheadHours % 24);
			int minute = (int) ((aheadHours - (int) aheadHours) * 60);

			if (day_1 > 0) {
				c.add(Calendar.DATE, day_1);
			}
			if (hour > 0) {
				c.add(Calendar.HOUR_OF_DAY, hour);
			}
			if (minute > 0) {
				c.add(Calendar.MINUTE, minute);
			}
			int d = getTimeDayOfWeek(c);
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);
			boolean passEDay = false;// 结束时间晚于开始时间（营运时间不跨天）
			boolean preSDay = false;// 处于营运时间内
			// passEDay is true for a window within one day, such as 08:00-22:00, and false for one
			// that crosses midnight or has equal ends, such as 20:00-02:00.
			if (eHour > sHour || (eHour == sHour && eMinute > sMinute)) {
				passEDay = true;
			}
			// The shifted time counts as open from the start onward, e.g. 08:15 against an 08:00
			// start.
			if (h > sHour || (h == sHour && m >= sMinute)) {
				preSDay = true;
			}
			if (!passEDay) {// 营运时间跨天时，早于结束时间也属于营运时间内
				preSDay = preSDay || h < eHour || (h == eHour && m < eMinute);
			}
			String txt;
			// days holds weekday digits as produced by getTimeDayOfWeek, so "01234" means Monday
			// to Friday; contains matches any one digit in it.
			if (days.contains(String.valueOf(d)) && preSDay) {// 在规定时间内
				txt = "8-28分钟送达";
			} else {// 在规定时间外
				// Outside the window the time is first pushed to the next open day's start, or up
				// to today's start time, then rounded.
				workdayCalculate(days, c, sHour, sMinute);
				boolean animIsRun = false;
				// Rounding examples: minute 0 stays 0, 7 becomes 15, 31 becomes 45; 46 to 59 match
				// no step and fall to the next hour below.
				for (int i = 0; i < 4; i++) {// 分钟向上取整到15分钟的整数倍
					m = c.get(Calendar.MINUTE);
					if (m <= 15 * i) {
						c.set(Calendar.MINUTE, 15 * i);
						animIsRun = true;
						break;
					}
				}
				if (!animIsRun) {// 跨小时
					c.set(Calendar.MINUTE, 0);
					c.add(Calendar.HOUR_OF_DAY, 1);
				}

				h = c.get(Calendar.HOUR_OF_DAY);
				m = c.get(Calendar.HOUR_OF_DAY);
				// For a one-day window, a rounded time whose hour is at or past the closing hour
				// moves to the next day's opening time, then workdayCalculate skips closed days
				// again.
				if ((sHour < eHour || (sHour == eHour && sMinute < eMinute))
						&& (h > eHour || (h == eHour && m >= eHour))) {
					c.add(Calendar.DATE, 1);
					c.set(Calendar.HOUR_OF_DAY, sHour);
					c.set(Calendar.MINUTE, sMinute);
					workdayCalculate(days, c, sHour, sMinute);
				}
				// Dates are compared as month-day strings: a slot on today's date gets the today
				// label, on tomorrow's the tomorrow label, otherwise its MM-dd date, and HH:mm is
				// appended.
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
				Calendar c2 = Calendar.getInstance();
				String d1 = sdf1.format(c2.getTime());
				String d2 = sdf1.format(c.getTime());
				if (TextUtils.equals(d1, d2)) {
					txt = "最快送达  今天";
				} else {
					c2.add(Calendar.DATE, 1);
					d1 = sdf1.format(c2.getTime());
					if (TextUtils.equals(d1, d2)) {
						txt = "最快送达  明天";
					} else {
						d2 = sdf1.format(c.getTime());
						txt = "最快送达  " + d2;
					}
				}
				txt += sdf2.format(c.getTime());

			}
			// The result puts the start-end hours first and wraps the estimate in a font color
			// tag, e.g. 08:00-22:00 followed by the tagged text in brackets.
			txt = info.getStartTime() + "-" + info.getEndTime() + " (<font color=\"#E63020\">" + txt + "</font>)";

			return txt;
		}
	}

	/** 若c不在营运日内，则顺延到下一个营运日的开始营业时间；若早于开始营业时间，则调整为开始营业时间 */
	private void workdayCalculate(String days, Calendar c, int h, int m) {
		// Moves c to a day whose weekday digit is in days; on an open day it only lifts a time
		// before h:m up to h:m and leaves later times alone. With days "01234", a Saturday moves
		// to Sunday at h:m, the recursive call moves it to Monday at h:m, and the call for Monday
		// changes nothing. Each call recomputes the weekday from the moved date, so if days holds
		// no digit 0 to 6 the recursion never ends.
		int d = getTimeDayOfWeek(c);// 周(几)，0代表周一,1代表周二。。。
		if (!days.contains(String.valueOf(d))) {// 当日为非营运日
			c.add(Calendar.DATE, 1);
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
			if (!days.contains(String.valueOf(d))) {
				workdayCalculate(days, c, h, m);
			}
		} else if (c.get(Calendar.HOUR_OF_DAY) < h) {
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
		} else if (c.get(Calendar.HOUR_OF_DAY) == h && c.get(Calendar.MINUTE) < m) {
			c.set(Calendar.MINUTE, m);
		}
	}

	/** 获取指定时间属于周几(0代表周一,1代表周二。。。) */
	private int getTimeDayOfWeek(Calendar c) {
		// Calendar numbers Sunday 1 through Saturday 7; Sunday is lifted to 8 so subtracting 2
		// gives Monday 0 through Sunday 6, e.g. Saturday 7 becomes 5.
		int d = c.get(Calendar.DAY_OF_WEEK);
		if (d == 1) {
			d = 8;
		}
		d -= 2;
		return d;
	}

	/**
	 * Appends one 16dp square icon per URL with 2dp right padding, loaded with the cached options
	 * that have no placeholder; a null list adds nothing, and existing children are not removed
	 * first.
	 */
	private void addTagIcons(ArrayList<String> tags, LinearLayout mItemTagLayout) {
		if (tags != null) {
			MyImageView iv;
			for (String url : tags) {
				iv = new MyImageView(mContext);
				iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(mContext, 16), DisplayUtil.dip2px(mContext, 16));
				ImageLoader.getInstance().displayImage(url, iv, options_icon);
				iv.setLayoutParams(params);
				mItemTagLayout.addView(iv);
			}
		}
	}

	/**
	 * Measures the tight pixel bounds of str as drawn with tv's paint, so the result follows that
	 * view's text size and typeface; a null str throws.
	 */
	private int getStringWidth(String str, TextView tv) {
		Rect bounds = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(str, 0, str.length(), bounds);
		int width = bounds.width();
		return width;
	}

	/**
	 * @param startLocation 商品的位置
	 */
	private void setAnim(final View v, int[] startLocation) {
		// Moves v from startLocation toward a point 60dp in from the right and bottom edges;
		// mImageWidth * 2 is about the screen width less 12dp, so on a 1080px screen at density 3
		// the target x is 1044 - 180 = 864, and each offset is the target minus the start
		// coordinate.
		ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout((Activity) mContext);
		anim_mask_layout.addView(v);
		View view = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v, startLocation);
		int x = mImageWidth * 2 - DisplayUtil.dip2px(mContext, 60) - startLocation[0];
		int y = displayHeight - DisplayUtil.dip2px(mContext, 60) - startLocation[1];

		// Horizontal motion is linear while vertical motion accelerates, which together bend the
		// path into a falling curve.
		TranslateAnimation an1 = new TranslateAnimation(0, x, 0, 0);
		an1.setInterpolator(new LinearInterpolator());
		an1.setRepeatCount(0);
		an1.setFillAfter(true);

		TranslateAnimation an2 = new TranslateAnimation(0, 0, 0, y);
		an2.setInterpolator(new AccelerateInterpolator());
		an2.setRepeatCount(0);
		an2.setFillAfter(true);

		// Shrinks from 1.5 to 1.0 times about the view's top-left corner, the default pivot.
		ScaleAnimation an3 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);// 起始及终点缩放尺寸
		an3.setInterpolator(new AccelerateInterpolator());
		an3.setFillAfter(true);

		// false lets each child keep its own interpolator; setDuration on the set gives all three
		// the same 600 ms.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(an2);
		set.addAnimation(an1);
		set.addAnimation(an3);
		set.setDuration(600);
		set.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The badge is hidden and the cart count refreshed only once the animation ends.
				v.setVisibility(View.GONE);
				if (mContext instanceof MyOftenBuyActivity) {
					((MyOftenBuyActivity) mContext).refreshCartGoodsCount();
				}
			}
		});
		view.startAnimation(set);
	}

	/**
	 * 检查是否登录
	 * 
	 * @return true：已登录 false：未登录
	 */
	public boolean checkIsLogin() {
		// Opens the login screen as a side effect when no user is signed in, so callers just stop
		// on false.
		if (UserManager.getInstance(mContext).getUser() == null) {
			mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped before anything is recorded or opened.
		if (Util.isFastDoubleClick()) {
			return;
		}
		// Records the touch with this class's simple name and the view id before handling it.
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());
		switch (v.getId()) {
		case R.id.item_supermarket_left_layout:
		case R.id.item_supermarket_right_layout:// 到商品详情
			// The tag is the list index set in getView; an out-of-range index is ignored.
			int pos = (Integer) v.getTag();
			if (pos < 0 || pos >= list.size()) {
				return;
			}
			Service1 service = list.get(pos);
			Intent intent = new Intent(mContext, SupermarketDetailsActivity.class);
			// Goods details are opened by the id of the entry's first price, not by the entry's
			// own id.
			intent.putExtra("id", service.getPrices().get(0).getId());
			mContext.startActivity(intent);
			break;
		case R.id.item_service_left_layout:
		case R.id.item_service_right_layout:// 到服务详情
			pos = (Integer) v.getTag();
			if (pos < 0 || pos >= list.size()) {
				return;
			}
			openServiceDetailsActivity(list.get(pos));
			break;
		}
	}

	/** 打开服务详情或H5页面 */
	private void openServiceDetailsActivity(Service1 service) {
		// An entry whose H5 flag is 1 opens its page URL in the web view; any other value opens
		// the native details screen with the service id and the often-buy path marker.
		if (service.getH5enable() == 1) {// 打开H5详情页面
			Intent intent = new Intent(mContext, BannerWebviewActivity.class);
			intent.putExtra("url", service.getH5url());
			mContext.startActivity(intent);
			return;
		}
		Intent intent = new Intent();
		intent.setClass(mContext, ServiceDetailsActivity.class);
		intent.putExtra("service_id", service.getId());
		intent.putExtra("shopFromPath", ShopPathFrom.SHOP_OFTEN_BUY);
		mContext.startActivity(intent);
	}

	// 减少商品监听
	private class MySubItemReduceClickListener implements OnClickListener {
		/**
		 * List index of the goods entry this minus button was bound to.
		 */
		private int position;
		private TextView tvItemNum;

		public MySubItemReduceClickListener(TextView tvItemNum, int position) {
			this.position = position;
			this.tvItemNum = tvItemNum;
		}

		/**
		 * Works on the first price only. Once the count reaches a minimum purchase above 1 it
		 * jumps straight to 0, so with a minimum of 3 taps go 5, 4, 3, 0. An unparsable minimum
		 * falls back to 1 and the count steps down by one. No login check is made here, unlike the
		 * plus button.
		 */
		public void onClick(View v) {
			Service1 service = list.get(position);
			ArrayList<Price> prices = service.getPrices();
			Price price = prices.get(0);

			int quantity = price.getQuantity();// 原数量
			if (quantity == 0) {
				return;
			}
			int minCount = 1;
			try {
				minCount = Integer.parseInt(price.getMinBuyNum());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int num;
			if (minCount > 1 && quantity == minCount) {// 变为0
				num = 0;
			} else {
				num = quantity - 1;// 现数量
			}
			price.setQuantity(num);
			CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), price);
			tvItemNum.setText(String.valueOf(num));
			// At zero the minus button and the count are hidden until the row is next bound.
			if (num == 0) {
				v.setVisibility(View.INVISIBLE);
				tvItemNum.setVisibility(View.INVISIBLE);
			}
			if (mContext instanceof MyOftenBuyActivity) {
				((MyOftenBuyActivity) mContext).refreshCartGoodsCount();
			}
		}
	}

	// 添加商品监听
	private class MySubItemAppendClickListener implements OnClickListener {
		/**
		 * Count view and minus button of the same cell, which are shown once a unit is added.
		 */
		private TextView tvNum;
		private ImageView ivReduce;
		private int position;

		public MySubItemAppendClickListener(ImageView reduce, TextView et_num, int position) {
			this.tvNum = et_num;
			this.ivReduce = reduce;
			this.position = position;
		}

		/**
		 * Requires a signed-in user. From 0 with a minimum above 0, the count jumps to the
		 * minimum, so a minimum of 3 gives 0, 3, 4; otherwise it adds one. A toast rejects the new
		 * count and leaves the quantity unchanged if it passes a non-zero purchase limit, if stock
		 * is 0, or if it passes the stock, with the limit checked first.
		 */
		@Override
		public void onClick(View v) {
			if (!checkIsLogin()) {
				return;
			}
			Service1 service = list.get(position);
			ArrayList<Price> price = service.getPrices();
			Price p = price.get(0);

			int quantity = p.getQuantity();
			int minCount = 1;
			try {
				minCount = Integer.parseInt(p.getMinBuyNum());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int num;
			if (quantity == 0 && quantity < minCount) {// 变为起购量
				num = minCount;
			} else {
				num = quantity + 1;
			}
			if (p.getLimitNum() != 0 && num > p.getLimitNum()) {
				MyToast.showToast(mContext, String.format("此商品仅限购%d件，看看其他商品吧~", p.getLimitNum()));
				return;
			}
			if (p.getStockNum() == 0) {
				MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
				return;
			}
			if (num > p.getStockNum()) {
				MyToast.showToast(mContext, "库存只有这么多了~");
				return;
			}

			// The quantity is saved and pushed to CartManager only after every check passes.
			tvNum.setText(String.valueOf(num));
			p.setQuantity(num);
			CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), p);
			tvNum.setVisibility(View.VISIBLE);
			ivReduce.setVisibility(View.VISIBLE);
			MyAnimationUtils.startScaleAnimation(tvNum);
			// The badge animation starts at the count view's window position and runs only inside
			// MyOftenBuyActivity, whose cart count is refreshed when it ends.
			if (mContext instanceof MyOftenBuyActivity) {
				int[] startLoc = new int[2];
				tvNum.getLocationInWindow(startLoc);
				ImageView iv_anim = new ImageView(mContext);
				iv_anim.setImageResource(R.mipmap.unread_count_bg);
				iv_anim.setTag(position);
				SupermarketAndServiceAdapter.this.setAnim(iv_anim, startLoc);
			}
		}

	}

	/**
	 * Holds the child views of one row; which fields are filled depends on categoryId, since the
	 * goods layout sets the price and buy-control views and the service layout sets the
	 * comment-rate views and the section sign. Fields ending in _1 belong to the right-hand cell.
	 */
	public static class ViewHolder {
		/** 采集对应的categoryId，便于减少创建view */
		public String categoryId;

		public View mTopLayout;
		public TextView mTopTime;
		public TextView mTextTitle;
		public TextView mTextPrice;
		public TextView mTextUnit;
		public TextView mTextOriginalPrice;
		public TextView mTextDetails;
		public MyImageView mImgPic;
		public ImageView mImgTag;
		public ImageView mIvReduce;
		public TextView mTvBuyNum;
		public ImageView mIvPlus;

		public TextView mTextTitle_1;
		public TextView mTextPrice_1;
		public TextView mTextUnit_1;
		public TextView mTextOriginalPrice_1;
		public TextView mTextDetails_1;
		public MyImageView mImgPic_1;
		public ImageView mImgTag_1;
		public ImageView mIvReduce_1;
		public TextView mTvBuyNum_1;
		public ImageView mIvPlus_1;

		/** “增值服务”和商品列表之间的分隔view */
		public View mTopSign;
		public TextView mTextCommentRate;

		public TextView mTextCommentRate_1;

		public View itemLeftLayout;
		public View itemRightLayout;
	}
}
