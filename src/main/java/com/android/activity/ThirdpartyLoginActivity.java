/*
 * Signs a user in by one of three paths: nickname or phone with password, phone with an SMS or
 * voice code, or a WEIXIN account authorized through the Umeng share SDK. Every path ends in
 * phoneVerify, which either completes the login or starts the phone-verification screen with
 * request 12300; onActivityResult then finishes the login or logs the user out. A countdown run by
 * VerifyCodeUtil sends messages to mHandler, which updates the code button and later reveals the
 * voice-code button. myFinish decides how the screen exits: after GuideActivity it opens the main
 * flow, otherwise it broadcasts a reload and returns RESULT_OK. MyTextWatcher keeps each field's
 * hint and clear icon in step with its text.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.tool.VerifyCodeUtil;
import com.android.control.user.UserManager;
import com.android.control.verify.VerifyManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.service.EMChatLoginService;
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方登录界面
 */

public class ThirdpartyLoginActivity extends MyBaseActivity {

    /**
     * Clear icons for the nickname and password fields; MyTextWatcher fades them in and out, and
     * myOnClick empties the matching field.
     */
    private ImageView ivPswClear, ivNameClear;
    private EditText mEditPhone, mEditVerify, mEditNick, mEditPsw;
    /**
     * Placeholder views laid over the phone and code fields, shown only while the field is empty.
     */
    private View mPhoneHint, mVerifyHint;
    private View mNickHint,mPswHint;
    /**
     * Voice-code button; it stays hidden or disabled until the countdown reaches its last second
     * or a code request ends.
     */
    private View btnSendVoice;

    private Button btnVerify;

    /**
     * Set to "wx" when the WEIXIN login starts.
     */
    private String loginSource;

    /**
     * The "from" extra of the launching intent; the value "GuideActivity" changes where back and a
     * finished login lead.
     */
    private String strFrom;

    private MyProgressBarDialog mProgressBar;

    private ImageView imageWX;

    /**
     * msg.what holds the seconds left on the countdown started by VerifyCodeUtil.startCount. For 5
     * the button shows "5s", stays disabled and turns grey. Returning false lets the message fall
     * through to Handler.handleMessage as well.
     */
    Handler mHandler = new Handler(msg -> {
        int currentText = msg.what;
        if(currentText > 0){
            String txStr = String.format(Locale.getDefault(), "%ds", currentText);
            //按钮改变显示效果
            btnVerify.setText(txStr);
            btnVerify.setEnabled(false);
            btnVerify.setTextColor(ContextCompat.getColor(ThirdpartyLoginActivity.this, R.color.text_hui));
            // On the last tick the voice button is shown one second later, about when the count
            // reaches zero and the SMS button comes back.
            if(currentText == 1){
                //这里延迟1s显示语音验证
                new Handler().postDelayed(() -> {
                    btnSendVoice.setVisibility(View.VISIBLE);
                    btnSendVoice.setEnabled(true);
                }, 1000);
            }
        }else{
            // A count of zero or less restores the SMS button's label, enabled state and normal
            // color.
            btnVerify.setText("获取验证码");
            btnVerify.setEnabled(true);
            btnVerify.setTextColor(ContextCompat.getColor(ThirdpartyLoginActivity.this, R.color.text_5));
        }
        return false;
    });

    /**
     * Shared exit after a finished login. A caller that started this screen for a result gets
     * RESULT_OK, and the broadcast makes the main screen reload for the signed-in user.
     */
    private void myFinish(){
        if(TextUtils.equals(strFrom, "GuideActivity")){
            startMainActivity();
        }else{
            // 通知主界面重新加载数据
            Intent intent = new Intent("com.android.daojia.broadcast.main_reload_data");
            sendBroadcast(intent);
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * Common last step of every login path. It reads the cached user, then loads that user's full
     * record by id to check phone certification. An uncertified user goes to
     * VerifyPhoneNumActivity with request code 12300, and onActivityResult finishes the flow. A
     * certified user is marked logged in, the chat login service starts, and the screen exits. If
     * no user is cached, nothing happens.
     */
    private void phoneVerify(){
        User tpLoginUser = UserManager.getInstance(this).getUser();
        if (null != tpLoginUser) {
            User user = UserManager.getInstance(this).getUserInfo(tpLoginUser.getUserId());
            if (!user.isPhoneCertified()) {
                Intent intent = new Intent(this, VerifyPhoneNumActivity.class);
                intent.putExtra("phoneNum", "");
                intent.putExtra("userId", user.getUserId());
                startActivityForResult(intent, 12300);
            } else {
                loginTOF = true;
                Toast.makeText(ThirdpartyLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                startService(new Intent(ThirdpartyLoginActivity.this, EMChatLoginService.class));
                myFinish();
            }
        }

    }

    @Override
    protected void myOnClick(View v) {
        // One click handler serves every view registered in onCreate and switches on the view id.
        switch (v.getId()) {
            case R.id.login_btn_back:
                // Back follows the same routing as myFinish but sends no broadcast and sets no
                // result.
                if(TextUtils.equals(strFrom, "GuideActivity")){
                    startMainActivity();
                }else{
                    finish();
                }
                break;
            case R.id.login_btn_login_1:
                goToLogin();
                break;
            case R.id.login_btn_login_2:
                goToLoginForVerify();
                break;
            case R.id.login_layout_WX:
                // The install check runs again on each tap because the app can be installed or
                // removed while this screen is open.
                boolean installWexin = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);
                if (installWexin) {
                    loginSource = "wx";
                    getUserInfo(SHARE_MEDIA.WEIXIN);
                } else {
                    Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.login_tv_agreement:{
                Intent intent = new Intent(this, BannerWebviewActivity.class);
                intent.putExtra("url", "https://www.service.example/agreement/userAgreement.html");
                startActivity(intent);
            }
            break;
            case R.id.login_tv_agreement_1:{
                Intent intent = new Intent(this, BannerWebviewActivity.class);
                intent.putExtra("url", "https://www.service.example/app/privacy.html");
                startActivity(intent);
                break;
            }
            // The cursor moves to the code field so the user can type the code as soon as it
            // arrives.
            case R.id.login_verify_phone_num_btn:
                mEditVerify.requestFocus();
                String phoneVerify = mEditPhone.getText().toString().trim();
                if(Util.isPhoneNumber(phoneVerify)){
                    VerifyCodeUtil.setPhoneNum(phoneVerify);
                    // The button is disabled right away, before the first countdown tick, so a
                    // quick second tap can't send another request.
                    VerifyCodeUtil.startCount(mHandler); //防止多次点击获取验证码
                    loadVerifyCode(false, phoneVerify);
                    btnVerify.setEnabled(false);
                    btnVerify.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
                    // Allows one voice-code request for this phone number. loadVerifyCode turns
                    // the flag off once a voice code has been sent.
                    VerifyCodeUtil.setSendVoice(true);
                }else{
                    MyToast.showToast(this, "请输入正确的手机号码！");
                }
                break;
            case R.id.login_verify_send_voice_btn:
                phoneVerify = mEditPhone.getText().toString().trim();
                if(Util.isPhoneNumber(phoneVerify)){
                    // While voice is still allowed, the button is disabled until loadVerifyCode's
                    // callback enables it again. Otherwise the dialog explaining the voice option
                    // is shown instead of a request.
                    if(VerifyCodeUtil.isSendVoice()){
                        //调用获取验证码接口,传语音参数
                        btnSendVoice.setEnabled(false);
                        loadVerifyCode(true, phoneVerify);
                    }else{
                        showVoiceVerifyDialog();
                    }
                }else{
                    MyToast.showToast(this, "请输入正确的手机号码！");
                }
                break;
            case R.id.regist_btn_clean_user_nick:
                mEditNick.setText("");
                break;
            case R.id.regist_btn_clean_user_psw:
                mEditPsw.setText("");
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        // Gives the base activity this class's simple name.
        return ThirdpartyLoginActivity.class.getSimpleName();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginnew);

        // May be null when the launcher passes no "from" extra. TextUtils.equals then returns
        // false, so the normal exit path is used.
        strFrom = getIntent().getStringExtra("from");

        mProgressBar = new MyProgressBarDialog(this);
        // The progress dialog can't be dismissed by the user. Each login callback cancels it.
        mProgressBar.setCancelable(false);
        mProgressBar.setAutoDismiss(true);

        LinearLayout linWX = (LinearLayout) findViewById(R.id.login_layout_WX);//微信登录
        imageWX = (ImageView) findViewById(R.id.login_iv_wx);

        linWX.setOnClickListener(this);

        btnVerify = findViewById(R.id.login_verify_phone_num_btn);
        btnSendVoice = findViewById(R.id.login_verify_send_voice_btn);

        findViewById(R.id.login_btn_login_1).setOnClickListener(this);
        findViewById(R.id.login_btn_login_2).setOnClickListener(this);
        findViewById(R.id.login_btn_back).setOnClickListener(this);
        findViewById(R.id.login_tv_agreement).setOnClickListener(this);
        findViewById(R.id.login_tv_agreement_1).setOnClickListener(this);

        btnVerify.setOnClickListener(this);
        btnSendVoice.setOnClickListener(this);

        mEditPhone = (EditText) findViewById(R.id.login_edit_user_name_2);
        mEditVerify = (EditText) findViewById(R.id.login_edit_verify);
        mEditNick = (EditText) findViewById(R.id.login_edit_user_name);
        mEditPsw = (EditText) findViewById(R.id.login_edit_password);

        mPhoneHint = findViewById(R.id.login_edit_user_name_2_hint);
        mVerifyHint = findViewById(R.id.login_edit_verify_hint);

        mNickHint = findViewById(R.id.login_edit_user_name_hint);
        mPswHint = findViewById(R.id.login_edit_password_hint);

        ivNameClear = (ImageView)findViewById(R.id.regist_btn_clean_user_nick);
        ivPswClear = (ImageView)findViewById(R.id.regist_btn_clean_user_psw);

        CheckBox btnShowPsw = (CheckBox)findViewById(R.id.login_password_btn_check_see);

        // Each field gets its own watcher instance, which compares its stored EditText to decide
        // which hint and clear icon to update.
        mEditNick.addTextChangedListener(new MyTextWatcher(mEditNick));
        mEditPsw.addTextChangedListener(new MyTextWatcher(mEditPsw));

        mEditPhone.addTextChangedListener(new MyTextWatcher(mEditPhone));
        mEditVerify.addTextChangedListener(new MyTextWatcher(mEditVerify));

        // Only the password field submits from the keyboard, and it starts the password login.
        mEditPsw.setOnEditorActionListener(new MyOnEditorActionListener());

        ivNameClear.setOnClickListener(this);
        ivPswClear.setOnClickListener(this);

        // Checked shows the password as plain text and unchecked masks it. Switching the
        // transformation method resets the selection, so the cursor is put back at the end.
        btnShowPsw.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked){
                mEditPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                mEditPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            mEditPsw.postInvalidate();
            // cursor move to the last
            CharSequence text = mEditPsw.getText();
            if(text instanceof Spannable){
                Spannable spanText = (Spannable)text;
                Selection.setSelection(spanText, spanText.length());
            }
        });

        // setChecked fires the listener only when the state actually changes, so an unchecked box
        // keeps the masked default without a callback.
        btnShowPsw.setChecked(false); //默认隐藏密码明文显示

        // The saved phone fills both the nickname and phone fields. The watchers are already
        // attached, so their hints hide at once.
        String mUsername = DB.loadUserPhone(this);
        if (!TextUtils.isEmpty(mUsername)) {
            mEditNick.setText(mUsername);
            mEditPhone.setText(mUsername);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start so the icon's color filter and enabled state follow the current
        // install status.
        boolean installWexin = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);
        if (!installWexin) {
            imageWX.setColorFilter(0x99ffffff); //可以过滤图片的颜色
            imageWX.setEnabled(false);
        }else {
            imageWX.clearColorFilter();
            imageWX.setEnabled(true);
        }
    }
    /**
     * Opens LocationActivity when no community is stored or it has no name. Otherwise the stored
     * community is registered with CommunityManager and MainActivity opens. Both carry
     * isFromWelcome=true, and this screen then closes.
     */
    private void startMainActivity(){
        Intent intent = new Intent();
        intent.putExtra("isFromWelcome", true);

        SupermarketInfo spm = DB.getSelectedCommunity(ThirdpartyLoginActivity.this);
        if (spm == null) {
            intent.setClass(ThirdpartyLoginActivity.this, LocationActivity.class);
        } else if(spm.getCommunity() == null || spm.getCommunity().getName() == null){
            intent.setClass(ThirdpartyLoginActivity.this, LocationActivity.class);
        }else {
            CommunityManager.getInstance(ThirdpartyLoginActivity.this).setSupermarketInfo(spm);
            intent.setClass(ThirdpartyLoginActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The message depends on the voice flag: the "can" text while a voice request is still
     * allowed, the "cannot" text after one has been used.
     */
    private void showVoiceVerifyDialog(){
        //语音验证说明弹框
        MyConfirmDialog dialog = new MyConfirmDialog(this);
        String desc = getResources().getString(R.string.voice_can_msg);
        if(!VerifyCodeUtil.isSendVoice()){
            desc = getResources().getString(R.string.voice_cannot_msg);
        }
        dialog.setMessage(desc);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
    }

    /**
     * Requests a code for the phone number: SMS when isVoiceVerify is false, voice when it is
     * true. Both outcomes re-enable the voice button that the voice click disabled.
     */
    private void loadVerifyCode(final boolean isVoiceVerify, String phone) {
        VerifyManager.getInstance(this).loadRegistVerification(phone, isVoiceVerify, true, new MyDownloadListener(){
            @Override
            public void onSuccess(JSONObject result) {
                // After an SMS code is sent the voice button is hidden again. The countdown
                // handler shows it after the last tick.
                if(!isVoiceVerify){
                    MyToast.showToast(ThirdpartyLoginActivity.this, "验证短信已发送");
                    //隐藏语音验证码按钮
                    if(btnSendVoice!= null){
                        btnSendVoice.setVisibility(View.INVISIBLE);
                    }
                }else{
                    showVoiceVerifyDialog();
                    // Clearing the flag makes the next voice tap show the dialog instead of
                    // sending another voice request.
                    VerifyCodeUtil.setSendVoice(false);
                }
                if(btnSendVoice!= null){
                    btnSendVoice.setEnabled(true);
                }
            }

            @Override
            public void onFail(String message) {
                // Passes -20 to VerifyCodeUtil.setRecLen after a failed request.
                VerifyCodeUtil.setRecLen((byte) -20);
                // A failure message containing "服务器更新" is replaced with a message telling the user
                // to wait a minute before trying again.
                if (message.contains("服务器更新")) {
                    message = "获取验证码太频繁，稍等1分钟再试吧";
                }
                MyToast.showDialog(ThirdpartyLoginActivity.this, message);
                if(btnSendVoice!= null){
                    btnSendVoice.setEnabled(true);
                }
            }
        });
    }


    /**
     * Reacts only in onTextChanged. An empty field shows its hint and hides its clear icon, and
     * text does the reverse. Fade animations run only when the icon's visibility actually changes,
     * except for the nickname fade-out.
     */
    private class MyTextWatcher implements TextWatcher {

        private EditText mEditText;

        private MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                if (mEditText == mEditNick) {
                    ivNameClear.setVisibility(View.INVISIBLE);
                    MyAnimationUtils.fadeOutAnim(ivNameClear, 100);
                    mNickHint.setVisibility(View.VISIBLE);
                    // Any edit to the nickname, including erasing it, clears the password. The
                    // emptiness check skips setText when the password is already empty, so its
                    // watcher doesn't fire for nothing.
                    if (!TextUtils.isEmpty(mEditPsw.getText())) {
                        mEditPsw.setText("");
                    }
                } else if (mEditText == mEditPsw) {
                    if(ivPswClear.getVisibility() == View.VISIBLE){
                        MyAnimationUtils.fadeOutAnim(ivPswClear, 100);
                    }
                    ivPswClear.setVisibility(View.INVISIBLE);
                    mPswHint.setVisibility(View.VISIBLE);
                } else if (mEditText == mEditPhone) {
                    mPhoneHint.setVisibility(View.VISIBLE);
                } else if (mEditText == mEditVerify) {
                    mVerifyHint.setVisibility(View.VISIBLE);
                }
            } else {
                if (mEditText == mEditNick) {
                    if(ivNameClear.getVisibility() == View.INVISIBLE){
                        MyAnimationUtils.fadeInAnim(ivNameClear, 100);
                    }
                    ivNameClear.setVisibility(View.VISIBLE);
                    mNickHint.setVisibility(View.GONE);

                    //如果用户改变了账号,需要将密码清空
                    if (!TextUtils.isEmpty(mEditPsw.getText())) {
                        mEditPsw.setText("");
                    }
                } else if (mEditText == mEditPsw) {
                    if(ivPswClear.getVisibility() == View.INVISIBLE){
                        MyAnimationUtils.fadeInAnim(ivPswClear, 100);
                    }
                    ivPswClear.setVisibility(View.VISIBLE);
                    mPswHint.setVisibility(View.GONE);
                }else if (mEditText == mEditPhone) {
                    mPhoneHint.setVisibility(View.GONE);
                } else if (mEditText == mEditVerify) {
                    mVerifyHint.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Handles both DONE and an unspecified action, so a keyboard that sends no explicit action
     * still submits. Returning false leaves the event unconsumed and the default editor handling
     * still runs.
     */
    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                goToLogin();
            }
            return false;
        }

    }

    /**
     * Password login. The first field takes a phone number or a nickname. Empty input stops with a
     * toast before any request, and the progress dialog is shown only once the request is about to
     * start.
     */
    private void goToLogin() {
        String available = mEditNick.getText().toString().trim();
        if (TextUtils.isEmpty(available)) {
            MyToast.showToast(this, "请输入手机号码或账号昵称");
            return;
        }

        String psw = mEditPsw.getText().toString().trim();
        if (TextUtils.isEmpty(psw)) {
            MyToast.showToast(this, "请输入密码");
            return;
        }

        mProgressBar.show();
        // Both callbacks cancel the progress dialog. Success goes on to phoneVerify and failure
        // shows the server's message.
        UserManager.getInstance(this).login(available, psw, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                if (null != mProgressBar) {
                    mProgressBar.cancel();
                }
                phoneVerify();
            }

            @Override
            public void onFail(String err) {
                MyToast.showToast(ThirdpartyLoginActivity.this, err);
                if (null != mProgressBar) {
                    mProgressBar.cancel();
                }
            }
        });

    }

    /**
     * Code login. Unlike goToLogin, the phone must pass Util.isPhoneNumber, and the code only has
     * to be non-empty.
     */
    private void goToLoginForVerify(){
        String phone = mEditPhone.getText().toString().trim();
        if (!Util.isPhoneNumber(phone)) {
            MyToast.showToast(ThirdpartyLoginActivity.this, "请输入正确的手机号码");
            return;
        }

        String verify = mEditVerify.getText().toString().trim();
        if (TextUtils.isEmpty(verify)) {
            MyToast.showToast(ThirdpartyLoginActivity.this, "请输入验证码");
            return;
        }

        mProgressBar.show();

        UserManager.getInstance(this).loginForVerify(phone, verify, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                if (null != mProgressBar) {
                    mProgressBar.cancel();
                }
                phoneVerify();
            }

            @Override
            public void onFail(String err) {
                MyToast.showToast(ThirdpartyLoginActivity.this, err);
                if (null != mProgressBar) {
                    mProgressBar.cancel();
                }
            }
        });
    }
    /**
     * Fetches the user's profile from the platform through the share SDK. Error, cancel and an
     * empty result each cancel the progress dialog with a toast.
     */
    private void getUserInfo(final SHARE_MEDIA sharemedia) {
        mProgressBar.show();
        UMShareAPI.get(this).getPlatformInfo(this, sharemedia, new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable throwable) {
                mProgressBar.cancel();
                MyToast.showToast(ThirdpartyLoginActivity.this, "获取信息失败");
            }

            @Override
            public void onComplete(SHARE_MEDIA plat, int i, Map<String, String> info) {
                // Profile values are read by the keys unionid, gender, profile_image_url,
                // screen_name and access_token. A missing key gives null, which is passed to
                // thirdpartyLogin as is.
                if (info != null) {
                    String unionId = info.get("unionid");
                    String userSex = info.get("gender");
                    String headImgUrl = info.get("profile_image_url");
                    String userName = info.get("screen_name");
                    String accessToken = info.get("access_token");
                    // The dialog is shown again before the app's own server login. Its callbacks
                    // mirror those of the password login and lead to phoneVerify.
                    mProgressBar.show();
                    UserManager.getInstance(ThirdpartyLoginActivity.this).thirdpartyLogin("wx", accessToken, userSex, headImgUrl,
                            userName, unionId, new UserManager.LoginListener() {
                        @Override
                        public void onSuccess(User user) {
                            if (null != mProgressBar) {
                                mProgressBar.cancel();
                            }
                            phoneVerify();
                        }

                        @Override
                        public void onFail(String err) {
                            MyToast.showToast(ThirdpartyLoginActivity.this, err);
                            if (null != mProgressBar) {
                                mProgressBar.cancel();
                            }
                        }
                    });
                } else {
                    mProgressBar.cancel();
                    MyToast.showToast(ThirdpartyLoginActivity.this, "获取信息失败");
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                MyToast.showToast(ThirdpartyLoginActivity.this, "已取消");
                mProgressBar.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the share SDK so its authorization can reach the listener
        // set in getUserInfo.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // 12300: 手机号验证界面返回
        if (requestCode == 12300 && resultCode == RESULT_OK) {
            Toast.makeText(ThirdpartyLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
            startService(new Intent(ThirdpartyLoginActivity.this, EMChatLoginService.class));
            UserManager.getInstance(this).getUser().setPhoneCertified(true);
            myFinish();
        }else if(requestCode == 12300 && resultCode == 222){
            myFinish();
        }else if (requestCode == 12300 && resultCode == RESULT_CANCELED) {
            loginTOF = false;
            UserManager.getInstance(this).logout();
        }else if(requestCode == 100 && resultCode == RESULT_OK){
            myFinish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
