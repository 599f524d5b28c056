/*
 * Backs a home-screen list in which each row shows one category header and up to three product
 * slots, filled from that category's price list. getView inflates a row or reuses one, caches its
 * child views in a ViewHolder, fills slots from Price entries 0 to 2, and clears any slot that has
 * no entry. Each clickable view carries its data in its tag: a Bundle on the "more" text and a
 * Price on each slot layout. onClick reads that tag back to open the category list or the service
 * detail screen. The promotion badges pick one reduction tier through getReduceEntity.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.CategoryDetailsActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.HomeServiceItem;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页商品列表adapter
 */
public class HomeAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * 上下文
	 */
	private Context mContext = null;
	/**
	 * The constructor stores the caller's list reference, so getCount and getView read whatever
	 * that list holds at call time.
	 */
	private ArrayList<HomeServiceItem> list = null;
	private DisplayImageOptions options = null;
	/**
	 * Side length in px shared by the three product images: screen width minus 30dp, split three
	 * ways. For example, a 1080 px screen where dip2px gives 90 yields (1080 - 90) / 3 = 330 px.
	 */
	private int mImageWH;//商品图片宽高
	private DecimalFormat df;

	public HomeAdapter(Context context, ArrayList<HomeServiceItem> list) {
		this.mContext = context;
		this.list = list;
		int screen = Util.getScreenWidth(mContext);
		mImageWH = (screen - DisplayUtil.dip2px(mContext, 30)) / 3;
		// One options object serves all three slots and clearSlot. It shows the default picture
		// while loading, for an empty URI and on failure, and rounds corners by 3dp.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.img_pic_default)
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(
						DisplayUtil.dip2px(context, 3))).build();
		// Formats both item prices and promotion reduce amounts.
		df = Util.getDecimalFormat();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is not reached through this count with a null
		// list.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list throw from list.get; only a null list returns null.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		// The costly inflate and findViewById work happens only for a new row; a recycled row
		// takes its holder back from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			v = View.inflate(mContext, R.layout.layout_item_home, null);
			//顶部显示商品类型
			holder.mTextCategorySign = v.findViewById(R.id.item_service_view_sign);
			holder.mTextCategoryName = (TextView) v.findViewById(R.id.item_service_tv_category);
			holder.mTextCategoryMore = (TextView) v.findViewById(R.id.item_service_tv_more);
			//商品1
			holder.mTextTitle_1 = (TextView) v.findViewById(R.id.item_service_text_title_1);
			holder.mTextPrice_1 = (TextView) v.findViewById(R.id.item_service_text_price_1);
			holder.mTextPriceUnit_1 = (TextView) v.findViewById(R.id.item_service_text_price_unit_1);
			holder.mTextShopName_1 = (TextView) v.findViewById(R.id.item_service_text_shop_name_1);
			holder.mImgPic_1 = (MyImageView) v.findViewById(R.id.item_service_icon_1);
			holder.mLayout_1 = (LinearLayout) v.findViewById(R.id.item_service_layout_1);
			holder.mTvFR_1 = (TextView) v.findViewById(R.id.item_service_text_first_reduce_1);
			//商品2
			holder.mTvFR_2 = (TextView) v.findViewById(R.id.item_service_text_first_reduce_2);
			holder.mTextTitle_2 = (TextView) v.findViewById(R.id.item_service_text_title_2);
			holder.mTextPrice_2 = (TextView) v.findViewById(R.id.item_service_text_price_2);
			holder.mTextPriceUnit_2 = (TextView) v.findViewById(R.id.item_service_text_price_unit_2);
			holder.mTextShopName_2 = (TextView) v.findViewById(R.id.item_service_text_shop_name_2);
			holder.mImgPic_2 = (MyImageView) v.findViewById(R.id.item_service_icon_2);
			holder.mLayout_2 = (LinearLayout) v.findViewById(R.id.item_service_layout_2);
			//商品3
			holder.mTvFR_3 = (TextView) v.findViewById(R.id.item_service_text_first_reduce_3);
			holder.mTextTitle_3 = (TextView) v.findViewById(R.id.item_service_text_title_3);
			holder.mTextPrice_3 = (TextView) v.findViewById(R.id.item_service_text_price_3);
			holder.mTextPriceUnit_3 = (TextView) v.findViewById(R.id.item_service_text_price_unit_3);
			holder.mTextShopName_3 = (TextView) v.findViewById(R.id.item_service_text_shop_name_3);
			holder.mImgPic_3 = (MyImageView) v.findViewById(R.id.item_service_icon_3);
			holder.mLayout_3 = (LinearLayout) v.findViewById(R.id.item_service_layout_3);
			// A single LayoutParams object, taken from image 3 and resized, is set on all three
			// images, so all three share the same square size.
			ViewGroup.LayoutParams params = holder.mImgPic_3.getLayoutParams();
			params.height = mImageWH;
			params.width = mImageWH;

			holder.mImgPic_1.setLayoutParams(params);
			holder.mImgPic_2.setLayoutParams(params);
			holder.mImgPic_3.setLayoutParams(params);
			//监听点击事件
			holder.mTextCategoryMore.setOnClickListener(this);
			holder.mLayout_1.setOnClickListener(this);
			holder.mLayout_2.setOnClickListener(this);
			holder.mLayout_3.setOnClickListener(this);

			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		// Assumes getItems never returns null, because priceList.size() is called below without a
		// check.
		HomeServiceItem item = list.get(position);//获取商品的种类（一个item即为一种商品）

		ArrayList<Price> priceList = item.getItems();//获取该种类下的商品（标题，价格等）

		holder.mTextCategoryName.setText(item.getCategoryName());

		// A fresh Bundle on every bind replaces the tag a recycled row held, so "more" opens the
		// category shown now.
		Bundle bundle = new Bundle();
		bundle.putString("name", item.getCategoryName());
		bundle.putString("id", item.getCategoryId());//取得商品的种类名称，及Id，存储在bundle中
		holder.mTextCategoryMore.setTag(bundle);//并将其存储在tag中
		// setTagColor parses the id with Integer.parseInt, so a null or non-numeric id throws and
		// falls back to the default colour here.
		try {
			setTagColor(holder.mTextCategorySign, item.getCategoryId());
		} catch (Exception e) {
			holder.mTextCategorySign
					.setBackgroundResource(R.color.home_tag_default);
		}

		Price price = null;
		String picUrl;
		String title;
		String priceStr;
		String shopName;
		// Slot n is filled only when the list has more than n - 1 entries; otherwise clearSlot
		// wipes it, so a recycled row shows nothing left over. For example, with size 2, slots 1
		// and 2 are filled and slot 3 is cleared.
		if (priceList.size() > 0) {//获取第一个商品的属性
			price = priceList.get(0);
			holder.mLayout_1.setTag(price);

			picUrl = price.getPicUrl();
			ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic_1,
					options);
			title = price.getName();
			holder.mTextTitle_1.setText(title);
			// Any price below 0.01, including 0 and negative values, shows the free label and a
			// blank unit.
			if (price.getPrice() < 0.01) {
				priceStr = "免费";
				holder.mTextPrice_1.setText(priceStr);
				holder.mTextPriceUnit_1.setText("");
			} else {
				priceStr = df.format(price.getPrice());
				holder.mTextPrice_1.setText(priceStr);
				holder.mTextPriceUnit_1.setText(price.getPriceUnit());
			}
			setPromotion(price, holder.mTvFR_1);
			shopName = price.getServiceTitle();
			// A service title that is empty, null, or the literal text "null" is shown as blank.
			if (TextUtils.isEmpty(shopName)
					|| TextUtils.equals(shopName, "null")) {
				shopName = "";
			}
			holder.mTextShopName_1.setText(shopName);
		} else {
			clearSlot(holder.mLayout_1, holder.mImgPic_1, holder.mTvFR_1, holder.mTextTitle_1,
					holder.mTextPrice_1, holder.mTextPriceUnit_1, holder.mTextShopName_1);
		}
		if (priceList.size() > 1) {
			price = priceList.get(1);
			holder.mLayout_2.setTag(price);

			picUrl = price.getPicUrl();
			ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic_2,
					options);
			title = price.getName();
			holder.mTextTitle_2.setText(title);
			if (price.getPrice() < 0.01) {
				priceStr = "免费";
				holder.mTextPrice_2.setText(priceStr);
				holder.mTextPriceUnit_2.setText("");
			} else {
				priceStr = df.format(price.getPrice());
				holder.mTextPrice_2.setText(priceStr);
				holder.mTextPriceUnit_2.setText(price.getPriceUnit());
			}
			setPromotion(price, holder.mTvFR_2);
			shopName = price.getServiceTitle();
			if (TextUtils.isEmpty(shopName)
					|| TextUtils.equals(shopName, "null")) {
				shopName = "";
			}
			holder.mTextShopName_2.setText(shopName);
		} else {
			clearSlot(holder.mLayout_2, holder.mImgPic_2, holder.mTvFR_2, holder.mTextTitle_2,
					holder.mTextPrice_2, holder.mTextPriceUnit_2, holder.mTextShopName_2);
		}
		if (priceList.size() > 2) {
			price = priceList.get(2);
			holder.mLayout_3.setTag(price);

			picUrl = price.getPicUrl();
			ImageLoader.getInstance().displayImage(picUrl, holder.mImgPic_3,
					options);
			title = price.getName();
			holder.mTextTitle_3.setText(title);
			if (price.getPrice() < 0.01) {
				priceStr = "免费";
				holder.mTextPrice_3.setText(priceStr);
				holder.mTextPriceUnit_3.setText("");
			} else {
				priceStr = df.format(price.getPrice());
				holder.mTextPrice_3.setText(priceStr);
				holder.mTextPriceUnit_3.setText(price.getPriceUnit());
			}
			setPromotion(price, holder.mTvFR_3);
			shopName = price.getServiceTitle();
			if (TextUtils.isEmpty(shopName)
					|| TextUtils.equals(shopName, "null")) {
				shopName = "";
			}
			holder.mTextShopName_3.setText(shopName);
		} else {
			clearSlot(holder.mLayout_3, holder.mImgPic_3, holder.mTvFR_3, holder.mTextTitle_3,
					holder.mTextPrice_3, holder.mTextPriceUnit_3, holder.mTextShopName_3);
		}

		return v;
	}

	/**
	 * Resets one slot. The null tag makes onClick ignore taps on it, a null URI makes the loader
	 * show the empty-URI placeholder from options, and the badge is hidden. The varargs texts are
	 * all set to empty, in any order.
	 */
	private void clearSlot(LinearLayout layout, MyImageView img, TextView tvFR, TextView... texts) {
		layout.setTag(null);
		ImageLoader.getInstance().displayImage(null, img, options);
		tvFR.setVisibility(View.GONE);
		for (TextView tv : texts) {
			tv.setText("");
		}
	}

	/**
	 * The first-reduction list takes precedence over the total-reduce list; only when it is null
	 * or empty is the total-reduce list used. The badge shows the chosen tier's reduce amount, and
	 * it is hidden when there is no promotion or both lists are null or empty.
	 */
	private void setPromotion(Price price, TextView tvFirstReduce) {
		Promotion promotion = price.getPromotion();
		if (promotion != null) {
			List<Promotion.TotalReduceEntity> totals = promotion.getTotal_reduce();
			List<Promotion.TotalReduceEntity> firstReductions = promotion.getFirst_reduction();
			Promotion.TotalReduceEntity reduceEntity;
			if (firstReductions != null && firstReductions.size() > 0) {
				reduceEntity = getReduceEntity(price, firstReductions);
				tvFirstReduce.setVisibility(View.VISIBLE);
				tvFirstReduce.setText(String.format("首减%s", df.format(reduceEntity.getReduce())));
			} else if (totals != null && totals.size() > 0) {
				reduceEntity = getReduceEntity(price, totals);
				tvFirstReduce.setVisibility(View.VISIBLE);
				tvFirstReduce.setText(String.format("满减%s", df.format(reduceEntity.getReduce())));
			} else {
				tvFirstReduce.setVisibility(View.GONE);
			}
		} else {
			tvFirstReduce.setVisibility(View.GONE);
		}
	}

	/**
	 * Splits the tiers by whether the threshold total is at or below the item price. Among met
	 * tiers it keeps the largest reduce, breaking ties by the smaller total. Among unmet tiers it
	 * keeps the smallest total, breaking ties by the larger reduce. A met tier wins; otherwise the
	 * nearest unmet one is returned. With tiers 50/5, 80/10 and 150/30, a price of 100 gives 80/10
	 * and a price of 40 gives 50/5. A non-empty list never returns null, since every entity lands
	 * in one bucket.
	 */
	private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> entities) {
		Promotion.TotalReduceEntity aboveEntity = null;
		Promotion.TotalReduceEntity belowEntity = null;
		for (Promotion.TotalReduceEntity entity : entities) {
			if (entity.getTotal() <= price.getPrice()) {// 满足
				if (belowEntity == null) {
					belowEntity = entity;
					continue;
				}
				if (belowEntity.getReduce() < entity.getReduce()) {
					belowEntity = entity;
				} else if (belowEntity.getReduce() == entity.getReduce()) {
					if (belowEntity.getTotal() > entity.getTotal()) {
						belowEntity = entity;
					}
				}
			} else {// 不满足
				if (aboveEntity == null) {
					aboveEntity = entity;
					continue;
				}

				if (aboveEntity.getTotal() > entity.getTotal()) {
					aboveEntity = entity;
				} else if (aboveEntity.getTotal() == entity.getTotal()) {
					if (aboveEntity.getReduce() < entity.getReduce()) {
						aboveEntity = entity;
					}
				}
			}
		}

		if (belowEntity == null) {
			belowEntity = aboveEntity;
		}
		return belowEntity;
	}

	/**
	 * Only ids 20, 22, 25 and 110 get a fixed colour; any other parsable id gets the default
	 * colour resource.
	 */
	private void setTagColor(View categorySign, String categoryId) {
		int tagId = Integer.parseInt(categoryId);
		switch (tagId) {
		case 20:
			categorySign.setBackgroundColor(Color.parseColor("#fb461c"));
			break;
		case 22:
			categorySign.setBackgroundColor(Color.parseColor("#fa721a"));
			break;
		case 25:
			categorySign.setBackgroundColor(Color.parseColor("#12c771"));
			break;
		case 110:
			categorySign.setBackgroundColor(Color.parseColor("#fe3d7b"));
			break;
		default:
			categorySign.setBackgroundResource(R.color.home_tag_default);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// A rapid second tap returns before logging or navigating, so one action never starts two
		// screens.
		if(Util.isFastDoubleClick()){
			return;
		}
		// Records the tap with the class name and view id before dispatching on it.
		CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
		switch (view.getId()) {
		case R.id.item_service_tv_more://更多商品
			Bundle bundle = (Bundle) view.getTag();
			if (bundle != null) {
				// The click action is recorded before the screen starts, the same as in
				// openServiceDetailsActivity.
				DaowayApplication.setOrderClickAction("classlist");//记录当前点击操作
				Intent categoryIntent = new Intent(mContext,
						CategoryDetailsActivity.class);
				categoryIntent.putExtra("category_id",
						bundle.getString("id"));
				categoryIntent.putExtra("category_name",
						bundle.getString("name"));
				mContext.startActivity(categoryIntent);
			}
			break;
		case R.id.item_service_layout_1://商品价格服务详情
		case R.id.item_service_layout_2:
		case R.id.item_service_layout_3:
			// Cleared slots carry a null tag, so taps on empty slots do nothing.
			Price price = (Price) view.getTag();
			if (price == null) {
				break;
			}
			String id = price.getId();
			// An empty id means there is no detail screen to open, so the tap is ignored.
			if (!TextUtils.isEmpty(id)) {
				openServiceDetailsActivity(id, price.getGroupId());
			}
			break;
		}
	}

	private void openServiceDetailsActivity(String id, String groupId) {
		DaowayApplication.setOrderClickAction("classlist");//记录当前点击操作
		Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
		// group_id is added only when non-empty, while id is always added.
		if (!TextUtils.isEmpty(groupId)) {
			intent.putExtra("group_id", groupId);
		}
		intent.putExtra("id", id);
		mContext.startActivity(intent);
	}

	/**
	 * Fields with the suffix 1, 2 or 3 belong to that product slot, and mTvFR_n is the slot's
	 * promotion badge. mTextCategorySign is a plain View that only receives a background colour.
	 */
	public static class ViewHolder {
		private TextView mTextCategoryName;
		private View mTextCategorySign;
		private TextView mTextCategoryMore;//跳转到商品更多页面
		private TextView mTextTitle_1;
		private TextView mTextPrice_1;
		private TextView mTextPriceUnit_1;
		private TextView mTextShopName_1;
		private MyImageView mImgPic_1;
		private LinearLayout mLayout_1;

		private TextView mTextTitle_2;
		private TextView mTextPrice_2;
		private TextView mTextPriceUnit_2;
		private TextView mTextShopName_2;
		private MyImageView mImgPic_2;
		private LinearLayout mLayout_2;

		private TextView mTextTitle_3;
		private TextView mTextPrice_3;
		private TextView mTextPriceUnit_3;
		private TextView mTextShopName_3;
		private MyImageView mImgPic_3;
		private LinearLayout mLayout_3;

		private TextView mTvFR_1;
		private TextView mTvFR_2;
		private TextView mTvFR_3;
	}
}
