/*
 * Binds a list of Coupon objects to list rows. Each row is inflated from one layout, and its child
 * views are cached in a ViewHolder stored as the view's tag. getView reads the coupon at the
 * requested position and fills its text fields. From the coupon's claimed state, claim ratio and
 * type it also picks the labels, an icon's visibility, the button's color and the row background.
 * getAllowLevel turns the numeric minimum level into the label shown in the level view.
 */
package com.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bean.Coupon;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyCouponsAdapter extends BaseAdapter {
	private ArrayList<Coupon> coupons;
	private Context mContext;
    private MyProgressBarDialog mProgressDialog;
    private DecimalFormat df;
    private int couponsHeight;
    
	public MyCouponsAdapter(Context mContext, ArrayList<Coupon> coupons) {
		super();
		this.mContext = mContext;
		this.coupons = coupons;
		mProgressDialog = new MyProgressBarDialog(mContext);
		// One formatter is used for both the coupon amount and the claimed percentage, so both
		// show the same number style.
		df = Util.getDecimalFormat();
		couponsHeight  = (Util.getScreenWidth(mContext)-DisplayUtil.dip2px(mContext,20))/4; 
	}
	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder in its tag, so inflation and view lookups
		// happen only for new rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_get_coupon, null);
			holder.itembg = (LinearLayout) convertView.findViewById(R.id.get_coupon_item_bg);
			holder.ivYl = (ImageView) convertView.findViewById(R.id.get_coupon_iv_yl);
			holder.itemLayout3 = (LinearLayout) convertView.findViewById(R.id.get_coupon_layout_3);
			holder.category_name = (TextView) convertView.findViewById(R.id.get_coupon_tv_category);
			holder.name = (TextView) convertView.findViewById(R.id.get_coupon_name);
			holder.level = (TextView) convertView.findViewById(R.id.get_coupon_level);
			holder.money = (TextView) convertView.findViewById(R.id.get_coupon_denomination);
			holder.desc = (TextView) convertView.findViewById(R.id.get_coupon_desc);
			holder.ratio = (TextView) convertView.findViewById(R.id.get_coupon_already_text);
			holder.btnGet = (Button) convertView.findViewById(R.id.get_coupon_btn_get);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Coupon coupon = coupons.get(position);
		holder.money.setText(df.format(coupon.getBill()));
		String categoryName = coupon.getCategoryName();
		// An empty value and the literal text "null" are both shown as blank, so a missing field
		// never prints the word null.
		if(TextUtils.isEmpty(categoryName)|| TextUtils.equals("null",categoryName)){
			holder.category_name.setText("");
		}else{
			holder.category_name.setText(categoryName);
		}
		String name = coupon.getName();
		if(TextUtils.isEmpty(name) || TextUtils.equals("null",name)){
			holder.name.setText("");
		}else{
			holder.name.setText(name);
		}
		// Levels outside the four mapped values give an empty label, which takes the blank branch
		// below instead of the formatted level sentence.
		String allowLevel = getAllowLevel(coupon.getMinLinquLevel());
		if(TextUtils.isEmpty(allowLevel) || TextUtils.equals("null",allowLevel)){
			holder.level.setText("");
		}else{
			holder.level.setText(String.format("限%s会员以上领取", allowLevel));
		}
		holder.desc.setText(coupon.getNote());
		// Both branches set the ratio text, button text and icon visibility, because a recycled
		// row may still hold values from a different coupon.
		if (coupon.isLinqu()) {
			holder.ratio.setText("");
			holder.btnGet.setText("去使用");
			holder.ivYl.setVisibility(View.VISIBLE);
		} else {
			holder.ivYl.setVisibility(View.GONE);
			// Exact equality with 1 marks a fully claimed coupon. Any other ratio, e.g. 0.35, is
			// multiplied to 35 and shown with a trailing percent sign from the %% escape.
			if (coupon.getLinquRatio() == 1) {
				holder.ratio.setText("全部抢完");
				holder.btnGet.setText("进店看看");
			} else {
				double d = coupon.getLinquRatio() * 100;
				holder.ratio.setText(String.format("已抢%s%%", df.format(d)));
				holder.btnGet.setText("立即领取");
			}
		}
		// Only the type string "daoway" selects the first color and background; any other type,
		// including null, takes the second pair.
		if (TextUtils.equals("daoway", coupon.getType())) {
			int textColor = mContext.getResources().getColor(R.color.text_5);
			holder.btnGet.setTextColor(textColor);
			holder.itembg.setBackgroundResource(R.mipmap.img_coupon_daoway);
		} else {
			int textColor = mContext.getResources().getColor(R.color.text_4);
			holder.btnGet.setTextColor(textColor);
			holder.itembg.setBackgroundResource(R.mipmap.img_coupon_shangjia);
		}
		return convertView;
	}

	private String getAllowLevel(int level) {
		String rt = "";
		// Only the exact values 100, 200, 300 and 400 map to labels; e.g. 250 returns "".
		switch (level) {
		case 100:
			rt = "青铜";
			break;
		case 200:
			rt = "白银";
			break;
		case 300:
			rt = "黄金";
			break;
		case 400:
			rt = "钻石";
			break;
		default:
			break;
		}
		return rt;
	}
	/**
	 * Holds the child views found once per inflated row, so getView can rebind a recycled row
	 * without repeating the lookups.
	 */
	static class ViewHolder {
		LinearLayout itembg;
		ImageView ivYl;
		LinearLayout itemLayout3;
		TextView category_name;
		TextView name;
		TextView level;
		TextView money;
		TextView desc;
		TextView ratio;
		Button btnGet;
	}
}
