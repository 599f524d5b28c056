/*
 * Shows the payment screen for one order and carries a payment through to the order-complete page.
 * The order id, amount, creation time, coupon and flags come from the launching Intent or the
 * saved state. Five image views act as one radio group, and the confirm click asks OrderManager
 * for a prepay for the selected method. Results come back three ways: broadcasts handled by
 * MyBroadcastReceiver (WeChat, Alipay, wallet balance, coupon URL), listener callbacks, and
 * onActivityResult. Paid orders then go through checkIsFirstOrder or straight to the finish page.
 * One progress dialog is shown around each network step, and a Handler ticks each second to show
 * what is left of the 15-minute window.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.alipay.MyAlipay;
import com.android.bean.ALIPrepay;
import com.android.bean.User;
import com.android.bean.WXPrepay;
import com.android.bean.WXResult;
import com.android.control.order.OrderManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.daojia.wxapi.WXpayment;
import com.android.data.DB;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 选择支付方式
 */
public class SelectBuyPaymentActivity extends MyBaseActivity {

	/**
	 * One radio group kept by setSelected: radio1 is WeChat, radio2 Alipay, radio3 UnionPay bank,
	 * radio4 the SE provider, radioWallet the member balance. The codes saved with DB.savePayment
	 * are 1, 2, 5, 6 and 4 in that order.
	 */
	private ImageView radio1, radio2, radio3, radio4, radioWallet;
	/**
	 * Always prints two decimals with no grouping, e.g. 5 becomes "5.00" and 1234.5 becomes
	 * "1234.50".
	 */
	private DecimalFormat moneyFormat;
	/** 剩余确认支付时间 */
	private final long surplusTime = 15 * 60 * 1000;
	private TextView tvSurplusTime;
	/**
	 * Sent with every prepay request and used to poll the order status; loadUserPayState does
	 * nothing while it is empty.
	 */
	private String orderId;

	/**
	 * Compared with fromActivityStr in backPayment; when they match, leaving also reopens the
	 * splash and switches the main page.
	 */
	public static final String BACK_BUY = "BuyInforFragment";

	private TextView txt_wallet;
	private Button btnPay;
	private MyBroadcastReceiver mReceiver;
	/**
	 * Rounded to two decimals in onCreate before it is shown or sent; any amount above 3000 forces
	 * Alipay as the default choice.
	 */
	private double totalMoney;
	/**
	 * Stays 0.0 until the wallet-info broadcast arrives, so until then the wallet check at confirm
	 * fails for any positive total.
	 */
	private double money_wallet = 0.0;
	private String couponId = "";
	/** 补差页面提交 */
	private String appendOrderId;
	/**
	 * Stays -1 when no creation time was passed; a negative value turns the countdown off, and
	 * backPayment only checks expiry when it is above zero.
	 */
	private long createTime;

	/**
	 * Registered on the receiver; any broadcast with this action just cancels the progress dialog.
	 */
	public static final String DIALOG_CANCEL = "SELECTBUYPAYMENTACTIVITY_CANCEL_DIALOG";
	/**
	 * Shared by every payment path; each success, failure and error branch cancels it.
	 */
	private MyProgressBarDialog dialog;
	/** 是否来自订单支付 */
	private boolean isOrderPay;
	/** 支付页面的来源页面 **/
	private String fromActivityStr;

	// 华为二次支付相关配置
	private ImageView paySEIcon;
	private TextView paySEName;

	private View layoutSEPay;
	/**
	 * Set only when the SE query reports provider "04", and passed to startSEPay for radio4
	 * payments.
	 */
	private String seType;
	/**
	 * Shown together with tvRecharge only when loadRechargeInfo gets a non-empty promotion text.
	 */
	private View btnRecharge;
	private TextView tvRecharge;
	private TextView tvBankPayConfig;
	private TextView tvSePayConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle keys mirror onSaveInstanceState; the coupon uses "couponId" in the Intent but
		// "coupon_id" in the saved state.
		if (null == savedInstanceState) {
			Intent intent = getIntent();
			orderId = intent.getStringExtra("myOrderId");
			appendOrderId = intent.getStringExtra("appendOrderId");
			totalMoney = intent.getDoubleExtra("totalMoney", 0);
			createTime = intent.getLongExtra("createTime", -1);
			couponId = intent.getStringExtra("couponId");
			isOrderPay = intent.getBooleanExtra("isOrderPay", false);
			fromActivityStr = intent.getStringExtra("operationState");
		} else {
			orderId = savedInstanceState.getString("myOrderId");
			appendOrderId = savedInstanceState.getString("appendOrderId");
			totalMoney = savedInstanceState.getDouble("totalMoney", 0);
			createTime = savedInstanceState.getLong("createTime", -1);
			couponId = savedInstanceState.getString("coupon_id");
			isOrderPay = savedInstanceState.getBoolean("isOrderPay", false);
			fromActivityStr = savedInstanceState.getString("operationState");
		}

		setContentView(R.layout.activity_select_buy_payment);
		tvSurplusTime = (TextView) findViewById(R.id.payment_tv_surplus_time);

		txt_wallet = (TextView) findViewById(R.id.but_price_text_wallet);
		TextView tvTotalMoney = (TextView) findViewById(R.id.select_real_pay);

		tvBankPayConfig = (TextView) findViewById(R.id.payment_tv_bank_config);
		tvSePayConfig = (TextView) findViewById(R.id.payment_tv_se_config);

		tvRecharge = (TextView) findViewById(R.id.payment_wallet_tv_recharge);
		btnRecharge = findViewById(R.id.payment_wallet_btn_recharge);
		btnRecharge.setOnClickListener(this);

		// Rounding before display keeps the shown price, the wallet comparison and the amount sent
		// to the server the same.
		totalMoney = ArithTool.round(totalMoney, 2);
		moneyFormat = new DecimalFormat("####0.00");
		tvTotalMoney.setText(String.format("¥%s", moneyFormat.format(totalMoney)));

		btnPay = (Button) findViewById(R.id.payment_btn_ok);

		radioWallet = (ImageView) findViewById(R.id.payment_wallet_radio);
		radio1 = (ImageView) findViewById(R.id.payment_radio1);
		radio2 = (ImageView) findViewById(R.id.payment_radio2);
		radio3 = (ImageView) findViewById(R.id.payment_radio3);
		radio4 = (ImageView) findViewById(R.id.payment_radio4);

		btnPay.setOnClickListener(this);

		findViewById(R.id.layout_pay_ali).setOnClickListener(this);
		findViewById(R.id.layout_pay_wx).setOnClickListener(this);
		findViewById(R.id.buy_price_layout_wallet).setOnClickListener(this);

		View bankPay = findViewById(R.id.layout_pay_bank);
		bankPay.setOnClickListener(this);

		// tvSurplusTime is already bound above, so the first tick can write to it.
		startRunSurplusTime();

		// True when this is an append payment; the bank and SE rows are then hidden, so saved
		// codes 5 and 6 fall through to Alipay below.
		boolean isShowBank = !TextUtils.isEmpty(appendOrderId);
		// 选择支付方式
		int paymentType = DB.getPayment(this);

		// Example: a total of 3500 sets paymentType to 2, so Alipay is preselected whatever was
		// saved before.
		if (totalMoney > 3000) {
			paymentType = 2;
		}

		// Restores the last method used. Code 1 (WeChat) and any unknown code land in the final
		// branch, so WeChat is never preselected.
		if (paymentType == 2) {
			setSelected(radio2);
		} else if (paymentType == 5 && !isShowBank) {
			setSelected(radio3);
		} else if (paymentType == 6 && !isShowBank) {
			setSelected(radio4);
		} else if (paymentType == 4) {
			setSelected(radioWallet);
		} else {
			setSelected(radio2);
		}

		// 追加支付
		if (isShowBank) {
			bankPay.setVisibility(View.GONE);
			findViewById(R.id.layout_pay_bank_line).setVisibility(View.GONE);
		} else {
			loadBankPayConfig();
			// 华为
			layoutSEPay = findViewById(R.id.layout_pay_se_payment);
			layoutSEPay.setOnClickListener(this);
			paySEIcon = (ImageView) findViewById(R.id.payment_iv_se_icon);
			paySEName = (TextView) findViewById(R.id.payment_tv_se_name);

			// 查询可用的二次支付提供商
			UPPayAssistEx.getSEPayInfo(this, new UPQuerySEPayInfoCallback() {
				@Override
				public void onResult(String providerName, String providerId, int saleType, Bundle bundle) {
					//华为支付
					if (TextUtils.equals(providerId, "04")) {
						paySEIcon.setImageResource(R.mipmap.img_pay_huawei);
						findViewById(R.id.layout_pay_se_line).setVisibility(View.VISIBLE);
						layoutSEPay.setVisibility(View.VISIBLE);
						paySEName.setText(providerName);
						seType = providerId;
					} else {
						layoutSEPay.setVisibility(View.GONE);
						if (radio4.isSelected()) {
							setSelected(radio2);
						}
					}
				}

				@Override
				public void onError(String errCode, String providerName, String providerId, String errDesc) {
					if (radio4 != null && radio4.isSelected()) {
						radio2.setSelected(true);
					}
				}
			});
		}

		// Not exported, so only broadcasts from this app arrive. The receiver is unregistered in
		// onDestroy.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT");
		filter.addAction("com.android.daojia.ACTION_USER_WALLET_INFO");
		filter.addAction("com.android.daojia.ACTION_USER_LOAD_COUPON_URL");
		filter.addAction(DIALOG_CANCEL);
		registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);

		// Auto-dismiss is off, so the dialog stays up until code cancels it. The wallet-info
		// broadcast does so in both of its branches.
		dialog = new MyProgressBarDialog(this);
		dialog.setAutoDismiss(false);
		dialog.setCancelable(true);
		dialog.show();

		// The reply arrives as ACTION_USER_WALLET_INFO, which fills money_wallet and can change
		// the selection.
		UserManager.getInstance(this).loadUserWalletInfo();
	}

	/**
	 * Each tick works out the time left as createTime + 15 min - now. For example 600000 ms shows
	 * "10分00秒" and 45000 ms shows "45秒". Under one second it shows the expired text and stops
	 * rescheduling.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long diff = System.currentTimeMillis();
			long surplusTime = (createTime + SelectBuyPaymentActivity.this.surplusTime) - diff;
			// A creation time more than ten minutes ahead of the device clock means the clock is
			// off; the countdown stops with a warning instead of showing a figure above 15
			// minutes.
			if (createTime - diff > 10 * 60 * 1000) {
				// 创建时间比当前时间晚10分钟以上，认为系统时间被手动调整
				tvSurplusTime.setText("请检查系统时间是否正确");
				return false;
			}
			if (surplusTime > 60 * 1000) {// 大于1分钟
				Date d = new Date(surplusTime);
				String str = sdf.format(d);
				tvSurplusTime.setText(String.format("确认支付剩余时间：%s", str));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else if (surplusTime >= 1000) {// 大于一秒
				Date d = new Date(surplusTime);
				String str = sdf1.format(d);
				tvSurplusTime.setText(String.format("确认支付剩余时间：%s", str));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				tvSurplusTime.setText("由于超时未支付，订单可能已失效");
			}
			return false;
		}
	});
	/**
	 * Used only when a tick runs; these initializers run during construction, before onCreate can
	 * post the first message.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("mm分ss秒", Locale.CHINA);
	SimpleDateFormat sdf1 = new SimpleDateFormat("ss秒", Locale.CHINA);

	/**
	 * Clearing pending ticks first keeps two one-second chains from running at once if this is
	 * called again.
	 */
	private void startRunSurplusTime() {
		if (createTime < 0) {
			return;
		}
		tvSurplusTime.setVisibility(View.VISIBLE);
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * An order already past its window, or created "in the future", closes with no prompt;
	 * otherwise the user confirms leaving. The local dialog shadows the progress-dialog field.
	 */
	private void backPayment() {
		if (createTime > 0) {
			long diff = System.currentTimeMillis();
			long surplusTime = (createTime + SelectBuyPaymentActivity.this.surplusTime) - diff;
			if (surplusTime <= 0 || createTime > diff) {
				finish();
				return;
			}
		}
		final MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setTitle("确定暂时不支付了吗？");
		dialog.setMessage("下单15分钟内还可以从订单列表继续支付，过期订单将自动取消哦~");
		dialog.setNegativeButton("取消", null);
		dialog.setPositiveButton("确定", view -> {
			if (TextUtils.equals(fromActivityStr, BACK_BUY)) {
				openSplash();
				// 发送广播，切换主页面
				Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
				intent.putExtra("changeActivityId", 3);
				sendBroadcast(intent);
			}
			finish();
			dialog.dismiss();
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is intercepted, and only for order payments, so it goes
		// through the same prompt as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isOrderPay) {
			backPayment();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void myOnClick(View view) {
		switch (view.getId()) {
			case R.id.payment_btn_back:
				if (isOrderPay) {
					backPayment();
				} else {
					finish();
				}
				break;
			case R.id.payment_btn_ok://确定
				// WeChat needs its app installed. The prepay reply arrives as
				// ACTION_ODRDER_PAYMENT_WX_LOAD_OVER and is handled in the receiver.
				if (radio1.isSelected()) {
					UMShareAPI umShareAPI = UMShareAPI.get(this);
					if (umShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
						dialog.show();
						OrderManager.getInstance(this).LoadWXPrepay(orderId, 0, couponId, totalMoney, appendOrderId);
						MobclickAgent.onEvent(this, "pay");
					} else {
						MyToast.showToast(this, "请先安装微信");
					}
				} else if (radioWallet.isSelected()) {// 余额支付
					// Example: a balance of 50.00 against a total of 49.99 gives 0.01 and pays; a
					// total of 50.01 gives -0.01 and leads to the low-balance dialog. Rounding
					// avoids tiny negative differences from double subtraction.
					double money_info = ArithTool.round(money_wallet - totalMoney, 2);
					if (money_info >= 0) {
						dialog.show();
						MobclickAgent.onEvent(this, "pay");
						OrderManager.getInstance(this).PayForWallet(orderId, couponId, totalMoney, appendOrderId, new MyDownloadListener() {
							@Override
							public void onSuccess(JSONObject object) {
								if (dialog != null) {
									dialog.cancel();
								}
								MyToast.showToast(SelectBuyPaymentActivity.this, "支付成功");
								DB.savePayment(SelectBuyPaymentActivity.this, 4);
								if (isOrderPay) {
									checkIsFirstOrder();
								} else {
									delayedFinish();
								}
							}

							@Override
							public void onFail(String message) {
								MyToast.showToast(SelectBuyPaymentActivity.this, message);
								if (dialog != null) {
									dialog.cancel();
								}
							}
						});
					} else {
						// 钱包余额不够
						MyConfirmDialog dialog = new MyConfirmDialog(this);
						dialog.setTitle("会员余额不足");
						dialog.setMessage("请先充值再支付或选择其他支付方式");
						dialog.setPositiveButton("确定", null);
					}
				} else if (radio2.isSelected()) {
					MobclickAgent.onEvent(this, "pay");
					OrderManager.getInstance(this).LoadALIPrepay(orderId, 0, couponId, totalMoney, appendOrderId);
					dialog.show();
				} else if (radio3.isSelected()) {
					dialog.show();
					OrderManager.getInstance(this).LoadBankPrepay(null, orderId, 0, couponId,
															 totalMoney, appendOrderId,
															 new MyDownloadListener() {
																 @Override
																 public void onSuccess(JSONObject object) {
																	 String data = object.optString("data");
																	 if (TextUtils.isEmpty(data)) {
																		 if (dialog != null) {
																			 dialog.cancel();
																		 }
																		 return;
																	 }
																	 UPPayAssistEx.startPay(SelectBuyPaymentActivity.this, null, null, data, "00");
																 }

																 @Override
																 public void onFail(String message) {
																	 MyToast.showToast(SelectBuyPaymentActivity.this, message);
																	 if (dialog != null) {
																		 dialog.cancel();
																	 }
																 }
															 });
				} else if (radio4.isSelected()) {
					dialog.show();
					String seName = paySEName.getText().toString();
					OrderManager.getInstance(this).LoadBankPrepay(seName, orderId, 0, couponId,
															 totalMoney, appendOrderId,
															 new MyDownloadListener() {
																 @Override
																 public void onSuccess(JSONObject object) {
																	 String data = object.optString("data");
																	 if (TextUtils.isEmpty(data)) {
																		 if (dialog != null) {
																			 dialog.cancel();
																		 }
																		 return;
																	 }
																	 UPPayAssistEx.startSEPay(SelectBuyPaymentActivity.this, null, null, data, "00", seType);
																 }

																 @Override
																 public void onFail(String message) {
																	 MyToast.showToast(SelectBuyPaymentActivity.this, message);
																	 if (dialog != null) {
																		 dialog.cancel();
																	 }
																 }
															 });

				}
				break;
			case R.id.layout_pay_wx:
				setSelected(radio1);
				break;
			case R.id.buy_price_layout_wallet:
				setSelected(radioWallet);
				break;
			case R.id.layout_pay_ali:// 支付宝
				setSelected(radio2);
				break;
			case R.id.layout_pay_bank:// 银联
				setSelected(radio3);
				break;
			case R.id.layout_pay_se_payment:// 华为支付
				setSelected(radio4);
				break;
			// Request code 1030 makes onActivityResult reload the balance when recharge returns
			// RESULT_OK.
			case R.id.payment_wallet_btn_recharge:// 钱包充值
				Intent i = new Intent();
				i.setClass(SelectBuyPaymentActivity.this, MeWalletActivity.class);
				startActivityForResult(i, 1030);
				break;
		}
	}

	/**
	 * Clears all five before selecting v, so exactly one method is ever selected. The button label
	 * differs only for the wallet.
	 */
	private void setSelected(View v) {
		radio1.setSelected(false);
		radio2.setSelected(false);
		radio3.setSelected(false);
		radio4.setSelected(false);
		radioWallet.setSelected(false);
		v.setSelected(true);
		if (radioWallet.isSelected()) {
			btnPay.setText("立即支付");
		} else {
			btnPay.setText("去支付");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 && resultCode == 200) {
			setResult(200);
			finish();
		} else if (requestCode == 12345) {
			delayedFinish();
		} else if (requestCode == 1030 && resultCode == RESULT_OK) {
			UserManager.getInstance(this).loadUserWalletInfo();
		} else if(requestCode==102){
			loadUserPayState();
		}else {
			if (dialog != null) {
				dialog.cancel();
			}
			if (null == data) {
				return;
			}
			Bundle bundle = data.getExtras();
			if (null != bundle) {
				String result = bundle.getString("pay_result");
				if ("success".equalsIgnoreCase(result)) {
					loadUserPayState();
				} else if ("fail".equalsIgnoreCase(result)) {
					MyToast.showToast(this, "支付失败！");
				} else if ("cancel".equalsIgnoreCase(result)) {
					MyToast.showToast(this, "本次支付已取消！");
				}
			}
		}
	}

	/**
	 * Counts consecutive failed status requests: up to three retries one second apart, so at most
	 * four requests. It resets on success or when giving up.
	 */
	private short loadPayStateCount;

	/**
	 * 加载订单状态
	 */
	private void loadUserPayState() {
		// isFinishing stops the delayed retries from running after the screen closes.
		if (TextUtils.isEmpty(orderId) || isFinishing()) {
			return;
		}
		dialog.show();
		OrderManager.getInstance(this).loadOrderDetails(orderId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				if (dialog != null) {
					dialog.cancel();
				}
				loadPayStateCount = 0;
				JSONObject data = object.optJSONObject("data");
				if (null == data) {
					MyToast.showToast(SelectBuyPaymentActivity.this, "支付失败");
					return;
				}
				if (isOrderPay) {
					// statusId 0 or 1 counts as paid. Only the bank and SE choices are saved here,
					// since the other methods save their own codes.
					int status = Integer.parseInt(data.optString("statusId"));
					if (status == 0 || status == 1) {
						if (radio3.isSelected()) {
							DB.savePayment(SelectBuyPaymentActivity.this, 5);
						} else if (radio4.isSelected()) {
							DB.savePayment(SelectBuyPaymentActivity.this, 6);
						}
						MyToast.showToast(SelectBuyPaymentActivity.this, "支付成功");
						checkIsFirstOrder();
					} else {// 支付失败
						MyToast.showToast(SelectBuyPaymentActivity.this, "支付失败");
					}
				} else {
					// For an append payment, success is judged only by the appendOrder object
					// being present in the order details.
					if (null == data.optJSONObject("appendOrder")) {
						MyToast.showToast(SelectBuyPaymentActivity.this, "支付失败");
					} else {
						MyToast.showToast(SelectBuyPaymentActivity.this, "支付成功");
						delayedFinish();
					}
				}
			}

			@Override
			public void onFail(String message) {
				// Trace: failures one to three each schedule a retry after 1000 ms; the fourth
				// failure resets the count, cancels the dialog and shows the message.
				if (loadPayStateCount < 3) {
					loadPayStateCount++;
					Handler handler = new Handler();
					handler.postDelayed(() -> loadUserPayState(), 1000);
				} else {
					loadPayStateCount = 0;
					if (dialog != null) {
						dialog.cancel();
					}
					MyToast.showToast(SelectBuyPaymentActivity.this, message);
				}
			}
		});
	}

	/**
	 * The result 200 and the finish tell the caller the order is done, while the complete page
	 * opens on top.
	 */
	private void startOrderFinishPage() {
		Intent intent = new Intent(this, OperationCompleteActivity.class);
		intent.putExtra("myOrderId", orderId);
		intent.putExtra("operationState", "orderInfo");
		startActivityForResult(intent, 101);
		setResult(200);
		finish();
	}

	/**
	 * 跳转到订单完成页
	 */
	private void delayedFinish() {
		startOrderFinishPage();
	}

	/**
	 * The reply arrives as ACTION_USER_LOAD_COUPON_URL; the receiver then opens either the
	 * first-order web page or the complete page.
	 */
	private void checkIsFirstOrder() {
		UserManager.getInstance(this).loadCouponURL("firstOrder");
	}


	@Override
	protected void onStart() {
		super.onStart();
		loadRechargeInfo();
	}

	// 加载充值提示
	private void loadRechargeInfo() {
		UserManager.getInstance(this).loadUserRechargePromotion(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				String promotion = object.optString("data");
				if (TextUtils.isEmpty(promotion)) {
					tvRecharge.setVisibility(View.GONE);
					btnRecharge.setVisibility(View.GONE);
				} else {
					tvRecharge.setText(promotion);
					tvRecharge.setVisibility(View.VISIBLE);
					btnRecharge.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFail(String message) {
				MyToast.showToast(SelectBuyPaymentActivity.this, message);
			}
		});
	}

	/**
	 * Tips show only when isShowTipForOrder is 1. Each method uses its own tip and falls back to
	 * defaultTipForOrder when that is empty.
	 */
	private void loadBankPayConfig() {
		UserManager.getInstance(this).loadBankPayConfig(totalMoney, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					JSONObject dataObj = object.optJSONObject("data");
					if (dataObj == null) {
						return;
					}
					int status = dataObj.optInt("isShowTipForOrder");
					if (status != 1) {
						return;
					}
					// 银联支付
					String tip = dataObj.optString("unionPayTipForOrder");
					if (TextUtils.isEmpty(tip)) {
						tip = dataObj.optString("defaultTipForOrder");
					}
					if (!TextUtils.isEmpty(tip)) {
						tvBankPayConfig.setText(tip);
						tvBankPayConfig.setTextColor(ContextCompat.getColor(SelectBuyPaymentActivity.this, R.color.text_5));
					}
					// 华为支付
					String hwTip = dataObj.optString("huaweiPayTipForOrder");
					if (TextUtils.isEmpty(hwTip)) {
						hwTip = dataObj.optString("defaultTipForOrder");
					}
					if (!TextUtils.isEmpty(hwTip)) {
						tvSePayConfig.setText(hwTip);
						tvSePayConfig.setTextColor(ContextCompat.getColor(SelectBuyPaymentActivity.this, R.color.text_5));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {
				MyToast.showToast(SelectBuyPaymentActivity.this, message);
			}
		});
	}


	/**
	 * 广播消息接收器
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra reads as false, which takes each action's failure branch.
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			if ("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER".equals(action)) {// 微信支付接口加载完成
				if (status) {
					// Starts the WeChat client; the outcome comes back later as
					// ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT.
					WXPrepay wxPrepay = (WXPrepay) intent.getSerializableExtra("WXPrepay");
					WXpayment.getInstance(context).pay(wxPrepay);
				} else {
					MyToast.showToast(context, intent.getStringExtra("msg"));
					dialog.cancel();
				}
			} else if ("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT".equals(action)) {// 微信支付结果
				if (status) {
					WXResult wxResult = (WXResult) intent.getSerializableExtra("WXResult");
					if (null != wxResult) {
						if (wxResult.getPaid()) {
							MyToast.showToast(context, "支付成功");
							DB.savePayment(context, 1);
							if (isOrderPay) {
								checkIsFirstOrder();
							} else {
								delayedFinish();
							}
						} else {
							// A non-empty server message is shown in place of the generic failure
							// text.
							if (!("").equals(wxResult.getMsg()) && wxResult.getMsg() != null) {
								MyToast.showToast(context, wxResult.getMsg());
							} else {
								MyToast.showToast(context, "支付失败");
							}
							if (dialog != null) {
								dialog.cancel();
							}
						}
					} else {
						if (dialog != null) {
							dialog.cancel();
						}
					}
				}
			} else if ("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER".equals(action)) {// 支付宝支付接口返回
				if (status) {
					ALIPrepay aliPrepay = (ALIPrepay) intent.getSerializableExtra("ALIPrepay");
					// The Alipay outcome comes back as ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT,
					// whose ALIResult extra is read as a WXResult.
					new MyAlipay(context, aliPrepay, orderId);
				} else {
					MyToast.showToast(context, intent.getStringExtra("msg"));
					if (dialog != null) {
						dialog.cancel();
					}
				}
			} else if ("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT".equals(action)) {// 支付宝支付结果
				if (status) {
					WXResult wxResult = (WXResult) intent.getSerializableExtra("ALIResult");
					if (dialog != null) {
						dialog.cancel();
					}
					if (wxResult != null) {
						if (wxResult.getPaid()) {
							MyToast.showToast(context, "支付成功");
							DB.savePayment(context, 2);
							if (isOrderPay) {
								checkIsFirstOrder();
							} else {
								delayedFinish();
							}
						} else {
							MyToast.showToast(context, wxResult.getMsg());
						}
					}
				}
			} else if ("com.android.daojia.ACTION_USER_WALLET_INFO".equals(action)) {
				if (status) {
					// The balance is rounded to 2 decimals with HALF_EVEN, as the display
					// format does, for example 12.345 becoming 12.35 under HALF_EVEN and 12.355
					// becoming 12.36.
					money_wallet = new BigDecimal(intent.getDoubleExtra("money", 0)).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
					txt_wallet.setText(String.format("会员余额: ¥%s", moneyFormat.format(money_wallet)));
					// 余额不足时改选支付宝
					if (radioWallet.isSelected()) {
						double price = ArithTool.round(money_wallet - totalMoney, 2);
						if (price < 0) {
							setSelected(radio2);
						}
					}
					dialog.cancel();
				} else {
					MyToast.showToast(context, intent.getStringExtra("msg"));
					dialog.cancel();
				}
			} else if ("com.android.daojia.ACTION_USER_LOAD_COUPON_URL".equals(action)) {
				// Cancelled before branching, since every path below leaves this screen.
				dialog.cancel();
				if (status) {
					boolean isApply = intent.getBooleanExtra("apply", false);
					if (isApply) {
						// The userId query is appended only when a user is loaded; otherwise the
						// success URL is used as is.
						String s = "";
						User user = UserManager.getInstance(SelectBuyPaymentActivity.this).getUser();
						if (user != null) {
							s = "?userId=" + user.getUserId();
						}
						Intent intent1 = new Intent(SelectBuyPaymentActivity.this, BannerWebviewActivity.class);
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.putExtra("url", intent.getStringExtra("sucessUrl") + s);
						intent1.putExtra("shareUrl", intent.getStringExtra("shareUrl"));
						intent1.putExtra("shareIcon", intent.getStringExtra("shareIcon"));
						intent1.putExtra("shareContent", intent.getStringExtra("shareContent"));
						intent1.putExtra("shareTitle", intent.getStringExtra("shareTitle"));
						intent1.putExtra("orderId", orderId);
						// Request code 12345 makes onActivityResult go to the complete page when
						// the web page closes.
						startActivityForResult(intent1, 12345);
					} else {
						startOrderFinishPage();
					}
				} else {
					startOrderFinishPage();
				}
			} else if (DIALOG_CANCEL.equals(action)) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		}
	}


	/**
	 * Cancelling here removes the progress dialog when the user comes back from an external
	 * payment app; failures are only logged.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (dialog != null) {
				dialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Keys must match the savedInstanceState branch of onCreate, including "coupon_id".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("myOrderId", orderId);
		outState.putString("appendOrderId", appendOrderId);
		outState.putDouble("totalMoney", totalMoney);
		outState.putLong("createTime", createTime);
		outState.putString("coupon_id", couponId);
		outState.putBoolean("isOrderPay", isOrderPay);
		outState.putString("operationState", fromActivityStr);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Unregistering and clearing pending ticks stops broadcasts and the countdown from
		// touching views after the activity is destroyed.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (mHandler != null) {
			mHandler.removeMessages(0);
		}
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return SelectBuyPaymentActivity.class.getSimpleName();
	}
}
