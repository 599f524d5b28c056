/*
 * Requests and checks SMS or voice verification codes against the server's verify endpoints
 * through the shared DownloadCenter. The two load methods build a signed GET URL and pass the
 * outcome to a listener the caller supplies. The two verify methods build their own
 * MyDownloadListener1 and report back only by broadcasting ACTION_VERIFY or ACTION_VERIFY_REGIST.
 * The login-side calls read the cached User from UserManager. A successful verify writes the
 * returned user id back into that User and asks UserManager to load that user's info. One instance
 * is kept per process, and it holds only the application context.
 */
package com.android.control.verify;

import android.content.Context;
import android.content.Intent;

import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.tool.MD5Util;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.user.UserManager;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import org.json.JSONObject;

public class VerifyManager
{
	public final static String ACTION_VERIFY = "com.android.daojia.ACTION_VERIFY";

	public final static String ACTION_VERIFY_REGIST = "com.android.daojia.ACTION_VERIFY_REGIST";

	public final static String ACTION_VERIFICATION_LOAD_OVER = "com.android.daojia.ACTION_VERIFICATION_LOAD_OVER";

	/**
	 * Application context, taken in the constructor so that the process-wide instance never keeps
	 * an Activity alive.
	 */
	private Context mContext;

	private static VerifyManager mInstance;

	private VerifyManager(Context c)
	{
		mContext = c.getApplicationContext();
	}

	public static VerifyManager getInstance(Context context)
	{
		// Created lazily on the first call; the context passed by any later caller is ignored.
		if (mInstance == null)
		{
			mInstance = new VerifyManager(context);
		}
		return mInstance;
	}

	public void loadVerification(String phone, boolean voice, MyDownloadListener downloadListener)
	{
		User user = UserManager.getInstance(mContext).getUser();
		String decId = DaowayApplication.getDevicesId();
		StringBuilder sBuilder = new StringBuilder();
		// Example: phone "123", voice false and no cached user give
		// "...obtain?phone=123&voice=false&sign=S", where S is MD5Util.sign applied to "123"
		// followed by the device id.
		sBuilder.append(DaowayApplication.BASE_URL).append("/daoway/rest/verify/obtain");
		sBuilder.append("?phone=").append(phone);
		sBuilder.append("&voice=").append(voice);
		sBuilder.append("&sign=").append(MD5Util.sign(phone + decId));
		// userId is added only when UserManager holds a cached user; otherwise the request carries
		// only phone, voice and sign.
		if (user != null)
		{
			sBuilder.append("&userId=").append(user.getUserId());
		}
		DownloadTask dTask = new DownloadTask();
		dTask.mUrl = sBuilder.toString();
		dTask.mIsSimple = true;
		dTask.mId = "loadVerification";
		DownloadCenter.getInstance(mContext).start(dTask, downloadListener);
	}

	/**
	 * 注册页面的验证码
	 */
	public void loadRegistVerification(String phone, boolean voice, boolean isLogin, MyDownloadListener downloadListener)
	{
		// Uses the pure_obtain path, which never sends a userId; the sign is computed the same way
		// as in loadVerification.
		String decId = DaowayApplication.getDevicesId();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(DaowayApplication.BASE_URL).append("/daoway/rest/verify/pure_obtain");
		sBuilder.append("?phone=").append(phone);
		sBuilder.append("&voice=").append(voice);
		sBuilder.append("&sign=").append(MD5Util.sign(phone + decId));
		// isLogin only adds purpose=login; for example, phone "123", voice true and isLogin true
		// end the URL with "?phone=123&voice=true&sign=S&purpose=login".
		if (isLogin)
		{
			sBuilder.append("&purpose=login");
		}
		DownloadTask dTask = new DownloadTask();
		dTask.mUrl = sBuilder.toString();
		dTask.mIsSimple = true;
		dTask.mId = "loadRegistVerification";
		DownloadCenter.getInstance(mContext).start(dTask, downloadListener);
	}

	public void verify(String code, String phone)
	{
		MyDownloadListener1 downloadListener = new MyDownloadListener1(ACTION_VERIFY)
		{

			@Override
			public void onReturnOk(JSONObject json, Intent intent) throws Exception
			{
				// 登录验证成功时更新用户信息
				JSONObject data = json.getJSONObject("data");
				// A missing userId becomes "", which is then stored on the cached user and sent as
				// the "id" extra. If "data" itself is absent, getJSONObject throws instead, and
				// that exception leaves onReturnOk.
				String userId = data.optString("userId", "");
				User user = UserManager.getInstance(mContext).getUser();
				if (user != null)
					user.setUserId(userId);
				intent.putExtra("id", userId);
				// Asks UserManager to load user info for the id the server just returned; the
				// arguments 1 and null are passed as they stand.
				UserManager.getInstance(mContext).loadUserInfo(userId, 1, null);
			}

			@Override
			public void onParseOver(Intent intent)
			{
				mContext.sendBroadcast(intent);
			}
		};
		User user = UserManager.getInstance(mContext).getUser();
		// With no cached user the query carries an empty userId, e.g.
		// "...validate?phone=123&userId=&code=4567".
		String userId = "";
		if (user != null)
		{
			userId = user.getUserId();
		}
		try
		{
			String url = DaowayApplication.BASE_URL + "/daoway/rest/verify/validate?phone=" + phone + "&userId=" + userId + "&code=" + code;
			DownloadTask dTask = new DownloadTask();
			dTask.mUrl = url;
			dTask.mIsSimple = true;
			dTask.mTag = "loadVerification";
			// The id includes the code, so attempts with different codes get different task ids
			// while sharing the tag "loadVerification".
			dTask.mId = "loadVerification" + code;
			dTask.cookieStatus = 1;
			// The cookie settings are applied on the shared DownloadCenter before start, because
			// start is the call that launches the task.
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(dTask, downloadListener);
		}
		catch (Exception e)
		{
			// If building or starting the task throws, a bare ACTION_VERIFY broadcast with no
			// extras is still sent, so receivers get a reply even though no request ran.
			mContext.sendBroadcast(new Intent(ACTION_VERIFY));
			e.printStackTrace();
		}
	}

	public void verify4Regist(String code, String phone)
	{
		// onReturnOk is empty: a successful registration check changes no local state and is
		// reported only through the ACTION_VERIFY_REGIST broadcast.
		MyDownloadListener1 downloadListener = new MyDownloadListener1(ACTION_VERIFY_REGIST)
		{

			@Override
			public void onReturnOk(JSONObject json, Intent intent) throws Exception
			{

			}

			@Override
			public void onParseOver(Intent intent)
			{
				mContext.sendBroadcast(intent);
			}
		};
		// Uses pure_validate with only phone and code. Unlike verify, no try block surrounds this,
		// so an exception reaches the caller and no broadcast is sent.
		String url = DaowayApplication.BASE_URL + "/daoway/rest/verify/pure_validate?phone=" + phone + "&code=" + code;
		DownloadTask dTask = new DownloadTask();
		dTask.mUrl = url;
		dTask.mIsSimple = true;
		dTask.mTag = "loadVerification";
		// Uses the same tag and id scheme as verify, so a login check and a registration check
		// with the same code produce the same task id.
		dTask.mId = "loadVerification" + code;
		dTask.cookieStatus = 1;
		DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
		DownloadCenter.getInstance(mContext).start(dTask, downloadListener);
	}
}
