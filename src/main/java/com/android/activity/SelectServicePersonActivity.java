/*
 * Lets the user pick an appointment day, an hour slot and a technician for a service, and returns
 * the choice to the caller as the activity result. onCreate reads the request parameters from the
 * launching intent and calls loadTimes, whose response fills listTimes. refreshTimesView then
 * picks a default slot, binds the day and hour strips, and posts message 0 to mHandler, which
 * calls loadTechnicianData for that slot. That call fills mList and marks one technician as
 * selected. The fields parentIndex, str_day, dTime, str_hour and selectedTechPosition hold the
 * current choice and are shared by all three adapters and the click handlers. User selections are
 * pushed into the pending result through mySetResult.
 */
package com.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.application.DaowayApplication;
import com.android.bean.AppointableTimes;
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

public class SelectServicePersonActivity extends MyBaseActivity {
    /**
     * Technicians for the currently chosen slot. After its first creation it is cleared and
     * refilled in place, so the adapter, the favorite receiver and the click handlers all keep
     * working on the same list object.
     */
    private ArrayList<Technician> mList;
    /**
     * Request string taken from the launching intent and forwarded unchanged to both server calls.
     * In the hour adapter, a non-null value is also what allows binding the selected slot to
     * trigger a technician query.
     */
    private String requestData;
    /**
     * Index in mList of the selected technician. After each successful load it points at a
     * technician marked selected, and mySetResult reads it to build the result.
     */
    private int selectedTechPosition;
    private RecyclerView recyclerView_technician;
    private MyListAdapter technicianAdapter;
    private DisplayImageOptions options;
    /**
     * selectedTech is compared against each loaded technician's name and sex joined by two spaces,
     * which restores an earlier choice.
     */
    private String selectedTech, serviceName;
    /**
     * When present, this is read as a "yyyy-MM-dd HH:mm" layout: characters 0 to 10 give the day
     * and 11 to 16 give the hour.
     */
    private String appointTime;
    private View noDataLayout;
    private String techId;
    private String serviceId;
    /**
     * One entry per bookable day. Each entry carries its own list of hour slots, and the hour
     * adapter shows the slots of entry parentIndex.
     */
    private ArrayList<AppointableTimes> listTimes;
    private MyProgressBarDialog mProgressDialog;
    private SelectTimeDayAdapter dayAdapter;
    private SelectTimeHourAdapter hourAdapter;
    private RecyclerView recyclerView_day, recyclerView_hour;
    /**
     * str_day is the selected day's strDate text, which the day adapter compares to decide which
     * day to highlight.
     */
    private String str_day;
    /**
     * str_hour is the selected slot's text, such as "09:30". It is empty when the chosen day has
     * no free slot.
     */
    private String str_hour;
    /**
     * dTime holds the selected day's timestamp in milliseconds. Its date part is formatted and
     * then combined with str_hour for both the query and the result.
     */
    private long dTime;
    /**
     * parentIndex is the index of the selected day in listTimes. It starts at 0, which is the day
     * shown when no free slot is found.
     */
    private int parentIndex;
    /**
     * hourIndex is written only when a default slot is chosen, and it is used only to scroll the
     * hour strip.
     */
    private int hourIndex;

    // 接收技师收藏状态变化的广播接收器
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is matched against mList, and only the first technician with that id is
            // updated. A missing id extra is null, so it matches only a technician whose id is
            // also null.
            if (intent != null && mList != null) {
                try {
                    String technicianId = intent.getStringExtra("technicianId");
                    boolean isFavorite = intent.getBooleanExtra("isFavorite", false);
                    // 更新技师的收藏状态
                    for (Technician technician : mList) {
                        if (TextUtils.equals(technicianId, technician.getTechnicianId())) {
                            technician.setFavorite(isFavorite);
                            // 找到后直接返回
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Horizontal strip of days bound to listTimes. The item whose strDate equals str_day gets the
     * bottom bar and the highlight colour, and busy days show the flag image. Clicking another day
     * moves the hour selection to that day's first free slot.
     */
    private class SelectTimeDayAdapter extends RecyclerView.Adapter<SelectTimeDayAdapter.ViewHolder> {
        /**
         * Month-day format in the device's default time zone. It serves both as the visible date
         * and as the basis for the today/tomorrow test in getWeek, so that test compares only
         * month and day.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select_time, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            AppointableTimes appointableTimes = listTimes.get(position);
            long time = appointableTimes.getDate();
            String stringDate = sdf.format(time);
            String strDate = appointableTimes.getStrDate();
            // The label from the server's strDate is preferred. Only when that label comes back
            // empty is the weekday computed from the timestamp.
            String week = getWeek2(strDate);
            if (TextUtils.isEmpty(week)) {
                Calendar calendar = Calendar.getInstance();//日历对象
                calendar.setTimeInMillis(time);//设置当前毫秒时间戳
                week = getWeek(stringDate, calendar);
            }
            // The line break places the weekday label above the month-day text inside the same
            // TextView.
            holder.mTextView.setText(String.format("%s\r\n%s", week, stringDate));
            // The highlight compares day text rather than position, so it follows str_day even
            // after listTimes is reloaded.
            if (TextUtils.equals(strDate, str_day)) {
                holder.mBottomView.setVisibility(View.VISIBLE);
                setBarWidth(holder);
                holder.mTextView.setTextColor(ContextCompat.getColor(SelectServicePersonActivity.this, R.color.text_5));
            } else {
                holder.mBottomView.setVisibility(View.GONE);
                holder.mTextView.setTextColor(ContextCompat.getColor(SelectServicePersonActivity.this, R.color.text_1));
            }
            if (appointableTimes.isBusy()) {
                holder.mImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
            // The position is stored on the view and read back at click time. Because it is
            // rewritten on every bind, recycled views report their current position.
            holder.mItemView.setTag(position);
            holder.mItemView.setOnClickListener(v -> {
                int position1 = (int) v.getTag();
                // Clicking the day that is already selected does nothing, so the chosen hour is
                // not reset.
                if (position1 == parentIndex) {
                    //点的同一行
                    return;
                }
                // This check guards against a tag left over from a list that has since shrunk; in
                // that case nothing changes except the refresh below.
                if (listTimes.size() > position1) {
                    //设置日期
                    parentIndex = position1;
                    str_day = listTimes.get(parentIndex).getStrDate();
                    dTime = listTimes.get(parentIndex).getDate();
                    ArrayList<AppointableTimes.MyTimes> times = listTimes.get(parentIndex).getTimes();
                    // The hour becomes the first non-busy slot of the new day, or "" if all of its
                    // slots are busy. With "" no hour is highlighted, and the hour adapter posts
                    // no technician query.
                    str_hour = getHourSelected(times);
                    mySetResult();
                }
                // Both strips are refreshed: the day strip to move its highlight, and the hour
                // strip because its items come from listTimes.get(parentIndex).
                dayAdapter.notifyDataSetChanged();
                hourAdapter.notifyDataSetChanged();
            });
        }

        private void setBarWidth(final ViewHolder holder) {
            // The 100 ms delay gives the text view time to be measured. The bar is then sized to
            // the text width minus 20 dp; for example, 200 px of text at density 2 gives 200 - 40
            // = 160 px.
            new Handler().postDelayed(() -> {
                ViewGroup.LayoutParams layoutParams = holder.mBottomView.getLayoutParams();
                layoutParams.width = holder.mTextView.getMeasuredWidth() - DisplayUtil.dip2px(SelectServicePersonActivity.this, 20);
                holder.mBottomView.setLayoutParams(layoutParams);
            }, 100);
        }

        @Override
        public int getItemCount() {
            // listTimes is null until the first time response arrives, so the strip shows nothing
            // before then.
            return listTimes == null ? 0 : listTimes.size();
        }

        /**
         * Returns "今天" or "明天" when strDate contains them. Otherwise it returns the text between
         * the first "(" and the last character, so "x(周三)" gives "周三". Empty input gives "", and
         * so does an index that makes substring throw (for example, when "(" is the last
         * character). Either "" sends the caller to its fallback.
         */
        private String getWeek2(String strDate) {
            if (TextUtils.isEmpty(strDate)) return "";
            if (strDate.contains("今天")) {
                return "今天";
            } else if (strDate.contains("明天")) {
                return "明天";
            } else {
                try {
                    String substring = strDate.substring(strDate.indexOf("(") + 1, strDate.length() - 1);
                    return substring;
                } catch (Exception e) {
                    return "";
                }
            }
        }

        /**
         * Returns "今天" or "明天" when selectDate equals today's or tomorrow's month-day text.
         * Otherwise it maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to a
         * weekday label; for example, 4 gives "周三".
         */
        private String getWeek(String selectDate, Calendar calendar) {
            Calendar calendar2 = Calendar.getInstance();//日历对象
            String today = sdf.format(calendar2.getTime());
            if (TextUtils.equals(today, selectDate)) {
                return "今天";
            }
            // Calendar.add carries over month and year ends, so on the last day of a month
            // tomorrow's text is the first of the next month.
            calendar2.add(Calendar.DATE, 1);
            String tomorrow = sdf.format(calendar2.getTime());
            if (TextUtils.equals(tomorrow, selectDate)) {
                return "明天";
            }
            if (2 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周一";
            else if (3 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周二";
            else if (4 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周三";
            else if (5 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周四";
            else if (6 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周五";
            else if (7 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周六";
            else if (1 == calendar.get(Calendar.DAY_OF_WEEK))
                return "周日";
            else
                return "";
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View mItemView;
            private TextView mTextView;
            private ImageView mImageView;
            private View mBottomView;

            private ViewHolder(View itemView) {
                super(itemView);
                this.mItemView = itemView;
                mTextView = itemView.findViewById(R.id.item_select_time_tv_time);
                mImageView = itemView.findViewById(R.id.item_select_time_iv_flag);
                mBottomView = itemView.findViewById(R.id.item_select_time_bottom_bar);
            }
        }
    }

    /**
     * Shows the hour slots of day parentIndex. Busy slots are disabled and show the full icon. The
     * free slot whose text equals str_hour shows the check mark and the selected state.
     */
    private class SelectTimeHourAdapter extends RecyclerView.Adapter<SelectTimeHourAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select_tech_time_hour, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The item count comes from the same day entry, so position always falls within that
            // day's slot list.
            AppointableTimes.MyTimes times = listTimes.get(parentIndex).getTimes().get(position);
            String hour = times.getTime();
            holder.mTextView.setText(hour);
            if (times.isBusy()) {
                holder.mIvFull.setVisibility(View.VISIBLE);
                holder.mIvGou.setVisibility(View.GONE);
                holder.mTextView.setEnabled(false);
                holder.mTextView.setSelected(false);
            } else {
                holder.mIvFull.setVisibility(View.GONE);
                holder.mTextView.setEnabled(true);
                if (TextUtils.equals(hour, str_hour)) {
                    holder.mIvGou.setVisibility(View.VISIBLE);
                    holder.mTextView.setSelected(true);
                    if (requestData != null) {
                        // 首次进来，需要默认勾选第一行第一个，和手工点击选择时间的时候都需要查询
                        DownloadCenter.getInstance(SelectServicePersonActivity.this).cancel("loadAvalibleTechnician_time");
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 300);
                    }
                } else {
                    holder.mIvGou.setVisibility(View.GONE);
                    holder.mTextView.setSelected(false);
                }
            }
            // The slot text is stored on the view so the click listener can read the hour without
            // looking up the position.
            holder.mTextView.setTag(hour);
        }

        @Override
        public int getItemCount() {
            // When listTimes is still null or parentIndex is out of range, the exception is caught
            // and the strip shows zero items.
            try {
                ArrayList<AppointableTimes.MyTimes> times = listTimes.get(parentIndex).getTimes();
                return times.size();
            } catch (Exception e) {
                return 0;
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;
            private ImageView mIvGou;
            private ImageView mIvFull;

            private ViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.item_time_text_hour);
                mIvFull = itemView.findViewById(R.id.item_time_iv_full);
                mIvGou = itemView.findViewById(R.id.item_time_iv_gou);
                // Disabled busy slots do not deliver clicks, and a slot that is already selected
                // is ignored. Setting str_hour and refreshing causes the new slot to be rebound as
                // selected, which posts the delayed query. mySetResult then records the new hour
                // with the technician currently at selectedTechPosition.
                mTextView.setOnClickListener(v -> {
                    if (v.isSelected()) return;
                    str_hour = (String) v.getTag();
                    v.setSelected(true);
                    SelectTimeHourAdapter.this.notifyDataSetChanged();
                    mySetResult();
                });
            }
        }
    }

    /**
     * Technician cards built from mList. The avatar and the button carry the item position as
     * their tag, which myOnClick uses to open details or change the selection.
     */
    private class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select_technician, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Technician technician = mList.get(position);
            // 头像
            ImageLoader.getInstance().displayImage(technician.getPhotoURL(), holder.iv_icon, options);
            holder.iv_icon.setTag(position);
            // 姓名
            holder.tv_name.setText(technician.getName());
            // 性别
            holder.tv_sex.setText(technician.getSex());
            // 工作时长
            String workLength = technician.getWorkLength();
            // A workLength of "new" or "old" shows the matching badge; any other value hides the
            // badge.
            if (TextUtils.equals("new", workLength)) {
                holder.tv_level.setVisibility(View.VISIBLE);
                holder.tv_level.setText("新人");
                holder.tv_level.setTextColor(Color.WHITE);
                holder.tv_level.setBackgroundResource(R.mipmap.img_tech_list_level_new);
            } else if (TextUtils.equals("old", workLength)) {
                holder.tv_level.setVisibility(View.VISIBLE);
                holder.tv_level.setText("资深");
                holder.tv_level.setTextColor(-8231110);
                holder.tv_level.setBackgroundResource(R.mipmap.img_tech_list_level_old);
            } else {
                holder.tv_level.setVisibility(View.GONE);
            }

            int commentNum = technician.getCommentNum();
            //好评率
            int rate = (int) (technician.getPositiveCommentRate() * 100.0);
            String haopin = rate == 0 ? "" : String.format(Locale.CHINA, "好评%d%%", rate);
            String pinglun = commentNum == 0 ? "" : String.format(Locale.CHINA, "评论%d条  ", commentNum);
            holder.tv_order_num.setText(String.format("%s%s", pinglun, haopin));
            // The rating shows 5 stars when the level is missing or is not a number.
            float ratingNum = 5.0f;
            try {
                ratingNum = Float.parseFloat(technician.getLevel());
            } catch (NumberFormatException | NullPointerException e) {
            }
            holder.ratingbar.setRating(ratingNum);
            // 简介
            String desc = technician.getDescription();
            if (textLength == 0) {
                // textLength is computed once, on the first bind, as (screen width minus 106 dp)
                // times 1.8. For example, a 1080 px screen at density 3 gives (1080 - 318) * 1.8 =
                // 1371 px.
                textLength = (int) ((Util.getScreenWidth(SelectServicePersonActivity.this) - DisplayUtil.dip2px(SelectServicePersonActivity.this, 106)) * 1.8);
            }
            // A long description starts collapsed with the tag set to false. A short one is shown
            // in full with the tag set to null, which makes its click listener do nothing.
            if (getStringWidth(desc, holder.tv_desc) > textLength) {
                setTextSpan(desc, holder.tv_desc);
                holder.tv_desc.setTag(false);
            } else {
                holder.tv_desc.setText(desc);
                holder.tv_desc.setTag(null);
            }
            // Tag false means the text is collapsed, so a click shows the full desc captured at
            // bind time and stores true. A later click collapses it again.
            holder.tv_desc.setOnClickListener(v -> {
                if (v.getTag() == null) return;
                boolean isExpand = (boolean) v.getTag();
                if (isExpand) {//会变短
                    setTextSpan(desc, (TextView) v);
                } else {
                    ((TextView) v).setText(desc);
                }
                v.setTag(!isExpand);
            });
            // 距离
            String distance = technician.getDistanceView();
            // Both an empty value and the literal text "null" hide the distance; otherwise "km" is
            // appended to the server's text.
            if (!TextUtils.isEmpty(distance) && !"null".equals(distance)) {
                holder.tv_distance.setVisibility(View.VISIBLE);
                holder.tv_distance.setText(String.format("%skm", distance));
            } else {
                holder.tv_distance.setVisibility(View.GONE);
            }
            // 籍贯
            if (serviceId != null && serviceId.startsWith("template")) {
                holder.tv_shop.setVisibility(View.VISIBLE);
                holder.tv_shop.setText(technician.getServiceName());
                holder.tv_rz.setVisibility(View.GONE);
                holder.tv_native.setVisibility(View.GONE);
            } else {
                holder.tv_shop.setVisibility(View.GONE);
                // Only an idCardStatus of 1 shows the verified label.
                boolean authed = technician.getIdCardStatus() == 1;
                holder.tv_rz.setVisibility(authed ? View.VISIBLE : View.GONE);
                String nativeStr = technician.getNativePlace();
                if (TextUtils.isEmpty(nativeStr)) {
                    holder.tv_native.setVisibility(View.GONE);
                } else {
                    holder.tv_native.setVisibility(View.VISIBLE);
                    holder.tv_native.setText(nativeStr);
                }
            }
            // 是否选中
            if (technician.isSelected()) {
                holder.btn.setSelected(true);
                holder.iv_gou.setVisibility(View.VISIBLE);
                holder.btn.setText("已选");
            } else {
                holder.btn.setSelected(false);
                holder.iv_gou.setVisibility(View.GONE);
                holder.btn.setText("选择");
            }
            // myOnClick reads this tag to learn which technician the button belongs to.
            holder.btn.setTag(position);
        }

        /**
         * Shared by every bind. A value of 0 means the width has not been computed yet.
         */
        private int textLength;

        /**
         * Cuts desc to textLength pixels at the view's text size, ending with an ellipsis, and
         * removes line breaks. It then appends "." and covers that last character with the
         * img_label_next image span, so the icon occupies one real character of the text.
         */
        private void setTextSpan(String desc, TextView view) {
            TextPaint paint = view.getPaint();
            paint.setTextSize(view.getTextSize());
            desc = (String) TextUtils.ellipsize(desc, paint, textLength,
                    TextUtils.TruncateAt.END);
            desc = desc.replaceAll("\\r\\n", "").replaceAll("\\n", "");
            desc = String.format("%s.", desc);
            SpannableString spannableString2 = new SpannableString(desc);
            Drawable drawable = ContextCompat.getDrawable(SelectServicePersonActivity.this, R.mipmap.img_label_next);
            if (drawable != null) {
                drawable.setBounds(0, 0,
                        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan span2 = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                spannableString2.setSpan(span2, desc.length() - 1, desc.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            view.setText(spannableString2);
        }

        /**
         * Distances below 1000 are shown as whole metres, so 850.7 gives "850m". Larger values are
         * divided by 1000 and shown with one or two decimals, so 1234 gives "1.23km" and 1500
         * gives "1.5km".
         */
        private String getDistance(double distance) {
            if (distance < 1000) {
                return String.format(Locale.CHINA, "%dm", (int) distance);
            } else {
                DecimalFormat df = new DecimalFormat("###0.0#");
                return String.format(Locale.CHINA, "%skm", df.format(distance / 1000));
            }
        }

        @Override
        public int getItemCount() {
            // mList is null until the first technician response arrives.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView iv_icon;
            private TextView tv_name, tv_sex, tv_level, tv_age;
            private TextView tv_distance;
            private RatingBar ratingbar;
            private TextView tv_order_num;
            private TextView tv_desc;
            private TextView tv_shop;
            private TextView tv_rz;
            private TextView tv_native;

            private Button btn;
            private ImageView iv_gou;

            private ViewHolder(View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.item_select_technician_icon);
                tv_name = itemView.findViewById(R.id.item_select_technician_tv_name);
                tv_sex = itemView.findViewById(R.id.item_select_technician_tv_sex);
                tv_level = itemView.findViewById(R.id.item_select_technician_tv_level);
                tv_age = itemView.findViewById(R.id.item_select_technician_tv_age);

                tv_distance = itemView.findViewById(R.id.item_select_technician_text_distance);

                ratingbar = itemView.findViewById(R.id.item_select_technician_ratingbar);
                tv_order_num = itemView.findViewById(R.id.item_select_technician_text_order_num);
                tv_desc = itemView.findViewById(R.id.item_select_technician_text_desc);
                tv_shop = itemView.findViewById(R.id.item_select_technician_text_shop);
                tv_rz = itemView.findViewById(R.id.item_select_technician_text_rz);
                tv_native = itemView.findViewById(R.id.item_select_technician_text_native);

                btn = itemView.findViewById(R.id.item_select_technician_btn);
                iv_gou = itemView.findViewById(R.id.item_select_technician_iv_gou);
                // The activity is the listener for both views, and myOnClick picks the branch by
                // view id.
                iv_icon.setOnClickListener(SelectServicePersonActivity.this);
                btn.setOnClickListener(SelectServicePersonActivity.this);
            }
        }
    }

    /**
     * Message 0 queries technicians for the chosen day (dTime) and hour (str_hour), formatted as
     * "yyyy-MM-dd HH:mm". While no hour is selected, only the progress dialog is closed.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The day part comes from dTime in the default time zone and is joined with the hour
            // text, so a slot of "09:30" becomes "<day> 09:30".
            if (!TextUtils.isEmpty(str_hour)) {
                SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    String format = yyyymmdd.format(new Date(dTime));
                    String datetime = String.format("%s %s", format, str_hour);
                    loadTechnicianData(datetime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
            // Returning false also lets Handler.handleMessage run, which does nothing for a plain
            // Handler.
            return false;
        }
    });

    /**
     * Runs after each time response. When there are days, it chooses the default slot, then
     * creates the day and hour adapters on first use or refreshes them, scrolls both strips toward
     * the selection and posts message 0. If listTimes is empty, the selection fields keep their
     * values.
     */
    protected void refreshTimesView() {
        if (listTimes.size() > 0) {
            if (TextUtils.isEmpty(appointTime)) {
                //选择的是第一个时间
                getFirstTime();
            } else {
                //设置默认的时间
                SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    // Substring (0, 10) is the day and (11, 16) is the hour. A shorter appointTime
                    // throws, which falls back to the first free slot through the catch below.
                    // Only a non-busy slot matching both day and hour is accepted.
                    String substring = appointTime.substring(0, 10);
                    boolean isFind = false;
                    for (int i = 0; i < listTimes.size(); i++) {
                        AppointableTimes appointableTimes = listTimes.get(i);
                        if (TextUtils.equals(substring, yyyymmdd.format(new Date(appointableTimes.getDate())))) {
                            String substring2 = appointTime.substring(11, 16);
                            ArrayList<AppointableTimes.MyTimes> times = appointableTimes.getTimes();
                            for (int j = 0; j < times.size(); j++) {
                                AppointableTimes.MyTimes myTimes = times.get(j);
                                if (!myTimes.isBusy() && TextUtils.equals(myTimes.getTime(), substring2)) {
                                    parentIndex = i;
                                    hourIndex = j;
                                    str_day = appointableTimes.getStrDate();
                                    dTime = appointableTimes.getDate();
                                    str_hour = substring2;
                                    isFind = true;
                                    break;
                                }
                            }
                        }
                        if (isFind) break;
                    }
                    // If appointTime matches no free slot, the first free slot of any day is
                    // chosen instead.
                    if (!isFind) {
                        getFirstTime();
                    }
                } catch (Exception e) {
                    getFirstTime();
                    e.printStackTrace();
                }
            }
        }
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
        //滚动到选中的时间
        if (parentIndex > 2) {
            recyclerView_day.scrollToPosition(parentIndex - 2);
        }
        if (hourIndex > 2) {
            recyclerView_hour.scrollToPosition(hourIndex - 2);
        }
        hourAdapter.notifyDataSetChanged();
        // Message 0 is sent at once. If str_hour is still empty, it only closes the progress
        // dialog.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Scans days in order, then hours within each day, and takes the first non-busy slot. If every
     * slot is busy, the selection fields keep their earlier values.
     */
    private void getFirstTime() {
        for (int i = 0; i < listTimes.size(); i++) {
            AppointableTimes appointableTimes = listTimes.get(i);
            ArrayList<AppointableTimes.MyTimes> times = appointableTimes.getTimes();
            for (int j = 0; j < times.size(); j++) {
                AppointableTimes.MyTimes myTimes = times.get(j);
                if (!myTimes.isBusy()) {
                    parentIndex = i;
                    hourIndex = j;
                    str_day = appointableTimes.getStrDate();
                    dTime = appointableTimes.getDate();
                    str_hour = myTimes.getTime();
                    return;
                }
            }
        }
    }

    /**
     * 获取员工可预约时间列表
     */
    private void loadTimes() {
        // The dialog is closed by the technician query's callbacks, or by message 0 when no hour
        // is selected.
        mProgressDialog.show();
        ServiceManager.getInstance(this).loadAppointableTimes(requestData, serviceId,
                null,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // Each element is parsed with Gson. A missing "data" array leaves
                        // listTimes empty, and refreshTimesView still runs and closes the dialog
                        // through message 0.
                        JSONArray dataObject = object.optJSONArray("data");
                        if (listTimes == null) {
                            listTimes = new ArrayList<>();
                        } else {
                            listTimes.clear();
                        }
                        if (dataObject != null) {
                            ArrayList<AppointableTimes> temp = new ArrayList<>();
                            Gson gson = new Gson();
                            for (int i = 0; i < dataObject.length(); i++) {
                                AppointableTimes appointableTimes = gson.fromJson(dataObject.optJSONObject(i).toString(), AppointableTimes.class);
                                temp.add(appointableTimes);
                            }
                            listTimes.addAll(temp);
                        }
                        refreshTimesView();
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(SelectServicePersonActivity.this, msg);
                        if (mProgressDialog != null) mProgressDialog.cancel();
                    }
                });
    }

    /**
     * 根据选定时间获取可用技师列表
     */
    private void loadTechnicianData(String date) {
        String dateTime;
        if (TextUtils.isEmpty(date)) return;
        try {
            // The date contains a space and a colon, so it is URL-encoded: the space becomes "+"
            // and ":" becomes "%3A".
            dateTime = URLEncoder.encode(date, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        ServiceManager.getInstance(this).loadAvalibleTechnician(requestData,
                dateTime, serviceId, techId,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // When a technician's name and sex match selectedTech, that technician is
                        // marked selected, and selectedTechPosition ends at the last matching
                        // index. With no match, the first technician is selected.
                        JSONObject dataObject = object.optJSONObject("data");
                        if (mList == null) {
                            mList = new ArrayList<>();
                        } else {
                            mList.clear();
                        }
                        if (dataObject != null) {
                            JSONArray listObject = dataObject.optJSONArray("technicianList");
                            if (listObject != null && listObject.length() > 0) {
                                ArrayList<Technician> temp = new ArrayList<>();
                                Gson gson = new Gson();
                                boolean isSelected = false;
                                for (int i = 0; i < listObject.length(); i++) {
                                    Technician technician = gson.fromJson(listObject.optJSONObject(i).toString(), Technician.class);
                                    String phone = String.format("%s  %s", technician.getName(),technician.getSex());
                                    if (TextUtils.equals(selectedTech, phone)) {
                                        selectedTechPosition = i;
                                        technician.setSelected(true);
                                        isSelected = true;
                                    }
                                    temp.add(technician);
                                }
                                if (!isSelected) {
                                    selectedTechPosition = 0;
                                    temp.get(0).setSelected(true);
                                }
                                mList.addAll(temp);
                            }
                        }
                        // With no technicians, the no-data view is shown and mySetResult is not
                        // called, so the last result that was set stays in place.
                        if (mList.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            if (technicianAdapter != null) {
                                technicianAdapter.notifyDataSetChanged();
                            }
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                            if (technicianAdapter != null) {
                                technicianAdapter.notifyDataSetChanged();
                            } else {
                                technicianAdapter = new MyListAdapter();
                                recyclerView_technician.setAdapter(technicianAdapter);
                            }
                            mySetResult();
                        }
                        // The list is scrolled to the selected technician, and the dialog opened
                        // by loadTimes is closed.
                        recyclerView_technician.scrollToPosition(selectedTechPosition);
                        if (mProgressDialog != null) mProgressDialog.cancel();
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(SelectServicePersonActivity.this, msg);
                        if (mProgressDialog != null) mProgressDialog.cancel();
                    }

                    @Override
                    public void onFail(String errorCode, String msg) {
                        // On this failure the no-data view is shown and the list is cleared, so no
                        // technicians from an earlier slot remain visible.
                        noDataLayout.setVisibility(View.VISIBLE);
                        super.onFail(errorCode, msg);
                        if (mList != null) {
                            mList.clear();
                        }
                        if (technicianAdapter != null) {
                            technicianAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            // Back finishes the screen without a new call to setResult, so any result from an
            // earlier mySetResult is what the caller receives.
            case R.id.select_technician_back:
                finish();
                break;
            case R.id.select_technician_btn_save:
                //点击保存按钮
                mySetResult();
                finish();
                break;
            case R.id.item_select_technician_icon:
                //点击技师头像
                if (v.getTag() != null && mList != null) {
                    int position = (int) v.getTag();
                    ((DaowayApplication) getApplication()).setTechnicianList(mList);
                    Intent intent = new Intent(SelectServicePersonActivity.this,
                            TechInfoCardActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("serviceName", serviceName);
                    intent.putExtra("isShowMenu", true);
                    intent.putExtra("isSelection", true);
                    startActivityForResult(intent, 11);
                }
                break;
            case R.id.item_select_technician_btn:
                //点击头像右边按钮
                int position = (int) v.getTag();
                // Choosing a different technician moves the selected flag to that technician and
                // updates the result. Tapping the technician who is already selected saves the
                // result and closes the screen.
                if (position != selectedTechPosition) {
                    mList.get(selectedTechPosition).setSelected(false);
                    mList.get(position).setSelected(true);
                    selectedTechPosition = position;
                    technicianAdapter.notifyDataSetChanged();
                    mySetResult();
                } else {
                    //点击已选时，直接保存当前结果
                    mySetResult();
                    finish();
                }
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return SelectServicePersonActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service_person);
        Intent intent = getIntent();
        // All request parameters come from the launching intent, and any of them may be null.
        requestData = intent.getStringExtra("technician_request_data");
        serviceId = intent.getStringExtra("service_id");
        selectedTech = intent.getStringExtra("selectedTech");
        techId = intent.getStringExtra("techId");
        serviceName = intent.getStringExtra("serviceName");
        appointTime = intent.getStringExtra("appointTime");
        View backTextView = findViewById(R.id.select_technician_back);
        backTextView.setOnClickListener(this);

        findViewById(R.id.select_technician_btn_save).setOnClickListener(this);

        recyclerView_technician = findViewById(R.id.select_technician_recycler_view);
        recyclerView_day = findViewById(R.id.select_technician_recycler_view_day);
        recyclerView_hour = findViewById(R.id.select_technician_recycler_view_time);

        recyclerView_technician.setLayoutManager(new LinearLayoutManager(this));
        // The day and hour strips are single-row horizontal staggered grids.
        recyclerView_day.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        recyclerView_hour.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        noDataLayout = findViewById(R.id.no_data_layout);
        // The same placeholder avatar is used while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk and drawn as circles.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_head_comment)
                .showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        mProgressDialog = new MyProgressBarDialog(this);
        // Loading the times starts the whole chain: times, then the default slot, then the
        // technicians, then the result.
        loadTimes();
        // 注册技师收藏状态变化的广播接收器
        registerReceiver(mReceiver, new IntentFilter("com.android.daojia.bc.REFRESH_TECH_FAVORITE"));
    }

    /**
     * Everything is inside the try. If mList is null, the index is out of range, or str_hour is
     * null or empty so that parse fails, the exception is printed and no result is set.
     */
    private void mySetResult() {
        try {
            Technician technician = mList.get(selectedTechPosition);
            Intent intentResult = new Intent();
            intentResult.putExtra("technician", technician);
            String hour = str_hour;
            // The pattern has no space, so the first 10 characters of the formatted day followed
            // directly by the hour text, such as "09:30", parse back into a single Date.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.CHINA);
            String format1 = s.format(new Date(dTime));

            Date date = s.parse(format1.substring(0, 10) + hour);
            intentResult.putExtra("selectTime", date);

            // "ft" joins the formatted day and the hour text as "yyyy-MM-dd HH:mm", for example
            // "<day> 09:30".
            intentResult.putExtra("ft", format1.substring(0, 10) + " " + hour);
            setResult(Activity.RESULT_OK, intentResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the time of the first non-busy slot, or "" when every slot is busy or the list is
     * empty.
     */
    private String getHourSelected(ArrayList<AppointableTimes.MyTimes> list) {
        String hourSelected = "";
        for (int i = 0; i < list.size(); i++) {
            AppointableTimes.MyTimes myTimes = list.get(i);
            if (!myTimes.isBusy()) {
                hourSelected = myTimes.getTime();
                break;
            }
        }
        return hourSelected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the technician detail screen. The "position" extra, which defaults to 0,
        // indexes mList, the same list handed to the application object, and becomes the new
        // selection.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && data != null) {
            int position = data.getIntExtra("position", 0);
            mList.get(selectedTechPosition).setSelected(false);
            mList.get(position).setSelected(true);
            selectedTechPosition = position;
            technicianAdapter.notifyDataSetChanged();
            recyclerView_technician.scrollToPosition(selectedTechPosition);
            mySetResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        super.onDestroy();
        if (mReceiver != null) {
            // 注销技师收藏状态变化的广播接收器
            unregisterReceiver(mReceiver);
        }
    }
}
