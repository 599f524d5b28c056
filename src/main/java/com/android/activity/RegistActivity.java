/*
 * Drives a phone-number sign-up and sign-in screen as a chain of sliding panels: phone entry, then
 * login-by-code for known numbers, or a four-box SMS code panel followed by nickname and password
 * setup for new ones. checkPhone asks the server which path applies, and mStep records the panel
 * on screen so back() can undo one step. Server replies come two ways: callbacks passed to
 * UserManager and VerifyManager, and broadcasts caught by MyBroadcastReceiver, registered in
 * onCreate and unregistered in onDestroy. The resend countdown lives in VerifyCodeUtil's static
 * state and reaches this screen as mHandler messages, which enable and relabel the send buttons.
 * Most finishing paths send the main reload broadcast and set RESULT_OK before closing.
 */
package com.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.bean.User;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.tool.VerifyCodeUtil;
import com.android.control.user.UserManager;
import com.android.control.verify.VerifyManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import java.util.Locale;

import org.json.JSONObject;

public class RegistActivity extends MyBaseActivity {
	
	/**
	 * Request code compared in onActivityResult; a RESULT_OK for it closes this screen.
	 */
	private static final int VERIFY_PHONE = 0x19;

	private TextView tvTitle;
	/**
	 * Current panel; back() branches on it, and onCreate, openLoginView, openGetVerifyCodeView and
	 * openSetNickAndPswView set it.
	 */
	private OptionStep mStep;
	
	private EditText mEditNick;
	private EditText etLoginPhone;
	private EditText etLoginCode;
	private EditText etCode1, etCode2, etCode3, etCode4;
	private EditText mEditPhone, mEditPassword, mEditPasswordConfirm;
	
	private Button btnResend, btnLoginVerify;
	private View inputPhoneLayout, btnNext1, verifyCodeLayout, verifyLayout, phoneClear;
	private View loginLayout, setPswLayout, sendVoiceLayout;
	private View btnCompleted;
	private TextView btnSendVoice;
	private ImageView mCheckBoxAgreement;
	private TextView tvNickPrompt, tvPswPrompt, tvPswConfirmPrompt;
	
	private int screenWidth;
    private MyProgressBarDialog mProgressDialog;
    private MyBroadcastReceiver mReceiver;
	
    /**
     * Side length in pixels of each square code box, computed in onCreate before initView applies
     * it.
     */
    private int verifyCodeViewWH;
    
    /**
     * Number handed in through the "phoneNum" extra, or null; when non-empty the phone panel is
     * skipped and back from LOGIN or VERIFY closes the screen.
     */
    private String newPhoneNum;
    /**
     * phoneNum is the number the flow works on; verifyCodeStr holds the four box digits joined in
     * order.
     */
    private String phoneNum, verifyCodeStr;
    /**
     * Moves by one on every text change in a code box: up when the box is non-empty afterwards,
     * down when it becomes empty; reaching 4 submits the code.
     */
    private int inputVerifyCodeNum;
    
    /**
     * Kept after validation so the modify-info broadcast handler can save the password with the
     * user.
     */
    private String submitNick, submitPsw;
    /**
     * User returned by the code login in goToRegist; submitUserInfo falls back to the stored user
     * when this is null.
     */
    private User loginUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		
		newPhoneNum = getIntent().getStringExtra("phoneNum");
		
		screenWidth = Util.getScreenWidth(this);
		// Four boxes share the width left after a 54 dp margin; for example a 1080 px screen with
		// dip2px returning 162 gives (1080 - 162) / 4 = 229 px per box.
		verifyCodeViewWH = (screenWidth - DisplayUtil.dip2px(this, 54)) / 4;
		
		// Results of name checks, registration, info updates and code checks arrive as these
		// broadcasts, each carrying a "status" flag and often a "msg".
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.daojia.ACTION_USER_REGIST");
		filter.addAction("com.android.daojia.ACTION_USER_CHECK_NAME");
        filter.addAction("com.android.daojia.ACTION_USER_MODIFY_INFO");
		filter.addAction("com.android.daojia.ACTION_VERIFY_REGIST");
		// From Android 13 a registration flag can be given; RECEIVER_NOT_EXPORTED stops broadcasts
		// from other apps reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		
		mProgressDialog = new MyProgressBarDialog(this);
		
		// Views must be bound before the countdown restarts or the phone field is filled below.
		initView();
		// A countdown for some number is still running when recLen differs from the 60 that
		// openGetVerifyCodeView resets it to, so ticking resumes into this screen's handler and
		// the buttons show the seconds left.
		if(!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum()) && VerifyCodeUtil.getRecLen() != 60) {
			VerifyCodeUtil.startCount(mHandler);
		}
		mEditPassword.setOnEditorActionListener(new MyOnEditorActionListener());
		
		// Without a passed number the user starts at phone entry; otherwise the number is
		// prefilled and sent to the server at once, and checkPhone slides to the login or code
		// panel.
		if(TextUtils.isEmpty(newPhoneNum)) {
			mStep = OptionStep.PHONE_NUM;
			inputPhoneLayout.setVisibility(View.VISIBLE);
		}
		else {
			mEditPhone.setText(newPhoneNum);
			phoneNum = newPhoneNum;
			
			mStep = OptionStep.VERIFY;
			checkPhone(newPhoneNum);
		}
	}
	
	/**
	 * Binds every panel's views, sizes the code boxes, and attaches the click, focus, text and key
	 * listeners; the agreement box starts selected.
	 */
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.regist_title);
		tvTitle.setText("输入手机号");
		
		inputPhoneLayout = findViewById(R.id.regist_layout_phone);
		btnNext1 = findViewById(R.id.regist_phone_btn_next);
		mEditPhone = (EditText) findViewById(R.id.regist_edit_phone);
		phoneClear = findViewById(R.id.regist_btn_clean_phone);
		mCheckBoxAgreement = (ImageView) findViewById(R.id.regist_check_box_agreement);
		mCheckBoxAgreement.setSelected(true);
		TextView tvAgreement = (TextView) findViewById(R.id.regist_text_agreement);
		tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvAgreement.setOnClickListener(this);
		
		loginLayout = findViewById(R.id.regist_login_layout);
		etLoginPhone = (EditText) findViewById(R.id.login_edit_user_name_2);
		etLoginCode = (EditText) findViewById(R.id.login_edit_verify);
		btnLoginVerify = (Button) findViewById(R.id.login_verify_phone_num_btn);
		View btnLogin = findViewById(R.id.regist_btn_login);
		
		verifyLayout = findViewById(R.id.regist_verify_layout);
		verifyCodeLayout = findViewById(R.id.regist_verify_code_layout);
		btnResend = (Button) findViewById(R.id.regist_verify_send_btn);
		btnSendVoice = (TextView) findViewById(R.id.regist_verify_send_voice_btn);
		btnSendVoice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sendVoiceLayout = findViewById(R.id.regist_verify_send_voice_layout);
		etCode1 = (EditText) findViewById(R.id.regist_verify_tv_code1);
		etCode2 = (EditText) findViewById(R.id.regist_verify_tv_code2);
		etCode3 = (EditText) findViewById(R.id.regist_verify_tv_code3);
		etCode4 = (EditText) findViewById(R.id.regist_verify_tv_code4);

		// One LayoutParams object is given to all four boxes, so they share the same square size.
		ViewGroup.LayoutParams lp = etCode1.getLayoutParams();
		lp.width = verifyCodeViewWH;
		lp.height = verifyCodeViewWH;
		etCode1.setLayoutParams(lp);
		etCode2.setLayoutParams(lp);
		etCode3.setLayoutParams(lp);
		etCode4.setLayoutParams(lp);

		LinearLayout layoutStep3Top = (LinearLayout) findViewById(R.id.regist_layout_step3_top_bg);
		
		setPswLayout = findViewById(R.id.regist_set_password_layout);
		mEditNick = (EditText) findViewById(R.id.regist_edit_user_name);
		mEditPassword = (EditText) findViewById(R.id.regist_edit_password);
		mEditPasswordConfirm = (EditText)findViewById(R.id.regist_edit_password_confirm);
		btnCompleted = findViewById(R.id.regist_btn_completed);

		lp = layoutStep3Top.getLayoutParams();
		// Integer division runs first: a 1080 px width gives 1080 / 75 = 14, then 14 * 38 = 532
		// px, slightly under the exact 547.
		lp.height = screenWidth / 75 * 38;
		
		tvNickPrompt = (TextView) findViewById(R.id.regist_tv_nick_promot);
		tvPswPrompt = (TextView) findViewById(R.id.regist_tv_password_promot);
		tvPswConfirmPrompt = (TextView) findViewById(R.id.regist_tv_password_confirm_promot);
		
		// Focus listeners check each field when it loses focus and show the inline prompt text
		// views.
		mEditNick.setOnFocusChangeListener(new MyNickOnFocusChangeListener());
		mEditPassword.setOnFocusChangeListener(new MyPswOnFocusChangeListener());
		mEditPasswordConfirm.setOnFocusChangeListener(new MyPswConfirmOnFocusChangeListener());
		
		findViewById(R.id.regist_btn_skip).setOnClickListener(this);
		findViewById(R.id.regist_btn_back).setOnClickListener(this);
		mCheckBoxAgreement.setOnClickListener(this);
		findViewById(R.id.regist_text_forget_password).setOnClickListener(this);
		phoneClear.setOnClickListener(this);
		btnNext1.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnResend.setOnClickListener(this);
		btnSendVoice.setOnClickListener(this);
		btnLoginVerify.setOnClickListener(this);
		btnCompleted.setOnClickListener(this);
		mEditPhone.addTextChangedListener(new MyPhoneTextWatcher());
		mEditNick.addTextChangedListener(new MyNickTextWatcher());
		mEditPassword.addTextChangedListener(new MyPswTextWatcher());
		mEditPasswordConfirm.addTextChangedListener(new MyPsw2TextWatcher());
		// Each code box gets its own watcher and key listener that hold that box, so the handlers
		// know which box fired.
		etCode1.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode1));
		etCode2.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode2));
		etCode3.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode3));
		etCode4.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode4));
		etCode1.setOnKeyListener(new MyEditorOnKeyListener(etCode1));
		etCode2.setOnKeyListener(new MyEditorOnKeyListener(etCode2));
		etCode3.setOnKeyListener(new MyEditorOnKeyListener(etCode3));
		etCode4.setOnKeyListener(new MyEditorOnKeyListener(etCode4));
	}

    @Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		// Skip and back share one path; what back() does depends on mStep.
		case R.id.regist_btn_skip:
		case R.id.regist_btn_back:
            back();
			break;
		case R.id.regist_check_box_agreement:
			// The image acts as a checkbox through its selected state; the next button refuses to
			// go on while it is unselected.
			mCheckBoxAgreement.setSelected(!mCheckBoxAgreement.isSelected());
			break;
		case R.id.regist_text_agreement:
			Intent intent = new Intent();
			intent.setClass(this, BannerWebviewActivity.class);
			intent.putExtra("url", "http://www.app.example/agreement/userAgreement.html");
			startActivity(intent);
			break;
		case R.id.regist_phone_btn_next:
			// The number format is checked before the agreement, and only then is the server asked
			// whether the number is registered.
			phoneNum = mEditPhone.getText().toString().trim();
			if(!Util.isPhoneNumber(phoneNum)){
				showToast("请输入正确的手机号码");
				return;
			}
			if(!mCheckBoxAgreement.isSelected()) {
				showToast("继续注册需同意到家协议");
				return;
			}
			checkPhone(phoneNum);
			break;
			
		case R.id.regist_btn_clean_phone:
			mEditPhone.setText("");
			break;
			
		case R.id.regist_text_forget_password:
			Intent it = new Intent();
			it.setClass(this, ForgetPasswordActivity.class);
			startActivityForResult(it, 0x65);
			break;

		case R.id.regist_btn_completed:
			checkInputAndRegist();
			break;

		// Resend restarts the countdown for the current number and requests a new SMS; the button
		// stays disabled until the handler re-enables it at the end of the count, and the voice
		// option is hidden until the handler offers it again at 45.
		case R.id.regist_verify_send_btn:
			VerifyCodeUtil.setPhoneNum(phoneNum);
			VerifyCodeUtil.startCount(mHandler);
			loadVerifyCode(false);
			btnResend.setEnabled(false);
			
			sendVoiceLayout.setVisibility(View.GONE);
			VerifyCodeUtil.setSendVoice(false);
			break;

		// A voice code is requested only while VerifyCodeUtil allows it; the button is disabled
		// until that request's success or failure callback re-enables it.
		case R.id.regist_verify_send_voice_btn:
			if(VerifyCodeUtil.isSendVoice()) {
				btnSendVoice.setEnabled(false);
				loadVerifyCode(true);
			}
			else {
				showVoiceVerifyDialog();
			}
			break;
			
		// Reads the number from the phone-entry field, which openLoginView copied into the login
		// panel's own field.
		case R.id.login_verify_phone_num_btn:
			etLoginCode.requestFocus();
			
			phoneNum = mEditPhone.getText().toString().trim();
			if(Util.isPhoneNumber(phoneNum)) {
				VerifyCodeUtil.setPhoneNum(phoneNum);
				VerifyCodeUtil.startCount(mHandler);
				loadVerifyCode(false);
				btnLoginVerify.setEnabled(false);
			}
			else {
				MyToast.showToast(this, "请输入正确的手机号码");
			}
			break;
			
		case R.id.regist_btn_login:
			loginForVerify();
			break;
		}
	}
	
	/**
	 * The server answers with a boolean "data"; true opens the login panel, and false or a missing
	 * value opens the code panel.
	 */
	private void checkPhone(String phoneNum) {
		UserManager.getInstance(this).checkPhone(phoneNum, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				boolean isRegist = obj.optBoolean("data");
				if(isRegist) {
					openLoginView();
				}
				else {
					openGetVerifyCodeView();
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(RegistActivity.this, msg);
			}
		});
	}
	
	/**
	 * Logs in with the login panel's number and code; an empty code stops here before the progress
	 * dialog appears, and success finishes the screen with RESULT_OK.
	 */
	private void loginForVerify() {
		String phone = etLoginPhone.getText().toString().trim();
		String code = etLoginCode.getText().toString().trim();
		
		if(TextUtils.isEmpty(code)) {
			MyToast.showToast(this, "请输入验证码");
			return;
		}
		
		mProgressDialog.show();
		UserManager.getInstance(RegistActivity.this).loginForVerify(phone, code, new UserManager.LoginListener() {
			@Override
			public void onSuccess(User user) {
				if(mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				sendBroadcast(new Intent("com.android.daojia.broadcast.main_reload_data"));
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(RegistActivity.this, msg);
				if(mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}
	
	/**
	 * Moves focus between the four one-digit boxes as digits are typed or erased, and submits once
	 * the counter reaches four.
	 */
	private class MyVerifyCodeTextWatcher implements TextWatcher {
		private EditText mEditText;
		
		private MyVerifyCodeTextWatcher(EditText editText) {
			this.mEditText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				inputVerifyCodeNum ++;
				switch (mEditText.getId()) {
				case R.id.regist_verify_tv_code1:
					etCode2.requestFocus(50);
					break;

				case R.id.regist_verify_tv_code2:
					etCode3.requestFocus(50);
					break;

				case R.id.regist_verify_tv_code3:
					etCode4.requestFocus(50);
					break;
				}
			}
			else {
				// An emptied box sends focus back to the previous box, with the caret after its
				// digit when it has one.
				inputVerifyCodeNum --;
				switch (mEditText.getId()) {
				case R.id.regist_verify_tv_code2:
					etCode1.requestFocus();
					if(etCode1.getText().length() > 0) {
						etCode1.setSelection(1);
					}
					break;
					
				case R.id.regist_verify_tv_code3:
					etCode2.requestFocus();
					if(etCode2.getText().length() > 0) {
						etCode2.setSelection(1);
					}
					break;
					
				case R.id.regist_verify_tv_code4:
					etCode3.requestFocus();
					if(etCode3.getText().length() > 0) {
						etCode3.setSelection(1);
					}
					break;
				}
			}
			
			// 四位验证码输入完毕后自动提交
			if(inputVerifyCodeNum == 4) {
				// Digits are joined in box order, so boxes holding 1, 2, 3, 4 give "1234", which
				// goToRegist sends with phoneNum.
				String code = etCode1.getText().toString() + etCode2.getText().toString();
				code += etCode3.getText().toString() + etCode4.getText().toString();
				verifyCodeStr = code;
				goToRegist();
			}
		}
	}
	
    /**
     * Called after a successful registration broadcast with its "nick" and "password" extras;
     * MyLoginListener handles the outcome.
     */
    public void login(String phone, String sign) {
    	UserManager.getInstance(this).login(phone, sign, new MyLoginListener());
    }
	
	/**
	 * On success tells the main screen to reload, returns RESULT_OK and finishes; on failure only
	 * closes the dialog and shows the message.
	 */
	private class MyLoginListener implements UserManager.LoginListener {
		@Override
		public void onSuccess(User user) {
			mProgressDialog.cancel();
			
			sendBroadcast(new Intent("com.android.daojia.broadcast.main_reload_data"));
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onFail(String msg) {
			if(mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			MyToast.showToast(RegistActivity.this, msg);
		}
	}
	
	/**
	 * Builds a confirm dialog whose message depends on whether voice codes are currently allowed.
	 */
	private void showVoiceVerifyDialog() {
		MyConfirmDialog dialog = new MyConfirmDialog(this);
		if(VerifyCodeUtil.isSendVoice()) {
			dialog.setMessage(getResources().getString(R.string.voice_can_msg));
		}
		else {
			dialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		dialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
	}
	
	/**
	 * Undoes one step according to mStep: the phone panel and a passed-in number close the screen,
	 * while LOGIN and VERIFY slide back to phone entry.
	 */
	private void back() {
		switch (mStep) {
		case PHONE_NUM:
			hideSoftInput();
			finish();
			break;
			
		case LOGIN:
			if(!TextUtils.isEmpty(newPhoneNum)) {
				finish();
			}
			else {
				mStep = OptionStep.PHONE_NUM;
				tvTitle.setText("输入手机号");
				MyAnimationUtils.translateAnim(inputPhoneLayout, -screenWidth, 0, 0, 0);
				MyAnimationUtils.translateAnim(loginLayout, 0, screenWidth, 0, 0);
				inputPhoneLayout.setVisibility(View.VISIBLE);
				loginLayout.setVisibility(View.GONE);
			}
			break;
			
		case VERIFY:
			if(!TextUtils.isEmpty(newPhoneNum)) {
				hideSoftInput();
				finish();
			}
			mStep = OptionStep.PHONE_NUM;
			tvTitle.setText("输入手机号");
			MyAnimationUtils.translateAnim(inputPhoneLayout, -screenWidth, 0, 0, 0);
			MyAnimationUtils.translateAnim(verifyLayout, 0, screenWidth, 0, 0);
			verifyLayout.setVisibility(View.GONE);
			inputPhoneLayout.setVisibility(View.VISIBLE);
			break;
			
		// COMPLETED is reached only after the code login succeeded, so leaving here counts as a
		// signed-in result, like a full success.
		case COMPLETED:
			sendBroadcast(new Intent("com.android.daojia.broadcast.main_reload_data"));
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	/**
	 * Clearing focus first runs the focus listeners so their inline prompts reflect the final
	 * text; checks then run in field order and the first failing field shakes.
	 */
	private void checkInputAndRegist() {
		mEditNick.clearFocus();
		mEditPassword.clearFocus();
		mEditPasswordConfirm.clearFocus();

		String nick = mEditNick.getText().toString().trim();
		int length = Util.length(nick);
		// An empty nickname passes and is submitted empty; otherwise its Util.length must be 4 to
		// 20, so 3 or 21 shakes the field.
		if((!TextUtils.isEmpty(nick) && length < 4) || length > 20) {
			playAnim(mEditNick);
			return;
		}

		String psw = mEditPassword.getText().toString().trim();
		String pswConfirm = mEditPasswordConfirm.getText().toString().trim();
		int length2 = Util.length(psw);
		// The password and then the confirmation must each be non-empty and 6 to 20 long, and the
		// two must match exactly after trimming.
		if(length2 == 0) {
			playAnim(mEditPassword);
			return;
		}
		if(length2 < 6 || length2 > 20) {
			playAnim(mEditPassword);
			return;
		}
		
		int length3 = Util.length(pswConfirm);
		if (length3 == 0) {
			playAnim(mEditPasswordConfirm);
			return;
		}
		
		if (length3 < 6 || length3 > 20) {
			playAnim(mEditPasswordConfirm);
			return;
		}
		
		if(!TextUtils.equals(psw, pswConfirm)) {
			playAnim(mEditPasswordConfirm);
			return;
		}
		
		submitNick = nick;
		submitPsw = psw;
		// The dialog stays up until the ACTION_USER_MODIFY_INFO broadcast cancels it.
		mProgressDialog.show();
		submitUserInfo();
	}
	
	/**
	 * Uses the user from the code login, or the stored one; if neither is available the method
	 * returns without sending.
	 */
	private void submitUserInfo() {
		if (loginUser == null) {
			loginUser = DB.loadUser(this);
			if (loginUser == null) {
				return;
			}
		}
		loginUser.setNick(submitNick);
		// The outcome arrives as the ACTION_USER_MODIFY_INFO broadcast, not as a callback.
		UserManager.getInstance(this).modifyUserInfo(loginUser.getUserId(), loginUser, submitPsw);
	}
	
	/**
	 * Logs in with phoneNum and the four-digit code; success keeps the returned user for the later
	 * info update and opens the nickname and password panel. Called from the code watcher and the
	 * ACTION_VERIFY_REGIST broadcast.
	 */
	private void goToRegist() {
		mProgressDialog.show();
		UserManager.getInstance(this).loginForVerify(phoneNum, verifyCodeStr, new UserManager.LoginListener() {
			@Override
			public void onSuccess(User user) {
				if(mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				RegistActivity.this.loginUser = user;
				openSetNickAndPswView();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(RegistActivity.this, msg);
				if(mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}
	
	/**
	 * Slides from phone entry to the code panel, animates the boxes in and focuses the first one.
	 */
	private void openGetVerifyCodeView() {
		mStep = OptionStep.VERIFY;
		tvTitle.setText("输入手机验证码");
		MyAnimationUtils.translateAnim(inputPhoneLayout, 0, -screenWidth, 0, 0);
		MyAnimationUtils.translateAnim(verifyLayout, screenWidth, 0, 0, 0);
		inputPhoneLayout.setVisibility(View.GONE);
		verifyLayout.setVisibility(View.VISIBLE);
		
		playVerifyCodeViewAnim();
		
		// A new SMS goes out only for a number other than the one VerifyCodeUtil last counted for;
		// entering that same number again shows the too-frequent dialog instead, while a different
		// number resets the count to 60 and requests a code.
		if(!TextUtils.equals(VerifyCodeUtil.getPhoneNum(), phoneNum)) {
			VerifyCodeUtil.setRecLen((byte) 60);
			VerifyCodeUtil.setPhoneNum(phoneNum);
			VerifyCodeUtil.startCount(mHandler);
			loadVerifyCode(false);
		}
		else {
			showFrequentlyDialog();
		}
		sendVoiceLayout.setVisibility(View.GONE);
		etCode1.requestFocus(100);
	}
	
	/**
	 * Each box flies in from one screen width to the right while turning -540 degrees (one and a
	 * half turns) about its centre. Boxes 2 to 4 overshoot left by 50, 80 and 120 px over 650, 750
	 * and 900 ms, then ease back to place in 200, 250 and 300 ms, so they land one after another.
	 */
	private void playVerifyCodeViewAnim() {
		TranslateAnimation ta = new TranslateAnimation(screenWidth, 0, 0, 0);
		RotateAnimation ra = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Passing true makes the children share the set's duration and interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(ra);
		set.addAnimation(ta);
		set.setDuration(600);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		etCode1.startAnimation(set);
		
		ta = new TranslateAnimation(screenWidth, -50, 0, 0);
		ra = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set = new AnimationSet(true);
		set.addAnimation(ra);
		set.addAnimation(ta);
		set.setDuration(650);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation ta = new TranslateAnimation(-50, 0, 0, 0);
				ta.setDuration(200);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode2.startAnimation(ta);
			}
		});
		etCode2.startAnimation(set);
		
		ta = new TranslateAnimation(screenWidth, -80, 0, 0);
		ra = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set = new AnimationSet(true);
		set.addAnimation(ra);
		set.addAnimation(ta);
		set.setDuration(750);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation ta = new TranslateAnimation(-80, 0, 0, 0);
				ta.setDuration(250);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode3.startAnimation(ta);
			}
		});
		etCode3.startAnimation(set);
		
		ta = new TranslateAnimation(screenWidth, -120, 0, 0);
		ra = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set = new AnimationSet(true);
		set.addAnimation(ra);
		set.addAnimation(ta);
		set.setDuration(900);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation ta = new TranslateAnimation(-120, 0, 0, 0);
				ta.setDuration(300);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode4.startAnimation(ta);
			}
		});
		etCode4.startAnimation(set);
	}
	
	/**
	 * Plain dialog shown when the same number asks for a code again; its confirm button only
	 * dismisses it.
	 */
	private void showFrequentlyDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
		dialog.setContentView(R.layout.verify_code_alert_view);
		View btnConfirm = dialog.findViewById(R.id.but_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Opens the code-login panel for an already registered number, with the login field prefilled.
	 */
	private void openLoginView() {
		mStep = OptionStep.LOGIN;
		tvTitle.setText("登录");
		etLoginPhone.setText(phoneNum);
		MyAnimationUtils.translateAnim(inputPhoneLayout, 0, -screenWidth, 0, 0);
		MyAnimationUtils.translateAnim(loginLayout, screenWidth, 0, 0, 0);
		inputPhoneLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.VISIBLE);
		etLoginCode.requestFocus(100);
	}
	
	/**
	 * Final panel for new users, shown after the code login in goToRegist succeeds.
	 */
	private void openSetNickAndPswView() {
		mStep = OptionStep.COMPLETED;
		tvTitle.setText("完善账户信息");
		MyAnimationUtils.translateAnim(verifyLayout, 0, -screenWidth, 0, 0);
		MyAnimationUtils.translateAnim(setPswLayout, screenWidth, 0, 0, 0);
		verifyLayout.setVisibility(View.GONE);
		setPswLayout.setVisibility(View.VISIBLE);
		mEditNick.requestFocus(100);
	}
	
	/**
	 * Requests a code for the number stored in VerifyCodeUtil rather than phoneNum, and does
	 * nothing when that is empty; isVoice picks a voice call over an SMS.
	 */
	private void loadVerifyCode(final boolean isVoice) {
		if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum()))
			return;

		VerifyManager.getInstance(this).loadRegistVerification(VerifyCodeUtil.getPhoneNum(), isVoice, false, new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						// An SMS success shows a toast; a voice success shows the dialog and
						// withdraws the voice option until the countdown offers it again.
						if (!isVoice) {
							showToast("验证短信已发送");
						} else {
							showVoiceVerifyDialog();
							VerifyCodeUtil.setSendVoice(false);
						}
						if(null != btnSendVoice) {
							btnSendVoice.setEnabled(true);
						}
					}

					@Override
					public void onFail(String msg) {
						VerifyCodeUtil.setRecLen((byte) -20);
						showToast(msg);
						if(null != btnSendVoice) {
							btnSendVoice.setEnabled(true);
						}
					}
				});
	}
	
	/**
	 * Shakes the given view with the shake animation resource to flag bad input.
	 */
	private void playAnim(View v) {
		Animation aa = AnimationUtils.loadAnimation(this, R.anim.shake);
		v.startAnimation(aa);
	}
	
	private void showToast(String msg) {
		MyToast.showToast(this, msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(VERIFY_PHONE == requestCode) {
			if(RESULT_OK == resultCode) {
				finish();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	back();
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Covers what the text watcher cannot see: pressing delete in an already empty box changes no
	 * text, so this moves focus to the previous box and puts the caret at its end. Returning false
	 * lets the key still reach the field.
	 */
	private class MyEditorOnKeyListener implements View.OnKeyListener {
		private EditText mEditText;
		
		private MyEditorOnKeyListener(EditText mEditText) {
			this.mEditText = mEditText;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(KeyEvent.KEYCODE_DEL == keyCode) {
				if(mEditText == etCode2) {
					if(etCode2.length() == 0) {
						etCode1.requestFocus();
						etCode1.setSelection(etCode1.length());
					}
				}
				else if(mEditText == etCode3) {
					if(etCode3.length() == 0) {
						etCode2.requestFocus();
						etCode2.setSelection(etCode2.length());
					}
				}
				else if(mEditText == etCode4) {
					if(etCode4.length() == 0) {
						etCode3.requestFocus();
						etCode3.setSelection(etCode3.length());
					}
				}
			}
			else if(KeyEvent.KEYCODE_NUM == keyCode) {
				if(mEditText == etCode1) {
					if(etCode1.length() == 1) {
						etCode2.requestFocus();
						etCode2.setSelection(etCode2.length());
					}
				}
				else if(mEditText == etCode2) {
					if(etCode2.length() == 1) {
						etCode3.requestFocus();
						etCode3.setSelection(etCode3.length());
					}
				}
				else if(mEditText == etCode3) {
					if(etCode3.length() == 1) {
						etCode4.requestFocus();
						etCode4.setSelection(etCode4.length());
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Done, or an unspecified action, on the password field submits the form; returning false
	 * leaves the keyboard's default handling in place.
	 */
	private class MyOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
				checkInputAndRegist();
			}
			return false;
		}
	}
	
	/**
	 * The completion button is enabled only while both password fields hold at least 6 raw
	 * characters; any other state disables it, and typing hides the mismatch prompt.
	 */
	private class MyPsw2TextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if(!TextUtils.isEmpty(s)) {
        		tvPswConfirmPrompt.setVisibility(View.GONE);
        		if(s.length() >= 6 && mEditPassword.getText().toString().length() >= 6) {
        			btnCompleted.setEnabled(true);
        			return;
        		}
        	}
			btnCompleted.setEnabled(false);
        }
	}
	
	/**
	 * Mirror of the confirmation watcher for the first password field, with the same 6-character
	 * rule on both fields.
	 */
	private class MyPswTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if(!TextUtils.isEmpty(s)) {
        		tvPswPrompt.setVisibility(View.GONE);
        		if(s.length() >= 6 && mEditPasswordConfirm.getText().toString().length() >= 6) {
        			btnCompleted.setEnabled(true);
        			return;
        		}
        	}
			btnCompleted.setEnabled(false);
        }
	}
	
	/**
	 * On leaving the nickname field an empty or short name shows a prompt; otherwise the server is
	 * asked whether the name is taken, and the answer arrives as ACTION_USER_CHECK_NAME.
	 */
	private class MyNickOnFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				String nickName = mEditNick.getText().toString().trim();
				int length = Util.length(nickName);
				if (length == 0) {
					tvNickPrompt.setText("昵称不能为空");
					tvNickPrompt.setVisibility(View.VISIBLE);
				}
				else if (length < 4) {
					tvNickPrompt.setText("昵称过短");
					tvNickPrompt.setVisibility(View.VISIBLE);
				} else {
					tvNickPrompt.setVisibility(View.GONE);
					UserManager.getInstance(RegistActivity.this).checkName(nickName);
				}
			}
		}
	}
	
	/**
	 * temp holds the last accepted nickname; text over 20 by Util.length, or containing emoji, is
	 * replaced by it. That setText fires this watcher again with temp, which passes and is stored
	 * again.
	 */
	private class MyNickTextWatcher implements TextWatcher {
        private String temp;
        
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!TextUtils.isEmpty(s)) {
            	if(s.toString().trim().length() > 0) {
            		tvNickPrompt.setVisibility(View.GONE);
            	}
            	String string = s.toString();
            	
            	int length = Util.length(string);
            	if(length > 20) {
            		mEditNick.setText(temp);
            		
            		Spannable spanable = mEditNick.getText();
            		Selection.setSelection(spanable, spanable.length());
            	}
            	else if (Util.containsEmoji(string)) {
            		mEditNick.setText(temp);
            		MyToast.showToast(RegistActivity.this, "不支持此表情输入!");
            	} else {
            		temp = string;
            	}
            }
        }
	}
	
	/**
	 * Shows the clear button while there is text, fading it in only on the change from hidden;
	 * next is dimmed to half alpha until the number is valid, but myOnClick checks the number
	 * again anyway.
	 */
	private class MyPhoneTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if(!TextUtils.isEmpty(s)) {
        		if(phoneClear.getVisibility() == View.GONE) {
        			MyAnimationUtils.fadeInAnim(phoneClear, 100);
        		}
        		phoneClear.setVisibility(View.VISIBLE);
        		
        		if(Util.isPhoneNumber(s.toString())) {
        			btnNext1.setAlpha(1);
        		}
        		else {
        			btnNext1.setAlpha(0.5f);
        		}
        	}
        	else {
        		phoneClear.setVisibility(View.GONE);
        		MyAnimationUtils.fadeOutAnim(phoneClear, 100);
        		btnNext1.setAlpha(0.5f);
        	}
        }
	}
	
	/**
	 * @description 密码确认输入框焦点改变监听器
	 */
	private class MyPswConfirmOnFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Matching values, including both empty, hide the prompt; a different non-empty
			// confirmation shows the mismatch text, and an empty one leaves the prompt as it was.
			if (!hasFocus) {
				String psw = mEditPassword.getText().toString().trim();
				String pswConfirm = mEditPasswordConfirm.getText().toString().trim();
				
				if(TextUtils.equals(pswConfirm, psw)) {
					tvPswConfirmPrompt.setVisibility(View.GONE);
				}
				else if(!TextUtils.isEmpty(pswConfirm)){
					tvPswConfirmPrompt.setText("密码不一致");
					tvPswConfirmPrompt.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * @description 用户密码输入框焦点改变监听器
	 */
	private class MyPswOnFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Measures with String.length rather than Util.length, so the check here can differ
			// from the one in checkInputAndRegist.
			if (!hasFocus) {
				String psw = mEditPassword.getText().toString().trim();
				int length = psw.length();
				if (length == 0) {
					tvPswPrompt.setText("密码不能为空");
					tvPswPrompt.setVisibility(View.VISIBLE);
				}
				else if (length < 6) {
					tvPswPrompt.setText("密码过短");
					tvPswPrompt.setVisibility(View.VISIBLE);
				}
				else {
					tvPswPrompt.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Panels in flow order: PHONE_NUM leads to LOGIN for registered numbers, or to VERIFY and then
	 * COMPLETED for new ones.
	 */
	private enum OptionStep {
		PHONE_NUM, LOGIN, VERIFY, COMPLETED
	}
	
    /**
     * Receives countdown ticks whose what field is shown as the seconds left; messages are ignored
     * until btnResend is bound.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	if(btnResend == null) return false;
        	
            int id = msg.what;
            // While seconds remain both send buttons stay disabled with the count; at exactly 45
            // the voice option appears and is allowed, and at zero or below both buttons return to
            // their normal text, enabled.
            if (id > 0) {
            	btnLoginVerify.setText(String.format(Locale.CHINA, "重新获取(%d)", id));
            	btnLoginVerify.setEnabled(false);
            	
            	btnResend.setText(String.format(Locale.CHINA, "%ds后可重新发送", id));
            	btnResend.setEnabled(false);
            	
            	if(id == 45) {
            		sendVoiceLayout.setVisibility(View.VISIBLE);
            		VerifyCodeUtil.setSendVoice(true);
            	}
            }
            else {
            	btnLoginVerify.setText("获取验证码");
            	btnLoginVerify.setEnabled(true);
            	
            	btnResend.setText("点击这里重新发送");
            	btnResend.setEnabled(true);
            }
            return false;
        }
    });
    
	/**
	 * Drops field references and unregisters the receiver added in onCreate, so it receives
	 * nothing after destruction.
	 */
	@Override
	protected void onDestroy() {
		mEditNick = null;
		mEditPhone = null;
		mEditPassword = null;
		mEditPasswordConfirm = null;
		mCheckBoxAgreement = null;
		
		unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Handles the server results sent as broadcasts; each branch closes the progress dialog and
	 * shows the "msg" extra on failure.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			if("com.android.daojia.ACTION_USER_REGIST".equals(action)) {
				mProgressDialog.cancel();
				if(status) {
					// A successful registration logs straight in with the returned nick and
					// password extras.
					String phone = intent.getStringExtra("nick");
					String sign = intent.getStringExtra("password");
					login(phone, sign);
				}
				else {
					String msg = intent.getStringExtra("msg");
					Toast.makeText(RegistActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
			else if("com.android.daojia.ACTION_USER_CHECK_NAME".equals(action)) {
				mProgressDialog.cancel();
				if(status) {
					// A missing "exist" extra defaults to true, so the name is then treated as
					// taken.
					boolean nameExist = intent.getBooleanExtra("exist", true);
					if(nameExist) {
						tvNickPrompt.setText("昵称重复");
						tvNickPrompt.setVisibility(View.VISIBLE);
					}
					else {
						tvNickPrompt.setVisibility(View.GONE);
					}
				}
				else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(RegistActivity.this, msg);
				}
			}
			else if ("com.android.daojia.ACTION_VERIFY_REGIST".equals(action)) {
				mProgressDialog.cancel();
				if (status) {
					showToast("验证成功");
					goToRegist();
				} else {
					playAnim(verifyCodeLayout);
					String msg = intent.getStringExtra("msg");
					// A fixed error text is used when the failure carries no message.
					if(TextUtils.isEmpty(msg)) {
						msg = "验证码不正确！";
					}
					MyToast.showToast(context, msg);
				}
			}
			else if("com.android.daojia.ACTION_USER_MODIFY_INFO".equals(action)) {
                if (status) {
                    // The user is saved together with the submitted password; the toast then stays
                    // visible for 1000 ms before the reload broadcast, RESULT_OK and finish.
                    DB.saveUser(RegistActivity.this, loginUser, submitPsw);
                    
                    if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					MyToast.showToast(RegistActivity.this, "设置成功");
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							RegistActivity.this.sendBroadcast(new Intent("com.android.daojia.broadcast.main_reload_data"));
							RegistActivity.this.setResult(RESULT_OK);
							RegistActivity.this.finish();
						}
					}, 1000);
                } else {
                	if(mProgressDialog != null) {
                		mProgressDialog.cancel();
                	}
                	MyToast.showToast(context, intent.getStringExtra("msg"));
                }
            }
		}
	}

	/**
	 * Reports this activity's simple class name.
	 */
	@Override
	protected String currentActivityName() {
		return RegistActivity.class.getSimpleName();
	}
}
