/*
 * Shows the signed-in user's three saved lists on one screen: favorited price items (tab 1),
 * followed technicians (tab 2) and favorited services (tab 3). The starting tab comes from the
 * launching intent. Each time the screen starts, the code makes sure a user is loaded, then
 * loadDate fetches the chosen tab's list through ServiceManager, parses its "data" array with Gson
 * and passes it to one of three refresh methods. Those methods set tabSelectedIndex, switch
 * between the shared RefreshListView (prices and services) and the swipe list (technicians), and
 * show a placeholder for empty lists. The removal methods edit the cached lists in place and set
 * RESULT_OK.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.adapter.AppointTechAdapter;
import com.android.adapter.PriceFavoriteAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.ServiceAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionActivity extends MyBaseActivity {
	private ImageView noDataIv;
	private TextView noDataTv;
	/**
	 * Shared empty-state layout; each refresh method swaps in its own image and text when its list
	 * is empty.
	 */
	private View noData;
	/**
	 * Pull-to-refresh list shared by the prices and services tabs; the refresh methods swap
	 * adapters on this one view.
	 */
	private RefreshListView mWallterFallView;
	/**
	 * Both adapters are created on first display and then reused, and they hold mServices and
	 * mPrices, so those lists are cleared and refilled rather than replaced.
	 */
	private ServiceAdapter mAdapter;
	private PriceFavoriteAdapter mPriceAdapter;
	private ArrayList<Service1> mServices;
	private ArrayList<Price> mPrices;
	private ArrayList<Technician> technicianList;
	private AppointTechAdapter mTechnicianAdapter;// 关注技师列表
	private MyProgressBarDialog mProgressBarDialog;// 提示框
	private TextView tvTab1, tvTab2, tvTab3;
	/**
	 * Also reassigned by each refresh method, so it tracks the tab whose content is shown, not
	 * just the last tab clicked.
	 */
	private int tabSelectedIndex;// 1、收藏项目，2、关注技师，3、收藏服务
	/**
	 * Swipe-to-act list, visible only while the technicians tab is shown.
	 */
	private SwipeMenuListView techListview;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);

		// Defaults to 1 when the extra is absent; loadDate treats any value other than 1 or 2 as
		// the services tab.
		tabSelectedIndex = getIntent().getIntExtra("tabSelectedIndex", 1);
		// Lists start empty rather than null, so tab-click checks and the adapters built on them
		// have a list to read.
		mServices = new ArrayList<Service1>();
		mPrices = new ArrayList<Price>();
		technicianList = new ArrayList<Technician>();
		findViewById(R.id.my_collection_btn_back).setOnClickListener(this);
		noData = findViewById(R.id.my_collection_nodata_layout);
		noDataIv = (ImageView) findViewById(R.id.my_collection_no_data_iv);
		noDataTv = (TextView) findViewById(R.id.my_collection_no_data_tv);
		mWallterFallView = (RefreshListView) findViewById(R.id.my_collection_layout_content);
		techListview = (SwipeMenuListView) findViewById(R.id.my_collection_tech_listview);
		mWallterFallView.initFooterView();
		techListview.setOnItemClickListener(new MyOnItemClickListener());
		// Each technician row gets one swipe action, 60 dp wide, labelled as unfollow; being the
		// only item, it sits at menu index 0.
		SwipeMenuCreator creator = menu -> {
			SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
			deleteItem.setBackground(ContextCompat.getDrawable(MyCollectionActivity.this, R.drawable.view_bg_14));
			deleteItem.setWidth(DisplayUtil.dip2px(MyCollectionActivity.this, 60));
			deleteItem.setTitle("取消关注");
			deleteItem.setTitleSize(12);
			deleteItem.setTitleColor(ContextCompat.getColor(MyCollectionActivity.this, R.color.text_2));
			menu.addMenuItem(deleteItem);
		};
		// set creator
		techListview.setMenuCreator(creator);
		// position is the row's index in technicianList and is passed straight to the unfollow
		// request.
		techListview.setOnMenuItemClickListener((position, menu, index) ->{
			//此时删除关注
			deleteFavoriteTech(position);
			return false;
		});
		findViewById(R.id.my_collection_layout_tab1).setOnClickListener(this);
		findViewById(R.id.my_collection_layout_tab2).setOnClickListener(this);
		findViewById(R.id.my_collection_layout_tab3).setOnClickListener(this);
		tvTab1 = (TextView) findViewById(R.id.my_collection_btn_tab1);
		tvTab2 = (TextView) findViewById(R.id.my_collection_btn_tab2);
		tvTab3 = (TextView) findViewById(R.id.my_collection_btn_tab3);
		mWallterFallView.setOnRefreshListener(new MyOnRefreshListener());
		mWallterFallView.setPullToRefreshText(getResources().getString(
				R.string.pull_to_refresh_collection_list_text));
		mWallterFallView.setReleaseToRefreshText(getResources().getString(
				R.string.release_to_refresh_collection_list_text));
		mWallterFallView.setRefreshingText(getResources().getString(
				R.string.refreshing_collection_list_text));

		mProgressBarDialog = new MyProgressBarDialog(this);
		// Only highlights the starting tab here; the list itself is loaded from onStart.
		refreshTabSelected();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads the current tab each time the activity becomes visible, not only on first
		// creation.
		loadData();
	}

	// 加载数据先确保是否登录
	private void loadData() {
		// With no user in memory, a local login is attempted and the list loads from its success
		// callback.
		if (UserManager.getInstance(this).getUser() == null) {
			boolean isLoading = UserManager.getInstance(this).loginFromLocal(
					new UserManager.LoginListener() {
						@Override
						public void onSuccess(User user) {
							loadDate(tabSelectedIndex);
						}

						@Override
						public void onFail(String errorMsg) {

						}
					});
			// A false return means no local login is underway, so the screen hands off to the
			// splash screen and closes instead of waiting.
			if (!isLoading) {
				openSplash();
				finish();
			}
		} else {
			loadDate(tabSelectedIndex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks exactly one tab label as selected; values other than 2 or 3 highlight tab 1, e.g. 7
	 * highlights tab 1 although loadDate(7) would load services.
	 */
	private void refreshTabSelected() {
		switch (tabSelectedIndex) {
			case 2:
				tvTab1.setSelected(false);
				tvTab2.setSelected(true);
				tvTab3.setSelected(false);
				break;
			case 3:
				tvTab1.setSelected(false);
				tvTab2.setSelected(false);
				tvTab3.setSelected(true);
				break;
			case 1:
			default:
				tvTab1.setSelected(true);
				tvTab2.setSelected(false);
				tvTab3.setSelected(false);
				break;
		}
	}
	
	/**
	 * Shows the progress dialog, then dispatches by index: 1 loads prices, 2 technicians, anything
	 * else services. A success handler replaces its cached list and calls its refresh method,
	 * which closes the dialog; a failure handler toasts the error, closes the dialog and ends the
	 * list's loading state.
	 */
	private void loadDate(final int index) {
		mProgressBarDialog.show();
		if (index == 1) {
			ServiceManager.getInstance(MyCollectionActivity.this)
				.loadCollectionPrices(new MyDownloadListener() {
	
					@Override
					public void onSuccess(JSONObject responseObject) {
						// A missing "data" array yields an empty list, which clears the cache and
						// leads to the empty placeholder.
						JSONArray array = responseObject.optJSONArray("data");
						ArrayList<Price> listTemp = new ArrayList<Price>();
						if (null != array) {
							Gson gson = new Gson();
							for (int i = 0; i < array.length(); i++) {
								Price price = gson.fromJson(array.optJSONObject(i)
										.toString(), Price.class);
								listTemp.add(price);
							}
						}
						// Clearing and refilling keeps the same list object that mPriceAdapter
						// holds, so notifyDataSetChanged sees the new rows.
						if (mPrices == null) {
							mPrices = new ArrayList<Price>();
						} else {
							mPrices.clear();
						}
						mPrices.addAll(listTemp);
						refreshPricesContent();
					}
	
					@Override
					public void onFail(String errorMessage) {
						MyToast.showToast(MyCollectionActivity.this, errorMessage);
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
						// Ends both the refresh header and the load footer so the list does not
						// stay in a loading state after an error.
						if (mWallterFallView != null) {
							mWallterFallView.onRefreshFinish();
							mWallterFallView.onLoadFinish(false);
						}
					}
				});
		} else if(index == 2){
			//2 为技师
			ServiceManager.getInstance(MyCollectionActivity.this).loadCollectionTechs(new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject response) {
					JSONArray array = response.optJSONArray("data");
					ArrayList<Technician> listTemp = new ArrayList<>();
					if (array != null && array.length() > 0) {
						Gson gson = new Gson();
						for (int i = 0; i < array.length(); i++) {
							Technician tech = gson.fromJson(array.optJSONObject(i).toString(), Technician.class);
							// Every entry comes from the followed-technicians request, so each is
							// marked favorite locally.
							tech.setFavorite(true);
							listTemp.add(tech);
						}
					}

					if (technicianList == null) {
						technicianList = new ArrayList<>();
					} else {
						technicianList.clear();
					}
					technicianList.addAll(listTemp);
					refreshTechnicianView();
				}

				@Override
				public void onFail(String error) {
					MyToast.showToast(MyCollectionActivity.this, error);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}
					if (mWallterFallView != null) {
						mWallterFallView.onRefreshFinish();
						mWallterFallView.onLoadFinish(false);
					}
				}
			});
		} else {
			// Any index other than 1 and 2 ends up here and loads favorited services.
			ServiceManager.getInstance(MyCollectionActivity.this)
				.loadCollectionServices(new MyDownloadListener() {
	
					@Override
					public void onSuccess(JSONObject responseObject) {
						JSONArray array = responseObject.optJSONArray("data");
						ArrayList<Service1> listTemp = new ArrayList<Service1>();
						if (null != array) {
							Gson gson = new Gson();
							for (int i = 0; i < array.length(); i++) {
								Service1 service = gson.fromJson(array.optJSONObject(i)
										.toString(), Service1.class);
								listTemp.add(service);
							}
						}
						if (mServices == null) {
							mServices = new ArrayList<Service1>();
						} else {
							mServices.clear();
						}
						mServices.addAll(listTemp);
						refreshServiceContent();
					}
	
					@Override
					public void onFail(String errorMessage) {
						MyToast.showToast(MyCollectionActivity.this, errorMessage);
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
						if (mWallterFallView != null) {
							mWallterFallView.onRefreshFinish();
							mWallterFallView.onLoadFinish(false);
						}
					}
				});
		}
		
	}

	/**
	 * Forces tab 3, shows the shared list and hides the technician list. The services adapter is
	 * reattached only when the shared list holds another adapter, e.g. after coming from tab 1.
	 */
	protected void refreshServiceContent() {
		tabSelectedIndex = 3;
		refreshTabSelected();
		mWallterFallView.setVisibility(View.VISIBLE);
		techListview.setVisibility(View.GONE);
		mProgressBarDialog.cancel();
		if (mAdapter == null) {
			mAdapter = new ServiceAdapter(this, mServices, ShopPathFrom.SHOP_COLLECT, "myshops");
			mWallterFallView.setAdapter(mAdapter);
		} else {
			if (mWallterFallView.getAdapter() != mAdapter) {
				mWallterFallView.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
		}
		// Service rows get a 4 dp divider while prices use none; it is set on every refresh
		// because the list view is shared.
		mWallterFallView.setDividerHeight(DisplayUtil.dip2px(this, 4));
		if (mAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
			noDataTv.setText("期待您的光顾~");
			noDataIv.setImageResource(R.mipmap.img_no_collection1);
		}
		// Closes any pull-down or load-more state that started this reload.
		mWallterFallView.onRefreshFinish();
		mWallterFallView.onLoadFinish(false);
	}

	/**
	 * Same steps as the services refresh, but for tab 1 with the price adapter and no divider.
	 */
	protected void refreshPricesContent() {
		tabSelectedIndex = 1;
		refreshTabSelected();
		mWallterFallView.setVisibility(View.VISIBLE);
		techListview.setVisibility(View.GONE);
		mProgressBarDialog.cancel();
		if (mPriceAdapter == null) {
			mPriceAdapter = new PriceFavoriteAdapter(this, mPrices, "myitems");
			mWallterFallView.setAdapter(mPriceAdapter);
		} else {
			if (mWallterFallView.getAdapter() != mPriceAdapter) {
				mWallterFallView.setAdapter(mPriceAdapter);
			}
			mPriceAdapter.notifyDataSetChanged();
		}
		mWallterFallView.setDividerHeight(0);
		if (mPriceAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
			noDataTv.setText("好服务期待您的发现~");
			noDataIv.setImageResource(R.mipmap.img_no_collection);
		}
		mWallterFallView.onRefreshFinish();
		mWallterFallView.onLoadFinish(false);
	}

	/**
	 * Shows the swipe list and hides the shared list; the adapter is built once around
	 * technicianList and later only notified.
	 */
	protected void refreshTechnicianView() {
		tabSelectedIndex = 2;
		refreshTabSelected();
		mWallterFallView.setVisibility(View.GONE);
		techListview.setVisibility(View.VISIBLE);
		mProgressBarDialog.cancel();
		if (mTechnicianAdapter != null) {
			mTechnicianAdapter.notifyDataSetChanged();
		} else {
			// The row view's tag holds its index in technicianList; this path opens the detail
			// page with toDirectCard true, while a plain row tap passes false.
			mTechnicianAdapter = new AppointTechAdapter(this, technicianList,
					view -> openTechnicianInfoActivity((Integer) view.getTag(), technicianList, true));
			techListview.setAdapter(mTechnicianAdapter);
		}
		if (technicianList.size() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
			noDataTv.setText("暂无关注技师");
			noDataIv.setImageResource(R.mipmap.no_data_technician);
		}
		// The hidden shared list is also taken out of its refreshing state, since a pull there may
		// have started this load.
		mWallterFallView.onRefreshFinish();
		mWallterFallView.onLoadFinish(false);
	}

	@Override
	protected void myOnClick(View v) {
		// A click on the tab already shown does nothing. Otherwise the cached list is shown if it
		// has rows, or loaded from the server if empty, so an empty tab is fetched again on every
		// switch to it.
		switch (v.getId()) {
			case R.id.my_collection_btn_back:
				finish();
				break;
			case R.id.my_collection_layout_tab1:
				if (tabSelectedIndex != 1) {
					if (mPrices != null && mPrices.size() != 0) {
						refreshPricesContent();
					} else {
						loadDate(1);
					}
					// Scrolls to the top right away, before any asynchronous load has finished.
					mWallterFallView.setSelection(0);
				}
				break;
			case R.id.my_collection_layout_tab2:
				if (tabSelectedIndex != 2) {
					if (technicianList != null && technicianList.size() != 0) {
						refreshTechnicianView();
					} else {
						loadDate(2);
					}
					techListview.setSelection(0);
				}
				break;
			case R.id.my_collection_layout_tab3:
				if (tabSelectedIndex != 3) {
					if (mServices != null && mServices.size() != 0) {
						refreshServiceContent();
					} else {
						loadDate(3);
					}
					mWallterFallView.setSelection(0);
				}
				break;
		}
	}

	/**
	 * Removes the first service whose id matches and updates the placeholder visibility; the
	 * placeholder's text and image are not changed here.
	 */
	public void delFaveriteAndRefresh(String serviceId) {
		if (mServices == null) {
			return;
		}
		// RESULT_OK is set before the search, so the caller is told of a change even if the id is
		// not in the list.
		setResult(Activity.RESULT_OK);
		for (int i = 0; i < mServices.size(); i++) {
			// TextUtils.equals also counts two null ids as equal.
			if (TextUtils.equals(mServices.get(i).getId(), serviceId)) {
				mServices.remove(i);
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same removal as for services, applied to the price list and its adapter.
	 */
	public void delPriceFaveriteAndRefresh(String itemId) {
		if (mPrices == null) {
			return;
		}
		setResult(Activity.RESULT_OK);
		for (int i = 0; i < mPrices.size(); i++) {
			if (TextUtils.equals(mPrices.get(i).getId(), itemId)) {
				mPrices.remove(i);
				break;
			}
		}
		mPriceAdapter.notifyDataSetChanged();
		if (mPriceAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unfollows the technician at position: reads its dwid, ensures a user is loaded, then sends a
	 * delete request and on success drops the row at the same index. Without a user, a local login
	 * is tried first; if that fails, the third-party login screen opens.
	 */
	private void deleteFavoriteTech(int position) {
		String dwid;
		try {
			// An out-of-range position throws here, and the method returns without doing anything.
			dwid = technicianList.get(position).getDwid();
		} catch (Exception e) {
			return;
		}
		// RESULT_OK is set before the request, so a failed request still reports a change.
		setResult(Activity.RESULT_OK);
		final User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			UserManager.getInstance(this).loginFromLocal(
					new UserManager.LoginListener() {
						@Override
						public void onSuccess(User user) {
							// Retries with the same index once the local login has succeeded.
							deleteFavoriteTech(position);
						}

						@Override
						public void onFail(String errorMsg) {
							startActivity(new Intent(MyCollectionActivity.this, ThirdpartyLoginActivity.class));
						}
					});
		} else {
			mProgressBarDialog.show();
			// E.g. user id u1 and dwid t9 give BASE_URL +
			// "/daoway/rest/favorites/technician/u1/del?techId=t9", plus "&lat=..&lot=.." when a
			// community is known.
			StringBuilder sb = new StringBuilder();
			sb.append(DaowayApplication.BASE_URL).append(
					"/daoway/rest/favorites/technician/").append(
					user.getUserId()).append("/del?").append("techId=").append(dwid);
			Community community = CommunityManager.getInstance(this).getSupermarketInfo()
					.getCommunity();
			if (community != null) {
				sb.append("&lat=").append(community.getLat())
						.append("&lot=").append(community.getLot());
			}
			DownloadTask task = new DownloadTask();
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "deleteFavoriteTech";
			// The task id joins the tag with the technician id, e.g. "deleteFavoriteTecht9", so
			// each technician's request has its own id.
			task.mId = task.mTag + dwid;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			DownloadCenter.getInstance(this).start(task, 
					new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject dataObject) {
					if (technicianList != null) {
						// Removes by the index captured when the swipe happened, not by technician
						// id.
						technicianList.remove(position);
					}
					if (mTechnicianAdapter != null) {
						mTechnicianAdapter.notifyDataSetChanged();
					}
					if(mProgressBarDialog != null){
						mProgressBarDialog.cancel();
					}
				}

				@Override
				public void onFail(String error) {
					MyToast.showDialog(MyCollectionActivity.this, error);
					if(mProgressBarDialog != null){
						mProgressBarDialog.cancel();
					}
				}
			});
		}
	}
	/**
	 * Overload for plain row taps, opening the detail page with toDirectCard false.
	 */
	private void openTechnicianInfoActivity(int position,
			ArrayList<Technician> technicianList) {
		openTechnicianInfoActivity(position, technicianList, false);
	}
	private void openTechnicianInfoActivity(int position,
											ArrayList<Technician> technicianList, boolean toDirectCard) {
		// The full list is stored on the application object while the index goes in the intent, so
		// the detail screen gets both the list and the chosen position.
		DaowayApplication.setOrderClickAction("mystaff");
		((DaowayApplication) getApplication())
				.setTechnicianList(technicianList);
		Intent intent = new Intent(MyCollectionActivity.this,
				TechnicianInfoActivity.class);
		// The id, position and service id come from the technician at this index and are sent as
		// intent extras.
		Technician tech = technicianList.get(position);
		intent.putExtra("technicianId", tech.getDwid());
		intent.putExtra("isDirectToCard", toDirectCard);
		intent.putExtra("position", position);
		intent.putExtra("serviceId", tech.getServiceId());
		startActivity(intent);
	}

	/**
	 * The row id, not the view index, is cast to int and used as the index into technicianList.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
			openTechnicianInfoActivity((int)position, technicianList);
		}
	}
	/**
	 * Both pull-down refresh and load-more reload the whole current tab; no paging is done.
	 */
	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			loadDate(tabSelectedIndex);
		}

		@Override
		public void onLoadMoreData() {
			loadDate(tabSelectedIndex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return MyCollectionActivity.class.getSimpleName();
	}
}
