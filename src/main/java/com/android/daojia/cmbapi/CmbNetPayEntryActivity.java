/*
 * Routes a return from the bank's web payment pages, which arrives as the intent's data URI. A
 * recharge return goes to the wallet, and an order or append payment return goes to payment
 * selection. The activity then closes itself at once.
 */
package com.android.daojia.cmbapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.activity.MeWalletActivity;
import com.android.activity.MyBaseActivity;
import com.android.activity.SelectBuyPaymentActivity;

/**
 * 银行结果页面跳转
 * 
 */
public class CmbNetPayEntryActivity extends MyBaseActivity {

	@Override
	protected void myOnClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String data = intent.getDataString();
		// TextUtils.equals accepts null, so an intent with no data URI matches neither branch and
		// goes straight to finish.
		if (TextUtils.equals(data, "daoway://h5/cmb/recharge/back")) {
			// 充值返回时跳转到我的钱包
			Intent goIntent = new Intent(this, MeWalletActivity.class);
			startActivity(goIntent);
		} else if ("daoway://h5/cmb/payOrder/back".equals(data)|| "daoway://h5/cmb/payAppend/back".equals(data)) {
			// 订单支付返回时跳转到选择支付方式
			Intent goIntent = new Intent(this, SelectBuyPaymentActivity.class);
			startActivity(goIntent);
		}
		// finish is always called, so this activity never shows a screen of its own, and an
		// unrecognised URI simply closes it.
		finish();
	}

	@Override
	protected String currentActivityName() {
		return CmbNetPayEntryActivity.class.getSimpleName();
	}
}
