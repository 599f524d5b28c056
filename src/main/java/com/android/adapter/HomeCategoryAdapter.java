/*
 * Backs the home category grid but shows at most the first ten categories. Each cell is inflated
 * anew, its icon sized to a square of (screen width minus 15dp) / 8 px, and its name and
 * getIconUrl2 image bound from the Category. Unlike getCount, getItem is not capped, but the grid
 * only asks for positions below the count.
 */
package com.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bean.Category;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页服务品类列表adapter
 */
public class HomeCategoryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Category> categorys;
	private DisplayImageOptions options;
	private int ivWH;

	public HomeCategoryAdapter(Context context, ArrayList<Category> categorys) {
		this.context = context;
		this.categorys = categorys;
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.img_pic_default)
				.showImageOnFail(R.mipmap.img_pic_default).cacheInMemory(true)
				.cacheOnDisk(true).build();
		int screen = Util.getScreenWidth(context);
		// For example, a 1080 px screen where dip2px gives 45 yields 1035 / 8 = 129 px after
		// truncation.
		ivWH = (screen - DisplayUtil.dip2px(context, 3 * 5)) / 8;
	}

	@Override
	public int getCount() {
		// Returns the smaller of the size and ten: 14 categories give 10 cells and 6 give 6.
		return categorys != null ? (categorys.size() > 10 ? 10 : categorys.size()) : 0;//品类最多显示十个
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
		// convertView is ignored, so every position inflates a fresh cell and nothing stale is
		// reused.
		View categoryView = View.inflate(context,
				R.layout.home_category_fragment, null);
		ImageView ivIcon = (ImageView) categoryView
				.findViewById(R.id.home_category_gv_iv);
		TextView tvName = (TextView) categoryView
				.findViewById(R.id.home_category_gv_tv);
		// No scale type is set here, so the layout's own scale type applies inside the resized
		// square.
		ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
		params.width = ivWH;
		params.height = ivWH;
		ivIcon.setLayoutParams(params);

		Category category = categorys.get(position);
		tvName.setText(category.getName());//品类名称
		String iconUrl2 = category.getIconUrl2();// 品类图标url
		ImageLoader.getInstance().displayImage(iconUrl2, ivIcon, options);//展示品类图标
		return categoryView;
	}

}
