/*
 * Lists the sub-items of a service order, one row per chosen price line with image, name, unit
 * price, quantity and total. The Service1 comes from the launching intent, or from the saved state
 * after a restart. onSaveInstanceState stores it under the same key so it survives that restart.
 * initSubItems builds all rows once in onCreate.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看订单详情
 */
public class BuyDetailsActivity extends MyBaseActivity{

	private Service1 mService;
	private LinearLayout itemLayout;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_details);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.img_pic_default)
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true).build();

		Intent intent = getIntent();
		// After a restart the saved copy is used instead of the intent extra.
		if (savedInstanceState != null) {
			mService = (Service1) savedInstanceState
					.getSerializable("mService");
		} else {
			mService = (Service1) intent.getSerializableExtra("mService");
		}

		itemLayout = (LinearLayout) findViewById(R.id.buy_guest_details_layout_sub_service);
		findViewById(R.id.buy_btn_back_details).setOnClickListener(
				view -> finish());
		initSubItems();
	}

	private void initSubItems() {
		// mService must be non-null here, from one of the two sources, or this loop fails.
		for (Price p : mService.getPrices()) {
			// Only lines that are checked and have at least one unit get a row.
			if (p.isChecked() && p.getQuantity() >= 1) {
				View inflate = View
						.inflate(this, R.layout.layout_buy_item, null);

				MyImageView subServiceImage = (MyImageView) inflate
						.findViewById(R.id.order_guest_sub_item_image2);
				TextView subServiceName = (TextView) inflate
						.findViewById(R.id.order_guest_sub_item_name2);
				TextView subServiceSign = (TextView) inflate
						.findViewById(R.id.order_guest_sub_item_sign2);// ￥符号
				TextView subServiceNum = (TextView) inflate
						.findViewById(R.id.order_guest_sub_item_num2);// 数量
				TextView subServicePrice = (TextView) inflate
						.findViewById(R.id.order_guest_sub_item_price2);// 单价
				TextView subServiceAllPrice = (TextView) inflate
						.findViewById(R.id.order_guest_sub_item_total_price2);// 总价

				ImageLoader.getInstance().displayImage(p.getPicUrl(),
						subServiceImage, options);
				subServiceName.setText(p.getName());
				double price = p.getPrice();
				// Prices under 0.01 count as free: the currency sign and the quantity are hidden,
				// but both price texts are still filled in.
				if (price < 0.01) {
					subServiceSign.setVisibility(View.GONE);
					subServiceNum.setVisibility(View.GONE);
				}
				int num = p.getQuantity();
				if (num < 1) {
					num = 1;
				}

				subServiceNum.setText(String.valueOf(num));
				subServicePrice.setText(Util.priceFormat(price));
				// Example: a price of 12.5 with quantity 3 shows 12.5 as the unit price and 37.5
				// as the total, each formatted by Util.priceFormat.
				subServiceAllPrice.setText(Util.priceFormat(price * num));
				itemLayout.addView(inflate);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("mService", mService);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected String currentActivityName() {
		return BuyDetailsActivity.class.getSimpleName();
	}

	@Override
	protected void myOnClick(View v) {
	}
}
