/*
 * Shows the screen after an order operation completes, offering either a first-order coupon card
 * or a share panel, plus buttons to return home or view the order. onCreate reads the order id,
 * sizes the coupon card and calls loadOrderCoupon, whose request outcome goes to showCouponView.
 * That method stores the coupon as the card's tag, and a tap on the card hands it to useCoupon.
 * useCoupon picks a destination screen from the coupon's fields, or from a follow-up service
 * query. Screens opened with request code 100 lead back to onActivityResult, which opens the
 * splash screen and broadcasts a tab change.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.application.DaowayApplication;
import com.android.bean.Coupon;
import com.android.bean.Service1;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.umeng.socialize.UMShareAPI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handling is routed through myOnClick, which the base activity calls for the views
 * registered here with setOnClickListener(this).
 */
public class OperationCompleteActivity extends MyBaseActivity {
    public static final String TAG_ORDER_INFO = "orderInfo";
    /**
     * Read from the "myOrderId" extra or saved state; it is used in the coupon query and passed to
     * the order screen.
     */
    private String orderId;
    private MyProgressBarDialog mProgressDialog;
    private View couponOpenLayout;
    private TextView tvCouponBill;
    private TextView tvCouponTitle;
    private TextView tvCouponDesc;
    private View shareLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_complete);
        // A restored instance takes the id saved in onSaveInstanceState instead of the launching
        // intent's extra.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("myOrderId");
        } else {
            orderId = getIntent().getStringExtra("myOrderId");
        }
        findViewById(R.id.operation_complete_img_back).setOnClickListener(this);
        findViewById(R.id.operation_complete_btn_main).setOnClickListener(this);
        findViewById(R.id.operation_complete_btn_order).setOnClickListener(this);
        findViewById(R.id.operation_complete_btn_share).setOnClickListener(this);

        // Keeps the coupon card at a 25:13 width-to-height ratio; for example, a 1080 px wide
        // screen gives 1080 / 25 * 13 = 561.6, truncated to 561 px.
        int imgHeight = (int) (Util.getScreenWidth(this) / 25.0F * 13.0F);
        couponOpenLayout = findViewById(R.id.operation_complete_coupon_open_layout);
        // The layout params are changed in onCreate, before the first layout pass, so the new
        // height applies without a requestLayout call.
        couponOpenLayout.getLayoutParams().height = imgHeight;
        couponOpenLayout.setOnClickListener(this);
        tvCouponBill = (TextView) findViewById(R.id.operation_complete_coupon_tv_bill);
        tvCouponTitle = (TextView) findViewById(R.id.operation_complete_coupon_tv_title);
        tvCouponDesc = (TextView) findViewById(R.id.operation_complete_coupon_tv_desc);
        shareLayout = findViewById(R.id.operation_complete_share_layout);

        mProgressDialog = new MyProgressBarDialog(this);
        LinearLayout layout_top = findViewById(R.id.layout_top_content);
        layout_top.setVisibility(View.VISIBLE);
        // Runs once per creation, so the coupon card reflects the server state only at the time
        // the screen opens.
        loadOrderCoupon();
    }

    /**
     * Without a logged-in user or an order id, it falls straight to the share panel and makes no
     * request. Otherwise it shows the progress dialog and asks the server for the coupons tied to
     * this order. Both success and failure dismiss the dialog and call showCouponView, so one of
     * the two panels always becomes visible.
     */
    private void loadOrderCoupon() {
        User user = UserManager.getInstance(this).getUser();
        if (user == null || TextUtils.isEmpty(orderId)) {
            showCouponView(null);
        } else {//加载优惠券信息
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            // The user id goes in the path and the order id goes in the query string; neither is
            // URL-encoded here.
            String url = DaowayApplication.BASE_URL + "/daoway/rest/coupon/" + user.getUserId() + "/order_first_coupons?orderId=" + orderId;
            DownloadTask task = new DownloadTask();
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "loadOrderCoupon";
            task.mId = "loadOrderCoupon";
            task.cookieStatus = 2;
            DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    JSONArray data = jsonObject.optJSONArray("data");
                    Coupon coupon = null;
                    // Only the first coupon in the "data" array is shown, and a missing or empty
                    // array leaves coupon null, which selects the share panel.
                    if (data != null && data.length() > 0) {
                        Gson gson = new Gson();
                        coupon = gson.fromJson(data.optJSONObject(0).toString(), Coupon.class);
                    }
                    showCouponView(coupon);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }

                @Override
                public void onFail(String exception) {
                    // On failure the share panel is shown and the error text is toasted.
                    showCouponView(null);
                    MyToast.showToast(OperationCompleteActivity.this, exception);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * The coupon card and the share panel are mutually exclusive, and a null coupon selects the
     * share panel. For a non-null coupon, the coupon is stored as the card's tag, which myOnClick
     * later reads to decide where a tap leads.
     */
    private void showCouponView(Coupon coupon) {
        if (coupon != null) {
            couponOpenLayout.setTag(coupon);
            shareLayout.setVisibility(View.GONE);
            couponOpenLayout.setVisibility(View.VISIBLE);
            // The pattern drops a zero fraction and keeps up to two decimals, so 20.0 shows as
            // "20" and 9.5 shows as "9.5".
            tvCouponBill.setText(new DecimalFormat("####0.##").format(coupon.getBill()));
            tvCouponTitle.setText(coupon.getName());
            //计算有效期天数
            long time = coupon.getEndTime() - System.currentTimeMillis();
            // Rounds the remaining milliseconds to whole days; 36 hours left is 1.5 days and
            // rounds to 2. A coupon expiring in 9 hours gives 0.375, which rounds to 0. An already
            // expired coupon can give 0 or a negative number.
            int day = Math.round(time / 1000f / 60f / 60f / 24f);
            tvCouponDesc.setText(String.format(Locale.CHINA, "有效期%d天，请尽快使用", day));
        } else {
            shareLayout.setVisibility(View.VISIBLE);
            couponOpenLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.operation_complete_img_back:
                // The back icon opens MainActivity and closes this screen, unlike the hardware
                // back key, which goes through myFinish.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.operation_complete_btn_main:
                // This screen is not finished here; the splash screen and the change-activity
                // broadcast with id 0 handle the navigation.
                openSplash();
                Intent changeIntent = new Intent("com.android.daojia.broadcast.change_activity");
                changeIntent.putExtra("changeActivityId", 0);
                sendBroadcast(changeIntent);
                break;
            case R.id.operation_complete_btn_order:
                Intent intentOrder = new Intent();
                intentOrder.setClass(this, GuestOrderActivity.class);
                intentOrder.putExtra("myOrderId", orderId);
                // Request code 100 makes onActivityResult open the splash screen and broadcast id
                // 3 when the order screen returns.
                startActivityForResult(intentOrder, 100);
                break;
            case R.id.operation_complete_btn_share:
                startActivity(new Intent(this, MyGeneralizeActivity.class));
                Intent intentShare = new Intent();
                intentShare.putExtra("changeActivityId", 0);
                // Result 200 with changeActivityId 0 is the same result myFinish returns.
                setResult(200, intentShare);
                finish();
                break;
            case R.id.operation_complete_coupon_open_layout:
                // The tag is set only when showCouponView received a coupon, so a card without one
                // ignores the tap.
                if (v.getTag() == null) return;
                Coupon coupon = (Coupon) v.getTag();
                useCoupon(coupon);
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return OperationCompleteActivity.class.getSimpleName();
    }

    /**
     * A market coupon leads to the supermarket screen, or, when no supermarket id is known, to a
     * broadcast with id 1, and then this screen finishes. Other coupons are tried in order: a
     * usable price id opens the price detail screen, and exactly one listed service opens that
     * service. Otherwise a server query decides. Each screen opened here uses request code 100, so
     * its return goes through onActivityResult.
     */
    private void useCoupon(Coupon coupon) {
        if (coupon.getIsMarket() == 1) {
            if (CommunityManager.getInstance(this).getSupermarketInfo().getId() == null) {
                Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                intent.putExtra("changeActivityId", 1);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(this, SupermarketGoodsActivity.class);
                startActivity(intent);
            }
            myFinish();
        } else {
            String priceId = coupon.getPriceId();
            // The literal string "null" is rejected along with empty values, because it can arrive
            // in place of a missing id.
            if (!TextUtils.isEmpty(priceId) && !"null".equals(priceId)) {
                Intent intent = new Intent();
                intent.setClass(this, ServicePriceDetailsActivity.class);
                intent.putExtra("id", priceId);
                startActivityForResult(intent, 100);
            } else {
                ArrayList<Coupon.ItemEntry> services = coupon.getServices();
                if (services != null && services.size() == 1) {
                    Intent intent = new Intent();
                    intent.setClass(this, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", services.get(0).getId());
                    startActivityForResult(intent, 100);
                } else {
                    final String couponId = coupon.getId();
                    mProgressDialog.show();
                    // Asks the server for the services this coupon applies to, passing 0 and 5
                    // along with the coupon id.
                    ServiceManager.getInstance(this).loadServicesForCoupon(0, 5, couponId, new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            ArrayList<Service1> list = new ArrayList<>();
                            if (jsonArray != null) {
                                Gson gson = new Gson();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Service1 service = gson.fromJson(jsonArray.optJSONObject(i).toString(), Service1.class);
                                    list.add(service);
                                }
                            }
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                            }
                            // Exactly one returned service opens its details directly; zero or
                            // several open the shop screen filtered by the coupon id.
                            if (list.size() == 1) {
                                Intent intent = new Intent();
                                intent.setClass(OperationCompleteActivity.this, ServiceDetailsActivity.class);
                                intent.putExtra("service_id", list.get(0).getId());
                                startActivityForResult(intent, 100);
                            } else {
                                Intent intent = new Intent(OperationCompleteActivity.this, BessemShopActivity.class);
                                intent.putExtra("couponId", couponId);
                                startActivityForResult(intent, 100);
                            }
                        }

                        @Override
                        public void onFail(String exception) {
                            MyToast.showToast(OperationCompleteActivity.this, exception);
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            myFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns result 200 with changeActivityId 0 to the caller before closing, for both the back
     * key and the market-coupon path.
     */
    private void myFinish() {
        Intent intent = new Intent();
        intent.putExtra("changeActivityId", 0);
        setResult(200, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //分享结果处理
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Any return from a screen started with code 100 triggers this, whatever its result code.
        if (requestCode == 100) {
            openSplash();
            Intent changeIntent = new Intent("com.android.daojia.broadcast.change_activity");
            changeIntent.putExtra("changeActivityId", 3);
            sendBroadcast(changeIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The order id is stored as a Serializable String, which onCreate reads back with
        // getString.
        outState.putSerializable("myOrderId", orderId);
        super.onSaveInstanceState(outState);
    }
}
