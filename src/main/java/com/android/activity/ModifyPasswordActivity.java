/*
 * Lets the signed-in user submit a new password. Two text fields with clear icons, a submit button
 * and a back button all report to myOnClick. updatePassword checks the fields locally, then posts
 * the URL-encoded new password to the user's modify_password endpoint through DownloadCenter while
 * a progress dialog covers the screen. On success the user record is saved to the local database
 * with the new password and the screen closes after a second. On failure the server message is
 * shown and the form stays open.
 */
package com.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyTextWatcher;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends MyBaseActivity {

	/**
	 * Both fields are read trimmed in updatePassword, so leading or trailing spaces never reach
	 * the request.
	 */
	private EditText et_old, et_new;

	private MyProgressBarDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);

		et_old = (EditText) this.findViewById(R.id.modify_psw_edit_1);
		et_new = (EditText) this.findViewById(R.id.modify_psw_edit_2);

		ImageView iv_clean_1 = (ImageView) this
				.findViewById(R.id.modify_btn_clean_1);
		ImageView iv_clean_2 = (ImageView) this
				.findViewById(R.id.modify_btn_clean_2);

		// All four clickable views use this activity as their listener and are told apart by view
		// id in myOnClick.
		this.findViewById(R.id.modify_btn_submit).setOnClickListener(this);
		this.findViewById(R.id.modify_psw_btn_back).setOnClickListener(this);
		iv_clean_1.setOnClickListener(this);
		iv_clean_2.setOnClickListener(this);

		mProgressDialog = new MyProgressBarDialog(this);

		// Each watcher is given its own field and the matching clear icon, pairing field 1 with
		// clean_1 and field 2 with clean_2.
		et_old.addTextChangedListener(new MyTextWatcher(this, et_old, iv_clean_1));
		et_new.addTextChangedListener(new MyTextWatcher(this, et_new, iv_clean_2));

	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.modify_btn_submit:
			updatePassword();
			break;
		case R.id.modify_btn_clean_1:
			et_old.setText("");
			break;
		case R.id.modify_btn_clean_2:
			et_new.setText("");
			break;
		case R.id.modify_psw_btn_back:
			finish();
			break;
		}

	}

	/**
	 * 请求修改密码
	 */
	private void updatePassword() {
		// Trimming first means a field holding only spaces counts as empty.
		String psw_old = et_old.getText().toString().trim();
		if (TextUtils.isEmpty(psw_old)) {
			MyToast.showToast(this, "请输入密码");
			return;
		}

		final String psw_new = et_new.getText().toString().trim();
		// A trimmed length below 6 is rejected, so "12345" fails and "123456" passes.
		if (TextUtils.isEmpty(psw_new) || psw_new.length() < 6) {
			MyToast.showToast(this, "密码长度为6-20位");
			return;
		}

		// The request goes ahead only when both fields hold exactly the same trimmed text.
		if (!TextUtils.equals(psw_old, psw_new)) {
			MyToast.showToast(this, "两次密码不一致！");
			return;
		}

		// The userId of the current user is needed for both the request body and the URL path, so
		// without a user nothing is sent.
		final User user = UserManager.getInstance(this).getUser();
		if(null == user){
			MyToast.showToast(this, "请重新登录后再试");
			return;
		}

		// The dialog is shown only after every check has passed, so none of the early returns
		// leave it open; both listener callbacks cancel it.
		mProgressDialog.show();

		RequestParams bodyParams = new RequestParams();
		bodyParams.setRequestMethod("POST");
		bodyParams.addBodyParameter("userId", user.getUserId());
		try {
			// The new password is URL-encoded as UTF-8 before it is added to the POST body.
			bodyParams.addBodyParameter("new_pwd",
					URLEncoder.encode(psw_new, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The userId appears twice, once as the last path segment here and once as a body
		// parameter.
		String url = DaowayApplication.BASE_URL
				+ "/daoway/rest/user/modify_password/"
				+ user.getUserId();

		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = bodyParams;
		task.mTag = "updatePassword";
		task.mId = "updatePassword";
		task.cookieStatus = 2;

		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// 更新本地数据库中用户信息
				DB.saveUser(ModifyPasswordActivity.this, user, psw_new);

				// The local record has already been updated with psw_new at this point, so the
				// stored copy matches what the server accepted before the UI reacts.
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
				}
				MyToast.showToast(ModifyPasswordActivity.this, "修改成功");
				// finish is delayed by 1000 ms so the success toast is visible before the screen
				// closes.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 1000);

			}

			@Override
			public void onFail(String message) {
				// On failure the dialog closes and the server message is shown, and the typed
				// values stay in place for a retry.
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
				}
				MyToast.showToast(ModifyPasswordActivity.this, message);
			}
		});

	}

	@Override
	protected String currentActivityName() {
		return ModifyPasswordActivity.class.getSimpleName();
	}

}
