package com.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.User;
import com.android.control.Path;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.BitmapUtil;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import lf.view.tools.ImageGetter;

import org.json.JSONObject;

public class BannerWebviewActivity extends MyBaseActivity {

	/**
	 * Scheme prefix for in-app commands. initWebView and shouldOverrideUrlLoading match it, and
	 * parserUrl strips it before splitting off the action.
	 */
	private static final String URL_IDENTIFICATION = "app://";

	private View btnClose,btnTopShare;
	private View noNetworkView;
	private View titleBar,bannerBack;
	private String url;
	private WebView mWebView ;
	/**
	 * Share fields start from the launching intent and are replaced by the coupon broadcast. A
	 * non-empty orderId makes the back buttons show the "not shared" toast, and onCouponShare2
	 * uploads it after a successful share.
	 */
	private String shareTitle,shareUrl,shareIcon,shareContent,orderId;
	/**
	 * When true, the window is fullscreen and the title bar is swapped for the floating back
	 * button. onPageFinished also skips the close-button update and the description probe.
	 */
	private boolean hideTitle;
	/** 系统自动跳转带来的参数获取名 */
	HashMap<String, String> argMap;
	private ProgressBar pb;
	/**
	 * The URL last passed to loadUrl by initWebView, or followed through the default branch of
	 * shouldOverrideUrlLoading. The top share button uses it as the link.
	 */
	private String currentUrl;
	/**
	 * Content of the page's description meta tag, reported by showWebviewHtmlSource. It becomes
	 * the text shared by the top share button.
	 */
	private String topShareContent;
	private TextView tvTitle;
	/*优惠券的数据接口*/
	private UserManager instance;
	private MyBroadcastReceiver mReceiver;
	/**
	 * Shown while a coupon claim or a manual refresh runs. onPageFinished, onReceivedError and the
	 * coupon broadcast each cancel it.
	 */
	private MyProgressBarDialog mProgressDialog;

	/**
	 * Second scheme. shouldOverrideUrlLoading parses these links as intent URIs and starts them
	 * after clearing component and selector.
	 */
	private static final String URL_IDENTIFICATION_DAOWAY = "daoway://";
	/**
	 * Query key read by parserUrl after the action runs; its value is passed to parserNextAction.
	 */
	private static final String NEXT_ACTION="nextAction";
	/**
	 * Query key holding the URL that a nextAction containing "url" loads.
	 */
	private static final String NEXT_PARAMS="nextParams";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh launch, so values come from the extras. On recreation they
		// come from the bundle, including mCurCutImagePath. The camera result reads the photo from
		// that path, so it must survive a recreation that happens while the camera app is open.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra("url");
			shareTitle = getIntent().getStringExtra("shareTitle");
			shareUrl = getIntent().getStringExtra("shareUrl");
			shareIcon = getIntent().getStringExtra("shareIcon");
			shareContent = getIntent().getStringExtra("shareContent");
			orderId = getIntent().getStringExtra("orderId");
			hideTitle = getIntent().getBooleanExtra("hideTitle", false);
		}
		else {
			url = savedInstanceState.getString("url");
			shareTitle = savedInstanceState.getString("shareTitle");
			shareUrl = savedInstanceState.getString("shareUrl");
			shareIcon = savedInstanceState.getString("shareIcon");
			shareContent = savedInstanceState.getString("shareContent");
			orderId = savedInstanceState.getString("orderId");
			hideTitle = savedInstanceState.getBoolean("hideTitle", false);
			mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
		}

		if (hideTitle) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_banner_webview);
		// initView must run before initWebView because initWebView dereferences mWebView. The
		// receiver is registered first so no broadcast is missed.
		initBoardcast();
		initView();
		initWebView(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarding the activity lifecycle lets the WebView pause and resume its own processing
		// while the screen is hidden.
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String orgUrl) {
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDatabaseEnabled(true);
		settings.setDefaultFontSize(16);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowContentAccess(true);
		settings.setBlockNetworkImage(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);// 支持缩放
		settings.setBuiltInZoomControls(true);// 设置内置的缩放控件
		settings.setDisplayZoomControls(false);// 隐藏原生的缩放控件

		// From Lollipop the WebView blocks http resources on https pages by default. Compatibility
		// mode lets some of them load.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// TEXT_AUTOSIZING exists only from KitKat, so older versions fall back to NORMAL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		}

		settings.setJavaScriptEnabled(true);
		// No cache is used, so each load goes to the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		// The prefix lets the server tell requests from this app apart from those of a plain
		// browser.
		String ua = settings.getUserAgentString();
		ua = "daoway app from android " + ua;
		settings.setUserAgentString(ua);

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new myWebChromeClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		// Registered under the name "app", so page script calls window.app.onLogin() and the other
		// bridge methods. The script injected in onPageFinished relies on this name.
		mWebView.addJavascriptInterface(new JavascriptInterface(BannerWebviewActivity.this), "app");

		//特殊处理start
		if (orgUrl.startsWith(URL_IDENTIFICATION)) {
			//特殊action处理
			parserUrl(orgUrl);
			finish();
		}
		else {
			//切换为后拼接参数
			String controUrl = appendUrlParams(orgUrl);
			// The same string is stored and loaded, so the top share button shares the URL with
			// the appended parameters.
			currentUrl = controUrl;
			mWebView.loadUrl(controUrl);
		}
		//特殊处理end
	}

	private String appendUrlParams(String url) {
		if (TextUtils.isEmpty(url)) return url;

		boolean hasCity = url.contains("city=");
		if (!hasCity){
			Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
			String city;
			try {
				// With no current community the city is empty, so "city=" is still appended with
				// an empty value.
				city = community != null ? community.getCity() : "";
				if (url.contains("?")) {
					// Only the city is URL-encoded; the userId is appended as it is.
					url = url + "&city=" + URLEncoder.encode(city,"UTF-8");
				}else {
					url = url + "?city=" + URLEncoder.encode(city,"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		boolean hasUserId = url.contains("userId=");
		if (!hasUserId) {
			User user = UserManager.getInstance(this).getUser();
			if (user != null){
				 if (url.contains("?")) {
					url = url + "&userId=" + user.getUserId();
				}else {
					url = url + "?userId=" + user.getUserId();
				}
			}
		}
		return url;
	}

	/**
	 * Opens the login screen for a result. Request code 0 is answered in onActivityResult by
	 * opening the coupon list.
	 */
	private void openLoginActivityForResult(int code){
		Intent intent = new Intent();
		intent.setClass(this, ThirdpartyLoginActivity.class);
		startActivityForResult(intent,code);
	}

	/**
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. onDestroy unregisters the
	 * receiver.
	 */
	private void initBoardcast() {
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_USER_LOAD_COUPON_URL");
		filter.addAction("com.android.daojia.ACTION_UPLOAD_SHARE_SUCCESS_MSG");
		registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
	}

	/*接收来自h5优惠券 广播*/
	private class MyBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Coupon result: on success it either loads the success page or shows the "new users only"
		 * toast, then takes the refreshed share data. On failure it toasts the msg extra. The
		 * progress dialog is cancelled in both cases. Share-upload result: a failure shows msg,
		 * and the screen closes either way.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			if ("com.android.daojia.ACTION_USER_LOAD_COUPON_URL".equals(action)) {			// 获取 url 广播
				if (status){
					if(intent.getBooleanExtra("apply",false)){
						url = intent.getStringExtra("sucessUrl");
						// instance is the field assigned in onCouponGet or onCouponCheck.
						String parameter = "?userId=" + instance.getUser().getUserId();
						// The literal text "null" is treated like a missing URL.
						if (!TextUtils.isEmpty(url) && !TextUtils.equals("null",url)) {
							//领取成功跳转页面
							mWebView.loadUrl(url + parameter);
						}
					}else{
						MyToast.showToast(context, "只有本次活动期间注册的新用户才可领取活动奖励");
					}
					//刷新分享url
					shareUrl = intent.getStringExtra("shareUrl");
					shareIcon = intent.getStringExtra("shareIcon");
					shareTitle = intent.getStringExtra("shareTitle");
					shareContent = intent.getStringExtra("shareContent");
				}else{
					Toast.makeText(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
				}
				mProgressDialog.cancel();
			} else if("com.android.daojia.ACTION_UPLOAD_SHARE_SUCCESS_MSG".equals(action)){
				if (!status){
					MyToast.showToast(context, intent.getStringExtra("msg"));
				}
				finish();
			}
		}
	}

	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}
		@android.webkit.JavascriptInterface
		public void onLogin(){
			openLoginActivityForResult(0);
		}

		@android.webkit.JavascriptInterface
		public void onCouponCheck(){			//查看
			// With no user logged in, login opens with request code 0. After a successful login,
			// onActivityResult opens the coupon list.
			instance = UserManager.getInstance(BannerWebviewActivity.this);
			if(instance.getUser() != null){
				Intent intent = new Intent(context, MyCouponsActivity.class);
				startActivity(intent);
				finish();
			}else{
				openLoginActivityForResult(0);
			}
		}

		@android.webkit.JavascriptInterface
		public void onCouponGet(){						//领取
			instance = UserManager.getInstance(BannerWebviewActivity.this);
			if(instance.getUser() != null){
				// The dialog is shown on the UI thread because this call arrives on the bridge
				// thread. The coupon broadcast handled by MyBroadcastReceiver cancels it.
				runOnUiThread(() -> mProgressDialog.show());
				UserManager.getInstance(BannerWebviewActivity.this).loadCouponURL("linqu");
			}else{
				openLoginActivityForResult(0);
			}
		}

		/**
		 * 使用优惠券
		 */
		@android.webkit.JavascriptInterface
		public void onCouponUse(){
			Intent intent = new Intent(context, MyCouponsActivity.class);
			startActivity(intent);
			finish();
		}

		/**
		 * 发送额外费用信息值父activity
		 */
		@android.webkit.JavascriptInterface
		public void sendAppOrderExtraInfo(String extraFee, String param){
			// Returns the fee as a double with result code 201, for example "12.5" becomes 12.5. A
			// null or non-numeric fee throws, the exception is swallowed, and no result is set, so
			// the screen stays open.
			try {
				double fee = Double.parseDouble(extraFee);
				Intent intent = new Intent();
				intent.putExtra("extraFee", fee);
				intent.putExtra("jsonParam", param);
				setResult(201, intent );
				finish();
			} catch (Exception e) {
			}
		}

		@android.webkit.JavascriptInterface
		public void onCouponShare(){
			runOnUiThread(() -> ShareManager.getInstance().openShareView(BannerWebviewActivity.this, shareTitle, shareContent,
					new UMImage(BannerWebviewActivity.this, shareIcon), shareUrl));
		}

		@android.webkit.JavascriptInterface
		public void onCouponShare2(){
			// The listener is set on the shared ShareManager before the share view opens. A
			// successful share then uploads the orderId from the launching intent.
			ShareManager share = ShareManager.getInstance();
			share.setOnShareSuccessListener(new UMShareListener() {						//分享优惠券后跳到我的优惠券
				@Override
				public void onStart(SHARE_MEDIA share_media) {

				}

				@Override
				public void onResult(SHARE_MEDIA share_media) {
					OrderManager mOrderManager = OrderManager.getInstance(BannerWebviewActivity.this);
					mOrderManager.uploadShareSuccess(orderId);
				}

				@Override
				public void onError(SHARE_MEDIA share_media, Throwable throwable) {

				}

				@Override
				public void onCancel(SHARE_MEDIA share_media) {

				}
			});
			runOnUiThread(() -> share.openShareView(BannerWebviewActivity.this, shareTitle, shareContent,
					new UMImage(BannerWebviewActivity.this, shareIcon), shareUrl));
		}

		@android.webkit.JavascriptInterface
		public void showWebviewHtmlSource(String html){              //实时获取html内容
			// A null or empty description leaves the share button hidden, because onPageStarted
			// hides it on every load.
			if(!TextUtils.isEmpty(html)){
				/*把右上角的分享显示出来*/
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						btnTopShare.setVisibility(View.VISIBLE);
					}
				});
				topShareContent = html;
			}
		}

		@android.webkit.JavascriptInterface
		public void getUserInfo(){                  //获取用户数据
			// Runs on the UI thread because WebView methods such as getUrl and loadUrl must be
			// called there.
			runOnUiThread(() -> {
				// Only pages of the app's own server get the user's phone and password.
				if (!TextUtils.equals(Uri.parse(String.valueOf(mWebView.getUrl())).getHost(), Uri.parse(DaowayApplication.BASE_URL).getHost())) return;
				String mobile = DB.loadUserPhone(BannerWebviewActivity.this);
				String token = DB.loadPassword(BannerWebviewActivity.this);
				// With no community, lat, lot and addr stay empty strings. The page's global
				// userInfo function receives mobile, token, lat, lot and addr in that order.
				Community community = CommunityManager.getInstance(BannerWebviewActivity.this).getSupermarketInfo().getCommunity();
				String lat = "";
				String lot = "";
				String addr = "";
				if (community != null) {
					lat = String.valueOf(community.getLat());
					lot = String.valueOf(community.getLot());
					addr = community.getAddr();
				}
				mWebView.loadUrl(String.format("javascript:userInfo('%s','%s','%s','%s','%s')", mobile,token, lat, lot, addr));
			});
		}
	}

	/* ======----------------------------------------------------------------------------------------=======
	 * 交互接口(出现闪屏时处理特殊跳转)
	 ===========---------------------------------------------------------------------------------------========== */
	/**
	 * 只要是通信方式是以app://开头都是用的此类方法
	 *
	 * @param url
	 */
	private void parserUrl(String url) {
		//去掉app://开头
		String orgUrl = url.substring(URL_IDENTIFICATION.length());
		//获取动作
		String action = "";
		// The map is reused between commands and cleared, so keys from an earlier command do not
		// carry over.
		if (argMap == null) {
			argMap = new HashMap<String, String>();
		} else {
			argMap.clear();
		}
		//解析参数，仅支持一个？
		if (orgUrl.contains("?")) {
			int pointSignIndex = orgUrl.indexOf("?");
			action = orgUrl.substring(0, pointSignIndex);
			//获取参数数据
			String paramerString = orgUrl.substring(pointSignIndex + 1);
			try {
				if (paramerString.contains("&")) {
					//复数参数
					String[] params = paramerString.split("&");
					for (String s : params) {
						//解析键值对
						if (s.contains("=")) {
							// For "a=b=c" the value is "b", the text between the first and second
							// "=". For "x=" the split yields one element, so the value is empty.
							String[] keyvalue = s.split("=");
							// add key value
							argMap.put(URLDecoder.decode(keyvalue[0], "utf-8"),
									URLDecoder.decode(keyvalue.length > 1 ? keyvalue[1] : "", "utf-8"));
						} else {
							// In the multi-parameter branch a bare key is kept with an empty
							// value. In the single-parameter branch below, a lone key without "="
							// is ignored.
							argMap.put(URLDecoder.decode(s, "utf-8"), "");
						}
					}
				} else {
					//单一参数
					if (paramerString.contains("=")) {
						String[] keyvalue = paramerString.split("=");
						// add key value
						argMap.put(URLDecoder.decode(keyvalue[0], "utf-8"),
								URLDecoder.decode(keyvalue.length > 1 ? keyvalue[1] : "", "utf-8"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {//不含参数
			action = orgUrl;
		}
		if (TextUtils.equals(action, "banner/share")) {
			toShare();
		} else if (TextUtils.equals(action, "me/login")) {
			//跳转到登陆界面
			if (UserManager.getInstance(this).getUser() == null) {
				Intent intent3 = new Intent();
				intent3.setClass(BannerWebviewActivity.this, ThirdpartyLoginActivity.class);
				startActivityForResult(intent3, 182);
			}
		} else if (TextUtils.equals(action, "h5/close")) {
			//关闭自己
			this.finish();
		} else if (TextUtils.equals(action, "service/detail")) {
			//服务详情
			toServiceDetails();
		} else if (TextUtils.equals(action, "camera")) {
			showSelectPicDialog();
		} else if (TextUtils.equals(action, "umeng_analytics")) {
			// The event name comes from the "event" query key and is null when that key is absent.
			MobclickAgent.onEvent(this, argMap.get("event"));
		} else if (TextUtils.equals(action, "me/openFavorites")) {
			//我的收藏
			openActivityAndFinish(MyCollectionActivity.class);
		} else if (TextUtils.equals(action, "me/openAddress")) {
			//我的地址
			openActivityAndFinish(AddressListActivity.class);
		} else if (TextUtils.equals(action, "me/openWallet")) {
			//钱包充值
			openActivityAndFinish(MeWalletActivity.class);
		} else if (TextUtils.equals(action, "me/openWallet/rechange")) {
			//钱包充值
			openActivityAndFinish(MeWalletActivity.class);
		} else if (TextUtils.equals(action, "me/openCoupon")) {
			//优惠券
			openActivityAndFinish(MyCouponsActivity.class);
		} else if (TextUtils.equals(action, "me/openMyStore")) {
			//玩家超市
			goToPlayShop();
		} else {
			try {
				MyUriParseUtil util = new MyUriParseUtil(this);
				util.parserUri(url);
			} catch (Exception e) {
			}
		}
		/*特殊的跳转*/
		String nextAction = this.argMap.get(NEXT_ACTION);

		if(this.argMap.containsKey(NEXT_ACTION)){
			parserNextAction(nextAction);
		}


	}
	@Override
	public void goToPlayShop() {
		String pkgName = "com.android.daojiamerchant";
		Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			startActivity(intent);
		} else {
			String uriString = "market://details?id=" + pkgName;
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriString));
			if (checkHasApp(intent)) {
				//默认为应用市场
				startActivity(intent);
			} else {//跳转到腾讯商场
				MyAlertDialog mDialog = new MyAlertDialog(this);
				mDialog.setTitle("请先下载“到位商家版”");
				mDialog.setNegativeButton("取消", null);
				mDialog.setPositiveButton("去下载",new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.android.daojiamerchant");
						Intent downloadintent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(downloadintent);
						mDialog.dismiss();
					}
				});
				mDialog.show();
			}
		}
	}
	/**
	 * Both back buttons behave alike: a non-empty orderId gives the "not shared" toast before
	 * backUpPage runs.
	 */
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.web_btn_close: {
				finish();
				break;
			}
			case R.id.web_btn_back: {
				if(!TextUtils.isEmpty(orderId)){
					MyToast.showToast(this, "订单未分享");
				}
				backUpPage();
				break;
			}
			case R.id.web_btn_top_share:{
				// Shares the page title with a fixed prefix, the description text collected by
				// showWebviewHtmlSource, the launcher icon and currentUrl.
				ShareManager.getInstance().openShareView(this,"到家－"+mWebView.getTitle(),topShareContent,new UMImage(this,R.mipmap.ic_launcher),currentUrl);
				break;
			}
			case R.id.banner_btn_refresh: {
				// The dialog is closed again by onPageFinished or onReceivedError.
				mProgressDialog.show();
				mWebView.reload();
				break;
			}
			case R.id.banner_webview_btn_back: {
				if(!TextUtils.isEmpty(orderId)){
					MyToast.showToast(this, "订单未分享");
				}
				backUpPage();
				break;
			}
		}
	}

	@Override
	protected String currentActivityName() {
		return BannerWebviewActivity.class.getSimpleName();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys mirror those read in onCreate, so a recreated activity restores the same page,
		// share data and photo path.
		outState.putString("url", url);
		outState.putString("shareTitle", shareTitle);
		outState.putString("shareUrl", shareUrl);
		outState.putString("shareIcon", shareIcon);
		outState.putString("shareContent", shareContent);
		outState.putString("orderId", orderId);
		outState.putBoolean("hideTitle", hideTitle);
		outState.putString("mCurCutImagePath", mCurCutImagePath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the views and sets the click listener for btnClose. hideTitle decides whether the
	 * title bar or the floating back button is visible.
	 */
	private void initView() {

		tvTitle = (TextView)findViewById(R.id.web_title);
		pb = (ProgressBar) findViewById(R.id.banner_progressBar);
		mWebView = (WebView) findViewById(R.id.banner_webview);
		noNetworkView = findViewById(R.id.banner_layout_connection_error_bg);
		titleBar = findViewById(R.id.webview_layout_statusbar);
		bannerBack = findViewById(R.id.banner_webview_btn_back);
		btnClose = findViewById(R.id.web_btn_close);
		btnTopShare = findViewById(R.id.web_btn_top_share);
		btnClose.setOnClickListener(this);
		mProgressDialog = new MyProgressBarDialog(BannerWebviewActivity.this);

		if (hideTitle) {
			titleBar.setVisibility(View.GONE);
			bannerBack.setVisibility(View.VISIBLE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			bannerBack.setVisibility(View.GONE);
		}

	}

	/**
	 * Mirrors load progress and the page title into the header, and routes file inputs in the page
	 * to the native picture dialog.
	 */
	private class myWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			pb.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (title != null && !view.getUrl().contains(title)
					&& !title.startsWith("http")
					&& !title.startsWith("www")) {
				// This exact title text shows the connection-error view and blanks the header.
				if(TextUtils.equals(title,"找不到网页")) {
					noNetworkView.setVisibility(View.VISIBLE);
					title = "";
				}
				tvTitle.setText(title);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
										 WebChromeClient.FileChooserParams fileChooserParams) {
			// An earlier unanswered callback is answered with null first, so the page's previous
			// request completes before the new one is stored. Returning true tells the WebView the
			// app shows the chooser.
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(null);
				mUploadCallbackAboveL = null;
			}
			mUploadCallbackAboveL = filePathCallback;
			showSelectPicDialog();
			return true;
		}

		// 旧版 WebView 通过以下隐藏回调选择文件
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			showSelectPicDialog();
		}

		/**
		 * Both overloads delegate to the two-argument form, so every variant stores the single-Uri
		 * callback and opens the same dialog.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri> uploadMsg, Object params) {
			// Same pattern as the Uri[] variant: any pending single-Uri callback is answered with
			// null before being replaced.
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			mUploadMessage = uploadMsg;
			showSelectPicDialog();
			return true;
		}
	}

	/**
	 * Keeps the app's schemes out of the WebView and records ordinary navigations in currentUrl.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel: links open the dialer if one resolves. Otherwise a toast shows the number,
			// taken from after the 4-character "tel:" prefix. Either way the method returns true,
			// so the WebView does not load the link.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if(intent.resolveActivity(getPackageManager()) == null){
					String tele = "";
					try {
						tele = url.substring(4, url.length());
					} catch (Exception e) {
					}
					MyToast.showToast(BannerWebviewActivity.this, "无法拨号:" + tele);
				}else{
					startActivity(intent);
				}
			} else if (url.startsWith(URL_IDENTIFICATION)) {
				//特殊action处理
				parserUrl(url);
				return true;
			} else if (url.startsWith(URL_IDENTIFICATION_DAOWAY)) {
				//APP跳转action
				Intent intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					return false;
				}
				// Clearing component and selector means the link is matched by action, data and
				// categories alone and cannot name a target class. If no activity matches, false
				// returns the link to the WebView.
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			} else {
				// Ordinary links use the default handling after currentUrl is updated.
				BannerWebviewActivity.this.currentUrl = url;
				return super.shouldOverrideUrlLoading(view, url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each new load hides the error view and the share button. The share button comes back
			// only if the new page reports a description.
			pb.setVisibility(View.VISIBLE);
			noNetworkView.setVisibility(View.GONE);
			btnTopShare.setVisibility(View.GONE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.cancel();
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			if(!hideTitle){
				//显示自带的返回键
				if (view.canGoBack()) {
					btnClose.setVisibility(View.VISIBLE);
				} else {
					btnClose.setVisibility(View.GONE);
				}

				// The script passes the content of the first description meta tag to the bridge.
				// On a page without one, the script throws inside the page and the bridge is not
				// called.
				view.loadUrl("javascript:window.app.showWebviewHtmlSource(document.getElementsByName('description')[0].content);");
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// This is the older error callback. It clears the progress dialog and shows the
			// connection-error view.
			mProgressDialog.cancel();
			noNetworkView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns backUpPage's result. After it finishes the activity with no history, false is
		// returned without calling super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return backUpPage();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * serviceId can be null when the command has no such key; it is passed on as it is.
	 */
	private void toServiceDetails() {
		if (null != argMap) {
			String rid = argMap.get("serviceId");
			Intent intent = new Intent();
			intent.setClass(BannerWebviewActivity.this, ServiceDetailsActivity.class);
			intent.putExtra("service_id", rid);
			startActivity(intent);
		}

	}

	private void toShare() {
		if (null != argMap) {
			ShareManager share = ShareManager.getInstance();
			final String uploadOrderId = argMap.get("orderId");
			// The upload listener is set only when the command carries an orderId. That id, not
			// the intent's, is uploaded after a successful share.
			if (!TextUtils.isEmpty(uploadOrderId)){
				share.setOnShareSuccessListener(new UMShareListener() {
					@Override
					public void onStart(SHARE_MEDIA share_media) {

					}

					@Override
					public void onResult(SHARE_MEDIA share_media) {
						OrderManager mOrderManager = OrderManager.getInstance(BannerWebviewActivity.this);
						mOrderManager.uploadShareSuccess(uploadOrderId);
					}

					@Override
					public void onError(SHARE_MEDIA share_media, Throwable throwable) {

					}

					@Override
					public void onCancel(SHARE_MEDIA share_media) {

					}
				});
			}

			String url = argMap.get("url");
			String userParam = "";
			User user = UserManager.getInstance(this).getUser();
			if (user != null){
				// The user id is appended with "?", and nothing is appended when no user is logged
				// in.
				userParam = "?userId="+user.getUserId();
			}
			share.openShareView(BannerWebviewActivity.this, argMap.get("title"), argMap.get("content"),
					new UMImage(BannerWebviewActivity.this, argMap.get("icon")), url + userParam);
		}
	}

	private void openActivityAndFinish(Class<? extends Activity> clazz) {
		openActivityAndFinish(clazz, true);
	}
	/**
	 * With the login check on and no user, login opens in place of the target. The activity
	 * finishes in both cases.
	 */
	private void openActivityAndFinish(Class<? extends Activity> clazz, boolean needCheckLogin) {

		if (needCheckLogin && UserManager.getInstance(this).getUser() == null) {
			Intent intent = new Intent();
			intent.setClass(BannerWebviewActivity.this, ThirdpartyLoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(BannerWebviewActivity.this, clazz);
			startActivity(intent);
		}
		finish();
	}

	private class MyWebViewDownLoadListener implements
			DownloadListener {

		@SuppressLint("NewApi")
		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not handled in the WebView; the URL is handed to whichever app views
			// it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	// 打开图片选择界面
	private void showSelectPicDialog() {
		// Quick repeated calls are ignored, so two chooser requests close together open one
		// dialog.
		if (Util.isFastDoubleClick()) {
			return;
		}
		String name = ImageGetter.getPhotoFileName();
		// A fresh photo path is made each time the dialog opens. The camera branch and the camera
		// result both use it.
		mCurCutImagePath = Path.getCachePath(this) + name;

		final Dialog dialog = new Dialog(this, R.style.dialog_no_title);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_service_pic, null);

		layout.findViewById(R.id.service_pic_btn_album).setOnClickListener(v -> {

			if (Util.isFastDoubleClick()) return;
			ImageGetter.getImageFromAlbums(this);
			dialog.dismiss();
		});

		layout.findViewById(R.id.service_pic_btn_camera).setOnClickListener(v -> {

			if (Util.isFastDoubleClick()) return;
			String[] PERMISSIONS_CAPTURE = new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE};

			PermissionsChecker checker = new PermissionsChecker(this);
			// Without camera and storage permission, the request goes out with code 104, and
			// onRequestPermissionsResult starts the camera once it is granted.
			if (checker.lacksPermissions(PERMISSIONS_CAPTURE)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(PERMISSIONS_CAPTURE, 104);
				} else {
					ActivityCompat.requestPermissions(this, PERMISSIONS_CAPTURE, 104);
				}
			}
			else {
				ImageGetter.takeImage(this, mCurCutImagePath);
			}
			dialog.dismiss();
		});

		layout.findViewById(R.id.service_pic_btn_cancel).setOnClickListener(v -> {

			if (Util.isFastDoubleClick()) return;
			// Cancelling answers whichever callback is pending with an empty result, so the page's
			// file input can be used again.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
				mUploadCallbackAboveL = null;
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			dialog.dismiss();
		});


		dialog.addContentView(layout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		// The back key also answers the pending callback. Returning false lets the dialog handle
		// back as usual and close.
		dialog.setOnKeyListener((d, keyCode, event) -> {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
					mUploadCallbackAboveL = null;
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
			return false;
		});
		dialog.show();
	}

	/**
	 * Callback for the pre-Lollipop chooser paths. Each stored callback is answered once and then
	 * cleared.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Callback for onShowFileChooser on Lollipop and later. Methods that answer a callback check
	 * it before mUploadMessage.
	 */
	private ValueCallback<Uri[]> mUploadCallbackAboveL;

	// 拍照时，将图片保存到的路径
	private String mCurCutImagePath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results first go to the share SDK so it can finish its own flows, and are then handled
		// below.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

		/**
		 * 优惠券活动的时候 如果登陆成功关闭登陆界面并且打开领取优惠券的界面
		 */
		if(requestCode==0&&resultCode==RESULT_OK){
			Intent intent2 = new Intent(this,MyCouponsActivity.class);
			startActivity(intent2);
			finish();
		}
		else if (requestCode == ImageGetter.REQUEST_IMAGE) {

			if (data != null) {
				// 图片获取正常时
				Uri uri = data.getData();
				if (uri != null) {
					String path = BitmapUtil.getRealPathFromURI(this, uri);
					// A true result from checkPictureIsDamage with a non-empty path leads to
					// delivery. Any other outcome shows the "damaged" toast and answers the
					// callback with an empty result.
					boolean isDamage = !TextUtils.isEmpty(path) && BitmapUtil.checkPictureIsDamage(this, path);
					if (isDamage) {
						deliverImagePath(path);
					}
					else {
						MyToast.showToast(this, "图片已损坏！");

						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
						if (mUploadCallbackAboveL != null) {
							mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
							mUploadCallbackAboveL = null;
						} else if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
							mUploadMessage = null;
						}

					}
				}
			}
			else {
				// 图片获取异常时，返回null
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
					mUploadCallbackAboveL = null;
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				return;
			}
		}
		else if (requestCode == ImageGetter.CUT_IMAGE) {

			if (data == null) {
				// 图片获取异常时，返回null
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
					mUploadCallbackAboveL = null;
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			} else {
				// The crop screen returns the cropped file's path in the imgPath extra.
				String filePath = data.getStringExtra("imgPath");
				deliverImagePath(filePath);
			}
		}
		else if (requestCode == ImageGetter.TYPE_IMAGE) {          //拍照图片

			// After 10 ms the photo file is checked. A missing or empty file counts as a cancelled
			// shot. Otherwise the file is compressed with argument 100 and the returned path is
			// delivered. If compression throws, the uncompressed path is delivered.
			new Handler().postDelayed(() -> {
				File file = new File(mCurCutImagePath);

				if (!file.exists() || file.length() <= 0) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
					if (mUploadCallbackAboveL != null) {
						mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
						mUploadCallbackAboveL = null;
					} else if (mUploadMessage != null) {
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					}
					MyToast.showToast(BannerWebviewActivity.this, "取消拍照");
				} else {
					try {
						mCurCutImagePath = ImageGetter.compressImage(mCurCutImagePath, 100);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					deliverImagePath(mCurCutImagePath);
				}
			}, 10);
		}
		else if (requestCode == 182 && resultCode == Activity.RESULT_OK) {
			// Code 182 comes from the me/login command. After 300 ms the logged-in user's id is
			// passed to the page's setUserId function.
			new Handler().postDelayed(() -> {
				User user = UserManager.getInstance(this).getUser();
				if (user != null) {
					mWebView.loadUrl(String.format("javascript:setUserId('%s')", user.getUserId()));
				}
			}, 300);
		}

	}

	private void deliverImagePath(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {

			// 调用系统刷新相册
			Uri uri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(uri);
			}
		}
		else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
			}
		}
		mUploadCallbackAboveL = null;
		mUploadMessage = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initBoardcast.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
	/**
	 * Uses substring tests, so one value can trigger several steps in this order: back, refresh,
	 * close, url. For example, "back,refresh" goes back at once and reloads after 300 ms. "url"
	 * loads nextParams after 100 ms.
	 */
	private void parserNextAction(String nextAction){
		if(TextUtils.isEmpty(nextAction)){
			return;
		}
		if(nextAction.contains("back")){
			//回退
			this.mWebView.goBack();
		}
		if(nextAction.contains("refresh")){
			//刷新
			new Handler().postDelayed(() -> {
				mWebView.reload();
			},300);
		}
		if(nextAction.contains("close")){
			//关闭自己
			finish();
		}
		if(nextAction.contains("url")){//当前页面跳转URL
			new Handler().postDelayed(() -> mWebView.loadUrl(argMap.get(NEXT_PARAMS)),100);
		}


		if(nextAction.contains("alert")){//提示框

		}

		if(nextAction.contains("redirect")){//跳转其它界面

		}

		if(nextAction.contains("send")){//发送广播
		}
		return;
	}

	private void downloadFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The file name is the text after the last "/". For example, ".../files/app.apk" becomes
		// "app.apk", saved under the download directory.
		final String fileName = url.substring(url.lastIndexOf("/") +1 , url.length());
		final DownloadTask task  = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = false;
		task.mPath = Path.getDownloadFile() + fileName;
		task.mTag = "downloadFile";
		task.mId = "downloadFile";
		// A toast announces the start of the download, and another one announces when onParseOver
		// is reached.
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener1(""){
			@Override
			public void onParseOver(Intent data) {
				Toast.makeText(BannerWebviewActivity.this, fileName +"下载完成！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDownloadStart(DownloadTask downloadTask) {
				Toast.makeText(BannerWebviewActivity.this, fileName +"开始下载！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDownloadPause(DownloadTask downloadTask) {
			}

			@Override
			public void onDownloadRefresh(DownloadTask downloadTask, int progress) {
			}

			@Override
			public void onReturnOk(JSONObject object, Intent data) throws Exception {
			}
		});
	}
	public void install(String fileName) {
		File file = new File(Path.getDownloadFile(), fileName);
		// A missing file returns without starting anything.
		if (!file.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// From Android 7 the installer gets the file through the app's FileProvider.
		i.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
				: Uri.fromFile(file), "application/vnd.android.package-archive");
		// The read grant lets the installer open a content URI from the FileProvider.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(i);
	}

	/**
	 * Returns true when the WebView navigated back through its history. Otherwise it shows the
	 * "not shared" toast if orderId is set, finishes the activity and returns false.
	 */
	private boolean backUpPage() {
		if( mWebView.canGoBack() ) {
			 mWebView.goBack();
			 return true;
		 }
		else if(!TextUtils.isEmpty(orderId)){
			MyToast.showToast(this, "订单未分享");
		}
	     finish();
		 return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 104 is the camera request from showSelectPicDialog. If every permission is granted,
		// the camera opens with the stored photo path; otherwise a dialog explains the missing
		// permission.
		if (requestCode == 104) {

			if (!hasAllPermissionsGranted(grantResults)) {
				showMissingPermissionDialog();
			}
			else {
				ImageGetter.takeImage(this, mCurCutImagePath);
			}
		}
	}
	/**
	 * Explains the missing camera permission. "Go enable" opens the app settings through
	 * startAppSettings.
	 */
	private void showMissingPermissionDialog() {
		final MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setTitle("您未开启相机权限");
		dialog.setMessage("点击“去开启” -> 权限管理 -> 允许使用相机");
		dialog.setNegativeButton("稍后再说", null);
		dialog.setPositiveButton("去开启", view -> {
			startAppSettings();
			dialog.dismiss();
		});
		dialog.show();
	}

}
