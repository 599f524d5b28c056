/*
 * Collects a refund amount and reason for one order, checks them, and sends a cancel-order request
 * through OrderManager. onCreate reads the order id, the refund ceiling bill and a time in
 * milliseconds from the launching intent, then pre-fills the amount. Clicks routed through
 * myOnClick lead to the private submit(), which validates the input and then prepares one of three
 * confirmation dialogs, chosen by the compensation toggle and by how close time is. Each dialog's
 * confirm button calls submit(double, String), which posts the request and, on success, sets
 * result code 200 and finishes after a one-second delay.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.control.order.OrderManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyMoneyTextWatcher;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 申请退款界面
 */
public class OrderRefundActivity extends MyBaseActivity {
    private String   mOrderId;                          // 订单ID
    private double   bill;                              // 最大可以申请退款的价格
    /**
     * Milliseconds compared against System.currentTimeMillis() in submit(); it is 0 when the extra
     * is absent, and 0 never falls inside the two-hour window.
     */
    private long     time;
    private EditText et_money;                          // 输入要退款的金额
    private EditText et_reason;                         // 输入退款理由
    private ImageButton checkBox;                       // 赔偿checkBox
    private DecimalFormat df;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_refund);

        mOrderId = getIntent().getStringExtra("mOrderId");
        bill = getIntent().getDoubleExtra("bill", 0);
        time = getIntent().getLongExtra("time", 0);

        et_money = (EditText) findViewById(R.id.order_refund_et_money);
        et_reason = (EditText) findViewById(R.id.order_refund_et_reason);
        df = Util.getDecimalFormat();
        et_money.setHint(String.format("请输入退款金额，最多¥%s", df.format(bill)));
        if (bill > 0) {
            // Pre-fills the full refundable amount; with bill at its default of 0 the field stays
            // empty and only the hint shows.
            et_money.setText(df.format(bill));
        }
        findViewById(R.id.order_refund_p_layout).setVisibility(View.VISIBLE);
        checkBox = (ImageButton) findViewById(R.id.order_refund_checkbox);
        checkBox.setOnClickListener(this);
        TextView tv_pfgz = (TextView) findViewById(R.id.order_refund_tv_pfgz);
        tv_pfgz.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_pfgz.getPaint().setAntiAlias(true);
        tv_pfgz.setOnClickListener(this);
        findViewById(R.id.order_refund_back).setOnClickListener(this);
        findViewById(R.id.order_refund_btn_submit).setOnClickListener(this);

        mProgressDialog = new MyProgressBarDialog(this);
        // Registered after the pre-fill, so the watcher only sees later edits and not the initial
        // text.
        et_money.addTextChangedListener(new MyMoneyTextWatcher(this, et_money));
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.order_refund_back:
                finish();
                break;
            case R.id.order_refund_btn_submit:
                submit();
                break;
            case R.id.order_refund_checkbox:
                // The selected state is the toggle itself; submit() reads it both to pick the
                // dialog and as the compensation flag sent with the request.
                checkBox.setSelected(!checkBox.isSelected());
                break;
            case R.id.order_refund_tv_pfgz:
                Intent i = new Intent(this, BannerWebviewActivity.class);
                i.putExtra("url", "http://www.shop.example/h5/xuzhi.html");
                startActivity(i);
                break;
        }
    }

    private void submit() {
        String str_money = et_money.getText().toString().trim();
        if (TextUtils.isEmpty(str_money)) {
            MyToast.showDialog(this, "请输入退款金额");
            return;
        }
        double money;
        try {
            // Parses, then rounds half-up to two decimals, so "3.456" becomes 3.46; text that is
            // not a number, or "NaN", which the BigDecimal constructor rejects, lands in the
            // catch.
            money = Double.parseDouble(str_money);
            BigDecimal b = new BigDecimal(money);
            money = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException ex) {
            MyToast.showDialog(this, "输入的金额不正确");
            return;
        }
        // Anything that rounds to 0.00 or below, such as 0.004 or a negative amount, is refused.
        if (money < 0.009) {
            MyToast.showDialog(this, "金额最小0.01");
            return;
        }
        // A negative difference means the amount exceeds the ceiling, e.g. bill 50 and money 60.
        double sub = ArithTool.sub(bill, money);
        if (sub < 0) {
            MyToast.showDialog(this, String.format("金额不能大于%s", df.format(bill)));
            return;
        }
        final String reason = et_reason.getText().toString().trim();
        if (TextUtils.isEmpty(reason)) {
            MyToast.showDialog(this, "请输入退款理由");
            return;
        }
        // The three branches differ only in dialog text; each confirm button dismisses its dialog
        // and passes the validated amount and reason to the public submit.
        if (checkBox.isSelected()) {
            final MyAlertDialog dialog = new MyAlertDialog(this);
            dialog.setTitle("确定申请退款及赔付？");
            dialog.setMessage("您的退款申请要求商家在退款的同时额外向您赔付30元爽约金，如果商家没有爽约，可能会驳回您的退款申请。您确定要申请退款并要求爽约赔付吗？");
            dialog.setNegativeButton("我再想想", null);
            final double final_money = money;
            dialog.setPositiveButton("确定提交", view -> {
                dialog.dismiss();
                submit(final_money, reason);
            });
        } else {
            // This local time shadows the field and holds the remaining milliseconds. An
            // appointment 90 minutes ahead gives 5,400,000, which is inside the window of 0 to
            // 7,200,000; a past or missing time goes to the general dialog.
            long time = this.time - System.currentTimeMillis();
            if (time > 0 && time < 2 * 60 * 60 * 1000) {
                final double final_money = money;
                // 离预约时间小于2小时，如果由于商家在此时退单，可能会收取空单费，就会增加此文案
                final MyAlertDialog dialog = new MyAlertDialog(this);
                dialog.setTitle("确定要申请退款吗？");
                dialog.setMessage("该订单商家已接单并安排服务人员，且现在离预约时间不足2小时，退款时商家可能会扣取空单费。如需修改订单信息，可尝试直接联系商家修改。确定要申请退款吗？");
                dialog.setNegativeButton("我再想想", null);
                dialog.setPositiveButton("确定提交",  view -> {
                        dialog.dismiss();
                        submit(final_money, reason);
                        });
                } else {
                final double final_money = money;
                final MyAlertDialog dialog = new MyAlertDialog(this);
                dialog.setTitle("确定要申请退款吗？");
                dialog.setMessage("该订单商家已接单并安排服务人员，需要由商家同意后才能退款。如需修改订单信息，可尝试直接联系商家修改。确定要申请退款吗？");
                dialog.setNegativeButton("我再想想", null);
                dialog.setPositiveButton("确定提交",  view -> {
                        dialog.dismiss();
                        submit(final_money, reason);
                    });
            }
        }
    }

    public void submit(double money, String reason) {
        // The progress dialog is cancelled in the success and failure callbacks. The compensation
        // flag is read here, when the user confirms, not when the dialog was built.
        mProgressDialog.show();
        OrderManager.getInstance(this).requestCancelOrder(mOrderId, reason, money,  checkBox.isSelected(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // Skips all UI work when the activity is already closing.
                if (isFinishing()) {
                    return;
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(OrderRefundActivity.this, "已提交");
                // Result code 200 is what the caller receives on success; finish() runs one second
                // later, so the toast appears while the screen is still open.
                setResult(200);
                new Handler().postDelayed(() -> finish(), 1000);
            }

            @Override
            public void onFail(String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The error text from the listener is shown as is, and the screen stays open for
                // another attempt.
                MyToast.showDialog(OrderRefundActivity.this, error);
            }
        });
    }

    @Override
    protected String currentActivityName() {
        return OrderRefundActivity.class.getSimpleName();
    }
}
