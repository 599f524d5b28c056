/*
 * Binds a list of ServiceH5 entries to rows with a square picture and a title, and opens the
 * tapped entry's H5 page in BannerWebviewActivity. getView reuses rows through ViewHolder, sizes
 * the picture to about half the screen width and asks ImageLoader for it on every bind. The row
 * layout's tag carries the position, which onClick reads back to find the item and pass its URL to
 * openServiceDetailsActivity.
 */
package com.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.BannerWebviewActivity;
import com.android.application.CrashHandler;
import com.android.bean.ServiceH5;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MoreServiceH5Adapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<ServiceH5> list;
    private Context mContext;
    private int mImageWidth;
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions options;

    public MoreServiceH5Adapter(Context context, ArrayList<ServiceH5> arrayList) {
        this.mContext = context;
        this.list = arrayList;
        // Half the screen width minus 6 dp; on a 1080 px screen where 6 dp is 18 px this is 540 -
        // 18 = 522 px.
        this.mImageWidth = Util.getScreenWidth(context) / 2 - DisplayUtil.dip2px(mContext, 6);
        this.mLayoutInflater = LayoutInflater.from(context);
        // Same placeholders, caching and scaling as MoreServiceAdapter but with no rounded
        // displayer, so the corners stay square.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ServiceH5 getItem(int i) {
        // Null only when the list is null; an out-of-range position still throws.
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // New rows are inflated once and their views are kept in the holder stored in the row's
        // tag.
        if (view == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.layout_item_more_service_h5, null);
            holder.itemLayout = view.findViewById(R.id.item_more_service_h5_layout);
            holder.mTextTitle = (TextView) view.findViewById(R.id.item_more_service_h5_text_title);
            holder.mImgPic = (MyImageView) view.findViewById(R.id.item_more_service_h5_img_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ServiceH5 mItem = list.get(i);
        // Set on every bind because a recycled row may have shown another position.
        holder.itemLayout.setTag(i);
        holder.itemLayout.setOnClickListener(this);

        //图片
        String img_url = mItem.getImgUrl();
        // The cast requires the picture's parent in the row layout to be a LinearLayout; any other
        // parent type throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mImgPic.getLayoutParams();
        layoutParams.height = mImageWidth;
        layoutParams.width = mImageWidth;
        holder.mImgPic.setLayoutParams(layoutParams);
        // Requested on every bind with no tag check; the memory and disk caches in options serve
        // repeated URLs.
        ImageLoader.getInstance().displayImage(img_url, holder.mImgPic, options);

        //标题
        String title = mItem.getTitle();
        holder.mTextTitle.setText(title);

        return view;
    }

    public static class ViewHolder {
        public View itemLayout;
        public TextView mTextTitle;
        public MyImageView mImgPic;
    }

    /**
     * 处理item点击事件
     */
    @Override
    public void onClick(View view) {
        // Drops taps that come too quickly after the previous one.
        if (Util.isFastDoubleClick()) {//防止快速点击
            return;
        }
        CrashHandler.addTouchAction(mContext, getClass().getSimpleName(), view.getId());
        switch (view.getId()) {
            case R.id.item_more_service_h5_layout:
                int index = (Integer) view.getTag();
                // Guards against a position that no longer exists in a list changed after binding.
                if (index < 0 || index >= list.size()) return;
                ServiceH5 bean = list.get(index);
                openServiceDetailsActivity(bean.getH5url());
                break;

            default:
                break;
        }

    }

    /**
     * Opens the web view for every item, passing the URL under the "url" extra.
     */
    private void openServiceDetailsActivity(String h5url) {
        Intent i = new Intent(mContext, BannerWebviewActivity.class);
        i.putExtra("url", h5url);
        mContext.startActivity(i);
    }
}
