/*
 * Download callback for a GuestOrderActivity's order-cancel request: on success it shows a "order
 * cancelled" toast and reloads the order info, and on failure it shows the error text.
 */
package com.android.activity;

import com.android.control.tool.MyDownloadListener;
import com.android.view.MyToast;

import org.json.JSONObject;

class GuestOrderActivity$9 extends MyDownloadListener {
    final GuestOrderActivity activity;

    GuestOrderActivity$9(GuestOrderActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(JSONObject object) {
        MyToast.showToast(this.activity, "订单已取消");
        this.activity.loadOrderInfo();
    }

    /**
     * The progress dialog is closed only here; the success path leaves it alone and goes straight
     * to reloading.
     */
    public void onFail(String error) {
        MyToast.showToast(this.activity, error);
        if (this.activity.mProgressDialog != null) {
            this.activity.mProgressDialog.cancel();
        }

    }
}
