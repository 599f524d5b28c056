/*
 * Binds a list of complaint reports, each tied to an order, into list rows and handles taps on
 * them. getView recycles rows through ViewHolder and fills in the order info, a per-item price
 * list rebuilt by setItemData, and the complaint details. It also stores per-row data in view
 * tags. The adapter itself is the one click listener for every row, so onClick reads those tags
 * back to open a service, supermarket or order screen, to expand or collapse a report, or to send
 * a feedback status. A feedback tap goes through checkClickAction to uploadReportStatus, and on
 * success the OrdersFragment listener is asked to refresh; the adapter changes nothing in its list
 * except a report's open flag.
 */
package com.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.GuestOrderActivity;
import com.android.activity.MainActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.SupermarketGoodsActivity;
import com.android.activity.fragment.OrdersFragment;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Report;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ReportAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list itself, not a copy; a null list makes getCount report zero rows.
     */
    private List<Report> objects;
    /**
     * Shared formatter for the order modify time, the complaint create time and the result time,
     * all shown to the minute in local time.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Receives onRefresh after a feedback status upload succeeds; it may be null, in which case
     * nothing is refreshed.
     */
    private OrdersFragment.OnRefreshOrdersListener mListener;

    /**
     * One dialog is reused by every upload: it is shown before each request and cancelled on both
     * success and failure.
     */
    private MyProgressBarDialog mProgressDialog;//进度框
    // 图片加载工具
    private DisplayImageOptions options;
    /**
     * Keys for the Bundle tagged onto the two bottom buttons: the chosen action, the report to
     * update and the status value to send.
     */
    private final String ACTION = "action";
    private final String REPORT_ID = "reportId";
    private final String STATUS_VALUE = "statusValue";
    /**
     * Always prints two decimals with at least one integer digit, e.g. 5 gives "5.00" and 0.5
     * gives "0.50".
     */
    private DecimalFormat df;
    private MyFlexibleListView refuseOrderListView;

    public ReportAdapter(Context context, List<Report> objects, OrdersFragment.OnRefreshOrdersListener listener) {
        this.context = context;
        this.objects = objects;
        this.mListener = listener;

        mLayoutInflater = LayoutInflater.from(context);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mProgressDialog = new MyProgressBarDialog(context);

        // Row images show the default picture while loading, for an empty URL and on failure. They
        // are cached on disk only and drawn with corners rounded by 3dp converted to pixels.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3)))
                .build();
        df = new DecimalFormat("####0.00");
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects == null ? null : objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        final Report report = objects.get(position);
        // Views are looked up and listeners attached only when a row is inflated. A recycled row
        // keeps its holder and listeners, so every value set below must be set again on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_report, null);
            holder.mTextTitle = (TextView) convertView.findViewById(R.id.item_report_text_title);
            holder.mTextTime = (TextView) convertView.findViewById(R.id.item_report_text_time);
            holder.mNum = (TextView) convertView.findViewById(R.id.item_report_text_num);
            holder.mTotal = (TextView) convertView.findViewById(R.id.item_report_text_total_price);
            holder.mStatus = (TextView) convertView.findViewById(R.id.item_report_text_status);
            holder.mPriceLayout = (LinearLayout) convertView.findViewById(R.id.item_report_prices_layout);

            holder.mTvReportStatus = (TextView) convertView.findViewById(R.id.item_report_tv_status);
            holder.mReportLayout = convertView.findViewById(R.id.item_report_status_layout);
            holder.mTvReportCreateTime = (TextView) convertView.findViewById(R.id.item_report_tv_report_create_time);
            holder.mTvReportType = (TextView) convertView.findViewById(R.id.item_report_tv_report_type);
            holder.mTvReportDesc = (TextView) convertView.findViewById(R.id.item_report_tv_report_problem_desc);
            holder.mTvReportResultLayout = convertView.findViewById(R.id.item_report_tv_report_result_layout);
            holder.mTvReportResult = (TextView) convertView.findViewById(R.id.item_report_tv_report_result);
            holder.mTvReportResultTime = (TextView) convertView.findViewById(R.id.item_report_tv_result_time);


            holder.btnLayout = convertView.findViewById(R.id.item_report_bottom_btn_layout);
            holder.mBtn_1 = (TextView) convertView.findViewById(R.id.item_report_bottom_btn_1);
            holder.mBtn_2 = (TextView) convertView.findViewById(R.id.item_report_bottom_btn_2);

            // All five clickable views share this adapter as their listener. onClick tells them
            // apart by view id and reads the row's data from the tag set during binding.
            holder.mTextTitle.setOnClickListener(this);
            holder.mPriceLayout.setOnClickListener(this);
            holder.mTvReportStatus.setOnClickListener(this);
            holder.mBtn_1.setOnClickListener(this);
            holder.mBtn_2.setOnClickListener(this);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = report.getServiceTitle();

        // Tags are rewritten on every bind so that clicks on a recycled row act on the report now
        // shown: the order id goes on the price list and the position on the status toggle.
        holder.mPriceLayout.setTag(report.getOrderId());
        holder.mTvReportStatus.setTag(position);

        //标题
        Bundle bundle = new Bundle();
        bundle.putString("serviceId", report.getServiceId());
        bundle.putString("serviceCateId", report.getServiceCateId());
        holder.mTextTitle.setTag(bundle);
        holder.mTextTitle.setText(name);

        //时间
        Date myDate = new Date(report.getOrderModifyTime());
        String date = mDateFormat.format(myDate);
        holder.mTextTime.setText(date);

        //商品价格列表
        int totalNumber = setItemData(report, holder);

        holder.mStatus.setText(report.getOrderStatusDesc());
        holder.mNum.setText(String.format("共%d份", totalNumber));
        // The shown total is the order total, plus the fixed fee when that fee is positive and the
        // non-fixed-fee price is either zero or above the total. Example: total 50.00, fixed fee
        // 5.00 and non-fixed price 60.00 give a difference of 10.00, so 55.00 is shown; with a
        // non-fixed price of 50.00 the difference is 0 and 50.00 is shown.
        double totalPrice;
        // new BigDecimal(double) takes the exact binary value, which setScale then rounds half up
        // to cents before the comparisons below.
        BigDecimal b = new BigDecimal(report.getOrderTotalPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
        double price = b.doubleValue();
        BigDecimal freightFee = new BigDecimal(report.getOrderFixFee()).setScale(2, BigDecimal.ROUND_HALF_UP);//固定运费
        double fFee = freightFee.doubleValue();
        BigDecimal fee = new BigDecimal(report.getOrderNoFixFeePrice()).setScale(2, BigDecimal.ROUND_HALF_UP);//浮动运费
        double fee1 = fee.doubleValue();
        BigDecimal cancelFee = new BigDecimal(fee1 - price).setScale(2, BigDecimal.ROUND_HALF_UP);
        double cFee = cancelFee.doubleValue();
        // A non-fixed price of zero also adds the fee: total 50.00, fixed fee 5.00 and non-fixed
        // price 0 show 55.00.
        if ((cFee > 0 || fee1 == 0) && fFee > 0) {
            totalPrice = price + fFee;
        } else {
            totalPrice = price;
        }
        holder.mTotal.setText(df.format(totalPrice));
        // Status ids 11 and 12 share one colour, 3, 4, 5 and 13 share another, and every other id
        // takes the default. A colour is set on every bind, so a recycled row never keeps the
        // previous one.
        int statusId = report.getOrderStatusId();
        switch (statusId) {
            case 11:
            case 12:
                holder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_green));
                break;
            case 3:
            case 4:
            case 5:
                holder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_hui));
                break;
            case 13:
                holder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_hui));
                break;
            default:
                holder.mStatus.setTextColor(ContextCompat.getColor(context, R.color.text_11));
                break;
        }


        // The open flag, flipped by tapping the status text, decides whether the complaint details
        // are shown and which arrow sits at the right of that text. setBounds is required because
        // setCompoundDrawables draws nothing for a drawable without bounds.
        if (report.isOpenResult()) {
            holder.mReportLayout.setVisibility(View.VISIBLE);
            Drawable icon = ContextCompat.getDrawable(context, R.mipmap.img_category_gray_arrow_2);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            holder.mTvReportStatus.setCompoundDrawables(null, null, icon, null);
        } else {
            holder.mReportLayout.setVisibility(View.GONE);
            Drawable icon = ContextCompat.getDrawable(context, R.mipmap.img_category_gray_arrow_1);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            holder.mTvReportStatus.setCompoundDrawables(null, null, icon, null);
        }
        // A "NEW" report offers only button 1, tagged as action 0 with status 2. Any other status
        // counts as handled, and its buttons depend on the feedback value.
        if ("NEW".equals(report.getStatus())) {
            //投诉待处理
            holder.mTvReportStatus.setText("投诉待处理");
            holder.mTvReportStatus.setTextColor(ContextCompat.getColor(context, R.color.text_1));
            holder.mBtn_2.setVisibility(View.GONE);//隐藏按钮2
            holder.btnLayout.setVisibility(View.VISIBLE);//显示
            holder.mBtn_1.setText("撤销投诉");
            setRedView(holder.mBtn_1);
            Bundle bundle_temp = new Bundle();
            bundle_temp.putInt(ACTION, 0);
            bundle_temp.putString(REPORT_ID, report.getId());
            bundle_temp.putInt(STATUS_VALUE, 2);
            holder.mBtn_1.setTag(bundle_temp);
        } else {
            holder.mTvReportStatus.setText("投诉已处理");
            holder.mTvReportStatus.setTextColor(ContextCompat.getColor(context, R.color.text_5));
            // Button 2 is hidden first so that only feedback -1 shows it. Feedback -1 then runs
            // into case 0, giving button 2 tagged action 2 with status -1 and button 1 tagged
            // action 1 with status 1. Feedback 0 shows button 1 alone, and feedback 1 hides the
            // whole button bar.
            holder.mBtn_2.setVisibility(View.GONE);
            switch (report.getFeedback()) {
                case -1:
                    holder.mBtn_2.setText("问题未解决");
                    setGrayView(holder.mBtn_2);
                    Bundle bundle_temp2 = new Bundle();
                    bundle_temp2.putInt(ACTION, 2);
                    bundle_temp2.putString(REPORT_ID, report.getId());
                    bundle_temp2.putInt(STATUS_VALUE, -1);
                    holder.mBtn_2.setTag(bundle_temp2);
                    holder.mBtn_2.setVisibility(View.VISIBLE);
                    // falls through: button 1 is shown as well
                case 0:
                    holder.mBtn_1.setText("问题已解决");
                    setRedView(holder.mBtn_1);
                    Bundle bundle_temp = new Bundle();
                    bundle_temp.putInt(ACTION, 1);
                    bundle_temp.putString(REPORT_ID, report.getId());
                    bundle_temp.putInt(STATUS_VALUE, 1);
                    holder.mBtn_1.setTag(bundle_temp);
                    holder.btnLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.btnLayout.setVisibility(View.GONE);
                    break;
            }
        }


        // A create time of zero or less is shown as blank rather than formatted as the epoch.
        long createtime = report.getCreatetime();
        String createTimeStr = "";
        if (createtime > 0) {
            createTimeStr = mDateFormat.format(new Date(createtime));
        }
        holder.mTvReportCreateTime.setText(createTimeStr);

        String tipTypeStr = report.getTipType();
        // The literal text "null" is treated like an empty value, so the field shows blank instead
        // of that word.
        tipTypeStr = (TextUtils.isEmpty(tipTypeStr) || "null".equals(tipTypeStr)) ? "" : tipTypeStr;
        holder.mTvReportType.setText(tipTypeStr);

        String contentStr = report.getContent();
        contentStr = (TextUtils.isEmpty(contentStr) || "null".equals(contentStr)) ? "" : contentStr;
        holder.mTvReportDesc.setText(contentStr);

        String resultStr = report.getResults();
        // Without a result the whole result block is hidden; the text "null" also counts as no
        // result.
        if (TextUtils.isEmpty(resultStr) || "null".equals(resultStr)) {
            holder.mTvReportResultLayout.setVisibility(View.GONE);
        } else {
            holder.mTvReportResultLayout.setVisibility(View.VISIBLE);
            holder.mTvReportResult.setText(resultStr);

            // The result time follows the same zero-or-less rule as the create time.
            long operateTime = report.getOperateTime();
            String operateTimeStr = "";
            if (operateTime > 0) {
                operateTimeStr = mDateFormat.format(new Date(operateTime));
            }
            holder.mTvReportResultTime.setText(operateTimeStr);
        }

        return convertView;
    }


    /**
     * Style for button 2 when it offers the unsolved-problem choice; button 1 always uses
     * setRedView.
     */
    private void setGrayView(TextView btn) {
        btn.setBackgroundResource(R.drawable.view_bg_1);
        btn.setTextColor(ContextCompat.getColor(context, R.color.text_1));
    }


    private void setRedView(TextView btn) {
        btn.setBackgroundResource(R.drawable.view_bg_3);
        btn.setTextColor(ContextCompat.getColor(context, R.color.text_5));
    }


    /**
     * Fills the price list with one row per order item and returns the total piece count. An empty
     * or null item list leaves the list empty and returns 0.
     */
    private int setItemData(Report report, ViewHolder holder) {
        int totalNumber = 0;
        // Item rows are rebuilt from scratch on every bind, so a recycled row keeps no rows from
        // an earlier report.
        holder.mPriceLayout.removeAllViews();
        List<Report.OrderItemsEntity> itemsEntities = report.getOrderItems();
        if (itemsEntities == null || itemsEntities.size() == 0)
            return totalNumber;

        for (int i = 0; i < itemsEntities.size(); i++) {
            Report.OrderItemsEntity item = itemsEntities.get(i);
            // Each item gets a freshly inflated row. Its original-price text is struck through and
            // is left empty when no coupon applies.
            View itemLayout = View.inflate(context, R.layout.layout_fragment_order_price_item, null);
            TextView tvName = (TextView) itemLayout.findViewById(R.id.item_order_price_tv_name);
            TextView tvPrice = (TextView) itemLayout.findViewById(R.id.item_order_price_tv_price);
            TextView tvPrice_1 = (TextView) itemLayout.findViewById(R.id.item_order_price_tv_price_1);
            tvPrice_1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
                    | Paint.ANTI_ALIAS_FLAG);
            TextView tvNum = (TextView) itemLayout.findViewById(R.id.item_order_price_tv_num);
            ImageView ivPic = (ImageView) itemLayout.findViewById(R.id.item_order_image_1);
            ImageView ivFeedback = (ImageView) itemLayout.findViewById(R.id.item_order_price_iv_feedback);

            ImageLoader.getInstance().displayImage(item.getPicUrl(), ivPic, options);
            tvName.setText(item.getName());
            tvNum.setText(String.format("×%d", item.getQuantity()));
            //优惠券总额
            double couponMoney = report.getCouponBill();
            //如果优惠金额是小于等于0.009,说明没有使用优惠券

            if (couponMoney <= 0.009) {
                tvPrice_1.setText("");
                tvPrice.setText(String.format("%s元", df.format(item.getPrice())));
            } else {
                // With a coupon, the discount is spread over the items in proportion to their
                // prices: each item shows its price times (total minus coupon) over total, with
                // the full price struck through beside it. Example: total 100, coupon 20 and item
                // 30 give 30 × 80 / 100 = 24.00, shown above 30.00.
                double orderPrice = report.getOrderTotalPrice();//订单总额

                //用户实际付款的总金额
                double userPaid = orderPrice - couponMoney;
                double currentItemPrice = userPaid / orderPrice * item.getPrice();
                tvPrice.setText(String.format("%s元", df.format(currentItemPrice)));
                tvPrice_1.setText(String.format("%s元", df.format(item.getPrice())));
            }
            // Only the first item row carries the feedback badge. Feedback 1 and -1 pick different
            // images, and other values leave the badge as inflated.
            if (i == 0) {
                if (report.getFeedback() == 1) {
                    ivFeedback.setImageResource(R.mipmap.img_complaint_center_feedback_1);
                    ivFeedback.setVisibility(View.VISIBLE);
                } else if (report.getFeedback() == -1) {
                    ivFeedback.setImageResource(R.mipmap.img_complaint_center_feedback_2);
                    ivFeedback.setVisibility(View.VISIBLE);
                }
            }
            // The divider is dropped under the last item so the list has no trailing line.
            if (i == itemsEntities.size() - 1)
                itemLayout.findViewById(R.id.item_order_div_line).setVisibility(View.GONE);
            // A quantity of 0 still counts as one piece in the total, though the row shows ×0;
            // quantities 2 and 0 give a total of 3.
            int num = item.getQuantity();
            if (num == 0)
                num = 1; //防止数量为0时
            totalNumber += num;
            holder.mPriceLayout.addView(itemLayout);

        }
        return totalNumber;
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped before anything else, including the touch record passed to
        // CrashHandler.
        if (Util.isFastDoubleClick()) {
            return;
        }
        CrashHandler.addTouchAction(context, getClass().getSimpleName(), view.getId());
        switch (view.getId()) {
            // Category "200" leads to the supermarket. If no supermarket id is set yet,
            // MainActivity is opened and a broadcast carrying changeActivityId 1 and the category
            // id is sent; otherwise SupermarketGoodsActivity opens directly. Any other category
            // opens ServiceDetailsActivity with the service id.
            case R.id.item_report_text_title://点击跳转到详情
                Bundle serviceBundle = (Bundle) view.getTag();
                if (serviceBundle == null) {
                    return;
                }
                String serviceCateId = serviceBundle.getString("serviceCateId");
                if (TextUtils.equals("200", serviceCateId)) {
                    if (CommunityManager.getInstance(context).getSupermarketInfo().getId() == null) {
                        context.startActivity(new Intent(context, MainActivity.class));
                        Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                        intent.putExtra("changeActivityId", 1);
                        intent.putExtra("id", serviceCateId);
                        context.sendBroadcast(intent);

                    } else {

                        context.startActivity(new Intent(context, SupermarketGoodsActivity.class));
                    }

                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", serviceBundle.getString("serviceId"));
                    context.startActivity(intent);
                }
                break;
            case R.id.item_report_tv_status:
                // The tag holds the row position from the last bind, and the size check skips the
                // toggle if the list has since become shorter. notifyDataSetChanged rebinds the
                // rows, so getView shows or hides the details for the flipped flag.
                int position = (int) view.getTag();
                if (objects != null && objects.size() > position) {
                    Report report = objects.get(position);
                    report.setOpenResult(!report.isOpenResult());
                    notifyDataSetChanged();
                }
                break;
            case R.id.item_report_prices_layout://跳转到订单页面
                // An empty or missing order id opens nothing.
                String orderId = (String) view.getTag();
                if (TextUtils.isEmpty(orderId))
                    return;
                Intent intent = new Intent();
                intent.putExtra("myOrderId", orderId);
                intent.setClass(context, GuestOrderActivity.class);
                context.startActivity(intent);
                break;
            case R.id.dialog_edit_spinner:
                if (refuseOrderListView.getVisibility() == View.VISIBLE) {
                    refuseOrderListView.setVisibility(View.GONE);
                } else {
                    refuseOrderListView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.item_report_bottom_btn_1:
            // Both buttons carry the same kind of Bundle, so one path handles them; a button
            // without a tag is ignored.
            case R.id.item_report_bottom_btn_2://提交数据
                Bundle bundle_temp = (Bundle) view.getTag();
                if (bundle_temp != null) {
                    checkClickAction(bundle_temp);
                }
                break;

        }
    }


    /**
     * Only actions 0, 1 and 2 lead to an upload, and each sends the status value stored with it: 2
     * for action 0, 1 for action 1 and -1 for action 2, as set in getView.
     */
    private void checkClickAction(Bundle bundle) {
        int action = bundle.getInt(ACTION);
        if (action == 0 || action == 1 || action == 2) {
            uploadReportStatus(bundle.getString(REPORT_ID), bundle.getInt(STATUS_VALUE));
        }
    }


    /**
     * POSTs the report id and status as body parameters to the report's feedback path under
     * BASE_URL. The task id includes the status, so different feedback values give different ids.
     * No local data changes here: on success the dialog closes and the listener is asked to
     * refresh, and on failure the reason is shown in a toast and the dialog closes.
     */
    private void uploadReportStatus(String reportId, final int status) {

        mProgressDialog.show();


        RequestParams params = new RequestParams();
        params.addBodyParameter("id", reportId);
        params.addBodyParameter("status", String.valueOf(status));
        params.setPost(true);

        String hostUrl = DaowayApplication.BASE_URL;
        DownloadTask task = new DownloadTask();
        task.isPost = true;
        task.requestParams = params;
        task.mUrl = hostUrl + "/daoway/rest/tipoff/" + reportId + "/feedback";
        task.mIsSimple = true;
        task.mTag = "uploadReportStatus";
        task.mId = "uploadReportStatus" + status;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(context).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject bean) {

                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                notifyActivityRefreshData();
            }

            @Override
            public void onFail(String reason) {

                MyToast.showToast(context, reason);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }

            }
        });
    }


    private void notifyActivityRefreshData() {
        if (mListener != null)
            mListener.onRefresh();
    }


    protected void hideSoftInput() {
        Window window = ((Activity) context).getWindow();
        View v = window.peekDecorView();
        if (v != null) {
            InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    /**
     * Caches one row's views, so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        public TextView mTextTitle;
        public TextView mTextTime;
        public TextView mNum;
        public TextView mTotal;
        public TextView mStatus;
        public LinearLayout mPriceLayout;

        public TextView mTvReportStatus;
        public View mReportLayout;
        public TextView mTvReportCreateTime;
        public TextView mTvReportType;
        public TextView mTvReportDesc;
        public View mTvReportResultLayout;
        public TextView mTvReportResult;
        public TextView mTvReportResultTime;

        public View btnLayout;
        public TextView mBtn_1;
        public TextView mBtn_2;
    }


}
