/*
 * Runs one Alipay payment per construction: the blocking payV2 call goes to a new background
 * thread, and its result map is handled on the main thread through a Handler on the main Looper.
 * Success either asks the server about the order or broadcasts a wallet recharge; any other status
 * shows a toast and broadcasts the dialog-cancel action.
 */
package com.android.alipay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.android.activity.SelectBuyPaymentActivity;
import com.android.bean.ALIPrepay;
import com.android.control.order.OrderManager;
import com.android.view.MyToast;

import java.util.Map;

/**
 * Pays an ALIPrepay with the Alipay SDK as soon as it is made. When Alipay reports success (9000)
 * an order is checked with the server (OrderManager.LoadALIResult) and a wallet recharge (empty
 * orderId) is announced with ACTION_ODRDER_PAYMENT, payment 2; otherwise the payment screen's
 * progress dialog is closed.
 */
public class MyAlipay {

    public MyAlipay(final Context context, final ALIPrepay prepay, final String orderId) {
        final Context app = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A null prepay sends an empty order string instead of throwing here.
            final Map<String, String> result = new PayTask(context).payV2(prepay == null ? "" : prepay.getOrderInfo(), true);
            handler.post(() -> {
                String status = result.get("resultStatus");
                // A missing resultStatus fails this comparison and takes the failure branch.
                if ("9000".equals(status)) {
                    if (TextUtils.isEmpty(orderId)) {
                        Intent intent = new Intent("com.android.daojia.ACTION_ODRDER_PAYMENT");
                        intent.putExtra("payment", 2);
                        app.sendBroadcast(intent);
                    } else {
                        OrderManager.getInstance(app).LoadALIResult(orderId, orderId);
                    }
                } else {
                    // Status 6001 is reported as cancelled; every other non-success status as a
                    // failure.
                    MyToast.showToast(app, "6001".equals(status) ? "已取消" : "支付失败");
                    app.sendBroadcast(new Intent(SelectBuyPaymentActivity.DIALOG_CANCEL));
                }
            });
        }).start();
    }
}
