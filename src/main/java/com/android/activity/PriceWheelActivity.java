/*
 * Lets the user pick one string from the "units" list extra on a non-cyclic wheel, preselecting
 * the KEY_UNIT extra when it is in the list. The finish button returns the chosen entry under
 * KEY_UNIT with RESULT_OK; back closes without a result.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.daojia.R;
import com.android.view.UnitWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class PriceWheelActivity extends MyBaseActivity {

	/**
	 * Key for both the incoming preselected unit and the returned choice.
	 */
	public static final String KEY_UNIT = "unit";
	private ArrayList<String> mPrices;
	private WheelView mWheelViewPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_wheel);
		Intent intent = getIntent();
		mPrices = new ArrayList<String>();
		mPrices = intent.getStringArrayListExtra("units");
		String unit = intent.getStringExtra(KEY_UNIT);

		findViewById(R.id.price_btn_back).setOnClickListener(this);
		findViewById(R.id.price_btn_finish).setOnClickListener(this);
		mWheelViewPrice = (WheelView) findViewById(R.id.price_wheel_price);

		if (mPrices != null && mPrices.size() != 0) {
			UnitWheelAdapter adapter = new UnitWheelAdapter(this, mPrices);
			mWheelViewPrice.setViewAdapter(adapter);
			mWheelViewPrice.setCyclic(false);
			// indexOf gives -1 for a unit that is missing from the list or null, leaving the wheel
			// at its default selection.
			if (mPrices.indexOf(unit) >= 0) {
				mWheelViewPrice.setCurrentItem(mPrices.indexOf(unit));
			}
		}
	}

	@Override
	protected void onDestroy() {
		mWheelViewPrice = null;
		if (mPrices != null) {
			mPrices.clear();
		}
		super.onDestroy();
	}

	@Override
	protected void myOnClick(View v) {
		int id = v.getId();
		if (R.id.price_btn_back == id) {
			finish();
		} else if (R.id.price_btn_finish == id) {
			// The wheel index maps directly into mPrices because the adapter was built from that
			// list.
			int positon = mWheelViewPrice.getCurrentItem();
			Intent intent = new Intent();
			intent.putExtra(KEY_UNIT, mPrices.get(positon));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected String currentActivityName() {
		return PriceWheelActivity.class.getSimpleName();
	}

}
