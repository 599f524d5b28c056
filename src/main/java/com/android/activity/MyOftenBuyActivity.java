/*
 * Lists the user's frequently bought items, which are supermarket goods followed by services, in
 * one pull-to-refresh list. A supermarket id from CommunityManager chooses the mode: without one,
 * only services are loaded and the cart button is hidden. Supermarket pages come first and are
 * counted in supermarketCount. When that source runs short or is empty, loading moves on to the
 * service pages, whose offset skips the supermarket rows. One adapter shares the services list,
 * and the cart badge is refreshed from CartManager on start and after supermarket rows load.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.adapter.SupermarketAndServiceAdapter;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类描述：常购清单列表
 */
public class MyOftenBuyActivity extends MyBaseActivity {
	private RefreshListView mListView;
	private View noDataView;
	private TextView textCartNum;

	private ArrayList<Service1> services;
	private SupermarketAndServiceAdapter mAdapter;
	/**
	 * True when only services are loaded; it is also switched on once the supermarket source
	 * returns an empty page.
	 */
	private boolean isLoadServiceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_often_buy);
		findViewById(R.id.often_buy_back).setOnClickListener(this);
		findViewById(R.id.often_buy_btn_refresh).setOnClickListener(this);

		mListView = (RefreshListView) findViewById(R.id.often_buy_listView);
		noDataView = findViewById(R.id.often_buy_layout_no_data);
		View cartLayout = findViewById(R.id.often_buy_cart_layout);
		textCartNum = (TextView) findViewById(R.id.often_buy_cart_tv_count);

		mListView.setOnRefreshListener(new MyRefreshListener());
		mListView.initFooterView();
		cartLayout.setOnClickListener(this);

		services = new ArrayList();
		// A null supermarket id means there is no supermarket to order from, so the cart button is
		// hidden.
		isLoadServiceList = CommunityManager.getInstance(this).getSupermarketInfo().getId() ==null;
		cartLayout.setVisibility(isLoadServiceList ? View.GONE : View.VISIBLE);
		loadContent(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshCartGoodsCount();
	}

	@Override
	protected String currentActivityName() {
		return MyOftenBuyActivity.class.getSimpleName();
	}

	private class MyRefreshListener implements RefreshListView.OnRefreshListener{
		@Override
		public void onRefresh() {
			isLoadServiceList = CommunityManager.getInstance(MyOftenBuyActivity.this).getSupermarketInfo().getId() ==null;
			// Clearing this makes an empty supermarket response restart services from offset 0
			// instead of paging on.
			startLoadService = false;
			mListView.onLoadFinish(true);
			loadContent(true);
		}

		@Override
		public void onLoadMoreData() {
			loadContent(false);
		}
	}

	private void loadContent(boolean isRefresh) {
		if (isLoadServiceList) {
			reloadSerContent(isRefresh);
		} else {
			reloadSmContent(isRefresh);
		}
	}

	/**
	 * Set once any service page has returned successfully, so later loads page from the current
	 * service offset.
	 */
	private boolean startLoadService;
	/**
	 * Number of leading rows in services that came from the supermarket source; service rows
	 * follow them.
	 */
	private int supermarketCount;
	private void reloadSmContent(final boolean isRefresh) {
		// Paging offset is the current row count, which in this mode are all supermarket rows
		// until services are appended.
		int startIndex = isRefresh ? 0 : services.size();
		ServiceManager.getInstance(this).loadOftenBuyForSupermarket(startIndex, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				if(services == null)
					return;
				if (isRefresh) {
					services.clear();
					supermarketCount = 0;
				}
				JSONArray array = json.optJSONArray("data");
				if (array != null && array.length() > 0) {

					for (int i = 0; i < array.length(); i++) {
						Service1 service = new Service1();
						// Each supermarket row becomes a Service1 set up by CommunityManager,
						// holding one Price parsed from the item and synced with the buy count
						// already in the cart.
						CommunityManager.getInstance(MyOftenBuyActivity.this).initToService1(service);
						ArrayList<Price> prices = new ArrayList();
						prices.add(new Gson().fromJson(array.optJSONObject(i).toString(), Price.class));
						service.setPrices(prices);
						CartManager.getInstance(MyOftenBuyActivity.this).syncPricesBuyCount(service);
						services.add(service);
					}
					noDataView.setVisibility(View.GONE);
					refreshSupermarketContent(isRefresh, services.size());
					// With fewer than 10 rows, the first service page is also loaded to fill out
					// the list.
					if (services.size() < 10) {
						reloadSerContent(true);
					}
				} else {
					// An empty supermarket page switches to services for all later loads.
					isLoadServiceList = true;
					if(startLoadService){
						reloadSerContent(isRefresh);
					}else {
						reloadSerContent(true);
					}
				}
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(MyOftenBuyActivity.this, error);
				if (isRefresh) {
					mListView.onRefreshFinish();
				} else {
					mListView.onLoadFinish(true);
				}
			}
		});
	}

	private void reloadSerContent(final boolean isRefresh) {
		// The offset counts only service rows, for example 22 rows of which 7 are supermarket
		// gives 15.
		int startIndex = isRefresh ? 0 : services.size() - supermarketCount;
		ServiceManager.getInstance(this).loadOftenBuyForService(startIndex, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject json) {
				if(services == null)
					return;
				startLoadService = true;
				JSONArray array = json.optJSONArray("data");
				if (array != null && array.length() > 0) {
					Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						Service1 service =gson.fromJson(array.optJSONObject(i).toString(), Service1.class);
						// On refresh nothing is cleared here; this contains check, which uses
						// Service1's equals, keeps rows already listed from being added twice.
						if(!services.contains(service)){
							services.add(service);
						}
					}
					noDataView.setVisibility(View.GONE);
					refreshServiceContent(isRefresh);
				} else {
					if (services.size() == 0) {
						noDataView.setVisibility(View.VISIBLE);
					}
					// Passes false, unlike the true passed after a page that had rows.
					mListView.onLoadFinish(false);
				}
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(MyOftenBuyActivity.this, error);
				if (isRefresh) {
					mListView.onRefreshFinish();
				} else {
					mListView.onLoadFinish(true);
				}
			}
		});
	}

	private void refreshSupermarketContent(boolean isRefresh, int totalCount) {
		// Records the row count so the adapter can tell supermarket rows from the service rows
		// that follow.
		supermarketCount = totalCount;
		try {
			if (mAdapter != null) {
				mAdapter.setSupermarketViewCount(totalCount);
				mAdapter.notifyDataSetChanged();
			} else {
				// The adapter is built once and shares the services list, so later changes to that
				// list need only notifyDataSetChanged.
				mAdapter = new SupermarketAndServiceAdapter(MyOftenBuyActivity.this, services);
				mAdapter.setSupermarketViewCount(totalCount);
				mListView.setAdapter(mAdapter);
			}

			noDataView.setVisibility(View.GONE);
			refreshCartGoodsCount();
			mListView.onRefreshFinish();
			mListView.onLoadFinish(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshServiceContent(boolean isRefresh) {
		try {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter = new SupermarketAndServiceAdapter(MyOftenBuyActivity.this, services);
				mListView.setAdapter(mAdapter);
			}
			mListView.onRefreshFinish();
			mListView.onLoadFinish(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshCartGoodsCount() {
		int totalCount = CartManager.getInstance(this).getGoodsTotalCount();
		if (totalCount > 0) {
			// The badge is capped: 150 items shows "99+", and a count of 0 hides the badge.
			if (totalCount > 99) {
				textCartNum.setText("99+");
			} else {
				textCartNum.setText(String.valueOf(totalCount));
			}
			textCartNum.setVisibility(View.VISIBLE);
		} else {
			textCartNum.setVisibility(View.GONE);
		}
	}

	@Override
	protected void myOnClick(View view) {
		switch (view.getId()) {
			case R.id.often_buy_back:
				finish();
				break;
			case R.id.often_buy_btn_refresh:
				// Reuses the pull-to-refresh path so the mode is checked again and loading
				// restarts from offset 0.
				new MyRefreshListener().onRefresh();
				break;
			case R.id.often_buy_cart_layout:
				// Opens the cart only when checkIsLogin returns true.
				if (checkIsLogin()) {
					Intent intent = new Intent(this, MyCartActivity.class);
					startActivity(intent);
				}
				break;
		}
	}
}
