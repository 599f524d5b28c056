/*
 * Runs the wallet screen: it shows the balance, lets the user pick a preset recharge option or
 * type an amount, choose a payment channel, and start a recharge. The amount lives in inputMoney.
 * The grid click listener, the text watcher and the options loader write it, and the recharge
 * button reads it. WeChat and Alipay recharges are requested through OrderManager and go on when a
 * broadcast with prepay data arrives. Bank and SE recharges get a transaction number back, launch
 * the UnionPay plugin, and are then confirmed by polling with the stored orderNo from
 * onActivityResult. The shared progress dialog is shown and cancelled across these callbacks and
 * broadcasts.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.alipay.MyAlipay;
import com.android.application.DaowayApplication;
import com.android.bean.ALIPrepay;
import com.android.bean.RechargeOptions;
import com.android.bean.User;
import com.android.bean.WXPrepay;
import com.android.control.order.OrderManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.daojia.wxapi.WXpayment;
import com.android.data.DB;
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyVerticalScrollView;
import com.google.gson.Gson;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeWalletActivity extends MyBaseActivity {
	/**
	 * Most digits allowed in the integer part of a typed amount; MyTextWatcher copies it into
	 * MAX_LENGTH.
	 */
	private static final int MAX_COUNT = 8;

	private EditText sumMoney;
	private TextView moneySum;
	private ImageView radio1, radio2, radio3, radio4;
	private TextView tvAgreement, tvBankPayConfig, tvSePayConfig, tvMoneyHint;

	private MyBroadcastReceiver mReceiver;
	/**
	 * Payment channel used by the recharge button; onCreate restores it from DB.getPayment, and
	 * the radio rows change it.
	 */
	private PayMode payMode;

	/**
	 * orderNo comes from the bank or SE recharge response and is read later by
	 * loadUserRechargeState. seType is set only when the SE pay query reports type "04", and is
	 * passed to startSEPay.
	 */
	private String orderNo, seType;
	private MyProgressBarDialog pDialog;
	private MyVerticalScrollView mScrollView;
	private View bgNavBarDrawable, titleLayout, statusbarLayout, layoutSEPay;
	private TextView tvTitle, tvCousumption;
	private ImageView ivBack, paySEIcon;
	private TextView paySEName;
	
	private ArrayList<RechargeOptions> mList;
	private MyRechargeAdapter mRechargeAdapter;
	private GridView mGridView;
	/**
	 * Index of the highlighted recharge option, or -1 when the user has typed an amount. onCreate
	 * sets it to 1, so the second option starts out selected.
	 */
	private int oldPosition = -1;
	private String inputMoney;
	/**
	 * Number of retries already made by loadUserRechargeState after failures; it is reset to 0 on
	 * success or once retries run out.
	 */
	private short loadPayStateCount;
	/**
	 * Scroll distance in pixels (50dp) over which the title bar fades from clear to opaque.
	 */
	private int range; // 渐变范围

	public enum PayMode { WX_PAY, ALI_PAY, CASH, BANK_PAY, SE_PAY, WALLET_PAY}
	
	/**
	 * 根据GridView子项的高度设置其高度
	 * 
	 * @param gridView
	 *            需要计算的GridView
	 * @param numColumns
	 *            列数
	 */
	public void setGridViewHeightBasedOnChildren(AbsListView gridView, int numColumns) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		// With no adapter there is nothing to measure, so the layout height is left as it is.
		if (listAdapter == null) {
			return;
		}
		if (numColumns <= 0) {
			numColumns = 1;
		}

		int verticalSpacing = DisplayUtil.dip2px(this, 10);
		int totalHeight = 0;
		int len;
		// Rows are the item count divided by columns, rounded up; for example 5 items in 2 columns
		// gives 3 rows.
		if(listAdapter.getCount() % numColumns > 0){
			len = listAdapter.getCount() / numColumns + 1;
		} else {
			len = listAdapter.getCount() / numColumns;
		}
		// One item per row is measured, using adapter positions 0 to len-1, so every row is
		// assumed to be as tall as that item. For 3 rows with items 100px high and 10dp spacing,
		// the height is 300px plus 3 times the spacing.
		for (int i = 0; i < len; i++) { // len为行数
			View listItem = listAdapter.getView(i, null, gridView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计子项的总高度
		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// 行高总和加上行间距
		params.height = totalHeight + (verticalSpacing * len);
		gridView.setLayoutParams(params);
	}
	
	/**
	 * Fills the bank and SE tip texts from the server config, but only when isShowTipForWallet is
	 * 1. Each tip falls back to defaultTipForWallet when its own key is empty, and the text and
	 * colour stay as laid out if both are empty.
	 */
	private void loadBankPayConfig(){
		UserManager.getInstance(this).loadBankPayConfig(0, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject json) {
				if(tvBankPayConfig != null){
					JSONObject obj = json.optJSONObject("data");
					if(obj != null){
						int status = obj.optInt("isShowTipForWallet");
						if(status == 1){
							String unionPayTipForWallet = obj.optString("unionPayTipForWallet");
							if(TextUtils.isEmpty(unionPayTipForWallet)){
								unionPayTipForWallet = obj.optString("defaultTipForWallet");
							}
							if(!TextUtils.isEmpty(unionPayTipForWallet)){
								tvBankPayConfig.setText(unionPayTipForWallet);
								tvBankPayConfig.setTextColor(ContextCompat.getColor(MeWalletActivity.this, R.color.text_5));
							}
							
							unionPayTipForWallet = obj.optString("huaweiPayTipForWallet");
							if(TextUtils.isEmpty(unionPayTipForWallet)){
								unionPayTipForWallet = obj.optString("defaultTipForWallet");
							}
							if(!TextUtils.isEmpty(unionPayTipForWallet)){
								tvSePayConfig.setText(unionPayTipForWallet);
								tvSePayConfig.setTextColor(ContextCompat.getColor(MeWalletActivity.this, R.color.text_5));
							}
							
						}
						
					}
				}
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(MeWalletActivity.this, error);
			}
		});
	}
	
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.wallet_btn_recharge: // 充值按钮
			// An empty amount means neither an option nor typed text is active, which happens
			// after the text field is cleared.
			if(!TextUtils.isEmpty(inputMoney)){
				double rechargeMoney = Double.parseDouble(inputMoney);
				// Rounded by ArithTool.round before the checks, so the zero test and the 0..100000
				// range apply to the rounded value.
				rechargeMoney = ArithTool.round(rechargeMoney);
				
				if(rechargeMoney == 0){
					MyToast.showDialog(MeWalletActivity.this, "充值金额不能为0");
					return;
				}
				
				if(rechargeMoney > 100000 || rechargeMoney < 0){
					MyToast.showDialog(MeWalletActivity.this, "充值金额不在范围内");
					return;
				}
				
				User user = UserManager.getInstance(this).getUser();
				if (user == null) { // 未登录
					MyToast.showDialog(this, "请登录账号！");
					return;
				}
				
				if(rechargeMoney > 0){
					// WeChat and Alipay only send the request here; the payment itself starts in
					// MyBroadcastReceiver when the prepay broadcast arrives. CASH and WALLET_PAY
					// match no branch, so nothing happens for them.
					if(payMode == PayMode.WX_PAY){ // 微信支付
						rechargeWX(rechargeMoney, user);
					} else	if(payMode == PayMode.ALI_PAY){ // 支付宝支付
						// 充值
						OrderManager.getInstance(this).rechargeALI(user.getUserId(),
								rechargeMoney, null);
					} else if(payMode == PayMode.BANK_PAY){ // 银联支付
						rechargeBankPay(rechargeMoney);
					} else if(payMode == PayMode.SE_PAY){ // 银联SE域支付（华为）
						rechargeSEPay(rechargeMoney);
					} 
				}
			} else {
				MyToast.showDialog(MeWalletActivity.this, "请输入或选择充值金额");
			}
			break;
		case R.id.wallet_btn_vip:
			// Request code 666 matches neither 100 nor 101, so its result goes through the last
			// branch of onActivityResult.
			startActivityForResult(new Intent(MeWalletActivity.this, ExchangeVIPActivity.class), 666);
			break;
		case R.id.layout_pay_wx_rechge: // 微信
			// The four payment rows act as one radio group: each case selects its own indicator
			// and clears the other three before it sets payMode.
			radio1.setSelected(true);
			radio2.setSelected(false);
			radio3.setSelected(false);
			radio4.setSelected(false);
			payMode = PayMode.WX_PAY;
			break;
		case R.id.layout_pay_ali_rechge: // 支付宝
			radio1.setSelected(false);
			radio3.setSelected(false);
			radio4.setSelected(false);
			radio2.setSelected(true);
			payMode = PayMode.ALI_PAY;
			break;
		case R.id.layout_pay_bank_rechge: // 银联
			radio3.setSelected(true);
			radio1.setSelected(false);
			radio2.setSelected(false);
			radio4.setSelected(false);
			payMode = PayMode.BANK_PAY;
			break;
		case R.id.layout_pay_se_rechge: // 银联SE域支付
			radio4.setSelected(true);
			radio1.setSelected(false);
			radio2.setSelected(false);
			radio3.setSelected(false);
			payMode = PayMode.SE_PAY;
			break;
		case R.id.wallet_btn_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.wallet_text_agreement:
			Intent it = new Intent(this, BannerWebviewActivity.class);
			it.putExtra("url", "http://recharge-terms.example/agreement/Recharge.html");
			startActivity(it);
			break;
		case R.id.wallet_textview_list:
			startActivity(new Intent(this, MyWalletCousumption.class));
			break;
			default:break;
		}
	}

	@Override
	protected String currentActivityName() {
		return MeWalletActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class sees it while it initialises.
		isModifyStutusbar = false;
		super.onCreate(savedInstanceState);
		setStatusbarStatus(false, R.color.translucent);
		setContentView(R.layout.activity_me_wallet);
		
		// 检测用户数据
		User user = UserManager.getInstance(this).getUser();
		// Returning early leaves mReceiver and pDialog null, which is why onStart and onDestroy
		// check them for null.
		if(user == null){
			openSplash();
			return;
		}
		
		// 校验用户信息
		if(UserManager.getInstance(this).getUserInfo(user.getUserId()) == null){
			openSplash();
			return;
		}
		
		// The custom status bar strip is used only from KitKat up, and below M only when dark
		// status bar text is requested.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
				 && (statusbarTxtDark || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)){
		 	 statusbarLayout = findViewById(R.id.me_title_mystatusbar_bg);
		 	 statusbarLayout.setVisibility(View.VISIBLE);
			 int statusbarHeight = DaowayApplication.getStatusHeight(); // 获取状态栏高度
			 // Zero from the application cache means the height is not known yet, so it is
			 // measured again. If it is still zero, the header keeps its layout sizes.
			 if (statusbarHeight == 0) { // 为0时重新测量
				 statusbarHeight = Util.getStatusBarHeight(this);
			 }
			 if (statusbarHeight != 0) {
				 statusbarLayout.getLayoutParams().height = statusbarHeight;
				 View bgDrawable = findViewById(R.id.wallet_top_bg);
				 // The header background grows by the status bar height: 140dp of content below
				 // the bar, with the content padded 20dp below it.
				 bgDrawable.getLayoutParams().height = statusbarHeight + DisplayUtil.dip2px(this, 140);
				 bgDrawable.setPadding(0, statusbarHeight + DisplayUtil.dip2px(this, 20), 0, 0);
			 }
		}
		// Selects the second preset option by default; the options loader in onStart turns this
		// into inputMoney.
		oldPosition = 1;
		
		// The scroll background is made square, as tall as the screen is wide.
		findViewById(R.id.wallet_scroll_bg).getLayoutParams().height = Util.getScreenWidth(this);

		moneySum = (TextView) findViewById(R.id.wallet_text_money_sum);
		findViewById(R.id.wallet_btn_recharge).setOnClickListener(this);
		findViewById(R.id.wallet_btn_vip).setOnClickListener(this);
		
		findViewById(R.id.layout_pay_wx_rechge).setOnClickListener(this);
		findViewById(R.id.layout_pay_ali_rechge).setOnClickListener(this);
		findViewById(R.id.layout_pay_bank_rechge).setOnClickListener(this);
		layoutSEPay = findViewById(R.id.layout_pay_se_rechge);
		layoutSEPay.setOnClickListener(this);
		
		paySEIcon = findViewById(R.id.payment_iv_se_icon);
		paySEName = findViewById(R.id.payment_tv_se_name);
		mList = new ArrayList<RechargeOptions>();
		mScrollView = (MyVerticalScrollView)findViewById(R.id.wallet_scrollview);
		titleLayout = findViewById(R.id.wallet_title_layout);
		bgNavBarDrawable = findViewById(R.id.me_nav_bar_bg);
		
		tvTitle = (TextView)findViewById(R.id.me_tv_title);
		ivBack = (ImageView)findViewById(R.id.wallet_btn_back);
		tvCousumption = (TextView)findViewById(R.id.wallet_textview_list);
		
		ivBack.setOnClickListener(this);
		tvCousumption.setOnClickListener(this);
		
		mGridView = (GridView)findViewById(R.id.wallet_gridview);
		mRechargeAdapter = new MyRechargeAdapter();
		mGridView.setAdapter(mRechargeAdapter);
		mGridView.setOnItemClickListener(new MyOnRechargeItemClickListener());
		radio1 = (ImageView) findViewById(R.id.payment_radio1);
		radio2 = (ImageView) findViewById(R.id.payment_radio2); 
		radio3 = (ImageView) findViewById(R.id.payment_radio3); // 银联
		radio4 = (ImageView) findViewById(R.id.payment_radio4); // 银联SE域
		// Stored codes map as 1 WeChat, 2 Alipay, 5 bank, 6 SE pay; any other value falls back to
		// Alipay.
		int payment = DB.getPayment(this); // 获取支付方法
		if (payment == 2) {
			payMode = PayMode.ALI_PAY;
			radio2.setSelected(true);
		} else if (payment == 1) {
			payMode = PayMode.WX_PAY;
			radio1.setSelected(true);
		} else if(payment == 5){ // 银联支付
			payMode = PayMode.BANK_PAY;
			radio3.setSelected(true);
		} else if(payment == 6){ // 银联SE域支付
			payMode = PayMode.SE_PAY;
			radio4.setSelected(true);
		} else {
			payMode = PayMode.ALI_PAY;
			radio2.setSelected(true);
		}

		tvAgreement = (TextView)findViewById(R.id.wallet_text_agreement); 
		tvAgreement.setOnClickListener(this);
		tvBankPayConfig = (TextView)findViewById(R.id.payment_tv_bank_config);
		tvSePayConfig = (TextView)findViewById(R.id.payment_tv_se_config); // 华为pay配置
		tvMoneyHint = (TextView)findViewById(R.id.wallet_edittext_money_hint);
		sumMoney = (EditText) findViewById(R.id.wallet_edittext_money);
		sumMoney.addTextChangedListener(new MyTextWatcher());
		sumMoney.getPaint().setFakeBoldText(true);
		sumMoney.setOnClickListener(this);
		
		
		// These five actions cover wallet info, wallet changes, the two prepay replies and payment
		// success; the receiver is unregistered in onDestroy.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_USER_WALLET_INFO");
		filter.addAction("com.android.daojia.ACTION_USER_WALLET_CHANGE");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_RECHARGE");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_RECHARGE");
		filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT");
		registerReceiver(mReceiver, filter,
				RECEIVER_NOT_EXPORTED); // 注册广播

		pDialog = new MyProgressBarDialog(MeWalletActivity.this);

		// 检查华为pay支付
		UPPayAssistEx.getSEPayInfo(this, new UPQuerySEPayInfoCallback() {
			@Override
			public void onResult(String name, String type, int version, Bundle extraInfo) {
				// Only type "04" shows the SE pay row. Any other type hides it, and if SE pay was
				// the restored choice, the selection moves to Alipay.
				if(TextUtils.equals(type, "04")){ // 支持华为pay
					paySEIcon.setImageResource(R.mipmap.img_pay_huawei);
					findViewById(R.id.layout_pay_se_line).setVisibility(View.VISIBLE);
					layoutSEPay.setVisibility(View.VISIBLE);
					paySEName.setText(name);
					seType = type;
				} else {
					layoutSEPay.setVisibility(View.GONE);
					if(payMode == PayMode.SE_PAY){
						payMode = PayMode.ALI_PAY;
						radio4.setSelected(false);
						radio2.setSelected(true);
					}
				}
			}

			@Override
			public void onError(String exception, String errorCode, String stackTrace, String message) {
				// When the query fails and SE pay was selected, payMode falls back to Alipay.
				if(radio4 != null && radio4.isSelected()){
					payMode = PayMode.ALI_PAY;
					radio2.setSelected(true);
				}
			}
		});
		
		// 监听滚动实现渐变
		scrollViewSet();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The dialog opened here is cancelled by the wallet info broadcast or by a failed options
		// load.
		if (pDialog != null) {
			pDialog.show();
		}

		// 尝试加载用户钱包数据
		UserManager.getInstance(this).loadUserWalletInfo();
		// 加载充值配置文件
		loadBankPayConfig();
		// 拉去充值配置
		 UserManager.getInstance(this).loadUserRechargeOptions(new MyDownloadListener() {
			 
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONArray data = json.optJSONArray("data");
					if(data != null && data.length() > 0){
						// Options are rebuilt from scratch on each onStart, so returning to the
						// screen does not duplicate entries.
						if(mList == null){
							mList = new ArrayList<RechargeOptions>();
						} else {
							mList.clear();
						}
						RechargeOptions option;
						Gson gson = new Gson();
						for(int i = 0; i < data.length(); i++){
							option = gson.fromJson(data.optJSONObject(i).toString(), RechargeOptions.class);
							mList.add(option);
						}
						
						// Only a still-valid selection refills inputMoney. After the user types,
						// oldPosition is -1 and the typed amount is kept.
						if(oldPosition >= 0 && mList.size() > oldPosition){
							inputMoney = String.valueOf(mList.get(oldPosition).getBill());
						}
						
						mGridView.setVisibility(View.VISIBLE);
						mRechargeAdapter.notifyDataSetChanged();
						// Measured after notifyDataSetChanged so the GridView, which sits inside a
						// scroll view, is sized to all rows of the new data.
						setGridViewHeightBasedOnChildren(mGridView, 2);
					} else {
						mGridView.setVisibility(View.GONE);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String error) {
				MyToast.showToast(MeWalletActivity.this, error);
				if (pDialog != null) {
					pDialog.cancel();
				}
			}
		});
		 
		// setTranslucentStatusbar is run one second later on a new main-thread Handler.
		new Handler().postDelayed(this::setTranslucentStatusbar, 1000);
	}

	private void scrollViewSet() {
		range = DisplayUtil.dip2px(this, 50);
		mScrollView.setMyOnScrollChangeListener(new MyVerticalScrollView.MyOnScrollChangeListener() {

			private int currentAlpha;

			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
				int alpha;
				// Alpha grows linearly with scroll: for example, y at half the range gives about
				// 127. Past the range it is fully opaque, and the result is clamped to 0..255.
				if (y > range) {
					alpha = 255;
				} else {
					float temp = (float) y / range;
					alpha = (int) ((temp > 1 ? 1 : temp) * 255);
				}
				if(alpha > 255){
					alpha = 255;
				} else if(alpha < 0){
					alpha = 0;
				}
				// Once the bar is already fully opaque, further scrolling past the range skips the
				// repeated redraw.
				if (alpha != 255 || currentAlpha != 255) {
					currentAlpha = alpha;
					setTitleSlide(currentAlpha);
				}
			}
		});
		// Starts with the bar transparent and the light title style before any scroll happens.
		setTitleSlide(0);
	}

	/**
	 * 修改标题栏的透明度
	 */
	private void setTitleSlide(int alpha) {
		float al = (float) alpha;
		// Above 230 the background snaps to fully opaque, so small steps near the end of the fade
		// do not leave it slightly see-through.
		if (al > 230) {
			al = 255;
		}
		
		if (bgNavBarDrawable != null) {
			bgNavBarDrawable.setAlpha(al / 255);
		}
		
		if (statusbarLayout != null) {
			statusbarLayout.setAlpha(al / 255);
		}

		// fade runs 0..2; below 1 the light title fades out (alpha1 = 1 - fade), above 1 the dark
		// title fades in, e.g. alpha 64 gives fade 0.5 and alpha1 0.5.
		float fade = (float) alpha / 255 * 2;
		float alpha1, alpha2;
		alpha1 = 1 - fade;
		alpha2 = fade - 1;

		if (fade > 1) {
			tvTitle.setTextColor(ContextCompat.getColor(this, R.color.text_1));
			tvTitle.setAlpha(alpha2);

			ivBack.setImageResource(R.mipmap.btn_left_back_2);
			ivBack.setAlpha(alpha2);
			
			tvCousumption.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			tvCousumption.setAlpha(alpha2);
			
			// The dark title style is paired with dark status bar icons, and the light style below
			// with light icons.
			setStatusbarStatus(true, R.color.translucent);
		} else {
			tvTitle.setTextColor(ContextCompat.getColor(this, R.color.text_2));
			tvTitle.setAlpha(alpha1);

			ivBack.setImageResource(R.mipmap.btn_left_back_1);
			ivBack.setAlpha(alpha1);
			
			tvCousumption.setTextColor(ContextCompat.getColor(this, R.color.text_2));
			tvCousumption.setAlpha(alpha1);
			
			setStatusbarStatus(false, R.color.translucent);
		}
	}
	
 	// 充值
	private void rechargeBankPay(double money) {
		if (pDialog != null) {
			pDialog.show();
		}
		OrderManager.getInstance(this).rechargeBank(null, money,
				null,new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject json) {
						// The server returns the transaction number in "data". Without it no
						// payment is started, so the dialog is closed here.
						String tn = json.optString("data");
						orderNo = json.optString("orderId");
						if (!TextUtils.isEmpty(tn)) {
							// The plugin's result comes back through onActivityResult as the
							// "pay_result" extra, and is then checked against orderNo.
							UPPayAssistEx.startPay(MeWalletActivity.this, null,
									null, tn, "00");
						} else {
							if (pDialog != null) {
								pDialog.cancel();
							}
						}
					}

					@Override
					public void onFail(String error) {
						MyToast.showDialog(MeWalletActivity.this,
								error);
						if (pDialog != null) {
							pDialog.cancel();
						}
					}
				});
	}
 	
	// 充值
	private void rechargeSEPay(double money) {
		if (pDialog != null) {
			pDialog.show();
		}
		// Same flow as rechargeBankPay, except the SE pay name shown in the row is sent and
		// startSEPay also receives seType.
		String name = paySEName.getText().toString();
		OrderManager.getInstance(this).rechargeBank(name, money,
				null,new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject json) {
						String tn = json.optString("data");
						orderNo = json.optString("orderId");
						if (!TextUtils.isEmpty(tn)) {
							UPPayAssistEx.startSEPay(MeWalletActivity.this, null,
									null, tn, "00", seType);
						} else {
							if (pDialog != null) {
								pDialog.cancel();
							}
						}
					}

					@Override
					public void onFail(String error) {
						MyToast.showDialog(MeWalletActivity.this,
								error);
						if (pDialog != null) {
							pDialog.cancel();
						}
					}
				});
	}

	/**
	 * 充值
	 * @param rechargeMoney
	 * @param user
	 */
	private void rechargeWX(double rechargeMoney, User user) {
		// Checks WeChat through the share SDK first, so no recharge order is created when it
		// cannot be opened.
		boolean wxInstall = UMShareAPI.get(this).isInstall(this,
				SHARE_MEDIA.WEIXIN);
		if (wxInstall) {
			// 充值
			OrderManager.getInstance(this).rechargeWX(user.getUserId(),
					rechargeMoney, null);
			// The dialog is shown after the request is sent. It stays open until a broadcast
			// handler or onActivityResult cancels it.
			pDialog.show();
		} else {
			MyToast.showDialog(MeWalletActivity.this, "请先安装微信");
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast is handled inside one try block, so a failing extra or cast is only
			// printed and does not crash the screen.
			try {
				String action = intent.getAction(); // 获取广播类型
				if("com.android.daojia.ACTION_USER_WALLET_INFO".equals(action)){ // 钱包信息更新
					boolean statusSuccess = intent.getBooleanExtra("status",
							false);
					if (statusSuccess) {
						DecimalFormat decimalFormat = new DecimalFormat(
								"####0.00");
						double money = intent.getDoubleExtra("money", 0.00);
						moneySum.setText(decimalFormat.format(money));
					} else {
						String msg = intent.getStringExtra("msg");
						MyToast.showDialog(MeWalletActivity.this, msg);
					}
					// Closes the dialog that onStart opened, whether or not the load succeeded.
					pDialog.cancel();
				} else if("com.android.daojia.ACTION_USER_WALLET_CHANGE".equals(action)){ // 钱包金额修改
					boolean statusSuccess = intent.getBooleanExtra("status",
							false);
					if (statusSuccess) {
						DecimalFormat decimalFormat = Util.getDecimalFormat();
						double money = intent.getDoubleExtra("money", 0.00);
						moneySum.setText(decimalFormat.format(money));
					}
				} else if("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_RECHARGE".equals(action)){ // 发起微信充值
					boolean statusSuccess = intent.getBooleanExtra("status",
							false);
					if (statusSuccess) { // 获取预支付信息成功
						// The prepay object arrives as a serializable extra and is passed as it is
						// to the WeChat payment helper.
						WXPrepay prepay = (WXPrepay) intent
								.getSerializableExtra("WXPrepay");
						WXpayment wxPayment = WXpayment
								.getInstance(context);
						wxPayment.pay(prepay); // 微信充值
					} else {
						String msg = intent.getStringExtra("msg");
						MyToast.showDialog(MeWalletActivity.this, msg);
					}
				} else if("com.android.daojia.ACTION_ODRDER_PAYMENT_ALI_RECHARGE".equals(action)){ // 发起支付宝充值
					boolean statusSuccess = intent.getBooleanExtra("status",
							false);
					if (statusSuccess) { // 获取预支付信息成功
						ALIPrepay prepay = (ALIPrepay) intent
								.getSerializableExtra("ALIPrepay");
						// Creating MyAlipay with the prepay data is all that is needed here to
						// continue the Alipay recharge.
						new MyAlipay(context, prepay, "");
					} else {
						String msg = intent.getStringExtra("msg");
						MyToast.showDialog(MeWalletActivity.this, msg);
					}
				} else if("com.android.daojia.ACTION_ODRDER_PAYMENT".equals(action)){// 充值成功
					int payment = intent.getIntExtra("payment", 0);
					// The channel that just succeeded is saved, so it is preselected next time
					// onCreate reads DB.getPayment.
					DB.savePayment(context, payment);
                	MyConfirmDialog dialog = new MyConfirmDialog(MeWalletActivity.this);
                	dialog.setTitle("充值成功");
                	dialog.setPositiveButton("确定", v -> finish());
                	
                	// 请求钱包数据
            		UserManager.getInstance(MeWalletActivity.this).loadUserWalletChange();
            		pDialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private class MyRechargeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null list counts as empty, so the grid can be attached before any options have
			// loaded.
			return mList == null ? 0:mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null:mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated for every position, ignoring convertView, so no state is
			// left over from a recycled view.
			convertView = View.inflate(MeWalletActivity.this, R.layout.layout_item_wallet_recharge, null);
			View btn = convertView.findViewById(R.id.item_wallte_recharge_btn);
			TextView tvTitle = (TextView)convertView.findViewById(R.id.item_wallte_recharge_tv1);
			TextView tvSubTitle = (TextView)convertView.findViewById(R.id.item_wallte_recharge_tv2);
			TextView tvLevel = (TextView)convertView.findViewById(R.id.item_wallte_recharge_tv_level);
			ImageView iv = (ImageView)convertView.findViewById(R.id.item_wallte_recharge_iv_selected);
			
			RechargeOptions data = mList.get(position);
			tvTitle.setText(data.getTitle());
			tvSubTitle.setText(data.getSubTitle());
			
			// The highlight follows oldPosition, which is why clicks and typing call
			// notifyDataSetChanged after changing it.
			if(oldPosition == position){ // 选中状态
				iv.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.view_recharge_item_bg_1);
				tvLevel.setBackgroundResource(R.mipmap.img_income_level_bg_selected);
			} else { // 未选中状态
				iv.setVisibility(View.GONE);
				btn.setBackgroundResource(R.drawable.view_recharge_item_bg_0);
				tvLevel.setBackgroundResource(R.mipmap.img_income_level_bg_normal);
			}
			
			// Known VIP levels get a label; any other value keeps the text the layout inflated
			// with.
			if(TextUtils.equals(data.getVipLevel(), "bronze")){
				tvLevel.setText("+青铜会员");
			} else if(TextUtils.equals(data.getVipLevel(), "silver")){
				tvLevel.setText("+白银会员");
			} else if(TextUtils.equals(data.getVipLevel(), "gold")){
				tvLevel.setText("+黄金会员");
			} else if(TextUtils.equals(data.getVipLevel(), "diamond")){
				tvLevel.setText("+钻石会员");
			} 
			
			return convertView;
		}
		
	}
	
	private class MyOnRechargeItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			oldPosition = position;
			// The field is cleared first because its watcher then sets inputMoney to "". The
			// option's bill is assigned afterwards so that it is not wiped.
			sumMoney.setText("");
			hideSoftInput();
			sumMoney.clearFocus();
			inputMoney = String.valueOf(mList.get(position).getBill());
			mRechargeAdapter.notifyDataSetChanged();
		}
	}
	
	private void showToast(String message){
		MyToast.showToast(this, message);
	}
	
	private class MyTextWatcher implements TextWatcher {
		final int MAX_LENGTH = MAX_COUNT;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(!TextUtils.isEmpty(s)){
				String money = s.toString();
				int index;
				if(money.contains(".")){
					// A leading dot gets a leading zero, for example ".5" becomes "0.5". setText
					// calls this watcher again with the new text.
					if(money.startsWith(".")){
						money = "0" + money;  
						sumMoney.setText(money);
						sumMoney.setSelection(money.length());
						inputMoney = money;
						return;
					} else {
						index = money.indexOf(".");
						// 小数点后最多两位
						if(money.length() > index + 3){
							money = money.substring(0, money.length() - 1);
							sumMoney.setText(money);
							sumMoney.setSelection(money.length());
							showToast("输入的金额超出范围");
						}
						
						// 整数部分超出长度时删除刚输入的字符
						if((index + 3) > MAX_LENGTH + 3){
							String str1 = money.substring(0, start);
							String str2 = money.substring(start + 1);
							money = str1 + str2;
							sumMoney.setText(money);
							if(start <= money.length()){
								sumMoney.setSelection(start);
							}
							showToast("输入的金额超出范围");
						}
						
					}
				} else if(money.length() > MAX_LENGTH){
					money = money.substring(0, MAX_LENGTH);
					sumMoney.setText(money);
					sumMoney.setSelection(money.length());
					showToast("输入的金额超出范围");
				} else if(money.startsWith("0") && money.length() > 1){
					money = money.substring(1, 2);
					sumMoney.setText(money);
					sumMoney.setSelection(money.length());
				}
				inputMoney = money;
				// Any selected option is deselected once the user types.
				if(oldPosition >= 0 && mRechargeAdapter != null){
					oldPosition = -1;
					mRechargeAdapter.notifyDataSetChanged();
				}
				tvMoneyHint.setVisibility(View.GONE);
			} else {
				inputMoney = "";
				tvMoneyHint.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 101 always polls the recharge state. Any other request falls through to the
		// UnionPay result check, which also cancels the dialog.
		if (requestCode == 100 && resultCode == 200) {
			setResult(RESULT_OK);
		} else if (requestCode == 101) {
			loadUserRechargeState();
		} else {
			if (pDialog != null) {
				pDialog.cancel();
			}
			if (intent == null) {
				return;
			}
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			String result = bundle.getString("pay_result");
			if ("success".equalsIgnoreCase(result)) {
				// 充值成功
				loadUserRechargeState();
			} else if ("fail".equalsIgnoreCase(result)) {
				MyToast.showToast(MeWalletActivity.this, "充值失败！");
			} else if ("cancel".equalsIgnoreCase(result)) {
				MyToast.showToast(MeWalletActivity.this, "本次充值已取消！");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// mReceiver is null when onCreate returned early for a missing user, so unregistering is
		// skipped.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	public void loadUserRechargeState() {
		if (pDialog != null) {
			pDialog.show();
		}
		// Polls the server with the orderNo saved by the bank or SE recharge; a "data" value of
		// "1" counts as success.
		UserManager.getInstance(this).loadUserRechargeState(orderNo,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject json) {
						if (pDialog != null) {
							pDialog.cancel();
						}
						loadPayStateCount = 0;
						String data = json.optString("data");
						if (TextUtils.equals("1", data)) { // 充值成功
								// Only bank and SE results reach this check, so only codes 5 and 6
								// are saved here. WeChat and Alipay save theirs in the payment
								// broadcast.
								if(payMode == PayMode.BANK_PAY){ // 银联充值
									DB.savePayment(MeWalletActivity.this, 5);
								} else if(payMode == PayMode.SE_PAY){
									DB.savePayment(MeWalletActivity.this, 6);
								}
								MyConfirmDialog dialog = new MyConfirmDialog(MeWalletActivity.this);
                            	dialog.setTitle("充值成功");
                            	dialog.setPositiveButton("确定", v -> finish());
                            	
                            	// 请求钱包数据
                        		UserManager.getInstance(MeWalletActivity.this).loadUserWalletInfo();
							} else {
								MyConfirmDialog dialog = new MyConfirmDialog(MeWalletActivity.this);
                            	dialog.setTitle("充值失败");
                            	dialog.setPositiveButton("确定", null);
							}
					}

					@Override
					public void onFail(String error) { // 尝试再次加载数据
						// Failures are retried up to 3 more times, one second apart, before the
						// error is shown. Each retry shows the dialog again.
						if(loadPayStateCount < 3){
							loadPayStateCount++;
							new Handler().postDelayed(MeWalletActivity.this::loadUserRechargeState, 1000);
						} else {
							loadPayStateCount = 0;
							if (pDialog != null) {
								pDialog.cancel();
							}
							MyToast.showDialog(MeWalletActivity.this, error);
						}
					}
				});
	}
}
