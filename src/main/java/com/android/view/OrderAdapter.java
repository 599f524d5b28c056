/*
 * Drives each row of an order list: getView binds an Order to a recycled row, works out the shown
 * total and the per-item discounted prices, and stores in each of the two bottom buttons a Bundle
 * holding an action code chosen by order status. onClick reads that Bundle back, and
 * checkClickAction dispatches on the code to cancel, finish, pay, refund, reorder, delete, contact
 * the seller or open the append-bill sheet. Most of these call a manager singleton and, on
 * success, ask the listener to reload orders. The cancel dialog and the append-bill sheet keep
 * their views in adapter fields, so those fields refer to the dialog opened last. The append-bill
 * total is recomputed through a debounced Handler, and a fee request is sent whenever add-on
 * quantities change.
 */
package com.android.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.activity.BuyActivity;
import com.android.activity.CommentOrderActivity;
import com.android.activity.GuestOrderActivity;
import com.android.activity.MainActivity;
import com.android.activity.OrderRefundActivity;
import com.android.activity.SelectBuyPaymentActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.SupermarketGoodsActivity;
import com.android.activity.fragment.OrdersFragment;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.AgainOrder;
import com.android.bean.Config;
import com.android.bean.Coupon;
import com.android.bean.Order;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

public class OrderAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys shared by setBtnStatus, which writes them into button tags, and by
     * checkClickAction and the request methods, which read them back. A key changed on one side
     * only makes the reader get null, 0 or false. Several other keys, such as totalMoney,
     * createTime, priceIds, appointTime, userId, phone, easeMobId and comment_bonus, are written
     * as inline literals and must match in the same way.
     */
    private final String ITEM_POSITION = "position";
    private final String CITY = "city";
    private final String DWID = "dwid";
    private final String ACTION = "action";
    private final String ORDER_ID = "orderId";
    private final String SERVICE_ID = "serviceId";
    private final String CATEGORY_ID = "categoryId";
    private final String SERVICE_TITLE = "serviceTitle";
    private final String SERVICE_IMG_URL = "serviceImgUrl";
    private final String IS_FENG_WU = "isFengwu";
    private final String COUPON_ID = "couponId";
    private final String NEED_APPEND_BILL = "needAppendBill";

    /**
     * Must be an Activity for the paths that cast it: failure dialogs and hideSoftInput cast to
     * Activity, the seller sheet casts to FragmentActivity and the append-bill payment casts to
     * MainActivity.
     */
    Context context;
    /**
     * Holds the caller's list by reference, so getCount and getView read whatever the caller puts
     * in it; changes show after notifyDataSetChanged.
     */
    private List<Order> objects;
    /**
     * Formats modify times as year-month-day hour:minute in the China locale.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * One progress dialog shared by every network action here; each success or failure callback
     * cancels it before showing a result.
     */
    MyProgressBarDialog mProgressDialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in the constructor: the default picture while loading, for empty URLs and on failure,
     * disk cache only, and corners rounded by 3 dp converted to pixels.
     */
    private DisplayImageOptions options;
    /**
     * Always two decimals, e.g. 5 becomes 5.00 and 12.5 becomes 12.50; used for the row total and
     * the item prices.
     */
    private DecimalFormat df;
    /**
     * Told to reload orders after cancel, finish, delete and cancel-refund succeed; may be null.
     */
    private OrdersFragment.OnRefreshOrdersListener mListener;
    /**
     * Set only through refreshUserPhone; while it is empty, getView hides the other-buyer marker
     * on every row.
     */
    private String userPhone;
    // 取消原因
    private ArrayList<String> noteList;// 要显示的说明列表
    /**
     * Both point into the cancel dialog built last; onItemClick and the spinner branch of onClick
     * act on these fields, so those handlers only work after cancelOrder has run.
     */
    private TextView tvSelectedReason;
    private MyFlexibleListView refuseOrderListView;

    /**
     * Reads the cancel reasons once here, so a config fetched later is only picked up by a new
     * adapter.
     */
    public OrderAdapter(Context ctx, List<Order> objects, OrdersFragment.OnRefreshOrdersListener listener) {
        this.context = ctx;
        this.objects = objects;
        this.mListener = listener;
        // One format instance is reused for every row, which relies on getView running on the UI
        // thread only.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        mProgressDialog = new MyProgressBarDialog(context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(ctx, 3.0F))).build();
        // Pattern keeps two decimal places even when they are zero, unlike the bonus and sheet
        // formats that drop them.
        df = new DecimalFormat("####0.00");
        initNoteData();
    }

    public void refreshUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    /**
     * Copies the config's refund-reason list into noteList only when it is non-empty; a missing
     * config or an empty list leaves noteList null.
     */
    private void initNoteData() {
        Config netConfig = UserManager.getInstance(context).getConfig();
        if (netConfig != null) {
            ArrayList<String> dataList = (ArrayList<String>) netConfig.getRefund_apply_reasons();
            if (dataList != null && dataList.size() != 0) {
                noteList = new ArrayList<>();
                noteList.addAll(dataList);
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows rather than failing.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when no list was given; an out-of-range position still throws
        // IndexOutOfBoundsException from List.get.
        return objects == null ? null : objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay attached to an order when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Order order = objects.get(position);
        int status = order.getStatusId();

        // A new row looks its views up once and registers this adapter as click listener for the
        // title, the item list and both buttons; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.layout_item_order, null);
            viewHolder.mTextTitle = convertView.findViewById(R.id.item_order_text_title);
            viewHolder.mIvTitleArrow = convertView.findViewById(R.id.item_order_iv_title_arrow);
            viewHolder.mTextTime = convertView.findViewById(R.id.item_order_text_time);
            viewHolder.mNum = convertView.findViewById(R.id.item_order_text_num);
            viewHolder.mTotal = convertView.findViewById(R.id.item_order_text_total_price);
            viewHolder.mStatus = convertView.findViewById(R.id.item_order_text_status);
            viewHolder.mPriceLayout = convertView.findViewById(R.id.item_order_prices_layout);
            viewHolder.hyddLayout = convertView.findViewById(R.id.item_order_hydd_layout);
            viewHolder.mIv_suijilifan = convertView.findViewById(R.id.item_order_iv_suijilifan);
            viewHolder.mTv_bonus = convertView.findViewById(R.id.item_order_iv_jiangli);
            viewHolder.mBtn_1 = convertView.findViewById(R.id.item_order_bottom_btn_1);
            viewHolder.mBtn_2 = convertView.findViewById(R.id.item_order_bottom_btn_2);
            viewHolder.mTextTitle.setOnClickListener(this);
            viewHolder.mPriceLayout.setOnClickListener(this);
            viewHolder.mBtn_1.setOnClickListener(this);
            viewHolder.mBtn_2.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The item list opens the order detail page, so its tag is reset on every bind; otherwise
        // a recycled row would open the previous order.
        viewHolder.mPriceLayout.setTag(order.getOrderId());
        // Quick orders have no merchant yet: the title gets a null tag, which onClick treats as no
        // action, and it is disabled with its arrow hidden.
        if (order.isQuick()) {
            viewHolder.mTextTitle.setTag(null);
            viewHolder.mTextTitle.setText("待匹配商家");
            viewHolder.mIvTitleArrow.setVisibility(View.GONE);
            viewHolder.mTextTitle.setEnabled(false);
        } else {
            // Non-quick orders must carry a service; the service object becomes the tag that
            // onClick casts back to Service1.
            String title = order.getService().getTitle();
            viewHolder.mTextTitle.setTag(order.getService());
            viewHolder.mTextTitle.setText(title);
            viewHolder.mIvTitleArrow.setVisibility(View.VISIBLE);
            viewHolder.mTextTitle.setEnabled(true);
        }
        // getModifyTime is read as epoch milliseconds by Date.
        Date date = new Date(order.getModifyTime());
        viewHolder.mTextTime.setText(mDateFormat.format(date));
        // Each amount is rounded half-up to cents via BigDecimal before the comparison below, and
        // the difference NoFixFeePrice minus originPrice is rounded the same way.
        BigDecimal mNumber = new BigDecimal(order.getTotalPrice());
        double originPrice = mNumber.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();// 原价
        BigDecimal mNumberFixFee = new BigDecimal(order.getFixFee());
        double originFixeFee = mNumberFixFee.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        BigDecimal mNumberNoFixFeePrice = new BigDecimal(order.getNoFixFeePrice());
        double NoFixFeePrice = mNumberNoFixFeePrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        BigDecimal mNumbernoFixPrice = new BigDecimal(NoFixFeePrice - originPrice);
        double noFixPrice = mNumbernoFixPrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // 差额为正或没有该金额时，计入固定费用
        if (noFixPrice > 0 || NoFixFeePrice == 0) {
            // Example: total 100.456 rounds to 100.46, fixed fee 5, no-fixed-fee price 0, so the
            // fee is added and 105.46 results. With a no-fixed-fee price of 90 the difference is
            // -10, which is neither positive nor zero, so the fee is left out.
            if (originFixeFee > 0) {
                originPrice = originPrice + originFixeFee;
            }
        }
        // The coupon is subtracted last: 105.46 with a coupon of 10 shows 95.46.
        String price = df.format(originPrice - order.getCoupon());
        viewHolder.mTotal.setText(price);
        // setItemData rebuilds the item views and returns the portion count shown next to the
        // total.
        int nums = setItemData(order, viewHolder);
        viewHolder.mStatus.setText(order.getStatusDesc());
        viewHolder.mNum.setText(String.format(Locale.CHINA, "共%d份", nums));
        // 设置状态颜色
        switch (status) {
            case 3:
            case 4:
            case 5:
            case 13:
                viewHolder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_hui));
                break;
            case 11:
            case 12:
                viewHolder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_green));
                break;
            default:
                viewHolder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_11));
                break;
        }
        // 下单人不是当前用户时显示
        User buyer = order.getBuyer();
        // The marker shows only when a buyer exists, the current user's phone is known and the
        // buyer's phone differs from it.
        if (buyer == null || TextUtils.isEmpty(userPhone) || TextUtils.equals(buyer.getPhone(), userPhone)) {
            viewHolder.hyddLayout.setVisibility(View.GONE);
        } else {
            viewHolder.hyddLayout.setVisibility(View.VISIBLE);
        }
        //订单的按钮状态
        viewHolder.mTv_bonus.setVisibility(View.GONE);
        viewHolder.mIv_suijilifan.setVisibility(View.GONE);
        setBtnStatus(viewHolder, order, position);
        return convertView;
    }

    /**
     * Encodes per status what each bottom button does, as a Bundle with an ACTION code in the
     * button tag; checkClickAction maps codes 0 to 9 back to behaviour. Because rows are recycled,
     * any text, tag or visibility a branch does not set keeps the value from the previously bound
     * order, and a status outside the listed cases leaves both buttons as they were.
     */
    private void setBtnStatus(ViewHolder viewHolder, Order order, int position) {
        int status = order.getStatusId();
        switch (status) {
            // Status 0: only a grey cancel button with action 0, which opens the cancel-reason
            // dialog.
            case 0:
                viewHolder.mBtn_2.setVisibility(View.GONE);
                viewHolder.mBtn_1.setText("取消订单");
                setGrayView(viewHolder.mBtn_1);
                Bundle bundle_0 = new Bundle();
                bundle_0.putInt(ACTION, 0);
                bundle_0.putString(ORDER_ID, order.getOrderId());
                viewHolder.mBtn_1.setTag(bundle_0);
                break;
            // Statuses 1 and 10: confirm-finish with action 2 on the left button, plus the
            // append-bill button with action 1 on the right only while getAppendBill is 0.
            case 1:
            case 10:
                if (order.getAppendBill() == 0) {
                    viewHolder.mBtn_2.setVisibility(View.VISIBLE);
                    viewHolder.mBtn_2.setText("加项/补差价");
                    viewHolder.mIv_suijilifan.setVisibility(View.VISIBLE);
                    setRedView(viewHolder.mBtn_2);
                    Bundle bundle_1 = new Bundle();
                    bundle_1.putInt(ACTION, 1);
                    bundle_1.putString(ORDER_ID, order.getOrderId());
                    bundle_1.putString(SERVICE_ID, order.getService().getId());
                    bundle_1.putString(CITY, order.getCity());
                    bundle_1.putString(DWID, order.getDwid());
                    // This amount is one the order already needs appended; openAppendBillDialog
                    // pre-fills and locks the money field when it exceeds 0.009.
                    bundle_1.putDouble(NEED_APPEND_BILL, order.getNeedAppendBill());
                    viewHolder.mBtn_2.setTag(bundle_1);
                } else {
                    viewHolder.mBtn_2.setVisibility(View.GONE);
                }
                // Confirm-finish opens a confirmation dialog in finishOrder; the title, image,
                // bonus and category flag travel with it in the same way as for the comment
                // action.
                viewHolder.mBtn_1.setText("确认完成");
                setRedView(viewHolder.mBtn_1);
                Bundle bundle_2 = new Bundle();
                bundle_2.putInt(ACTION, 2);
                bundle_2.putString(ORDER_ID, order.getOrderId());
                bundle_2.putString(SERVICE_TITLE, order.getService().getTitle());
                bundle_2.putString(SERVICE_IMG_URL, order.getServImgUrl());
                String categoryId = order.getService().getCategoryId();
                // True only for a non-null category id starting with the character 4; a null id
                // gives false instead of throwing.
                bundle_2.putBoolean(IS_FENG_WU, categoryId != null && categoryId.startsWith("4"));
                bundle_2.putDouble("comment_bonus", order.getComment_bonus());
                viewHolder.mBtn_1.setTag(bundle_2);
                break;
            // Statuses 2 and 6: comment with action 4 on the red button and order-again with
            // action 3 on the grey one; the row position is stored with the reorder bundle.
            case 2:
            case 6:
                viewHolder.mBtn_2.setVisibility(View.VISIBLE);
                viewHolder.mBtn_2.setText(context.getString(R.string.text_order_complete_order_again));
                Bundle bundle_again = new Bundle();
                bundle_again.putInt(ACTION, 3);
                bundle_again.putString(ORDER_ID, order.getOrderId());
                bundle_again.putString(SERVICE_ID, order.getService().getId());
                // getCategory must be non-null here and in the branch for statuses 3, 4, 5, 7, 8
                // and 13, since its id is read directly.
                bundle_again.putString(CATEGORY_ID, order.getCategory().getId());
                bundle_again.putInt(ITEM_POSITION, position);
                viewHolder.mBtn_2.setTag(bundle_again);
                viewHolder.mBtn_1.setText("评价");
                Bundle bundle1_0 = new Bundle();
                bundle1_0.putInt(ACTION, 4);
                bundle1_0.putString(ORDER_ID, order.getOrderId());
                bundle1_0.putString(SERVICE_TITLE, order.getService().getTitle());
                bundle1_0.putString(SERVICE_IMG_URL, order.getServImgUrl());
                String categoryId1 = order.getService().getCategoryId();
                bundle1_0.putBoolean(IS_FENG_WU, categoryId1 != null && categoryId1.startsWith("4"));
                bundle1_0.putDouble("comment_bonus", order.getComment_bonus());
                viewHolder.mBtn_1.setTag(bundle1_0);
                // 0.009 serves as the below-one-cent threshold throughout this class; a bonus of
                // 5.5 shows as 5.5 because this pattern drops trailing zeros, unlike df.
                if (order.getComment_bonus() > 0.009) {
                    DecimalFormat bonusFormat = new DecimalFormat("####0.##");
                    viewHolder.mTv_bonus.setText(String.format("立奖%s元",
                            bonusFormat.format(order.getComment_bonus())));
                    viewHolder.mTv_bonus.setVisibility(View.VISIBLE);
                }
                setRedView(viewHolder.mBtn_1);
                setGrayView(viewHolder.mBtn_2);
                break;
            // Statuses 3, 4, 5, 7, 8 and 13 put order-again on the left button; only 3, 4, 5 and
            // 13 also get a delete button with action 9, while 7 and 8 hide the right button.
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 13:
                viewHolder.mBtn_1.setText(context.getString(R.string.text_order_complete_order_again));
                Bundle bundle_delete_paychoose = new Bundle();
                bundle_delete_paychoose.putInt(ACTION, 3);
                bundle_delete_paychoose.putString(ORDER_ID, order.getOrderId());
                bundle_delete_paychoose.putString(SERVICE_ID, order.getService().getId());
                bundle_delete_paychoose.putString(CATEGORY_ID, order.getCategory().getId());
                bundle_delete_paychoose.putInt(ITEM_POSITION, position);
                viewHolder.mBtn_1.setTag(bundle_delete_paychoose);
                if (status == 7 || status == 8) {
                    viewHolder.mBtn_2.setVisibility(View.GONE);
                } else {
                    viewHolder.mBtn_2.setVisibility(View.VISIBLE);
                    viewHolder.mBtn_2.setText("删除订单");
                    Bundle bundle_3 = new Bundle();
                    bundle_3.putInt(ACTION, 9);
                    bundle_3.putString(ORDER_ID, order.getOrderId());
                    viewHolder.mBtn_2.setTag(bundle_3);
                }
                setGrayView(viewHolder.mBtn_1);
                setGrayView(viewHolder.mBtn_2);
                break;
            // Status 9: grey cancel with action 0 on the right; the left button pays with action 5
            // when getPaid is 0 and otherwise requests a refund with action 6.
            case 9:
                viewHolder.mBtn_2.setVisibility(View.VISIBLE);
                viewHolder.mBtn_2.setText("取消订单");
                Bundle bundle_0_0 = new Bundle();
                bundle_0_0.putInt(ACTION, 0);
                bundle_0_0.putString(ORDER_ID, order.getOrderId());
                viewHolder.mBtn_2.setTag(bundle_0_0);
                setGrayView(viewHolder.mBtn_2);
                if (order.getPaid() == 0) {
                    viewHolder.mBtn_1.setText("立即支付");
                    // 拼接优惠券项目
                    StringBuilder sbTmp = new StringBuilder();
                    // Joins the item ids with commas and then drops the last comma: ids a and b
                    // give a,b, and an empty list gives an empty string. The result goes to the
                    // coupon lookup in checkClickAction.
                    List<Price> prices = order.getItems();
                    for (Price tmpPrice : prices) {
                        sbTmp.append(tmpPrice.getId());
                        String strTmp2 = ",";
                        sbTmp.append(strTmp2);
                    }
                    String priceIds = sbTmp.toString();
                    if (priceIds.contains(",")) {
                        priceIds = priceIds.substring(0, priceIds.length() - 1);
                    }
                    Bundle bundle_4 = new Bundle();
                    bundle_4.putInt(ACTION, 5);
                    // createTime and totalMoney travel on to the payment screen; the coupon id
                    // decides in checkClickAction whether a coupon lookup comes first.
                    bundle_4.putLong("createTime", order.getCreateTime());
                    bundle_4.putString(ORDER_ID, order.getOrderId());
                    bundle_4.putString(COUPON_ID, order.getCouponId());
                    bundle_4.putString(SERVICE_ID, order.getService().getId());
                    bundle_4.putDouble("totalMoney", order.getTotalPrice());
                    bundle_4.putString("priceIds", priceIds);
                    viewHolder.mBtn_1.setTag(bundle_4);
                    setRedView(viewHolder.mBtn_1);
                } else {
                    // Refund keeps the grey style and passes the order total and appointment time
                    // to the refund screen.
                    viewHolder.mBtn_1.setText("申请退款");
                    Bundle bundle_5 = new Bundle();
                    bundle_5.putInt(ACTION, 6);
                    bundle_5.putString(ORDER_ID, order.getOrderId());
                    bundle_5.putDouble("totalMoney", order.getTotalPrice());
                    bundle_5.putLong("appointTime", order.getAppointTime());
                    viewHolder.mBtn_1.setTag(bundle_5);
                    setGrayView(viewHolder.mBtn_1);
                }
                break;
            // Status 11: contact-seller with action 8 on the red button and cancel-application
            // with action 7 on the grey one.
            case 11:
                viewHolder.mBtn_2.setVisibility(View.VISIBLE);
                viewHolder.mBtn_1.setText("联系商家");
                Bundle bundle_7 = new Bundle();
                bundle_7.putInt(ACTION, 8);
                // This needs a non-null seller, and both status 11 and status 12 read the same
                // four fields. Action 8 opens a sheet with chat and, when available, a call
                // option.
                bundle_7.putString("userId", order.getSeller().getUserId());
                bundle_7.putString("phone", order.getService().getPhone());
                bundle_7.putString(SERVICE_ID, order.getService().getId());
                bundle_7.putString("easeMobId", order.getSeller().getEaseMobId());
                viewHolder.mBtn_1.setTag(bundle_7);
                viewHolder.mBtn_2.setText("取消申请");
                Bundle bundle_8 = new Bundle();
                bundle_8.putInt(ACTION, 7);
                bundle_8.putString(ORDER_ID, order.getOrderId());
                viewHolder.mBtn_2.setTag(bundle_8);
                setRedView(viewHolder.mBtn_1);
                setGrayView(viewHolder.mBtn_2);
                break;
            // Status 12: only contact-seller, with the same bundle fields as status 11 and the
            // right button hidden.
            case 12:
                viewHolder.mBtn_2.setVisibility(View.GONE);
                viewHolder.mBtn_1.setText("联系商家");
                Bundle bundle_9 = new Bundle();
                bundle_9.putInt(ACTION, 8);
                bundle_9.putString("userId", order.getSeller().getUserId());
                bundle_9.putString("phone", order.getService().getPhone());
                bundle_9.putString(SERVICE_ID, order.getService().getId());
                bundle_9.putString("easeMobId", order.getSeller().getEaseMobId());
                viewHolder.mBtn_1.setTag(bundle_9);
                setRedView(viewHolder.mBtn_1);
                break;
        }
    }


    /**
     * Grey style, used for secondary actions.
     */
    private void setGrayView(TextView view) {
        view.setBackgroundResource(R.drawable.view_bg_1);
        view.setTextColor(ContextCompat.getColor(context, R.color.text_1));
    }

    /**
     * Red style, used for the primary action of a status.
     */
    private void setRedView(TextView view) {
        view.setBackgroundResource(R.drawable.view_bg_3);
        view.setTextColor(ContextCompat.getColor(context, R.color.text_5));
    }

    private void setGreenView(TextView view) {
        view.setBackgroundResource(R.drawable.view_bg_green);
        view.setTextColor(ContextCompat.getColor(context, R.color.text_19));
    }

    /**
     * Returns the portion count and fills mPriceLayout with one inflated row per item. A coupon is
     * spread over the items in proportion to price: each row shows unit price times (total minus
     * coupon) divided by total, where total sums sku price or plain price times quantity, with the
     * full price struck through.
     */
    private int setItemData(Order order, ViewHolder viewHolder) {
        List<Price> prices = order.getItems();
        // An order without items reports 0 portions.
        if (prices == null || prices.size() == 0)
            return 0;
        int nums = 0;
        double totalSkuPrice = 0.0;
        //先计算用户选择的服务项目及数量总价
        for (Price price : prices) {
            // The sku price replaces the plain price whenever an sku name is present; the row text
            // below follows the same rule so the shares add up.
            if (!TextUtils.isEmpty(price.getSkuName())) {
                totalSkuPrice = totalSkuPrice + price.getSkuPrice() * price.getQuantity();
            } else {
                totalSkuPrice = totalSkuPrice + price.getPrice() * price.getQuantity();
            }
        }
        // A recycled row still holds the previous order's item views, so they are cleared before
        // rebuilding.
        viewHolder.mPriceLayout.removeAllViews();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);
            View view = View.inflate(context, R.layout.layout_fragment_order_price_item, null);
            TextView tv_price_name = view.findViewById(R.id.item_order_price_tv_name);
            TextView tv_price_sku_name = view.findViewById(R.id.item_order_price_tv_sku_name);
            TextView tv_price_price_show = view.findViewById(R.id.item_order_price_tv_price);
            TextView tv_price_price_hide = view.findViewById(R.id.item_order_price_tv_price_1);
            // The second price view is struck through and is only filled when a coupon applies.
            tv_price_price_hide.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            TextView tv_price_num = view.findViewById(R.id.item_order_price_tv_num);
            ImageView iv = view.findViewById(R.id.item_order_image_1);
            // Item pictures load asynchronously with the rounded-corner options from the
            // constructor.
            imageLoader.displayImage(price.getPicUrl(), iv, options);
            tv_price_name.setText(price.getName());
            tv_price_num.setText(String.format(Locale.CHINA, "×%d", price.getQuantity()));
            String skuNameString = price.getSkuName();
            if (!TextUtils.isEmpty(skuNameString)) {
                tv_price_sku_name.setText(skuNameString);
                double coupon = order.getCoupon();
                // A coupon at or below 0.009 counts as none: the struck price is blanked and the
                // full price shown.
                if (coupon <= 0.009) {
                    tv_price_price_hide.setText("");
                    tv_price_price_show.setText(String.format("%s元", df.format(price.getSkuPrice())));
                } else {
                    // Example: items priced 60 and 40, quantity 1 each, coupon 10: total 100, so
                    // the rows show 54.00 and 36.00 with 60.00 and 40.00 struck through.
                    double dis_sku = (totalSkuPrice - coupon) / totalSkuPrice * price.getSkuPrice();
                    tv_price_price_show.setText(String.format("%s元", df.format(dis_sku)));
                    tv_price_price_hide.setText(String.format("%s元", df.format(price.getSkuPrice())));
                }
            } else {
                double coupon = order.getCoupon();
                if (coupon <= 0.009) {
                    tv_price_price_hide.setText("");
                    tv_price_price_show.setText(String.format("%s元", df.format(price.getPrice())));
                } else {
                    double dis_noSku = (totalSkuPrice - coupon) / totalSkuPrice * price.getPrice();
                    tv_price_price_show.setText(String.format("%s元", df.format(dis_noSku)));
                    tv_price_price_hide.setText(String.format("%s元", df.format(price.getPrice())));
                }
            }
            // The divider is hidden under the last item only.
            if (i == prices.size() - 1) {
                view.findViewById(R.id.item_order_div_line).setVisibility(View.GONE);
            }
            // Quantity 0 still counts as one portion: quantities 2 and 0 give a count of 3.
            int quantity = price.getQuantity();
            if (quantity == 0)
                quantity = 1;
            nums = nums + quantity;
            // 加入视图
            viewHolder.mPriceLayout.addView(view);
        }
        return nums;
    }

    @Override
    public void onClick(View v) {
        if (Util.isFastDoubleClick()) {
            return;
        }
        CrashHandler.addTouchAction(context, getClass().getSimpleName(), v.getId());
        Bundle bundle;
        switch (v.getId()) {
            case R.id.item_order_text_title: {
                // A null tag means a quick order without a service.
                Service1 service = (Service1) v.getTag();
                if (service == null)
                    return;
                String categoryId = service.getCategory().getId();
                // Category 200 goes to the supermarket: straight to its goods page when the
                // supermarket info has an id, otherwise MainActivity is opened and a
                // change_activity broadcast carries changeActivityId 1 and the category id.
                if (TextUtils.equals("200", categoryId)) {
                    if (CommunityManager.getInstance(context).getSupermarketInfo().getId() == null) {
                        Intent intent1 = new Intent(context, MainActivity.class);
                        context.startActivity(intent1);
                        Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                        intent.putExtra("changeActivityId", 1);
                        intent.putExtra("id", service.getCategory().getId());
                        context.sendBroadcast(intent);
                    } else {
                        Intent intent2 = new Intent(context, SupermarketGoodsActivity.class);
                        context.startActivity(intent2);
                    }
                } else {
                    // Any other category opens the service detail page by service id.
                    Intent intent1 = new Intent();
                    intent1.setClass(context, ServiceDetailsActivity.class);
                    intent1.putExtra("service_id", service.getId());
                    context.startActivity(intent1);
                }
                break;
            }
            case R.id.item_order_prices_layout: {
                // The tag is the order id set in getView; an empty id does nothing.
                String orderId = (String) v.getTag();
                if (TextUtils.isEmpty(orderId)) return;
                Intent intent = new Intent();
                intent.putExtra("myOrderId", orderId);
                intent.setClass(context, GuestOrderActivity.class);
                context.startActivity(intent);
                break;
            }
            case R.id.item_order_bottom_btn_1:
            case R.id.item_order_bottom_btn_2:
                // Button tags are the Bundles from setBtnStatus; a button that was never tagged
                // does nothing.
                bundle = (Bundle) v.getTag();
                if (bundle == null) return;
                checkClickAction(bundle);
                break;
            case R.id.dialog_edit_spinner: {// 展开或收起原因列表
                // refuseOrderListView belongs to the dialog cancelOrder built last; this toggles
                // its visibility.
                if (refuseOrderListView.getVisibility() == View.VISIBLE) {
                    refuseOrderListView.setVisibility(View.GONE);
                } else {
                    refuseOrderListView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Dispatches on the ACTION code stored by setBtnStatus; an unknown code does nothing.
     */
    private void checkClickAction(Bundle bundle) {
        switch (bundle.getInt(ACTION)) {
            case 0:// 取消订单操作
                cancelOrder(bundle.getString(ORDER_ID));
                break;
            case 1:// 加项/补差价
                loadAppendBillPriceList(bundle);
                break;
            case 2:// 完成订单
                finishOrder(bundle);
                break;
            case 3:// 再次下单
                orderAgain(bundle);
                break;
            case 4:// 评价
                // The comment screen gets the order id, service title and image, the category flag
                // and the bonus amount.
                Intent intent = new Intent(context, CommentOrderActivity.class);
                intent.putExtra("myOrderId", bundle.getString(ORDER_ID));
                intent.putExtra("serviceTitle", bundle.getString(SERVICE_TITLE));
                intent.putExtra("serviceImgUrl", bundle.getString(SERVICE_IMG_URL));
                intent.putExtra("isFengwu", bundle.getBoolean(IS_FENG_WU));
                intent.putExtra("comment_bonus", bundle.getDouble("comment_bonus"));
                context.startActivity(intent);
                break;
            case 5:// 支付订单
                // An empty coupon id or the literal text null goes straight to payment with the
                // stored total.
                String couponId = bundle.getString(COUPON_ID);
                double totalMoney = bundle.getDouble("totalMoney");
                long createTime = bundle.getLong("createTime");
                if (TextUtils.isEmpty(couponId) || TextUtils.equals("null", couponId)) {
                    Intent intent4 = new Intent(context, SelectBuyPaymentActivity.class);
                    intent4.putExtra("myOrderId", bundle.getString(ORDER_ID));
                    intent4.putExtra("totalMoney", totalMoney);
                    intent4.putExtra("isOrderPay", true);
                    intent4.putExtra("createTime", createTime);
                    intent4.putExtra("couponId", bundle.getString(COUPON_ID));
                    context.startActivity(intent4);
                } else {
                    // Otherwise the user's coupons are fetched for this service, total and joined
                    // price ids, and the matching coupon's bill is subtracted before payment.
                    UserManager.getInstance(context).findUserCoupons(bundle.getString(SERVICE_ID),
                            "false", false, totalMoney, bundle.getString("priceIds"),
                            null, new MyDownloadListener() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    JSONArray jsonArray = json.optJSONArray("data");
                                    // -1 marks no match: the loop stops at the first coupon whose
                                    // id equals the stored one, and if none matches, the original
                                    // total is passed on.
                                    double couponBill = -1;
                                    if (jsonArray != null) {
                                        Gson gson = new Gson();
                                        // 遍历优惠券
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                                            Coupon coupon = gson.fromJson(jsonObject.toString(), Coupon.class);
                                            if (TextUtils.equals(coupon.getId(), couponId)) {
                                                couponBill = coupon.getBill();
                                                break;
                                            }
                                        }
                                    }
                                    Intent intent = new Intent(context, SelectBuyPaymentActivity.class);
                                    intent.putExtra("operationState", "OrderStatusFragment");
                                    intent.putExtra("isOrderPay", true);
                                    intent.putExtra("myOrderId", bundle.getString(ORDER_ID));
                                    intent.putExtra("createTime", createTime);
                                    if (couponBill < 0) {
                                        intent.putExtra("totalMoney", totalMoney);
                                        intent.putExtra("couponId", bundle.getString(COUPON_ID));
                                    } else {
                                        // Example: total 50 with a coupon bill of 8 gives 42.00; a
                                        // bill of 60 gives -10, which is raised to 0.
                                        BigDecimal bigDecimal = new BigDecimal(totalMoney - couponBill);
                                        double actualBill = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        if (actualBill < 0) actualBill = 0;
                                        intent.putExtra("totalMoney", actualBill);
                                        intent.putExtra("couponId", bundle.getString(COUPON_ID));
                                    }
                                    context.startActivity(intent);
                                }

                                @Override
                                public void onFail(String result) {
                                    MyToast.showToast(context, result);
                                }
                            });
                }
                break;
            case 6:// 发起退款订单
                // The refund screen gets the order id, the order total and the appointment time
                // under its own extra names.
                Intent intent_1 = new Intent(context, OrderRefundActivity.class);
                intent_1.putExtra("mOrderId", bundle.getString(ORDER_ID));
                intent_1.putExtra("bill", bundle.getDouble("totalMoney"));
                intent_1.putExtra("time", bundle.getLong("appointTime"));
                context.startActivity(intent_1);
                break;
            case 7:// 取消退款
                // Action 7 withdraws a pending application; success reloads the orders through the
                // listener, failure shows the message in a dialog.
                mProgressDialog.show();
                OrderManager.getInstance(context).requestCancelOrderCancel(
                        bundle.getString(ORDER_ID), new MyDownloadListener() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                if (mProgressDialog != null)
                                    mProgressDialog.cancel();
                                MyToast.showToast(context, "操作成功");
                                notifyActivityRefreshData();
                            }

                            @Override
                            public void onFail(String result) {
                                MyToast.showDialog((Activity) context, result);
                                if (mProgressDialog != null)
                                    mProgressDialog.cancel();
                            }
                        });
                break;
            case 8:// 联系商家
                // This dial intent is never started; it only checks whether any activity can dial,
                // which decides whether the phone button is offered.
                PackageManager pm = context.getPackageManager();
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "123456"));
                boolean hasCalling = callIntent.resolveActivity(pm) != null;
                // setTheme is applied to the context itself, so the hosting activity's theme
                // changes before the sheet is built.
                context.setTheme(R.style.ActionSheetStyleiOS7);

                String pn = bundle.getString("phone");
                String userId = bundle.getString("userId");
                String easeMobId = bundle.getString("easeMobId");
                String serviceId = bundle.getString(SERVICE_ID);
                ActionSheet.Builder builder = ActionSheet.createBuilder(context, ((FragmentActivity) context).getSupportFragmentManager());
                builder.setCancelButtonTitle("取消");
                // The chat entry is always first; the phone number becomes a second button only
                // when it is present and a dialer exists.
                if (!TextUtils.isEmpty(pn) && hasCalling) {
                    builder.setOtherButtonTitles("在线咨询", pn);
                } else {
                    builder.setOtherButtonTitles("在线咨询");
                }
                builder.setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Buttons are told apart by their text: the chat label opens the
                                // chat page, and any other button dials pn.
                                String[] otherButtons = actionSheet.getOtherButtonTitles();
                                if (otherButtons != null && otherButtons.length > index) {
                                    String btnText = otherButtons[index];
                                    if (TextUtils.equals(btnText, "在线咨询")) {
                                        toChatPage(userId, easeMobId);
                                    } else {
                                        myCall(pn, serviceId);
                                    }
                                }
                            }
                        });
                builder.show();
                break;
            case 9:// 删除订单
                // Deletion runs only from this dialog's confirm button, which also dismisses it.
                String oId = bundle.getString(ORDER_ID);
                MyAlertDialog dialog_delete = new MyAlertDialog(context);
                dialog_delete.setTitle("确认要删除此订单吗？");
                dialog_delete.setNegativeButton("取消", null);
                dialog_delete.setPositiveButton("确认", v1 -> {
                    deleteOrder(oId);
                    dialog_delete.dismiss();
                });
                break;
        }
    }

    /**
     * Shows the shared progress dialog and deletes on the server; success toasts and asks the
     * listener to reload, failure shows the message in a dialog.
     */
    private void deleteOrder(String oId) {
        mProgressDialog.show();
        OrderManager.getInstance(context).deleteOrder(oId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                MyToast.showToast(context, "订单已删除");
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                notifyActivityRefreshData();
            }

            @Override
            public void onFail(String result) {
                MyToast.showDialog((Activity) context, result);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    /**
     * Does nothing without a number; logs the call for a logged-in user, then opens the dialer
     * with the number filled in.
     */
    private void myCall(String phone, String service_id) {
        if (TextUtils.isEmpty(phone))
            return;
        User user = UserManager.getInstance(context).getUser();
        if (user != null) {
            UserManager.getInstance(context).uploadUserCallAction(user.getUserId(), service_id, phone);
        }
        // The dialer is only shown the number; the user still has to place the call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * 进入聊天页面
     */
    private void toChatPage(String userId, String easeMobId) {
        // Chat opens with both the seller's user id and chat id taken from the row's bundle.
        Intent intent = new Intent();
        intent.setClass(context, MyChatActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("easeMobId", easeMobId);
        context.startActivity(intent);
    }

    /**
     * Builds a new cancel dialog on each call and stores its reason text and list in fields that
     * the shared click and item handlers use. The reason sent is the picked reason and the typed
     * text joined by a space, so picking X and typing nothing sends X followed by a space.
     */
    private void cancelOrder(final String myOrderId) {
        final Dialog dialog = new Dialog(context, R.style.dialog_no_title);
        dialog.setContentView(R.layout.dialog_content_edittext);
        View v = dialog.findViewById(R.id.dialog_layout);
        int width = Util.getScreenWidth(context);
        // 80% width in integer steps: a 1080 px screen gives 1080 / 10 * 8 = 864, and 1085 px also
        // gives 864 because the division truncates first.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width / 10 * 8, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(p);
        final EditText contentText = dialog.findViewById(R.id.dialog_edit_content);
        tvSelectedReason = dialog.findViewById(R.id.dialog_edit_selected_content);
        View spinnerView = dialog.findViewById(R.id.dialog_edit_spinner);
        refuseOrderListView = dialog.findViewById(R.id.dialog_edit_listview);
        refuseOrderListView.setSelector(android.R.color.transparent);
        refuseOrderListView.setAdapter(new NoteAdapter());
        // This adapter is the item listener, so onItemClick fills the reason text of this dialog.
        refuseOrderListView.setOnItemClickListener(this);
        spinnerView.setOnClickListener(this);
        // Without configured reasons the picker is hidden and disabled, leaving free text as the
        // only input.
        if (noteList == null || noteList.size() == 0) {
            spinnerView.setEnabled(false);
            spinnerView.setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(v1 -> dialog.dismiss());
        dialog.findViewById(R.id.dialog_btn_ok).setOnClickListener(v12 -> {
            String selectedStr = tvSelectedReason.getText().toString();
            String contentStr = contentText.getText().toString().trim();
            // At least one of the picked reason or the typed text is required.
            if (TextUtils.isEmpty(selectedStr) && TextUtils.isEmpty(contentStr)) {
                MyToast.showToast(context, "求求您选择或填写一下取消原因吧！");
                return;
            }
            mProgressDialog.show();
            OrderManager.getInstance(context).cancelOrder(myOrderId, selectedStr + " " + contentStr, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    MyToast.showToast(context, "订单已取消");
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                    notifyActivityRefreshData();
                }

                @Override
                public void onFail(String result) {
                    MyToast.showDialog((Activity) context, result);
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                }
            });
            // The dialog closes as soon as the request is sent, before the result arrives.
            dialog.dismiss();
        });
        // The keyboard is hidden 100 ms after dismissal, once the dialog window is gone.
        dialog.setOnDismissListener(dialog1 -> new Handler().postDelayed(this::hideSoftInput, 100));
        dialog.show();
        contentText.requestFocus(200);
    }

    /**
     * Uses the activity's decor view token; when the window has no decor view yet, peekDecorView
     * returns null and nothing is done.
     */
    protected void hideSoftInput() {
        View curView = ((Activity) context).getWindow().peekDecorView();
        if (curView != null) {
            InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputmanger != null) {
                inputmanger.hideSoftInputFromWindow(curView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Does nothing when no listener was given.
     */
    final void notifyActivityRefreshData() {
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    /**
     * Lists noteList for the cancel dialog; each row uses a list-item layout with its delete
     * button hidden.
     */
    private class NoteAdapter extends BaseAdapter {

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
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.listview_item, null);
                mHolder = new ViewHolder();
                mHolder.tvAddress = convertView.findViewById(R.id.tv_listview_item_number);
                mHolder.ibDelete = convertView.findViewById(R.id.ib_listview_item_delete);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.ibDelete.setVisibility(View.GONE);
            // Reached only while getCount is positive, which needs a non-null noteList.
            mHolder.tvAddress.setText(noteList.get(position));
            return convertView;
        }

        private class ViewHolder {
            private TextView tvAddress;
            private ImageButton ibDelete;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id equals the position because NoteAdapter's getItemId returns it; the picked reason
        // fills the text and the list collapses.
        String strTmp = noteList.get((int) id);
        tvSelectedReason.setText(strTmp);
        refuseOrderListView.setVisibility(View.GONE);
    }

    /**
     * 计数器
     */
    private int appendBillItemsPriceCount = 0;
    /**
     * listview
     */
    private ListView mAppendBillListView;
    /**
     * 加项价格列表
     */
    private ArrayList<Price> appendBillItems;
    /**
     * 加项框
     */
    private Dialog mAppendBillDialog;
    /**
     * Views of the append-bill sheet, looked up once when the dialog is first built and reused for
     * every order after that.
     */
    private EditText etAppendBillMoney;
    private EditText etAppendBillRemark;
    private TextView btnAppendBillConfirm;
    private View jzjx_layout;
    private TextView tv_jzjx_num;
    private TextView tvAppendBillAmount;
    /**
     * Extra fee from the server for the current selection; reset to 0 on each open and after a
     * failed fee request, and added to both the shown and the submitted total.
     */
    private double appendBillExtraFee;
    private TextView tvAppendBillExtraFee;
    private View appendBillExtraFeeLayout;

    /**
     * Recomputes the sheet total as typed money plus add-on money plus the extra fee, e.g. 20 +
     * 2×15 + 5 shows 55. getItemsPriceMoney runs first because it also refreshes
     * appendBillItemsPriceCount, which the badge reads. The Handler is created with the adapter,
     * so it runs on that thread's looper; returning false lets the Handler's own handleMessage run
     * as well.
     */
    private Handler mAppendBillHandler = new Handler(msg -> {
        double itemsPriceMoney = getItemsPriceMoney();
        double billMoney = getAppendBillInputMoney();
        double llAmount = billMoney + itemsPriceMoney;
        DecimalFormat df = new DecimalFormat("####0.##");
        if (appendBillExtraFee > 0) {
            llAmount += appendBillExtraFee;
            tvAppendBillExtraFee.setText(String.format("%s元", df.format(appendBillExtraFee)));
            appendBillExtraFeeLayout.setVisibility(View.VISIBLE);
        } else {
            appendBillExtraFeeLayout.setVisibility(View.GONE);
        }
        tvAppendBillAmount.setText(String.format("%s元", df.format(llAmount)));
        if (appendBillItemsPriceCount > 0) {
            tv_jzjx_num.setVisibility(View.VISIBLE);
            tv_jzjx_num.setText(String.valueOf(appendBillItemsPriceCount));
        } else {
            tv_jzjx_num.setVisibility(View.GONE);
        }
        return false;
    });

    /**
     * Fetches the add-on price list for the service, then opens the sheet. Example: service s1, no
     * city, dwid d9 gives a path ending in /servicePrice/s1/prices_by_attribute?dwid=d9; with a
     * city, manualCity comes first in UTF-8 URL encoding and dwid follows with an ampersand.
     */
    private void loadAppendBillPriceList(Bundle bundle) {
        if (bundle == null) return;
        final String orderId = bundle.getString(ORDER_ID);
        final double billMoney = bundle.getDouble(NEED_APPEND_BILL, 0);
        //拼接url
        StringBuilder sBuilder0 = new StringBuilder();
        sBuilder0.append(DaowayApplication.BASE_URL);
        sBuilder0.append("/daoway/rest/servicePrice/");
        sBuilder0.append(bundle.get(SERVICE_ID));
        sBuilder0.append("/prices_by_attribute");
        try {
            String cityName = bundle.getString(CITY);
            if (!TextUtils.isEmpty(cityName)) {
                sBuilder0.append("?manualCity=").append(URLEncoder.encode(cityName, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String dwid = bundle.getString(DWID);
        // dwid is appended as given, without URL encoding, using ? or & depending on whether a
        // query already exists.
        if (!TextUtils.isEmpty(dwid)) {
            if (sBuilder0.toString().contains("?")) {
                sBuilder0.append("&dwid=").append(dwid);
            } else {
                sBuilder0.append("?dwid=").append(dwid);
            }
        }
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = sBuilder0.toString();
        task.mIsSimple = true;
        task.mTag = "loadAppendBillPriceList";
        task.mId = "loadAppendBillPriceList";
        // Tag and id are the same fixed string for every load of this list.
        DownloadCenter.getInstance(context).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray jsonArray = json.optJSONArray("data");
                ArrayList<Price> tmpPrices = new ArrayList<>();
                Gson gson = new Gson();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        tmpPrices.add(gson.fromJson(jsonArray.opt(i).toString(), Price.class));
                    }
                }
                // The list is refilled in place, so the sheet adapter, which reads the field, sees
                // the new items; quantities come fresh from the server on each load.
                if (appendBillItems == null) {
                    appendBillItems = new ArrayList<>();
                } else {
                    appendBillItems.clear();
                }
                appendBillItems.addAll(tmpPrices);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The sheet opens only after a successful load; a failure toasts and leaves it
                // closed.
                openAppendBillDialog(orderId, billMoney);
            }

            @Override
            public void onFail(String result) {
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                MyToast.showToast(context, result);
            }
        });
    }

    /**
     * Sends the current typed money, add-on money, items and remark so the server can price an
     * extra fee. A response without data keeps the previous fee, a failure resets it to 0, and
     * both paths schedule a redisplay.
     */
    private void loadDynamicExtraFeeAppend(String orderId) {
        double billMoney = getAppendBillInputMoney();
        double itemsPriceMoney = getItemsPriceMoney();
        String remarkStr = etAppendBillRemark.getText().toString().trim();
        OrderManager.getInstance(context).loadOrderDynamicExtraFeeAppend(orderId,
                billMoney, itemsPriceMoney, appendBillItems, remarkStr,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject dataObj = json.optJSONObject("data");
                        if (dataObj != null) {
                            appendBillExtraFee = dataObj.optDouble("bill");
                            refreshAppendBillAmount();
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        MyToast.showToast(context, result);
                        appendBillExtraFee = 0;
                        refreshAppendBillAmount();
                    }
                });
    }

    /**
     * Builds the sheet once and reuses it; the per-open state is reset after show. Confirm reads
     * the order id from its own tag, so it always submits for the order the sheet was last opened
     * for.
     */
    private void openAppendBillDialog(final String orderId, double billMoney) {
        if (mAppendBillDialog == null) {
            mAppendBillDialog = new Dialog(context, R.style.dialog_no_title);
            mAppendBillDialog.setContentView(R.layout.view_append_bill_dialog);
            etAppendBillMoney = mAppendBillDialog.findViewById(R.id.layout_append_bill_et_money);
            etAppendBillRemark = mAppendBillDialog.findViewById(R.id.layout_append_bill_et_remark);
            ImageView but_cancel = mAppendBillDialog.findViewById(R.id.but_append_bill_cancel);
            btnAppendBillConfirm = mAppendBillDialog.findViewById(R.id.but_append_bill_confirm);
            mAppendBillListView = mAppendBillDialog.findViewById(R.id.layout_append_bill_listview);
            TextView tvMoneyTxt = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_money_txt);
            tvMoneyTxt.getPaint().setFakeBoldText(true);
            TextView tvRemarkTxt = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_remark_txt);
            tvRemarkTxt.getPaint().setFakeBoldText(true);
            TextView tvJzJxTxt = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_txt);
            tvJzJxTxt.getPaint().setFakeBoldText(true);
            jzjx_layout = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_layout);
            tv_jzjx_num = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_jzjx_num);
            tvAppendBillAmount = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_price_sum);
            appendBillExtraFeeLayout = mAppendBillDialog.findViewById(R.id.layout_append_bill_extra_fee_layout);
            tvAppendBillExtraFee = mAppendBillDialog.findViewById(R.id.layout_append_bill_tv_extra_fee);
            etAppendBillMoney.getPaint().setFakeBoldText(true);
            // Every edit of the money field schedules a redisplay through refreshAppendBillAmount.
            etAppendBillMoney.addTextChangedListener(new MyMoneyTextWatcher(context, etAppendBillMoney, sequence -> refreshAppendBillAmount()));
            but_cancel.setOnClickListener(view -> mAppendBillDialog.cancel());
            btnAppendBillConfirm.setOnClickListener(view -> {
                if (view.getTag() == null) {
                    return;
                }
                double money = getAppendBillInputMoney();
                // Confirm needs at least one cent or one add-on; the count checked is the one
                // computed by the last redisplay or fee request.
                if (money < 0.01 && appendBillItemsPriceCount == 0) {
                    MyToast.showDialog((Activity) context, "请输入补差价金额或选择加钟加项");
                    return;
                }
                requestOrderAppendBill((String) view.getTag(), money);
            });
            // As with the cancel dialog, the keyboard is hidden 100 ms after the sheet closes.
            mAppendBillDialog.setOnDismissListener(dialog1 -> new Handler().postDelayed(this::hideSoftInput, 100));
            etAppendBillMoney.requestFocus(200);
            Window window = mAppendBillDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Anchored to the bottom at full width, with the share-dialog window animation.
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.shareDialogWindowAnim);
            }
        }
        mAppendBillDialog.show();
        btnAppendBillConfirm.setTag(orderId);
        // 填入补差价金额
        if (billMoney > 0.009) {
            etAppendBillMoney.setText(Util.getDecimalFormat().format(billMoney));
            etAppendBillMoney.setEnabled(false);
        } else {
            etAppendBillMoney.setText("");
            etAppendBillMoney.setEnabled(true);
        }
        // Fee and remark from a previous order are cleared before the first redisplay.
        appendBillExtraFee = 0;
        etAppendBillRemark.setText("");
        refreshAppendBillAmount();
        // The add-on section shows only when the server returned items.
        int count = appendBillItems.size();
        if (count > 0) {
            jzjx_layout.setVisibility(View.VISIBLE);
            mAppendBillListView.setVisibility(View.VISIBLE);
            int listHeight = getListViewHeight(count);
            mAppendBillListView.getLayoutParams().height = listHeight;
            // A new adapter on each open; rows are inflated without recycling, so each row's
            // listeners capture their own position.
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
                    View view = View.inflate(context, R.layout.item_append_bill_price, null);
                    TextView tvName = view.findViewById(R.id.item_append_bill_tv_name);
                    TextView tvTime = view.findViewById(R.id.item_append_bill_tv_service_time);
                    TextView tvPrice = view.findViewById(R.id.item_append_bill_tv_price);
                    TextView tvCount = view.findViewById(R.id.item_append_bill_tv_count);
                    ImageView btnReduce = view.findViewById(R.id.item_append_bill_btn_count_reduce);
                    ImageView btnIncrease = view.findViewById(R.id.item_append_bill_btn_count_increase);
                    Price price = appendBillItems.get(position);
                    tvName.setText(price.getName());
                    tvPrice.setText(Util.priceFormat(price.getAppendPrice(), 0, price.getPriceUnit()));
                    String serviceTime = price.getServiceTime();
                    // The service time is shown only when present and not the literal text null.
                    if (!TextUtils.isEmpty(serviceTime) && !"null".equals(serviceTime)) {
                        tvTime.setVisibility(View.VISIBLE);
                        tvTime.setText(String.format("%s分钟", serviceTime));
                    } else {
                        tvTime.setVisibility(View.GONE);
                    }
                    if (price.getQuantity() > 0) {
                        tvCount.setText(String.valueOf(price.getQuantity()));
                        btnReduce.setVisibility(View.VISIBLE);
                    } else {
                        tvCount.setText("");
                        btnReduce.setVisibility(View.GONE);
                    }
                    // Reduce is only visible above quantity 0, so a tap leaves at least 0.
                    // notifyDataSetChanged here belongs to this anonymous adapter, and the fee
                    // request updates the total.
                    btnReduce.setOnClickListener(v -> {
                        Price tmpPrice = appendBillItems.get(position);
                        tmpPrice.setQuantity(tmpPrice.getQuantity() - 1);
                        notifyDataSetChanged();
                        loadDynamicExtraFeeAppend(orderId);
                    });
                    btnIncrease.setOnClickListener(v -> {
                        Price tmpPrice = appendBillItems.get(position);
                        // Increase keeps bounds: the minimum is parsed from text and becomes 1
                        // when unparsable or below 1, and a limit below 1 means no limit. From 0
                        // with minimum 3 the quantity jumps to 3; with limit 5, a tap at 5 stays
                        // at 5.
                        int tmpCount = tmpPrice.getQuantity() + 1;
                        int baseCount = 1;
                        try {
                            baseCount = Integer.parseInt(tmpPrice.getMinBuyNum());
                        } catch (NumberFormatException ignored) {

                        }
                        if (baseCount < 1) {
                            baseCount = 1;
                        }
                        int maxCount = tmpPrice.getLimitNum();
                        if (maxCount < 1) {
                            maxCount = Integer.MAX_VALUE;
                        }
                        if (tmpCount <= baseCount) {
                            tmpCount = baseCount;
                        }
                        if (tmpCount > maxCount) {
                            MyConfirmDialog dialog = new MyConfirmDialog(context);
                            dialog.setTitle(String.format(Locale.CHINA, "该项目每单限购%d份", maxCount));
                            dialog.setMessage("如需购买更多，请分成多次下单");
                            dialog.setPositiveButton("我知道了", null);
                            dialog.setCanceledOnTouchOutside(false);
                            tmpCount = maxCount;
                        }
                        tmpPrice.setQuantity(tmpCount);
                        notifyDataSetChanged();
                        loadDynamicExtraFeeAppend(orderId);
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
     * Debounces: a pending redisplay is dropped and a new one runs 100 ms later, so a burst of
     * edits recomputes once.
     */
    private void refreshAppendBillAmount() {
        mAppendBillHandler.removeMessages(0);
        mAppendBillHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Returns the sum of append price times quantity and, as a side effect, resets and refills
     * appendBillItemsPriceCount; quantities 2 and 1 at 15 and 10 give 40 and a count of 3.
     */
    private double getItemsPriceMoney() {
        appendBillItemsPriceCount = 0;
        if (appendBillItems == null) {
            return 0d;
        }
        double itemsPriceMoney = 0D;
        for (Price itemPrice : appendBillItems) {
            itemsPriceMoney += itemPrice.getAppendPrice() * itemPrice.getQuantity();
            appendBillItemsPriceCount += itemPrice.getQuantity();
        }
        return itemsPriceMoney;
    }

    /**
     * An empty field and unparsable text such as a lone dot both yield 0.
     */
    private double getAppendBillInputMoney() {
        double billMoney = 0;
        try {
            String inputMoneyStr = etAppendBillMoney.getText().toString().trim();
            if (!TextUtils.isEmpty(inputMoneyStr)) {
                billMoney = Double.parseDouble(inputMoneyStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return billMoney;
    }

    /**
     * Up to four rows get exact height; more rows get four and a half so the cut row hints at
     * scrolling. At 89 px per row, 3 rows give 267 and 6 rows give 400.
     */
    private int getListViewHeight(int count) {
        final int baseHeight = DisplayUtil.dip2px(context, 44.5f);
        if (count <= 4) {
            return baseHeight * count;
        } else {
            return (int) (baseHeight * 4.5d);
        }
    }

    /**
     * 订单加项/补差价,请求服务下单
     */
    private void requestOrderAppendBill(final String orderId, final double billMoney) {
        // Requires a logged-in user. Total is entered money plus add-on money plus extra fee, e.g.
        // 20 + 30 + 5 = 55; add-on money and fee are also sent separately.
        User user = UserManager.getInstance(context).getUser();
        if (user == null) {
            MyToast.showToast(context, "请重新登录账号");
            return;
        }
        mProgressDialog.show();
        double itemsPriceMoney = getItemsPriceMoney();
        double totalBill = billMoney + itemsPriceMoney + appendBillExtraFee;
        String remarkStr = etAppendBillRemark.getText().toString().trim();
        OrderManager.getInstance(context).loadOrderAppendBill(orderId,
                totalBill, itemsPriceMoney, appendBillExtraFee, appendBillItems, remarkStr,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject dataObj = json.optJSONObject("data");
                        if (dataObj != null) {
                            // The response describes a new append order; its bill and ids go to
                            // the payment screen, started for result with request code 105 from
                            // the hosting activity.
                            double innerOrderTotalBill = dataObj.optDouble("bill");
                            String innerOrderId = dataObj.optString("id");
                            String innerOrderMyOrderId = dataObj.optString("orderId");
                            if (mProgressDialog != null) {
                                mProgressDialog.cancel();
                            }
                            if (mAppendBillDialog != null) {
                                mAppendBillDialog.dismiss();
                            }
                            Intent intent = new Intent(context, SelectBuyPaymentActivity.class);
                            intent.putExtra("totalMoney", innerOrderTotalBill);
                            intent.putExtra("appendOrderId", innerOrderId);
                            intent.putExtra("myOrderId", innerOrderMyOrderId);
                            ((MainActivity) context).startActivityForResult(intent, 105);
                        }

                    }

                    // The plain failure toasts, while the overload with extra data below shows the
                    // message in a dialog.
                    @Override
                    public void onFail(String result) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(context, result);
                    }

                    @Override
                    public void onFail(String result, String extra) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showDialog((Activity) context, result);
                    }

                });
    }


    /**
     * 完成订单
     */
    private void finishOrder(Bundle bundle) {
        // 弹出确认框
        final MyAlertDialog finishDialog = new MyAlertDialog(
                context);
        finishDialog.setTitle("您确定商家已经服务完成？");
        finishDialog
                .setMessage("您“确定”完成后，您已支付的费用将正式结算给商家，交易就算愉快的完成了");
        finishDialog.setNegativeButton("取消", null);
        // On confirm, completion goes with the device location when lacksPermissions returns false
        // for both location permissions and the ROM is not MIUI; otherwise it is sent without
        // coordinates.
        finishDialog.setPositiveButton("确定", v -> {
            finishDialog.dismiss();
            // 检查定位权限
            String[] permissionsGroup = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,};
            PermissionsChecker permissionsChecker = new PermissionsChecker(context);
            if (!AndroidRomUtil.isMIUI() && !permissionsChecker.lacksPermissions(permissionsGroup)) {
                requestLocation(bundle.getString(ORDER_ID));
            } else {
                requestConfirmOrder(bundle.getString(ORDER_ID), null, null);
            }
        });
        finishDialog.setOnDismissListener(dialog -> new Handler().postDelayed(this::hideSoftInput, 100));
    }

    /**
     * Starts a high-accuracy GPS request repeating every 1000 ms; the first callback stops the
     * client and confirms the order, passing null coordinates when there is no location or either
     * value equals Double.MIN_VALUE.
     */
    private void requestLocation(final String mOrderId) {
        final LocationClient mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
        int span = 1000;
        option.setScanSpan(span);
        mLocationClient.setLocOption(option);
        // 注册位置监听函数
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                String mLatitude = null;
                String mLongitude = null;
                if (location != null && location.getLatitude() != Double.MIN_VALUE
                        && location.getLongitude() != Double.MIN_VALUE) {
                    mLatitude = String.valueOf(location.getLatitude());
                    mLongitude = String.valueOf(location.getLongitude());
                }
                mLocationClient.stop();
                requestConfirmOrder(mOrderId, mLatitude, mLongitude);
            }
        });
        mLocationClient.start();
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    /**
     * Confirms completion with optional coordinates; success only reloads the orders, failure
     * toasts.
     */
    private void requestConfirmOrder(String orderId, String mLatitude, String mLongitude) {
        mProgressDialog.show();
        OrderManager.getInstance(context).confirmOrder(orderId, mLatitude,
                mLongitude, new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        notifyActivityRefreshData();
                    }

                    @Override
                    public void onFail(String result) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(context, result);
                    }
                });
    }

    /**
     * 再次下单
     */
    private void orderAgain(final Bundle bundle) {

        // Loads the old order's contents; present data opens BuyActivity pre-filled, and absent
        // data sends the user back to choose again.
        OrderManager.getInstance(context).loadOrderAgain(
                bundle.getString(ORDER_ID),
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            AgainOrder againOrder = gson.fromJson(data.toString(),
                                    AgainOrder.class);
                            // The service id comes from the row bundle, not from the response.
                            String serviceId = bundle
                                    .getString(SERVICE_ID);
                            againOrder.setServiceId(serviceId);
                            // Missing address parts, and those holding the literal text null,
                            // become empty strings.
                            if (againOrder.getCity() == null || "null".equalsIgnoreCase(againOrder.getCity())) {
                                againOrder.setCity("");
                            }
                            if (againOrder.getHouse() == null || "null".equalsIgnoreCase(againOrder.getHouse())) {
                                againOrder.setHouse("");
                            }
                            if (againOrder.getStreet() == null || "null".equalsIgnoreCase(againOrder.getStreet())) {
                                againOrder.setStreet("");
                            }
                            if (againOrder.getCommunityArea() == null || "null".equalsIgnoreCase(againOrder.getCommunityArea())) {
                                againOrder.setCommunityArea("");
                            }
                            // Marks the next order flow as a reorder before BuyActivity starts.
                            DaowayApplication.setOrderClickAction("reorder");
                            Intent intent = new Intent();
                            intent.setClass(context, BuyActivity.class);
                            bundle.getInt(ITEM_POSITION);
                            ArrayList<Price> mPrices = againOrder.getPrices();
                            // Every item is preselected, a sku price above 0.009 replaces the
                            // plain price, and quantity 0 becomes 1.
                            for (int i = 0; i < mPrices.size(); i++) {
                                Price mPrice = mPrices.get(i);
                                mPrice.setChecked(true);
                                // 服务项目如果有规格，则price取规格的价格
                                double tmpSkuPrice = mPrice.getSkuPrice();
                                if (tmpSkuPrice > 0.009)
                                    mPrice.setPrice(tmpSkuPrice);
                                int tmpMinBuyCount = mPrice.getQuantity();
                                if (tmpMinBuyCount == 0)
                                    mPrice.setQuantity(1);
                            }
                            againOrder.setPrices(mPrices);
                            intent.putExtra("again_order", againOrder);
                            intent.putExtra("Purchase_again_back", true);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            String categoryId = bundle
                                    .getString(CATEGORY_ID);
                            // Category 200 returns to MainActivity and broadcasts changeActivityId
                            // 1 without a category id; other categories open service details with
                            // the purchase-again path.
                            if (TextUtils.equals(categoryId, "200")) {
                                intent.setClass(context, MainActivity.class);
                                context.startActivity(intent);
                                Intent it = new Intent("com.android.daojia.broadcast.change_activity");
                                it.putExtra("changeActivityId", 1);
                                context.sendBroadcast(it);
                                MyToast.showToast(context, "商品已改变，请重新选择");
                            } else {
                                intent.setClass(context, ServiceDetailsActivity.class);
                                intent.putExtra("service_id", bundle.getString(SERVICE_ID));
                                intent.putExtra("shopFromPath", ShopPathFrom.SHOP_PURCHASE_AGAIN);
                                MyToast.showToast(context, "店铺内容有变,请重新选择");
                                context.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        MyToast.showToast(context, result);
                    }
                });
    }

    /**
     * Row view references filled once when a row is inflated and kept in the row's tag for reuse.
     */
    private class ViewHolder {
        public TextView mTextTitle;
        private View mIvTitleArrow;
        private TextView mTextTime;
        private TextView mNum;
        private TextView mTotal;
        private TextView mStatus;
        private TextView mBtn_1;
        private TextView mBtn_2;
        private TextView mTv_bonus;
        private LinearLayout mPriceLayout;
        private View hyddLayout;
        private ImageView mIv_suijilifan;
    }
}
