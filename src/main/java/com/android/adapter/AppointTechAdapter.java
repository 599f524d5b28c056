/*
 * Binds a list of technicians to reusable list rows, each with a circular avatar, seniority badge,
 * earliest bookable time, comment summary, star rating and distance. getView inflates a row only
 * when no recycled view is offered and caches its child views in a holder stored as the view's
 * tag. It then rebinds every field on each call. Avatar taps go to the listener given to the
 * constructor, which can read the row position from the avatar's tag.
 */
package com.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.bean.Technician;
import com.android.daojia.R;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AppointTechAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getItem treat null as an empty list, but getView indexes it
     * directly and needs a valid position.
     */
    private ArrayList<Technician> list;

    private Context mContext;

    private DisplayImageOptions options;

    private View.OnClickListener mOnClickListener;

    public AppointTechAdapter(Context mContext, ArrayList<Technician> list, View.OnClickListener mOnClickListener) {
        this.mContext = mContext;
        this.list = list;
        this.mOnClickListener = mOnClickListener;
        // Avatars show the same placeholder while loading, for an empty address and on failure,
        // and are drawn as circles; they skip the memory cache and rely on the disk cache.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_head_comment)
                .showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_appoint_technician, null);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.item_appoint_technician_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.item_appoint_technician_tv_name);
            holder.tv_category = (TextView) convertView.findViewById(R.id.item_appoint_technician_tv_category);
            holder.tv_level = (TextView) convertView.findViewById(R.id.item_appoint_technician_tv_level);
            holder.tv_on_sale = (TextView) convertView.findViewById(R.id.item_appoint_technician_tv_on_sale);
            holder.ratingbar = (RatingBar) convertView.findViewById(R.id.item_appoint_technician_ratingbar);
            holder.tv_order_num = (TextView) convertView.findViewById(R.id.item_appoint_technician_text_order_num);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.item_appoint_technician_text_desc);
            //技师预约最快时间
            holder.tv_jjky = (TextView) convertView.findViewById(R.id.item_appoint_tech_ahead_hours_textview_1);
            holder.tv_btn = (TextView) convertView.findViewById(R.id.item_appoint_tech_tv_ahead_hours);//时间
            holder.atLayout = convertView.findViewById(R.id.item_appoint_tech_ahead_hours_layout);

            holder.tv_shop_name = (TextView) convertView.findViewById(R.id.item_appoint_technician_text_shop);
            holder.tv_distance = (TextView) convertView.findViewById(R.id.item_appoint_technician_text_distance);

            holder.tagsLayout= (LinearLayout) convertView.findViewById(R.id.item_appoint_technician_tags_layout);
            holder.tv_tags_rz= (TextView) convertView.findViewById(R.id.item_appoint_tech_tv_tags_rz);
            holder.tv_tags_pvs= (TextView) convertView.findViewById(R.id.item_appoint_tech_tv_tags_pvs);
            holder.tv_tags_other= (TextView) convertView.findViewById(R.id.item_appoint_tech_tv_tags_other_z);

            //给控件绑定监听事件
            if (mOnClickListener != null) {
                // The listener is attached only when a row is inflated; recycled rows keep it, and
                // the position tag set on each bind tells it which row was tapped.
                holder.iv_icon.setOnClickListener(mOnClickListener);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Technician item = list.get(position);
        ImageLoader.getInstance().displayImage(item.getHeadPhoto(), holder.iv_icon, options);
        // Reset on every bind because a recycled avatar would otherwise report the position of the
        // row it first showed.
        holder.iv_icon.setTag(position);
        holder.tv_name.setText(item.getName());
        holder.tv_category.setText(item.getTags());
        String worklength = item.getWorkLength();
        // Every branch sets visibility explicitly, so a recycled row never keeps a previous
        // technician's badge; any value other than "new" or "old", including null, hides the
        // badge.
        if (TextUtils.equals("new", worklength)) {
            holder.tv_level.setVisibility(View.VISIBLE);
            holder.tv_level.setText("新人");
            holder.tv_level.setTextColor(0xFFFFFFFF);
            holder.tv_level.setBackgroundResource(R.mipmap.img_tech_list_level_new);
        } else if (TextUtils.equals("old", worklength)) {
            holder.tv_level.setVisibility(View.VISIBLE);
            holder.tv_level.setText("资深");
            holder.tv_level.setTextColor(0xFF82673A);
            holder.tv_level.setBackgroundResource(R.mipmap.img_tech_list_level_old);
        } else {
            holder.tv_level.setVisibility(View.GONE);
        }
        String tag1 = item.getTag1();
        if (TextUtils.isEmpty(tag1)){
            holder.tv_on_sale.setVisibility(View.GONE);
        }else {
            holder.tv_on_sale.setVisibility(View.VISIBLE);
            holder.tv_on_sale.setText(tag1);
        }
        //获取最快可预约时间
        String fastestDay = item.getFastestDay();
        // A non-empty value other than the literal "null" shows the block. Text containing 月 gets
        // the first border, background and a grey text colour; anything else gets the second
        // style.
        if (!TextUtils.isEmpty(fastestDay)&&!"null".equals(fastestDay)){
            holder.atLayout.setVisibility(View.VISIBLE);
            holder.tv_btn.setText(fastestDay);
            if(fastestDay.contains("月")){
                holder.atLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
                holder.tv_jjky.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
                holder.tv_btn.setTextColor(0xFFC1C1C1);
            }else{
                holder.atLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
                holder.tv_jjky.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
                holder.tv_btn.setTextColor(ContextCompat.getColor(mContext,R.color.text_5));
            }
        }else{
            // INVISIBLE rather than GONE keeps the block's space, so rows with and without a time
            // line up the same way.
            holder.atLayout.setVisibility(View.INVISIBLE);
        }
        // The rate is truncated to a whole percent, so 0.987 becomes 98. A rate below 0.01 gives
        // 0, and the rate part is then left out.
        int level = (int) (item.getPositiveCommentRate() * 100);
        int num = item.getCommentNum();
        String levelStr = "";
        String numStr = "";
        if (level != 0) {
            levelStr = String.format(Locale.CHINA, "好评%d%%", level);
        }
        if (num > 0) {
            numStr = String.format(Locale.CHINA, "评论%d条  ", num);
        }
        // With 12 comments and a rate of 0.95, the text is the count part, two spaces, then the 95
        // percent part. With neither, the view is set to an empty string so recycled text is
        // cleared.
        holder.tv_order_num.setText(String.format("%s%s", numStr, levelStr));//装载好评率
        // Five stars is the fallback when the level is null or not a number; the caught exceptions
        // leave this default in place.
        float level2 = 5f;
        try {
            level2 = Float.parseFloat(item.getLevel());//装载技师星级
        } catch (NumberFormatException | NullPointerException e) {
        }

        holder.ratingbar.setRating(level2);
        holder.tv_desc.setText(item.getDescription());
        holder.tv_shop_name.setText(item.getServiceTitle());
        String distance=item.getDistanceView();

        // The distance string is shown as given with a km suffix; an empty value or the literal
        // "null" hides the view.
        if (!TextUtils.isEmpty(distance)&&!"null".equals(distance)){
            holder.tv_distance.setVisibility(View.VISIBLE);
            holder.tv_distance.setText(String.format("%skm",distance));
        }else{
            holder.tv_distance.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView tv_name, tv_category, tv_level, tv_on_sale, tv_order_num, tv_desc,tv_shop_name, tv_distance,tv_btn,tv_jjky;
        private ImageView iv_icon;
        private RatingBar ratingbar;
        private View atLayout;
        private LinearLayout tagsLayout;
        private TextView tv_tags_rz,tv_tags_pvs,tv_tags_other;
    }

    /**
     * 格式化距离
     */
    private String getDistance(double techDistance) {
        String distance;
        if (techDistance < 1000) {
            distance = String.format(Locale.CHINA, "%dm", (int) techDistance);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("###0.0#");
            distance = String.format("%skm", decimalFormat.format(techDistance / 1000));
        }
        return distance;
    }
}
