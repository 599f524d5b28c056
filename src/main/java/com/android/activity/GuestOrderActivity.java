/*
 * Shows one customer order in detail and runs every action the customer can take on it.
 * loadOrderInfo fetches the order into the shared orderDetails field, then resetButtonVisibility,
 * setOrderDataStatus and loadOrderTrack redraw the header, addresses, price breakdown and footer
 * buttons from it. Most click handlers in myOnClick read that field, so they rely on a load having
 * finished. Cancelling, confirming, editing time, address or note, and paying an append bill call
 * the server and then reload the order, directly or through onActivityResult. The append-bill
 * dialog keeps its own state in appendBillItems, appendBillExtraFee and appendBillItemsPriceCount.
 */
package com.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.AgainOrder;
import com.android.bean.Config;
import com.android.bean.OrderDetails;
import com.android.bean.OrderStatusItem;
import com.android.bean.Price;
import com.android.bean.ShopPathFrom;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.bean.WXPrepay;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.daojia.wxapi.WXpayment;
import com.android.view.ActionSheet;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyFlexibleListView;
import com.android.view.MyImageView;
import com.android.view.MyMoneyTextWatcher;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.android.view.pullableview.PullToRefreshLayout;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OnItemClickListener is used only by the reason list inside the cancel dialog; onItemClick
 * copies the chosen reason into tvSelectedReason and folds the list away.
 */
public class GuestOrderActivity extends MyBaseActivity implements AdapterView.OnItemClickListener{

    private TextView guestTxt1, timeTxt1, tvDistance;
    private LinearLayout itemLayout,bottomLayout;
    private TextView tvTechCall;
    private Button mBtnCancelOrder,mBtnApliy,mBtnOrderDelete,mBtnOrderComment,
            mBtnCompletedOrder,mBtnCompletedOrderAgain,mBtnCancl,mBtnRefund;
    private Dialog mAppendBillDialog;
    private ImageButton mBtnCallServices,mBtnChatSeller;
    private ImageView mBtnOrderShare;
    private LinearLayout btnCantactTechnician, btnModifyAddress, btnModifyTime;
    private View btnModifyRemark;
    private View jzjx_layout, iv_TitleArrow,layout_coupon_bill,layout_refund,layout_extra;
    private View bcj_extra_fee_layout;//补差价额外费用的layout
    private View layout_peisongfei,layout_bcj, refund_layout; //配送费、补差价，退款这三个额外信息的layout
    private View locLayout,locLine,loc2Layout;
    private View qtLayout1,qtLayout2;
    private TextView tv_detailsTitle,tv_extra_name, tv_extra,hydgLayout;
    private TextView tv_detailsAddress, tv_detailsAddress2;
    private TextView tv_detailsContact,tv_detailsContact2;
    private TextView tvDDWF, tv_detailsTime, tv_coupon, tv_couponName, tv_refund;
    private EditText et_detailsRemark;
    private TextView tv_detailsPayStatus;
    private TextView tv_peisongfei, text_actual,tv_actual_money, tv_bcj, tv_bcj_note,tv_bcj_extra_fee, tv_jzjx_num;
    private TextView btn_bcj;//补差价btn_bcj
    private LinearLayout bcj_items;//补加项
    private ImageView iv_suijilifan;
    private TextView tvSelectedReason;
    private MyFlexibleListView refuseOrderListView;
    private TextView cancelTvNote;
    /**
     * Latest order parsed by loadOrderInfo. It is null until the first load succeeds and is
     * replaced as a whole on every successful reload, so every redraw method reads the newest
     * server state.
     */
    private OrderDetails orderDetails;
    private ListView mAppendBillListView;

    private ShareManager sManager;

    /**
     * Comes from the launching intent, or failing that from the first technician seen in
     * setOrderDataStatus; once it holds a value, later loads do not overwrite it.
     */
    private String techId;
    private TextView tv_orderId;
    /**
     * Reset to 0 each time the append-bill dialog opens and when a quote fails; otherwise set from
     * the server's bill in loadDynamicExtraFeeAppend and added to both the shown total and the
     * submitted total.
     */
    private double appendBillExtraFee; //orderDetails中没有该字段；补差价动态获取
    private PullToRefreshLayout mRefreshLayout;
    MyProgressBarDialog mProgressDialog;

    /**
     * Used by setOrderActionTime to show the newest track entry as month-day plus 24-hour time,
     * without the year.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
    private DisplayImageOptions options;

    /**
     * Payable amount worked out at the end of initSubItems; handed to the payment page and the
     * refund page, and negative when money is owed back to the customer.
     */
    private double totalMoneyAll;
    private EditText etAppendBillMoney;//补差价金额
    private EditText etAppendBillRemark;//补差价备注
    private LinearLayout layoutTechnician, layoutTime;
    private TextView tvTechnician;
    private ImageView ivTechnician;

    /**
     * When true, leaving through the back button or the back key restarts through the splash and
     * broadcasts changeActivityId 3 before finishing. It is not restored from saved state, so
     * after recreation it is false.
     */
    private boolean isBuyOrder;//是否是购买进来的
    private int screenWidth;
    private String mOrderId;
    private DisplayImageOptions options_icon;
    private MyBroadcastReceiver mReceiver;
    /**
     * Read once in onCreate; supplies the cancel reasons copied into noteList by initNoteData.
     */
    private Config config;
    /**
     * Reason strings offered in the cancel dialog. initNoteData creates it as an empty list at
     * minimum, and an empty list hides the reason picker.
     */
    private ArrayList<String> noteList;
    /**
     * Add-on prices shown in the append-bill dialog, refilled from the server on each successful
     * loadAppendBillPriceList. The dialog's plus and minus buttons change their quantities in
     * place, and the same list is sent with the quote and the final request.
     */
    private ArrayList<Price> appendBillItems;
    /**
     * Total quantity across appendBillItems, recomputed as a side effect of every
     * getItemsPriceMoney call. The confirm button accepts a typed amount under one cent only when
     * this count is positive.
     */
    private int appendBillItemsPriceCount = 0;
    private TextView tvAppendBillAmount;
    private TextView tvAppendBillExtraFee;
    private View appendBillExtraFeeLayout;
    /**
     * Redraws the append-bill totals. Messages arrive only through refreshAppendBillAmount, which
     * drops pending ones, so a burst of edits produces one redraw 100 ms after the last change.
     * Example: typed 20, add-ons 130 and extra fee 10 show 160元; the pattern drops trailing zeros,
     * so 12.50 shows as 12.5.
     */
    private Handler mAppendBillHandler = new Handler(msg -> {
        double amount = getAppendBillInputMoney() + getItemsPriceMoney();
        DecimalFormat df = new DecimalFormat("####0.##");
        if (appendBillExtraFee > 0) {
            amount += appendBillExtraFee;
            tvAppendBillExtraFee.setText(String.format("%s元", df.format(appendBillExtraFee)));
            appendBillExtraFeeLayout.setVisibility(View.VISIBLE);
        } else {
            appendBillExtraFeeLayout.setVisibility(View.GONE);
        }
        tvAppendBillAmount.setText(String.format("%s元", df.format(amount)));

        // getItemsPriceMoney on the first line of this callback has just recounted the quantities,
        // so the badge matches the total shown above it.
        if (appendBillItemsPriceCount > 0) {
            tv_jzjx_num.setVisibility(View.VISIBLE);
            tv_jzjx_num.setText(String.valueOf(appendBillItemsPriceCount));
        } else {
            tv_jzjx_num.setVisibility(View.GONE);
        }
        // Returning false hands the message on to the Handler's own handleMessage, which does
        // nothing in a plain Handler.
        return false;
    });
    /**
     * True when some activity handles ACTION_DIAL, decided once in onCreate; gates the technician
     * call button and the merchant phone option in the contact sheet.
     */
    private boolean canCall;

    /**
     * Routes clicks by view id for the buttons wired in initView and the cancel dialog's reason
     * picker.
     */
    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {

            case R.id.order_guest_btn_back:
                // After a purchase, going back restarts through the splash and asks the main
                // screen, through the change_activity broadcast, to switch to changeActivityId 3;
                // finish runs in both cases.
                if(isBuyOrder){
                    openSplash();
                    Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                    intent.putExtra("changeActivityId", 3);
                    sendBroadcast(intent);
                }
                finish();
                break;

            case R.id.order_status_btn_order_reminder:
                //r添加催单
                if(orderDetails == null){
                    break;
                }
                requestOrderReminder(orderDetails.getOrderId());
                break;

            case R.id.order_linearlayout_shop: // 点击下面的条目项，到服务详情
                if (orderDetails == null || orderDetails.isQuick()) { // 待匹配商家的订单点不了
                    break;
                }
                // Category "200" orders go to the supermarket screen, or to the main screen plus
                // changeActivityId 1 when no supermarket id is stored; all other categories open
                // the service detail page marked as reached from an order.
                if (TextUtils.equals(orderDetails.getServiceCategory(),"200")) {
                    if (CommunityManager.getInstance(this).getSupermarketInfo().getId() == null){
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);

                        Intent intent2 = new Intent("com.android.daojia.broadcast.change_activity");
                        intent2.putExtra("changeActivityId", 1);
                        sendBroadcast(intent2);
                    }else {
                        Intent intent = new Intent(this, SupermarketGoodsActivity.class);
                        startActivity(intent);
                    }
                }else {
                    Intent intent = new Intent();
                    intent.setClass(this, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", orderDetails.getServiceId());
                    intent.putExtra("shopFromPath", ShopPathFrom.SHOP_INDENT);
                    startActivity(intent);
                }
                break;
            case R.id.order_guest_btn_cancel_order:
                cancelOrder();//取消订单
                break;
            case R.id.order_guest_btn_order_delete:
                // The dialog's confirm button runs deleteOrder, which closes this page one second
                // after the server accepts.
                MyAlertDialog dialog = new MyAlertDialog(GuestOrderActivity.this);
                dialog.setTitle("确认要删除此订单吗？");
                dialog.setNegativeButton("取消", null);
                dialog.setPositiveButton("确认", v1 -> {
                    deleteOrder();
                    dialog.dismiss();
                });
                break;
            case R.id.order_guest_btn_connect_seller:
                //投诉商家，打开投诉页面
                if (checkIsLogin()) {
                    User user = UserManager.getInstance(this).getUser();
                    Intent complainIntent = new Intent(this, BannerWebviewActivity.class);
                    StringBuilder complainUrl = new StringBuilder();
                    complainUrl.append("http://www.service-platform.example/app/complaints/tousu.html");
                    try {
                        complainUrl.append("?serviceTitle=");
                        complainUrl.append(URLEncoder.encode(orderDetails.getServiceTitle(), "UTF-8"));
                        complainUrl.append("&serviceId=");
                        complainUrl.append(orderDetails.getServiceId());
                        complainUrl.append("&userId=");
                        complainUrl.append(user.getUserId());
                        complainUrl.append("&orderId=");
                        complainUrl.append(orderDetails.getOrderId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    complainIntent.putExtra("url", complainUrl.toString());
                    startActivity(complainIntent);
                }
                break;

            case R.id.order_guest_btn_order_comment:
                // 点击立即评论
                Intent intent = new Intent(this, CommentOrderActivity.class);
                intent.putExtra("myOrderId",mOrderId);
                intent.putExtra("serviceTitle", orderDetails.getServiceTitle());
                intent.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
                String serviceCategory = orderDetails.getServiceCategory();
                boolean isFengwu = serviceCategory != null &&  serviceCategory.startsWith("4");
                intent.putExtra("isFengwu",isFengwu);
                intent.putExtra("comment_bonus", orderDetails.getComment_bonus());
                startActivity(intent);
                break;

            case R.id.order_guest_btn_chat_seller:
                // Quick orders have no merchant yet, so a dialog explains instead of opening the
                // contact sheet; return skips the rest of myOnClick.
                if (orderDetails.isQuick()) { // 待匹配商家的订单点不了
                    MyToast.showDialog(this,"该订单尚未匹配商家，暂时无法联系");
                    return;
                }
                //在线咨询
                openChatActivity();
                break;

            case R.id.order_guest_btn_order_share:
                // 订单分享
                if (orderDetails == null) {
                    break;
                }
                // The share text uses the first ordered item's name. An empty image address or the
                // literal string "null" falls back to the bundled default thumbnail; otherwise the
                // remote image is used.
                List<Price> items = orderDetails.getItems();
                String itemName = items.get(0).getName();
                String title = String.format("%s - 到家直约上门服务", orderDetails.getServiceTitle());
                String text = String.format("我用「到家服务汇」约了个“%s”服务，价格真实惠，服务很到位，强烈推荐！", itemName);
                String serviceImgUrl = orderDetails.getServImgUrl();
                UMImage thumb;
                if (TextUtils.isEmpty(serviceImgUrl) || TextUtils.equals("null", serviceImgUrl)) {
                    thumb = new UMImage(this, R.mipmap.seviece_type_default_icon);
                } else {
                    thumb = new UMImage(this, serviceImgUrl);//线上地址
                }
                String url = "http://www.service-platform.example/h5/detailspage.html?id=" + orderDetails.getServiceId();
                sManager.openShareView(this, title, text, thumb, url);
                break;

            case R.id.order_details_btn_bcj:
                // 补差价
                int statusId = Integer.parseInt(orderDetails.getStatusId());

                OrderDetails.AppendOrder sucAppendOrder = orderDetails.getAllStatusAppendOrder();

                String message;
                if(sucAppendOrder != null && TextUtils.equals(sucAppendOrder.getStatus(),"PAID")){
                    message = getAppendBillPrompt(statusId,false);
                }else {
                    message = getAppendBillPrompt(statusId,true);
                }

                if (TextUtils.isEmpty(message)) {
                    loadAppendBillPriceList();
                } else {
                    MyToast.showToast(this, message);
                }
                break;

            case R.id.order_details_btn_cantact_technician: // 点击联系技师
                if (orderDetails == null) {
                    break;
                }
                Technician tv = orderDetails.getTv();
                if (tv != null) {
                    // In status 1, with a technician phone and a dialer, the phone sheet opens; in
                    // every other case the technician profile opens, looked up by dwid together
                    // with the service id.
                    if (Integer.parseInt(orderDetails.getStatusId()) == 1 && !TextUtils.isEmpty(tv.getPhone()) && canCall) {
                        showPhoneDialog(tv.getPhone());
                    } else {
                        Intent intent2 = new Intent(this,TechnicianInfoActivity.class);
                        intent2.putExtra("technicianId", tv.getDwid());
                        intent2.putExtra("serviceId", orderDetails.getServiceId());
                        startActivity(intent2);
                    }
                }
                break;

            case R.id.order_details_btn_open_order_info: // 查看订单最新状态
                if (orderDetails == null) {
                    break;
                }
                // The status list page gets the order id and its coordinates.
                Intent intent3 = new Intent(this, OrderStatusListActivity.class);
                intent3.putExtra("order_id", orderDetails.getOrderId());
                intent3.putExtra("lat", orderDetails.getLat());
                intent3.putExtra("lng", orderDetails.getLot());
                startActivity(intent3);
                break;

            case R.id.order_details_comment_layout: // 点击查看订单评论
                Intent intent4 = new Intent(this, CommentOrderActivity.class);
                intent4.putExtra("comment",orderDetails.getComment());
                intent4.putExtra("myOrderId",mOrderId);
                intent4.putExtra("serviceTitle", orderDetails.getServiceTitle());
                intent4.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
                startActivity(intent4);
                break;

            case R.id.order_details_btn_modify_time:
                int statusID;
                try {
                    statusID = Integer.parseInt(orderDetails.getStatusId());
                } catch (Exception e) {
                    break;
                }
                // Time can be changed only before the merchant accepts, meaning statuses 0 and 9;
                // a status that is not a number ignores the click.
                if (statusID == 0 || statusID == 9){
                    loadServiceTime();
                }else {
                    MyToast.showToast(this, "商家已接单，不能再直接修改预约时间啦！如需变更时间请联系商家客服。");
                }
                break;

            case R.id.order_details_btn_modify_remark:
                // Sends the trimmed note as typed, even an empty one; setOrderStatus enables the
                // edit box only in statuses 0 and 9.
                String remark = et_detailsRemark.getText().toString().trim();
                requestModifyNote(remark);
                break;

            case R.id.order_details_btn_modify_address: //修改订单地址
                int statusID2;
                try {
                    statusID2 = Integer.parseInt(orderDetails.getStatusId());
                } catch (Exception e) {
                    break;
                }
                // Same 0-or-9 rule as changing the time; other statuses get a toast that tells the
                // user to contact the merchant.
                if (statusID2 == 0 || statusID2 == 9){
                    modifyOrderAddress();
                }else {
                    MyToast.showToast(this, "商家已接单，不能再直接修改地址/联系人啦！如需变更地址/联系人请联系商家客服。");
                }
                break;

            case R.id.item_order_status_tv_ext: // 查看快递详情
                // The clicked view's tag holds its OrderStatusItem: extType 1 carries a phone
                // number for the dial sheet, extType 2 an express code for the tracking page, and
                // any other type does nothing.
                OrderStatusItem item = (OrderStatusItem) v.getTag();
                if (item != null) {
                    int extType = item.getExtType();
                    if (extType == 1) { // 查看客服电话
                        showPhoneDialog(item.getExt());

                    } else if (extType == 2) { // 查看快递物流
                        if (orderDetails == null) {
                            break;
                        }
                        Intent intent5 = new Intent(this, OrderExpressActivity.class);
                        intent5.putExtra("order_id", orderDetails.getOrderId());
                        intent5.putExtra("express_code", item.getExt());
                        startActivity(intent5);
                    }
                }
                break;

            case R.id.dialog_edit_spinner: // 选择退款原因，展开所有原因
                // Toggles the reason list under the cancel dialog's spinner; picking a reason in
                // onItemClick hides it again.
                if (refuseOrderListView.getVisibility() == View.VISIBLE) {
                    refuseOrderListView.setVisibility(View.GONE);
                } else {
                    refuseOrderListView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.order_details_btn_copy_order_id: //复制订单编号
                try {
                    // Copies whatever text the order-id view currently shows; a missing clipboard
                    // service still shows the success toast.
                    ClipData myClip = ClipData.newPlainText("订单编号", tv_orderId.getText());
                    ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (myClipboard != null) {
                        myClipboard.setPrimaryClip(myClip);
                    }
                    MyToast.showToast(this,"复制成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.order_btn_completed_cancl:// 取消退款
                // Withdraws a pending refund request. On success loadOrderInfo shows and later
                // cancels the progress dialog itself, so this branch cancels it only on failure.
                mProgressDialog.show();
                OrderManager.getInstance(this).requestCancelOrderCancel(mOrderId, new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        loadOrderInfo();//重新加载订单数据
                    }

                    @Override
                    public void onFail(String error) {
                        MyToast.showToast(GuestOrderActivity.this,error);
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                    }
                });

                break;

            case R.id.order_btn_completed_refund:
                // Opens the refund page; a result of 200 under request code 105 reloads the order.
                requestCancelOrder();
                break;

            case R.id.order_btn_completed_order: // 完成订单点击这里
                finishOrder();
                break;
            case R.id.order_btn_completed_order_again: // 再来一单点击这里
                // Fetches a reorder draft; the analytics event is sent on every tap, whether or
                // not the fetch succeeds.
                orderAgain(orderDetails.getOrderId());
                MobclickAgent.onEvent(this,"Purchase_again");
                break;

            case R.id.order_btn_apliy:
                // Pays the main order with totalMoneyAll from the last initSubItems run, together
                // with the order id, creation time and coupon id.
                Intent intent5 = new Intent(this, SelectBuyPaymentActivity.class);
                intent5.putExtra("isOrderPay", true);
                intent5.putExtra("myOrderId", orderDetails.getOrderId());
                intent5.putExtra("totalMoney", totalMoneyAll);
                intent5.putExtra("createTime",orderDetails.getCreatetime());
                intent5.putExtra("couponId",orderDetails.getCouponId());
                startActivity(intent5);
                break;
        }
    }

    /**
     * Binds views and click listeners once from onCreate. Views of the append-bill dialog, such as
     * tv_jzjx_num, are bound later in openAppendBillDialog. The pull-to-refresh layout reloads the
     * order and has load-more turned off.
     */
    private void initView() {
        guestTxt1 = (TextView) findViewById(R.id.order_details_tv_status);
        timeTxt1 = (TextView) findViewById(R.id.order_details_tv_time);
        tvDistance = (TextView) findViewById(R.id.order_details_tv_distance);
        itemLayout = (LinearLayout) findViewById(R.id.order_details_layout_sub_service);
        bottomLayout = (LinearLayout) findViewById(R.id.order_guest_bottom_layout);

        tv_detailsTitle = (TextView) findViewById(R.id.order_details_text_titel);
        iv_TitleArrow = findViewById(R.id.order_details_iv_titel_arrow);
        tv_extra_name = (TextView) findViewById(R.id.order_details_text_extra_name);
        tv_extra = (TextView) findViewById(R.id.order_details_text_extra);

        findViewById(R.id.order_guest_btn_back).setOnClickListener(this);
        findViewById(R.id.order_guest_btn_back2).setOnClickListener(this);
        findViewById(R.id.order_details_btn_open_order_info).setOnClickListener(this);
        findViewById(R.id.order_linearlayout_shop).setOnClickListener(this);

        tv_detailsAddress = (TextView) findViewById(R.id.order_details_text_address);
        tv_detailsContact = (TextView) findViewById(R.id.order_details_text_contact);

        tv_detailsAddress2 = (TextView) findViewById(R.id.order_details_text_address2);
        tv_detailsContact2 = (TextView) findViewById(R.id.order_details_text_contact2);

        locLayout = findViewById(R.id.order_details_loc_layout);
        locLine = findViewById(R.id.order_details_loc_line);
        loc2Layout = findViewById(R.id.order_details_loc2_layout);

        tvDDWF = (TextView) findViewById(R.id.order_details_text_ddfw);
        tv_detailsTime = (TextView) findViewById(R.id.order_details_text_time);
        et_detailsRemark = (EditText) findViewById(R.id.order_details_text_remark);
        tv_detailsPayStatus = (TextView) findViewById(R.id.order_details_text_pay_status);
        refund_layout = findViewById(R.id.order_details_refund_text_layout);
        tv_orderId = (TextView) findViewById(R.id.order_details_text_order_id);
        findViewById(R.id.order_details_btn_copy_order_id).setOnClickListener(this);

        btnModifyAddress = (LinearLayout) findViewById(R.id.order_details_btn_modify_address);
        btnModifyAddress.setOnClickListener(this);
        btnModifyTime = (LinearLayout) findViewById(R.id.order_details_btn_modify_time);
        btnModifyTime.setOnClickListener(this);
        btnModifyRemark = findViewById(R.id.order_details_btn_modify_remark);
        btnModifyRemark.setOnClickListener(this);
        layoutTime = (LinearLayout) findViewById(R.id.order_details_time_layout);
        layoutTechnician = (LinearLayout) findViewById(R.id.order_details_technician_layout);

        tvTechnician = (TextView) findViewById(R.id.order_details_text_technician);
        ivTechnician = (ImageView) findViewById(R.id.order_details_select_technician_icon);
        btnCantactTechnician = (LinearLayout) findViewById(R.id.order_details_btn_cantact_technician);
        tvTechCall = (TextView) findViewById(R.id.order_details_tech_tv_call);


        qtLayout1 = findViewById(R.id.order_details_qt_layout_1);
        qtLayout2 = findViewById(R.id.order_details_qt_layout_2);
        tv_peisongfei = (TextView) findViewById(R.id.order_details_tv_peisongfei); //配送费
        text_actual = (TextView) findViewById(R.id.order_details_textview_actual_money);//实付金额
        tv_actual_money = (TextView) findViewById(R.id.order_details_tv_actual_money);
        tv_bcj = (TextView) findViewById(R.id.order_details_tv_bcj);//补差价
        tv_bcj_note = (TextView) findViewById(R.id.order_details_tv_bcj_note);//补差价备注
        tv_bcj_extra_fee = (TextView) findViewById(R.id.order_details_tv_append_bill_extra_fee);//补差价额外费用
        bcj_items = (LinearLayout) findViewById(R.id.order_details_layout_append_bill_sub_service); //补差价项目
        bcj_extra_fee_layout = findViewById(R.id.order_details_layout_append_bill_extra_fee); //补差价的额外费用

        tv_coupon = (TextView) findViewById(R.id.order_details_tv_coupon); //优惠券抵扣
        tv_couponName = (TextView) findViewById(R.id.order_details_tv_coupon_name); //优惠券的名字
        tv_refund = (TextView) findViewById(R.id.order_details_tv_refund); //退款

        layout_peisongfei = findViewById(R.id.order_details_layout_peisongfei); //配送的layout
        layout_bcj = findViewById(R.id.order_details_layout_bcj); //补差价的layout
        layout_coupon_bill = findViewById(R.id.order_details_layout_coupon_bill);//优惠券的layout
        layout_refund = findViewById(R.id.order_details_layout_refund);//退款的layout
        layout_extra = findViewById(R.id.order_details_text_extra_layout);//增项费用的layout

        btn_bcj = (TextView) findViewById(R.id.order_details_btn_bcj);//补差价的按钮
        iv_suijilifan = (ImageView) findViewById(R.id.order_details_iv_suijilifan);
        hydgLayout = (TextView) findViewById(R.id.order_details_text_hydg); // 好友订购

        mBtnCancelOrder = (Button) findViewById(R.id.order_guest_btn_cancel_order);
        mBtnApliy = (Button) findViewById(R.id.order_btn_apliy); // 立即支付
        mBtnRefund = (Button) findViewById(R.id.order_btn_completed_refund);
        mBtnCancl = (Button) findViewById(R.id.order_btn_completed_cancl);
        mBtnCallServices = (ImageButton) findViewById(R.id.order_guest_btn_connect_seller);
        mBtnChatSeller = (ImageButton) findViewById(R.id.order_guest_btn_chat_seller);
        mBtnOrderComment = (Button) findViewById(R.id.order_guest_btn_order_comment);
        mBtnOrderDelete = (Button) findViewById(R.id.order_guest_btn_order_delete);
        mBtnOrderShare = (ImageView) findViewById(R.id.order_guest_btn_order_share);
        Button btnReminder = (Button) findViewById(R.id.order_status_btn_order_reminder);
        mBtnCompletedOrder = (Button) findViewById(R.id.order_btn_completed_order);
        mBtnCompletedOrderAgain = (Button) findViewById(R.id.order_btn_completed_order_again);
        cancelTvNote = (TextView) findViewById(R.id.order_cancel_tv_note); // 取消提示的显示

        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.order_guest_refresh_view);
        // Pull-down reloads the order through MyScorllViewRefreshListener.
        mRefreshLayout.setOnRefreshListener(new MyScorllViewRefreshListener());
        mRefreshLayout.setCanLoadMoer(false);

        mBtnOrderDelete.setOnClickListener(this);
        mBtnCancelOrder.setOnClickListener(this);
        mBtnApliy.setOnClickListener(this); // 立即支付
        mBtnCallServices.setOnClickListener(this);
        mBtnChatSeller.setOnClickListener(this);
        mBtnOrderComment.setOnClickListener(this);
        mBtnOrderShare.setOnClickListener(this);
        btnReminder.setOnClickListener(this);
        mBtnRefund.setOnClickListener(this);
        mBtnCancl.setOnClickListener(this);
        btn_bcj.setOnClickListener(this); //补差价
        btnCantactTechnician.setOnClickListener(this); // 联系技师

        mBtnCompletedOrder.setOnClickListener(this); // 立即完成
        mBtnCompletedOrderAgain.setOnClickListener(this); // 再来一单

    }

    /**
     * Copies the configured refund reasons into a fresh list; with no config, a null list or an
     * empty list, noteList stays empty and cancelOrder hides the picker.
     */
    private void initNoteData(){
        noteList = new ArrayList<>();
        if(config != null){
            ArrayList<String> reasons = (ArrayList<String>) config.getRefund_apply_reasons();
            if(reasons != null && reasons.size() != 0){
                noteList.addAll(reasons);
            }
        }
    }

    /**
     * Called from onStart and undone in onStop, so one receiver is registered for each visible
     * period. The two actions deliver a payment prepay to start and a share result.
     */
    private void initBroadcast(){
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER");
        filter.addAction("com.android.daojia.ACTION_UPLOAD_SHARE_SUCCESS_MSG");
        registerReceiver(mReceiver, filter);
    }

    /**
     * 加载订单详情
     */
    final void loadOrderInfo() {
        // Central refresh that every successful action ends in. With data, the new details replace
        // orderDetails, then the pay and refund buttons are hidden, the page is redrawn, and the
        // track is fetched; setOrderDataStatus and loadOrderTrack both read the new details, so
        // the assignment must come first. refreshFinish(0) reports success to the pull view and
        // refreshFinish(1) failure.
        mProgressDialog.show();
        OrderManager.getInstance(this).loadOrderDetails(mOrderId, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject object) {
                JSONObject data = object.optJSONObject("data");
                // A response without data leaves the old details and UI in place but still ends
                // the refresh as successful.
                if (data != null) {
                    orderDetails = new Gson().fromJson(data.toString(), OrderDetails.class);
                    resetButtonVisibility(); // 先将按钮设置成消失
                    setOrderDataStatus(); // 刷新UI
                    loadOrderTrack(orderDetails.getOrderId()); // 加载订单轨迹
                }
                mProgressDialog.cancel();
                mRefreshLayout.refreshFinish(0);

            }

            @Override
            public void onFail(String error) {
                mProgressDialog.cancel();
                MyToast.showToast(GuestOrderActivity.this, error);
                mRefreshLayout.refreshFinish(1);
            }
        });
    }

    /**
     * 加载订单快递轨迹
     */
    private void loadOrderTrack(String orderId) {
        // Needs a logged-in user. With none, it tries a local login and calls itself again once
        // that succeeds, or restarts through the splash when it fails.
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {

                @Override
                public void onSuccess(User user) {
                    loadOrderTrack(orderId);
                }

                @Override
                public void onFail(String error) {
                    // 登录过期 重新进入 应用
                    openSplash();
                }
            });
            return;
        }
        // The user id goes in the query string, and the request uses the stored cookie path shared
        // by the other order requests here.
        String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/track" + "?user_id=" + user.getUserId();
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = mUrl;
        task.mIsSimple = true;
        task.mTag = "loadOrderTrack";
        task.mId = "loadOrderTrack" + orderId;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject object) {
                // Only the first track entry is read: it sets the header's status and time, and
                // when its state is 1 the response's tv object supplies the technician's last
                // position.
                OrderStatusItem item;
                Technician tv = null;
                JSONArray array = object.optJSONArray("data");
                if (array != null) {
                    Gson gson = new Gson();
                    if (array.length() > 0) {
                        item = gson.fromJson(array.opt(0).toString(), OrderStatusItem.class);
                        setOrderActionTime(item);
                        if (item.getState() == 1) {// 服务中状态
                            // 设置技师数据
                            JSONObject obj = object.optJSONObject("tv");
                            if (obj != null) {
                                tv = gson.fromJson(obj.toString(), Technician.class);
                            }
                        }
                    }
                }

                if (tv == null) {
                    tvDistance.setText("状态跟踪");

                } else {
                    // Straight-line metres from the technician's last point to the order address,
                    // shown in km with at most one decimal: 2345 m gives 2.345, shown as
                    // "距您2.3km". Without a technician the label reads as a status link instead.
                    LatLng a = new LatLng(tv.getLastLat(), tv.getLastLng());
                    LatLng b = new LatLng(orderDetails.getLat(), orderDetails.getLot());
                    double distance = DistanceUtil.getDistance(a, b);
                    DecimalFormat df = new DecimalFormat("###0.#");
                    String d = "距您" + df.format(distance / 1000) + "km";
                    tvDistance.setText(d);
                }
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                MyToast.showToast(GuestOrderActivity.this, error);
            }
        });
    }

    /**
     * 催单
     * @param orderId
     */
    private void requestOrderReminder(String orderId) {
        // Same login retry pattern as loadOrderTrack, then POSTs userId and orderId to the
        // reminder endpoint; either outcome is reported in a MyConfirmDialog titled with the
        // result.
        User user = UserManager.getInstance(this).getUser();
        if(user == null){
            UserManager.getInstance(GuestOrderActivity.this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    requestOrderReminder(orderId);
                }

                @Override
                public void onFail(String error) {
                    // 登录过期，重新应用
                    openSplash();
                }

            });
            return;
        }

        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/"+orderId+"/reminder";
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", user.getUserId());
        params.addBodyParameter("orderId", orderId);
        params.setPost(true);
        DownloadTask task = new DownloadTask();
        task.isPost = true;
        task.requestParams = params;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadOrderTrack";
        task.mId = "loadOrderTrack" + orderId;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                MyConfirmDialog confirmDialog = new MyConfirmDialog(GuestOrderActivity.this);
                confirmDialog.setTitle("催单成功");
                confirmDialog.setPositiveButton("确认", null);
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                MyConfirmDialog confirmDialog = new MyConfirmDialog(GuestOrderActivity.this);
                confirmDialog.setTitle(error);
                confirmDialog.setPositiveButton("确认", null);
            }
        });
    }

    /**
     * 设置订单状态的总情况
     */
    private void setOrderDataStatus() {
        // Redraws every section from orderDetails and runs only after a successful load. statusId
        // must be numeric: parseInt throws on anything else before anything is drawn. Footer
        // buttons come first through setOrderStatus; the merchant check at the end may then
        // disable some of them.
        int statusId = Integer.parseInt(orderDetails.getStatusId());
        setOrderStatus(statusId);
        // The refund reason block appears only in status 11, the refund-requested state.
        refund_layout.setVisibility(statusId == 11 ?View.VISIBLE:View.GONE); // 监测是否显示退款原因

        //将订单的备注改为收件地址
        TextView textView = (TextView) findViewById(R.id.order_details_text_remark_hint);
        // Category "23" uses the remark field for a shipping address, so only the label changes.
        if(TextUtils.equals(orderDetails.getCategoryId(), "23")){
            textView.setText("收件地址:");
        }else {
            textView.setText("订单备注:");
        }

        // A quick order has no merchant yet: the title is grey unless status is 0 or 9, and the
        // arrow and the complaint button are hidden because there is nothing to open.
        if (orderDetails.isQuick()) { // 待匹配商家的title的设置
            if (statusId == 0 || statusId == 9){
                tv_detailsTitle.setTextColor(ContextCompat.getColor(this, R.color.text_5));
            }else {
                tv_detailsTitle.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
            }
            iv_TitleArrow.setVisibility(View.GONE);
            mBtnChatSeller.setVisibility(View.VISIBLE);
            mBtnChatSeller.setEnabled(true);
            mBtnCallServices.setVisibility(View.GONE);

            tv_detailsTitle.setText("待匹配商家");
        } else {
            iv_TitleArrow.setVisibility(View.VISIBLE);
            mBtnChatSeller.setVisibility(View.VISIBLE);
            mBtnChatSeller.setEnabled(true);
            mBtnCallServices.setVisibility(View.VISIBLE);
            tv_detailsTitle.setTextColor(ContextCompat.getColor(this, R.color.text_1));
            tv_detailsTitle.setText(orderDetails.getServiceTitle());
        }

        tv_orderId.setText(orderDetails.getOrderId()); //订单编号

        String serviceCategory =orderDetails.getServiceCategory();
        boolean isFengwu = serviceCategory != null &&  serviceCategory.startsWith("4");
        if(isFengwu){ // 风屋服务--不需要显示时间和技师
            layoutTime.setVisibility(View.GONE);
            layoutTechnician.setVisibility(View.GONE);

        }else {
            layoutTime.setVisibility(View.VISIBLE);
            // 设置预约时间，格式化时间
            SimpleDateFormat sdkdd = new SimpleDateFormat("yyyy-MM-dd(E) HH:mm", Locale.CHINA);
            // An appointment time of 0 or less leaves the time text as it was.
            if (orderDetails.getAppointTime() > 0) {
                tv_detailsTime.setText(sdkdd.format(new Date(orderDetails.getAppointTime())));
            }

            //设置技师
            Technician technician = orderDetails.getTv();
            if (technician == null) {
                layoutTechnician.setVisibility(View.GONE);
            } else {
                // Only fills techId when neither the intent nor an earlier load supplied one.
                if (TextUtils.isEmpty(techId)) {
                    techId = technician.getTechnicianId();
                }
                layoutTechnician.setVisibility(View.VISIBLE);
                tvTechnician.setText(technician.getName());
                if(TextUtils.isEmpty(technician.getPhotoURL())){
                    ivTechnician.setVisibility(View.GONE);
                }else {
                    ivTechnician.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(technician.getPhotoURL(), ivTechnician, options_icon);
                }

                // In status 1 with a phone and a dialer, the button reads "联系" and dials;
                // otherwise, with a photo, it reads "直约" and opens the profile, matching the
                // branch in myOnClick. With neither, it is hidden.
                if (statusId == 1 && !TextUtils.isEmpty(technician.getPhone()) && canCall) {
                    btnCantactTechnician.setVisibility(View.VISIBLE);
                    tvTechCall.setText("联系");
                } else if(!TextUtils.isEmpty(technician.getPhotoURL())){
                    btnCantactTechnician.setVisibility(View.VISIBLE);
                    tvTechCall.setText("直约");
                }else {
                    btnCantactTechnician.setVisibility(View.GONE);
                }
            }
        }

        // Swaps the session user for the stored full profile so the phone comparison below uses
        // that profile's phone.
        User user = UserManager.getInstance(this).getUser() ;
        if(user != null){
            user = UserManager.getInstance(this).getUserInfo(user.getUserId());
        }

        String userPhone = null;
        if(user != null){
            userPhone = user.getPhone();
        }
        // 设置代订购提示
        if (user == null || TextUtils.equals(orderDetails.getUserPhone(),userPhone)) {
            hydgLayout.setVisibility(View.GONE);
        } else {
            hydgLayout.setVisibility(View.VISIBLE);
            hydgLayout.setText(String.format("该订单由您的好友%s为您订购",orderDetails.getUserPhone()));
        }

        // 设置地址
        String address = orderDetails.getAddress();
        String orderType = orderDetails.getOrderType();
        // ONLINE orders show no address block. OFFLINE orders show the address and service title
        // with the in-store tag. Any other type shows the pre-accept contact and, when one exists,
        // the post-accept destination.
        if (TextUtils.equals("ONLINE", orderType)) {
            locLayout.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(address)) {
                locLayout.setVisibility(View.GONE);
            } else {
                if (TextUtils.equals("OFFLINE", orderType)) {
                    tv_detailsAddress.setText(orderDetails.getAddress());
                    tv_detailsContact.setText(orderDetails.getServiceTitle());
                    tvDDWF.setVisibility(View.VISIBLE);

                } else {
                    // 接单前和接单后的地址可能不同
                    // 设置接单前的地址
                    tv_detailsAddress.setText(address);
                    String contactPerson = orderDetails.getContactPerson();
                    // The server can send the literal string "null"; it is shown as blank, like a
                    // missing value.
                    if (TextUtils.isEmpty(contactPerson) || "null".equals(contactPerson)) {
                        contactPerson = "";
                    }
                    String buyerPhone = orderDetails.getBuyerPhone();
                    if (TextUtils.isEmpty(buyerPhone) || "null".equals(buyerPhone)) {
                        buyerPhone = "";
                    }
                    tv_detailsContact.setText(String.format("%s   %s", contactPerson, buyerPhone));

                    // 设置接单后的地址
                    String dstAddress = orderDetails.getDstAddress();
                    if (TextUtils.isEmpty(dstAddress) || "null".equals(dstAddress)) {
                        loc2Layout.setVisibility(View.GONE);
                        locLine.setVisibility(View.GONE);
                    } else {
                        loc2Layout.setVisibility(View.VISIBLE);
                        locLine.setVisibility(View.VISIBLE);
                        tv_detailsAddress2.setText(dstAddress);
                        String dstContactPerson = orderDetails.getDstContactPerson();
                        if (TextUtils.isEmpty(dstContactPerson) || "null".equals(dstContactPerson)) {
                            dstContactPerson = "";
                        }
                        String dstPhone = orderDetails.getDstPhone();
                        if (TextUtils.isEmpty(dstPhone) || "null".equals(dstPhone)) {
                            dstPhone = "";
                        }
                        tv_detailsContact2.setText(String.format("%s   %s", dstContactPerson, dstPhone));
                    }

                }
            }
        }

        //付款状态
        tv_detailsPayStatus.setText(orderDetails.getPaid() == 0 ? "未支付" : "已支付");

        // 设置备注
        String remark = orderDetails.getNote();
        // An empty or "null" note leaves whatever the box already holds.
        if (!TextUtils.isEmpty(remark) && !"null".equals(remark)) {
            et_detailsRemark.setText(remark);
        }

        // 设置订单列表
        initSubItems(orderDetails);

        // 重新设定商家其他按钮的状态
        int status = orderDetails.getServiceStatus();
        // Merchant status 1 or 5 counts as listed, and btn_bcj is styled active only when
        // getAppendBillPrompt returns an empty string. Any other status shows the delisted toast
        // and disables btn_bcj, chat, reorder, pay and comment for this page.
        if (status == 1 || status == 5) { // 商家在架
            OrderDetails.AppendOrder appendOrder = orderDetails.getAllStatusAppendOrder();
            // isLocal is true when no append order has been PAID, which is what lets active
            // statuses return an empty prompt.
            String appendBillPrompt = getAppendBillPrompt(statusId,appendOrder == null || !TextUtils.equals(appendOrder.getStatus(),"PAID"));
            setBtnBCJSelected(TextUtils.isEmpty(appendBillPrompt));
        }else{
            MyToast.showToast(this, "该订单的商家已下架");
            btn_bcj.setEnabled(false);
            mBtnChatSeller.setEnabled(false);
            setButtonEnabledStatus(mBtnCompletedOrderAgain);
            setButtonEnabledStatus(mBtnApliy);
            setButtonEnabledStatus(mBtnOrderComment);
            setBtnBCJSelected(false);
        }
    }

    /**
     * 设置补差价的按钮的状态
     * 这边还要考虑订单自身补差价的状态
     * @param isSelected
     */
    private void setBtnBCJSelected(boolean isSelected){
        // Changes only the selected look, colours and the bonus icon, not the enabled state, so a
        // greyed but enabled button still reaches myOnClick, which shows the reason toast.
        if(isSelected){
            // 可点击
            btn_bcj.setSelected(true);
            btn_bcj.setBackgroundResource(R.drawable.btn_common_black_selector);
            btn_bcj.setTextColor(ContextCompat.getColor(this, R.color.text_5));
            iv_suijilifan.setVisibility(View.VISIBLE);
        }else {
            // 不可点击，灰色
            btn_bcj.setSelected(false);
            btn_bcj.setBackgroundResource(R.drawable.view_stroke_hui_r3);
            btn_bcj.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
            iv_suijilifan.setVisibility(View.GONE);
        }
    }

    private void setButtonEnabledStatus(Button button){
        // Disables the button and paints it grey; no code in this class enables these buttons
        // again.
        button.setEnabled(false);
        button.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_order_common_selected_gray));
        button.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
    }

    private void initSubItems(OrderDetails orderDt) {
        // 设置服务订单列表
        double price = 0;
        DecimalFormat df = new DecimalFormat("####0.00");
        // This runs on every reload, so old rows must be removed or they would pile up under the
        // new ones.
        if (itemLayout.getChildCount() > 0) {
            itemLayout.removeAllViews();
        }
        List<Price> items = orderDt.getItems();

        //动态计算价格
        double goodPrice =0; //商品价格

        // Sums price × quantity over the rows into goodPrice, the figure later compared with the
        // server's goods total to detect a delivery fee.
        for (int i = 0; i < items.size(); i++) {
            Price item = items.get(i);

            View view = View.inflate(this, R.layout.layout_order_guest_sub_item, null);
            View divLine = view.findViewById(R.id.order_guest_sub_item_div_line);
            MyImageView imageView = (MyImageView) view.findViewById(R.id.order_guest_sub_item_image);
            TextView tvPlace = (TextView) view.findViewById(R.id.order_guest_sub_item_name);
            TextView tvSkuName = (TextView) view.findViewById(R.id.order_guest_sub_item_sku_name);
            TextView tvExtraNote = (TextView) view.findViewById(R.id.order_guest_sub_item_extra_note);
            TextView tvNum = (TextView) view.findViewById(R.id.order_guest_sub_item_num);
            TextView tvPrice = (TextView) view.findViewById(R.id.order_guest_sub_item_price);

            if(i==0){
                divLine.setVisibility(View.GONE);
            }else {
                divLine.setVisibility(View.VISIBLE);
            }
            ImageLoader.getInstance().displayImage(item.getPicUrl(), imageView, options);
            tvPlace.setText(item.getName());

            String extraNote = item.getExtraNote();
            if(TextUtils.isEmpty(extraNote) || "null".equals(extraNote)){
                tvExtraNote.setVisibility(View.GONE);
            }else {
                tvExtraNote.setVisibility(View.VISIBLE);
                tvExtraNote.setText(extraNote);
            }

            double singlePrice = item.getPrice();
            int itemNum = item.getQuantity();
            // A quantity below 1 is shown and summed as 1, e.g. quantity 0 at 30 shows ×1 and adds
            // 30.
            if (itemNum < 1) { // 临时解决 全部goodsNum <=0 的问题
                itemNum = 1;
            }
            double itemSum = singlePrice * itemNum;
            goodPrice = itemSum + goodPrice;

            tvNum.setText(String.format(Locale.CHINA,"×%d", itemNum));

            // 设置sku规格
            String skuName = item.getSkuName();
            // With a SKU the row shows skuPrice × quantity, while goodPrice above still sums the
            // plain price.
            if(!TextUtils.isEmpty(skuName)){
                tvSkuName.setText(skuName);
                double skuPrice = item.getSkuPrice();
                tvPrice.setText(Util.priceFormat(skuPrice*itemNum, 2));
            }else {
                tvPrice.setText(Util.priceFormat(itemSum, 2));
            }

            view.setTag(item);
            // A tap opens the item's detail page: supermarket details for category "200", price
            // details otherwise; fast double taps are dropped.
            view.setOnClickListener(v -> {
                if (Util.isFastDoubleClick()){
                    return ;
                }
                Price item1 = (Price) v.getTag();
                if (item1 != null) {
                    Intent intent = new Intent(GuestOrderActivity.this, SupermarketDetailsActivity.class);
                    if (TextUtils.equals(orderDetails.getServiceCategory(), "200")) {
                        intent.setClass(GuestOrderActivity.this, SupermarketDetailsActivity.class);
                    }else {
                        intent.setClass(GuestOrderActivity.this, ServicePriceDetailsActivity.class);
                    }
                    intent.putExtra("id", item1.getId());
                    startActivity(intent);
                }
            });

            itemLayout.addView(view);
        }

        //商品总额
        double total = new BigDecimal(orderDt.getNoFixFeePrice())
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        //商品总额与各条目合计的差额
        double delivery =new BigDecimal((total - goodPrice))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // Both totals above are rounded half-up to cents before comparing, so a float tail such as
        // 59.9999 against 60 is not mistaken for a delivery gap.
        boolean isPeisongfei = false;
        boolean isHasQTCost = false;
        //订单subitem的配送费的设置
        if ((delivery > 0 || total == 0) && orderDt.getFixFee() > 0) {
            isPeisongfei = true;
            price = orderDt.getFixFee();
            tv_peisongfei.setText(String.format("%s元", df.format(orderDt.getFixFee())));
            layout_peisongfei.setVisibility(View.VISIBLE);
        } else {
            layout_peisongfei.setVisibility(View.GONE);
        }

        //增项费用的显示
        double couponBill = new BigDecimal(orderDt.getExtraFee())
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // couponBill holds the rounded extra fee here; it is reassigned further down to the coupon
        // amount, which is the value the payable formula subtracts.
        if (couponBill != 0) {
            isHasQTCost = true;
            tv_extra.setText(String.format("%s元", df.format(couponBill)));
            layout_extra.setVisibility(View.VISIBLE);

            String extraFeeName = orderDt.getExtraFeeName();
            if(TextUtils.isEmpty(extraFeeName) || TextUtils.equals(extraFeeName, "null")){
                extraFeeName = "增项费用";
            }
            tv_extra_name.setText(extraFeeName);
        } else {
            layout_extra.setVisibility(View.GONE);
        }

        // 补差价的显示
        OrderDetails.AppendOrder sucAppendOrder = orderDt.getAllStatusAppendOrder();
        // Only a PAID append order is shown. Its goods part is bill − extraFee − itemsBill, e.g.
        // 160 − 10 − 130 shows 20.00元; paid add-on rows are rebuilt, and the extra fee row shows
        // only above 0.009, so anything under one cent counts as none.
        if (sucAppendOrder != null && TextUtils.equals(sucAppendOrder.getStatus(),"PAID")) {
            // 支付完成了
            double fee = sucAppendOrder.getBill(); // 补差价的总费用
            double bcj = fee - sucAppendOrder.getExtraFee() - orderDt.getAllStatusAppendOrder().getItemsBill(); // 商品费用
            tv_bcj.setText(String.format("%s元", df.format(bcj)));
            layout_bcj.setVisibility(View.VISIBLE);

            String note = sucAppendOrder.getNote();
            if (TextUtils.isEmpty(note) || "null".equals(note)) {
                tv_bcj_note.setVisibility(View.GONE);
            } else {
                tv_bcj_note.setVisibility(View.VISIBLE);
                tv_bcj_note.setText(note);
            }

            bcj_items.removeAllViews();
            ArrayList<Price> appendItems = orderDt.getAppendItems();
            if (appendItems != null) {
                for (Price item : appendItems) {
                    View view = createAppendBillPriceItems(item);
                    bcj_items.addView(view);
                }
            }

            double extraFee = sucAppendOrder.getExtraFee(); // 补差价额外费用
            if (extraFee > 0.009) {
                tv_bcj_extra_fee.setText(String.format("%s元", df.format(extraFee)));
                bcj_extra_fee_layout.setVisibility(View.VISIBLE);
            }else{
                bcj_extra_fee_layout.setVisibility(View.GONE);
            }
        } else {
            layout_bcj.setVisibility(View.GONE);
        }

        //配送费和增项费用的分割线显示
        if (isPeisongfei || isHasQTCost) {
            qtLayout1.setVisibility(View.VISIBLE);
        } else {
            qtLayout1.setVisibility(View.GONE);
        }

        boolean isHasRefundOrCoupon = false;
        //退款的显示
        OrderDetails.AppendOrder partReturnOrders = orderDt.getAllStatusPartReturnOrder();
        // A partial refund is shown only once its status is RETURNED, as a negative amount.
        if (partReturnOrders != null && TextUtils.equals(partReturnOrders.getStatus(),"RETURNED")) {
            // 部分退款完成
            tv_refund.setText(String.format("-%s元", df.format(partReturnOrders.getBill())));
            layout_refund.setVisibility(View.VISIBLE);
            isHasRefundOrCoupon = true;
        } else {
            layout_refund.setVisibility(View.GONE);
        }

        //优惠券抵扣情况的显示
        couponBill = orderDt.getCouponBill();
        // A coupon amount of zero or less hides the coupon row; an empty name keeps the previous
        // label text.
        if (couponBill > 0) {
            tv_coupon.setText(String.format("-%s元", df.format(couponBill)));
            layout_coupon_bill.setVisibility(View.VISIBLE);

            String couponName = orderDt.getCouponName();
            if(!TextUtils.isEmpty(couponName)){
                tv_couponName.setText(couponName);
            }
            isHasRefundOrCoupon = true;
        } else {
            layout_coupon_bill.setVisibility(View.GONE);
        }

        //是否显示下部固定的布局
        if (isHasRefundOrCoupon) {
            qtLayout2.setVisibility(View.VISIBLE);
        } else {
            qtLayout2.setVisibility(View.GONE);
        }

        //总的价格的显示
        totalMoneyAll = ArithTool.sub(orderDt.getTotalPrice() + price, couponBill);
        // totalMoneyAll is totalPrice plus the shown delivery fee minus the coupon, through
        // ArithTool.sub, e.g. 65 + 5 − 10 = 60. A negative value means money goes back: the label
        // switches to "待收金额" and the absolute value is shown.
        if(totalMoneyAll < 0){//要退回的价格
            text_actual.setText("待收金额:");
            tv_actual_money.setText(String.format("%s元", df.format(-totalMoneyAll)));
        }else {
            tv_actual_money.setText(String.format("%s元", df.format(totalMoneyAll)));
            //待支付与实支付的判断
            if (orderDetails.getPaid() == 0) {
                // A non-negative total is labelled payable while unpaid and paid once getPaid is
                // non-zero.
                text_actual.setText("待付金额:");
            }else {
                text_actual.setText("实付金额:");
            }
        }
    }

    /**
     * 增减项目条目的item创建
     * @param item
     * @return
     */
    private View createAppendBillPriceItems(Price item){
        // Builds one read-only row for a paid add-on; quantity below 1 shows as 1 and the price is
        // price × that quantity, e.g. 25 × 2 shows 50.
        View addrView = View.inflate(GuestOrderActivity.this, R.layout.layout_order_guest_append_bill_price_item, null);

        TextView tvname = (TextView) addrView.findViewById(R.id.order_guest_append_bill_item_name);
        TextView tvnum = (TextView) addrView.findViewById(R.id.order_guest_append_bill_item_num);
        TextView tvprice = (TextView) addrView.findViewById(R.id.order_guest_append_bill_item_price);

        tvname.setText(item.getName());

        double price = item.getPrice();
        int itemNum = item.getQuantity();
        if (itemNum < 1) { // 临时解决 全部goodsNum <=0 的问题
            itemNum = 1;
        }
        tvnum.setText(String.valueOf(itemNum));
        tvprice.setText(Util.priceFormat(price*itemNum, 2));
        return addrView;
    }

    /**
     * 将所有的FOOTER 按钮统统设置成消失状态
     */
    private void setBtnGone() {
        // Hides the footer actions and the modify buttons and locks the remark box; each
        // setOrderStatus case calls this first so that only that case's buttons end up visible.
        mBtnCancelOrder.setVisibility(View.GONE);
        mBtnApliy.setVisibility(View.GONE);
        mBtnOrderDelete.setVisibility(View.GONE);
        mBtnOrderComment.setVisibility(View.GONE);
        mBtnRefund.setVisibility(View.GONE);
        mBtnCancl.setVisibility(View.GONE);
        mBtnCompletedOrder.setVisibility(View.GONE);
        mBtnCompletedOrderAgain.setVisibility(View.GONE);
        btnModifyTime.setVisibility(View.GONE);
        btnModifyAddress.setVisibility(View.GONE);
        btnModifyRemark.setVisibility(View.GONE);
        et_detailsRemark.setEnabled(false);
    }

    /**
     * 设置状态和时间
     * @param item
     */
    private void setOrderActionTime(OrderStatusItem item) {
        // A null item leaves the header as it was.
        if (item != null) {
            timeTxt1.setText(sdf2.format(new Date(item.getCreatetime())));
            guestTxt1.setText(item.getSellerTitle());
        }
    }

    /***
     * 设置订单状态
     * 这边当商家接单后就不能取消订单了
     * @param status
     */
    private void setOrderStatus(int status ) {
        // Maps the order status to footer buttons and edit controls: 0 and 9 allow cancelling and
        // editing, 1 and 10 allow completing, 2 and 6 comment, share and reorder, 3, 4, 5 and 13
        // are cancelled states with a reason text, 7 and 8 reorder or delete, 11 withdraws a
        // refund, and 12 hides the footer. Other values keep the state left by
        // resetButtonVisibility.
        switch (status) {
            case 0: // 未接单

                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCancelOrder.setVisibility(View.VISIBLE);
                btnModifyTime.setVisibility(View.VISIBLE);
                ((TextView)btnModifyTime.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_1));
                btnModifyAddress.setVisibility(View.VISIBLE);
                ((TextView)btnModifyAddress.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_1));
                btnModifyRemark.setVisibility(View.VISIBLE);
                et_detailsRemark.setEnabled(true);
                break;

            case 1: //已接单

                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCompletedOrder.setVisibility(View.VISIBLE);

                // paidTOF may add the pay or refund button next to complete, depending on online
                // payment and the paid flag.
                paidTOF(orderDetails.getOnlinePay()); // 判断在线支付的情况
                // In status 1 the time and address buttons stay visible but grey; tapping them
                // only gives a toast, since myOnClick allows edits in statuses 0 and 9 only.
                btnModifyTime.setVisibility(View.VISIBLE);
                ((TextView)btnModifyTime.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_hui));
                //商家接单，后禁止取消订单
                btnModifyAddress.setVisibility(View.VISIBLE);
                ((TextView)btnModifyAddress.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_hui));
                break;

            case 2: //已完成

                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnOrderComment.setVisibility(View.VISIBLE);
                mBtnOrderShare.setVisibility(View.VISIBLE);
                mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);

                paidTOF(orderDetails.getOnlinePay()); // 判断在线支付的情况
                // Runs after paidTOF so a completed order never keeps the refund button paidTOF
                // may have shown.
                mBtnRefund.setVisibility(View.GONE); // 隐藏退款按钮
                break;

            case 3:
            case 4:
            case 5:
            case 13: // 各种已取消的情况

                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
                mBtnOrderDelete.setVisibility(View.VISIBLE);

                // The cancel reason text depends on who cancelled; 13 is the automatic timeout
                // case.
                if (status == 3) {
                    cancelTvNote.setText("非常抱歉，该商家暂时不能为您提供服务。");
                }else if(status == 4){
                    cancelTvNote.setText("该订单已被您取消，如有疑问，请联系到家客服。");
                }else if(status == 5){
                    cancelTvNote.setText("该订单已取消，如有疑问，请及时联系到家客服。");
                }else {
                    cancelTvNote.setText("由于商家长时间未处理，系统已自动取消。");
                }
                break;

            case 6:
                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnOrderComment.setVisibility(View.VISIBLE);
                mBtnOrderShare.setVisibility(View.VISIBLE);
                mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
                break;

            case 7:
            case 8:
                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnOrderShare.setVisibility(View.VISIBLE);
                mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
                mBtnOrderDelete.setVisibility(View.VISIBLE);
                break;

            case 11: //申请退款
                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCancl.setVisibility(View.VISIBLE);
                break;

            case 9:// 延时单 待商家确认
                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCancelOrder.setVisibility(View.VISIBLE);
                // Status 9 is judged as if paid online: with a positive price it shows pay when
                // unpaid and refund when paid.
                paidTOF(1); // 按在线支付的情况判断

                btnModifyTime.setVisibility(View.VISIBLE);
                ((TextView)btnModifyTime.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_1));
                btnModifyAddress.setVisibility(View.VISIBLE);
                ((TextView)btnModifyAddress.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.text_1));
                btnModifyRemark.setVisibility(View.VISIBLE);
                et_detailsRemark.setEnabled(true);
                break;

            case 10: //延迟待确认单
                setBtnGone();
                bottomLayout.setVisibility(View.VISIBLE);
                mBtnCompletedOrder.setVisibility(View.VISIBLE);
                paidTOF(orderDetails.getOnlinePay()); // 判断在线支付的情况
                break;

            case 12:// 商户拒绝退款
                setBtnGone();
                // Status 12 hides the whole footer and leaves only the handover note.
                bottomLayout.setVisibility(View.GONE);
                cancelTvNote.setText("申请被拒绝，已移交官方处理，请您保持电话通畅");
                break;
        }
    }

    /**
     * 恢复按钮的默认状态
     */
    private void resetButtonVisibility() {
        // Hides the payment-related buttons before each redraw, so a status missing from
        // setOrderStatus does not keep the previous order's buttons.
        mBtnCancelOrder.setVisibility(View.GONE);
        mBtnApliy.setVisibility(View.GONE);
        mBtnOrderComment.setVisibility(View.GONE);
        mBtnCompletedOrder.setVisibility(View.GONE);
        mBtnCancl.setVisibility(View.GONE);
        mBtnRefund.setVisibility(View.GONE);
    }

    /**
     * 在线支付的情况，完成等按钮的显示情况
     * <pre>
     * 立即支付、申请退款、取消退款等的按钮判断
     * </pre>
     */
    private void paidTOF(int onlinePay) {
        // Recomputes a price separately from initSubItems: the sum of price × raw quantity, plus
        // the fixed fee under the same delivery rule, plus the extra fee. With a positive result
        // and onlinePay 1, unpaid shows pay and paid shows refund; otherwise both hide. Example:
        // 60 + 5 + 0 = 65, onlinePay 1 and paid 0 show the pay button.
        double price = 0;
        for (Price p : orderDetails.getItems()) {
            double folt = p.getPrice();
            // Unlike initSubItems, the quantity is not raised to 1 here, so a zero-quantity item
            // adds nothing.
            int itemNum = p.getQuantity();
            price += folt * itemNum;
        }

        // 订单列表里面详细数目的总和price
        double prices =new BigDecimal(orderDetails.getNoFixFeePrice())
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        //商品总额与各条目合计的差额
        double a25=new BigDecimal((prices - price))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Same rounded comparison as initSubItems: a goods total above the item sum, or a zero
        // goods total, with a fixed fee present adds that fee.
        if ((a25 > 0 || prices == 0) && orderDetails.getFixFee() > 0) { // 加上配送费
            price += orderDetails.getFixFee();
        }

        // 额外费用 增收费用
        price += orderDetails.getExtraFee();

        if (price > 0 && onlinePay == 1) {
            // 非立即支付，可进行申请退款和取消退款操作
            if (orderDetails.getPaid() == 0) {
                // 当只能在线支付和未支付的时候用
                mBtnApliy.setVisibility(View.VISIBLE);
                mBtnRefund.setVisibility(View.GONE);
            } else {
                mBtnApliy.setVisibility(View.GONE);
                mBtnRefund.setVisibility(View.VISIBLE);
            }
        } else {
            // 立即支付
            mBtnApliy.setVisibility(View.GONE);
            mBtnRefund.setVisibility(View.GONE);
        }
    }

    /**
     * 申请退款
     */
    private void requestCancelOrder() {
        // The refund page gets the current payable amount and the appointment time; code 105
        // returning 200 reloads the order.
        Intent intent = new Intent(this, OrderRefundActivity.class);
        intent.putExtra("mOrderId", mOrderId);
        intent.putExtra("bill", totalMoneyAll);
        intent.putExtra("time", orderDetails.getAppointTime());
        startActivityForResult(intent, 105);
    }

    /**
     * 完成订单
     */
    private void finishOrder(){
        // Asks for confirmation first. On accept, location is tried only off MIUI and when both
        // location permissions are granted; otherwise the order is confirmed without coordinates.
        MyAlertDialog dialog = new MyAlertDialog(GuestOrderActivity.this);
        dialog.setTitle("您确定商家已经服务完成？");
        dialog.setMessage("您“确定”完成后，您已支付的费用将正式结算给商家，交易就算愉快的完成了");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", v -> {
            dialog.dismiss();
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};
            boolean isMIUI = AndroidRomUtil.isMIUI();
            PermissionsChecker checker = new PermissionsChecker(this);
            if(isMIUI || checker.lacksPermissions(permissions)){ // 没有打开这个权限，不使用定位，直接使用原来的版本
                requestConfirmOrder(null,null);
            }else {
                requestLocation();
            }
        });

        // Hiding the keyboard is posted 100 ms later so it runs after the dialog has gone.
        dialog.setOnDismissListener(dialog12 -> new Handler().postDelayed(this::hideSoftInput,100));
    }

    /**
     * 开始进行定位
     */
    private void requestLocation() {
        //定位
        LocationClient mLocationClient = new LocationClient(this);
        // Requests high-accuracy bd09ll fixes every second. The first callback stops the client
        // and confirms, sending null coordinates when either value equals Double.MIN_VALUE.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                String lat = null;
                String lon = null;
                if (bdLocation != null) {
                    if(bdLocation.getLatitude()!= Double.MIN_VALUE &&
                            bdLocation.getLongitude()!= Double.MIN_VALUE){
                        lat = String.valueOf(bdLocation.getLatitude());
                        lon = String.valueOf(bdLocation.getLongitude());
                    }
                }

                mLocationClient.stop();
                requestConfirmOrder(lat,lon);
            }
        });
        mLocationClient.start();

        // The progress dialog is created here if missing and shown while waiting for the first
        // fix.
        if(mProgressDialog == null){
            mProgressDialog = new MyProgressBarDialog(GuestOrderActivity.this);
        }
        mProgressDialog.show();
    }

    private void requestConfirmOrder(String lat,String lon){
        // Confirms completion, then opens the comment page with commentBonus from the response,
        // defaulting to 0; lat and lon may be null.
        mProgressDialog.show();
        OrderManager.getInstance(GuestOrderActivity.this).confirmOrder(mOrderId, lat, lon, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }

                JSONObject data = object.optJSONObject("data");
                Intent intent = new Intent(GuestOrderActivity.this, CommentOrderActivity.class);
                intent.putExtra("myOrderId",mOrderId);
                intent.putExtra("serviceTitle", orderDetails.getServiceTitle());
                intent.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
                String serviceCategory = orderDetails.getServiceCategory();
                boolean isFengwu = serviceCategory != null &&  serviceCategory.startsWith("4");
                intent.putExtra("isFengwu",isFengwu);
                if(data != null){
                    intent.putExtra("comment_bonus", data.optDouble("commentBonus", 0));
                }
                startActivity(intent);
            }

            @Override
            public void onFail(String error) {
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                MyToast.showToast(GuestOrderActivity.this,error);
            }
        });
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {
        // Builds a new dialog on each call. tvSelectedReason and refuseOrderListView are fields
        // because myOnClick and onItemClick reach them from outside this method.
        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        dialog.setContentView(R.layout.dialog_content_edittext);

        View layout = dialog.findViewById(R.id.dialog_layout);
        // The dialog is 80% of the screen width using integer steps: 1080 px gives 108 × 8 = 864
        // px.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(screenWidth / 10 * 8, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(fl);
        EditText etRemark = (EditText) dialog.findViewById(R.id.dialog_edit_content);
        tvSelectedReason = (TextView) dialog.findViewById(R.id.dialog_edit_selected_content);
        View spinner = dialog.findViewById(R.id.dialog_edit_spinner);
        refuseOrderListView = (MyFlexibleListView) dialog.findViewById(R.id.dialog_edit_listview);
        refuseOrderListView.setSelector(android.R.color.transparent);
        NoteAdapter noteAdapter = new NoteAdapter();
        refuseOrderListView.setAdapter(noteAdapter);
        refuseOrderListView.setOnItemClickListener(this);
        spinner.setOnClickListener(this);
        // With no configured reasons the picker is hidden and only the typed note remains.
        if(noteList == null || noteList.size() == 0){
            spinner.setEnabled(false);
            spinner.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(v -> {
            String note = tvSelectedReason.getText().toString();
            String note2 = etRemark.getText().toString().trim();
            // At least one of the picked reason and the typed note is required; both are sent
            // joined by one space, e.g. reason "A" and an empty note send "A ".
            if (!TextUtils.isEmpty(note) || !TextUtils.isEmpty(note2)) {
                mProgressDialog.show();
                OrderManager.getInstance(GuestOrderActivity.this).cancelOrder(mOrderId, note + " " + note2, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        MyToast.showToast(GuestOrderActivity.this, "取消订单成功");
                        if(mProgressDialog != null){
                            mProgressDialog.cancel();
                        }
                        // The reload is delayed one second after the success toast.
                        new Handler().postDelayed(() -> GuestOrderActivity.this.loadOrderInfo(),1000);
                    }

                    @Override
                    public void onFail(String error) {
                        MyToast.showToast(GuestOrderActivity.this,error);
                        if(mProgressDialog != null){
                            mProgressDialog.cancel();
                        }
                    }
                });

                dialog.dismiss();
            } else {
                MyToast.showToast(GuestOrderActivity.this, "求求您选择或填写一下取消原因吧");
            }
        });

        dialog.setOnDismissListener(dialog1 -> new Handler().postDelayed(this::hideSoftInput,100));
        dialog.show();
        // Focuses the note box 200 ms after showing so the keyboard can come up for typing.
        etRemark.requestFocus(200);
    }
    /**
     * 退款原因适配器
     */
    private class NoteAdapter extends BaseAdapter {

        /**
         * Lists noteList; getItemId returns the position, which onItemClick relies on when it
         * indexes noteList by id.
         */
        @Override
        public int getCount() {
            return noteList == null ? 0 : noteList.size();
        }

        @Override
        public Object getItem(int position) {
            return noteList == null ? null : noteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(GuestOrderActivity.this, R.layout.listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_listview_item_number);
                viewHolder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_listview_item_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The shared row layout has a delete button that this list never uses, so it is
            // hidden.
            viewHolder.ibDelete.setVisibility(View.GONE);

            viewHolder.tvAddress.setText(noteList.get(position));
            return convertView;
        }

        private class ViewHolder {
            private TextView tvAddress;
            private ImageButton ibDelete;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id equals the position because getItemId returns the position.
        String text = noteList.get((int)id);
        tvSelectedReason.setText(text);
        refuseOrderListView.setVisibility(View.GONE);
    }

    /**
     * 删除订单
     */
    private void deleteOrder() {
        // On success the page closes one second later; on failure it stays open with the error.
        mProgressDialog.show();
        OrderManager.getInstance(GuestOrderActivity.this).deleteOrder(mOrderId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                MyToast.showToast(GuestOrderActivity.this, "订单删除成功");
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                new Handler().postDelayed(GuestOrderActivity.this::finish,1000);
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(GuestOrderActivity.this,error);
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }
        });
    }

    // 打开联系商家的选项：在线咨询或拨打电话
    private void openChatActivity() {
        // Applies the action-sheet theme before building. The merchant phone is added as a second
        // option only with a phone, a dialer, and a status other than "9" or "5"; chat is always
        // offered.
        setTheme(R.style.ActionSheetStyleiOS7);
        final String phone = orderDetails.getSellerPhone();
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        String statusId = orderDetails.getStatusId();
        if (TextUtils.isEmpty(phone) || !canCall || TextUtils.equals(statusId,"9") || TextUtils.equals(statusId,"5")) {
            builder.setOtherButtonTitles("在线咨询");
        }else {
            builder.setOtherButtonTitles("在线咨询", phone);
        }
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                String[] otherButtons = actionSheet.getOtherButtonTitles();

                // Options are told apart by their title text: the chat title opens chat, and any
                // other option dials.
                if(otherButtons!= null && otherButtons.length > index){
                    if(TextUtils.equals(otherButtons[index],"在线咨询")){ // 点击了在线咨询
                        toChatPage();
                    }else {
                        myCall();
                    }
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }
        });
        builder.show();
    }

    // 给商户打电话
    private void myCall() {
        // Dials the merchant only with a phone and a dialer, first logging the call through
        // uploadUserCallAction when a user is known.
        String phone = orderDetails.getSellerPhone();
        if(TextUtils.isEmpty(phone)){
            return;
        }

        if(canCall){
            User user = UserManager.getInstance(this).getUser();
            if(user != null){
                UserManager.getInstance(this).uploadUserCallAction(user.getUserId(),orderDetails.getServiceId(),phone);
            }
            Intent dial_intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            dial_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(dial_intent);
        }else {
            MyToast.showToast(this,"无法调用拨号界面");
        }
    }

    /**
     * 跳转到在线咨询的页面
     */
    private void toChatPage(){
        // Refuses chatting when the seller id equals the logged-in user's id; otherwise opens chat
        // with the seller's id and getSellerEaseMobId.
        if (checkIsLogin()) {
            String userName = orderDetails.getSellerId();

            if(TextUtils.equals(userName, UserManager.getInstance(this).getUser().getUserId())){
                MyToast.showToast(this, "不能和自己聊天！");
                return;
            }
            Intent intent = new Intent();
            intent.setClass(this, MyChatActivity.class);
            intent.putExtra("userId", userName);
            intent.putExtra("easeMobId",orderDetails.getSellerEaseMobId());
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press after a purchase is intercepted: it restarts through the splash,
        // broadcasts changeActivityId 3, finishes and consumes the key. All others go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if(isBuyOrder){// 返回到首页
                openSplash();
                Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                intent.putExtra("changeActivityId", 3);
                sendBroadcast(intent);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 修改地址--地址和联系人
     */
    private void modifyOrderAddress(){
        // The full address already ends with the door number, which is passed separately, so the
        // part after the last space is dropped: "Main Street 5B" becomes "Main Street"; an address
        // with no space is kept whole. The result returns with request code 111.
        String doorNum = orderDetails.getHouse(); //门牌号
        String contact = orderDetails.getContactPerson();
        String phone = orderDetails.getBuyerPhone();//联系人电话

        String address2 = orderDetails.getAddress();//完整地址名，门牌号也包括了
        int index = address2.lastIndexOf(" ");
        String address = index < 0 ? address2 : address2.substring(0,index);

        Intent intent = new Intent(GuestOrderActivity.this,ModifyOrderAddressActivity.class);
        intent.putExtra("addressName",address);
        intent.putExtra("doorNum",doorNum);
        intent.putExtra("phone",phone);
        intent.putExtra("contact",contact);
        intent.putExtra("orderId",orderDetails.getOrderId());
        startActivityForResult(intent, 111);
    }

    /**
     * Does nothing for an empty phone; the only option dials the number shown on it.
     */
    private void showPhoneDialog(final String phone){
        if(TextUtils.isEmpty(phone)){
            return;
        }

        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles(phone);
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                String[] otherButtons = actionSheet.getOtherButtonTitles();
                if(otherButtons!= null && otherButtons.length > 0) {
                    Intent dial_intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + otherButtons[0]));
                    dial_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(dial_intent);
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean b) {

            }
        });
        builder.show();
    }

    /**
     * 加载修改订单时间所需的服务时间
     */
    private void loadServiceTime() {
        //请求服务时间列表的数据priceId
        String priceId = null;
        // Builds query parameters, each starting with "&", for the time picker. priceId and the
        // real quantity are sent only for a single-item order; several items send no priceId and
        // quantity 1.
        List<Price> items = orderDetails.getItems();

        // 数量和价格id
        int num = 0;

        int size = items.size();
        if(size == 1){//只有一个点的时候
            Price p = items.get(0);
            priceId = p.getId();
            num = p.getQuantity();
        }

        Address address = new Address();
        address.setCity(orderDetails.getCity());
        address.setAddr(orderDetails.getStreet());
        address.setDoorNum(orderDetails.getHouse());
        address.setLat(orderDetails.getLat());
        address.setLot(orderDetails.getLot());


        StringBuilder h5pParams = new StringBuilder();
        try {
            // Location parameters are added only when the order has a city; an encoding failure
            // keeps whatever was appended before it.
            if (!TextUtils.isEmpty(address.getCity())) {
                h5pParams.append("&manualCity=").append(URLEncoder.encode(address.getCity(), "UTF-8"))
                        .append("&lot=").append(address.getLot())
                        .append("&lat=").append(address.getLat());
                if (address.getName() != null) {//选择街道
                    h5pParams.append("&street=").append(URLEncoder.encode(address.getName(), "UTF-8"));
                }
                if (address.getDoorNum()!= null){//门牌号
                    h5pParams.append("&house=").append(URLEncoder.encode(address.getDoorNum(), "UTF-8"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Technician tv = orderDetails.getTv();//技师id
        if(tv != null && !TextUtils.isEmpty(tv.getDwid())){
            h5pParams.append("&techId=").append(tv.getDwid());
        }
        if(priceId != null){
            h5pParams.append("&priceId=").append(priceId);
        }

        if(num == 0){
            num = 1;
        }
        h5pParams.append("&quantity=").append(num);

        Intent intent = new Intent(GuestOrderActivity.this, SelectBuyTimeActivity.class);
        String paramStr = h5pParams.toString();
        if(!TextUtils.isEmpty(paramStr)){
            intent.putExtra("technician_request_data", paramStr);
        }

        if(tv != null){
            intent.putExtra("technician_id", tv.getDwid());
            intent.putExtra("isTechTime", true);
        }
        intent.putExtra("service_id", orderDetails.getServiceId());
        // Seconds and milliseconds are fixed at 00.000, the same form requestModifyTime sends; the
        // picker's result returns with request code 1.
        SimpleDateFormat sdkdd = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000"  , Locale.CHINA);
        String appointmentTime = sdkdd.format(new Date(orderDetails.getAppointTime())); //预约时间
        intent.putExtra("appointTime", appointmentTime);
        intent.putExtra("appointmentTips", orderDetails.getAppointmentTips()); //预约提示
        startActivityForResult(intent, 1);
    }
    private void requestModifyTime(String appointTime){
        // PUTs the new time (RequestParams sets the method, isPost marks it as a body request) and
        // reloads the order on success; with no user it returns before sending.
        User user = UserManager.getInstance(this).getUser();
        if(user == null){
            return;
        }

        mProgressDialog.show();
        RequestParams params = new RequestParams();
        params.setRequestMethod("PUT");
        params.addBodyParameter("orderId", mOrderId);
        params.addBodyParameter("userId",user.getUserId());
        params.addBodyParameter("appointTime",appointTime);

        String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/order/" + mOrderId;
        DownloadTask task = new DownloadTask();
        task.mUrl = mUrl;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "requestModifyTime";
        task.mId = "requestModifyTime";
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                mProgressDialog.cancel();
                MyToast.showToast(GuestOrderActivity.this, "修改成功");
                loadOrderInfo();   // 重新设置预约时间
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(GuestOrderActivity.this, error);
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }
        });
    }

    private void requestModifyNote(String note){
        // Same PUT as requestModifyTime but with the note; success only clears focus, since the
        // box already shows the saved text.
        User user = UserManager.getInstance(this).getUser();
        if(user == null){
            return;
        }
        mProgressDialog.show();
        RequestParams params = new RequestParams();
        params.setRequestMethod("PUT");
        params.addBodyParameter("orderId", mOrderId);
        params.addBodyParameter("userId",user.getUserId());
        params.addBodyParameter("note",note);

        String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/order/" + mOrderId;
        DownloadTask task = new DownloadTask();
        task.mUrl = mUrl;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "requestModifyNote";
        task.mId = "requestModifyNote";
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                mProgressDialog.cancel();

                MyToast.showToast(GuestOrderActivity.this, "修改成功");
                if(et_detailsRemark != null){
                    et_detailsRemark.clearFocus();
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(GuestOrderActivity.this, error);
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 补差价时，动态加载的价格
     */
    private void loadAppendBillPriceList() {
        // Needs a loaded order for the service id, city and technician.
        if (orderDetails == null){
            return;
        }

        // 加载加钟加项的价格，动态计算
        StringBuilder h5pParams = new StringBuilder();
        h5pParams.append(DaowayApplication.BASE_URL);
        h5pParams.append("/daoway/rest/servicePrice/").append(orderDetails.getServiceId()).append("/prices_by_attribute");
        try {
            // "?manualCity=" is appended before encoding, so the "?" is present even if encoding
            // throws, and dwid below joins with "&".
            h5pParams.append("?manualCity=").append(URLEncoder.encode(orderDetails.getCity(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Technician tv = orderDetails.getTv(); //技师id
        if(tv != null && !TextUtils.isEmpty(tv.getDwid())){
            if(h5pParams.toString().contains("?")){
                h5pParams.append("&dwid=");
            }else {
                h5pParams.append("?dwid=");
            }
            h5pParams.append(tv.getDwid());
        }

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = h5pParams.toString();
        task.mIsSimple = true;
        task.mTag = "loadAppendBillPriceList";
        task.mId = "loadAppendBillPriceList";
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONArray array = object.optJSONArray("data");

                // Each array entry becomes a Price; a missing array yields an empty list, and the
                // dialog then hides the add-on section.
                ArrayList<Price> dateList = new ArrayList<>();
                if (array != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        Price price = gson.fromJson(array.opt(i).toString(), Price.class);
                        dateList.add(price);
                    }
                }

                // The list object is kept and refilled because the dialog's adapter reads the
                // field, not a copy.
                if(appendBillItems == null){
                    appendBillItems = new ArrayList<>();
                }else {
                    appendBillItems.clear();
                }

                appendBillItems.addAll(dateList);

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                openAppendBillDialog();// 打开补差价窗口
            }
            @Override
            public void onFail(String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(GuestOrderActivity.this, error);
            }
        });
    }

    private void loadDynamicExtraFeeAppend(){
        // Asks the server for the extra fee that matches the current selection; the total sent
        // already includes the previous extra fee. Success replaces appendBillExtraFee with the
        // returned bill, failure resets it to 0, and both redraw.
        double simplePrices = getItemsPriceMoney();
        double total = getAppendBillInputMoney() + simplePrices;
        total += appendBillExtraFee;

        String note = etAppendBillRemark.getText().toString().trim();

        OrderManager.getInstance(GuestOrderActivity.this).loadOrderDynamicExtraFeeAppend(mOrderId,
                total,simplePrices,appendBillItems,note,new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        JSONObject data = object.optJSONObject("data");
                        if(data != null){
                            appendBillExtraFee = data.optDouble("bill");
                        }
                        refreshAppendBillAmount();
                    }

                    @Override
                    public void onFail(String error) {
                        MyToast.showToast(GuestOrderActivity.this, error);
                        appendBillExtraFee = 0;
                        refreshAppendBillAmount();
                    }
                });
    }

    /**
     * 打开补差价的窗口
     * 1.当返回的商品的数据是空的时候不显示
     */
    private void openAppendBillDialog() {

        // Built lazily once and reused, so the views and listeners here are set up a single time;
        // later calls only reset values. The window is docked at the bottom at full width.
        if (mAppendBillDialog == null) {
            mAppendBillDialog = new Dialog(this, R.style.dialog_no_title);
            mAppendBillDialog.setContentView(R.layout.view_append_bill_dialog);

            etAppendBillMoney = (EditText) mAppendBillDialog.findViewById(R.id.layout_append_bill_et_money);
            etAppendBillRemark = (EditText) mAppendBillDialog.findViewById(R.id.layout_append_bill_et_remark);
            ImageView ivCancel = (ImageView) mAppendBillDialog.findViewById(R.id.but_append_bill_cancel);
            TextView tvConfirm = (TextView) mAppendBillDialog.findViewById(R.id.but_append_bill_confirm);
            mAppendBillListView = (ListView) mAppendBillDialog.findViewById(R.id.layout_append_bill_listview);
            TextView txt1 = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_money_txt);
            txt1.getPaint().setFakeBoldText(true);
            TextView txt2 = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_remark_txt);
            txt2.getPaint().setFakeBoldText(true);
            TextView txt3 = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_txt);
            txt3.getPaint().setFakeBoldText(true);
            jzjx_layout = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_layout);

            tv_jzjx_num = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_num);
            tvAppendBillAmount = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_price_sum);
            appendBillExtraFeeLayout = mAppendBillDialog.findViewById(R.id.layout_append_bill_extra_fee_layout);
            tvAppendBillExtraFee = (TextView) mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_extra_fee);
            etAppendBillMoney.getPaint().setFakeBoldText(true);
            // Each typed change schedules a debounced redraw of the totals; it does not ask the
            // server for a new quote.
            etAppendBillMoney.addTextChangedListener(new MyMoneyTextWatcher(this, etAppendBillMoney, editable -> refreshAppendBillAmount()));

            ivCancel.setOnClickListener(v -> mAppendBillDialog.cancel());
            tvConfirm.setOnClickListener(v -> {
                double money = getAppendBillInputMoney();
                // A typed amount under one cent with no add-ons chosen is refused, e.g. an empty
                // box and a count of 0 bring up the dialog.
                if (money < 0.01 && appendBillItemsPriceCount == 0) {
                    MyToast.showDialog(GuestOrderActivity.this, "请输入补差价金额或选择加钟加项");
                    return;
                }

                requestOrderAppendBill(money);// 修补差价
            });

            //补差价的对话框的Listener
            mAppendBillDialog.setOnDismissListener(dialog1 -> new Handler().postDelayed(this::hideSoftInput, 100));

            etAppendBillMoney.requestFocus(200);
            // 设置Window的属性
            Window window = mAppendBillDialog.getWindow();
            if(window != null){
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(wlp);
                window.setWindowAnimations(R.style.shareDialogWindowAnim);
            }
        }
        mAppendBillDialog.show();

        // A server-predicted amount above 0.009 is filled in and locked; otherwise the box is
        // cleared and left editable.
        double predictionFee = orderDetails.getNeedAppendBill();
        if(predictionFee > 0.009){ // 已有预计费用填入到输入框中
            etAppendBillMoney.setText(Util.getDecimalFormat().format(predictionFee));
            etAppendBillMoney.setEnabled(false);
        }else {
            etAppendBillMoney.setText("");
            etAppendBillMoney.setEnabled(true);
        }
        // Each opening starts with no extra fee and an empty remark, before the first redraw.
        appendBillExtraFee = 0;
        etAppendBillRemark.setText("");
        refreshAppendBillAmount();
        // 设置加钟加项
        int size = appendBillItems.size();
        if (size > 0) {
            jzjx_layout.setVisibility(View.VISIBLE);
            mAppendBillListView.setVisibility(View.VISIBLE);
            // Caps the list height so more than four add-ons scroll inside the dialog.
            mAppendBillListView.getLayoutParams().height = getListViewHeight(size);
            mAppendBillListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return appendBillItems == null ? 0 : appendBillItems.size();
                }

                @Override
                public Object getItem(int position) {
                    return appendBillItems == null ? null : appendBillItems.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = View.inflate(GuestOrderActivity.this, R.layout.item_append_bill_price, null);
                    TextView tvName = (TextView) view.findViewById(R.id.item_append_bill_tv_name);
                    TextView tvServiceTime = (TextView) view.findViewById(R.id.item_append_bill_tv_service_time);
                    TextView tvPrice = (TextView) view.findViewById(R.id.item_append_bill_tv_price);
                    TextView tvCount = (TextView) view.findViewById(R.id.item_append_bill_tv_count);
                    ImageView ivReduce = (ImageView) view.findViewById(R.id.item_append_bill_btn_count_reduce);
                    ImageView ivIncrease = (ImageView) view.findViewById(R.id.item_append_bill_btn_count_increase);
                    Price price = appendBillItems.get(position);

                    tvName.setText(price.getName());
                    tvPrice.setText(Util.priceFormat(price.getAppendPrice(), 0, price.getPriceUnit()));

                    // 处理服务时间
                    String serviceTime = price.getServiceTime();
                    if(TextUtils.isEmpty(serviceTime) || "null".equals(serviceTime)){
                        tvServiceTime.setVisibility(View.GONE);
                    }else {
                        tvServiceTime.setVisibility(View.VISIBLE);
                        tvServiceTime.setText(String.format("%s分钟", serviceTime));
                    }
                    int quantity = price.getQuantity();
                    // The minus button shows only for a quantity above 0, so a tap cannot drop
                    // below 0 from a visible button.
                    if (quantity > 0) {
                        tvCount.setText(String.valueOf(quantity));
                        ivReduce.setVisibility(View.VISIBLE);
                    } else {
                        tvCount.setText("");
                        ivReduce.setVisibility(View.GONE);
                    }
                    // Lowers the quantity by one, redraws the rows and asks for a new extra-fee
                    // quote.
                    ivReduce.setOnClickListener(v -> {

                        Price price1 = appendBillItems.get(position);
                        int quantity1 = price1.getQuantity();
                        price1.setQuantity(--quantity1);
                        notifyDataSetChanged();
                        loadDynamicExtraFeeAppend();
                    });
                    // Adds one, then raises to at least minBuyNum and caps at limitNum. Example:
                    // quantity 0 with minBuyNum "2" goes to 1, then 2; quantity 3 with limitNum 3
                    // goes to 4, builds the purchase-limit dialog and stays at 3.
                    ivIncrease.setOnClickListener(v -> {
                        Price price12 = appendBillItems.get(position);
                        int quantity12 = price12.getQuantity() + 1;

                        int minBuyNum = 1;
                        try {
                            minBuyNum = Integer.parseInt(price12.getMinBuyNum());
                        } catch (NumberFormatException e) {
                            // 解析失败时使用默认的最小购买数
                        }
                        if (minBuyNum < 1) {
                            minBuyNum = 1;
                        }
                        int limitNum = price12.getLimitNum();
                        if (limitNum < 1) {
                            // A limit below 1 means no limit.
                            limitNum = Integer.MAX_VALUE;
                        }
                        if (quantity12 <= minBuyNum) {
                            quantity12 = minBuyNum;
                        }
                        if (quantity12 > limitNum) {
                            MyConfirmDialog confirmDialog = new MyConfirmDialog(GuestOrderActivity.this);
                            confirmDialog.setTitle(String.format(Locale.CHINA,"该项目每单限购%d份",limitNum));
                            confirmDialog.setMessage("如需购买更多，请分成多次下单");
                            confirmDialog.setPositiveButton("我知道了", null);
                            confirmDialog.setCanceledOnTouchOutside(false);
                            quantity12 = limitNum;
                        }
                        price12.setQuantity(quantity12);
                        notifyDataSetChanged();

                        loadDynamicExtraFeeAppend(); // 动态加载价格
                    });

                    return view;
                }
            });

        } else {
            jzjx_layout.setVisibility(View.GONE);
            mAppendBillListView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops any pending redraw and schedules one 100 ms later, so fast edits cause a single
     * redraw.
     */
    private void refreshAppendBillAmount() {
        mAppendBillHandler.removeMessages(0);
        mAppendBillHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Sums appendPrice × quantity and, as a side effect, recounts appendBillItemsPriceCount.
     * Example: 50 × 2 and 30 × 1 give 130 with a count of 3; a null list gives 0 and a count of 0.
     */
    protected double getItemsPriceMoney() {
        appendBillItemsPriceCount = 0;
        if(appendBillItems == null){
            return 0;
        }

        double money = 0;
        for (Price item : appendBillItems) {
            money += item.getAppendPrice() * item.getQuantity();
            appendBillItemsPriceCount += item.getQuantity();
        }

        return money;
    }

    /**
     * Returns 0 for an empty or unparsable box instead of throwing.
     */
    protected double getAppendBillInputMoney() {
        double money = 0;
        try {
            String smoney = etAppendBillMoney.getText().toString().trim();
            if (!TextUtils.isEmpty(smoney)) {
                money = Double.parseDouble(smoney);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return money;
    }

    /**
     * 计算补差价的listview的高度
     * @param size
     * @return
     */
    private int getListViewHeight(int size) {
        // Rows are 44.5 dp each; up to four rows fit fully, and more show four and a half so the
        // cut-off row hints at scrolling. Example: 3 rows give 3 × h, 6 rows give 4.5 × h.
        int height = DisplayUtil.dip2px(this, 44.5f);
        return size <= 4 ? height * size : (int) (height * 4.5);
    }

    /**
     * 申请补差价
     * 申请补差价时，这边需要将额外费用一起加上
     */
    private void requestOrderAppendBill(double money) {
        // The total sent is typed money + add-ons + extra fee, e.g. 20 + 130 + 10 = 160. On
        // success the dialog closes and the payment page opens for the returned bill and append
        // order id, with code 105 reloading the order on result 200.
        mProgressDialog.show();

        double simplePrices = getItemsPriceMoney();
        double total = money + simplePrices;
        total += appendBillExtraFee;

        String note = etAppendBillRemark.getText().toString().trim();
        OrderManager.getInstance(this).loadOrderAppendBill(mOrderId,total,simplePrices,appendBillExtraFee,appendBillItems,note,new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONObject data = object.optJSONObject("data");
                // A success response without data leaves the progress dialog showing and the
                // append dialog open.
                if(data != null){
                    double bill = data.optDouble("bill"); //总费用
                    String id = data.optString("id");
                    String orderId = data.optString("orderId");

                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }

                    if (mAppendBillDialog != null) {
                        mAppendBillDialog.dismiss();
                    }

                    Intent intent = new Intent(GuestOrderActivity.this, SelectBuyPaymentActivity.class);
                    intent.putExtra("totalMoney", bill);
                    intent.putExtra("appendOrderId", id); // 补差价订单id
                    intent.putExtra("myOrderId", orderId);
                    startActivityForResult(intent, 105); // 跳转到补差价支付界面
                }
            }

            @Override
            public void onFail(String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                MyToast.showToast(GuestOrderActivity.this, error);
            }

            // Failures that come with a type are shown in a dialog rather than a toast.
            @Override
            public void onFail(String error, String type) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

                MyToast.showDialog(GuestOrderActivity.this, error);
            }
        });
    }

    /**
     * 再来一单：重新加载当前订单可以购买的商品数据
     * @param orderId
     */
    private void orderAgain(String orderId) {
        // Turns the server's reorder draft into an AgainOrder for the buy page, filling in service
        // fields and turning null or "null" address parts into empty strings.
        OrderManager.getInstance(this).loadOrderAgain(orderId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONObject obj = object.optJSONObject("data");

                if (obj != null) {
                    Gson gson = new Gson();
                    AgainOrder agOrder = gson.fromJson(obj.toString(), AgainOrder.class);
                    //再来一单的标记
                    agOrder.setServiceId(orderDetails.getServiceId());
                    agOrder.setServiceTitle(orderDetails.getServiceTitle());
                    agOrder.setServiceDescription(orderDetails.getServiceSummary());
                    if (agOrder.getCity() == null || "null".equalsIgnoreCase(agOrder.getCity())) {
                        agOrder.setCity("");
                    }
                    if (agOrder.getHouse() == null || "null".equalsIgnoreCase(agOrder.getHouse())) {
                        agOrder.setHouse("");
                    }
                    if (agOrder.getStreet() == null || "null".equalsIgnoreCase(agOrder.getStreet())) {
                        agOrder.setStreet("");
                    }
                    if (agOrder.getCommunityArea() == null || "null".equalsIgnoreCase(agOrder.getCommunityArea())) {
                        agOrder.setCommunityArea("");
                    }

                    // Marks the next order as a reorder for the rest of the app.
                    DaowayApplication.setOrderClickAction("reorder");

                    Intent intent = new Intent();
                    intent.setClass(GuestOrderActivity.this, BuyActivity.class);
                    ArrayList<Price> prices = agOrder.getPrices();
                    // Every price is pre-checked, a SKU price above 0.009 replaces the plain
                    // price, and a zero quantity becomes 1.
                    for (Price p : prices){
                        p.setChecked(true);
                        double skuPrice = p.getSkuPrice(); //有sku价格的时候才更新
                        if(skuPrice > 0.009){
                            p.setPrice(skuPrice);
                        }
                        if(p.getQuantity() == 0){
                            p.setQuantity(1);
                        }
                    }
                    agOrder.setPrices(prices);
                    intent.putExtra("again_order", agOrder); // 传递给商品
                    intent.putExtra("Purchase_again_back", true);
                    startActivity(intent);
                } else {
                    // No draft means the items changed: category "200" goes to the main screen
                    // with changeActivityId 1, others to the service page marked as a repeat
                    // purchase, each with a toast.
                    Intent intent = new Intent();
                    String categoryId = orderDetails.getCategoryId();
                    if(TextUtils.equals(categoryId, "200")){
                        intent.setClass(GuestOrderActivity.this, MainActivity.class);
                        startActivity(intent);
                        Intent intent2 = new Intent("com.android.daojia.broadcast.change_activity");
                        intent2.putExtra("changeActivityId", 1);
                        sendBroadcast(intent2);
                        MyToast.showToast(GuestOrderActivity.this,"商品已改变，请重新选择");
                    }else {
                        intent.setClass(GuestOrderActivity.this, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", orderDetails.getServiceId());
                        intent.putExtra("shopFromPath", ShopPathFrom.SHOP_PURCHASE_AGAIN);
                        MyToast.showToast(GuestOrderActivity.this,"店铺内容有变,请重新选择");
                        startActivity(intent);
                    }

                }
            }

            @Override
            public void onFail(String error) {

                MyToast.showToast(GuestOrderActivity.this, error);
            }
        });
    }


    @Override
    protected String currentActivityName() {
        return GuestOrderActivity.class.getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the share library so share callbacks complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Code 100 closes the page; 105 with 200 (refund or append payment) and 111 (address)
        // reload; 1 carries a newly picked time to requestModifyTime.
        if (requestCode == 100 && (resultCode == RESULT_OK || resultCode == 200)) {
            finish();

        } else if (requestCode == 105 && resultCode == 200) { // 申请退款或补差价支付的回调
            loadOrderInfo();
        }else if(requestCode == 1 && resultCode == RESULT_OK){ // 重新选择时间
            SimpleDateFormat yyyyMMddTHHmmssSSSZ = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:00.000"  , Locale.CHINA);
            // The picker returns a Date; it is sent at minute precision, like the value passed to
            // the picker.
            Date time = (Date) data.getSerializableExtra("selectTime");
            if(time != null){
                // 发送请求，提交选择的时间
               String formatTime = yyyyMMddTHHmmssSSSZ.format(time);
                requestModifyTime(formatTime);

            }

        }else if(requestCode == 111 && resultCode == RESULT_OK){ // 修改地址的回调
            loadOrderInfo();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the screen registers the receiver again and reloads the order, so changes
        // made on other pages show here.
        initBroadcast();
        loadOrderInfo();
        hideSoftInput();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_guest);
        // After recreation only the order id is restored; techId stays null and isBuyOrder false.
        if (savedInstanceState != null) {
            mOrderId = savedInstanceState.getString("myOrderId");
        } else {
            mOrderId = getIntent().getStringExtra("myOrderId");
            techId = getIntent().getStringExtra("techId");
            isBuyOrder = getIntent().getBooleanExtra("isBuyOrder",false);
        }

        screenWidth = Util.getScreenWidth(this); //获取窗口的宽度

        // Order item images use rounded corners and a disk cache only; technician avatars use
        // circles and a memory cache only.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(false).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 6)))
                .build();
        options_icon = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.icon_head_comment)
                .showImageForEmptyUri(R.mipmap.icon_head_comment).showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();

        config = UserManager.getInstance(this).getConfig();

        // 检测设备能否打开拨号界面
        Intent test_intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "123456"));
        // Checks whether any activity resolves ACTION_DIAL; the number only serves to form a tel:
        // URI.
        ResolveInfo resInfo = getPackageManager().resolveActivity(test_intent, 0);
        canCall = resInfo != null;

        initView();
        initNoteData();
        sManager = ShareManager.getInstance();
        // Created after initView and before onStart, whose first loadOrderInfo shows it.
        mProgressDialog = new MyProgressBarDialog(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the order id is saved; everything else is reloaded from the server.
        outState.putSerializable("myOrderId", mOrderId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns an empty string when appending a bill is allowed, otherwise the reason to show.
     * Statuses 0 and 9 wait for the merchant, 3, 4, 5 and 13 are cancelled, 11 and 12 are in
     * refund; the active statuses allow it only while isLocal is true. Unlisted statuses return
     * "", which enables the button.
     */
    private String getAppendBillPrompt(int status, boolean isLocal) {
        String appendBillPrompt = "";
        switch (status) {
            case 0:
            case 9:
                appendBillPrompt = "本订单商家尚未确认，需等待商家确认接单后才能补差价";
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 10:
                if(isLocal){
                    appendBillPrompt = "";
                }else {
                    appendBillPrompt = "本订单已经补过差价了，不能再补差价啦";
                }

                break;
            case 3:
            case 4:
            case 5:
            case 13:
                appendBillPrompt = "本订单已取消，不能再补差价啦";
                break;
            case 11:
            case 12:
                appendBillPrompt = "本订单正在申请退款，不能再补差价啦";
                break;
        }

        return appendBillPrompt;
    }

    private class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the page is finishing are ignored.
            if (isFinishing()) {
                return;
            }
            boolean isSuccess = intent.getBooleanExtra("status", false);
            String msg = intent.getStringExtra("msg");
            String action = intent.getAction();

            // On success the payment action starts the payment with the prepay data and the share
            // action closes the page; any failure cancels the progress dialog, shows the message
            // and ends the refresh as failed.
            if (isSuccess) {
                if ("com.android.daojia.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER".equals(action)) { // 微信支付的监听
                    WXPrepay prepay = (WXPrepay) intent.getSerializableExtra("WXPrepay");
                    WXpayment.getInstance(context).pay(prepay);

                } else if ("com.android.daojia.ACTION_UPLOAD_SHARE_SUCCESS_MSG".equals(action)){//分享成功
                    finish();
                }

            } else {
                mProgressDialog.cancel();
                MyToast.showToast(context, msg);
                mRefreshLayout.refreshFinish(1);
            }
        }
    }
    /**
     * Pull-down reloads the order; load-more is turned off in initView and is answered at once
     * here.
     */
    private class MyScorllViewRefreshListener implements PullToRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh(PullToRefreshLayout view) {
            // Before onCreate finishes or without an order id, the refresh ends at once with code
            // 2 instead of loading.
            if(mProgressDialog == null || mOrderId == null){
                view.refreshFinish(2);
            }else {
                loadOrderInfo();
            }

        }

        @Override
        public void onLoadMore(PullToRefreshLayout view) {
            view.loadmoreFinish(2);
        }

        @Override
        public void onScroll(float curX) {

        }
    }
}
