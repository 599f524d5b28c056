/*
 * Redeems a typed VIP or gift code through UserManager.findUserConversion. Blank input, after
 * trimming, only shows a toast and sends nothing. While the request runs the progress dialog is
 * shown, and both callbacks close it. On success, a second later, the splash is opened and a
 * change-activity broadcast is sent. On failure the server message is shown in a dialog, except
 * one case that is replaced by a daily-limit message.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import org.json.JSONObject;

/**
 * VIP码 兑换页面
 */
public class ExchangeVIPActivity extends MyBaseActivity {
    private EditText etInput;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.exchange_back:
                finish();
                break;
            case R.id.exchange_btn_submit:
                String coupon = etInput.getText().toString().trim();
                if (TextUtils.isEmpty(coupon)) {
                    MyToast.showToast(this, "请输入VIP卡兑换码、礼包兑换码");
                    return;
                }
                requestCouponForConversion(coupon);
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return ExchangeVIPActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_vip);

        findViewById(R.id.exchange_back).setOnClickListener(this);
        findViewById(R.id.exchange_btn_submit).setOnClickListener(this);
        etInput = (EditText) findViewById(R.id.exchange_et_input);
        mProgressDialog = new MyProgressBarDialog(this);
        // Focus is requested 500 ms after creation rather than immediately.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() { // 延迟500毫秒，弹出焦点
                etInput.requestFocus();
            }
        }, 500);
    }

    /**
     * 用户兑换用户兑换码
     */
    private void requestCouponForConversion(final String coupon) {
        mProgressDialog.show();
        UserManager.getInstance(this).findUserConversion(coupon, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject result) {
                MyToast.showToast(ExchangeVIPActivity.this, "兑换成功");
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // One second after success, the splash is opened and the change-activity broadcast
                // carries changeActivityId 4; this screen itself is not finished here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSplash();
                        Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                        intent.putExtra("changeActivityId", 4);
                        sendBroadcast(intent);
                    }
                }, 1000);
            }

            @Override
            public void onFail(String result) {
                // A failure message containing this text is replaced by a fixed notice that
                // today's redemption limit was exceeded; all others are shown as received.
                if (result.contains("服务器更新")) {
                    MyToast.showDialog(ExchangeVIPActivity.this, "您今天兑换次数超出限制啦，隔天再来吧");
                } else {
                    MyToast.showDialog(ExchangeVIPActivity.this, result);
                }

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

}
