/*
 * Shared base for the app's activities: it locks screen orientation to portrait, colours the
 * status bar per Android version and ROM, keeps font scale at the default, and funnels every click
 * through a debounce and a touch log before the subclass's myOnClick. onStart shows a one-time
 * upgrade dialog once a Config is loaded. onStop and onResume each post a 200 ms check that
 * together keep DaowayApplication.isAppOnForeground in step. Going to the background saves the
 * cart. Coming back attempts a local login when no user is held, then optionally reloads chat
 * conversations. Helpers cover the soft keyboard, login gating, launching the merchant app,
 * permission results and text width.
 */
package com.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Config;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.SystemBarTintManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.control.user.UserManager.LoginListener;
import com.android.daojia.R;
import com.android.service.UpdataService;
import com.android.view.MeizuStatusbarColorUtils;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.hyphenate.chat.EMClient;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public abstract class MyBaseActivity extends FragmentActivity implements OnClickListener {
	protected enum LoginResultOption {
		DEFULT,
		MSGPAGE,
		MEPAGE,
		STARTSHOP;
	}
	/**
	 * When true, the return-to-foreground task in onResume also calls loadAllConversations on the
	 * chat client.
	 */
	public boolean loginTOF = false;
	/**
	 * Setting this to false before onCreate runs leaves the status bar untouched for that
	 * activity.
	 */
	protected boolean isModifyStutusbar = true;
	/**
	 * Created lazily on the API 19 to 22 MIUI and Flyme paths and reused on later calls.
	 */
	protected SystemBarTintManager mTintManager;
	/**
	 * Set to true on API 23 and above and on the Flyme path. On the MIUI path it takes the
	 * reflection result. On any other case it keeps its previous value.
	 */
	protected boolean statusbarTxtDark;
	/**
	 * 更改状态栏文字图标为深色方案、MIUI 小米
	 * @param darkmode
	 * @param activity
	 * @return boolean 成功执行返回true
	 */
	protected boolean setStatusBarDarkMode(boolean darkmode, Activity activity) {
		// Looks up MIUI's hidden flag by reflection. On ROMs without that class, Class.forName
		// throws, the catch returns false, and nothing changes.
		Class<? extends Window> cls = activity.getWindow().getClass();
		try {
			Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			int darkModeFlag = field.getInt(layoutParams);
			Method extraFlagField = cls.getMethod("setExtraFlags", int.class, int.class);
			// The second argument is the mask and the first the value. Passing the flag or 0
			// therefore sets or clears only that one bit.
			extraFlagField.invoke(activity.getWindow(),  darkmode ? darkModeFlag : 0, darkModeFlag);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent bit and AND with its complement clears only it, so
			// other window flags survive. The params must be written back for either change to
			// apply.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	protected void hideSoftInput(){
		// peekDecorView returns null before the window content exists, so there is no window token
		// to hide against yet.
		View localView = getWindow().peekDecorView();
		if (null != localView){
			InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
		}
	}
	protected void showSoftInput(){
		View localView = getWindow().peekDecorView();
		if (null != localView){
			InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the current state, so calling this while the keyboard is
			// already open may close it.
			localInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public MyBaseActivity() {
	}

	private void showUpgradeDialog(Config config) {
		// The forced variant cannot be cancelled and has only the upgrade button, so the user
		// cannot continue without it.
		if(config.isForceUpgrade()){//强制更新
			MyConfirmDialog myConfirmDialog = new MyConfirmDialog(this);
			myConfirmDialog.setCancelable(false);
			myConfirmDialog.setCanceledOnTouchOutside(false);
			String latestVersion = config.getLatestVersion();
			// The version is appended unless it is empty or the literal text "null". For example,
			// "5.2" gives "发现新版本5.2".
			myConfirmDialog.setTitle("发现新版本" + ((TextUtils.isEmpty(latestVersion) || "null".equals(latestVersion)) ? "" : latestVersion));
			myConfirmDialog.setMessage(config.getUpgradeContent());
			myConfirmDialog.setPositiveButton("现在升级", new OnClickListener() {

				@Override
				public void onClick(View v) {
					toUpgrade();
				}
			});
			
			
			
		} else {
			final MyAlertDialog mDialog = new MyAlertDialog(this);
			String latestVersion = config.getLatestVersion();
			mDialog.setTitle("发现新版本" + ((TextUtils.isEmpty(latestVersion) || "null".equals(latestVersion)) ? "" : latestVersion));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMsgViewGravity(Gravity.LEFT);
			mDialog.setMessage(config.getUpgradeContent());
			// A null listener on the negative button leaves dismissal to the dialog itself.
			mDialog.setNegativeButton("以后再说", null);
			mDialog.setPositiveButton("现在升级", new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					toUpgrade();
				}
			});
		}
	}
	

	public void toUpgrade() {
		// Starts UpdataService, which is expected to perform the download.
		this.startService(new Intent(this, UpdataService.class));
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	public void finish() {
		super.finish();
	}

	public void onEvent(String event) {
		MobclickAgent.onEvent(this, event);
	}

	/*
	 * 应用程序是否显示在手机最上层，就是程序是否在前台显示
	 */

	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Processes are matched by name, so only the app's main process, whose name equals the
		// package name, counts.
		String packageName = getApplicationContext().getPackageName();

		if (mActivityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
			// A null process list counts as background.
			if (appProcesses == null)
				return false;

			for (final RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected void openSplash() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Same as checkIsLogin(true), which opens the login screen when nobody is signed in.
	 */
	protected boolean checkIsLogin() {
		return checkIsLogin(true);
	}
	
	protected boolean checkIsLogin(boolean needContact) {
		// With no current user it returns false, and starts ThirdpartyLoginActivity only when
		// needContact is true.
		if (UserManager.getInstance(this).getUser() == null) {
			if(needContact){
				Intent intent  =  new Intent(this, ThirdpartyLoginActivity.class);
				startActivity(intent);
				
				
			}
			
			
			
			return false;
		}
		return true;
	}
	
	
	protected void goToPlayShop(){
		final String merchantpackage = "com.android.daojiamerchant";
		Intent intent = getPackageManager().getLaunchIntentForPackage(merchantpackage);
		PackageInfo packageInfo = null;
		try {
			// NameNotFoundException leaves packageInfo null, which sends control to the store
			// branch instead of the launch intent.
			packageInfo = getPackageManager().getPackageInfo(merchantpackage, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			startActivity(intent);
		} else {// 跳转至商家版下载页面
			intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + merchantpackage));
			// A market URI is used only if some installed activity can handle it. Otherwise a
			// dialog offers a web download page.
			if(checkHasApp(intent))
				startActivity(intent);
			else{
				final MyAlertDialog mDialog = new MyAlertDialog(MyBaseActivity.this);
				mDialog.setTitle("请先下载“到位商家版”");
				mDialog.setNegativeButton("取消", null);
				mDialog.setPositiveButton("去下载", new OnClickListener() {

					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" + merchantpackage);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
						mDialog.dismiss();
					}
				});
			}
		}
	}
	
	protected boolean checkHasApp(Intent intent){
		// True when at least one activity resolves the intent. An empty result means no store app
		// is installed.
		return getPackageManager().queryIntentActivities(intent, PackageManager.GET_SIGNATURES).size() > 0;
	}
	
	
	abstract  protected String currentActivityName();
	abstract  protected void myOnClick(View v);
	@Override
	public void onClick(View v) {
		// Repeated taps inside Util's double-click window are dropped before logging or dispatch.
		if (Util.isFastDoubleClick()) {
			return;
		}
		saveClickAction(currentActivityName(), v.getId());
		myOnClick(v);
	}
	/**
	 * @param pageName  这边是类的名字
	 * @param viewId   
	 * */
	protected void saveClickAction(String pageName, int viewId) {
		String actionName = "";
				try {
					// Views without an ID, or with an ID not defined as a resource, throw
					// NotFoundException, so such clicks are not recorded.
					actionName = getResources().getResourceEntryName(viewId);
				} catch (NotFoundException e) {
					return;
				}
		CrashHandler.addTouchAction(pageName, actionName);
	}
	
	protected void postEvent(String evenType){
		// Empty or null event names are skipped, so an empty currentActivityName posts nothing.
		if(TextUtils.isEmpty(evenType))
			return;
		UserManager.getInstance(this).uploadPostEvent(evenType);
	}

	protected int getStringWidth(String str, TextView tv) {
		int result = 0;
		try {
			Rect bounds = new Rect();
			Paint textPaint = tv.getPaint();
			// Measures the tight pixel bounds of the glyphs with the TextView's own paint. Any
			// failure, such as a null string, yields 0.
			textPaint.getTextBounds(str, 0, str.length(), bounds);
			result = bounds.width();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	protected boolean hasAllPermissionsGranted(int[] grantResults) {
		// An empty array has no denied entry and so returns true.
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	protected void startAppSettings() {
		// Opens this package's details page in system settings so the user can grant permissions
		// by hand.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale != 1)//非默认值 
			getResources();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Every activity is forced to portrait regardless of its manifest setting.
	    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    if(!isModifyStutusbar)
	    	return;
		// Passing true requests dark status-bar icons on the default colour.
		setStatusbarStatus(true);
	}
	
	public void setStatusbarStatus(boolean darkMode){
		setStatusbarStatus(darkMode, R.color.view_bg_2);
	}
	public void setStatusbarStatus(boolean darkMode, int rid) {
		// From API 23 the status bar is recoloured directly and dark icons use
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. The window background is also set to the same colour
		// resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0
			Window window = getWindow();
			//清除状态栏透明flag
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//设置状态栏可以绘制，意味着系统不再为statusBar绘制背景
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, rid));
			window.setBackgroundDrawableResource(rid);
			if (darkMode) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			} 
            // MIUI also receives its own dark-mode flag, since it may not honour the standard
            // light-status-bar flag.
            if(AndroidRomUtil.isMIUI()){//如果是小米
        		setStatusBarDarkMode(darkMode, this);
            }
			statusbarTxtDark = true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4以上采用systembar方案
			if (AndroidRomUtil.isMIUI()) {
				setTranslucentStatus(true);
				if (mTintManager == null)
					mTintManager = new SystemBarTintManager(this);
				mTintManager.setStatusBarTintEnabled(true);
				mTintManager.setNavigationBarTintEnabled(false);
				mTintManager.setStatusBarAlpha(1f);
				mTintManager.setStatusBarTintResource(rid);
				statusbarTxtDark = setStatusBarDarkMode(darkMode, this);
			} else if (AndroidRomUtil.isFlyme()) {
				setTranslucentStatus(true);
				if (mTintManager == null)
					mTintManager = new SystemBarTintManager(this);
				mTintManager.setStatusBarTintEnabled(true);
				mTintManager.setNavigationBarTintEnabled(false);
				mTintManager.setStatusBarAlpha(1f);
				mTintManager.setStatusBarTintResource(rid);
				MeizuStatusbarColorUtils.setStatusBarDarkIcon(this, darkMode);
				statusbarTxtDark = true;
			}
		}
	}
	
	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
		// hideSoftInput runs before super.onPause, while the window still has focus.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is uploaded as an event on every resume.
		postEvent(currentActivityName());
		MobclickAgent.onResume(this);
		if(!DaowayApplication.isAppOnForeground){
			// The 200 ms delay lets the onStop check of the previous activity run first. The flag
			// is re-read inside the task in case another resume already set it.
			new Handler().postDelayed(() -> {//从后台回到前台
					if (DaowayApplication.isAppOnForeground)
						return;
					DaowayApplication.isAppOnForeground = true;
					UserManager userManager = UserManager.getInstance(MyBaseActivity.this);
					User user = userManager.getUser();
					if(user == null){
						// A local login is attempted only when no user is held. Once it succeeds,
						// the cart checks whether it needs to reload its data.
						userManager.loginFromLocal(new LoginListener() {
							@Override
							public void onSuccess(User u) {
								CartManager.getInstance(MyBaseActivity.this).checkLoadCartData();
							}

							@Override
							public void onFail(String error) {
							}
						});
					}
					if(loginTOF)
						EMClient.getInstance().chatManager().loadAllConversations();
			}, 200);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Config config = UserManager.getInstance(this).getConfig();
		// With no config yet, a load is started and this pass shows no dialog.
		if(config == null){
			UserManager.getInstance(this).loadGeneralConfig();
		} else
			if (!config.isLatestVersion() && DaowayApplication.isShowUpgrade()) {
				// The show flag is cleared before showing the dialog, so later activities' onStart
				// calls skip it until the flag is set again.
				DaowayApplication.setShowUpgrade(false);
				showUpgradeDialog(config);// 可立即升级
			}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The check waits 200 ms because, when switching between the app's own activities, the
		// next one becomes foreground shortly after this stop.
		new Handler().postDelayed(new Runnable() {//延迟判断是否已切到后台
			
			@Override
			public void run() {
				if (!isAppOnForeground()) {
					// Marking background here arms the resume-side task, and the cart's goods map
					// is saved in case the process is killed.
					DaowayApplication.isAppOnForeground = false;
					CartManager.getInstance(MyBaseActivity.this).saveGoodsMap();
				}
			}
		}, 200);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	protected void setTranslucentStatusbar() {
		// Uses the translucent colour resource with dark icons off.
		setStatusbarStatus(false, R.color.translucent);
	}

	@Override
	public Resources getResources() {
		// If the system font scale differs from 1, the resources are reset to a default
		// Configuration, whose fontScale is 1. For example, a user scale of 1.3 is undone so
		// layouts keep their designed text size. The same Resources object is returned either way.
		Resources res = super.getResources();    
		float configuration = res.getConfiguration().fontScale;
		if (configuration != 1)//非默认值
		{
			Configuration newConfig = new Configuration();  
			newConfig.setToDefaults();//设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}
}
