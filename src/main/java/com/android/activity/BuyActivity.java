/*
 * Builds the order form for one service. It reads the service, optional item, time, technician and
 * repeat-order data from the launching Intent, and starts the address from the community default
 * or from the repeated order. It then fetches the service to decide which priced items go into the
 * order. Each result from the address, time or coupon picker ends in loadExtraFee, which redraws
 * the total and asks the server for a dynamic extra fee. Submitting checks items, address and
 * time, posts the order, takes ordered items out of the cart (except on a repeat order), and opens
 * either payment or a booking-finished screen.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bean.Address;
import com.android.bean.AgainOrder;
import com.android.bean.CartPrice;
import com.android.bean.Coupon;
import com.android.bean.ExtraFee;
import com.android.bean.Price;
import com.android.bean.Promotion;
import com.android.bean.Service1;
import com.android.bean.Technician;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 下单页：服务地址、时间（及技师）、优惠券、备注，提交后去支付或显示预约成功
 */
public class BuyActivity extends MyBaseActivity {
    /**
     * Request codes that onActivityResult uses to tell which picker answered.
     */
    private static final int REQUEST_ADDRESS = 1, REQUEST_TIME = 2, REQUEST_COUPON = 3;

    /**
     * After the time picker, appointTime is reformatted as "yyyy-MM-dd HH:mm:00.000". dwid and
     * technicianId both come from the chosen Technician: dwid goes to the time picker and to
     * submit, technicianId to the extra-fee request and to submit. couponId stays null until a
     * coupon is picked.
     */
    private String serviceId, priceId, appointTime, dwid, technicianId, techName, requirementId, couponId;
    /**
     * Both start at 0 and feed refreshTotal: extraFee is added and couponBill is subtracted.
     * extraFee goes back to 0 whenever the fee response carries no data.
     */
    private double couponBill, extraFee;
    /**
     * When non-null, the order repeats an earlier one. It replaces serviceId, the address fields
     * and the item list, and the cart is left alone on submit.
     */
    private AgainOrder againOrder;
    /**
     * Null until loadService succeeds. Until then, the time, coupon, items and submit clicks do
     * nothing.
     */
    private Service1 mService;
    /**
     * Cleared and refilled on each load. It is the single source for the totals, the coupon's item
     * ids, the technician query and the submitted order.
     */
    private final ArrayList<Price> prices = new ArrayList<>(); // 本单的项目
    /**
     * The address picker replaces this whole object. Until then it is the community default,
     * possibly overwritten by the repeated order.
     */
    private Address mAddress;

    private TextView tvContact, tvAddress, tvTime, tvTitle, tvCoupon, tvFixFee, tvExtraFee, tvTotal;
    private LinearLayout itemsLayout;
    private EditText etNote;
    private MyProgressBarDialog mProgressDialog;
    private DecimalFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        // A null priceId means every checked cart item of the service is used; a non-null one
        // limits the order to that single item.
        Intent intent = getIntent();
        serviceId = intent.getStringExtra("service_id");
        priceId = intent.getStringExtra("priceId");
        appointTime = intent.getStringExtra("appointTime");
        dwid = intent.getStringExtra("techId");
        technicianId = intent.getStringExtra("technicianId");
        techName = intent.getStringExtra("techName");
        requirementId = intent.getStringExtra("requirementId");
        againOrder = (AgainOrder) intent.getSerializableExtra("again_order");

        tvContact = (TextView) findViewById(R.id.buy_tv_contact);
        tvAddress = (TextView) findViewById(R.id.buy_tv_address);
        tvTime = (TextView) findViewById(R.id.buy_tv_time);
        tvTitle = (TextView) findViewById(R.id.buy_tv_service_title);
        tvCoupon = (TextView) findViewById(R.id.buy_tv_coupon);
        tvFixFee = (TextView) findViewById(R.id.buy_tv_fix_fee);
        tvExtraFee = (TextView) findViewById(R.id.buy_tv_extra_fee);
        tvTotal = (TextView) findViewById(R.id.buy_tv_total);
        itemsLayout = (LinearLayout) findViewById(R.id.buy_layout_items);
        etNote = (EditText) findViewById(R.id.buy_et_note);
        findViewById(R.id.buy_btn_back).setOnClickListener(this);
        findViewById(R.id.buy_layout_address).setOnClickListener(this);
        findViewById(R.id.buy_layout_time).setOnClickListener(this);
        findViewById(R.id.buy_layout_coupon).setOnClickListener(this);
        itemsLayout.setOnClickListener(this);
        findViewById(R.id.buy_btn_submit).setOnClickListener(this);
        mProgressDialog = new MyProgressBarDialog(this);
        df = Util.getDecimalFormat();

        // 默认地址：当前小区与用户联系方式；再来一单时用原订单的地址
        mAddress = CommunityManager.getInstance(this).getDefaultAddress();
        // serviceId is overridden before loadService, so the fetch targets the repeated order's
        // service. Only location fields are overwritten, so contact person and phone still come
        // from the default address.
        if (againOrder != null) {
            serviceId = againOrder.getServiceId();
            mAddress.setCity(againOrder.getCity());
            mAddress.setName(againOrder.getStreet());
            mAddress.setDoorNum(againOrder.getHouse());
            mAddress.setArea(againOrder.getCommunityArea());
            mAddress.setCommunityId(againOrder.getCommunityId());
            mAddress.setAddr(againOrder.getCommunityAddr());
            mAddress.setLat(againOrder.getLat());
            mAddress.setLot(againOrder.getLng());
        }
        // Address and time show at once from local data. loadService is asynchronous and later
        // triggers the first extra-fee request.
        showAddress();
        showTime();
        loadService();
    }

    @Override
    protected String currentActivityName() {
        return BuyActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.buy_btn_back:
                finish();
                break;
            case R.id.buy_layout_address:
                // The picker's answer arrives in onActivityResult under REQUEST_ADDRESS as the
                // "address" extra.
                startActivityForResult(new Intent(this, SelectDstLocationActivity.class), REQUEST_ADDRESS);
                break;
            case R.id.buy_layout_time:
                // The time picker needs the loaded service's technician flag, title and tips, so
                // it waits for mService.
                if (mService == null) return;
                Intent time = new Intent(this, SelectBuyTimeActivity.class);
                time.putExtra("service_id", serviceId);
                // Query fragment built from the current address and the first item; see
                // getTechnicianRequestData.
                time.putExtra("technician_request_data", getTechnicianRequestData());
                time.putExtra("technician_id", dwid);
                time.putExtra("isCanChooseTechnician", mService.isCanChooseTechnician());
                time.putExtra("appointTime", appointTime);
                time.putExtra("serviceName", mService.getTitle());
                time.putExtra("appointmentTips", mService.getAppointmentTips());
                startActivityForResult(time, REQUEST_TIME);
                break;
            case R.id.buy_layout_coupon:
                // A coupon needs both the loaded service and a logged-in user.
                if (mService == null || !checkIsLogin()) return;
                StringBuilder ids = new StringBuilder();
                // Joins item ids with commas; the first id gets no comma because the builder is
                // still empty. For ids a, b, c this gives "a,b,c".
                for (Price p : prices) ids.append(ids.length() == 0 ? "" : ",").append(p.getId());
                Intent coupon = new Intent(this, MyCouponsActivity.class);
                coupon.putExtra("fromActivity", "SelectBuyPaymentActivity");
                coupon.putExtra("serviceId", serviceId);
                coupon.putExtra("priceIds", ids.toString());
                // The coupon picker gets the plain item sum, before any promotion, visit fee or
                // extra fee.
                coupon.putExtra("money", getItemsTotal());
                startActivityForResult(coupon, REQUEST_COUPON);
                break;
            case R.id.buy_layout_items:
                if (mService == null) return;
                Intent details = new Intent(this, BuyDetailsActivity.class);
                // The service passed here carries only the ordered items, because loadService
                // replaced its price list.
                details.putExtra("mService", mService);
                startActivity(details);
                break;
            case R.id.buy_btn_submit:
                submitOrder();
                break;
        }
    }

    /**
     * 服务信息；项目为再来一单的项目，或购物车中此服务已勾选的项目（从项目页进入时只取该项目）
     */
    private void loadService() {
        mProgressDialog.show();
        ServiceManager.getInstance(this).loadServiceInfo(serviceId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                mProgressDialog.cancel();
                // Parses the "data" object of the response into the service.
                mService = new Gson().fromJson(json.optJSONObject("data").toString(), Service1.class);
                // Cleared first so a second load cannot duplicate items.
                prices.clear();
                if (againOrder != null) {
                    // A repeat order takes its items as stored, with no cart filtering.
                    prices.addAll(againOrder.getPrices());
                } else {
                    CartManager cm = CartManager.getInstance(BuyActivity.this);
                    for (Price p : mService.getPrices()) {
                        // With a priceId, every other item is skipped, and the kept one is forced
                        // to checked (178) whatever the cart says.
                        if (priceId != null && !TextUtils.equals(priceId, p.getId())) continue;
                        // Cart state is applied before the SKU override and the checked/quantity
                        // filter below.
                        cm.syncPricesBuyCount(p);
                        if (priceId != null) p.setChecked(true);
                        // A SKU chosen in the cart replaces the item's name, unit price and unit.
                        // Every later total therefore uses the SKU price.
                        CartPrice sku = cm.getPriceSku(p.getId());
                        if (sku != null) {
                            p.setSkuName(sku.getSkuName());
                            p.setPrice(sku.getSkuPrice());
                            p.setSkuUnit(sku.getSkuUnit());
                        }
                        // An item is kept only if it is checked and has quantity above 0. Prices
                        // can end up empty, which submitOrder refuses.
                        if (p.isChecked() && p.getQuantity() > 0) prices.add(p);
                    }
                }
                // A copy is handed over, so later clears of prices do not change what
                // BuyDetailsActivity shows.
                mService.setPrices(new ArrayList<>(prices));
                tvTitle.setText(mService.getTitle());
                itemsLayout.removeAllViews();
                for (Price p : prices) {
                    TextView row = new TextView(BuyActivity.this);
                    row.setPadding(0, 10, 0, 0);
                    // One row per item: name, SKU in parentheses if any, quantity, and subtotal
                    // formatted by df. For example, name N, SKU S, quantity 3 and price 50 give
                    // "N(S)  ×3   ¥150" in df's pattern.
                    row.setText(String.format("%s%s  ×%d   ¥%s", p.getName(), TextUtils.isEmpty(p.getSkuName()) ? "" : "(" + p.getSkuName() + ")",
                            p.getQuantity(), df.format(p.getPrice() * p.getQuantity())));
                    itemsLayout.addView(row);
                }
                double fixFee = getFixFee();
                // The visit-fee line is hidden when the fee is 0.
                tvFixFee.setVisibility(fixFee > 0 ? View.VISIBLE : View.GONE);
                tvFixFee.setText(String.format("上门费：¥%s", df.format(fixFee)));
                // The extra-fee request runs only now, because it sends the final item list and
                // visit fee.
                loadExtraFee();
            }

            @Override
            public void onFail(String msg) {
                mProgressDialog.cancel();
                MyToast.showToast(BuyActivity.this, msg);
                // Nothing on this form works without the service, so failure closes the screen.
                finish();
            }
        });
    }

    private double getItemsTotal() {
        double total = 0;
        // Unit price times quantity, summed; 0 for an empty list.
        for (Price p : prices) total += p.getPrice() * p.getQuantity();
        return total;
    }

    /**
     * 上门费：未满免上门费金额时收取
     */
    private double getFixFee() {
        // For example, with free 100 and fee 20: items 80 give 20 and items 100 give 0. With free
        // at 0 or below, the fee is always charged.
        double free = mService.getNoFixFeePrice();
        return free > 0 && getItemsTotal() >= free ? 0 : mService.getFixFee();
    }

    /**
     * 店铺满减，同购物车的算法：达到的最高整单满减档，店铺无整单满减时为首单立减；单品满减更多时取单品满减
     */
    private double getReduce() {
        Promotion promotion = mService.getPromotion();
        if (promotion == null) return 0;
        // Only the best single reduction counts; reductions are never added together. With
        // whole-order tiers 100→10 and 200→30, items 250 give 30 and items 150 give 10.
        double items = getItemsTotal(), reduce = 0;
        boolean hasTiers = false;
        // The null check sits in the loop condition, so a promotion without a tier list skips the
        // loop.
        for (int i = 0; promotion.getTotal_reduce() != null && i < promotion.getTotal_reduce().size(); i++) {
            Promotion.TotalReduceEntity entity = promotion.getTotal_reduce().get(i);
            if (TextUtils.isEmpty(entity.getPriceId())) {
                hasTiers = true;
                if (entity.getTotal() <= items) reduce = Math.max(reduce, entity.getReduce());
            } else {
                for (Price p : prices) {
                    // A tier tied to one item counts only when that item's subtotal is strictly
                    // above its threshold. Whole-order tiers use "at least" (239).
                    if (TextUtils.equals(p.getId(), entity.getPriceId()) && p.getPrice() * p.getQuantity() > entity.getTotal()) {
                        reduce = Math.max(reduce, entity.getReduce());
                    }
                }
            }
        }
        // The first-order reduction applies only when no whole-order tier entry exists. For
        // example, first_total 50 and first_reduce 5 with items 60 give 5.
        if (!hasTiers && promotion.getFirst_reduce() > 0 && promotion.getFirst_total() <= items) {
            reduce = Math.max(reduce, promotion.getFirst_reduce());
        }
        return reduce;
    }

    private void refreshTotal() {
        // Clamped at 0. For example, items 80, no reduction, visit fee 20, extra fee 5 and coupon
        // 120 give max(0, -15) = 0.
        double total = Math.max(0, getItemsTotal() - getReduce() + getFixFee() + extraFee - couponBill);
        tvTotal.setText(String.format("合计：¥%s", df.format(total)));
    }

    /**
     * 按地址、时间等计算的额外费用（如距离费）
     */
    private void loadExtraFee() {
        // This can be called from onActivityResult before the service has loaded, and getFixFee
        // needs mService.
        if (mService == null) return;
        // Redraws at once with the previous extraFee, so a new coupon shows before the request
        // returns.
        refreshTotal();
        // Sends the current coupon, items, visit fee, note, time, technician and address, so the
        // fee follows every change in them.
        OrderManager.getInstance(this).loadOrderDynamicExtraFee(serviceId, couponId, prices, getFixFee(), etNote.getText().toString(),
                appointTime, technicianId, mAddress, null, 0, null, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        ExtraFee fee = data == null ? null : new Gson().fromJson(data.toString(), ExtraFee.class);
                        extraFee = fee == null ? 0 : fee.getExtraFeeBill();
                        tvExtraFee.setVisibility(extraFee > 0 ? View.VISIBLE : View.GONE);
                        // Falls back to the 额外费用 label when the server gives no name.
                        if (fee != null) tvExtraFee.setText(String.format("%s：¥%s",
                                TextUtils.isEmpty(fee.getExtraFeeName()) ? "额外费用" : fee.getExtraFeeName(), df.format(extraFee)));
                        refreshTotal();
                    }

                    @Override
                    public void onFail(String msg) {
                        // On failure, the previous extraFee and total stay as they were.
                        MyToast.showToast(BuyActivity.this, msg);
                    }
                });
    }

    private void submitOrder() {
        // Returns with no message when the service has not loaded or checkIsLogin fails.
        if (mService == null || !checkIsLogin()) return;
        if (prices.isEmpty()) {
            MyToast.showToast(this, "请至少选择一个项目");
            return;
        }
        // An address needs a city, a door number and a phone that Util.isPhoneNumber accepts. The
        // community default may lack the door number.
        if (TextUtils.isEmpty(mAddress.getCity()) || TextUtils.isEmpty(mAddress.getDoorNum()) || !Util.isPhoneNumber(mAddress.getPhone())) {
            MyToast.showToast(this, "请完善服务地址");
            return;
        }
        if (TextUtils.isEmpty(appointTime)) {
            MyToast.showToast(this, "请选择服务时间");
            return;
        }
        mProgressDialog.show();
        // Sends the extraFee as last computed; a fee request still in flight is not awaited.
        OrderManager.getInstance(this).loadOrderSubmitV2(serviceId, couponId, prices, getFixFee(), etNote.getText().toString(),
                appointTime, technicianId, dwid, mAddress, null, extraFee, null, requirementId, null, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        mProgressDialog.cancel();
                        JSONObject data = json.optJSONObject("data");
                        String orderId = data.optString("orderId");
                        // Repeat-order items did not come from the cart. saveGoodsMap persists the
                        // removals.
                        if (againOrder == null) { // 下单的项目移出购物车
                            CartManager cm = CartManager.getInstance(BuyActivity.this);
                            for (Price p : prices) cm.removeServicePriceItem(p.getId());
                            cm.saveGoodsMap();
                        }
                        Intent intent;
                        if (data.optInt("statusId") == 9) { // 待支付
                            intent = new Intent(BuyActivity.this, SelectBuyPaymentActivity.class);
                            intent.putExtra("myOrderId", orderId);
                            // The payment screen gets the server's total, not the locally computed
                            // one.
                            intent.putExtra("totalMoney", data.optDouble("totalPrice"));
                            intent.putExtra("createTime", data.optLong("createtime"));
                            intent.putExtra("couponId", couponId);
                            intent.putExtra("isOrderPay", true);
                            intent.putExtra("operationState", SelectBuyPaymentActivity.BACK_BUY);
                        } else {
                            intent = new Intent(BuyActivity.this, OrderAppointFinishActivity.class);
                            intent.putExtra("orderId", orderId);
                            String category = mService.getCategoryName();
                            // The flag is true when the category name contains 保姆.
                            intent.putExtra("isBaomu", category != null && category.contains("保姆"));
                        }
                        startActivity(intent);
                        // Closes the form so Back cannot return to an order already submitted.
                        finish();
                    }

                    @Override
                    public void onFail(String msg) {
                        mProgressDialog.cancel();
                        // The error appears in a dialog and the form stays filled in for another
                        // try.
                        MyToast.showDialog(BuyActivity.this, msg);
                    }
                });
    }

    private void showAddress() {
        // A missing door number marks the address as incomplete: a prompt is shown with just the
        // address name.
        if (TextUtils.isEmpty(mAddress.getDoorNum())) {
            tvContact.setText("请选择服务地址");
            tvAddress.setText(mAddress.getName());
        } else {
            tvContact.setText(String.format("%s  %s", mAddress.getContactPerson(), mAddress.getPhone()));
            // A literal "null" string for the area is treated like a missing one. City C, area A,
            // name N and door D give "C AN D".
            String area = mAddress.getArea() == null || "null".equals(mAddress.getArea()) ? "" : mAddress.getArea();
            tvAddress.setText(String.format("%s %s%s %s", mAddress.getCity(), area, mAddress.getName(), mAddress.getDoorNum()));
        }
    }

    private void showTime() {
        if (TextUtils.isEmpty(appointTime)) return;
        // Cuts to 16 characters, so "yyyy-MM-dd HH:mm:00.000" shows as "yyyy-MM-dd HH:mm". With no
        // time, the view keeps its layout text.
        String time = appointTime.length() > 16 ? appointTime.substring(0, 16) : appointTime;
        tvTime.setText(TextUtils.isEmpty(techName) ? time : time + "  " + techName);
    }

    /**
     * 查询可约时间与技师时附加的参数（地址与项目），同项目页的做法
     */
    private String getTechnicianRequestData() {
        // Every parameter starts with "&", so the result is meant to be appended to an existing
        // query. It is empty when there is no city and no item.
        StringBuilder sb = new StringBuilder();
        try {
            if (!TextUtils.isEmpty(mAddress.getCity())) {
                // The city is URL-encoded as UTF-8. If encoding throws, the rest of the location
                // is skipped but the item part is still added.
                sb.append("&manualCity=").append(URLEncoder.encode(mAddress.getCity(), "UTF-8"));
                sb.append("&lot=").append(mAddress.getLot()).append("&lat=").append(mAddress.getLat());
                sb.append("&communityId=").append(mAddress.getCommunityId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!prices.isEmpty()) {
            // Only the first item's id and quantity are sent, for example
            // "&priceId=p1&quantity=2".
            sb.append("&priceId=").append(prices.get(0).getId()).append("&quantity=").append(prices.get(0).getQuantity());
        }
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one with no data, changes nothing and does not reload the extra
        // fee.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_ADDRESS) {
            mAddress = (Address) data.getSerializableExtra("address");
            showAddress();
        } else if (requestCode == REQUEST_TIME) {
            Date date = (Date) data.getSerializableExtra("selectTime");
            // Seconds and milliseconds are fixed to 00.000 to match the server's time string.
            appointTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA).format(date);
            Technician technician = (Technician) data.getSerializableExtra("technician");
            // The technician is optional; when none comes back, the previous technician fields are
            // kept.
            if (technician != null) {
                dwid = technician.getDwid();
                technicianId = technician.getTechnicianId();
                techName = technician.getName();
            }
            showTime();
        } else if (requestCode == REQUEST_COUPON) {
            Coupon coupon = (Coupon) data.getSerializableExtra("coupon");
            couponId = coupon.getId();
            couponBill = coupon.getBill();
            tvCoupon.setText(String.format("-¥%s", df.format(couponBill)));
        }
        // Address, time and coupon all feed the extra fee and the total, so every accepted result
        // reloads them.
        loadExtraFee();
    }
}
