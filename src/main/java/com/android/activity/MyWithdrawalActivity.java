/*
 * Lets a user move received earnings out to the member wallet, a bound Alipay account or a bound
 * bank card. onStart fetches the account through UserManager, fills in the available balance and
 * the bound-account labels, and stores the parsed Account that later clicks read. The text watcher
 * limits the amount field to five integer digits and two decimals. The three selector images act
 * as one choice, with the wallet selected first. Submit checks the amount against per-method
 * minimums and the balance, sends the request, and then opens the result screen.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bean.Account;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 我收到的钱--提现界面
 */
public class MyWithdrawalActivity extends MyBaseActivity {

	private EditText et_monry; // 提现金额
	private TextView tv_can; // 可提现金额文本
	private ImageView alipaySelector; // 支付宝选择标识
	private ImageView bankSelector; // 银行卡选择标识
	private ImageView walletSelector; // 会员钱包选择标识
	private TextView tvAddAlipay; // 支付宝签约
	private TextView tvAddBank; // 银行卡签约

	/**
	 * Set only by a successful account load and null before that; showLogoutDialog writes the
	 * chosen method into its type just before submitting.
	 */
	private Account account; // 账户信息对象
	private MyProgressBarDialog pDialog;

    @Override
    protected String currentActivityName() {
        return MyWithdrawalActivity.class.getSimpleName();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shop_withdrawal);

		et_monry = (EditText) findViewById(R.id.income_et_withdrawal_money); // 提现金额
		et_monry.addTextChangedListener(new MyTextWatcher());
		// The hint is wrapped in a 15dip size span so the placeholder keeps that size whatever
		// size the field's own text uses.
		SpannableString ss = new SpannableString("请输入提现金额");
		AbsoluteSizeSpan span = new AbsoluteSizeSpan(15, true);
		// 设置字体大小 true表示前面的字体大小单位为dip，false表示前面的字体大小单位为像素px
		ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		et_monry.setHint(new SpannedString(ss));
		tv_can = (TextView) findViewById(R.id.income_withdrawal_tv_can_money);
		alipaySelector = (ImageView) findViewById(R.id.withdrawal_alipay_selector);
		bankSelector = (ImageView) findViewById(R.id.withdrawal_bank_secector);
		walletSelector = (ImageView) findViewById(R.id.withdrawal_wallet_selector);
		tvAddAlipay = (TextView) findViewById(R.id.withdrawal_tv_add_alipay);
		tvAddBank = (TextView) findViewById(R.id.withdrawal_tv_add_bank);

		// 默认选择会员钱包
		walletSelector.setSelected(true);

		// All of these clicks go to myOnClick, which tells them apart by view id.
		findViewById(R.id.income_withdrawal_btn_all).setOnClickListener(this); // 全部提现
		findViewById(R.id.withdrawal_alipay_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_card_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_wallet_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_add_alipay_account_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_add_card_account_layout).setOnClickListener(this);
		findViewById(R.id.income_btn_withdrawal_back).setOnClickListener(this);// 后退
		findViewById(R.id.income_btn_withdrawal_submit).setOnClickListener(this);// 提交
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here rather than in onCreate refreshes the balance and bound accounts each time
		// the screen comes back into view, for example after returning from a binding screen.
		loadUserAccountInfo();
	}

	/**
	 * Each correction calls setText inside onTextChanged, which runs this watcher again on the
	 * corrected text, so every rule has to produce text that it will not change again.
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				String str = s.toString();
				if (str.contains(".")) { // 输入的价格中存在点，判断小数后面的位数
					if (str.startsWith(".")) { // 第一个字符为点
						// '.5' becomes '0.5' and the cursor moves to the end.
						String result = "0" + str;
						et_monry.setText(result);
						et_monry.setSelection(result.length());
						return;
					}
					// pIndex is the longest length that keeps two decimals. For '12.345' the dot
					// is at 2, so pIndex is 5; the length 6 is over that, so the last character is
					// dropped, giving '12.34'.
					int pIndex = str.indexOf(".") + 3;
					if (str.length() > pIndex) { // 输入的字符串过长
						str = str.substring(0, str.length() - 1);
						et_monry.setText(str);
						et_monry.setSelection(str.length());
						showToast("输入的金额超出范围");
					}
					// pIndex above 8 means the dot sits after index 5, so there are more than five
					// integer digits. The character at the edit position start is cut out, and the
					// cursor stays there if it still fits.
					if (pIndex > 8) { // 整数部分位数过多
						int selection = start;
						String result = str.substring(0, start).concat(str.substring(start + 1));
						et_monry.setText(result);
						if (selection <= result.length()) {
							et_monry.setSelection(selection);
						}
						showToast("输入的金额超出范围");
					}
				} else { // 输入的字串中没有点，整个字串大于5，不能输入了
					// Without a dot a sixth digit is cut off, so '123456' becomes '12345'.
					if (str.length() > 5) {
						String result = str.substring(0, 5);
						et_monry.setText(result);
						et_monry.setSelection(result.length());
						showToast("输入的金额超出范围");
						return;
					}
					// A leading zero followed by another digit keeps only the second character, so
					// '05' becomes '5'.
					if (str.startsWith("0") && str.length() > 1) {
						String result = str.substring(1, 2);
						et_monry.setText(result);
						et_monry.setSelection(result.length());
						return;
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private void showToast(String message) {
		MyToast.showToast(this, message);
	}

	/**
	 * 加载用户的收款账户信息
	 */
	private void loadUserAccountInfo() {
		// 1.创建进度条
		if (pDialog == null) {
			pDialog = new MyProgressBarDialog(this);
		}
		// The dialog is created once and reused; showLogoutDialog shows this same instance, so it
		// depends on this method having run first.
		pDialog.show();

		// 2.请求网络获取账户钱包余额信息
		UserManager.getInstance(this).loadUserAccountInfo(new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				if (data != null) {
					Gson gson = new Gson();
					// account stays null until this succeeds; the click handlers that read it
					// return early until then.
					account = gson.fromJson(data.toString(), Account.class);

					Double totalBalance = account.getTotalBalance();
					// '#0.00' always prints two decimals and at least one integer digit, so 1234.5
					// shows as 1234.50 and 0.5 as 0.50.
					DecimalFormat df = new DecimalFormat("#0.00");
					tv_can.setText(String.format("可提现金额%s元", df.format(totalBalance)));
					if (pDialog != null) {
						pDialog.cancel();
					}

					// 设置用户支付宝用户信息
					if (!TextUtils.isEmpty(account.getAlipayAccount())
							&& !TextUtils.equals("null", account.getAlipayAccount())) {
						if (!TextUtils.isEmpty(account.getAlipayName())) {
							tvAddAlipay.setText(account.getAlipayAccount());
						}
					}

					// 设置用户银行卡用户信息
					if (!TextUtils.isEmpty(account.getBankAccount()) && !TextUtils.equals("null", account.getBankAccount())) {
						if (!TextUtils.isEmpty(account.getBankName())) {
							if (!TextUtils.isEmpty(account.getBankKaihu())) {
								String bankTitle = account.getBankKaihu(); // 银行开户行
								String bankAccount = account.getBankAccount(); // 银行卡账号
								// Only the last four characters are shown, so '6222001234' gives
								// '1234'; a value of four characters or fewer is shown whole.
								if (bankAccount.length() > 3) {
									bankAccount = bankAccount.substring(bankAccount.length() - 4);
								}
								String bankName = account.getBankName(); // 银行卡用户名
								tvAddBank.setText(String.format("%s 尾号%s %s", bankTitle, bankAccount, bankName));
							}
						}
					}
				}

			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(MyWithdrawalActivity.this, error);

				if (pDialog != null) {
					pDialog.cancel();
				}
			}
		});
	}

	/**
	 * 按所选的提现方式提交提现申请
	 */
	private void showLogoutDialog(final String bill) {

		// myOnClick clears the other two selectors when it sets one. If several were set, the
		// first match would win, in the order bank, Alipay, wallet.
		if (bankSelector.isSelected()) {
			account.setmType("bank");
		} else if (alipaySelector.isSelected()) {
			account.setmType("alipay");
		} else if (walletSelector.isSelected()) {
			account.setmType("wallet");
		}

		pDialog.show();

		UserManager.getInstance(this).toApplyWithdrawals(bill, account, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject result) {
				if (pDialog != null) {
					pDialog.cancel();
				}
				if (account != null) {
					try {
						String tag = "";
						if (TextUtils.equals(account.getmType(), "bank")) {
							tag = "银行卡";
						} else if (TextUtils.equals(account.getmType(), "alipay")) {
							tag = "支付宝";
						} else if (TextUtils.equals(account.getmType(), "wallet")) {
							tag = "会员余额";
						}

						// A bill of '50' to Alipay gives '转入支付宝50元', which
						// MyWithdrawalResultActivity reads from the 'tag' extra.
						String value = String.format("转入%s%s元", tag, bill);

						Intent intent = new Intent(MyWithdrawalActivity.this, MyWithdrawalResultActivity.class);
						intent.putExtra("tag", value);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// The withdrawal screen closes after any successful reply, so pressing back on the
				// result screen does not return here.
				finish();
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(MyWithdrawalActivity.this, error);
				if (pDialog != null) {
					pDialog.cancel();
				}
			}
		});
	}

	@Override
	protected void myOnClick(View v) {
		int id = v.getId();
		// These four actions read the balance or the bound accounts, so they are ignored until the
		// account load succeeds; the other buttons respond before that.
		if (account == null && (id == R.id.income_withdrawal_btn_all || id == R.id.withdrawal_alipay_layout
				|| id == R.id.withdrawal_card_layout || id == R.id.income_btn_withdrawal_submit)) {
			return;
		}
		switch (v.getId()) {
			case R.id.income_withdrawal_btn_all: // 全额提现
				if (account.getTotalBalance() > 0) {
					DecimalFormat df = new DecimalFormat("#0.00");
					et_monry.setText(df.format(account.getTotalBalance()));
				} else {
					showToast("");
				}
				break;
			case R.id.withdrawal_alipay_layout: // 支付宝提现
				String aliPayId = account.getAlipayAccount();
				// With a bound Alipay account the tap selects it; without one it opens the binding
				// screen and leaves the current selection unchanged.
				if (!TextUtils.isEmpty(aliPayId) && !TextUtils.equals("null", aliPayId)) {
					alipaySelector.setSelected(true);
					bankSelector.setSelected(false);
					walletSelector.setSelected(false);
				} else {
					Intent aliPayIntent = new Intent(MyWithdrawalActivity.this, BindingApliayActivity.class);
					aliPayIntent.putExtra("account", account);
					startActivity(aliPayIntent);
				}
				break;
			case R.id.withdrawal_card_layout: // 银行卡提现
				String bankAccount = account.getBankAccount();
				if (!TextUtils.isEmpty(bankAccount) && !TextUtils.equals("null", bankAccount)) {
					alipaySelector.setSelected(false);
					walletSelector.setSelected(false);
					bankSelector.setSelected(true);
				} else {
					Intent bankIntent = new Intent(MyWithdrawalActivity.this, BindingBankCardActivity.class);
					bankIntent.putExtra("account", account);
					startActivity(bankIntent);
				}
				break;
			case R.id.withdrawal_wallet_layout:  // 会员余额提现
				alipaySelector.setSelected(false);
				bankSelector.setSelected(false);
				walletSelector.setSelected(true);
				break;
			case R.id.withdrawal_add_alipay_account_layout: // 添加支付宝
				Intent aliPayAddIntent = new Intent(MyWithdrawalActivity.this, BindingApliayActivity.class);
				aliPayAddIntent.putExtra("account", account);
				startActivity(aliPayAddIntent);
				break;
			case R.id.withdrawal_add_card_account_layout:
				Intent bankCardIntent = new Intent(MyWithdrawalActivity.this, BindingBankCardActivity.class);
				bankCardIntent.putExtra("account", account);
				startActivity(bankCardIntent);
				break;
			case R.id.income_btn_withdrawal_back: // 返回
				finish();
				break;
			case R.id.income_btn_withdrawal_submit: { // 提交按钮
				// 1.判断提现金额是否为空
				String bill = et_monry.getText().toString();
				if (TextUtils.equals("", bill)) {
					MyToast.showToast(this, "请输入提现金额!");
					return;
				} else {
					// 2.判断输入金额是否存在异常
					double parseDouble = 0.0f;
					try {
						parseDouble = Double.parseDouble(bill);
					} catch (NumberFormatException e) {
						MyToast.showToast(this, "输入内容不正确!");
						return;
					}
					// 3.判断提现金额是否在合理的范围内
					// a.选择银行卡时，最低提现金额为100元
					if (bankSelector.isSelected()) {
						if (parseDouble < 100) {
							MyToast.showToast(this, "提现金额不能低于100元");
							return;
						}
					} else if (alipaySelector.isSelected()) { // b.选择支付宝时，最低提现金额为10元
						if (parseDouble < 10) {
							MyToast.showToast(this, "提现金额不能低于10元");
							return;
						}
					}
					// 在合格的范围内
					if (parseDouble >= 0.009) {
						if (parseDouble <= account.getTotalBalance()) { // 提现的钱不超出总的钱数
							if (walletSelector.isSelected()) { // 转入会员余额
								// Moving money to the wallet needs a confirmation first; Alipay
								// and bank card submit at once.
								showWalletWarningDialog(bill);
							} else if (alipaySelector.isSelected() || bankSelector.isSelected()) { // 转入支付宝或者银行卡
								showLogoutDialog(bill); // 提交提现申请
							} else {
								MyToast.showToast(this, "请先选择或添加提现账户");
							}
						} else {
							MyToast.showToast(this, "提现金额超出总金额");
						}
					} else {
						MyToast.showToast(this, "提现金额不在范围内");
					}
				}
				break;
			}
		}
	}

	/**
	 * 转入会员余额警告对话框
	 */
	private void showWalletWarningDialog(final String bill) {
		// The confirm button submits through showLogoutDialog and then dismisses the dialog;
		// cancel only closes it.
		final MyAlertDialog alertDialog = new MyAlertDialog(MyWithdrawalActivity.this);
		alertDialog.setTitle("确定要提现到会员余额吗？");
		alertDialog.setMessage("注意：提现到会员余额后，只能用于到家平台消费，不支持提现、退回操作，且不可撤销，请谨慎操作。");
		alertDialog.setNegativeButton("取消", null);
		alertDialog.setPositiveButton("确定", v -> {
            showLogoutDialog(bill);
            alertDialog.dismiss();
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the 100/200 pair is handled: the screen passes 200 back to its own caller and
		// closes.
		if (requestCode == 100 && resultCode == 200) {
			setResult(200);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
