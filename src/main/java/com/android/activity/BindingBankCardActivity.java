/*
 * Collects bank-card binding details, checks them in checkAllContent, writes them into the Account
 * from the launching intent and submits it through UserManager. MyBroadcastReceiver handles the
 * outcome, and on success it returns that Account as the result and closes the screen. The bank
 * name is chosen in BankNameActivity under request code 100. The province spinner is filled from a
 * string array, and choosing a municipality copies it into the city field. Phone verification
 * works like the Alipay screen: the shared VerifyCodeUtil countdown posts ticks to mHandler, which
 * drives the SMS button and reveals the voice button.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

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

public class BindingBankCardActivity extends MyBaseActivity {

	private EditText userName;
	private EditText bankNum;
	private TextView cardSpinner;
	private Button btn;
	private Spinner pSpinner;
	private EditText etCity;
	private EditText etBranch;
	private EditText etPhone;
	private EditText inputCode;
	private Account account;
	private Button sendVoiceBtn;
	private MyBroadcastReceiver mReceiver;

	/**
	 * Requires account to be non-null, which onCreate ensures. Each field that is neither empty
	 * nor the literal text "null" is copied into its view. The province is matched by exact text
	 * against pValues, so a stored "上海市" at index i selects position i; if nothing matches, the
	 * spinner's current selection stays.
	 */
	public void initAccountData(String[] pValues) {
		String str = account.getBankKaihu();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			cardSpinner.setText(str);
		}
		str = account.getBankAccount();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			bankNum.setText(str);
		}
		str = account.getBankName();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			userName.setText(str);
		}
		str = account.getBankProvince();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			for (int i = 0; i < pValues.length; i++) {
				if (TextUtils.equals(pValues[i], str)) {
					pSpinner.setSelection(i);
					break;
				}
			}
		}
		str = account.getBankBranch();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			etBranch.setText(str);
		}
		str = account.getBankCity();
		if (!TextUtils.isEmpty(str) && !TextUtils.equals(str, "null")) {
			etCity.setText(str);
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {

		case R.id.binding_bank_card_btn:
			this.checkAllContent();
			break;
		// Tapping either the bank text or its surrounding row opens the bank chooser; request code
		// 100 must match the check in onActivityResult.
		case R.id.binding_bank_card_spinner:
		case R.id.binding_bank_card_layout:
			Intent it = new Intent(BindingBankCardActivity.this,
					BankNameActivity.class);
			startActivityForResult(it, 100);
			break;
		case R.id.bank_btn_back:
			finish();
			break;

		// Same flow as the Alipay screen: the number is stored before the countdown starts,
		// because loadVerifyCode reads it back from VerifyCodeUtil.
		case R.id.card_phone_num_btn:
			inputCode.requestFocus();
			String phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				MyToast.showToast(this, "手机号为空");
				return;
			}

			if (Util.isPhoneNumber(phone)) {
				VerifyCodeUtil.setPhoneNum(phone);
				VerifyCodeUtil.startCount(mHandler);
				this.loadVerifyCode(false);
				// btn here is the SMS send button, not the submit button, and the countdown in
				// mHandler re-enables it.
				btn.setEnabled(false);
				sendVoiceBtn.setVisibility(View.GONE);
				VerifyCodeUtil.setSendVoice(false);
			}
			break;
		case R.id.card_send_voice_btn:
			String phoneNum = etPhone.getText().toString().trim();
			if (Util.isPhoneNumber(phoneNum)) {
				if (VerifyCodeUtil.isSendVoice()) {
					sendVoiceBtn.setEnabled(false);
					this.loadVerifyCode(true);
				} else {
					this.showVoiceVerifyDialog();
				}
			}
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return BindingBankCardActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_bank_card);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.binding_bank_card_layout);
		userName = (EditText) findViewById(R.id.binding_name_et);
		bankNum = (EditText) findViewById(R.id.binding_bank_num_et);
		cardSpinner = (TextView) findViewById(R.id.binding_bank_card_spinner);
		btn = (Button) findViewById(R.id.card_phone_num_btn);
		btn.setOnClickListener(this);
		sendVoiceBtn = (Button) findViewById(R.id.card_send_voice_btn);
		sendVoiceBtn.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.card_phone_num);
		inputCode = (EditText) findViewById(R.id.card_phone_num_code);

		pSpinner = (Spinner) findViewById(R.id.binding_bank_card_province_spinner);
		etCity = (EditText) findViewById(R.id.binding_bank_card_et_city);
		etBranch = (EditText) findViewById(R.id.binding_bank_card_branch);

		// Both the adapter and initAccountData use pValues, so spinner positions line up with
		// array indices.
		String[] pValues = getResources().getStringArray(R.array.spinnername);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_item, pValues);
		pSpinner.setAdapter(adapter);
		pSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		rl.setOnClickListener(this);
		cardSpinner.setOnClickListener(this);
		View back = findViewById(R.id.bank_btn_back);
		back.setOnClickListener(this);
		View view = findViewById(R.id.binding_bank_card_btn);
		view.setOnClickListener(this);

		// initAccountData and checkAllContent both need account. initAccountData is skipped and
		// checkAllContent submits nothing when the extra is absent.
		account = (Account) getIntent().getSerializableExtra("account");
		if (account != null) {
			this.initAccountData(pValues);
		}

		mReceiver = new BindingBankCardActivity.MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_USER_BANK_CARD");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * msg.what is the seconds left; for example 12 shows "重新发送(12)", and 0 or less restores
	 * "发送验证码" and re-enables btn.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			int num = msg.what;
			if (num > 0) {
				String btn_num = String.format(Locale.CHINA, "重新发送(%d)", num);
				btn.setText(btn_num);
				btn.setEnabled(false);
				// offer the voice code once the countdown reaches 45 seconds
				if (num == 45) {
					sendVoiceBtn.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}
			} else {
				btn.setText("发送验证码");
				btn.setEnabled(true);
			}
			return false;
		}
	});

	private void loadVerifyCode(final boolean isVoice) {
		// With no stored number the request is skipped and sendVoiceBtn keeps whatever enabled
		// state the click handler gave it.
		if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			return;
		}
		VerifyManager.getInstance(this).loadRegistVerification(
				VerifyCodeUtil.getPhoneNum(), isVoice, false,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject jsonData) {
						if (!isVoice) {
							MyToast.showToast(BindingBankCardActivity.this,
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
						MyToast.showToast(BindingBankCardActivity.this, msg);
						// Success and failure both re-enable sendVoiceBtn, so a voice request
						// disabled in myOnClick becomes tappable again once the server answers.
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
	 * Checks fields in on-screen order and stops at the first problem with a dialog: name,
	 * province (the placeholder "请选择开户行省份" counts as unselected), city, bank, branch, then card.
	 * The length rule counts characters of the trimmed text, so a 15-character entry is rejected
	 * and a 19-character one passes.
	 */
	private void checkAllContent() {
		String str = userName.getText().toString().trim();
		if (TextUtils.isEmpty(str)) {
			MyToast.showDialog(this, "请输入账户名称");
			return;
		}
		String strSpinner = (String) pSpinner.getSelectedItem();
		if (TextUtils.equals(strSpinner, "请选择开户行省份")) {
			MyToast.showDialog(this, "请选择开户行省份");
			return;
		}
		String city = etCity.getText().toString().trim();
		if (TextUtils.isEmpty(city)) {
			MyToast.showDialog(this, "请输入开户行城市");
			return;
		}
		String bankKaihu = cardSpinner.getText().toString().trim();
		if (TextUtils.isEmpty(bankKaihu)) {
			MyToast.showDialog(this, "请输入开户银行");
			return;
		}

		String branch = etBranch.getText().toString().trim();
		if (TextUtils.isEmpty(branch)) {
			MyToast.showDialog(this, "请输入开户支行");
			return;
		}
		String card = bankNum.getText().toString().trim();
		if (TextUtils.isEmpty(card)) {
			MyToast.showDialog(this, "请输入银行卡号");
			return;
		}
		// card numbers are accepted with 16 to 19 digits
		if (card.length() < 16 || card.length() > 19) {
			MyToast.showDialog(this, "请输入正确银行卡号");
			return;
		}
		// All fields are valid, but without an Account from the intent there is nothing to update,
		// so the method returns with no message.
		if (account == null) {
			return;
		}
		account.setBankName(str);
		account.setBankKaihu(bankKaihu);
		account.setBankAccount(card);
		account.setBankProvince(strSpinner);
		account.setBankCity(city);
		account.setBankBranch(branch);
		UserManager.getInstance(BindingBankCardActivity.this).changeBindingCard(
				account);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts only result code 100, not RESULT_OK, together with the "bankName" extra; a
		// cancelled chooser leaves the current bank text as it was.
		if (requestCode == 100 && resultCode == 100) {
			String name = data.getStringExtra("bankName");
			cardSpinner.setText(name);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so broadcasts stop arriving once the screen is
		// destroyed.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Runs on every selection, including the one made from the saved province, and only overwrites
	 * the city field for the four listed names.
	 */
	private class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			String place_item = (String) pSpinner.getItemAtPosition(position);
			// municipalities are their own city
			if (TextUtils.equals(place_item, "北京市")
					|| TextUtils.equals(place_item, "天津市")
					|| TextUtils.equals(place_item, "上海市")
					|| TextUtils.equals(place_item, "重庆市")) {
				etCity.setText(place_item);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * A bank-card action with status true toasts success, returns the Account and finishes; status
	 * false shows the broadcast's "msg" text and keeps the form open for correction.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Boolean status = intent.getBooleanExtra("status", false);
			if ("com.android.daojia.ACTION_USER_BANK_CARD".equals(action)) {
				if (status) {
					MyToast.showToast(BindingBankCardActivity.this, "银行卡绑定成功");
					// The incoming broadcast intent is reused as result data, carrying the Account
					// that checkAllContent updated.
					intent.putExtra("account", account);
					BindingBankCardActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else {
					MyToast.showToast(context,
							intent.getStringExtra("msg"));
				}
			} else if ("com.android.daojia.ACTION_VERIFY".equals(action)) {
				Boolean isSuccess = intent.getBooleanExtra("status",
						false);
				if (isSuccess) {
					UserManager.getInstance(BindingBankCardActivity.this)
							.changeBindingCard(account);
				} else {
					MyToast.showToast(BindingBankCardActivity.this,
							intent.getStringExtra("msg"));
				}
			}
		}
	}

}
