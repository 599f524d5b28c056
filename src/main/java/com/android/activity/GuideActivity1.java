/*
 * First-launch guide screen that shows a privacy consent dialog, then resolves the user's
 * community and general config before opening the login or home page. Either button leads to
 * checkPermissions and records the destination in isToLogin. From there control runs through a
 * fixed chain of callbacks: the device location, or an IP-based city lookup if location fails,
 * feeds loadCommunityData. loadCommunityData then goes directly, or through intoCommunity, to
 * loadData. Each success and failure branch of loadData ends in openNextPage, so the screen moves
 * on even when requests fail. Privacy consent and the launch version are kept in the "config"
 * shared preferences.
 */
package com.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.application.CrashHandler;
import com.android.bean.Community;
import com.android.bean.Config;
import com.android.bean.SupermarketInfo;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideActivity1 extends MyBaseActivity {
	private MyProgressBarDialog mProgressDialog;
	private LocationClient mLocClient;
	private MyAlertDialog mPrivacyDialog;

	/**
	 * Set by the button handlers and read only when the callback chain reaches openNextPage.
	 */
	private boolean isToLogin;

	@Override
	protected String currentActivityName() {
		return GuideActivity1.class.getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isModifyStutusbar = false;
		super.onCreate(savedInstanceState);
		// 允许内容延伸到刘海屏的短边区域
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode
					= WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(lp);
		}
		mProgressDialog = new MyProgressBarDialog(this);
		setContentView(R.layout.activity_welcome_new);
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		// Defaults to true, so the dialog appears on first launch and on every launch until
		// savePrivacyStatus writes false.
		boolean showPrivacyDialog = preferences.getBoolean("is_show_privacy_dialog", true);
		if (showPrivacyDialog) {
			showPrivacyDialog();
		}
	}

	/**
	 * Both entry buttons ignore rapid repeat taps, so the permission and location chain is not
	 * started twice.
	 */
	public void onLogin(View view) {
		if (Util.isFastDoubleClick()) {
			return;
		}
		isToLogin = true;
		checkPermissions();
	}

	public void onHome(View view) {
		if (Util.isFastDoubleClick()) {
			return;
		}
		isToLogin = false;
		checkPermissions();
	}

	/**
	 * The dialog cannot be closed by touching outside it or pressing back. Rejecting opens a
	 * second dialog on top and leaves this one in place, so the user can only leave it by
	 * agreeing.
	 */
	private void showPrivacyDialog() {
		mPrivacyDialog = new MyAlertDialog(this);
		mPrivacyDialog.setCanceledOnTouchOutside(false);
		mPrivacyDialog.setCancelable(false);
		mPrivacyDialog.setTitle("温馨提示");

		String infoContent = "为了更好地保护您的权益，请您务必审慎阅读、充分理解《用户协议》和《隐私政策》各条款，" +
				"包括但不限于：为向您提供基本服务，我们可能会基于您的授权进行收集和使用您的位置信息和设备信息。 " +
				"您可以对上述信息进行访问、更正、删除并管理您的授权。如您同意，请点击“同意”开始接受我们的服务。";
		SpannableString spannableString = new SpannableString(infoContent);
		MyURLSpan myURLSpan = new MyURLSpan("https://www.service-app.example/agreement/userAgreement.html");
		// Offsets are character indices into infoContent: 25–31 covers 《用户协议》 and 32–38 covers
		// 《隐私政策》, brackets included. Any edit to the text before them must move these numbers.
		spannableString.setSpan(myURLSpan, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		myURLSpan = new MyURLSpan("https://www.service-app.example/app/privacy.html");
		spannableString.setSpan(myURLSpan, 32, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPrivacyDialog.setMessage(spannableString);

		mPrivacyDialog.setNegativeButton("拒绝", v -> {
			showContinueDialog();
		});

		mPrivacyDialog.setPositiveButton("同意", v -> {
			mPrivacyDialog.dismiss();
			savePrivacyStatus();
		});
	}

	/**
	 * Link span for the consent text: a tap opens the address in BannerWebviewActivity, and the
	 * link is drawn underlined in the text_5 colour.
	 */
	private class MyURLSpan extends ClickableSpan implements UpdateAppearance {
		private final String mURL;

		private MyURLSpan(String url) {
			mURL = url;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(GuideActivity1.this, BannerWebviewActivity.class);
			intent.putExtra("url", mURL);
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
			ds.setColor(ContextCompat.getColor(GuideActivity1.this, R.color.text_5));
		}
	}

	/**
	 * Cancel closes only this dialog and returns to the privacy dialog. Agree saves consent and
	 * closes both dialogs.
	 */
	private void showContinueDialog() {
		MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setTitle("您需要同意到位《用户协议》和《隐私政策》，才能继续使用我们的服务哦");

		dialog.setNegativeButton("取消", v -> {
			dialog.dismiss();
		});
		dialog.setPositiveButton("同意", v -> {
			savePrivacyStatus();
			dialog.dismiss();
			if (mPrivacyDialog != null) {
				mPrivacyDialog.dismiss();
			}
		});
	}

	private void savePrivacyStatus() {
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("is_show_privacy_dialog", false);
		editor.apply();
	}

	/**
	 * End of every callback chain; it hides the progress dialog opened by initLocation or
	 * loadCityForIp before leaving.
	 */
	private void openNextPage() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		if (isToLogin) {
			goToLogin();
		} else {
			goToHome();
		}
	}

	/**
	 * Stores the current versionName under "firstRun" and starts the third-party login screen.
	 * This activity finishes 500 ms later instead of at once.
	 */
	private void goToLogin() {
		SharedPreferences pref = getSharedPreferences("config", 0);
		SharedPreferences.Editor localEditor = pref.edit();
		localEditor.putString("firstRun", getVersion());
		localEditor.apply();
		Intent intent = new Intent();
		intent.setClass(this, ThirdpartyLoginActivity.class);
		intent.putExtra("from", "GuideActivity");
		startActivity(intent);
		//播放页面切换动画
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		new Handler().postDelayed(this::finish, 500);
	}

	/**
	 * Opens MainActivity only when a community with a non-null name was saved earlier; that stored
	 * info is also pushed into CommunityManager. Otherwise LocationActivity opens so the user can
	 * choose a community.
	 */
	private void goToHome() {
		SharedPreferences pref = getSharedPreferences("config", 0);
		SharedPreferences.Editor localEditor = pref.edit();
		localEditor.putString("firstRun", getVersion());
		localEditor.apply();
		Intent intent = new Intent();
		intent.putExtra("isFromWelcome", true);
		SupermarketInfo info = DB.getSelectedCommunity(GuideActivity1.this);
		if (info == null) {
			intent.setClass(this, LocationActivity.class);
		} else {
			if (info.getCommunity() != null && info.getCommunity().getName() != null) {
				CommunityManager.getInstance(this).setSupermarketInfo(info);

				intent.setClass(this, MainActivity.class);
			} else {
				intent.setClass(this, LocationActivity.class);
			}
		}
		startActivity(intent);
		//播放页面切换动画
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		new Handler().postDelayed(this::finish, 500);
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	private String getVersion() {
		PackageManager manager = this.getPackageManager();
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	protected void myOnClick(View v) {
	}

	/**
	 * Runs two independent checks. Location and storage go under request 104, and when nothing is
	 * missing location starts immediately. Phone state is checked again on its own under request
	 * 188, and the device token is uploaded straight away if already granted. READ_PHONE_STATE
	 * appears in both arrays, so a missing grant can trigger both requests.
	 */
	@SuppressLint("NewApi")
	private void checkPermissions() {
		String[] permissions = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
		};
		PermissionsChecker checker = new PermissionsChecker(this);
		boolean lacks = checker.lacksPermissions(permissions);
		if (lacks) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.requestPermissions(permissions, 104);
			} else {
				ActivityCompat.requestPermissions(this, permissions, 104);
			}
		} else {
			initLocation();
		}

		String[] phoneStatePermission = {
				Manifest.permission.READ_PHONE_STATE,
		};
		PermissionsChecker phoneStateChecker = new PermissionsChecker(this);
		boolean phoneStatePermissionLacks = phoneStateChecker.lacksPermissions(phoneStatePermission);
		if (phoneStatePermissionLacks) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.requestPermissions(phoneStatePermission, 188);
			} else {
				ActivityCompat.requestPermissions(this, phoneStatePermission, 188);
			}
		} else {
			UserManager.getInstance(this).uploadDevicesToken("");
		}
	}

	/**
	 * The listener stops the client on its first callback, so only one fix is handled. A null
	 * result, type 162 or a Double.MIN_VALUE coordinate counts as invalid and switches to the
	 * IP-based lookup.
	 */
	private void initLocation() {
		mProgressDialog.show();
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null || location.getLocType() == 162 || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {//定位无效时改按IP获取城市
					mLocClient.stop();
					loadCityForIp();
				} else {
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					mLocClient.stop();
					loadCommunityData(lat, lng);
				}
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * Asks the server for the user's city with zero coordinates. Latitude comes from "lat" and
	 * longitude from "lot"; each falls back separately to 39.9/116.4. For example, {"lat":31.2}
	 * with no "lot" gives (31.2, 116.4). The same fallback is used when the request fails.
	 */
	private void loadCityForIp() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		UserManager.getInstance(this).loadUserCity(0, 0, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				JSONObject data = object.optJSONObject("data");
				double lat = 39.9;
				double lng = 116.4;
				if (data != null) {
					lat = data.optDouble("lat", 39.9);
					lng = data.optDouble("lot", 116.4);
				}
				loadCommunityData(lat, lng);
			}

			@Override
			public void onFail(String error) {
				loadCommunityData(39.9, 116.4);
			}
		});
	}

	/**
	 * Picks the first entry of "communities". If that is empty, it takes the first of
	 * "baiduCommunities", and failing that the "parent" object, flagged with setParent(true). A
	 * missing community or an empty id skips straight to loadData.
	 */
	public void loadCommunityData(double lat, double lng) {
		CommunityManager.getInstance(this).loadCommunityForAutoPosition(lat, lng, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				Community community = null;
				JSONObject data = object.optJSONObject("data");
				if (data != null) {
					JSONArray localArray = data.optJSONArray("communities");
					if ((localArray != null) && (localArray.length() > 0)){
						Gson gson = new Gson();
						community = gson.fromJson(localArray.optString(0), Community.class);
					} else {
						JSONArray baiduCommunitiesArray = data.optJSONArray("baiduCommunities");
						if ((baiduCommunitiesArray != null) && (baiduCommunitiesArray.length() > 0)){
							Gson gson = new Gson();
							community = gson.fromJson(baiduCommunitiesArray.optString(0), Community.class);
						} else {
							JSONObject parent = data.optJSONObject("parent");
							if (parent != null) {
								Gson gson = new Gson();
								community = gson.fromJson(parent.toString(), Community.class);
								community.setParent(true);
							}
						}
					}
				}

				if (community == null || TextUtils.isEmpty(community.getId())) {
					loadData();
				} else {//进入定位到的小区
					intoCommunity(community);
				}
			}

			@Override
			public void onFail(String error) {
				loadData();
			}
		});
	}

	/**
	 * With no "data" in the reply, the stored info holds only the located community. Otherwise the
	 * server's SupermarketInfo replaces it entirely, and its own community is what goes to the
	 * crash handler. Success or failure, the chain continues to loadData.
	 */
	private void intoCommunity(Community community) {
		CommunityManager.getInstance(this).loadCommunityInto(community.getId(), new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				JSONObject data = object.optJSONObject("data");
				SupermarketInfo info = new SupermarketInfo();
				if (data == null) {
					info.setCommunity(community);
				} else {
					Gson gson = new Gson();
					info = gson.fromJson(data.toString(), SupermarketInfo.class);
				}
				if (info != null) {
					CommunityManager.getInstance(GuideActivity1.this).setSupermarketInfo(info);
					String jsonStr = new Gson().toJson(info);
					DB.saveSelectedCommunity(GuideActivity1.this, jsonStr);

					Community community = info.getCommunity();
					if (community != null) {
						CrashHandler.setCommunityInfo(community.getCity(), community.getId(), community.getName());
					}
				}

				loadData();
			}

			@Override
			public void onFail(String error) {
				loadData();
			}
		});
	}
	
	/**
	 * Saves the general config both to DB and to UserManager when present. Both outcomes then open
	 * the next page.
	 */
	public void loadData() {
		UserManager.getInstance(this).loadGeneralConfig(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject object) {
				JSONObject data = object.optJSONObject("data");
				if (data != null) {
					String jsonStr = data.toString();
					DB.saveConfig(GuideActivity1.this, jsonStr);

					Config config = new Gson().fromJson(jsonStr, Config.class);
					UserManager.getInstance(GuideActivity1.this).setConfig(config);
				}
                openNextPage();
			}

			@Override
			public void onFail(String error) {
				openNextPage();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0], fine location, decides whether to use device location or the IP
		// lookup.
		if (requestCode == 104) {//位置权限
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initLocation();
			} else {
				loadCityForIp();
			}
		} else if (requestCode == 188) {//电话权限
			// The token is uploaded whether or not phone-state permission was granted.
			UserManager.getInstance(this).uploadDevicesToken("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the guide cannot be left with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
