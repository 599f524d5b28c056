/*
 * Shows a paged list of shop withdrawal records. onStart and the pull-to-refresh listener ask
 * UserManager for a slice of items by offset and page size. The result arrives as a broadcast,
 * which the receiver handles by copying UserManager's withdrawal list into the adapter's list,
 * updating the list footer, refresh and empty-view state, and cancelling the progress dialog. The
 * receiver is registered in onCreate before any request is made and unregistered in onDestroy.
 * currCount keeps the list size from the last successful result and is used to decide whether
 * another page may exist.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bean.WithdrawalItem;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName: MyShopOkWithdrawalDetails
 * @Description: 我的Shop提现详情页
 */
public class MyShopOkWithdrawalDetails extends MyBaseActivity {
    /**
     * Page size sent with every request, and also the divisor used to guess whether more pages
     * remain.
     */
    private final static int PAGE_COUNT = 20;
    private MyBroadcastReceiver mReceiver;
    private RefreshListView withdrawalListview;
    private List<WithdrawalItem> withdrawals;
    private MyAdapter adapter;
    private View noDataLayout;
    private MyProgressBarDialog pDialog;
    /**
     * List size after the last successful result; it is reset to 0 before reloading from offset 0
     * so that the next result is compared as if it were a first load.
     */
    private int currCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shop_withdrawal_details);
        findViewById(R.id.ok_withdrawal_details_back)
                .setOnClickListener(this);
        withdrawalListview = (RefreshListView) findViewById(R.id.ok_withdrawal_details_listview);
        withdrawalListview.initFooterView();
        withdrawalListview.setOnRefreshListener(new MyOnRefreshListener());
        noDataLayout = findViewById(R.id.my_collection_nodata_layout);
        // 动态注册广播
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.daojia.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS");
        // Registered for the whole activity lifetime, so results that arrive while the activity is
        // stopped still update the list; onDestroy removes it.
        registerReceiver(mReceiver, filter);
        pDialog = new MyProgressBarDialog(this);
        // The adapter reads this list directly, and the receiver refills it in place, so the
        // adapter never needs a new reference.
        withdrawals = new ArrayList<WithdrawalItem>();
        adapter = new MyAdapter();
        withdrawalListview.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, so returning to it reloads the
        // first page.
        currCount = 0; //打开详情页时，初始化数据
        // Shown with each request; the receiver cancels it when the result arrives.
        pDialog.show();
        UserManager um = UserManager.getInstance(this);
        um.searchWithdrawlItems(0, PAGE_COUNT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.ok_withdrawal_details_back) {
            finish();
        }
    }

    private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {

        @Override
        public void onRefresh() {
            currCount = 0; // 下拉刷新时重置计数，相当于第一次加载数据
            UserManager um = UserManager.getInstance(MyShopOkWithdrawalDetails.this);
            um.searchWithdrawlItems(0, PAGE_COUNT);
        }

        @Override
        public void onLoadMoreData() {
            UserManager um = UserManager.getInstance(MyShopOkWithdrawalDetails.this);
            // The offset is the number of items already held; for example, with 40 loaded the
            // request asks for items 40 to 59.
            um.searchWithdrawlItems(withdrawals.size(), PAGE_COUNT);

        }

    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    // 优化ListView
    static class ViewHolder {
        TextView name;
        TextView timeTv;
        TextView money;
        TextView type;
        LinearLayout layout;
    }

    private class MyAdapter extends BaseAdapter {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA);

        private DecimalFormat format = new DecimalFormat("#0.00");

        @Override
        public int getCount() {
            // getCount returns 0 when the list is null, so the list view shows no rows instead of
            // failing.
            return withdrawals == null ? 0 : withdrawals.size();
        }

        @Override
        public Object getItem(int position) {
            return withdrawals == null ? null : withdrawals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A new row layout is inflated only when there is no recycled view; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                view = View.inflate(MyShopOkWithdrawalDetails.this,
                        R.layout.activity_me_ok_withdrawal_details_item, null);
                holder.name = (TextView) view
                        .findViewById(R.id.withdrawal_item_name);
                holder.timeTv = (TextView) view
                        .findViewById(R.id.withdrawal_item_time);
                holder.money = (TextView) view
                        .findViewById(R.id.withdrawal_item_money);
                holder.type = (TextView) view
                        .findViewById(R.id.withdrawal_item_type);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            WithdrawalItem withdrawalItem = withdrawals.get(position);
            String name = withdrawalItem.getTitle();
            // A title that is empty or is the literal text "null" is shown as blank.
            if (TextUtils.isEmpty(name) || TextUtils.equals("null", name)) {
                name = "";
            }
            holder.name.setText(name);

            long timeL = withdrawalItem.getCreatetime();
            String time = "";
            // A timestamp of zero or below leaves the time field empty.
            if (timeL > 0)
                time = sdf.format(new Date(timeL));
            holder.timeTv.setText(time);

            double money = withdrawalItem.getBill();
            String type = "";
            // Only positive amounts get a "+" prefix; negative amounts already carry "-" from the
            // formatter, and zero shows "0.00". For example, 12.5 becomes "+12.50" and -3 becomes
            // "-3.00".
            if (money > 0) {
                type = "+";
            }
            holder.money.setText(type + format.format(money));
            String state = withdrawalItem.getState();
            holder.type.setText(state);

            return view;
        }

    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.daojia.ACTION_USER_SHOP_ACCOUNT".equals(action)) {

            } else if ("com.android.daojia.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS".equals(action)) {
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    // The list is cleared before copying, so each result replaces the shown rows
                    // rather than appending to them.
                    withdrawals.clear();
                    UserManager um = UserManager.getInstance(MyShopOkWithdrawalDetails.this);
                    withdrawals.addAll(um.getAllWithdrawals());
                    int sizeWith = withdrawals.size();
                    // The flag is true only when the list grew and its size is a whole number of
                    // pages. For example, going from 20 to 40 gives true, going from 20 to 35
                    // gives false, and an empty first result gives false.
                    withdrawalListview.onLoadFinish(
                            (currCount < sizeWith && sizeWith % PAGE_COUNT == 0));
                    currCount = sizeWith;
                    withdrawalListview.onRefreshFinish();

                    //防止空指针的异常
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new MyAdapter();
                        withdrawalListview.setAdapter(adapter);
                    }

                    // The empty-data view is shown only when the refreshed list has no items.
                    noDataLayout.setVisibility(sizeWith == 0 ? View.VISIBLE
                            : View.GONE);
                } else {
                    // On failure the current rows are left unchanged, and the message from the
                    // intent is shown as a toast.
                    String msg = intent.getStringExtra("msg");
                    MyToast.showToast(context, msg);
                }
                // The dialog is cancelled for both success and failure, so a failed request does
                // not leave it on screen.
                pDialog.cancel();
            }
        }
    }

    /**
     * 按下返回键执行的操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down event of the back key is consumed here; every other key goes to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            setResult(200); //点击返回键的时候CODE设置200
            finish();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * 获取当前Activity对象的名字
     *
     * @return
     */
    @Override
    protected String currentActivityName() {
        return MyShopOkWithdrawalDetails.class.getSimpleName();
    }
}
