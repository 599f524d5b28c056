/*
 * Builds a product list row from the layout_item_supermarket resource, which holds two product
 * cells, and caches their child views in an SmViewHolder attached as the row's tag. Callers fill a
 * row by reading the holder back with getTag instead of repeating findViewById. Fields without a
 * suffix belong to one cell and the _1 fields to the other, while itemLeftLayout and
 * itemRightLayout hold the two cell containers.
 */
package com.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.daojia.R;

/**
 *控件类
 */
 public class SupermarketLayoutItemFactory {

	/**
	 * 创建商品模板
	 */
	public View createSupermarketLayoutItem(Context context) {
		SmViewHolder holder = new SmViewHolder();
		// Inflated with no parent, so the container that adds the row supplies its layout params.
		View view = View.inflate(context, R.layout.layout_item_supermarket, null);
		holder.mTextTitle = (TextView) view.findViewById(R.id.item_supermarket_text_title);
		holder.mTextPrice = (TextView) view.findViewById(R.id.item_supermarket_text_price);
		holder.mTextOriginalPrice = (TextView) view.findViewById(R.id.item_supermarket_text_original_price);
		holder.mTextDetails = (TextView) view.findViewById(R.id.item_supermarket_text_details);
		// The cast requires this id to be a MyImageView in the layout; otherwise creation throws
		// ClassCastException.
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
		
		// The tag is the only link from the row to its holder; binding code reads it back.
		view.setTag(holder);
		return view;
	}

	/**
	 * 商品展示模板
	 * @ClassName SmViewHolder
	 */
	public static class SmViewHolder {

		public MyImageView mImgPic;// 图片
		public ImageView mImgTag;// 标签
		public TextView mTextTitle;// 标题
		public TextView mTextPrice;// 价格
		public TextView mTextOriginalPrice;// 原价格
		public TextView mTextDetails;// 详情
		/**
		 * The distance and tag-icon fields, plain and _1, are not looked up by
		 * createSupermarketLayoutItem and stay null unless set elsewhere.
		 */
		public TextView mDistanceTxt;// 距离
		public LinearLayout mDistance;// 距离布局
		public LinearLayout mTagIcons;// 标签图标集合
		public ImageView mIvReduce;// 减号
		public TextView mTvBuyNum;
		public ImageView mIvPlus;
		
		public MyImageView mImgPic_1;// 图片
		public TextView mTextTitle_1;// 标题
		public TextView mTextOriginalPrice_1;// 原价格
		public TextView mTextPrice_1;// 价格
		public TextView mTextDetails_1;// 详情
		public TextView mDistanceTxt_1;// 距离
		public ImageView mImgTag_1;// 标签
		public LinearLayout mDistance_1;// 距离布局
		public LinearLayout mTagIcons_1;// 标签图标集合
		public ImageView mIvReduce_1;// 减号
		public TextView mTvBuyNum_1;
		public ImageView mIvPlus_1;
		
		public View itemLeftLayout;
		public View itemRightLayout;
	}

}
