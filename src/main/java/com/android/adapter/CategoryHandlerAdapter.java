/*
 * Shows a list of Category entries as icon-and-name rows. Each icon loads through the shared
 * ImageLoader, with a default image while loading, for an empty URL or on failure, and is cached
 * in memory and on disk. getView inflates a row once, keeps its two views in a ViewHolder tag and
 * rebinds both on reuse.
 */
package com.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bean.Category;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 商品分类适配器
 */
public class CategoryHandlerAdapter extends BaseAdapter {

	private ArrayList<Category> 	categorys;			//分类列表数据
	private Context 				context;
	private DisplayImageOptions 	options; 			//图片处理信息
	
	/**
	 * 构造
	 * @param context 上下文
	 * @param items	分类数据列表
	 */
	public CategoryHandlerAdapter(Context context, ArrayList<Category> items) {
		this.categorys = items;
		this.context = context;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.img_pic_default)
		.showImageForEmptyUri(R.mipmap.img_pic_default)
		.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
		.cacheOnDisk(true).build();
	}

	/**
	 * 获取分类数据量
	 */
	@Override
	public int getCount() {
		// A null list counts as empty.
		return categorys == null ? 0 : categorys.size();
	}

	/**
	 * 获取对应分类
	 */
	@Override
	public Object getItem(int arg0) {
		// An out-of-range position throws from the list.
		return categorys == null ? null : categorys.get(arg0);
	}

	/**
	 * 以位置作为id
	 */
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * 获取对应分类显示视图
	 */
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		CategoryHandlerAdapter.ViewHolder holder = null;
		View view = arg1;
		if (view == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the XML root's layout params are not applied.
			view = View.inflate(context, R.layout.layout_item_category_handler,	null);
			holder.iv = (MyImageView) view.findViewById(R.id.item_category_handler_img_icon);
			holder.tv = (TextView) view.findViewById(R.id.item_category_handler_text_name);
			view.setTag(holder);
		} else {
			holder = (CategoryHandlerAdapter.ViewHolder) view.getTag();
		}
		// The list is read directly here, so it must be non-null whenever getCount is above zero.
		Category item = categorys.get(arg0);
		// The image comes from getIconUrl2, and the name is set on every bind, so a recycled row
		// never keeps old content.
		ImageLoader.getInstance().displayImage(item.getIconUrl2(), holder.iv, options);
		holder.tv.setText(item.getName());

		return view;
	}

	/**分类信息*/
	private class ViewHolder {
		MyImageView iv;
		TextView tv;
	}

}
