/*
 * Lets the user pick a service day, a time slot on that day and, when allowed, a technician free
 * at that slot, then returns the choice to the caller. loadTimes fills listTimes from the server,
 * and refreshTimesView picks the preselected or first free slot into parentIndex, str_day, dTime
 * and str_hour before binding the day and hour adapters. Binding the selected hour schedules
 * handler message 0, which formats dTime and str_hour and queries technicians into technicianList
 * and technicianIndex for the technician adapter. The selection fields are shared: click handlers
 * write them and all three adapters read them. Saving packs the day, slot and technician into the
 * result intent.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.application.DaowayApplication;
import com.android.bean.AppointableTimes;
import com.android.bean.AppointableTimes.MyTimes;
import com.android.bean.ShareData;
import com.android.bean.Technician;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择服务时间
 *
 */
public class SelectBuyTimeActivity extends MyBaseActivity {

    /**
     * noTimeLayout is shown when there are no bookable days; technicianLayout is only looked up
     * when technician choice is enabled.
     */
    private View noTimeLayout,technicianLayout;
    private TextView tvTechnician;
    /**
     * Days returned by the server, in the order the day list shows them; null until the first
     * successful load, then cleared and refilled in place.
     */
    private ArrayList<AppointableTimes> listTimes;
    /**
     * Index into listTimes of the selected day; the hour adapter reads its slots from this day,
     * and it starts at 0.
     */
    private int parentIndex;
    private RecyclerView recyclerView_day, recyclerView_hour,recyclerView_technician;
    private SelectTimeDayAdapter dayAdapter;
    private SelectTimeHourAdapter hourAdapter;
    private SelectTechnicianAdapter technicianAdapter;
    /**
     * str_day is compared with getStrDate to highlight a day, and str_hour is the "HH:mm" slot
     * text compared with MyTimes.getTime. appointTime is read as characters 0–10 for the day and
     * 11–16 for the slot.
     */
    private String str_day, str_hour, appointTime; // appointTime 格式 yyyy-MM-dd HH:mm
    /**
     * techId is sent with both server queries and matched against Technician.getDwid to preselect
     * and mark the technician.
     */
    private String serviceId, requestData,techId;
    /**
     * When false, tvTechnician, recyclerView_technician, technicianLayout and technicianAdapter
     * are never assigned, so the technician paths check this flag or null first.
     */
    private boolean isCanChooseTechnician;
    private ArrayList<Technician> technicianList;
    /**
     * Milliseconds for the selected day, formatted as "yyyy-MM-dd" both for the technician query
     * and for the saved result.
     */
    private long dTime; // 所选日期的时间戳
    private String serviceName,appointmentTips;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Position in technicianList of the chosen technician; -1 means none, and the save step then
     * attaches no technician.
     */
    private int technicianIndex = -1;
    /**
     * Message 0 triggers the technician query for the current day and slot; senders remove pending
     * 0 messages first, so only the last request in a burst runs.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                // Joins the day and the slot with one space, so a slot of "10:00" gives
                // "<yyyy-MM-dd> 10:00".
                String dateTime = String.format("%s %s",simpleDateFormat.format(new Date(dTime)),str_hour);
                loadAvalibleTechnician(dateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_buy_time);

        Intent intent = getIntent();
        // Reads the service and preselection extras; isTechTime decides whether the time query is
        // limited to techId.
        serviceId = intent.getStringExtra("service_id");
        appointmentTips = intent.getStringExtra("appointmentTips");
        requestData = intent.getStringExtra("technician_request_data");
        techId = intent.getStringExtra("technician_id");
        appointTime = intent.getStringExtra("appointTime");
        serviceName = intent.getStringExtra("serviceName");
        boolean isTechTime = intent.getBooleanExtra("isTechTime",false);
        isCanChooseTechnician = intent.getBooleanExtra("isCanChooseTechnician",false);


        // The dialog is created before loadTimes, which shows it at once.
        mProgressDialog = new MyProgressBarDialog(this);
        findViewById(R.id.select_buy_time_btn_back).setOnClickListener(this);
        findViewById(R.id.select_buy_time_btn_save).setOnClickListener(this);

        noTimeLayout = findViewById(R.id.select_buy_time_no_time_layout);
        recyclerView_day = (RecyclerView) findViewById(R.id.select_buy_time_recycler_view_day);
        recyclerView_hour = (RecyclerView) findViewById(R.id.select_buy_time_recycler_view_time);
        // Days scroll as one horizontal row; slots form a vertical grid of four columns.
        recyclerView_day.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.HORIZONTAL));
        recyclerView_hour.setLayoutManager(new StaggeredGridLayoutManager(4,
                StaggeredGridLayoutManager.VERTICAL));
        TextView tvSm = (TextView) findViewById(R.id.select_buy_time_tv_sm);
        // Custom tips replace the layout's default text and switch it to the text_5 color.
        if (!TextUtils.isEmpty(appointmentTips)){
            tvSm.setText(appointmentTips);
            tvSm.setTextColor(ContextCompat.getColor(SelectBuyTimeActivity.this,R.color.text_5));
        }

        // Technician views are wired only when choosing is allowed; otherwise their section stays
        // in its layout-defined state.
        if (isCanChooseTechnician){
            technicianList = new ArrayList<>();
            technicianLayout = findViewById(R.id.select_buy_time_technician_layout);
            recyclerView_technician = (RecyclerView) findViewById(R.id.select_buy_time_recycler_view_technician);
            tvTechnician = (TextView) findViewById(R.id.select_buy_time_technician_tv);
            recyclerView_technician.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
            technicianAdapter = new SelectTechnicianAdapter();
            recyclerView_technician.setAdapter(technicianAdapter);
            technicianLayout.setVisibility(View.VISIBLE);
            tvSm.setBackgroundResource(R.color.view_bg_2);
        }
        // Passing techId only when isTechTime makes the server return that technician's times;
        // null asks for the service's times in general.
        loadTimes(isTechTime?techId:null);

        // Favorite changes broadcast elsewhere update technicianList; the receiver is unregistered
        // in onDestroy.
        registerReceiver(mReceiver,new IntentFilter("com.android.daojia.bc.REFRESH_TECH_FAVORITE"));
    }

    /**加载全部时间段*/
    private void loadTimes(String technicianID) {
        // The dialog is closed by refreshTimesView on success or by either failure callback.
        mProgressDialog.show();
        ServiceManager manager = ServiceManager.getInstance(this);
        manager.loadAppointableTimes(requestData, serviceId, technicianID,new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject result) {
                // 解析数据
                JSONArray array = result.optJSONArray("data");

                // Clearing the existing list rather than replacing it keeps the adapters reading
                // the same object across reloads.
                if (listTimes == null) {
                    listTimes = new ArrayList<AppointableTimes>();
                } else {
                    listTimes.clear();
                }
                // A missing "data" array leaves listTimes empty, which refreshTimesView shows as
                // the no-time layout.
                if (array != null) {
                    ArrayList<AppointableTimes> list
                            = new ArrayList<>();
                    Gson gson = new Gson();
                    // Each array element is converted by Gson into an AppointableTimes and
                    // collected before being added all at once.
                    for (int i = 0; i < array.length(); i++) {
                        list.add(
                                gson.fromJson(array.optJSONObject(i).toString(), AppointableTimes.class));
                    }
                    listTimes.addAll(list);
                }

                refreshTimesView();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SelectBuyTimeActivity.this, msg);
                if (mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String result, String errorId) {
                if (mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                MyToast.showDialog(SelectBuyTimeActivity.this, result
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                finish();
                            }
                        });
            }
        });
    }

    /**刷新日期时间*/
    protected void refreshTimesView() {
        if (mProgressDialog != null){
            mProgressDialog.cancel();
        }
        // 没有可约时间
        if (listTimes.size() == 0) {
            // With no days, adapters are neither created nor refreshed and no technician query is
            // sent.
            noTimeLayout.setVisibility(View.VISIBLE);
        } else {
            noTimeLayout.setVisibility(View.GONE);
            // Without a preselected time, the first free slot across all days is chosen.
            if (TextUtils.isEmpty(appointTime)) {
                getFirstTime();
            } else {
                boolean hasTime = false;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    // For appointTime "<yyyy-MM-dd> 14:00", dateStr is its first ten characters
                    // and time becomes "14:00"; a shorter string throws, which the catch below
                    // turns into getFirstTime.
                    String dateStr = appointTime.substring(0, 10);
                    for (int i = 0; i < listTimes.size(); i++) {
                        AppointableTimes times = listTimes.get(i);
                        // Days are matched by formatting getDate with the same "yyyy-MM-dd"
                        // pattern; the slot must also be free and have exactly the same text.
                        if (TextUtils.equals(dateStr, simpleDateFormat.format(new Date(times.getDate())))) {
                            String time = appointTime.substring(11, 16);
                            ArrayList<MyTimes> list = times.getTimes();
                            for (MyTimes myTimes : list) {
                                if (!myTimes.isBusy()) {
                                    if (TextUtils.equals(myTimes.getTime(), time)) {
                                        hasTime = true;
                                        parentIndex = i;
                                        str_day = times.getStrDate();
                                        dTime = times.getDate();
                                        str_hour = time;
                                        break;
                                    }
                                }
                            }
                        }
                        // Stops the outer loop as soon as the inner loop found the slot.
                        if (hasTime) {
                            break;
                        }
                    }
                    // A preselected slot that is busy or absent from the returned days falls back
                    // to the first free slot.
                    if (!hasTime) {
                        getFirstTime();
                    }
                } catch (Exception e) {
                    getFirstTime();
                    e.printStackTrace();
                }
            }
            // Adapters are created on the first successful load and only notified on later loads.
            if (dayAdapter != null) {
                dayAdapter.notifyDataSetChanged();
            } else {
                dayAdapter = new SelectTimeDayAdapter();
                recyclerView_day.setAdapter(dayAdapter);
            }
            if (hourAdapter != null) {
                hourAdapter.notifyDataSetChanged();
            } else {
                hourAdapter = new SelectTimeHourAdapter();
                recyclerView_hour.setAdapter(hourAdapter);
            }
            // Scrolls so two earlier days stay visible before the selected one; parentIndex 5
            // scrolls to position 3, while indexes 0 to 2 need no scroll.
            if (parentIndex > 2){
                recyclerView_day.scrollToPosition(parentIndex - 2);
            }
            hourAdapter.notifyDataSetChanged();

            // Queues the first technician query; loadAvalibleTechnician returns at once when
            // technician choice is off.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**获取第一个可预约的时间*/
    private void getFirstTime() {
        // Scans days in order and takes the first non-busy slot; if every slot is busy, the
        // selection fields keep their previous values, and str_hour stays null on the first load.
        for (int i = 0; i < listTimes.size(); i++){
            AppointableTimes times = listTimes.get(i);
            ArrayList<MyTimes> list = times.getTimes();
            for (MyTimes myTimes : list) {
                if (!myTimes.isBusy()) {
                    parentIndex = i;
                    str_day = times.getStrDate();
                    dTime = times.getDate();
                    str_hour = myTimes.getTime();
                    return;
                }
            }
        }
    }

    /**获取可用时间*/
    private String getHourSelected(ArrayList<MyTimes> list) {
        // Returns the first free slot's text, or "" when every slot is busy, in which case saving
        // asks the user to choose a time.
        String time = "";
        for (int i = 0; i < list.size(); i++){
            MyTimes myTimes = list.get(i);
            if (!myTimes.isBusy()) {
                time = myTimes.getTime(); // 默认选中第一个可预约的时间段
                break;
            }
        }
        return time;
    }

    /**查询该时段可用服务人员*/
    private void loadAvalibleTechnician(String dateTime) {
        // Skips the query when choosing is disabled or no time string was built.
        if (!isCanChooseTechnician || TextUtils.isEmpty(dateTime)){
            return;
        }
        String ft;
        try {
             // Encodes the time for use in the request; the space becomes "+" and ":" becomes
             // "%3A", so "10:00" is sent as "10%3A00".
             ft = URLEncoder.encode(dateTime, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            technicianLayout.setVisibility(View.GONE);
            return;
        }
        mProgressDialog.show();
        // On success the technician section is filled; on failure it is hidden and technicianIndex
        // is reset to -1.
        ServiceManager.getInstance(this).loadAvalibleTechnician(requestData, ft,serviceId,techId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {

                // Expects the response shape data.technicianList, and treats a missing object or
                // array like an empty list.
                JSONObject object = result.optJSONObject("data");
                JSONArray array = null;
                if (object != null){
                    array = object.optJSONArray("technicianList");
                }
                // This local list shadows the field; the field is only changed when the new list
                // is non-empty.
                ArrayList<Technician> technicianList = null;
                if (array != null && array.length() > 0){
                    technicianList = new ArrayList<Technician>();
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        technicianList.add(gson.fromJson(array.optJSONObject(i).toString(), Technician.class));
                    }
                }

                if (mProgressDialog != null){
                    mProgressDialog.cancel();
                }
                if (technicianList != null && technicianList.size() > 0){
                    tvTechnician.setText(String.format(Locale.CHINA,"该时段有%d个服务人员可选",technicianList.size()));
                    // Defaults to the first technician unless one has a getDwid equal to techId; a
                    // match at the third entry gives technicianIndex 2.
                    technicianIndex = 0;
                    for(int i = 0; i < technicianList.size(); i++){
                        Technician technician = technicianList.get(i);
                        if (TextUtils.equals(techId,technician.getDwid())){
                            technicianIndex = i;
                            break;
                        }
                    }
                    // The field list is refilled in place so the adapter, which reads the field,
                    // sees the new entries.
                    if (SelectBuyTimeActivity.this.technicianList != null) {
                        SelectBuyTimeActivity.this.technicianList.clear();
                    } else {
                        SelectBuyTimeActivity.this.technicianList = new ArrayList<Technician>();
                    }
                    SelectBuyTimeActivity.this.technicianList.addAll(technicianList);
                    recyclerView_technician.setVisibility(View.VISIBLE);
                    technicianAdapter.notifyDataSetChanged();
                    recyclerView_technician.scrollToPosition(technicianIndex);
                } else {
                    // With no technicians the old entries stay in the field list but the list view
                    // is hidden and nothing is selected.
                    technicianIndex = -1;
                    tvTechnician.setText("该时段暂无可用服务人员");
                    recyclerView_technician.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(String error) {
                // The views are null-checked here, although this path is only reached when
                // technician choice is on.
                technicianIndex = -1;
                if (recyclerView_technician != null){
                    recyclerView_technician.setVisibility(View.GONE);
                }
                if (tvTechnician != null){
                    tvTechnician.setText("该时段暂无可用服务人员");
                }
                if (mProgressDialog != null){
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**日期列表*/
    private class SelectTimeDayAdapter extends RecyclerView.Adapter<SelectTimeDayAdapter.ViewHolder> {
        /**
         * "MM-dd" formats the day label and is also the key that getWeek compares with today and
         * tomorrow.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;
            private ImageView mImageView;
            private View mItemView, mBottomView;

            private ViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                mTextView = (TextView) itemView.findViewById(R.id.item_select_time_tv_time);
                mImageView = (ImageView) itemView.findViewById(R.id.item_select_time_iv_flag);
                mBottomView = itemView.findViewById(R.id.item_select_time_bottom_bar);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_item_select_time, parent, false);
            ViewHolder accountViewHolder = new ViewHolder(v);
            return accountViewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each bind sets noTimeLayout from this day's own slot list, so its visibility follows
            // whichever day was bound last.
            AppointableTimes times = listTimes.get(position);
            ArrayList<MyTimes> list = times.getTimes();
            if (list == null || list.size() == 0) {
                noTimeLayout.setVisibility(View.VISIBLE);
            } else {
                noTimeLayout.setVisibility(View.GONE);
            }

            long date = times.getDate();
            String string = sdf.format(date);
            String week1 = times.getStrDate();
            // The weekday label comes from getStrDate first; only when that yields nothing is it
            // computed from the date itself.
            String week2 = getWeek2(week1);
            if (TextUtils.isEmpty(week2)){
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);
                week2 = getWeek(string, calendar);
            }
            // Two-line label: weekday or today/tomorrow on top, "MM-dd" below.
            holder.mTextView.setText(String.format("%s\r\n%s",week2,string));
            // The highlighted day is found by comparing getStrDate text with str_day, not by
            // position.
            if (TextUtils.equals(times.getStrDate(),str_day)) {
                holder.mBottomView.setVisibility(View.VISIBLE);
                setBarWidth(holder);
                holder.mTextView.setTextColor(ContextCompat.getColor(SelectBuyTimeActivity.this,R.color.text_5));
            } else {
                holder.mBottomView.setVisibility(View.GONE);
                holder.mTextView.setTextColor(ContextCompat.getColor(SelectBuyTimeActivity.this,R.color.text_1));
            }
            // A day flagged busy shows the full badge even though it can still be selected.
            if (times.isBusy()) { // 约满显示标志
                holder.mImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }

            // The position is stored in the tag so the listener reads the bound position when
            // clicked rather than when it was created.
            holder.mItemView.setTag(position);
            holder.mItemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Tapping the current day does nothing, so the chosen slot is kept.
                    if (parentIndex == position) {
                        return; // 已经是当前的日期
                    }
                    // Switching day resets the slot to that day's first free slot, or "" if all
                    // are busy.
                    if (listTimes.size() > position) {
                        parentIndex = position;
                        str_day =listTimes.get(position).getStrDate();
                        dTime = listTimes.get(position).getDate();
                        ArrayList<MyTimes> list = listTimes.get(position).getTimes();
                        str_hour = getHourSelected(list);
                    }
                    // Refreshing the hour list rebinds the newly selected slot, which in turn
                    // schedules a technician query.
                    dayAdapter.notifyDataSetChanged();
                    hourAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Posts a 100 ms delay so the text view has been measured; the bar is the text width minus
         * 20dp, so text 60dp wide gives a 40dp bar.
         */
        private void setBarWidth(final ViewHolder holder){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = holder.mBottomView.getLayoutParams();
                    layoutParams.width = holder.mTextView.getMeasuredWidth() - DisplayUtil.dip2px(SelectBuyTimeActivity.this,20);
                    holder.mBottomView.setLayoutParams(layoutParams);
                }
            },100);
        }

        /**日期中获取周*/
        private String getWeek2(String week1) {
            // An empty day string gives "", which makes the caller compute the weekday from the
            // date.
            if (TextUtils.isEmpty(week1)){
                return "";
            }
            if (week1.contains("今天")){
                return "今天";
            }else if (week1.contains("明天")){
                return "明天";
            }
            try {
                // Takes the text between the first "(" and the last character, so "xx(周三)" gives
                // "周三"; without "(" indexOf is -1 and only the last character is dropped.
                int start = week1.indexOf("(");
                String week2 = week1.substring(start+1,week1.length()-1);
                return week2;
            } catch (Exception e) {
                return "";
            }
        }
        /**
         * Returns today or tomorrow when btime equals the "MM-dd" of now or now plus one day,
         * otherwise maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to its weekday
         * name.
         */
        private String getWeek(String btime, Calendar calendar) {
            Calendar calendar1 = Calendar.getInstance();
            String ctime = sdf.format(calendar1.getTime());
            if (TextUtils.equals(ctime, btime)) {
                return "今天";
            }

            calendar1.add(Calendar.DAY_OF_MONTH, 1);
            ctime = sdf.format(calendar1.getTime());
            if (TextUtils.equals(ctime, btime)) {
                return "明天";
            }
            if (2 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周一";
            } else if (3 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周二";
            } else if (4 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周三";
            } else if (5 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周四";
            } else if (6 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周五";
            } else if (7 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周六";
            } else if (1 == calendar.get(Calendar.DAY_OF_WEEK)) {
                return "周日";
            }
            return "";
        }

        @Override
        public int getItemCount() {
            // Zero items until the first load has created listTimes.
            if (listTimes == null) {
                return 0;
            }
            return listTimes.size();
        }
    }

    /**每日时间段*/
    private class SelectTimeHourAdapter extends RecyclerView.Adapter<SelectTimeHourAdapter.ViewHolder> {
        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;
            private ImageView mIvFull;

            private ViewHolder(View itemView) {
                super(itemView);
                mTextView = (TextView) itemView.findViewById(R.id.item_time_text_hour);
                mIvFull = (ImageView) itemView.findViewById(R.id.item_time_iv_full);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_item_select_time_hour, parent, false);
            ViewHolder accountViewHolder = new ViewHolder(v);
            return accountViewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Slots always come from the day at parentIndex, so a day switch only needs
            // parentIndex updated and the adapter notified.
            AppointableTimes parentTimes = listTimes.get(parentIndex);
            ArrayList<MyTimes> list = parentTimes.getTimes(); // 时间段
            MyTimes myTimes = list.get(position);
            String hour = myTimes.getTime();
            holder.mTextView.setText(hour);
            // Busy slots show the full badge and are disabled, so their click listener is not
            // invoked and they can never become selected.
            if (myTimes.isBusy()) {
                holder.mIvFull.setVisibility(View.VISIBLE); // 显示约满的标志
                holder.mTextView.setEnabled(false);
                holder.mTextView.setSelected(false);
            } else {
                holder.mIvFull.setVisibility(View.GONE);
                holder.mTextView.setEnabled(true);
                if (TextUtils.equals(hour, str_hour)) { // 当前选中的时间段
                    holder.mTextView.setSelected(true);
                    // Cancels the download tagged "loadAvalibleTechnician_time" and any pending
                    // message, then posts a new one 300 ms later, so several rebinds of the
                    // selected slot collapse into one query.
                    if (isCanChooseTechnician){
                        DownloadCenter.getInstance(SelectBuyTimeActivity.this).cancel("loadAvalibleTechnician_time");
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0,300);
                    }
                } else {
                    holder.mTextView.setSelected(false);
                }
            }

            // The slot text is kept in the tag so the shared listener can copy it into str_hour.
            holder.mTextView.setTag(hour);
            holder.mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the already selected slot does nothing; otherwise the full refresh
                    // clears the old highlight and triggers the technician query through the bind
                    // above.
                    if (view.isSelected()){
                        return;
                    }
                    view.setSelected(true);
                    str_hour = (String) view.getTag();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Any failure reading the current day's slots, such as listTimes being null, gives an
            // empty grid.
            try {
                ArrayList<MyTimes> times = listTimes.get(parentIndex).getTimes();
                return times.size();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**可用服务人员*/
    private class SelectTechnicianAdapter extends RecyclerView.Adapter<SelectTechnicianAdapter.ViewHolder>{

        /**
         * The image options are built once, on the first onCreateViewHolder, and reused; avatars
         * are drawn as circles and cached in memory and on disk.
         */
        private DisplayImageOptions options;
        private int dp5;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select_time_technician,parent,false);
            ViewHolder holder = new ViewHolder(itemView);

            if (options == null){
                options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.icon_head_comment) // 设置图片下载期间显示的图片
                        .showImageForEmptyUri(R.mipmap.icon_head_comment) // 设置图片Uri为空或是错误的时候显示的图片
                        .showImageOnFail(R.mipmap.icon_head_comment) // 设置图片加载/解码过程中错误时候显示的图片
                        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                        .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                        .displayer(new CircleBitmapDisplayer())
                        .build();
            }

            // Five dp in pixels, used for the item spacing in onBindViewHolder.
            dp5 = DisplayUtil.dip2px(parent.getContext(), 5);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Technician technician = technicianList.get(position);
            // The first item gets 10dp left padding, the last 5dp left and 10dp right, and the
            // rest 5dp left; a single item counts as the first, so it has no right padding.
            if (position == 0){
                holder.rootView.setPadding(dp5 * 2,0,0,0);
            }else if(position==technicianList.size() - 1){
                holder.rootView.setPadding(dp5,0,dp5 * 2,0);
            }else{
                holder.rootView.setPadding(dp5,0,0,0);
            }
            //加载人员头像
            ImageLoader.getInstance().displayImage(technician.getPhotoURL(),holder.iv_icon,options);
            //人员名字
            holder.tv_name.setText(technician.getName());
            // A distance other than empty or the literal "null" is shown as "<value>km" at 10sp;
            // otherwise sex and "<age>岁" are shown at 12sp.
            String distance = technician.getDistanceView();
            String distanceStr;
            if (!TextUtils.isEmpty(distance) && !"null".equals(distance)){
                distanceStr = String.format("%skm",distance);
                holder.tv_info.setText(distanceStr);
                holder.tv_info.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }else{
                String ageStr = technician.getAge();
                if (!TextUtils.isEmpty(ageStr)){
                    ageStr = String.format("%s岁",ageStr);
                }else{
                    ageStr = "";
                }
                distanceStr = String.format("%s  %s",technician.getSex(),ageStr);
                holder.tv_info.setText(distanceStr);
                holder.tv_info.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            }
            //当前选中显示可以选中的图标
            if (position == technicianIndex){
                // The selected item is highlighted, but the check mark appears only when it is
                // also the technician passed in as techId.
                holder.btn_item.setSelected(true);
                if (TextUtils.equals(techId,technician.getDwid())){
                    holder.iv_gou.setVisibility(View.VISIBLE);
                }else{
                    holder.iv_gou.setVisibility(View.GONE);
                }
            }else{
                holder.btn_item.setSelected(false);
                holder.iv_gou.setVisibility(View.GONE);
            }

            // With zero comments the count line is hidden and the info line gets 4dp top padding
            // instead.
            int commentNum = technician.getCommentNum();
            if (commentNum == 0){
                holder.tv_order_num.setVisibility(View.GONE);
                holder.tv_info.setPadding(0,DisplayUtil.dip2px(SelectBuyTimeActivity.this,4),0,0);
            }else{
                holder.tv_info.setPadding(0,0,0,0);
                holder.tv_order_num.setVisibility(View.VISIBLE);
                //评论数
                String comment = String.format(Locale.CHINA,"评论%d条",commentNum);
                holder.tv_order_num.setText(comment);
            }

            //设置tag
            holder.btn_item.setTag(position);
            // The holder's ShareData tag is reused across binds and updated with this item's photo
            // URL and position for the avatar click handler.
            ShareData data;
            if(holder.iv_icon.getTag() != null){
                data = (ShareData) holder.iv_icon.getTag();
            }else{
                data = new ShareData();
            }
            data.setImgUrl(technician.getPhotoURL());
            data.setIndex(position);
            holder.iv_icon.setTag(data);

        }

        private String getDistance(double distance){
            if (distance < 1000){
                return String.format(Locale.CHINA,"%dm",(int) distance);
            }
            DecimalFormat decimalFormat=new DecimalFormat("###0.0#");
            return String.format(Locale.CHINA,"%skm",decimalFormat.format(distance/1000));
        }

        @Override
        public int getItemCount() {
            // Zero items when technicianList is null, which is the case when technician choice is
            // disabled.
            try {
                return technicianList.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            private ImageView iv_icon,iv_gou;
            private TextView tv_name,tv_info,tv_order_num;
            private LinearLayout btn_item;
            public View rootView;
            private ViewHolder(View itemView) {
                super(itemView);
                iv_icon = (ImageView) itemView.findViewById(R.id.item_time_select_technician_iv_icon);
                tv_name = (TextView) itemView.findViewById(R.id.item_time_select_technician_tv_name);
                tv_info = (TextView) itemView.findViewById(R.id.item_time_select_technician_tv_info);
                tv_order_num = (TextView) itemView.findViewById(R.id.item_time_select_technician_tv_order_num);
                btn_item = (LinearLayout) itemView.findViewById(R.id.item_time_select_technician_btn_item);
                rootView = itemView.findViewById(R.id.item_time_select_technician_rootview);
                iv_gou = (ImageView)itemView.findViewById(R.id.item_time_select_technician_iv_gou);
                // A first tap on a non-selected avatar only selects it; tapping the selected
                // avatar marks each Technician's selected flag, shares the list through the
                // application object and opens TechInfoCardActivity with request code 11.
                iv_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Util.isFastDoubleClick()) {
                            return;
                        }
                        if (v.getTag() != null){
                            ShareData data = (ShareData) v.getTag();
                            if(technicianIndex != data.getIndex()){
                                technicianIndex = data.getIndex();
                                technicianAdapter.notifyDataSetChanged();
                                return;
                            }
                            for (int i = 0; i < technicianList.size(); i++){
                                Technician t = technicianList.get(i);
                                t.setSelected(technicianIndex == i);
                            }
                            ((DaowayApplication)getApplication()).setTechnicianList(technicianList);
                            Intent intent = new Intent(SelectBuyTimeActivity.this,TechInfoCardActivity.class);
                            intent.putExtra("serviceName",serviceName);
                            intent.putExtra("position",technicianIndex);
                            intent.putExtra("isShowMenu",true);
                            intent.putExtra("isSelection",true);
                            startActivityForResult(intent,11);
                        }
                    }
                });
                // The card body reads its bound position from the tag and makes that technician
                // the selection.
                btn_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Util.isFastDoubleClick()) {
                            return;
                        }
                        technicianIndex = (int) v.getTag();
                        technicianAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.select_buy_time_btn_save:
                // With no bookable days, the page closes without setting a result.
                if (listTimes == null || listTimes.size() == 0) {
                    finish(); // 没有时间直接退出
                    return;
                }
                // Covers both a null slot and the "" that getHourSelected returns when a day is
                // full.
                if (TextUtils.isEmpty(str_hour)) {
                    MyToast.showToast(this, "请选择时间");
                    return;
                }

                Intent data = new Intent();
                String time = str_hour;
                // The pattern has no space because the parse input is the day and slot
                // concatenated directly, such as "<yyyy-MM-dd>09:30".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm",
                        Locale.CHINA);
                try {
                    SimpleDateFormat sdf2 = new SimpleDateFormat(
                            "yyyy-MM-dd", Locale.CHINA);
                    String dateBytime2 = sdf2.format(new Date(dTime));
                    Date date = sdf.parse(dateBytime2 + time);
                    data.putExtra("selectTime", date);
                    // This joins the formatted day and the slot text as "yyyy-MM-dd HH:mm". For
                    // example, slot "09:30" gives "<day> 09:30".
                    data.putExtra("ft", dateBytime2 + " " + time);
                    // A technician is attached only when technicianIndex points inside the current
                    // list.
                    if (technicianIndex != -1 && technicianList != null && technicianList.size() > technicianIndex){
                        data.putExtra("technician",technicianList.get(technicianIndex));
                    }
                    setResult(RESULT_OK, data);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.select_buy_time_btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 comes from the avatar tap; the returned position becomes the selection and
        // defaults to 0 when absent.
        if (requestCode == 11){
            if (resultCode == RESULT_OK && data!=null){
                int index = data.getIntExtra("position",0);
                technicianIndex = index;
                try {
                    technicianAdapter.notifyDataSetChanged();
                    // Scrolling with offset 0 puts the chosen technician at the left edge of the
                    // list.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView_technician.getLayoutManager();
                    if(manager != null){
                        manager.scrollToPositionWithOffset(technicianIndex, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Keeps favorite flags in technicianList in line with broadcasts; it changes the model only
     * and does not notify the adapter.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || technicianList == null){
                return;
            }
            try {
                String technicianId = intent.getStringExtra("technicianId");
                boolean isFavorite = intent.getBooleanExtra("isFavorite",false);
                for(Technician technician : technicianList){
                    // Favorites are matched on getTechnicianId, while preselection elsewhere
                    // compares getDwid.
                    if (TextUtils.equals(technicianId,technician.getTechnicianId())){
                        technician.setFavorite(isFavorite);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if (mReceiver != null){
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected String currentActivityName() {
        return SelectBuyTimeActivity.class.getSimpleName();
    }
}
