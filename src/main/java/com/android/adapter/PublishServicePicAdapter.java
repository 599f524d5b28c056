package com.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.control.tool.DisplayUtil;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PublishServicePicAdapter extends BaseAdapter {
    private List<String> urls;
    private Context mContext;
    private int padding;
    private DisplayImageOptions options;

    public PublishServicePicAdapter(Context context, List<String> urls) {
        this.urls = urls;
        mContext = context;
        // A 10dp inset on every side, converted to pixels once and applied to each newly created
        // view.
        padding = DisplayUtil.dip2px(context, 10);
        // considerExifParams makes ImageLoader honour the EXIF orientation, so photos taken on the
        // device show upright.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getCount() {
        return urls == null ? 0 : urls.size();
    }

    @Override
    public Object getItem(int pos) {
        return urls == null ? null : urls.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup arg2) {
        if (convertView == null) {
            // The padding is set only on creation, since recycled views already carry it.
            convertView = new MyImageView(mContext);
            convertView.setPadding(padding, padding, padding, padding);
        }
        String url = urls.get(pos);
        if (!TextUtils.isEmpty(url)) {
            // The "http" prefix test also matches "https" URLs.
            if (url.startsWith("http")) {
                ImageLoader.getInstance().displayImage(url, (MyImageView) convertView, options);
            } else {
                // Local files are loaded through ImageLoader as file:// URIs; an unreadable path
                // shows the failure image.
                ImageLoader.getInstance().displayImage("file://" + url, (MyImageView) convertView, options);
            }
        }
        return convertView;
    }
}
