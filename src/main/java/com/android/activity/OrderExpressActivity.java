/*
 * Shows the courier tracking history for one order as a vertical timeline. loadOrderExpress
 * fetches the tracking record, fills the header texts and refills the shared mLists, which the
 * inner adapter reads. Each row draws connector lines and a point, measures its station text to
 * size the row, and turns an eleven-digit phone number in the text into a link. Tapping the link
 * opens an action sheet whose button starts the dialer with that number.
 */
package com.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.OrderExpressItem;
import com.android.bean.User;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OrderExpressActivity extends MyBaseActivity {
    private String orderId;
    private MyFlexibleListView mListView;
    /**
     * Read from the intent or saved state; it goes into the request URL and into the task id.
     */
    private String expressCode;
    /**
     * The adapter renders this one list instance, which is cleared and refilled on each load
     * rather than replaced.
     */
    private ArrayList<OrderExpressItem.TracesEntity> mLists;
    private TextView tvStatus;
    private TextView tvName;
    private TextView tvOrderNum;
    private MyProgressBarDialog mProgressDialog;
    private MyAdapter mAdapter;
    /**
     * The text width, in pixels, used to measure station text when sizing each row.
     */
    private int textViewWidth;
    /**
     * Formats each trace's createtime, which is passed to Date and so is read as epoch
     * milliseconds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_express);
        // A fresh launch reads the intent extras; a restored instance uses the values saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            orderId = getIntent().getStringExtra("order_id");
            expressCode = getIntent().getStringExtra("express_code");
        } else {
            orderId = savedInstanceState.getString("order_id");
            expressCode = savedInstanceState.getString("express_code");
        }
        mListView = (MyFlexibleListView) findViewById(R.id.order_express_listview);
        findViewById(R.id.order_express_back).setOnClickListener(this);
        tvStatus = (TextView) findViewById(R.id.order_express_tv_status);
        tvName = (TextView) findViewById(R.id.order_express_tv_name);
        tvOrderNum = (TextView) findViewById(R.id.order_express_tv_ordernum);
        mProgressDialog = new MyProgressBarDialog(this);
        // Screen width minus 100 dp, the space the station text gets next to the timeline column;
        // for example, 1080 px minus 300 px at a 3x density leaves 780 px.
        textViewWidth = Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 100);
        loadOrderExpress();
    }

    private void loadOrderExpress() {
        // The dialog is shown before the user check, so it stays up during the local login retry.
        mProgressDialog.show();
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            // With no user in memory, it tries a local login and calls itself again on success; a
            // failed login opens the splash screen instead.
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadOrderExpress();
                }

                @Override
                public void onFail(String exception) {
                    openSplash();
                }
            });
            return;
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/" + orderId + "/express_tracking?user_id=" + user.getUserId() + "&express_code=" + expressCode;
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadOrderExpress";
        // Including the express code in the task id keeps requests for different parcels apart.
        task.mId = "loadOrderExpress" + expressCode;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject data = jsonObject.optJSONObject("data");
                // Clearing the existing list keeps the adapter pointing at the same instance, so
                // notifyDataSetChanged is enough after a reload.
                if (mLists == null) {
                    mLists = new ArrayList<>();
                } else {
                    mLists.clear();
                }
                // With no "data" object, the list stays empty and the header texts keep their
                // previous values.
                if (data != null) {
                    Gson gson = new Gson();
                    OrderExpressItem item = gson.fromJson(data.toString(), OrderExpressItem.class);
                    mLists.addAll(item.getTraces());
                    // The state text is wrapped in an HTML font tag so it is drawn green inside
                    // the label.
                    tvStatus.setText(Html.fromHtml(String.format("物流状态：<font color='#%s'>%s</font>", "4CB25A", item.getState())));
                    tvName.setText(String.format("物流公司：%s", item.getShipper()));
                    tvOrderNum.setText(String.format("单号：%s", item.getExpressCode()));
                }

                // The adapter is created and attached on the first successful load only; later
                // loads just notify it.
                if (mAdapter == null) {
                    mAdapter = new MyAdapter();
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String exception) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(OrderExpressActivity.this, exception);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.order_express_back:
                finish();
                break;
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLists == null ? 0 : mLists.size();
        }

        @Override
        public Object getItem(int position) {
            return mLists == null ? null : mLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(OrderExpressActivity.this, R.layout.item_order_express, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.item_order_express_tv_title);
                holder.tvTime = (TextView) convertView.findViewById(R.id.item_order_express_tv_time);
                holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_order_express_left_layout);

                holder.lineUp = convertView.findViewById(R.id.item_order_express_line_up);
                holder.lineDown = convertView.findViewById(R.id.item_order_express_line_down);
                holder.ivPoint = (ImageView) convertView.findViewById(R.id.item_order_express_point);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (position == 0) {
                holder.lineUp.setVisibility(View.GONE);
                holder.ivPoint.setImageResource(R.drawable.order_status_point_shape_1);
            } else {
                holder.lineUp.setVisibility(View.VISIBLE);
                holder.ivPoint.setImageResource(R.drawable.order_status_point_shape_0_1);
            }
            if (position != mLists.size() - 1) {
                holder.lineDown.setVisibility(View.VISIBLE);
            } else {
                holder.lineDown.setVisibility(View.GONE);
            }
            OrderExpressItem.TracesEntity item = mLists.get(position);
            setPhoneLink(holder.tvTitle, item.getStation());
            holder.tvTime.setText(sdf.format(new Date(item.getCreatetime())));
            StaticLayout staticLayout = new StaticLayout(item.getStation(), holder.tvTitle.getPaint(), textViewWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            int textHeight = staticLayout.getHeight();
            if (textHeight > 0) {
                // For example, a 60 px text height plus a 147 px dip2px result gives a 207 px row
                // and 103 px lines after integer division.
                textHeight += DisplayUtil.dip2px(OrderExpressActivity.this, 49);
                holder.leftLayout.getLayoutParams().height = textHeight;
                holder.lineUp.getLayoutParams().height = textHeight / 2;
                holder.lineDown.getLayoutParams().height = textHeight / 2;
                holder.leftLayout.invalidate();
            }
            return convertView;
        }

        /**
         * Links only a matched number exactly 11 characters long. A match that starts with "861"
         * is 13 characters long, so it is shown as plain text.
         */
        private void setPhoneLink(TextView textView, String text) {
            String telnum = getTelnum(text);
            if (TextUtils.isEmpty(telnum) || telnum.length() != 11) {
                textView.setText(text);
                return;
            }
            SpannableString spannableString = new SpannableString(text);
            // The span covers the first occurrence of the matched number in the text.
            int start = text.indexOf(telnum);
            int end = start + telnum.length();
            spannableString.setSpan(new MyURLSpan(telnum), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        public class MyURLSpan extends ClickableSpan
                implements UpdateAppearance {

            private final String mURL;

            private MyURLSpan(String url) {
                mURL = url;
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(OrderExpressActivity.this, R.color.text_4));
            }

            @Override
            public void onClick(View widget) {
                showPhoneDialog(mURL);
            }
        }

        private class Holder {
            private ImageView ivPoint;
            private View lineUp;
            private View lineDown;
            private TextView tvTitle;
            private TextView tvTime;
            private RelativeLayout leftLayout;
        }
    }

    /**
     * An empty number opens nothing. Otherwise it applies the action sheet theme before building
     * the sheet, with the number as the only other button and a cancel button, and the sheet can
     * also be dismissed by touching outside it.
     */
    private void showPhoneDialog(String phone) {
        if (TextUtils.isEmpty(phone)) return;
        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles(phone);
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                String[] otherButtonTitles = actionSheet.getOtherButtonTitles();
                if (otherButtonTitles != null && otherButtonTitles.length > 0) {
                    // With only one other button, it dials titles[0] whatever the index.
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + otherButtonTitles[0]));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * Returns the first match of "1" or "861" followed by ten digits, or null for empty text or no
     * match; for example, "Courier 13812345678 delivering" yields "13812345678".
     */
    public String getTelnum(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        } else {
            Pattern pattern = Pattern.compile("(1|861)\\d{10}$*");
            Matcher matcher = pattern.matcher(info);
            if (matcher.find()) {
                return matcher.group();
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("order_id", orderId);
        outState.putString("express_code", expressCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String currentActivityName() {
        return OrderExpressActivity.class.getSimpleName();
    }
}
