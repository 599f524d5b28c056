/*
 * Shows the user's wallet balance and a paged list of consumption records, grouped under month
 * headers. onStart builds fresh lists and a fresh adapter, then asks UserManager for the wallet
 * info and the first page. The results arrive as broadcasts handled by MyBroadcastReceiver, which
 * fills consumes, filters it into consumesTime through findByTime and refreshes the list. The
 * adapter reads only consumesTime. The pull-to-refresh and load-more callbacks request pages from
 * UserManager with an offset and PAGE_COUNT.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.bean.ConsumeItem;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.RefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyWalletCousumption extends MyBaseActivity {
    /**
     * Every record from the latest consumption broadcast, refilled from UserManager each time that
     * broadcast arrives.
     */
    private List<ConsumeItem> consumes;
    /**
     * The records actually shown, taken from consumes by findByTime; its size is also the offset
     * for the next page request.
     */
    private List<ConsumeItem> consumesTime;
    private TextView walletMoney;
    private RefreshListView consumeListView;
    private MyAdapter adapter;
    private DisplayImageOptions options;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Year-and-month text for the header shown above the first record of each month group.
     */
    private SimpleDateFormat sdfMon = new SimpleDateFormat("yyyy年M月", Locale.CHINA);
    private MyBroadcastReceiver mReceiver;
    /**
     * Selects the filter in findByTime: 0 keeps every record and 1 keeps only records from the
     * last seven days.
     */
    private int flag = 0;

    /**
     * Page size for each request, also used to judge whether another page may exist.
     */
    private final static int PAGE_COUNT = 20;
    /**
     * Size of consumesTime after the previous load, compared with the new size to decide whether
     * load-more stays available.
     */
    private int currCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_consumption_details);

        findViewById(R.id.consumption_btn_back).setOnClickListener(this);
        consumeListView = (RefreshListView) findViewById(R.id.wallet_consume);
        consumeListView.setOnRefreshListener(new MyOnRefreshListener());
        walletMoney = (TextView) findViewById(R.id.wallet_text_money_consum);

        // Registered here, before onStart issues any request, so the replies to those requests can
        // be received.
        initBroadcast();

        // Shared by every row's image load; the default picture covers loading, an empty URI and
        // failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.img_pic_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.img_pic_default) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565).build(); // 创建配置过得DisplayImageOption对象
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lists and adapter are rebuilt each time the activity becomes visible, so data from an
        // earlier visit is dropped before the new request's broadcast refills it.
        consumes = new ArrayList<>();
        consumesTime = new ArrayList<>();
        consumeListView.initFooterView();
        adapter = new MyAdapter();
        consumeListView.setAdapter(adapter);
        currCount = 0;
        // Both this request and the one in refresh answer asynchronously through the broadcasts
        // handled in MyBroadcastReceiver, not through return values.
        UserManager.getInstance(this).loadUserWalletInfo();
        refresh(true);
    }

    private void initBroadcast() {
        mReceiver = new MyBroadcastReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.android.daojia.ACTION_USER_WALLET_CONSUMEITEM");
        iFilter.addAction("com.android.daojia.ACTION_USER_WALLET_INFO");
        registerReceiver(mReceiver, iFilter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Resets currCount and requests the first page from offset 0 only when setSelection is true;
     * with false it does nothing.
     */
    private void refresh(boolean setSelection) {
        if (setSelection) {
            currCount = 0;
            UserManager.getInstance(this).searchConsumeItems(0, PAGE_COUNT);
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.consumption_btn_back:
                MyWalletCousumption.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Marks group headers and fills consumesTime. Each record's month is compared with the
     * previous record's month, and a change sets first to true. curTime starts at 0, which no
     * month from 1 to 12 equals, so the first record always gets a header. For example, records in
     * March, March and February get true, false and true. Headers come out right only when records
     * of the same month sit next to each other in consumes.
     */
    private void findByTime() {
        int curTime = 0;
        for (int i = 0; i < consumes.size(); i++) {
            long time = consumes.get(i).getCreatetime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int month = cal.get(Calendar.MONTH) + 1;
            if (curTime == month) {
                consumes.get(i).setFirst(false);
            } else {
                consumes.get(i).setFirst(true);
                curTime = month;
            }
            if (flag == 0) {
                consumesTime.add(consumes.get(i));
            } else if (flag == 1) {
                long managerRegTime = consumes.get(i).getCreatetime();
                long currTime = System.currentTimeMillis();
                // Keeps a record only if it was created at most 1000*3600*24*7 = 604,800,000 ms
                // (seven days) before now; this product still fits in an int.
                if (currTime - managerRegTime <= 1000 * 3600 * 24 * 7) {
                    consumesTime.add(consumes.get(i));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initBroadcast.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        return MyWalletCousumption.class.getSimpleName();
    }

    /**
     * Reads only consumesTime, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {
        private DecimalFormat format;

        @Override
        public int getCount() {
            return consumesTime.size();
        }

        @Override
        public Object getItem(int position) {
            return consumesTime.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the views only for a new row; a recycled row takes its
            // ViewHolder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MyWalletCousumption.this, R.layout.activity_me_wallet_details_item, null);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.wallet_layout);
                holder.icon = (MyImageView) convertView.findViewById(R.id.wallet_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.wallet_item_name);
                holder.timeTv = (TextView) convertView.findViewById(R.id.wallet_item_time);
                holder.money = (TextView) convertView.findViewById(R.id.wallet_item_money);
                holder.type = (TextView) convertView.findViewById(R.id.wallet_item_type);
                holder.mon = (TextView) convertView.findViewById(R.id.wallet_mon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ConsumeItem consume = consumesTime.get(position);
            // Only the first record of a month shows the month header; the others hide it with
            // GONE, so a recycled row leaves no gap.
            if (consume.isFirst()) {
                holder.layout.setVisibility(View.VISIBLE);
                String textMon = sdfMon.format(new Date(consume.getCreatetime()));
                holder.mon.setText(textMon);
            } else {
                holder.layout.setVisibility(View.GONE);
            }
            // The image is reset before loading, so a recycled row never keeps the previous
            // record's picture. The load is skipped when the URL is empty or is the literal text
            // null.
            holder.icon.setImageResource(R.mipmap.img_pic_default);
            if (!TextUtils.equals("null", consume.getImageUrl()) && !"".equals(consume.getImageUrl())) {
                ImageLoader.getInstance().displayImage(consume.getImageUrl(), holder.icon, options);
            }
            String itemName = consume.getTitle();
            // A title equal to the literal text null is shown as blank.
            if (TextUtils.equals("null", itemName)) {
                itemName = "";
            }
            holder.name.setText(itemName);
            String createtime = "";
            // A creation time of 0 leaves the time text empty instead of showing the epoch date.
            if (consume.getCreatetime() != 0) {
                createtime = sdf.format(new Date(consume.getCreatetime()));
            }
            holder.timeTv.setText(createtime);
            double bill = consume.getBill();
            // Created once per adapter and reused for every row.
            if (format == null) {
                format = new DecimalFormat("####0.00");
            }
            // The pattern ####0.00 always gives two decimals. For example, 12.5 becomes 12.50 and
            // is shown as +12.50, -3 shows as -3.00, and 0 shows as 0.00 with no sign, because
            // only positive bills get a plus.
            String price = format.format(bill);
            if (bill > 0) {
                price = "+" + price;
                holder.money.setText(price);
            } else {
                holder.money.setText(price);
            }
            String type = consume.getType();
            // The two listed type values get colour text_11; every other type, including null,
            // gets text_9.
            if (TextUtils.equals("退款", type) || TextUtils.equals("交易完成", type)) {
                holder.type.setTextColor(ContextCompat.getColor(MyWalletCousumption.this, R.color.text_11));
            } else {
                holder.type.setTextColor(ContextCompat.getColor(MyWalletCousumption.this, R.color.text_9));
            }
            holder.type.setText(type);
            return convertView;
        }
    }

    /**
     * Holds a row's views so getView can skip findViewById when a row is recycled.
     */
    static class ViewHolder {
        LinearLayout layout;
        TextView mon;
        MyImageView icon;
        TextView name;
        TextView timeTv;
        TextView money;
        TextView type;
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for both actions but used only by the wallet-info branch.
            boolean status = intent.getBooleanExtra("status", false);
            if ("com.android.daojia.ACTION_USER_WALLET_CONSUMEITEM".equals(action)) {
                // Both lists are cleared first, so the new result replaces what is shown instead
                // of being appended to it.
                consumes.clear();
                consumesTime.clear();
                consumes.addAll(UserManager.getInstance(MyWalletCousumption.this).getWalletCousumption());
                findByTime();
                int count = consumesTime.size();
                // Load-more is reported as possible only when the list grew and its size is a
                // whole multiple of PAGE_COUNT. For example, 20 after 0 gives true, 40 after 20
                // gives true, 35 after 20 gives false, and 20 after 20 gives false.
                consumeListView.onLoadFinish(currCount < count && count % PAGE_COUNT == 0);
                // Stored for the comparison on the next load.
                currCount = count;
                consumeListView.onRefreshFinish();
                // The lists have been rebuilt whatever the status, so the adapter is always
                // notified.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.android.daojia.ACTION_USER_WALLET_INFO".equals(action)) {
                if (status) {
                    // The balance is shown with two decimals, and a missing money extra shows
                    // 0.00. When status is false the text is left unchanged.
                    DecimalFormat format = new DecimalFormat("####0.00");
                    double money = intent.getDoubleExtra("money", 0);
                    String strMoney = format.format(money);
                    walletMoney.setText(strMoney);
                }
            }
        }
    }

    private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Reset so that the first page after a refresh is compared against 0 in the receiver.
            currCount = 0;
            UserManager.getInstance(MyWalletCousumption.this).searchConsumeItems(0, PAGE_COUNT);
        }

        @Override
        public void onLoadMoreData() {
            // The offset is the number of records already shown, so the next page starts right
            // after them.
            UserManager.getInstance(MyWalletCousumption.this)
                    .searchConsumeItems(consumesTime.size(), PAGE_COUNT);
        }

    }
}
