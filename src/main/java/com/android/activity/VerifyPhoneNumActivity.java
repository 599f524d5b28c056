/*
 * Lets the user request an SMS or voice verification code for a phone number and then submit the
 * code. A countdown driven by VerifyCodeUtil posts ticks to mHandler, which relabels and disables
 * the send button and reveals the voice button at a fixed tick. The countdown and the phone number
 * live in VerifyCodeUtil rather than in the activity, so a reopened screen resumes them. Results
 * reach the screen both through a listener and through two app broadcasts handled by
 * mBroadcastReceiver. Submitting either logs in through UserManager or asks VerifyManager to
 * verify, and the verify outcome returns as a broadcast.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.tool.VerifyCodeUtil;
import com.android.control.user.UserManager;
import com.android.control.verify.VerifyManager;
import com.android.daojia.R;
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import org.json.JSONObject;

/**
 * 短信验证页面
 */
public class VerifyPhoneNumActivity extends MyBaseActivity {
	private View clear;
	private EditText etPhone;
	private EditText inputCode;
	private Button btn;
	private View btnSendVoice;// 发送语音验证按钮
	/**
	 * Set when a code is requested, or copied from the field at submit if still empty; it is
	 * returned as "phoneNum" on a successful verify.
	 */
	private String phone;
	private String userId;
	/**
	 * Filled from "data.login_phone" in the code-request response and false when that object is
	 * absent; together with userId it selects the login path in submit.
	 */
	private boolean login_phone; // 是否手机号登录
	/**
	 * Shown at submit and cancelled on a failed verify, on login success and on login failure.
	 */
	private MyProgressBarDialog pb;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On success this shows the SMS toast or, for voice, the voice dialog and clears the
			// voice flag. On failure it resets the countdown length and shows the server message
			// or a default. Both outcomes re-enable the voice button, which was disabled when the
			// voice request was sent.
			if ("com.android.daojia.ACTION_VERIFICATION_LOAD_OVER".equals(action)) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					// With the extra missing, a success is treated as a voice result.
					boolean isVoice = intent.getBooleanExtra("isVoice", true);
					if (!isVoice) {
						showToast("验证短信已发送");
					} else {
						showVoiceVerifyDialog();
						VerifyCodeUtil.setSendVoice(false);
					}
				} else {
					VerifyCodeUtil.setRecLen((byte) -20);
					String msg = intent.getStringExtra("msg");
					if (TextUtils.isEmpty(msg)) {
						msg = "获取验证码失败，请重试一下";
					}
					MyToast.showToast(context, msg);
				}
				if (btnSendVoice != null) {
					btnSendVoice.setEnabled(true);
				}
			} else if ("com.android.daojia.ACTION_VERIFY".equals(action)) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					showToast("验证成功");
					loginTOF = true;
					Intent data = new Intent();
					data.putExtra("phoneNum", phone);
					VerifyPhoneNumActivity.this.setResult(RESULT_OK, data);
					finish();
				} else {
					pb.cancel();
					showToast(intent.getStringExtra("msg"));
				}
			}
		}
	};

	/**
	 * msg.what carries the remaining count. A positive count shows it on a disabled button; for
	 * example, 45 shows "重新发送(45)" and also reveals and enables voice sending. Zero or below
	 * restores the enabled send label.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int count = msg.what;
			if (count > 0) {
				btn.setText(String.format("重新发送(%d)", count));
				btn.setEnabled(false);
				if (count == 45) {
					btnSendVoice.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}
			} else {
				btn.setText("发送验证码");
				btn.setEnabled(true);
			}

		}

		;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone_num);
		String num = getIntent().getStringExtra("phoneNum");
		userId = getIntent().getStringExtra("userId");
		clear = findViewById(R.id.verity_phone_btn_clear);
		etPhone = (EditText) findViewById(R.id.verity_phone_num);
		inputCode = (EditText) findViewById(R.id.verity_phone_num_code);
		btn = (Button) findViewById(R.id.verity_phone_num_btn);
		pb = new MyProgressBarDialog(this);
		btnSendVoice = findViewById(R.id.verify_send_voice_btn);

		etPhone.addTextChangedListener(new MyTextWatcher());
		findViewById(R.id.verity_btn_finish).setOnClickListener(this);
		findViewById(R.id.verity_btn_back).setOnClickListener(this);
		btn.setOnClickListener(this);
		clear.setOnClickListener(this);
		btnSendVoice.setOnClickListener(this);

		initBroadcast();
		// The literal string "null" is treated as no number; a prefilled number leaves the cursor
		// at its end.
		if (!TextUtils.isEmpty(num) && !"null".equals(num)) {
			etPhone.setText(num);
			Editable text = etPhone.getText();
			if (text instanceof Spannable) {
				Selection.setSelection((Spannable) text, text.length());
			}
		}

		// 倒计时未结束时继续计时
		if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum()) && VerifyCodeUtil.getRecLen() != 60) {
			VerifyCodeUtil.startCount(mHandler);
		}
	}

	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_VERIFICATION_LOAD_OVER");
		filter.addAction("com.android.daojia.ACTION_VERIFY");
		// Not exported, so only broadcasts from this app reach the receiver; it is unregistered in
		// onDestroy.
		registerReceiver(mBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press cancels the screen; repeated key events fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {

			case R.id.verify_send_voice_btn:// 发送语音验证码
				phone = etPhone.getText().toString().trim();
				if (!Util.isPhoneNumber(phone)) {
					showToast("请输入正确的手机号码！");
				} else {
					// Voice sending is allowed only after the countdown has reached 45; otherwise
					// the dialog explains why it is unavailable.
					if (VerifyCodeUtil.isSendVoice()) {
						btnSendVoice.setEnabled(false);
						loadVerifyCode(true);
					} else {
						showVoiceVerifyDialog();
					}
				}
				break;
			case R.id.verity_btn_back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.verity_btn_finish:
				submit();
				break;
			case R.id.verity_phone_btn_clear:
				etPhone.setText("");
				break;
			case R.id.verity_phone_num_btn:
				inputCode.requestFocus();
				phone = etPhone.getText().toString().trim();
				if (!Util.isPhoneNumber(phone)) {
					showToast("请输入正确的手机号码！");
				} else {
					// The number must be stored first, because loadVerifyCode reads it from
					// VerifyCodeUtil and returns early when it is empty. Voice is then hidden and
					// disabled until the new countdown reaches 45 again.
					VerifyCodeUtil.setPhoneNum(phone);
					VerifyCodeUtil.startCount(mHandler);
					loadVerifyCode(false);
					btn.setEnabled(false);
					btnSendVoice.setVisibility(View.GONE);
					VerifyCodeUtil.setSendVoice(false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 显示语音验证码按钮的提示内容
	 */
	private void showVoiceVerifyDialog() {
		final MyConfirmDialog confirmDialog = new MyConfirmDialog(VerifyPhoneNumActivity.this);
		if (VerifyCodeUtil.isSendVoice()) {
			confirmDialog.setMessage(getResources().getString(R.string.voice_can_msg));
		} else {
			confirmDialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		confirmDialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence str, int start, int before, int count) {

			if (TextUtils.isEmpty(str)) {
				clear.setVisibility(View.INVISIBLE);
			} else {
				clear.setVisibility(View.VISIBLE);
			}

		}

	}

	private void loadVerifyCode(final boolean isVoice) {
		// No stored number means no request has been started, so nothing is sent.
		if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			return;
		}
		VerifyManager.getInstance(VerifyPhoneNumActivity.this).loadVerification(VerifyCodeUtil.getPhoneNum(), isVoice, new MyDownloadListener() {

			@Override
			public void onFail(String msg) {

				// Mirrors the failure branch of the load-over broadcast.
				VerifyCodeUtil.setRecLen((byte) -20);
				if (TextUtils.isEmpty(msg)) {
					msg = "获取验证码失败，请重试一下";
				}
				MyToast.showToast(VerifyPhoneNumActivity.this, msg);
			}

			@Override
			public void onSuccess(JSONObject json) {
				JSONObject jsonData = json.optJSONObject("data");
				login_phone = jsonData == null ? false : jsonData.optBoolean("login_phone", false);
				if (!isVoice) {
					showToast("验证短信已发送");
				} else {
					showVoiceVerifyDialog();
					VerifyCodeUtil.setSendVoice(false);
				}
			}
		});

	}

	private void showToast(String toast) {
		Toast.makeText(VerifyPhoneNumActivity.this, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 提交验证
	 */
	private void submit() {
		String phoneNum = etPhone.getText().toString().trim();
		// The number must be "1" followed by ten digits (11 in all), and the code must be 1 to 8
		// digits.
		if (TextUtils.isEmpty(phoneNum)) {
			showToast("请输入手机号码！");
			return;
		} else if (!Util.isPhoneNumberValid(phoneNum, "^[1][0-9]{10}$")) {
			showToast("手机号码不正确!");
			return;
		} else if (TextUtils.isEmpty(phone)) {
			phone = phoneNum;
		}
		String code = inputCode.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			showToast("请输入验证码！");
		} else if (!Util.isPhoneNumberValid(code, "^[0-9]{1,8}$")) {
			showToast("验证码不正确");
		} else {
			pb.show();
			// The login path finishes with result code 222. The other path only sends the verify
			// request, and its result arrives through the ACTION_VERIFY broadcast.
			if (login_phone && userId != null) {// 手机号登录
				UserManager.getInstance(this).loginForVerify(userId, phoneNum, code, new UserManager.LoginListener() {
					@Override
					public void onSuccess(User user) {
						if (pb != null) {
							pb.cancel();
						}
						setResult(222);
						finish();
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(VerifyPhoneNumActivity.this, msg);
						if (pb != null) {
							pb.cancel();
						}
					}
				});
			} else {
				VerifyManager.getInstance(VerifyPhoneNumActivity.this).verify(code, phone);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return VerifyPhoneNumActivity.class.getSimpleName();
	}

}
