/*
 * Shows a paged list of technicians for one service inside the service details screen, fetching
 * pages of 20 from a REST endpoint and drawing each one as a row with avatar, badges, rating and
 * self-introduction. The list field is shared state: the network callback, setPrices and the
 * constructors replace or fill it, and the adapter reads it directly on every bind, so each change
 * is followed by notifyDataSetChanged. onCreateView builds the list view once and caches it.
 * onStart then calls refreshTechnicianList, which either redisplays existing data or requests the
 * first page, and the list's load-more callback requests the next page at offset lists.size().
 * Touch and scroll events go on to the host's listener, and taps open one of two technician detail
 * screens.
 */
package com.android.activity.fragment.ShopDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.BaseFragment;
import com.android.activity.ServiceDetailsActivity;
import com.android.activity.TechInfoCardActivity;
import com.android.activity.TechnicianInfoActivity;
import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务技师列表
 */
public class TechnicianListFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	/**
	 * Custom list view with a load-more footer; after each page, onLoadFinish is called with true
	 * when a full page of 20 arrived and false when fewer did.
	 */
	private RefreshListView mListView;
	/**
	 * Built once in onCreate and shared by every row, so all avatars get the same round display
	 * and placeholder icon.
	 */
	private DisplayImageOptions options;
	private MyBaseAdapter mAdapter;
	private String mServiceId;
	/**
	 * Backing data for the adapter. It is null until set or loaded, cleared on a first-page load,
	 * and appended to on load-more.
	 */
	private ArrayList<Technician> lists;
	/**
	 * Set to the host activity in onCreate; refreshListFooterViewHeight casts it to
	 * ServiceDetailsActivity.
	 */
	private Context mContext;
	private String serviceName;
	private View noDataLayout;
	/**
	 * Cached inflated root, so later onCreateView calls reuse the same list view and adapter
	 * instead of building new ones.
	 */
	private View rootView;
	/**
	 * May be null; the touch and scroll callbacks check it before forwarding.
	 */
	private ServiceDetailsActivity.OnListScrollSlideListener mOnScrollSlideListener;
	public TechnicianListFragment() {}

	/**
	 * The service id goes into the request URL path; the name is copied into every loaded
	 * technician and passed to the detail screen.
	 */
	public TechnicianListFragment(String serviceId, String name, ServiceDetailsActivity.OnListScrollSlideListener scrollSlideListener) {
		this.mServiceId = serviceId;
		this.serviceName = name;
		this.mOnScrollSlideListener = scrollSlideListener;
	}

	/**
	 * If this preloaded list is non-empty when onStart runs, refreshTechnicianList shows it
	 * without a network request.
	 */
	public TechnicianListFragment(ArrayList<Technician> lists) {
		this.lists = lists;
	}
	
	/**
	 * Only affects requests made after this call; rows already loaded keep their old service
	 * title.
	 */
	public void setSerivceId(String serviceId,String name){
		mServiceId = serviceId;
		this.serviceName = name;
	}
	
	/**
	 * Applies the same page rule as a network load: 12 items gives onLoadFinish(false), 20 or more
	 * gives true. The no-data layout is left as it was.
	 */
	public void setPrices(ArrayList<Technician> lists){
		this.lists = lists;
		if(this.lists!=null && mListView != null){
			if(this.lists.size()<20){
				mListView.onLoadFinish(false);
			}else{
				mListView.onLoadFinish(true);
			}
		}
		if(mAdapter!=null)mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.icon_head_comment) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.mipmap.icon_head_comment) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.mipmap.icon_head_comment) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new CircleBitmapDisplayer()) // 设置成圆图
				.build(); // 创建配置过得DisplayImageOption对象
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and listener setup run only on the first call; later calls return the cached
		// root.
		if(rootView==null){
			rootView = inflater.inflate(R.layout.layout_technician_listview, container,false);
			mListView = rootView.findViewById(R.id.technician_listview);
			mListView.initFooterView();
			mListView.setOverShowMoreView(true);
			// Starts with the taller 82 dp footer; onResume switches it to 38 dp when the host
			// shows no sub-category view.
			mListView.setFooterViewHeight(DisplayUtil.dip2px(getActivity(), 82));
			noDataLayout = rootView.findViewById(R.id.nodata_layout);
			TextView tvNodata = rootView.findViewById(R.id.nodata_tv);
			tvNodata.setTextColor(ContextCompat.getColor(mContext, R.color.text_hint));
			mAdapter = new MyBaseAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			// Pull-to-refresh is off, so onRefresh stays empty and only load-more triggers a
			// fetch.
			mListView.setAllowRefresh(false);
			mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
				}

				@Override
				public void onLoadMoreData() {
					// Passing true makes the success callback append to the list instead of
					// clearing it, with the request offset at the current list size.
					loadTechnicianList(true);
				}
			});

			// Returns false so the list view still scrolls and handles clicks after the host has
			// seen the event.
			mListView.setOnTouchListener((v, event) -> {
				if(mOnScrollSlideListener != null){
					mOnScrollSlideListener.onEvent(event);
				}
				return false;
			});
			mListView.setOnScrollYListener(scrollY -> {
				if(mOnScrollSlideListener != null){
					mOnScrollSlideListener.onScrolled(scrollY);
				}
			});
		}
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen with an empty list tries the first
		// page again.
		refreshTechnicianList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshListFooterViewHeight();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public String currentPageName() {
		return TechnicianListFragment.class.getSimpleName();
	}

	private void refreshListFooterViewHeight(){
		if(mListView != null){
			try{
				// A ClassCastException is caught when the host is another activity, and the footer
				// keeps its current height.
				if(((ServiceDetailsActivity)mContext).isShowSubCategoryView()){
					mListView.setFooterViewHeight(DisplayUtil.dip2px(mContext, 82));
				}else{
					mListView.setFooterViewHeight(DisplayUtil.dip2px(mContext, 38));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing before the view exists. With data it only redraws and updates the footer state;
	 * with a null or empty list it fetches the first page.
	 */
	public void refreshTechnicianList() {
		if(mListView == null)return;
		if(lists != null && lists.size() != 0){
			if(mAdapter == null){
				mAdapter = new MyBaseAdapter();
				mListView.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
			if(lists != null && lists.size() != 0)noDataLayout.setVisibility(View.GONE);
			else noDataLayout.setVisibility(View.VISIBLE);
			if(lists.size() < 20)mListView.onLoadFinish(false);
			else mListView.onLoadFinish(true);
		}else{
			// The list is null or empty here, so the request offset is 0.
			loadTechnicianList(false);
		}
	}

	/** 加载服务技师数据 */
	private void loadTechnicianList(final boolean isLoadMore) {
		// A logged-out user sends an empty userId parameter.
		User user = UserManager.getInstance(mContext).getUser();
		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}

		String devicesId = DaowayApplication.getDevicesId();
		Community com = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();

		StringBuilder paramBuilder = new StringBuilder();
		paramBuilder.append(DaowayApplication.BASE_URL).append("/daoway/rest/technicians/buyer_by/").append(mServiceId).append("?userId=")
				.append(userId);

		// Without a community, city, lng and lat are left out of the query.
		if (com != null) {
			try {
				// The city is URL-encoded as UTF-8 because it may contain non-ASCII text.
				paramBuilder.append("&city=").append(URLEncoder.encode(com.getCity(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			paramBuilder.append("&lng=").append(com.getLot()).append("&lat=").append(com.getLat());
		}

		paramBuilder.append("&imei=").append(devicesId);
		// Paging offset. For example, with 20 technicians already loaded the query ends
		// "&start=20&size=20".
		int size = lists == null?0:lists.size();
		paramBuilder.append("&start=").append(size).append("&size=").append(20);
		
		DownloadTask task = new DownloadTask();
		task.mUrl = paramBuilder.toString();
		task.mIsSimple = true;
		task.mTag = "refreshTechnicianList";
		task.mId = task.mTag + mServiceId;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {

			@Override
			public void onFail(String message, String errCode) {
				// Shows the server message. Only errCode "error" updates the no-data layout, and
				// the footer always gets true here, whatever was loaded before.
				MyToast.showToast(mContext, message);
				if(TextUtils.equals(errCode, "error") && noDataLayout != null){
					if(lists != null && lists.size() != 0)noDataLayout.setVisibility(View.GONE);
					else noDataLayout.setVisibility(View.VISIBLE);
				}
				if(mListView != null)mListView.onLoadFinish(true);
			}

			@Override
			public void onFail(String message) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				JSONArray arr = response.optJSONArray("data");
				// A first-page load empties the existing list in place before adding; a load-more
				// keeps what is there.
				if(!isLoadMore){
					if(lists == null)lists = new ArrayList<Technician>();
					else lists.clear();
				}
				if (arr != null&& arr.length() > 0) {
					int length = arr.length();
					Gson gson = new Gson();
					ArrayList<Technician> tempList = new ArrayList<Technician>();
					for (int i = 0; i < length; i++) {
						JSONObject item = arr.optJSONObject(i);
						// Each element is mapped to a Technician through Gson and tagged with this
						// fragment's service name.
						Technician t = gson.fromJson(item.toString(), Technician.class);
						t.setServiceTitle(serviceName);
						tempList.add(t);
					}
					// New rows are added in one batch after the loop, so the list never holds a
					// half-parsed page.
					lists.addAll(tempList);
				}
				// The adapter is normally created in onCreateView; this branch covers a callback
				// that arrives when it is still null.
				if(mAdapter == null){
					mAdapter = new MyBaseAdapter();
					mListView.setAdapter(mAdapter);
				}else{
					mAdapter.notifyDataSetChanged();
				}
				if(lists != null && lists.size() != 0){
					// Uses this page's count, not the total. For 35 technicians: the first call
					// returns 20, giving true; load-more at start=20 returns 15, giving false.
					if((arr == null ? 0 : arr.length()) < 20)mListView.onLoadFinish(false);
					else mListView.onLoadFinish(true);
					noDataLayout.setVisibility(View.GONE);
				}else noDataLayout.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroyView() {
		// The cached root must leave its old parent before onCreateView hands it to a new
		// container, because a view with a parent cannot be added again.
		if(rootView != null)((ViewGroup)rootView.getParent()).removeView(rootView);
		super.onDestroyView();
	}

	private class MyBaseAdapter extends BaseAdapter{
		/**
		 * 8 dp converted to pixels once per adapter, used for the row's top spacer.
		 */
		private int dp8 = DisplayUtil.dip2px(mContext, 8);

		@Override
		public int getCount() {
			return lists == null?0:lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists == null?null:lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: child views are looked up once per inflated row and kept in the
			// row's tag.
			ViewHolder holder = null;
			View layout = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				layout = View.inflate(mContext, R.layout.service_details_technician_item, null);
				holder.topLine=layout.findViewById(R.id.line_all);
				holder.ivIcon = layout.findViewById(R.id.service_sub_item_image);
				holder.tvName = layout.findViewById(R.id.service_sub_item_tv_name);
				holder.tvLevel = layout.findViewById(R.id.service_sub_item_tv_level);
				holder.tv_on_sale = layout.findViewById(R.id.service_sub_item_tv_on_sale);
				holder.tvAge = layout.findViewById(R.id.service_sub_item_tv_age);
				holder.tvDistance = layout.findViewById(R.id.service_sub_item_tv_distance);
				holder.tvGoodComment = layout.findViewById(R.id.service_sub_item_tv_good_comment);
				holder.vLine = layout.findViewById(R.id.service_sub_item_vline);
				holder.tvServiceCount = layout.findViewById(R.id.service_sub_item_tv_service_count);
				holder.tvDes = layout.findViewById(R.id.service_sub_item_describe);
				holder.tvRZ = layout.findViewById(R.id.service_sub_item_tv_rz);
				holder.tvNative = layout.findViewById(R.id.service_sub_item_tv_native);
				holder.tv_jjky = layout.findViewById(R.id.service_sub_item_ahead_hours_textview_1);
				holder.tvAheadHours = layout.findViewById(R.id.service_sub_item_tv_ahead_hours);
				holder.atLayout = layout.findViewById(R.id.service_sub_item_ahead_hours_layout);
				holder.ratingbar = layout.findViewById(R.id.service_sub_item_ratingbar);
				// Attached once per inflated row, so the row index is read from the tag that each
				// bind sets at the end of getView; recycled rows therefore open the right
				// technician.
				holder.ivIcon.setOnClickListener(v -> {
					int pos = (Integer) v.getTag();
					openTechnicianInfoActivity(pos,true);
				});
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			// The first row gets a spacer 1.5 times taller. For example, dp8 = 24 px at 3x density
			// gives 36 px, while the other rows get 24 px.
			if(position == 0){
				ViewGroup.LayoutParams layoutParams = holder.topLine.getLayoutParams();
				layoutParams.height = (int) (dp8 * 1.5d);
			}else {
				ViewGroup.LayoutParams layoutParams = holder.topLine.getLayoutParams();
				layoutParams.height = dp8;
			}
			Technician t = lists.get(position);
			String name = t.getName();
			String sex = t.getSex();
			// Shows name and sex joined by two spaces, either one alone if the other is empty, or
			// blank text.
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sex)) {
				holder.tvName.setText("");
				holder.tvName.setText(String.format("%s  %s", name, sex));
			}else if(!TextUtils.isEmpty(name) && TextUtils.isEmpty(sex)){
				holder.tvName.setText(String.format("%s", name));
			}else if(TextUtils.isEmpty(name) && !TextUtils.isEmpty(sex)){
				holder.tvName.setText(String.format("%s", sex));
			}else {
				holder.tvName.setText("");
			}

			final String workLength = t.getWorkLength();  //新人 / 资深
			// Only the values "new" and "old" show a level badge, each with its own text color and
			// background; any other value hides it.
			if (TextUtils.equals("new", workLength)) {
				holder.tvLevel.setVisibility(View.VISIBLE);
				holder.tvLevel.setText("新人");
				holder.tvLevel.setTextColor(Color.WHITE);
				holder.tvLevel.setBackgroundResource(R.mipmap.img_tech_list_level_new);
			}else if (TextUtils.equals("old", workLength)) {
				holder.tvLevel.setVisibility(View.VISIBLE);
				holder.tvLevel.setText("资深");
				holder.tvLevel.setTextColor(0xFF82673A);
				holder.tvLevel.setBackgroundResource(R.mipmap.img_tech_list_level_old);
			}else {
				holder.tvLevel.setVisibility(View.GONE);
			}

			String tag1 = t.getTag1();  // 特价
			if(TextUtils.isEmpty(tag1)){
				holder.tv_on_sale.setVisibility(View.GONE);
			}else {
				holder.tv_on_sale.setVisibility(View.VISIBLE);
				holder.tv_on_sale.setText(tag1);
			}
			
			String fastestDay = t.getFastestDay();
			// The literal string "null" is treated like an empty value and hides the layout while
			// keeping its space.
			if(TextUtils.isEmpty(fastestDay) || "null".equals(fastestDay)){
				holder.atLayout.setVisibility(View.INVISIBLE);
			}else{
				holder.atLayout.setVisibility(View.VISIBLE);		//有时间就显示
				holder.tvAheadHours.setText(fastestDay);
				// A value containing the month character gets the grey border and text; any other
				// value gets the second style and text_5 color.
				if (fastestDay.contains("月")) {
					holder.atLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape1);
					holder.tv_jjky.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape1);
					holder.tvAheadHours.setTextColor(0xFFC1C1C1);
				} else {
					holder.atLayout.setBackgroundResource(R.drawable.text_ahead_hours_border_shape2);
					holder.tv_jjky.setBackgroundResource(R.drawable.text_ahead_hours_bg_shape2);
					holder.tvAheadHours.setTextColor(ContextCompat.getColor(TechnicianListFragment.this.mContext, R.color.text_5));
				}
			}

			// The rating falls back to 5 stars when the level is missing or not numeric;
			// Float.parseFloat(null) throws NullPointerException, which is why both exceptions are
			// caught.
			float level = 5;  //星星等级
			try {
				level = Float.parseFloat(t.getLevel());
			} catch (NumberFormatException | NullPointerException e) {
				level = 5;
			}
			holder.ratingbar.setRating(level);

			int commentCount = t.getCommentNum();  //评论数
			// The fraction is scaled and truncated: 0.956 becomes 95 and shows "好评95%", with %%
			// printing a literal percent sign. Rates under 0.01 truncate to 0 and leave the text
			// empty.
			int goodRate = (int) (t.getPositiveCommentRate() * 100d);  //好评率

			if(goodRate == 0)holder.tvGoodComment.setText("");
			else holder.tvGoodComment.setText(String.format(Locale.CHINA, "好评%d%%", goodRate));

			// The comment count is hidden when it is 0 or below.
			if(commentCount > 0){  //评论数
				holder.tvServiceCount.setVisibility(View.VISIBLE);
				holder.tvServiceCount.setText(String.format(Locale.CHINA, "评论%d条", commentCount));
			}else{
				holder.tvServiceCount.setText("");
				holder.tvServiceCount.setVisibility(View.GONE);
			}
			holder.vLine.setVisibility(View.GONE);

			String des = t.getDescription();  //自我介绍
			// A null or "null" description shows as empty, and any other text is trimmed.
			if (des == null || "null".equals(des)) {
				des = "";
			}
			holder.tvDes.setText(des.trim());

			String distance = t.getDistanceView();
			if(TextUtils.isEmpty(distance) || "null".equals(distance)){  //距离
				holder.tvDistance.setVisibility(View.GONE);
			}else{
				holder.tvDistance.setVisibility(View.VISIBLE);
				holder.tvDistance.setText(String.format("距我 %skm", distance));
			}

			// The verified badge shows only when idCardStatus is exactly 1.
			holder.tvRZ.setVisibility(t.getIdCardStatus() == 1 ? View.VISIBLE : View.GONE);

			String nativePlace = t.getNativePlace();  //籍贯显示
			if(TextUtils.isEmpty(nativePlace)){
				holder.tvNative.setVisibility(View.GONE);
			}else {
				holder.tvNative.setVisibility(View.VISIBLE);
				holder.tvNative.setText(nativePlace);
			}

			String url = t.getHeadPhoto();  //图片
			ImageLoader.getInstance().displayImage(url, holder.ivIcon,options);
			// Sets the index that the avatar click listener reads.
			holder.ivIcon.setTag(position);
			return layout;
		}
		
		/**
		 * Stored in the row's tag so that recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder{
			private View topLine;
			private MyImageView ivIcon;
			private TextView tvName,tvAge,tvGoodComment,tvServiceCount,tvDes,tvDistance,tvNative,tvRZ;
			private View vLine;
			private TextView tvLevel, tv_jjky, tvAheadHours, tv_on_sale;
			private View atLayout;
			private RatingBar ratingbar;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id equals the adapter index because getItemId returns position.
		openTechnicianInfoActivity((int)id,false);
	}

	/**
	 * Returns early for a detached fragment or an index outside the list. An avatar tap puts the
	 * whole list on the application object and passes the index to the card screen; a row tap
	 * passes the technician id with the service name and id.
	 */
	private void openTechnicianInfoActivity(int position,boolean isImage){
		if(getActivity() == null || position < 0 || position >= lists.size())return;
		if(isImage) {
			((DaowayApplication) getActivity().getApplication()).setTechnicianList(lists);
			Intent intent = new Intent(mContext, TechInfoCardActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("isShowMenu", true);
			startActivity(intent);
		}else {
			Intent intent = new Intent(mContext, TechnicianInfoActivity.class);
			intent.putExtra("technicianId", lists.get(position).getDwid());
			intent.putExtra("serviceName", serviceName);
			intent.putExtra("serviceId", mServiceId);
			intent.putExtra("fromService", true);
			startActivity(intent);
		}
	}

}
