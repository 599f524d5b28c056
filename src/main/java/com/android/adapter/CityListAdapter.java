/*
 * Backs a city picker list with three kinds of rows: row 0 shows the located city, a row whose
 * name is null shows hot cities in a grid, and every other row is one city under a section title
 * from MySectionIndexer. It also reports pinned-header state and text to CityPinnedHeaderListView
 * and refreshes that header from onScroll. Taps on a city, the located city or a hot-city cell
 * call goBack on the hosting MyCityListActivity. hotkeyNameList is state shared between rows: it
 * is built when the hot-city row binds and read by later city rows to bold hot names.
 */
package com.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.activity.MyCityListActivity;
import com.android.bean.City;
import com.android.control.tool.DisplayUtil;
import com.android.daojia.R;
import com.android.view.CityPinnedHeaderListView;
import com.android.view.MySectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表选择器适配器
 */
public class CityListAdapter extends BaseAdapter implements
		CityPinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private Context mContext;
	/**
	 * -1 means no remembered position. getPinnedHeaderState returns 0 when this equals the
	 * position and resets it to -1 otherwise.
	 */
	private int mLocationPosition = -1;

	private List<City> mList; // 列表数据
	private MySectionIndexer mIndexer; // 标题位置
	/**
	 * Null until the hot-city row has been bound. Before that, plain city rows keep whatever
	 * typeface they had.
	 */
	private ArrayList<String> hotkeyNameList; // 热门城市名称

	public CityListAdapter(List<City> mList, MySectionIndexer mIndexer,
			Context context) {
		this.mList = mList;
		this.mIndexer = mIndexer;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {

		ViewHolder viewHolder = null;
		if (arg1 == null) {
			arg1 = View.inflate(mContext, R.layout.city_popup_item_view, null);
			viewHolder = new ViewHolder();
			viewHolder.group_title = (TextView) arg1
					.findViewById(R.id.city_popup_item_title);
			viewHolder.city_loc_name = (TextView) arg1
					.findViewById(R.id.city_popup_item_loc_name);
			viewHolder.city_name = (TextView) arg1
					.findViewById(R.id.city_popup_item_name);
			viewHolder.iv_refresh = (ImageView) arg1
					.findViewById(R.id.city_popup_item_img_refresh);
			viewHolder.gridView = (GridView) arg1
					.findViewById(R.id.city_popup_item_gridview);
			viewHolder.nameLayout = arg1
					.findViewById(R.id.city_popup_item_name_layout);
			viewHolder.divLine = arg1
					.findViewById(R.id.city_popup_item_div_line);

			viewHolder.group_title.setEnabled(false);

			viewHolder.city_name.setOnClickListener(this);
			viewHolder.city_loc_name.setOnClickListener(this);

			// The located-city label always resolves to row 0 in onClick.
			viewHolder.city_loc_name.setTag(0);

			// Spins the icon, then restarts location only when the context is MyCityListActivity.
			viewHolder.iv_refresh.setOnClickListener(v -> {
				showAnim(v);
				if (mContext instanceof MyCityListActivity){
					((MyCityListActivity)mContext).startLocation(); //重新定位
				}
			});

			arg1.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) arg1.getTag();
		}

		City bean = mList.get(arg0);
		int section = mIndexer.getSectionForPosition(arg0);
		// The title shows only on the first row of a section. Row 0 hides it because the location
		// layout takes its place.
		if (mIndexer.getPositionForSection(section) == arg0) {
			viewHolder.group_title.setVisibility(View.VISIBLE);
			viewHolder.group_title.setTag(-1);
			if (arg0 == 0) {
				viewHolder.group_title.setVisibility(View.GONE);
			} else {
				viewHolder.group_title.setText(bean.getSortKey());
			}
		} else {
			viewHolder.group_title.setVisibility(View.GONE);
		}

		// onClick reads this position to find the tapped city.
		viewHolder.city_name.setTag(arg0); // 点击时根据tag取出对应城市

		if (arg0 == 0) { // 显示定位城市的布局
			viewHolder.nameLayout.setVisibility(View.VISIBLE);
			viewHolder.gridView.setVisibility(View.GONE);
			viewHolder.city_name.setVisibility(View.GONE);
			viewHolder.divLine.setVisibility(View.GONE);

			viewHolder.city_loc_name.setText(bean.getName());
		} else {
			// A null name marks the hot-city row, which holds its cities in getHotCity.
			if (bean.getName() == null) { // 显示热门城市的布局
				viewHolder.nameLayout.setVisibility(View.GONE);
				viewHolder.city_name.setVisibility(View.GONE);
				viewHolder.divLine.setVisibility(View.GONE);

				ArrayList<City> hotCitys = bean.getHotCity();
				// A fresh list replaces the earlier one on each bind of the hot-city row.
				hotkeyNameList = new ArrayList<String>();
				if (hotCitys != null) {
					for (City city : hotCitys) { // 将热门城市添加到集合中
														// 字符显示加粗使用
						String name = city.getName();
						hotkeyNameList.add(name);
					}
				}

				HotCityAdapter adapter = new HotCityAdapter(mContext, hotCitys);
				viewHolder.gridView.setVisibility(View.VISIBLE);
				viewHolder.gridView.setAdapter(adapter);
				viewHolder.gridView.setOnItemClickListener(this);

				// Sets the grid height so all hot-city rows show at once, four cells per row.
				setGridViewHeightBasedOnChildren(viewHolder.gridView, 4);

			} else { // 显示剩余城市的布局
				viewHolder.city_name.setVisibility(View.VISIBLE);
				viewHolder.divLine.setVisibility(View.VISIBLE);

				viewHolder.nameLayout.setVisibility(View.GONE);
				viewHolder.gridView.setVisibility(View.GONE);

				String cityName = bean.getName();
				viewHolder.city_name.setText(cityName);

				// The typeface is set both ways, because recycled rows keep the last one set.
				if (hotkeyNameList != null) {

					if (hotkeyNameList.contains(cityName)) { // 判断当前字符是否在热门城市集合中

						viewHolder.city_name
								.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					} else {
						viewHolder.city_name
								.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					}

				}

			}
		}

		return arg1;
	}

	/**
	 * 
	 * 动态设置控件高度
	 * 
	 * @param gridView
	 * @param itemCount 每行显示的个数
	 */
	public void setGridViewHeightBasedOnChildren(AbsListView gridView,
			int itemCount) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// Zero or negative counts become 1 to avoid dividing by zero.
		if (itemCount <= 0) {
			itemCount = 1;
		}
		int horizontalBorderHeight = DisplayUtil.dip2px(mContext, 2.5f);
		// 比如总数是17个item，每行4个，那么就需要5行来显示
		int rows = listAdapter.getCount() % itemCount > 0 ? (listAdapter.getCount() / itemCount + 1)
				: listAdapter.getCount() / itemCount;
		int totalHeight = 0;
		// Adds one measured cell height per row, using the first rows cells, so it assumes all
		// cells are the same height. Since rows never exceed the item count, these positions
		// exist.
		for (int i = 0; i < rows; i++) { // 只计算每项高度*行数
			View listItem = listAdapter.getView(i, null, gridView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// 2.5 dp is added to the summed heights.
		params.height = totalHeight + horizontalBorderHeight;
		gridView.setLayoutParams(params);
	}

	/**
	 * refresh bt click anim
	 */
	private void showAnim(View view) {
		// One full turn about the view's centre over 1000 ms, not held at the end.
		RotateAnimation animation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setFillAfter(false);
		view.startAnimation(animation);
	}

	private static class ViewHolder {
		private TextView group_title;
		private TextView city_loc_name;
		private TextView city_name;
		private ImageView iv_refresh;
		private GridView gridView;
		private View nameLayout;
		private View divLine;
	}

	/**
	 * Returns 0 for a negative position or the remembered one, 2 for the last row of a section,
	 * and 1 otherwise. Example: with sections starting at 0, 1 and 5, position 4 gives 2. When
	 * there is no next section, getPositionForSection returns -1 and the result is 1.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		if (position < 0 || (mLocationPosition != -1
				&& mLocationPosition == position)) {
			return 0;
		}
		mLocationPosition = -1;
		int realPosition = position;
		int section = mIndexer.getSectionForPosition(realPosition);
		int nextSecPosition = mIndexer.getPositionForSection(section + 1);
		if (nextSecPosition != -1 && realPosition == nextSecPosition - 1) { // 当前分组的最后一项
			return 2;
		}

		return 1;
	}

	@Override
	public void configurePinnedHeader(TextView header, int position, int alpha) {
		int realPosition = position;
		int section = mIndexer.getSectionForPosition(realPosition);
		// The section title is looked up before the null check on header.
		String title = (String) mIndexer.getSections()[section];
		if (header == null) {
			return;
		}
		// At position 0 the header is hidden, matching row 0, which shows no group title.
		if (position == 0) {
			header.setVisibility(View.INVISIBLE);
		} else {
			header.setVisibility(View.VISIBLE);
			header.setText(title);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only CityPinnedHeaderListView gets header updates, driven by the first visible position.
		if (view instanceof CityPinnedHeaderListView) {
			((CityPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// The hot cities are read from index 1 of the list, and the grid position indexes that
		// list. The context must be MyCityListActivity for the cast that follows.
		ArrayList<City> hotCity = mList.get(1).getHotCity();
		City bean = hotCity.get(arg2);

		((MyCityListActivity) mContext).goBack(bean);
	}

	@Override
	public void onClick(View v) {

		// The tag is the bound row position, or 0 for the located-city label.
		int postion = (Integer) v.getTag();
		City bean = mList.get(postion);

		// Entries without a sort key are ignored, and the context must be MyCityListActivity for
		// the cast that follows.
		if (bean.getSortKey() == null) {
			return;
		}

		((MyCityListActivity) mContext).goBack(bean);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id.
		return arg0;
	}

}
