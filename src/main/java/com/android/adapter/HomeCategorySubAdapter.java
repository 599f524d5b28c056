/*
 * Backs a grid of category tags, each cell showing a tag image and a name. The cell layout is the
 * same one the category grid uses, but the icon is smaller: a square of (screen width minus 15dp)
 * / 15 px, stretched with FIT_XY. Each getView call inflates a new cell and loads the image from
 * getTagImgUrl.
 */
package com.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bean.CategoryTags;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页品类标签列表adapter
 */
public class HomeCategorySubAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CategoryTags.TagsEntity> categorys;
	private DisplayImageOptions options;
	private int ivWH;

	public HomeCategorySubAdapter(Context context, ArrayList<CategoryTags.TagsEntity> categorys) {
		this.context = context;
		this.categorys = categorys;
		// No loading placeholder is set; the default picture shows only for an empty URI or on
		// failure.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		int screen = Util.getScreenWidth(context);
		// For example, a 1080 px screen where dip2px gives 45 yields 1035 / 15 = 69 px.
		ivWH = (screen - DisplayUtil.dip2px(context, 3 * 5)) / 15;
	}

	@Override
	public int getCount() {
		return categorys != null ? categorys.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return categorys == null ? null : categorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new cell is inflated for each position and no previous
		// content can remain.
		View categoryView = View.inflate(context,
				R.layout.home_category_fragment, null);
		ImageView ivIcon = (ImageView)categoryView
				.findViewById(R.id.home_category_gv_iv);
		TextView tvName = (TextView)categoryView
				.findViewById(R.id.home_category_gv_tv);
		ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
		params.width = ivWH;
		params.height = ivWH;
		ivIcon.setLayoutParams(params);
		// FIT_XY stretches the tag image to fill the square, without keeping its aspect ratio.
		ivIcon.setScaleType(ImageView.ScaleType.FIT_XY);

		CategoryTags.TagsEntity category = categorys.get(position);

		tvName.setText(category.getName());

		String iconUrl2 = category.getTagImgUrl();
		ImageLoader.getInstance().displayImage(iconUrl2, ivIcon,options);
		return categoryView;
	}

}
