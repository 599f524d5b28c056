/*
 * Collects an Alipay account and holder name, writes them into the Account passed in the launching
 * intent, and asks UserManager to bind them. The request's outcome comes back later as a
 * broadcast, not from submit itself. MyBroadcastReceiver toasts the outcome and, on success,
 * returns the updated Account as the result and closes the screen. For phone verification, the
 * shared VerifyCodeUtil state stores the number and runs a countdown that posts to mHandler, which
 * relabels the SMS button every tick and reveals the voice-code button at 45. loadVerifyCode sends
 * the request and re-enables the voice button when the callback arrives.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.bean.Account;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.tool.VerifyCodeUtil;
import com.android.control.user.UserManager;
import com.android.control.verify.VerifyManager;
import com.android.daojia.R;
import com.android.view.MyConfirmDialog;
import com.android.view.MyToast;

import java.util.Locale;

import org.json.JSONObject;

public class BindingApliayActivity extends MyBaseActivity {

	private EditText etName;
	private EditText etNameName;
	private EditText etPhone;
	private EditText etCode;
	private Button btnNum;
	private Button sendVoiceBtn;
	private Account account;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while this
	 * screen exists.
	 */
	private BindingApliayActivity.MyBroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_apliay);
		View back = findViewById(R.id.ap_btn_back);
		back.setOnClickListener(this);

		etName = (EditText) findViewById(R.id.ap_name_et);
		etNameName = (EditText) findViewById(R.id.ap_name_et_name);

		etPhone = (EditText) findViewById(R.id.ap_phone_num);
		etCode = (EditText) findViewById(R.id.ap_phone_num_code);

		btnNum = (Button) findViewById(R.id.ap_phone_num_btn);
		sendVoiceBtn = (Button) findViewById(R.id.ap_send_voice_btn);
		Button btn = (Button) findViewById(R.id.binding_ap_btn);
		btnNum.setOnClickListener(this);
		sendVoiceBtn.setOnClickListener(this);
		btn.setOnClickListener(this);

		// The rest of the screen assumes this extra is present; without it submit() binds nothing.
		account = (Account) getIntent().getSerializableExtra("account");
		if (account != null) {
			// Treats the literal text "null" like an empty value, so such a stored field leaves
			// the input blank instead of showing the word.
			if (!TextUtils.isEmpty(account.getAlipayAccount())
					&& !TextUtils.equals("null", account.getAlipayAccount())) {
				etName.setText(account.getAlipayAccount());
			}
			if (!TextUtils.isEmpty(account.getAlipayName())
					&& !TextUtils.equals("null", account.getAlipayName())) {
				etNameName.setText(account.getAlipayName());
			}
		}

		mReceiver = new BindingApliayActivity.MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_USER_BANK_CARD");
		filter.addAction("com.android.daojia.ACTION_VERIFY");
		// From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps out, while older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void myOnClick(View v) {

		switch (v.getId()) {
		case R.id.ap_phone_num_btn:

			etCode.requestFocus();
			String phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				MyToast.showToast(this, "手机号为空");
				return;
			}

			// A non-empty number that fails Util.isPhoneNumber is ignored silently, without a
			// toast and without starting a countdown.
			if (Util.isPhoneNumber(phone)) {
				// The number is stored first because loadVerifyCode reads it back from
				// VerifyCodeUtil rather than from the field.
				VerifyCodeUtil.setPhoneNum(phone);
				VerifyCodeUtil.startCount(mHandler);
				this.loadVerifyCode(false);
				btnNum.setEnabled(false);
				// Hiding the voice button and clearing the flag means the voice option only
				// reappears once the new countdown reaches 45 again.
				sendVoiceBtn.setVisibility(View.GONE);
				VerifyCodeUtil.setSendVoice(false);
			}
			break;
		case R.id.ap_send_voice_btn:
			String phoneNum = etPhone.getText().toString().trim();
			if (Util.isPhoneNumber(phoneNum)) {
				// The flag is true from the 45 tick until a voice send succeeds; otherwise the
				// dialog only explains that a voice code is not available yet.
				if (VerifyCodeUtil.isSendVoice()) {
					sendVoiceBtn.setEnabled(false);
					this.loadVerifyCode(true);
				} else {
					this.showVoiceVerifyDialog();
				}
			}
			break;
		case R.id.binding_ap_btn:
			submit();
			break;
		case R.id.ap_btn_back:
			finish();
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return BindingApliayActivity.class.getSimpleName();
	}

	/**
	 * Checks the holder name before the account, so with both fields blank the user sees the name
	 * prompt. Success or failure is reported later through MyBroadcastReceiver.
	 */
	private void submit() {
		String str = etName.getText().toString().trim();
		String str2 = etNameName.getText().toString().trim();
		if (TextUtils.isEmpty(str2)) {
			MyToast.showToast(this, "请输入您的姓名");
			return;
		}
		if (TextUtils.isEmpty(str)) {
			MyToast.showToast(this, "请输入您的支付宝账号！");
			return;
		}
		if (account == null) {
			return;
		}
		account.setAlipayAccount(str);
		account.setAlipayName(str2);
		UserManager.getInstance(BindingApliayActivity.this).changeBindingCard(
				account);
	}

	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// msg.what carries the seconds remaining; for example 30 shows "重新发送(30)" and keeps
			// the button disabled, while 0 or less restores the send label and enables it.
			int num = msg.what;
			if (num > 0) {
				String btn_num = String.format(Locale.CHINA, "重新发送(%d)", num);
				btnNum.setText(btn_num);
				btnNum.setEnabled(false);
				// offer the voice code once the countdown reaches 45 seconds
				if (num == 45) {
					sendVoiceBtn.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}
			} else {
				btnNum.setText("发送验证码");
				btnNum.setEnabled(true);
			}
			return false;
		}
	});

	private void loadVerifyCode(final boolean isVoice) {
		// The voice branch disables the button before calling here, so this early return
		// re-enables it to avoid leaving it stuck.
		if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			sendVoiceBtn.setEnabled(true);
			return;
		}
		VerifyManager.getInstance(this).loadRegistVerification(
				VerifyCodeUtil.getPhoneNum(), isVoice, false,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject jsonData) {
						// An SMS request only toasts, while a successful voice request shows the
						// dialog and clears the flag, so the next voice tap shows the explanation
						// instead of sending again.
						if (!isVoice) {
							MyToast.showToast(BindingApliayActivity.this,
									"验证短信已发送");
						} else {
							showVoiceVerifyDialog();
							VerifyCodeUtil.setSendVoice(false);
						}
						if (sendVoiceBtn != null) {
							sendVoiceBtn.setEnabled(true);
						}
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(BindingApliayActivity.this, msg);
						VerifyCodeUtil.setRecLen((byte) -20);
						if (sendVoiceBtn != null) {
							sendVoiceBtn.setEnabled(true);
						}
					}
				});
	}

	private void showVoiceVerifyDialog() {
		MyConfirmDialog dialog = new MyConfirmDialog(this);
		if (VerifyCodeUtil.isSendVoice()) {
			dialog.setMessage(getResources().getString(R.string.voice_can_msg));
		} else {
			dialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		dialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
	}

	/**
	 * Handles two actions: a binding result, which ends the screen on success, and a verification
	 * result, which resends the same account for binding on success. Each failure shows the
	 * broadcast's "msg" text.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Boolean status = intent.getBooleanExtra("status", false);
			if ("com.android.daojia.ACTION_USER_BANK_CARD".equals(action)) {
				if (status) {
					MyToast.showToast(BindingApliayActivity.this, "支付宝绑定成功");
					// The received intent itself becomes the result data, with the updated Account
					// added under "account" for the caller.
					intent.putExtra("account", account);
					BindingApliayActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else {
					MyToast.showToast(context,
							intent.getStringExtra("msg"));
				}
			} else if ("com.android.daojia.ACTION_VERIFY".equals(action)) {
				Boolean isSuccess = intent.getBooleanExtra("status",
						false);
				if (isSuccess) {
					UserManager.getInstance(BindingApliayActivity.this)
							.changeBindingCard(account);
				} else {
					MyToast.showToast(BindingApliayActivity.this,
							intent.getStringExtra("msg"));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			// Pairs with the registration in onCreate; skipping it would leak the receiver past
			// the activity's life.
			unregisterReceiver(mReceiver);
		}
	}

}
