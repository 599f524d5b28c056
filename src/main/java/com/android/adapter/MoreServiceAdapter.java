/*
 * Binds a list of Service1 entries to square-picture rows and opens the matching service page when
 * a row is tapped. getView reuses row views through ViewHolder and sizes the picture and the
 * out-of-range shade to half the screen width. It then fills the category, title, score, order
 * count and rating text. Picture loads are not started inline: getView posts a message carrying
 * the image view and URL to MyHandler, whose ImageLoader listener records the finished URL in the
 * view's tag so later binds can skip reloading. Taps carry the row position in the layout's tag,
 * and onClick reads it back to open either a web page or the native details screen.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.application.CrashHandler;
import com.android.application.DaowayApplication;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MoreServiceAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Backing data, held by the reference passed to the constructor; a null list gives a count of
     * zero, but getView and onClick index it directly.
     */
    private ArrayList<Service1> list;
    private Context mContext;

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructs the adapter.
     */
    private MyHandler mHandler;
    private DisplayImageOptions options;
    /**
     * Side of the square picture and shade in pixels, fixed once at construction.
     */
    private int mImageWH;

    public MoreServiceAdapter(Context context, ArrayList<Service1> arrayList) {
        this.mContext = context;
        this.list = arrayList;
        // Half of the screen width less 12 dp; e.g. on a 1080 px wide screen where 12 dp is 36 px,
        // (1080 - 36) / 2 = 522 px.
        this.mImageWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(mContext, 12)) / 2;
        // Shared by every row: one placeholder for loading, empty URL and failure, memory and disk
        // caching, exact scaling, and corners rounded by 3 dp.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3)))
                .build();
        mHandler = new MyHandler();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Service1 getItem(int i) {
        // Returns null only when the list is null; an out-of-range position still throws from
        // ArrayList.get.
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once, then stored in the row's
        // tag; recycled rows reuse that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.layout_item_more_service, null);
            holder.itemLayout = view.findViewById(R.id.item_more_service_layout);
            holder.mTextTitle = (TextView) view.findViewById(R.id.item_more_service_text_title);
            holder.mTextGrade = (TextView) view.findViewById(R.id.item_more_service_text_grade);
            holder.mTextOrderNum = (TextView) view.findViewById(R.id.item_more_service_text_order_num);
            holder.mTextCommentRate = (TextView) view.findViewById(R.id.item_more_service_text_comment_rate);
            holder.mTvCategoryName = (TextView) view.findViewById(R.id.item_more_service_tv_category_name);
            holder.mImgPic = (MyImageView) view.findViewById(R.id.item_more_service_img_img);
            holder.mBtnShade = view.findViewById(R.id.item_more_service_btn_shade);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Service1 mItem = list.get(i);
        // Tag and listener are set on every bind because a recycled row may have shown another
        // position; onClick reads this index back.
        holder.itemLayout.setTag(i);
        holder.itemLayout.setOnClickListener(this);

        // Items outside the distance scope get a visible shade sized to the same square as the
        // picture so that it covers it.
        if (mItem.isInDistanceScope()) {
            holder.mBtnShade.setVisibility(View.GONE);
        } else {
            holder.mBtnShade.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = holder.mBtnShade.getLayoutParams();
            layoutParams.height = mImageWH;
            layoutParams.width = mImageWH;
            holder.mBtnShade.setLayoutParams(layoutParams);
        }

        //图片
        String img_url = mItem.getImgUrl();
        ViewGroup.LayoutParams layoutParams = holder.mImgPic.getLayoutParams();
        layoutParams.height = mImageWH;
        layoutParams.width = mImageWH;
        holder.mImgPic.setLayoutParams(layoutParams);
        // The image view's tag holds the URL last loaded into it (or "" while a load is pending or
        // after a failure or cancel), so a recycled row that already shows this URL skips reloading.
        if (!TextUtils.equals((String) holder.mImgPic.getTag(), img_url)) {
            // Cleared before posting so the tag never claims a URL while its load is pending; a
            // fresh view's tag is null, so on a new row a null URL matches it and no load is
            // posted.
            holder.mImgPic.setTag("");
            // The view and URL travel in a Message, so the load starts when MyHandler handles it,
            // after getView has returned.
            Message msg = new Message();
            msg.obj = holder.mImgPic;
            Bundle data = new Bundle();
            data.putString("url", img_url);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
        //分类
        String categoryName = mItem.getCategoryName();
        // The literal string "null" is treated like a missing name and hides the label.
        if (!TextUtils.isEmpty(categoryName) && !"null".equals(categoryName)) {
            holder.mTvCategoryName.setVisibility(View.VISIBLE);
            holder.mTvCategoryName.setText(categoryName);
            // Stays -1 when the id is null or not an integer, which setViewLineColor sends to its
            // default background.
            int categoryId = -1;
            try {
                categoryId = Integer.parseInt(mItem.getCategoryId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            setViewLineColor(holder.mTvCategoryName, categoryId);
        } else {
            holder.mTvCategoryName.setVisibility(View.GONE);
        }

        //标题
        String title = mItem.getTitle();
        holder.mTextTitle.setText(title);

        //评分
        String servicescore = mItem.getServiceScore();
        //设置字体
        if (!TextUtils.isEmpty(servicescore)) {
            // Decimal scores get an 11 dp size from the last dot to the end; for "4.85" start is
            // 1, so ".85" is resized and "4" keeps the view's size.
            if (servicescore.contains(".")) {//小数
                SpannableString spannableString = new SpannableString(String.valueOf(servicescore));
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(DisplayUtil.dip2px(mContext, 11));
                int start = servicescore.lastIndexOf(".");
                spannableString.setSpan(span, start, servicescore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mTextGrade.setText(spannableString, TextView.BufferType.SPANNABLE);
            } else {//整数
                holder.mTextGrade.setText(servicescore);
            }
        } else {
            // Cleared explicitly so a recycled row does not keep the previous item's score.
            holder.mTextGrade.setText("");
        }

        //接单量
        int orderCount = mItem.getOrderTakingCount();
        //好评率
        String comment = mItem.getPositiveCommentRate();

        String commentStr;
        // Empty, "--" and the literal "null" all fall back to the no-rating text; any other value
        // is shown after the prefix, e.g. "98%" becomes "好评98%".
        if (!TextUtils.isEmpty(comment) && !"--".equals(comment) && !"null".equals(comment)) {
            commentStr = String.format("好评%s", comment);
        } else {
            commentStr = "暂无评价";
        }
        holder.mTextCommentRate.setText(commentStr);

        // A count of 12 gives "已接12单"; String.format formats the number with the default locale.
        holder.mTextOrderNum.setText(String.format("已接%d单", orderCount));

        return view;
    }

    /**
     * Picks one of five category backgrounds by exact id match; several ids share a drawable, and
     * any id not listed, including -1 from a failed parse, gets shape1.
     */
    private void setViewLineColor(View view, int categoryId) {
        if (categoryId == 20) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
        } else if (categoryId == 22) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape2);
        } else if (categoryId == 21 || categoryId == 23) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape3);
        } else if (categoryId == 200) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
        } else if (categoryId == 300) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
        } else if (categoryId == 34 || categoryId == 35 || categoryId == 36) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape3);
        } else if (categoryId == 60 || categoryId == 25) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape5);
        } else if (categoryId == 26) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape3);
        } else if (categoryId == 110) {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape4);
        } else {
            view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
        }
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById; getView stores it as the
     * row view's tag.
     */
    public static class ViewHolder {
        public View itemLayout;
        public TextView mTextTitle;
        public TextView mTextGrade;
        public TextView mTextOrderNum;
        public TextView mTextCommentRate;
        public TextView mTvCategoryName;
        public MyImageView mImgPic;
        public View mBtnShade;
    }

    /**
     * Starts the ImageLoader request for the view and URL carried by each message that getView
     * posts.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            MyImageView imageView = (MyImageView) msg.obj;
            // The listener keeps the view's tag in step with the load so the URL comparison in
            // getView stays valid.
            ImageLoader.getInstance().displayImage(data.getString("url"), imageView, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            // Failure resets the tag so the next bind of this row requests the
                            // image again.
                            if (view != null) view.setTag("");
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Only a completed load records its URL, which lets later binds of the
                            // same URL skip the request.
                            if (view != null) view.setTag(s);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            // A cancelled load also resets the tag, so the image is requested
                            // again on the next bind.
                            if (view != null) view.setTag("");
                        }
                    });
        }
    }

    /**
     * Returns the pixel width of the tight bounding box of str drawn with tv's paint; this box can
     * be narrower than the advance width that measureText reports.
     */
    private int getStringWidth(String str, TextView tv) {
        Rect bounds = new Rect(); //string rectangle bounding box
        TextPaint paint; //paint object used to measure text size

        paint = tv.getPaint();

        // Measure the width of text to display.
        paint.getTextBounds(str, 0, str.length(), bounds);

        // Return text to display width.
        return bounds.width(); //returns width of a string in pixels
    }

    /**
     * 处理item点击事件
     */
    @Override
    public void onClick(View view) {
        // Ignores taps that Util.isFastDoubleClick reports as following too closely after the last
        // one.
        if (Util.isFastDoubleClick()) {//防止快速点击
            return;
        }
        // Records the tap, with this adapter's class name and the view id, through CrashHandler
        // before acting on it.
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
        switch (view.getId()) {
            case R.id.item_more_service_layout:
                int index = (Integer) view.getTag();
                // The list may have changed since the row was bound, so a stale index is dropped
                // instead of throwing.
                if (index < 0 || index >= list.size()) return;
                Service1 bean = list.get(index);
                openServiceDetailsActivity(bean);
                break;

            default:
                break;
        }

    }

    private void openServiceDetailsActivity(Service1 bean) {
        // Set before either branch, so the web and native paths record the same click source.
        DaowayApplication.setOrderClickAction("topprovider");
        // An h5enable of 1 opens the web view with the item's H5 URL; any other value opens the
        // native details screen by service id, with SHOP_HOME as the entry path.
        if (bean.getH5enable() == 1) {//是否使用h5页面
            Intent i = new Intent(mContext, BannerWebviewActivity.class);
            i.putExtra("url", bean.getH5url());
            mContext.startActivity(i);
        } else {
            Intent i = new Intent();
            i.setClass(mContext, ServiceDetailsActivity.class);
            i.putExtra("service_id", bean.getId());
            i.putExtra("shopFromPath", ShopPathFrom.SHOP_HOME);
            mContext.startActivity(i);
        }
    }
}
