/*
 * Shows a list of flash-sale items grouped by category, with a horizontal strip of category tabs
 * kept in step with the list and a live countdown on each running item. onStart fetches categories
 * and items from the server through DownloadCenter and reorders the items by category. It also
 * starts two clocks that onStop stops again: a Timer that takes one second off every item's
 * remaining time each second, and a main-thread Handler that redraws the countdown of every
 * registered row every half second. Rows register themselves in holders when bound, which is how
 * the Handler finds them, and an item whose redrawn time is negative is removed from the list.
 * Tapping a tab jumps the list to that category, and scrolling the list moves the tab selection.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.application.DaowayApplication;
import com.android.bean.Category;
import com.android.bean.Community;
import com.android.bean.Seckill;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeckillActivity extends MyBaseActivity {

    /**
     * Drives the one-second countdown; it is created in startTimer and cancelled and cleared in
     * cancelTimer.
     */
    private Timer timer;
    /**
     * Maps each bound row holder to the list position it was last bound to; getView writes it for
     * running items and the Handler reads it to redraw countdowns. Because ListView recycles rows,
     * a holder keeps only its latest position, and the map is cleared on a refreshing load that
     * replaces the list.
     */
    private Map<ViewHolder, Integer> holders = new Hashtable<ViewHolder, Integer>();
    private RefreshListView mListView;
    private MyProgressBarDialog mProgressBarDialog;
    /**
     * Tabs in server order; rebuilt on each successful load and read by both adapters and the
     * scroll listener.
     */
    private ArrayList<Category> mCategoryList;
    /**
     * Items in tab order, each marked if it is the first of its category; the Timer's posted
     * tasks, the Handler and both adapters read it on the main thread, and expired items are
     * removed from it.
     */
    private ArrayList<Seckill> mSeckills;
    private SeckillAdapger mAdapter;
    private RecyclerView mRecyclerView;
    private CategoryAdapger mCategoryAdapter;
    /**
     * Index of the highlighted tab in mCategoryList, set either by a tab click or by scrolling the
     * list.
     */
    private int categoryIndex;
    private View noDataLayout;
    private TextView tvNoData;
    /**
     * State sent to the server and used by refreshView and getView: 1 means items not yet started,
     * shown with a start time and no countdown; any other value means running items. onCreate sets
     * it to 0.
     */
    private int currState;
    /**
     * True for one second after a tab click, so the scroll listener does not overwrite
     * categoryIndex while the list is jumping.
     */
    private boolean isClickTab;

    /*每隔0.5秒就刷新时间*/
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only message 0 is handled; each pass redraws every registered row and then schedules
            // the next pass, so the loop runs until cancelTimer removes the pending message.
            if (msg.what == 0) {
                try {
                    for (ViewHolder holder : holders.keySet()) {
                        Integer pos = holders.get(holder);
                        pos = pos == null ? 0 : pos;
                        refreshTimeTextView(holder, pos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The resend sits after the catch, so an exception that ends one pass early still
                // leaves the loop running.
                mHandler.sendEmptyMessageDelayed(0, 500);
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /*开始计时*/
    private void startTimer() {
        // The first redraw comes after 50 ms; from then on the Handler repeats every 500 ms by
        // itself.
        mHandler.sendEmptyMessageDelayed(0, 50);
        // A new Timer on each call; onStart calls this and onStop calls cancelTimer, so one Timer
        // runs while the activity is started.
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    try {
                        // Ticks that arrive before the first load finishes find no list and do
                        // nothing.
                        if (mSeckills != null) {
                            for (Seckill seckill : mSeckills) {
                                // The Timer's thread hands each tick to the main thread, which
                                // also reads these values and may remove items from the list, and
                                // there one second is subtracted from every item's remaining time.
                                seckill.setExpiredTime(seckill.getExpiredTime() - 1000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        };
        // First tick at once, then every 1000 ms; ticks count only while the activity is started,
        // and each onStart asks the server for fresh times.
        timer.schedule(tt, 0, 1000);
    }

    /*结束计时*/
    private void cancelTimer() {
        if (mHandler != null) {
            // Removing the pending message 0 ends the Handler's redraw loop.
            mHandler.removeMessages(0);
        }
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is set to null and startTimer
            // builds a fresh one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Writes hours, minutes and seconds of an item's remaining time into a row, or removes the
     * item once its time is negative. Example: 3725000 ms gives 3725 s, hour 1, minute 125 / 60 =
     * 2, second 5, shown as 01, 02, 05. Hours are not wrapped at 24, so 90000 s shows 25.
     */
    private void refreshTimeTextView(ViewHolder holder, int position) {
        Seckill seckill = mSeckills.get(position);
        long lastedTime = seckill.getExpiredTime();
        long timeSecond = lastedTime / 1000;
        // The test is on milliseconds, so -500 ms counts as expired even though it divides to 0
        // seconds.
        if (lastedTime >= 0) {
            int hour, minute, second;
            hour = (int) ((timeSecond / 60) / 60);
            minute = (int) ((timeSecond % 3600) / 60);
            second = (int) (timeSecond % 60);
            holder.tvTimeHour.setText(hour > 9 ? String.valueOf(hour) : String.format(Locale.CHINA, "0%d", hour));
            holder.tvTimeMinute.setText(minute > 9 ? String.valueOf(minute) : String.format(Locale.CHINA, "0%d", minute));
            holder.tvTimeSecond.setText(second > 9 ? String.valueOf(second) : String.format(Locale.CHINA, "0%d", second));
        } else {
            //移除过期的秒杀
            mSeckills.remove(position);
            holders.remove(holder);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            // Only the empty view's visibility changes here; its text stays as refreshView last
            // set it.
            noDataLayout.setVisibility(mSeckills.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /*秒杀列表*/
    private void loadSeckillList(boolean isRefreshData, final int state) {
        // Without a community there is no city to send, so nothing is loaded and no dialog is
        // shown.
        Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
        if (community == null) {
            return;
        }
        mProgressBarDialog.show();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(DaowayApplication.BASE_URL);
        urlBuilder.append("/daoway/rest/event/findAllEventList");
        try {
            // The city goes URL-encoded as UTF-8 into the manualCity query parameter.
            urlBuilder.append("?manualCity=").append(URLEncoder.encode(community.getCity(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The state parameter is sent only for state 1; for any other state it is left out.
        if (state == 1) {
            urlBuilder.append("&state=").append(state);
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = urlBuilder.toString();
        task.mIsSimple = true;
        task.mTag = "loadSeckillList";
        // The id joins the tag and the state, for example loadSeckillList0.
        task.mId = task.mTag + state;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject jo) {
                Gson gson = new Gson();
                // The categories array is read under the key cateories as spelled here; when it is
                // missing the tab list ends up empty.
                JSONArray ja1 = jo.optJSONArray("cateories");
                if (mCategoryList == null) {
                    mCategoryList = new ArrayList<>();
                } else {
                    mCategoryList.clear();
                }
                if (ja1 != null) {
                    for (int i = 0; i < ja1.length(); i++) {
                        // Each element is turned back into a JSON string and parsed by Gson into
                        // the bean.
                        Category category = gson.fromJson(ja1.optJSONObject(i).toString(), Category.class);
                        mCategoryList.add(category);
                    }
                }
                // When the data array is missing, the current item list is kept as it is.
                JSONArray ja2 = jo.optJSONArray("data");
                if (ja2 != null) {
                    ArrayList<Seckill> tempSeckills = new ArrayList<>();
                    for (int i = 0; i < ja2.length(); i++) {
                        Seckill seckill = gson.fromJson(ja2.optJSONObject(i).toString(), Seckill.class);
                        tempSeckills.add(seckill);
                    }
                    // Without isRefreshData the new items are appended after the old ones.
                    if (mSeckills == null) {
                        mSeckills = new ArrayList<>();
                    } else {
                        if (isRefreshData) {
                            mSeckills.clear();
                            // Rows are bound again for the new list, with their new positions.
                            holders.clear();
                        }
                    }
                    // 按分类顺序排列，每个分类的第一项做标记
                    for (Category category : mCategoryList) {
                        // Example: tabs A, B and items b1, a1, a2 give a1 (first), a2, b1 (first).
                        // Items whose category matches no tab are left out, and the order follows
                        // the tabs, not the server's item order.
                        boolean isFirst = true;
                        for (Seckill seckill : tempSeckills) {
                            if (TextUtils.equals(category.getId(), seckill.getCategory())) {
                                seckill.setFirst(isFirst);
                                mSeckills.add(seckill);
                                isFirst = false;
                            }
                        }
                    }

                }
                // refreshView runs whether or not the data array was present, so the tabs always
                // redraw after a successful load.
                refreshView();
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
            }

            @Override
            public void onFail(String failMsg) {
                // On failure the lists are left untouched; only the dialog and the pull-to-refresh
                // state are ended.
                MyToast.showToast(SeckillActivity.this, failMsg);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                if (mListView != null) {
                    mListView.onRefreshFinish();
                }
            }
        });
    }

    /**
     * Attaches the adapters on the first call and notifies them on later ones, then shows either
     * the list or the empty view. The empty message depends on currState: any value but 1 says no
     * sale is running, 1 says more sales open soon.
     */
    protected void refreshView() {
        if (mCategoryAdapter == null) {
            mCategoryAdapter = new CategoryAdapger();
            mRecyclerView.setAdapter(mCategoryAdapter);
        } else {
            mCategoryAdapter.notifyDataSetChanged();
        }
        // Guarantees a non-null list for the item adapter even when no load has filled it.
        if (mSeckills == null) {
            mSeckills = new ArrayList<>();
        }
        if (mAdapter == null) {
            mAdapter = new SeckillAdapger();
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (mSeckills.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            if (currState != 1) {
                tvNoData.setText("暂无正在进行的秒杀活动");
            } else {
                tvNoData.setText("更多秒杀即将开启，敬请期待");
            }
        }
        // Ends the pull-to-refresh state after each successful load.
        if (mListView != null) {
            mListView.onRefreshFinish();
        }
    }

    @Override
    protected void myOnClick(View view) {
        // The buy button and the row both carry the item's price id as their tag, set in getView,
        // and both open the price details for that id.
        switch (view.getId()) {
            case R.id.item_seckill_btn_buy:
            case R.id.item_seckill_item_layout:
                try {
                    // The tag is unboxed to int; a tag of another type throws and is only logged.
                    int pid = (int) view.getTag();
                    Intent intent2 = new Intent(this, ServicePriceDetailsActivity.class);
                    // The id is passed on as a string under the extra id.
                    intent2.putExtra("id", String.valueOf(pid));
                    startActivity(intent2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.seckill_btn_back:
                finish();
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return SeckillActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seckill);
        mProgressBarDialog = new MyProgressBarDialog(this);
        findViewById(R.id.seckill_btn_back).setOnClickListener(this);
        mRecyclerView = findViewById(R.id.seckill_tab_recyclerview);
        // A staggered grid with one span laid out horizontally acts as a single scrolling row of
        // tabs.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        noDataLayout = findViewById(R.id.seckill_nodata_layout);
        tvNoData = findViewById(R.id.seckill_no_data_tv);
        mListView = findViewById(R.id.seckill_content_listview);
        mListView.initFooterView();
        mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSeckillList(true, currState);
            }

            @Override
            public void onLoadMoreData() {
                // There is no paging: load-more reports at once that nothing more was loaded.
                mListView.onLoadFinish(false);
            }
        });
        mListView.setOnScrollListener(new MyListViewScrollListener());
        // Marks loading as finished from the start, with false as in onLoadMoreData.
        mListView.onLoadFinish(false);
        // Set before onStart, which passes it to loadSeckillList.
        currState = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        DaowayApplication.setOrderClickAction("seckill");
        // Each start reloads with isRefreshData true, so on success the countdowns are replaced by
        // server values.
        loadSeckillList(true, currState);
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops both clocks while the activity is hidden; onStart restarts them.
        cancelTimer();
    }

    /**
     * Adapter for the tab strip; it reads mCategoryList and categoryIndex from the activity.
     */
    private class CategoryAdapger extends RecyclerView.Adapter<CategoryAdapger.ViewHolder> {

        private int itemWidth;

        private CategoryAdapger() {
            int dp_15 = DisplayUtil.dip2px(SeckillActivity.this, 15);
            // About four and a half tabs fit across the screen. Example: a width of 1080 px and 15
            // dp of 45 px give 1125 / 4.5 = 250 px per tab.
            itemWidth = (int) ((Util.getScreenWidth(SeckillActivity.this) + dp_15) / 4.5d);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_seckill_category, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Category category = mCategoryList.get(position);
            holder.tvTitle.setText(category.getName());
            // The position is kept in the tag because the click listener is set once per holder in
            // its constructor and must read the position of the latest bind.
            holder.tvTitle.setTag(position);
            // The selected tab gets its own background colour, the text_2 colour and a visible
            // flag; the others get a second background, text_1 and an invisible flag, which still
            // keeps its space.
            if (categoryIndex == position) {
                holder.tvTitle.setBackgroundColor(0xFFFB5178);
                holder.tvTitle.setTextColor(ContextCompat.getColor(SeckillActivity.this, R.color.text_2));
                holder.ivFlag.setVisibility(View.VISIBLE);
            } else {
                holder.tvTitle.setBackgroundColor(0xFFFEE6E6);
                holder.tvTitle.setTextColor(ContextCompat.getColor(SeckillActivity.this, R.color.text_1));
                holder.ivFlag.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mCategoryList == null ? 0 : mCategoryList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tvTitle;
            private ImageView ivFlag;

            private ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.item_seckill_category_tv_title);
                ivFlag = itemView.findViewById(R.id.item_seckill_category_iv_flag);
                // Set before layout, so every tab gets the same computed width.
                tvTitle.getLayoutParams().width = itemWidth;
                tvTitle.setOnClickListener(view -> {
                    isClickTab = true;
                    categoryIndex = (int) tvTitle.getTag();
                    // Finds the first item of the tapped category and jumps there; with no item in
                    // that category the list stays put while the tab is still highlighted.
                    for (int i = 0; i < mSeckills.size(); i++) {
                        Seckill seckill = mSeckills.get(i);
                        if (TextUtils.equals(mCategoryList.get(categoryIndex).getId(), seckill.getCategory())) {
                            // The list position passed is one more than the item's index in
                            // mSeckills.
                            mListView.setSelection(i + 1);
                            break;
                        }
                    }
                    mRecyclerView.smoothScrollToPosition(categoryIndex);
                    // Redraws all tabs so the old highlight is cleared.
                    notifyDataSetChanged();
                    // After one second the scroll listener may again pick the tab from the list.
                    new Handler().postDelayed(() -> isClickTab = false, 1000);
                });
            }
        }
    }

    /**
     * Keeps the tab selection in step with the list: the category of the first visible item
     * becomes the selected tab.
     */
    private class MyListViewScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                // Skipped while a tab click is in progress. The first visible position is used
                // directly as an index into mSeckills, and the catch below logs any failure and
                // leaves the tab as it was.
                if (!isClickTab && firstVisibleItem >= 0 && firstVisibleItem <= mSeckills.size()) {
                    Seckill seckill = mSeckills.get(firstVisibleItem);
                    // If no tab matches, categoryIndex keeps its previous value.
                    for (int i = 0; i < mCategoryList.size(); i++) {
                        if (TextUtils.equals(mCategoryList.get(i).getId(), seckill.getCategory())) {
                            categoryIndex = i;
                            break;
                        }
                    }
                    mRecyclerView.smoothScrollToPosition(categoryIndex);
                    // Runs on every scroll callback, so the tab strip is redrawn even when the
                    // index did not change.
                    mCategoryAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Views of one item row, found once when the row is inflated and reused with the row;
     * instances are also the keys of holders, compared by identity.
     */
    private class ViewHolder {

        ImageView ivPic;
        TextView tvTitle;
        TextView tvShopName;
        TextView tvDesc;
        TextView tvPrice;
        TextView tvUnit;
        TextView tvOriginalPrice;
        TextView tvTimeHour;
        TextView tvTimeMinute;
        TextView tvTimeSecond;
        Button btnBuy;
        TextView tvNoStart;
        View groupLine;
        View line;
        View itemLayout;
        View timeLayout;

    }

    /**
     * Adapter for the item rows; getView also registers running rows in holders so the Handler
     * keeps their countdowns current.
     */
    private class SeckillAdapger extends BaseAdapter {

        private DisplayImageOptions options;
        private DecimalFormat df;

        public SeckillAdapger() {
            // Images show a default picture while loading, for an empty url and on failure, are
            // cached on disk but not in memory, and get 3 dp rounded corners.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.img_pic_default)
                    .showImageForEmptyUri(R.mipmap.img_pic_default)
                    .showImageOnFail(R.mipmap.img_pic_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(SeckillActivity.this, 3)))
                    .build();
            df = Util.getDecimalFormat();
        }

        @Override
        public int getCount() {
            return mSeckills == null ? 0 : mSeckills.size();
        }

        @Override
        public Object getItem(int position) {
            return mSeckills == null ? null : mSeckills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up and click listeners set only when a row is first inflated;
            // recycled rows take them from the tag, and each bind changes only data and tags.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(SeckillActivity.this, R.layout.item_seckill, null);
                holder.ivPic = convertView.findViewById(R.id.item_seckill_iv_pic);
                holder.tvTitle = convertView.findViewById(R.id.item_seckill_tv_title);
                holder.tvShopName = convertView.findViewById(R.id.item_seckill_tv_shop_name);
                holder.tvDesc = convertView.findViewById(R.id.item_seckill_tv_desc);
                holder.tvPrice = convertView.findViewById(R.id.item_seckill_tv_price);
                holder.tvUnit = convertView.findViewById(R.id.item_seckill_tv_price_unit);
                holder.tvOriginalPrice = convertView.findViewById(R.id.item_seckill_tv_original_price);
                holder.tvTimeHour = convertView.findViewById(R.id.item_seckill_tv_seckill_time_hour);
                holder.tvTimeMinute = convertView.findViewById(R.id.item_seckill_tv_seckill_time_minute);
                holder.tvTimeSecond = convertView.findViewById(R.id.item_seckill_tv_seckill_time_second);
                holder.btnBuy = convertView.findViewById(R.id.item_seckill_btn_buy);
                holder.tvNoStart = convertView.findViewById(R.id.item_seckill_tv_no_start);
                holder.timeLayout = convertView.findViewById(R.id.item_seckill_time_layout);
                holder.itemLayout = convertView.findViewById(R.id.item_seckill_item_layout);
                holder.groupLine = convertView.findViewById(R.id.item_seckill_group_line);
                holder.line = convertView.findViewById(R.id.item_seckill_line);
                holder.btnBuy.setOnClickListener(SeckillActivity.this);
                holder.itemLayout.setOnClickListener(SeckillActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Seckill seckill = mSeckills.get(position);
            ImageLoader.getInstance().displayImage(seckill.getPicUrl(), holder.ivPic, options);
            holder.tvTitle.setText(seckill.getPriceName());
            String shopName = seckill.getServiceName();
            if (TextUtils.isEmpty(shopName)) {
                holder.tvShopName.setVisibility(View.GONE);
            } else {
                holder.tvShopName.setText(shopName);
                holder.tvShopName.setVisibility(View.VISIBLE);
            }
            // The top row has no separator; the first item of each later category gets the group
            // separator, every other item a thin line.
            if (position == 0) {
                holder.groupLine.setVisibility(View.GONE);
                holder.line.setVisibility(View.GONE);
            } else {
                if (seckill.isFirst()) {
                    holder.groupLine.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                    holder.groupLine.setVisibility(View.GONE);
                }
            }
            holder.tvDesc.setText(seckill.getDescription());
            holder.tvPrice.setText(df.format(seckill.getPromotionPrice()));
            holder.tvUnit.setText(seckill.getPriceUnit());
            holder.tvOriginalPrice.setText(Util.priceFormat(seckill.getOriginPrice(), 0, seckill.getPriceUnit()));
            // The price id is the tag that myOnClick reads.
            holder.btnBuy.setTag(seckill.getPriceId());
            holder.itemLayout.setTag(seckill.getPriceId());
            if (currState != 1) {
                // Paint flags are set in both branches because recycled rows keep their paint:
                // running items strike through the original price, the other state clears the
                // flags.
                holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                holder.tvOriginalPrice.setText(String.format("原价%s元", df.format(seckill.getOriginPrice())));
                holder.tvNoStart.setVisibility(View.GONE);
                holder.timeLayout.setVisibility(View.VISIBLE);
                // Adds this holder or points it at its new position, so a recycled holder keeps a
                // single entry.
                holders.put(holder, position);
                holder.btnBuy.setText("马上抢");
                // Draws the time at once instead of waiting up to 500 ms for the handler; an
                // expired item is left to the handler, as removing it here would shrink the list
                // while the list view is still building its rows.
                if (seckill.getExpiredTime() >= 0) {
                    refreshTimeTextView(holder, position);
                }
            } else {
                holder.tvOriginalPrice.getPaint().setFlags(0);
                holder.tvOriginalPrice.setText(String.format("现价%s元", df.format(seckill.getOriginPrice())));
                holder.tvNoStart.setVisibility(View.VISIBLE);
                String startTime = getStartTime(seckill.getStartTime());
                holder.tvNoStart.setText(String.format("将于%s开始", startTime));
                holder.btnBuy.setText("先看看");
                holder.timeLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Formats a start time as a day followed by HH:mm: today and tomorrow become 今日 and 明日,
         * any other day its MM月dd日 text. Example: a start at 14:30 on the next day gives 明日14:30.
         */
        private String getStartTime(long ms) {
            Date date = new Date(ms);
            SimpleDateFormat df1 = new SimpleDateFormat("MM月dd日", Locale.CHINA);
            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm", Locale.CHINA);
            Calendar calendar = Calendar.getInstance();
            String dateToday = df1.format(calendar.getTime());
            String dateStartTime = df1.format(date);
            String formatDate;
            // Days are compared by their formatted month and day text.
            if (TextUtils.equals(dateToday, dateStartTime)) {
                formatDate = "今日";
            } else {
                // The same calendar is moved one day ahead to get tomorrow's text.
                calendar.add(Calendar.DATE, 1);
                dateToday = df1.format(calendar.getTime());
                formatDate = TextUtils.equals(dateToday, dateStartTime) ? "明日" : dateStartTime;
            }
            String formatTime = df2.format(date);
            return String.format("%s%s", formatDate, formatTime);
        }
    }
}
