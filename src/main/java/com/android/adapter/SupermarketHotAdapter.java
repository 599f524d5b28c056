/*
 * Shows the supermarket's hot-selling prices as a two-column grid, two prices per list row, with
 * cart plus and minus buttons on each cell. A header on the first row shows delivery hours and the
 * earliest delivery moment, but only inside MainActivity. The shared Service1 price list is the
 * single data source: getView reads it, and the inner click listeners change each Price's quantity
 * in place and push it to CartManager. After an add, a ball animation flies toward the cart, and
 * the host activity then refreshes its cart count. Tapping a cell opens the details screen for
 * that price.
 */
package com.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.MainActivity;
import com.android.activity.SearchHotHistoryActivity;
import com.android.activity.SupermarketDetailsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.CrashHandler;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.SupermarketInfo;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 超市热销
 *
 */
public class SupermarketHotAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Side length in pixels of each square product image: half of (screen width minus 12dp). For
     * example, a 1080 px screen at density 3 gives (1080 - 36) / 2 = 522. The animations also use
     * it for their horizontal target.
     */
    private int mImageWidth;
    private LayoutInflater mLayoutInflater;
	private Context mContext;
    /**
     * Source of every price shown or changed here. A null service makes getCount 0, so getView is
     * never reached.
     */
    private Service1 service;
    private DisplayImageOptions options;
    /**
     * Screen height in pixels. The ball animations use it to work out how far to drop.
     */
    private int displayHeight;

    /**
     * Shared formatter for prices above the free threshold.
     */
    private DecimalFormat df;
    
    public SupermarketHotAdapter(Context context, Service1 service) {
    	this.mContext = context;
        this.service = service;

        int displayWidth = Util.getScreenWidth(mContext);
        displayHeight = Util.getScreenHeight(mContext);
        mImageWidth = (displayWidth - DisplayUtil.dip2px(mContext, 12))
                / 2;

        mLayoutInflater = LayoutInflater.from(mContext);

        // Both image cells use the same placeholder while loading, for an empty URL and on
        // failure. Images are cached in memory and on disk and scaled exactly to the square
        // bounds.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .build();
        df = Util.getDecimalFormat();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Looks up the given index in the flat price list, not by row. Returns null when there is
        // no service.
        return service == null ? null : service.getPrices().get(position);
    }

    @Override
    public int getCount() {
        // Each row holds two prices, so the row count is the price count divided by two, rounded
        // up. For example, 5 prices give 2 + 1 = 3 rows, and 4 prices give 2 rows.
        if (service == null) {
            return 0;
        } else {
            int count = service.getPrices().size();
            return (count % 2) == 0 ? (count / 2) : (count / 2) + 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Recycled rows reuse the holder cached in the view's tag. Because of that, every
        // visibility and listener below is set again on each bind rather than left from an earlier
        // item.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_supermarket,
                    null);
            viewHolder.mTopLayout = convertView.findViewById(R.id.item_supermarket_top_layout);
            viewHolder.mTopTime=(TextView) convertView.findViewById(R.id.item_supermarket_top_tv_time);

            viewHolder.mTextTitle = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_title);
            viewHolder.mTextPrice = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_price);
            viewHolder.mTextOriginalPrice = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_original_price);
            viewHolder.mTextDetails = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_details);
            viewHolder.mImgPic = (MyImageView) convertView
                    .findViewById(R.id.item_supermarket_img_img);
            viewHolder.mImgTag = (ImageView) convertView
                    .findViewById(R.id.item_supermarket_img_tag);
            viewHolder.mTagIcons = (LinearLayout) convertView
                    .findViewById(R.id.item_supermarket_tagicons_layout);
            viewHolder.mIvReduce = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_reduce);
            viewHolder.mTvBuyNum = (TextView) convertView.findViewById(R.id.supermarket_item_tv_buy_num);
            viewHolder.mIvPlus = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_append);
            viewHolder.mTextTitle_1 = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_title_1);
            viewHolder.mTextPrice_1 = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_price_1);
            viewHolder.mTextOriginalPrice_1 = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_original_price_1);
            viewHolder.mTextDetails_1 = (TextView) convertView
                    .findViewById(R.id.item_supermarket_text_details_1);
            viewHolder.mDistanceTxt_1 = (TextView) convertView
                    .findViewById(R.id.item_supermarket_distance_txt_1);
            viewHolder.mImgPic_1 = (MyImageView) convertView
                    .findViewById(R.id.item_supermarket_img_img_1);
            viewHolder.mImgTag_1 = (ImageView) convertView
                    .findViewById(R.id.item_supermarket_img_tag_1);
            viewHolder.mTagIcons_1 = (LinearLayout) convertView
                    .findViewById(R.id.item_supermarket_tagicons_layout_1);
            viewHolder.mDistance_1 = (LinearLayout) convertView
                    .findViewById(R.id.item_supermarket_distance_layout_1);
            viewHolder.mIvReduce_1 = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_reduce_1);
            viewHolder.mTvBuyNum_1 = (TextView) convertView.findViewById(R.id.supermarket_item_tv_buy_num_1);
            viewHolder.mIvPlus_1 = (ImageView) convertView.findViewById(R.id.supermarket_item_buy_append_1);
            viewHolder.itemLeftLayout=convertView.findViewById(R.id.item_supermarket_left_layout);
            viewHolder.itemRightLayout=convertView.findViewById(R.id.item_supermarket_right_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The header line is only for row 0 in MainActivity. Every other case hides it, so a
        // recycled first row does not keep it.
        if(position==0){
            if(mContext instanceof MainActivity){
                viewHolder.mTopLayout.setVisibility(View.VISIBLE);
                String time=getTopTime();
                viewHolder.mTopTime.setText(Html.fromHtml(time));
            }else{
                viewHolder.mTopLayout.setVisibility(View.GONE);
            }
        }else{
            viewHolder.mTopLayout.setVisibility(View.GONE);
        }

        ArrayList<Price> prices = service.getPrices();
        // Turns the row number into the flat index of the left cell. Row 2 shows prices 4 and 5.
        position *= 2;

        /// 商品1
        Price product = prices.get(position);
        // The tag carries the flat index that onClick reads to open the details screen.
        viewHolder.itemLeftLayout.setTag(position);
        viewHolder.itemLeftLayout.setOnClickListener(this);

        String url = product.getPicUrl();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.mImgPic.getLayoutParams();
        params.height = mImageWidth;
        params.width = mImageWidth;
        viewHolder.mImgPic.setLayoutParams(params);
        ImageLoader.getInstance().displayImage(
                url, viewHolder.mImgPic, options);
        // Clears tag icons left from an earlier item before this one is shown.
        viewHolder.mTagIcons.setVisibility(View.VISIBLE);
        viewHolder.mTagIcons.removeAllViews();

        int buy_num=product.getQuantity();
        // The count and minus button appear only when something is already in the cart. At zero
        // they are GONE, so the cell starts with only the plus button.
        if(buy_num>0){
            viewHolder.mTvBuyNum.setText(String.valueOf(buy_num));
            viewHolder.mTvBuyNum.setVisibility(View.VISIBLE);
            viewHolder.mIvReduce.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mTvBuyNum.setVisibility(View.GONE);
            viewHolder.mIvReduce.setVisibility(View.GONE);
        }

        // Only one badge is shown, chosen in this order: sold out first, then purchase limit, then
        // discount.
        if(product.isSoldOut()){//下架
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.sold_out_tag_small);
        }else if(product.isLimit()){//限购
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.limit_tag_small);
        }else if(product.isDiscount()){//特价
            viewHolder.mImgTag.setVisibility(View.VISIBLE);
            viewHolder.mImgTag.setImageResource(R.mipmap.special_tag_small);
        }else{
            viewHolder.mImgTag.setVisibility(View.GONE);

        }

        String title = product.getName();
        viewHolder.mTextTitle.setText(title);
        // Prices below 0.01 are shown as the free label instead of a formatted number.
        if(product.getPrice()<0.01){
            viewHolder.mTextPrice.setText("免费");
        }else {
            String price = df.format(product.getPrice());
            viewHolder.mTextPrice.setText(price);
        }
        viewHolder.mTextOriginalPrice.setText("");
        // Sets strike-through and anti-aliasing on the original-price text. The text itself is
        // cleared on every bind.
        viewHolder.mTextOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

        String details = product.getDescription();
        // The literal text "null" is treated the same as a missing description.
        if (TextUtils.isEmpty(details) || TextUtils.equals(details, "null")) {
            details = "";
        }
        viewHolder.mTextDetails.setText(details);

        // New listeners are made on every bind so they capture this cell's flat index and its own
        // count and minus views.
        viewHolder.mIvReduce.setOnClickListener(new MySubItemReduceClickListener(
                 viewHolder.mTvBuyNum,position));
        viewHolder.mIvPlus.setOnClickListener(new MySubItemAppendClickListener(
                 viewHolder.mIvReduce, viewHolder.mTvBuyNum, position));

        /// 商品2
        position += 1;
        // With an odd price count, the last row has no right-hand price. That cell is made
        // INVISIBLE rather than GONE, so the left cell keeps its half width.
        if (service.getPrices().size() > position) {
            Price product_1 = service.getPrices().get(position);
            viewHolder.itemRightLayout.setVisibility(View.VISIBLE);
            viewHolder.itemRightLayout.setTag(position);
            viewHolder.itemRightLayout.setOnClickListener(this);

            String url_1 = product_1.getPicUrl();
            FrameLayout.LayoutParams params_1 = (FrameLayout.LayoutParams) viewHolder.mImgPic_1.getLayoutParams();
            params_1.height = mImageWidth;
            params_1.width = mImageWidth;
            viewHolder.mImgPic_1.setLayoutParams(params);
            ImageLoader.getInstance().displayImage(
                    url_1, viewHolder.mImgPic_1, options);

            viewHolder.mTagIcons_1.setVisibility(View.VISIBLE);
            // The distance block is always hidden in this grid.
            viewHolder.mDistance_1.setVisibility(View.GONE);
            viewHolder.mTagIcons_1.removeAllViews();

            int buy_num_1=product_1.getQuantity();
            if(buy_num_1>0){
                viewHolder.mTvBuyNum_1.setText(String.valueOf(buy_num_1));
                viewHolder.mTvBuyNum_1.setVisibility(View.VISIBLE);
                viewHolder.mIvReduce_1.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mTvBuyNum_1.setVisibility(View.GONE);
                viewHolder.mIvReduce_1.setVisibility(View.GONE);
            }

            if(product_1.isSoldOut()){//下架
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.sold_out_tag_small);
            }else if(product_1.isLimit()){//限购
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.limit_tag_small);
            }else if(product_1.isDiscount()){//特价
                viewHolder.mImgTag_1.setVisibility(View.VISIBLE);
                viewHolder.mImgTag_1.setImageResource(R.mipmap.special_tag_small);
            }else{
                viewHolder.mImgTag_1.setVisibility(View.GONE);
            }

            String title_1 = product_1.getName();
            viewHolder.mTextTitle_1.setText(title_1);
            if(product_1.getPrice()<0.01){
                viewHolder.mTextPrice_1.setText("免费");
            }else {
                String price_1 = df.format(product_1.getPrice());
                viewHolder.mTextPrice_1.setText(price_1);
            }
            viewHolder.mTextOriginalPrice_1.setText("");
            viewHolder.mTextOriginalPrice_1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

            String details_1 = product_1.getDescription();
            if (TextUtils.isEmpty(details_1) || TextUtils.equals(details_1, "null")) {
                details_1 = "";
            }
            viewHolder.mTextDetails_1.setText(details_1);

            viewHolder.mIvReduce_1.setOnClickListener(
                    new MySubItemReduceClickListener(viewHolder.mTvBuyNum_1,position));
            viewHolder.mIvPlus_1.setOnClickListener(
                    new MySubItemAppendClickListener(viewHolder.mIvReduce_1,
                            viewHolder.mTvBuyNum_1, position));


        } else {
            viewHolder.itemRightLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Builds the header HTML: "start-end (" plus a red-colored moment and ")". It returns an empty
     * string when there is no community store or its id is empty. The lead time aheadHours is
     * added to now. If the result falls on an available day and inside the delivery window, a
     * fixed minutes-range text is shown. Otherwise the time moves to the next working start, is
     * rounded up to a quarter hour, and is shown as today, tomorrow or MM-dd plus HH:mm.
     */
    private String getTopTime(){
        SupermarketInfo store = CommunityManager.getInstance(mContext).getSupermarketInfo();
        String time="";
        if(store!=null&&!TextUtils.isEmpty(store.getId())) {
            double aheadHours = store.getAheadHours();
            String availableDays = store.getAvailableDays();
            Calendar time_now = Calendar.getInstance();
            //配送时间
            String st = store.getStartTime();
            String et = store.getEndTime();
            // Start and end times are expected as "H:mm" text. Hours and minutes come from the
            // first two parts after splitting on the colon.
            String[] startTime = st.split(":");
            String[] endTime = et.split(":");
            int start_hour = Integer.parseInt(startTime[0]);
            int start_minute = Integer.parseInt(startTime[1]);
            int end_hour = Integer.parseInt(endTime[0]);
            int end_minute = Integer.parseInt(endTime[1]);

            // A negative lead time counts as zero.
            if(aheadHours<0){
                aheadHours=0;
            }
            // Splits the lead time into days, whole hours and minutes. For example, 26.5 gives 1
            // day, 2 hours (26.5 % 24 = 2.5, cut to 2) and 30 minutes.
            int day = (int) (aheadHours / 24);
            int hour = (int) (aheadHours % 24);
            int minute = (int) ((aheadHours - (int) aheadHours) * 60);
            if (day > 0) {
                time_now.add(Calendar.DATE, day);
            }
            if (hour > 0) {
                time_now.add(Calendar.HOUR_OF_DAY, hour);
            }
            if (minute > 0) {
                time_now.add(Calendar.MINUTE, minute);
            }

            int dayOfWeek = getTimeDayOfWeek(time_now);
            int time_nowHour = time_now.get(Calendar.HOUR_OF_DAY);
            int time_nowMinute = time_now.get(Calendar.MINUTE);


            // True when the window ends later on the same day than it starts, such as 09:00-21:00.
            // False when the end is at or before the start, meaning the window wraps past
            // midnight.
            boolean isOverZeroPoint = (end_hour > start_hour) || ((end_hour == start_hour) && (end_minute > start_minute));
            boolean isAfterStart = (time_nowHour > start_hour) || ((time_nowHour == start_hour) && (time_nowMinute >= start_minute));
            boolean isBeforeEnd;
            if (!isOverZeroPoint) {
                // For a wrapping window this first holds "at or after the end". The moment is then
                // inside the window when it is after the start or before the end. For example, in
                // 22:00-02:00, the moment 01:30 is not after the start and not at or after the
                // end, so it counts as inside.
                isBeforeEnd = (time_nowHour > end_hour) || ((time_nowHour == end_hour) && (time_nowMinute >= end_minute));
                isBeforeEnd = isAfterStart || !isBeforeEnd;
            } else {
                // For a same-day window the moment must be at or after the start and before the
                // end.
                isBeforeEnd = isAfterStart && ((time_nowHour < end_hour) || ((time_nowHour == end_hour) && (time_nowMinute < end_minute)));
            }


            String begin;
            // Available days are matched as digits in the text, using getTimeDayOfWeek numbering
            // where 0 is Monday and 6 is Sunday.
            if (availableDays.contains(String.valueOf(dayOfWeek)) && isBeforeEnd) {
                begin = "8-28分钟送达";
            } else {
                // Moves the time onto an available day at or after its start time before rounding.
                workdayCalculate(availableDays, time_now, start_hour, start_minute);
                boolean have = false;
                // Rounds the minute up to the next quarter hour: 0, 15, 30 or 45. For example,
                // 10:07 becomes 10:15, and 10:00 stays. At 10:50 nothing matches, so the branch
                // below gives 11:00.
                for (int i = 0; i < 4; i++) {
                    int r_minute = time_now.get(Calendar.MINUTE);
                    if (r_minute <= i * 15) {
                        have = true;
                        time_now.set(Calendar.MINUTE, 15 * i);
                        break;
                    }
                }
                if (!have) {
                    time_now.set(Calendar.MINUTE, 0);
                    time_now.add(Calendar.HOUR_OF_DAY, 1);
                }
                int after_hour = time_now.get(Calendar.HOUR_OF_DAY);
                int after_minute = time_now.get(Calendar.MINUTE);
                // For a same-day window, a rounded time at or after the end moves to the next
                // day's start and is checked again for an available day. For example, with a
                // window of 09:00-21:00, 21:15 becomes the next working day at 09:00.
                boolean r_isOverZeroPoint = (start_hour < end_hour) || ((start_hour == end_hour) && (start_minute < end_minute));
                boolean r_isAfterEnd = (after_hour > end_hour) || ((after_hour == end_hour) && (after_minute >= end_minute));
                if (r_isOverZeroPoint && r_isAfterEnd) {
                    time_now.add(Calendar.DAY_OF_MONTH, 1);
                    time_now.set(Calendar.HOUR_OF_DAY, start_hour);
                    time_now.set(Calendar.MINUTE, start_minute);
                    workdayCalculate(availableDays, time_now, start_hour, start_minute);
                }

                // Today and tomorrow are found by comparing MM-dd text with a fresh calendar for
                // now. Any other date is shown as its own MM-dd.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Calendar cl = Calendar.getInstance();
                String str_today = dateFormat.format(cl.getTime());
                String str_afterDay = dateFormat.format(time_now.getTime());
                if (TextUtils.equals(str_today, str_afterDay)) {
                    begin = "最快送达  " + "今天";
                } else {
                    cl.add(Calendar.DAY_OF_MONTH, 1);
                    String str_tomorrow = dateFormat.format(cl.getTime());
                    if (TextUtils.equals(str_tomorrow, str_afterDay)) {
                        begin = "最快送达  " + "明天";
                    } else {
                        begin = "最快送达  " + str_afterDay;
                    }
                }
                begin += timeFormat.format(time_now.getTime());
            }

            time = store.getStartTime() + "-" + store.getEndTime() + " (<font color=\"#E63020\">" + begin + "</font>)";
        }
        return time;
    }

    /**
     * Changes the given calendar in place. On an available day, a time before the start is moved
     * up to the start, and later times are kept. On any other day, it moves to the next day at the
     * start time and calls itself again; each call works out the weekday afresh, so it stops on
     * the first listed day.
     */
    private void workdayCalculate(String workdays, Calendar time, int start_hour, int start_minute) {
        int dayOfWeek = getTimeDayOfWeek(time);
        if (workdays.contains(String.valueOf(dayOfWeek))) {
            if (time.get(Calendar.HOUR_OF_DAY) < start_hour) {
                time.set(Calendar.HOUR_OF_DAY, start_hour);
                time.set(Calendar.MINUTE, start_minute);
            } else if (time.get(Calendar.HOUR_OF_DAY) == start_hour && time.get(Calendar.MINUTE) < start_minute) {
                time.set(Calendar.MINUTE, start_minute);
            }
        } else {
            time.add(Calendar.DAY_OF_MONTH, 1);
            time.set(Calendar.HOUR_OF_DAY, start_hour);
            time.set(Calendar.MINUTE, start_minute);
            if (workdays.contains(String.valueOf(dayOfWeek))) {
            } else {
                workdayCalculate(workdays, time, start_hour, start_minute);
            }
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to 0 for Monday through 6 for Sunday. Monday is 2 - 2 = 0,
     * Saturday is 7 - 2 = 5, and Sunday is 1 + 7 - 2 = 6.
     */
    private int getTimeDayOfWeek(Calendar time){
        int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY) {
            dayOfWeek += 7;
        }
        dayOfWeek -= 2;
        return dayOfWeek;
    }

    /**
     * Views of one grid row, cached in the row view's tag. The header views come first, then the
     * left cell (no suffix) and the right cell (suffix _1). The two layouts at the end take the
     * tap that opens details.
     */
    public static class ViewHolder {
        public View mTopLayout;
        public TextView mTopTime;

        public TextView mTextTitle;
        public TextView mTextPrice;
        public TextView mTextOriginalPrice;
        public TextView mTextDetails;
        public LinearLayout mTagIcons;
        public MyImageView mImgPic;
        public ImageView mImgTag;
        public ImageView mIvReduce;
        public ImageView mIvPlus;
        public TextView mTvBuyNum;

        public TextView mTextTitle_1;
        public TextView mTextPrice_1;
        public TextView mTextOriginalPrice_1;
        public TextView mTextDetails_1;
        public TextView mDistanceTxt_1;
        public LinearLayout mTagIcons_1;
        public MyImageView mImgPic_1;
        public ImageView mImgTag_1;
        public LinearLayout mDistance_1;
        public ImageView mIvReduce_1;
        public ImageView mIvPlus_1;
        public TextView mTvBuyNum_1;

        public View itemLeftLayout;
        public View itemRightLayout;


    }

    /**
     * Flies a ball from the tapped count toward the cart area in MainActivity. It ends at x =
     * mImageWidth and 40dp above the screen bottom, because the deltas subtract the start
     * location. mContext must be an Activity, since it is cast to make the overlay layer.
     */
    private void setAnim(final View v, int[] startLocation) {
        ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout((Activity) mContext);
        anim_mask_layout.addView(v);//把动画小球添加到动画层
        final View animView = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v,
                startLocation);

//        左右位置
        int endX = mImageWidth - startLocation[0];
//        上下位置
        int endY = displayHeight-DisplayUtil.dip2px(mContext,40)-startLocation[1];

        TranslateAnimation translateAnimationX = new TranslateAnimation(0,
                endX, 0, 0);
        // X moves evenly while Y speeds up, which together draws a falling curve.
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,
                endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationY.setFillAfter(true);

        // The ball shrinks from 1.5 times to normal size as it falls.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setFillAfter(true);

        // Passing false lets each child keep its own interpolator. The 600 ms duration set on the
        // group applies to all three animations.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.addAnimation(scaleAnimation);
        set.setDuration(600);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                    v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                    // Hides the ball and updates the host's cart count after it lands. This is
                    // only done for the two host activities known here.
                    v.setVisibility(View.GONE);
                    if(mContext instanceof MainActivity) {
                        ((MainActivity) mContext).refreshCartGoodsCount();
                    }else if(mContext instanceof SearchHotHistoryActivity){
                        ((SearchHotHistoryActivity)mContext).refreshCartGoodsCount();
                    }

            }
        });
        animView.startAnimation(set);
    }

    /**
     * Same flight as setAnim but for the search screen. It ends at x = 2 * mImageWidth - 60dp and
     * 60dp above the screen bottom.
     */
    private void setSearchAnim(final View v, int[] startLocation) {
        ViewGroup anim_mask_layout = MyAnimationUtils.createAnimLayout((Activity) mContext);
        anim_mask_layout.addView(v);//把动画小球添加到动画层
        final View animView = MyAnimationUtils.addViewToAnimLayout(anim_mask_layout, v,
                startLocation);

//        左右位置
        int endX = 2*mImageWidth-DisplayUtil.dip2px(mContext,60) - startLocation[0];
//        上下位置
        int endY = displayHeight-DisplayUtil.dip2px(mContext,60)-startLocation[1];


        TranslateAnimation translateAnimationX = new TranslateAnimation(0,
                endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,
                endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationY.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setFillAfter(true);

        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.addAnimation(scaleAnimation);
        set.setDuration(600);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                if(mContext instanceof MainActivity) {
                    ((MainActivity) mContext).refreshCartGoodsCount();
                }else if(mContext instanceof SearchHotHistoryActivity){
                    ((SearchHotHistoryActivity)mContext).refreshCartGoodsCount();
                }

            }
        });
        animView.startAnimation(set);
    }

    /**
     * Lowers the cart quantity of the price at the captured flat index by one step.
     */
    private class MySubItemReduceClickListener implements OnClickListener{

        private int position;
        private TextView tvItemNum;

        public MySubItemReduceClickListener( TextView tvItemNum,int position){
            this.position=position;
            this.tvItemNum=tvItemNum;
        }

        @Override
        public void onClick(View v) {
            Price good = service.getPrices().get(position);
            int num = good.getQuantity();
            // A zero quantity cannot go lower, so nothing changes.
            if (num==0){
                return;
            }else{
                int minNum=0;
                // A minimum that is not a number is treated as 1.
                try {
                     minNum = Integer.parseInt(good.getMinBuyNum());
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                    minNum=1;
                }
                // When a minimum above 1 is set, going below it empties the item. For example,
                // with a minimum of 3, a quantity of 3 drops to 0 while 4 drops to 3.
                if((minNum>1)&&(num==minNum)){
                    num=0;
                }else{
                    num-=1;
                }
                // The in-memory price is changed first so that later binds in getView show the new
                // count. Then it is pushed to CartManager under this service's id.
                good.setQuantity(num);
                CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), good);
                tvItemNum.setText(String.valueOf(num));
//                    为0时隐藏按钮
                if (num == 0) {
                    // At zero the minus button and count become INVISIBLE. getView uses GONE for
                    // the same state when it next binds the cell.
                    v.setVisibility(View.INVISIBLE);
                    tvItemNum.setVisibility(View.INVISIBLE);
                }
                if(mContext instanceof MainActivity) {
                    ((MainActivity) mContext).refreshCartGoodsCount();
                }else if(mContext instanceof SearchHotHistoryActivity){
                    ((SearchHotHistoryActivity)mContext).refreshCartGoodsCount();
                }
            }
        }

    }

    /**
     * Raises the cart quantity of the price at the captured flat index, checks limits, and starts
     * the fly-to-cart animation.
     */
    private class MySubItemAppendClickListener implements OnClickListener{
        private int position;
        private TextView tvNum;
        private ImageView ivReduce;

        public MySubItemAppendClickListener(ImageView iv1, TextView tvNum, int position){
            this.tvNum= tvNum;
            this.ivReduce=iv1;
            this.position=position;
        }

        @Override
        public void onClick(View v) {
            // Adding needs a signed-in user. Otherwise the login screen opens and nothing changes.
            if(!checkIsLogin()){
                return;
            }
            Price good = service.getPrices().get(position);
            int num = good.getQuantity();
            int minNum=0;
            try{
                minNum = Integer.parseInt(good.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                minNum=1;
            }
            // The first add jumps straight to the minimum purchase. A minimum of 3 gives 3, and a
            // minimum of 0 or 1 gives 1. Every later add adds one.
            if(num==0&&num<minNum) {
                num = minNum;
            }else{
                num+=1;
            }
            // Checks run before anything is stored, so a rejected add leaves the quantity and
            // count unchanged. A limit of 0 means no purchase limit.
            if ((good.getLimitNum()!=0) && (num>good.getLimitNum())){
                    MyToast.showToast(mContext, String.format("此商品仅限购%d件，看看其他商品吧~",
                                    good.getLimitNum()));
                    return;
            }else if(good.getStockNum()==0){
                MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
                return;
            }else if(num>good.getStockNum()) {
                MyToast.showToast(mContext, "库存只有这么多了~");
                return;
            }
            // Only a successful add reaches here. It updates the count, the shared Price and
            // CartManager, then shows the count and minus button.
            tvNum.setText(String.valueOf(num));
            good.setQuantity(num);
            CartManager.getInstance(mContext).refreshServicePriceCount(service.getId(), good);
            tvNum.setVisibility(View.VISIBLE);
            ivReduce.setVisibility(View.VISIBLE);

            MyAnimationUtils.startScaleAnimation(tvNum);

//            创建球形ImageView
            int[] startLocation=new int[2];
            // The ball starts where the count text sits in the window.
            tvNum.getLocationInWindow(startLocation);
            ImageView iv_ball = new ImageView(mContext);
            iv_ball.setImageResource(R.mipmap.unread_count_bg);
            iv_ball.setTag(position);
            // The ball only flies inside the two known host activities. Any other context gets no
            // animation.
            if (mContext instanceof MainActivity) {
                setAnim(iv_ball, startLocation);
            }else if(mContext instanceof SearchHotHistoryActivity){
                setSearchAnim(iv_ball, startLocation);
            }
        }

    }

    /**
     * Returns whether a user is signed in. When none is, it opens the login screen and returns
     * false.
     */
    public boolean checkIsLogin() {
        if (UserManager.getInstance(mContext).getUser() == null) {
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored, and each accepted tap is recorded through CrashHandler
        // before it is handled.
        if (Util.isFastDoubleClick()) {
            return;
        }
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.item_supermarket_left_layout:
            case R.id.item_supermarket_right_layout:
                // The tag is the flat price index set in getView. It is checked against the
                // current list size before the details screen opens with that price's id.
                int position = (Integer) v.getTag();
                if (position >= 0 && position < service.getPrices().size()) {
                    Intent intent = new Intent(mContext,
                            SupermarketDetailsActivity.class);
                    intent.putExtra("id", service.getPrices().get(position).getId());
                    mContext.startActivity(intent);
                }
                break;
            default:
        }

    }

}
