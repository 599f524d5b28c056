/*
 * Shows the signed-in user's income totals and lets them open the related detail, withdrawal and
 * payout-method screens. Each time the screen resumes, and when refresh is tapped, loadAccountInfo
 * fetches the account through UserManager. The success callback stores the parsed Account in a
 * field and fills the text views from it. The failure callback shows the error and reveals the
 * error view only when there is no network. The stored Account is later passed to the
 * payout-method screen.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.android.bean.Account;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class MyIncomeActivity extends MyBaseActivity {

    private TextView tvTodayIncome, noWithdrawal, okWithdrawal, cardTxt;
    /**
     * 无数据、无网络
     */
    private View noNetworkView;

    private MyProgressBarDialog pDialog;
    /**
     * Last account parsed by loadAccountInfo, or null before any load succeeds; it is passed as-is
     * to the payout-method screen.
     */
    private Account account;
    /**
     * 0 when neither a bank nor an Alipay account is set, 1 otherwise; set on each successful
     * load.
     */
    private int cardFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag already holds false when the base class's
        // onCreate runs.
        isModifyStutusbar = false;
        super.onCreate(savedInstanceState);
        // 设置沉浸式标题栏
        setStatusbarStatus(false, R.color.view_bg_blue);
        setContentView(R.layout.activity_my_income);
        tvTodayIncome = (TextView) findViewById(R.id.income_today_withdrawal);
        noWithdrawal = (TextView) findViewById(R.id.income_no_withdrawal);
        noWithdrawal.getPaint().setFakeBoldText(true);
        okWithdrawal = (TextView) findViewById(R.id.income_ok_withdrawal);
        noNetworkView = findViewById(R.id.income_layout_connection_error_bg);
        cardTxt = (TextView) findViewById(R.id.bank_card_txt);

        findViewById(R.id.income_btn_refresh).setOnClickListener(this);
        findViewById(R.id.income_balance_layout).setOnClickListener(this);
        findViewById(R.id.income_no_withdrawal_layout).setOnClickListener(this);
        findViewById(R.id.income_ok_withdrawal_layout).setOnClickListener(this);
        findViewById(R.id.income_water_layout).setOnClickListener(this);
        findViewById(R.id.bank_card_layout).setOnClickListener(this);
        findViewById(R.id.income_btn_info).setOnClickListener(this);
        pDialog = new MyProgressBarDialog(this);
    }

    @Override
    protected String currentActivityName() {
        return MyIncomeActivity.class.getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate makes the totals current again after returning
        // from the withdrawal or payout screens.
        loadAccountInfo();
    }
    public void loadAccountInfo(){
        pDialog.show();
        UserManager.getInstance(this).loadUserAccountInfo(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // If the response has no data object, no view changes, but the dialog is still
                // cancelled below.
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    account = new Gson().fromJson(data.toString(), Account.class);
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                    okWithdrawal.setText(decimalFormat.format(account.getTotalWithdraw()) + "元");
                    // The not-yet-withdrawn figure is balance + under review + pending; for
                    // example 10 + 5 + 2.5 shows "17.50元".
                    noWithdrawal.setText(decimalFormat.format(account.getTotalBalance() + account.getTotalReview() + account.getTotalPending()) + "元");
                    // A payout method counts as set when either the bank or the Alipay account is
                    // non-empty and not the literal text "null".
                    if ((TextUtils.isEmpty(account.getBankAccount()) || TextUtils.equals("null",account.getBankAccount()))&& (TextUtils.isEmpty(account.getAlipayAccount()) || TextUtils.equals("null",account.getAlipayAccount()))) {
                        cardTxt.setText("未设置");
                        cardFlag = 0;
                    } else {
                        cardTxt.setText("已设置");
                        cardFlag = 1;
                    }
                    // The headline total adds withdrawn to the three not-withdrawn parts,
                    // formatted with exactly two decimals.
                    String positionStr = decimalFormat.format(account.getTotalWithdraw() + account.getTotalBalance() + account.getTotalReview() + account.getTotalPending());
                    try {
                        SpannableString ssb = new SpannableString(String.valueOf(positionStr));
                        // The 35sp span runs from the last '.' to the end, so for "1234.50" only
                        // ".50" is resized. If the formatted text has no '.', lastIndexOf gives
                        // -1, setSpan throws, and the catch shows the plain string instead.
                        ssb.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(MyIncomeActivity.this, 35)), positionStr.lastIndexOf("."), positionStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvTodayIncome.setText(ssb, TextView.BufferType.SPANNABLE);
                    } catch (Exception e) {
                        tvTodayIncome.setText(positionStr);
                    }
                    noNetworkView.setVisibility(View.GONE);
                }
                if (pDialog != null) {
                    pDialog.cancel();
                }
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(MyIncomeActivity.this, msg);
                if (pDialog != null) {
                    pDialog.cancel();
                }
                // A failure with a working connection keeps the error view hidden, so only the
                // toast reports it.
                if (!CommonUtils.isNetWorkConnected(MyIncomeActivity.this)) {
                    noNetworkView.setVisibility(View.VISIBLE);
                } else {
                    noNetworkView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void myOnClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.income_btn_back:
                finish();
                break;
            case R.id.income_btn_refresh:
                loadAccountInfo();
                break;
            case R.id.income_water_layout:
                startActivity(new Intent(this, MyShopIncomeDetail.class));
                break;
            case R.id.income_ok_withdrawal_layout:
                startActivity(new Intent(this, MyShopOkWithdrawalDetails.class));
                break;
            case R.id.income_no_withdrawal_layout:
                startActivity(new Intent(this, MyWithdrawalActivity.class));
                break;
            case R.id.income_balance_layout:
                startActivity(new Intent(this, MyWithdrawalActivity.class));
                break;
            case R.id.bank_card_layout:
                    intent = new Intent(this, WithdrawalWayActivity.class);
                    intent.putExtra("account", account);
                    startActivity(intent);
                break;
            case R.id.income_btn_info:
                intent = new Intent(this, BannerWebviewActivity.class);
                intent.putExtra("url", "http://www.service-site.example/agreement/help_income.html");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
