/*
 * Lists invite-reward records in two tabs: friends who registered, and orders placed by invited
 * friends. The starting tab comes from the "selected_tab" extra. After that, the selected state of
 * tvTab1 and tvTab2 is the only record of the current tab, and both the loader and the adapter
 * read it. loadGeneralizeData builds a paged request for the current tab, converts each JSON
 * element into an Invite with Gson, and passes the batch to refreshListView. refreshListView
 * replaces or appends to the shared mList and toggles the empty-state view. MyAdapter draws rows
 * from mList, with a layout that depends on the current tab.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.Invite;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralizeDetailActivity extends MyBaseActivity {
    /**
     * The selected state of the two tab views decides which endpoint is requested, which empty
     * message is shown, and how each row is drawn.
     */
    private TextView tvTab1, tvTab2, tvNoData;
    private View noDataLayout;
    private MyProgressBarDialog mProgressBarDialog;
    private RefreshListView mListView;
    /**
     * Created on the first non-empty result and only notified after that.
     */
    private MyAdapter mAdapter;
    /**
     * Shared by the loader (its size is the paging offset), refreshListView and the adapter.
     */
    private ArrayList<Invite> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generalize_detail);

        Intent intent = getIntent();
        int tab = intent.getIntExtra("selected_tab", 0);
        mProgressBarDialog = new MyProgressBarDialog(this);
        findViewById(R.id.generalize_detail_btn_back).setOnClickListener(this);
        noDataLayout = findViewById(R.id.generalize_detail_no_data_layout);
        tvNoData = (TextView) findViewById(R.id.generalize_detail_no_data_txt);
        mListView = (RefreshListView) findViewById(R.id.generalize_detail_listview);
        // Pull-to-refresh is turned off, and load-more starts as finished with no more data. Each
        // later result sets it again through onLoadFinish.
        mListView.initFooterView();
        mListView.setAllowRefresh(false);
        mListView.onLoadFinish(false);

        tvTab1 = (TextView) findViewById(R.id.generalize_detail_tab_tv_1);
        tvTab2 = (TextView) findViewById(R.id.generalize_detail_tab_tv_2);

        tvTab1.setOnClickListener(this);
        tvTab2.setOnClickListener(this);
        // Any value other than 0 selects the second tab.
        if (tab == 0) {
            tvTab1.setSelected(true);
            tvTab2.setSelected(false);
        } else {
            tvTab1.setSelected(false);
            tvTab2.setSelected(true);
        }
        // A refresh reloads from the first record, and a load-more appends to the current list.
        mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGeneralizeData(true);
            }

            @Override
            public void onLoadMoreData() {
                loadGeneralizeData(false);
            }
        });
        loadGeneralizeData(true);

    }

    private void loadGeneralizeData(final boolean refresh) {

        // Without a logged-in user nothing is requested and no progress dialog is shown.
        final User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            return;
        }
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mProgressBarDialog.show();
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/user/");
        builder.append(user.getUserId());
        // The selected tab picks the registration-bonus or the order-bonus endpoint.
        if (tvTab1.isSelected()) {
            builder.append("/invite_regist_bonus");
        } else {
            builder.append("/inviter_order_bonus");
        }
        // Pages hold 20 records. A refresh starts at 0, and load-more starts at the current list
        // size; after two full pages mList holds 40, so the next request asks for
        // size=20&start=40.
        int size = 20;
        builder.append("?size=").append(size);
        if (refresh) {
            builder.append("&start=").append(0);
        } else {
            builder.append("&start=").append(mList.size());
        }

        // The same string is used as both tag and id for the download task.
        String tag = "loadGeneralizeData";
        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = tag;
        task.mId = tag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONArray dataArr = object.optJSONArray("data");

                ArrayList<Invite> list = new ArrayList<>();
                if (dataArr != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < dataArr.length(); i++) {

                        // Each array element is turned back into a JSON string and mapped onto
                        // Invite by Gson.
                        Invite invite = gson.fromJson(dataArr.opt(i).toString(), Invite.class);
                        list.add(invite);
                    }
                }

                // The refresh flag captured from the call decides whether the batch replaces the
                // list or is appended to it.
                refreshListView(list, refresh);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {

                MyToast.showToast(GeneralizeDetailActivity.this, error);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                // A failure is treated as an empty refresh: existing rows are cleared and the
                // empty-state message for the current tab is shown.
                refreshListView(new ArrayList<Invite>(), true);
            }
        });
    }

    private void refreshListView(ArrayList<Invite> list, boolean refresh) {

        // The list is created on first use. Otherwise it is cleared only for a refresh, so a
        // load-more keeps the earlier rows.
        if (mList == null) {
            mList = new ArrayList<>();
        } else if (refresh) {
            mList.clear();
        }

        mList.addAll(list);

        mListView.onRefreshFinish();
        // A full page means more records may exist. A batch of 20 keeps load-more enabled, and a
        // batch of 7 disables it.
        mListView.onLoadFinish(list.size() >= 20);
        if (mList.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            if (mAdapter == null) {
                mAdapter = new MyAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // The adapter is still notified here so rows from a cleared list disappear.
            noDataLayout.setVisibility(View.VISIBLE);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            if (tvTab1.isSelected()) {
                tvNoData.setText("暂无好友注册记录");
            } else {
                tvNoData.setText("暂无好友下单记录");
            }
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.generalize_detail_btn_back:
                finish();
                break;
            case R.id.generalize_detail_tab_tv_1:
                // Tapping the tab that is already selected does nothing. Otherwise the selection
                // flips and page one is requested, and the old rows stay visible until the
                // response arrives.
                if (tvTab1.isSelected()) {
                    return;
                }
                tvTab1.setSelected(true);
                tvTab2.setSelected(false);
                loadGeneralizeData(true);

                break;
            case R.id.generalize_detail_tab_tv_2:
                if (tvTab2.isSelected()) {
                    return;
                }
                tvTab1.setSelected(false);
                tvTab2.setSelected(true);
                loadGeneralizeData(true);

                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return GeneralizeDetailActivity.class.getSimpleName();
    }

    /**
     * Row adapter over mList. Tab state is read while each row is drawn, so switching tabs changes
     * how existing rows look.
     */
    private class MyAdapter extends BaseAdapter {

        private DecimalFormat df;
        private DecimalFormat df00;
        private DisplayImageOptions options;
        private SimpleDateFormat mDateFormat,mDateFormat1;

        private MyAdapter() {
            // df drops trailing zeros (12.50 becomes "12.5", 12.0 becomes "12"), while df00 always
            // shows two decimals (12.5 becomes "12.50").
            df = new DecimalFormat("####0.##");
            df00 = new DecimalFormat("####0.00");
            // The default head icon is used while loading, for an empty URI and on failure. Images
            // are cached in memory and on disk and drawn as circles.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.icon_head_comment)
                    .showImageForEmptyUri(R.mipmap.icon_head_comment)
                    .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true)
                    .cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).build();
            // The full date-time is used for the creation time, and the shorter month-day form for
            // the completion time.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            mDateFormat1 = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles row views. The holder is built once at inflation and reused through the
            // view tag.
            if (convertView == null) {
                convertView = View.inflate(GeneralizeDetailActivity.this,
                        R.layout.item_generalize_invite, null);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_invite_iv_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.item_invite_tv_name);
                holder.tvState = (TextView) convertView.findViewById(R.id.item_invite_tv_state);
                holder.tvOrderPrice = (TextView) convertView.findViewById(R.id.item_invite_tv_order_price);
                holder.tvRebatePrice = (TextView) convertView.findViewById(R.id.item_invite_tv_rebate_price);
                holder.tvRebateTxt = (TextView) convertView.findViewById(R.id.item_invite_tv_rebate_txt);
                holder.tvTime = (TextView) convertView.findViewById(R.id.item_invite_tv_time);
                holder.tvCompleteTime = (TextView) convertView.findViewById(R.id.item_invite_tv_complete_time);
                holder.orderLayout = convertView.findViewById(R.id.item_invite_order_layout);
                holder.registLayout = convertView.findViewById(R.id.item_invite_regist_layout);
                // The bold setting is applied once at inflation because it never changes for a
                // row.
                holder.tvRebatePrice.getPaint().setFakeBoldText(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Invite invite = mList.get(position);
            ImageLoader.getInstance().displayImage(invite.getIcon_path(), holder.ivIcon, options);
            holder.tvName.setText(invite.getNickname());

            // The creation time is passed to Date as milliseconds.
            holder.tvTime.setText(mDateFormat.format(new Date(invite.getCreatetime())));
            // The registration tab hides order details. The registration section and the grey or
            // dark state colour depend on whether the friend has ordered.
            if (tvTab1.isSelected()) {
                holder.orderLayout.setVisibility(View.GONE);
                holder.tvCompleteTime.setVisibility(View.GONE);
                if (invite.isHasOrder()) {
                    holder.registLayout.setVisibility(View.VISIBLE);
                    holder.tvState.setText("注册成功(已下单)");
                    holder.tvState.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_1));
                } else {
                    holder.registLayout.setVisibility(View.GONE);
                    holder.tvState.setText("注册成功(未下单)");
                    holder.tvState.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_hui));
                }
            } else {
                // The order tab shows the order amount and the status text from the record. The
                // status id then picks one of three layouts for the rebate.
                holder.registLayout.setVisibility(View.GONE);
                holder.orderLayout.setVisibility(View.VISIBLE);
                holder.tvOrderPrice.setText(String.format("下单金额:%s元", df.format(invite.getTotal_price())));
                holder.tvState.setText(invite.getStatus());
                // Ids 2, 6, 7, 8 and 10 show a credited rebate with its completion time. Ids 3, 4,
                // 5 and 13 show grey with blank rebate fields. Any other id shows an estimated
                // rebate. Every branch sets the completion-time visibility because recycled rows
                // keep their earlier state.
                switch (invite.getStatusId()) {
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        holder.tvState.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_1));
                        holder.tvRebateTxt.setText("入账返利");
                        holder.tvRebateTxt.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_5));
                        holder.tvRebatePrice.setText(String.format("%s元", df00.format(invite.getBonus())));
                        holder.tvRebatePrice.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_5));
                        holder.tvCompleteTime.setVisibility(View.VISIBLE);
                        holder.tvCompleteTime.setText(mDateFormat1.format(new Date(invite.getComplete_time())));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 13:
                        holder.tvCompleteTime.setVisibility(View.GONE);
                        holder.tvState.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_hui));
                        holder.tvRebateTxt.setText("");
                        holder.tvRebatePrice.setText("");
                        break;
                    default:
                        holder.tvCompleteTime.setVisibility(View.GONE);
                        holder.tvState.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_new_blue));
                        holder.tvRebateTxt.setText("预计返利");
                        holder.tvRebateTxt.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_1));
                        holder.tvRebatePrice.setText(String.format("%s元", df00.format(invite.getBonus())));
                        holder.tvRebatePrice.setTextColor(ContextCompat.getColor(GeneralizeDetailActivity.this, R.color.text_1));
                        break;

                }
            }

            return convertView;
        }

        /**
         * Caches one row's child views so getView does not look them up again on each recycle.
         */
        private class ViewHolder {
            ImageView ivIcon;
            TextView tvName, tvState, tvOrderPrice, tvRebateTxt, tvRebatePrice, tvTime, tvCompleteTime;
            View orderLayout, registLayout;
        }
    }

}
