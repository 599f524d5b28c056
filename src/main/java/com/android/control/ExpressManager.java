/*
 * Builds parcel (express) requests to the backend and hands them to the shared download center,
 * which reports results through the caller's listener. One instance is created on the first
 * getInstance call, and it keeps the application context. Loading lists parcels by phone and
 * state, with optional paging. Submitting a send time posts the logged-in user's id and the
 * current supermarket owner's id, and fails early through the listener if either is missing.
 */
package com.android.control;

import android.content.Context;

import com.android.application.DaowayApplication;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

public class ExpressManager {
	private static ExpressManager mInstance;
	private Context mContext;

	public static final String TAG_NEW="NEW";
	public static final String TAG_SENDING="SENDING";
	public static final String TAG_COMPLETE="COMPLETE";
	public static final String TAG_ALL="all";

	private ExpressManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Creates the instance lazily on the first call; later calls ignore their context argument.
	 */
	public static ExpressManager getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new ExpressManager(context);
		}
		return mInstance;
	}

	public void loadMyExpress(String phone, String status,int start,int pageSize, MyDownloadListener listener) {
		StringBuilder url = new StringBuilder();
		url.append(DaowayApplication.BASE_URL);
		url.append("/daoway/rest/express/getExpressByPhone?");
		url.append("phone=");
		url.append(phone);
		url.append("&state=");
		url.append(status);
		// Paging is sent only for a positive page size; with 0 or less the server gets no start or
		// size. For example, start 40 and pageSize 20 append &start=40&size=20.
		if(pageSize>0) {
			url.append("&start=");
			url.append(start);
			url.append("&size=");
			url.append(pageSize);
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = url.toString();
		task.mIsSimple = true;
		task.mTag = "loadMyexpress";
		// The id varies with the status, so each state's load gets its own task id.
		task.mId = "loadMyExpress" + status;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	public void submitSendTime(String sendTime, MyDownloadListener listener) {
		User user = UserManager.getInstance(mContext).getUser();
		// With no logged-in user, the listener gets the error and no request is made.
		if(user==null){
			listener.onFail("请重新登录后重试！");
			return;
		}
		SupermarketInfo supermarketInfo = CommunityManager.getInstance(
				mContext).getSupermarketInfo();
		// The supermarket's owner id is needed as the service user id, so a missing supermarket or
		// owner also ends here.
		if(supermarketInfo==null || supermarketInfo.getOwner()==null){
			listener.onFail("出错了，请重试一下~");
			return;
		}
		String userId=user.getUserId();
		String servUserId= supermarketInfo.getOwner().getId();

		RequestParams params=new RequestParams();
		params.setPost(true);
		params.addBodyParameter("userId",userId);
		params.addBodyParameter("servUserId",servUserId);
		params.addBodyParameter("sendTime",sendTime);

		DownloadTask task = new DownloadTask();
		task.mUrl = DaowayApplication.BASE_URL+"/daoway/rest/express/setSendTime";
		task.isPost = true;
		task.requestParams = params;
		task.mIsSimple = true;
		task.mTag = "submitSendTime";
		// The task id includes the send time, so each distinct time gets its own id.
		task.mId = "submitSendTime"+sendTime;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);

	}
}
