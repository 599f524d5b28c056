/*
 * Runs a three-page password reset inside one activity: enter a phone number, enter a four-digit
 * code sent by SMS or voice, then set a new password, with mStep recording which page is showing.
 * Pages are switched by sliding one layout out and the next in, and back() reverses one step at a
 * time. The phone number goes to UserManager.checkPhone; a code is then requested through
 * VerifyManager, and the resend countdown, stored number and voice flag live in VerifyCodeUtil, so
 * they persist across calls. Verification and password changes are reported through broadcasts
 * that MyBroadcastReceiver turns into the next page, or into a login that finishes the activity
 * with RESULT_OK.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.android.view.MyConfirmDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends MyBaseActivity {

    /**
     * Request code that onActivityResult matches; a RESULT_OK reply carrying it closes this
     * screen.
     */
    private static final int VERIFY_PHONE = 25;
    private static final int MOVE_VALUE = 100;
    /**
     * Current page. It starts at PHONE_NUM and moves to VERIFY after the phone check and to
     * COMPLETED after the code is verified. back() reads it to decide which page to return to.
     */
    private OptionStep mStep;

    /**
     * Account id from the "id" extra of a successful ACTION_VERIFY broadcast. While it is empty,
     * checkInputAndforget sends nothing.
     */
    private String userId;
    private MyBroadcastReceiver mReceiver;

    private View btnNext1;
    private EditText mEditPhone;
    private View phoneClear;
    private TextView tvTitle;
    private View inputPhoneLayout;
    private View verifyLayout;

    private View verifyCodeLayout;
    private Button btnResend;

    private TextView btnSendVoice;
    private View sendVoiceLayout;
    private EditText etCode1, etCode2, etCode3, etCode4;
    /**
     * Count of code boxes the watcher believes are filled. It goes up on each non-empty text
     * change and down on each change to empty, and a value of exactly 4 submits the code.
     */
    private int inputVerifyCodeNum;
    private View setPswLayout;
    private EditText mEditPassword;
    private EditText mEditPasswordConfirm;
    private View btnCompleted;
    private View passwordClear;
    private View passwordConfirmClear;
    private int screenWidth;
    /**
     * Side length in pixels of each square code box. The 54dp of margins is taken from the screen
     * width and the rest is split four ways.
     */
    private int verifyCodeViewWH;
    private View editPhoneLayout;
    /**
     * Single Timer shared by movePhoneEditText and resetPhoneEditText. doActionHandler cancels it
     * and sets it to null once a slide ends.
     */
    private Timer mTimer;
    /**
     * Slide progress, from 0 to 100 in steps of 5. It drives the left and right padding of the
     * phone field in doActionHandler.
     */
    private int moveValue;
    /**
     * One twentieth of 70dp in pixels, so 20 steps of it, at moveValue 100, roughly equal 70dp of
     * padding.
     */
    private int dp50;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Number accepted by the Next button. It is reused for resending codes, verifying the code and
     * the final login.
     */
    private String phoneNum;

    private enum OptionStep {
        PHONE_NUM, LOGIN, VERIFY, COMPLETED
    }

    /**
     * Runs on the thread that built the activity, so the Timer thread can post padding steps here
     * instead of touching views itself. what 1 slides the phone field back toward the right
     * padding side. what 2 slides it toward the left padding side.
     */
    private Handler doActionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The padding is applied before moveValue grows, so the last frame drawn is at
                    // 95 and the next tick cancels the timer. From 0 that is 20 frames, about 200
                    // ms at the 10 ms period.
                    if (100 - moveValue > 0) {
                        // Example with moveValue 40: left padding is 40/5 = 8 steps of dp50 and
                        // right padding is 60/5 = 12 steps. Left and right always add up to 20
                        // steps, so the field keeps its width while it shifts.
                        editPhoneLayout.setPadding(moveValue / 5 * dp50, 0, (100 - moveValue) / 5 * dp50, 0);
                        moveValue += 5;
                    } else {
                        // cancel() stops every task on this Timer and purge() drops them. Nulling
                        // the field lets the next slide create a fresh Timer, since a cancelled
                        // Timer cannot be scheduled again.
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer.purge();
                            mTimer = null;
                        }
                    }
                    break;
                case 2:
                    // Mirror of case 1. Starting at 100, the first frame gives 20 steps of left
                    // padding and no right padding, and the last drawn frame is at moveValue 5.
                    if (moveValue > 0) {
                        editPhoneLayout.setPadding(moveValue / 5 * dp50, 0, (100 - moveValue) / 5 * dp50, 0);
                        moveValue -= 5;
                    } else {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer.purge();
                            mTimer = null;
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Receives the resend countdown passed to VerifyCodeUtil.startCount. A positive what is taken
     * as the seconds left and keeps the resend button disabled with that number shown. Zero or
     * less re-enables it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what > 0) {
                btnResend.setText(String.format(Locale.CHINA, "%ds后可重新发送", msg.what));
                btnResend.setEnabled(false);
                // The voice-code option appears, and voice sending is allowed, only when the count
                // passes exactly 45.
                if (msg.what == 45) {
                    sendVoiceLayout.setVisibility(View.VISIBLE);
                    VerifyCodeUtil.setSendVoice(true);
                }
            } else {
                btnResend.setText("点击这里重新发送");
                btnResend.setEnabled(true);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        mStep = OptionStep.PHONE_NUM;
        // dp50 is worked out before any padding step uses it. For example, if 70dp converts to 210
        // px, dp50 is 10.
        dp50 = DisplayUtil.dip2px(this, 70) / 20;
        screenWidth = Util.getScreenWidth(this);
        // Example: a 1080 px screen where 54dp converts to 162 px gives (1080 - 162) / 4 = 229 px
        // per box.
        verifyCodeViewWH = (screenWidth - DisplayUtil.dip2px(this, 54)) / 4;

        // The three actions registered here are handled in MyBroadcastReceiver. Only ACTION_VERIFY
        // and ACTION_USER_MODIFY_INFO have branches there.
        mReceiver = new MyBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.android.daojia.ACTION_USER_CHECK_NAME");
        mIntentFilter.addAction("com.android.daojia.ACTION_VERIFY");
        mIntentFilter.addAction("com.android.daojia.ACTION_USER_MODIFY_INFO");
        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mIntentFilter);
        }

        mProgressDialog = new MyProgressBarDialog(this);

        initView();
        // A stored number whose count is not the fresh value 60 means a countdown is already under
        // way, so it is reattached to this activity's mHandler to keep the resend button label
        // current.
        if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum()) && VerifyCodeUtil.getRecLen() != 60) {
            VerifyCodeUtil.startCount(mHandler);
        }
        // This must come after initView, because mEditPassword is only assigned there.
        mEditPassword.setOnEditorActionListener(new MyOnEditorActionListener());
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.forget_title);
        tvTitle.setText("输入手机号");
        inputPhoneLayout = findViewById(R.id.forget_layout_phone);
        btnNext1 = findViewById(R.id.forget_phone_btn_next);
        mEditPhone = (EditText) findViewById(R.id.forget_edit_phone);
        editPhoneLayout = findViewById(R.id.forget_edit_phone_layout);
        phoneClear = findViewById(R.id.forget_btn_clean_phone);
        inputPhoneLayout.setVisibility(View.VISIBLE);

        CheckBox checkboxSee = (CheckBox) findViewById(R.id.forget_password_btn_check_see);
        CheckBox checkboxSee2 = (CheckBox) findViewById(R.id.forget_password_confirm_btn_check_see);
        checkboxSee.setOnCheckedChangeListener(new MyPasswordOnCheckedChangeListener());
        checkboxSee2.setOnCheckedChangeListener(new MyPasswordOnCheckedChangeListener2());
        checkboxSee.setChecked(false);
        checkboxSee2.setChecked(false);

        verifyLayout = findViewById(R.id.forget_verify_layout);
        verifyCodeLayout = findViewById(R.id.forget_verify_code_layout);
        btnResend = (Button) findViewById(R.id.forget_verify_btn_resend);
        btnSendVoice = (TextView) findViewById(R.id.forget_verify_send_voice_btn);
        btnSendVoice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        sendVoiceLayout = findViewById(R.id.forget_verify_send_voice_layout);
        etCode1 = (EditText) findViewById(R.id.forget_verify_tv_code1);
        etCode2 = (EditText) findViewById(R.id.forget_verify_tv_code2);
        etCode3 = (EditText) findViewById(R.id.forget_verify_tv_code3);
        etCode4 = (EditText) findViewById(R.id.forget_verify_tv_code4);
        // One LayoutParams object is resized and given to all four code boxes, so they share the
        // same square size.
        ViewGroup.LayoutParams layoutParams = etCode1.getLayoutParams();
        layoutParams.width = verifyCodeViewWH;
        layoutParams.height = verifyCodeViewWH;
        etCode1.setLayoutParams(layoutParams);
        etCode2.setLayoutParams(layoutParams);
        etCode3.setLayoutParams(layoutParams);
        etCode4.setLayoutParams(layoutParams);

        setPswLayout = findViewById(R.id.forget_set_password_layout);
        mEditPassword = (EditText) findViewById(R.id.forget_edit_password);
        mEditPasswordConfirm = (EditText) findViewById(R.id.forget_edit_password_confirm);
        passwordClear = findViewById(R.id.forget_btn_clean_password);
        passwordConfirmClear = findViewById(R.id.forget_btn_clean_password_confirm);
        btnCompleted = findViewById(R.id.forget_btn_completed);

        findViewById(R.id.forget_btn_back).setOnClickListener(this);
        phoneClear.setOnClickListener(this);
        btnNext1.setOnClickListener(this);
        btnResend.setOnClickListener(this);
        btnSendVoice.setOnClickListener(this);
        passwordClear.setOnClickListener(this);
        passwordConfirmClear.setOnClickListener(this);
        btnCompleted.setOnClickListener(this);

        // The watchers and key listeners below make the four code boxes behave like one field.
        // Typing moves focus forward and deleting moves it back, as handled in the listener
        // classes.
        mEditPhone.addTextChangedListener(new MyPhoneTextWatcher());
        mEditPassword.addTextChangedListener(new MyPswTextWatcher());
        mEditPasswordConfirm.addTextChangedListener(new MyPsw2TextWatcher());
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
    protected void myOnClick(View view) {
        int i = view.getId();
        // Next: the trimmed number must be a 1 followed by exactly ten digits, 11 characters in
        // all, before the server check runs.
        if (i == R.id.forget_phone_btn_next) {
            phoneNum = mEditPhone.getText().toString().trim();
            if (!Util.isPhoneNumberValid(phoneNum, "^[1][0-9]{10}$")) {
                showToast("手机号码不正确!");
                return;
            }
            checkPhone(phoneNum);

        } else if (i == R.id.forget_btn_back) {
            back();

        } else if (i == R.id.forget_btn_clean_phone) {
            // Clearing the text first runs MyPhoneTextWatcher with empty text, which may fade the
            // Next button and slide the field back. The lines after this then fade the button and
            // set it to GONE.
            mEditPhone.setText("");
            MyAnimationUtils.fadeOutAnim(btnNext1, 300);
            btnNext1.setVisibility(View.GONE);

        } else if (i == R.id.forget_btn_completed) {
            checkInputAndforget();

        } else if (i == R.id.forget_btn_clean_password) {
            mEditPassword.setText("");
            view.setVisibility(View.INVISIBLE);

        } else if (i == R.id.forget_btn_clean_password_confirm) {
            mEditPasswordConfirm.setText("");
            view.setVisibility(View.INVISIBLE);

        } else if (i == R.id.forget_verify_btn_resend) {
            // The number must be stored before loadVerifyCode runs, because that method reads it
            // back from VerifyCodeUtil and returns silently if it is empty.
            VerifyCodeUtil.setPhoneNum(phoneNum);
            VerifyCodeUtil.startCount(mHandler);
            loadVerifyCode(false);
            btnResend.setEnabled(false);
            // The voice option is hidden and disabled again for each new SMS countdown. mHandler
            // shows it once the count reaches 45.
            sendVoiceLayout.setVisibility(View.GONE);
            VerifyCodeUtil.setSendVoice(false);

        } else if (i == R.id.forget_verify_send_voice_btn) {
            // Voice button: if voice sending is allowed, the button is disabled until the request
            // finishes, and loadVerifyCode re-enables it in both callbacks. Otherwise only the
            // explanation dialog is built.
            if (VerifyCodeUtil.isSendVoice()) {
                btnSendVoice.setEnabled(false);
                loadVerifyCode(true);
            } else {
                showVoiceVerifyDialog();
            }
        }
    }

    /**
     * Asks the server whether the number belongs to an account. A true "data" field moves to the
     * code page, while false or a missing field shows a not-registered toast. A failed request
     * shows the server message and stays on the phone page.
     */
    private void checkPhone(final String phone) {
        UserManager.getInstance(this).checkPhone(phone, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.optBoolean("data")) {
                    mStep = OptionStep.VERIFY;
                    tvTitle.setText("输入手机验证码");
                    MyAnimationUtils.translateAnim(inputPhoneLayout, 0, -screenWidth, 0, 0);
                    MyAnimationUtils.translateAnim(verifyLayout, screenWidth, 0, 0, 0);
                    inputPhoneLayout.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);

                    playVerifyCodeViewAnim();
                    // 如果不是同个手机号发的验证码，则重新发送验证码，否则直接输入
                    if (!TextUtils.equals(VerifyCodeUtil.getPhoneNum(), phoneNum)) {
                        // The countdown is reset to 60 before startCount, so a new number always
                        // gets a full wait before it can resend.
                        VerifyCodeUtil.setRecLen((byte) 60);
                        VerifyCodeUtil.setPhoneNum(phoneNum);
                        VerifyCodeUtil.startCount(mHandler);
                        loadVerifyCode(false);
                    } else {
                        // Same number as the last request: no new SMS is sent, and a dialog asks
                        // the user to enter the code already received.
                        showFrequentlyDialog();
                    }
                    // The int passed to requestFocus is the focus-direction argument of
                    // View.requestFocus(int).
                    etCode1.requestFocus(100);
                } else {
                    MyToast.showToast(ForgetPasswordActivity.this, "该手机号未注册");
                }
            }

            @Override
            public void onFail(String message) {
                MyToast.showToast(ForgetPasswordActivity.this, message);
            }
        });
    }

    /**
     * Builds a confirm dialog whose message depends on whether voice sending is allowed at this
     * moment, with a single acknowledge button that has no click action.
     */
    private void showVoiceVerifyDialog() {
        MyConfirmDialog dialog = new MyConfirmDialog(ForgetPasswordActivity.this);
        if (VerifyCodeUtil.isSendVoice()) {
            dialog.setMessage(getResources().getString(R.string.voice_can_msg));
        } else {
            dialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
        }
        dialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
    }

    /**
     * Goes back one page: COMPLETED to VERIFY, VERIFY to PHONE_NUM, and from PHONE_NUM it hides
     * the keyboard and finishes. Both the on-screen back button and the hardware back key arrive
     * here.
     */
    private void back() {
        switch (mStep) {
            case PHONE_NUM:
                hideSoftInput();
                ForgetPasswordActivity.this.finish();
                break;
            case VERIFY:
                mStep = OptionStep.PHONE_NUM;
                tvTitle.setText("输入手机号");
                MyAnimationUtils.translateAnim(inputPhoneLayout, -screenWidth, 0, 0, 0);
                MyAnimationUtils.translateAnim(verifyLayout, 0, screenWidth, 0, 0);
                verifyLayout.setVisibility(View.GONE);
                inputPhoneLayout.setVisibility(View.VISIBLE);
                break;
            // Leaving the password page wipes both password fields. The code boxes were already
            // emptied when verification succeeded, so the user has to type the code again to come
            // back.
            case COMPLETED:
                mStep = OptionStep.VERIFY;
                tvTitle.setText("输入手机验证码");
                MyAnimationUtils.translateAnim(verifyLayout, -screenWidth, 0, 0, 0);
                MyAnimationUtils.translateAnim(setPswLayout, 0, screenWidth, 0, 0);
                setPswLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);
                mEditPassword.setText("");
                mEditPasswordConfirm.setText("");
                break;
        }
    }

    /**
     * 检测该手机号码是否无已注册
     *
     * @param isHave true 已注册      false未注册
     */
    private void checkPhoneHave(boolean isHave) {
        if (isHave) {
            mStep = OptionStep.VERIFY;
            MyAnimationUtils.translateAnim(inputPhoneLayout, 0, -screenWidth, 0, 0);
            MyAnimationUtils.translateAnim(verifyLayout, screenWidth, 0, 0, 0);
            inputPhoneLayout.setVisibility(View.GONE);
            verifyLayout.setVisibility(View.VISIBLE);
            if (VerifyCodeUtil.getRecLen() == 60) {
                VerifyCodeUtil.startCount(mHandler);
                loadVerifyCode(false);
            }
            etCode1.requestFocus(100);
        } else {
            MyToast.showToast(ForgetPasswordActivity.this, "该手机号未注册");
        }
    }

    /**
     * Checks both passwords and, if they pass, asks UserManager to change the password. Each
     * length is measured by Util.length and must be between 6 and 20 inclusive, so 5 is rejected
     * and 20 accepted. Empty input gets its own message, and the two values must match exactly
     * after trimming.
     */
    private void checkInputAndforget() {
        String strStorePasswordConfirm;
        String strStorePassword = mEditPassword.getText().toString().trim();
        strStorePasswordConfirm = mEditPasswordConfirm.getText().toString().trim();

        int length = Util.length(strStorePassword);
        if (length == 0) {
            showToast("请输入密码!");
            return;
        } else if (length < 6 || length > 20) {
            showToast("密码为6-20位");
            return;
        }
        length = Util.length(strStorePasswordConfirm);
        if (length == 0) {
            showToast("请输入确认密码!");
            return;
        } else if (length < 6 || length > 20) {
            showToast("确认密码为6-20位");
            return;
        }
        if (!TextUtils.equals(strStorePassword, strStorePasswordConfirm)) {
            showToast("两次密码不一致！");
            return;
        }
        // userId is set only by a successful ACTION_VERIFY broadcast. The receiver's
        // ACTION_USER_MODIFY_INFO branch then logs in with the new password.
        if (!TextUtils.isEmpty(userId)) {
            UserManager.getInstance(this).modifyUserInfo(userId, null, strStorePassword);
        }
    }

    /**
     * Title-less dialog for a code already sent to this number. Its confirm button only dismisses
     * it.
     */
    private void showFrequentlyDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        dialog.setContentView(R.layout.verify_code_alert_view);
        dialog.findViewById(R.id.but_confirm).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * 验证码界面动画
     */
    private void playVerifyCodeViewAnim() {
        //1
        TranslateAnimation translateAnimation1 = new TranslateAnimation(screenWidth, 0, 0, 0);
        // Each code box slides in from one screen width to the right while spinning -540 degrees
        // (one and a half turns) about its own centre. Staggered durations of 600, 650, 750 and
        // 900 ms make them land one after another. Boxes 2 to 4 overshoot 50, 80 and 120 px to the
        // left, and their end listeners slide them back into place. Box 4 therefore settles after
        // 900 + 300 = 1200 ms.
        RotateAnimation rotateAnimation1 = new RotateAnimation(0f, -540f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Passing true makes the set's interpolator apply to both the rotation and the
        // translation.
        AnimationSet animationSet1 = new AnimationSet(true);
        animationSet1.addAnimation(rotateAnimation1);
        animationSet1.addAnimation(translateAnimation1);
        animationSet1.setDuration(600);
        animationSet1.setInterpolator(new AccelerateDecelerateInterpolator());
        etCode1.startAnimation(animationSet1);
        //2
        TranslateAnimation translateAnimation2 = new TranslateAnimation(screenWidth, -50, 0, 0);
        RotateAnimation rotateAnimation2 = new RotateAnimation(0f, -540f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.addAnimation(rotateAnimation2);
        animationSet2.addAnimation(translateAnimation2);
        animationSet2.setDuration(650);
        animationSet2.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starts at the -50 px where the overshoot left the box and eases it back to its
                // layout position.
                TranslateAnimation translateAnimationTemp = new TranslateAnimation(-50, 0, 0, 0);
                translateAnimationTemp.setDuration(200);
                translateAnimationTemp.setInterpolator(new DecelerateInterpolator());
                etCode2.startAnimation(translateAnimationTemp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        etCode2.startAnimation(animationSet2);
        //3
        TranslateAnimation translateAnimation3 = new TranslateAnimation(screenWidth, -80, 0, 0);
        RotateAnimation rotateAnimation3 = new RotateAnimation(0f, -540f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet3 = new AnimationSet(true);
        animationSet3.addAnimation(rotateAnimation3);
        animationSet3.addAnimation(translateAnimation3);
        animationSet3.setDuration(750);
        animationSet3.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationTemp = new TranslateAnimation(-80, 0, 0, 0);
                translateAnimationTemp.setDuration(250);
                translateAnimationTemp.setInterpolator(new DecelerateInterpolator());
                etCode3.startAnimation(translateAnimationTemp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        etCode3.startAnimation(animationSet3);
        //4
        TranslateAnimation translateAnimation4 = new TranslateAnimation(screenWidth, -120, 0, 0);
        RotateAnimation rotateAnimation4 = new RotateAnimation(0f, -540f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet4 = new AnimationSet(true);
        animationSet4.addAnimation(rotateAnimation4);
        animationSet4.addAnimation(translateAnimation4);
        animationSet4.setDuration(900);
        animationSet4.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimationTemp = new TranslateAnimation(-120, 0, 0, 0);
                translateAnimationTemp.setDuration(300);
                translateAnimationTemp.setInterpolator(new DecelerateInterpolator());
                etCode4.startAnimation(translateAnimationTemp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        etCode4.startAnimation(animationSet4);
    }

    /**
     * 重新获取验证码，语音或短信
     *
     * @param isVoice 是否为语音
     */
    private void loadVerifyCode(final boolean isVoice) {
        // Codes are always sent to the number stored in VerifyCodeUtil, not to the phone field, so
        // nothing is requested until a number has been stored.
        if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
            return;
        }
        // isVoice picks voice or SMS. On success an SMS request shows a toast, while a voice
        // request builds the voice dialog and turns voice sending off again.
        VerifyManager.getInstance(this).loadRegistVerification(VerifyCodeUtil.getPhoneNum(), isVoice, false, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isVoice) {
                    showToast("验证短信已发送");
                } else {
                    showVoiceVerifyDialog();
                    VerifyCodeUtil.setSendVoice(false);
                }
                if (btnSendVoice != null) {
                    btnSendVoice.setEnabled(true);
                }
            }

            @Override
            public void onFail(String errorMessage) {
                // On failure the stored count is overwritten with -20 before the error message is
                // shown. The voice button is re-enabled in both callbacks so the user can try
                // again.
                VerifyCodeUtil.setRecLen((byte) -20);
                showToast(errorMessage);
                if (btnSendVoice != null) {
                    btnSendVoice.setEnabled(true);
                }
            }
        });
    }

    /**
     * 移动手机号输入框
     */
    private void movePhoneEditText() {
        // Starts at 100 and lets doActionHandler count down to 0 on the UI thread every 10 ms with
        // no delay. The field ends with mostly right-side padding.
        moveValue = 100;
        if (mTimer == null)
            mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                doActionHandler.sendMessage(message);
            }
        }, 0, 10);
    }

    /**
     * 恢复手机号输入框
     */
    private void resetPhoneEditText() {
        // Counterpart of movePhoneEditText. It starts 200 ms late so the Next button's 300 ms
        // fade-out is already under way, then steps moveValue up from 0 to move the padding back
        // to the left side.
        moveValue = 0;
        if (mTimer == null)
            mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                doActionHandler.sendMessage(message);
            }
        }, 200, 10);
    }

    /**
     * Handles the delete key in the code boxes. When the focused box is already empty, focus jumps
     * to the previous box with the caret after its digit. Returning false still lets the EditText
     * process the key itself.
     */
    private class MyEditorOnKeyListener implements View.OnKeyListener {
        private EditText mEditText;

        private MyEditorOnKeyListener(EditText editText) {
            mEditText = editText;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Box 1 has no branch, because there is no earlier box to move to.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (mEditText == etCode2) {
                    if (etCode2.length() == 0) {
                        etCode1.requestFocus();
                        etCode1.setSelection(etCode1.length());
                    }
                } else if (mEditText == etCode3) {
                    if (etCode3.length() == 0) {
                        etCode2.requestFocus();
                        etCode2.setSelection(etCode2.length());
                    }
                } else if (mEditText == etCode4) {
                    if (etCode4.length() == 0) {
                        etCode3.requestFocus();
                        etCode3.setSelection(etCode3.length());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Drives automatic focus movement and submission for one code box. Typing into box 1, 2 or 3
     * moves focus forward, and clearing box 2, 3 or 4 moves it back, with the caret after the
     * digit in the previous box.
     */
    private class MyVerifyCodeTextWatcher implements TextWatcher {
        private EditText mEditText;

        private MyVerifyCodeTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty result counts as one more filled box, whether or not the box already
            // had text. The counter tracks text changes, not a fresh count of the boxes.
            if (!TextUtils.isEmpty(s)) {
                inputVerifyCodeNum++;
                switch (mEditText.getId()) {
                    case R.id.forget_verify_tv_code1:
                        etCode2.requestFocus(50);
                        break;
                    case R.id.forget_verify_tv_code2:
                        etCode3.requestFocus(50);
                        break;
                    case R.id.forget_verify_tv_code3:
                        etCode4.requestFocus(50);
                        break;
                }
            } else {
                inputVerifyCodeNum--;
                switch (mEditText.getId()) {
                    case R.id.forget_verify_tv_code2:
                        etCode1.requestFocus();
                        // setSelection(1) places the caret after a single character, and it is
                        // skipped when the previous box is empty.
                        if(etCode1.getText().length() > 0) {
                            etCode1.setSelection(1);
                        }
                        break;
                    case R.id.forget_verify_tv_code3:
                        etCode2.requestFocus();
                        if(etCode2.getText().length() > 0) {
                            etCode2.setSelection(1);
                        }
                        break;
                    case R.id.forget_verify_tv_code4:
                        etCode3.requestFocus();
                        if(etCode3.getText().length() > 0) {
                            etCode3.setSelection(1);
                        }
                        break;
                }
            }
            // Submission happens on the change that makes the counter exactly 4. Example: typing
            // 1, 2, 3, 4 gives counts 1 to 4 and sends "1234". After a rejected code, deleting one
            // digit gives 3, and retyping it gives 4 and sends again. The result comes back as an
            // ACTION_VERIFY broadcast.
            if (inputVerifyCodeNum == 4) {
                // 发送验证
                String strCode = "" + etCode1.getText().toString();
                strCode += etCode2.getText().toString();
                strCode += etCode3.getText().toString();
                strCode += etCode4.getText().toString();
                VerifyManager.getInstance(ForgetPasswordActivity.this).verify(strCode, phoneNum);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Watcher for the confirm field. The Completed button is enabled only when this field and the
     * password field both hold at least 6 characters. Its clear button is updated only while this
     * field is shorter than 6, so at 6 or more it keeps its last visibility.
     */
    private class MyPsw2TextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: password "abcdef" and confirm "abcde" leave the button disabled, and typing
            // a sixth confirm character enables it.
            if (!TextUtils.isEmpty(s) && s.length() >= 6) {
                if (mEditPassword.getText().toString().length() >= 6) {
                    btnCompleted.setEnabled(true);
                } else {
                    btnCompleted.setEnabled(false);
                }
            } else {
                if (TextUtils.isEmpty(s)) {
                    passwordConfirmClear.setVisibility(View.INVISIBLE);
                    MyAnimationUtils.fadeOutAnim(passwordConfirmClear, 100);
                } else {
                    // The fade-in plays only when the clear button was hidden, so it does not
                    // replay on every keystroke.
                    if (passwordConfirmClear.getVisibility() == View.INVISIBLE) {
                        MyAnimationUtils.fadeInAnim(passwordConfirmClear, 100);
                    }
                    passwordConfirmClear.setVisibility(View.VISIBLE);
                }
                btnCompleted.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Mirror of MyPsw2TextWatcher for the first password field. The enable check looks at the
     * confirm field's length, and the clear button is passwordClear.
     */
    private class MyPswTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s) && s.length() >= 6) {
                if (mEditPasswordConfirm.getText().toString().length() >= 6) {
                    btnCompleted.setEnabled(true);
                } else {
                    btnCompleted.setEnabled(false);
                }
            } else {
                if (TextUtils.isEmpty(s)) {
                    passwordClear.setVisibility(View.INVISIBLE);
                    MyAnimationUtils.fadeOutAnim(passwordClear, 100);
                } else {
                    if (passwordClear.getVisibility() == View.INVISIBLE) {
                        MyAnimationUtils.fadeInAnim(passwordClear, 100);
                    }
                    passwordClear.setVisibility(View.VISIBLE);
                }
                btnCompleted.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Watches the phone field. The clear button fades in the first time text appears and fades out
     * when the text is emptied. Reaching 11 characters slides the field and shows Next, and
     * leaving 11 while Next is visible hides Next and slides the field back.
     */
    private class MyPhoneTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                if (phoneClear.getVisibility() == View.GONE) {
                    MyAnimationUtils.fadeInAnim(phoneClear, 100);
                }
                phoneClear.setVisibility(View.VISIBLE);
                // This fires every time the length becomes 11, including after editing a full
                // number, and each time it starts a new slide from moveValue 100.
                if (s.length() == 11) {
                    movePhoneEditText();
                    MyAnimationUtils.fadeInAnim(btnNext1, 500);
                    btnNext1.setVisibility(View.VISIBLE);
                } else {
                    // Checking Next's visibility first means the reverse slide runs only after a
                    // forward one has shown the button.
                    if(btnNext1.getVisibility() == View.VISIBLE){
                        MyAnimationUtils.fadeOutAnim(btnNext1, 300);
                        resetPhoneEditText();
                        btnNext1.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                phoneClear.setVisibility(View.GONE);
                MyAnimationUtils.fadeOutAnim(phoneClear, 100);
                if(btnNext1.getVisibility() == View.VISIBLE){
                    MyAnimationUtils.fadeOutAnim(btnNext1, 300);
                    resetPhoneEditText();
                    btnNext1.setVisibility(View.INVISIBLE);
                }
            }
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The keyboard's Done action, or action id 0, on the password field submits the form just like
     * the Completed button. Returning false leaves the default editor handling in place.
     */
    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == 0) {
                checkInputAndforget();
            }
            return false;
        }
    }

    /**
     * Show-password toggle for the confirm field. Checked shows plain text and unchecked masks it.
     * Afterwards the caret is put back at the end of the text so typing continues after the last
     * character.
     */
    private class MyPasswordOnCheckedChangeListener2 implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mEditPasswordConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mEditPasswordConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            mEditPasswordConfirm.postInvalidate();
            Spannable spanText = mEditPasswordConfirm.getText();
            Selection.setSelection(spanText, spanText.length());
        }
    }

    /**
     * Same toggle as MyPasswordOnCheckedChangeListener2, applied to the first password field.
     */
    private class MyPasswordOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mEditPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mEditPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            mEditPassword.postInvalidate();
            Spannable spanText = mEditPassword.getText();
            Selection.setSelection(spanText, spanText.length());
        }
    }

    /**
     * Plays the shake animation resource on a view. The receiver uses it on the code boxes when a
     * code is rejected.
     */
    private void playAnim(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    /**
     * Shows a message through the project's MyToast helper, with this activity as the context.
     */
    private void showToast(String message) {
        MyToast.showToast(this, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK reply to request VERIFY_PHONE closes this screen. Any other result is
        // ignored.
        if (VERIFY_PHONE == requestCode && RESULT_OK == resultCode) {
            finish();
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and routed to back(), so it leaves the code or
        // password page one step at a time instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        mEditPhone = null;
        mEditPassword = null;
        mEditPasswordConfirm = null;
        // The receiver was registered in onCreate and is unregistered here, before
        // super.onDestroy().
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Turns the verification and account-update broadcasts into page changes. Both branches read
     * the "status" extra, which defaults to false when it is absent.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean status = intent.getBooleanExtra("status", false);
            if ("com.android.daojia.ACTION_VERIFY".equals(action)) {
                // ACTION_VERIFY answers the four-digit submission from MyVerifyCodeTextWatcher.
                mProgressDialog.dismiss();
                if (status) {
                    showToast("验证成功");
                    tvTitle.setText("重设密码");
                    mStep = OptionStep.COMPLETED;
                    MyAnimationUtils.translateAnim(verifyLayout, 0, -screenWidth, 0, 0);
                    MyAnimationUtils.translateAnim(setPswLayout, screenWidth, 0, 0, 0);
                    verifyLayout.setVisibility(View.GONE);
                    setPswLayout.setVisibility(View.VISIBLE);
                    mEditPassword.requestFocus(100);

                    // The id stored here is what checkInputAndforget needs before it will send the
                    // new password.
                    userId = intent.getStringExtra("id");
                    etCode1.setText("");
                    etCode2.setText("");
                    etCode3.setText("");
                    etCode4.setText("");
                    etCode1.requestFocus(100);
                    // Clearing the boxes above runs the watcher and counts each box down. The
                    // explicit 0 makes sure the counter starts from zero whatever it held before.
                    inputVerifyCodeNum = 0;

                } else {
                    // On rejection the digits are left in the boxes and the counter stays at 4, so
                    // changing any digit submits again.
                    playAnim(verifyCodeLayout);
                    String msg = intent.getStringExtra("msg");
                    MyToast.showToast(context, TextUtils.isEmpty(msg) ? "验证码不正确！" : msg);
                }

            } else if ("com.android.daojia.ACTION_USER_MODIFY_INFO".equals(action)) {
                // After the password change, logs in with the number from the phone page and the
                // new password as now typed. Success returns RESULT_OK to the caller and closes
                // the screen, and failure shows the message while staying on the password page.
                UserManager.getInstance(ForgetPasswordActivity.this).login(phoneNum,
                        mEditPassword.getText().toString().trim(), new UserManager.LoginListener() {
                            @Override
                            public void onSuccess(User user) {
                                mProgressDialog.dismiss();
                                ForgetPasswordActivity.this.setResult(RESULT_OK);
                                ForgetPasswordActivity.this.finish();
                            }

                            @Override
                            public void onFail(String message) {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(ForgetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

    /**
     * Returns the simple class name, "ForgetPasswordActivity", to the base activity.
     */
    @Override
    protected String currentActivityName() {
        return ForgetPasswordActivity.class.getSimpleName();
    }
}
