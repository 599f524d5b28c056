/*
 * Lists the services a given coupon can be used for, fetched through the service manager into a
 * pull-to-refresh list. The coupon id comes from the launching intent. onStart, the refresh button
 * and pull-to-refresh all call startLoad(true), whose callback replaces services with the parsed
 * response and passes them to refreshbessemShopLayout. That method creates or notifies the shared
 * ServiceAdapter, toggles the empty view, ends the refresh and load-more states, and records the
 * new size in mSize.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.bean.Service1;
import com.android.bean.ShopPathFrom;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.ServiceAdapter;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BessemShopActivity extends MyBaseActivity{
	private RefreshListView bessemShopListView;
	private MyProgressBarDialog mProgressDialog;
	private View noNetworkView,noDataView;
	private ServiceAdapter mServiceAdapter;
	
	private String couponId;
	private ArrayList<Service1> services;
	private int mSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When restored from saved state, the activity hands off to openSplash and returns before
		// setting up any views.
		if(savedInstanceState!=null){
			openSplash();
			return ;
		}
		setContentView(R.layout.activity_bessem_shop);
		mProgressDialog=new MyProgressBarDialog(this);
		Intent i = getIntent();
		couponId = i.getStringExtra("couponId");
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Loading in onStart refreshes the list every time the screen becomes visible again.
		startLoad(true);
	}
		
	private void initView() {
		bessemShopListView=(RefreshListView) findViewById(R.id.bessem_shop_listView);
		noNetworkView=findViewById(R.id.bessem_shop_layout_connection_error_bg);
		noDataView=findViewById(R.id.bessem_shop_no_service_layout);
		
		bessemShopListView.initFooterView();
		bessemShopListView.setOnRefreshListener(new MySearchRefreshListener());
		bessemShopListView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_text));
		bessemShopListView.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh_text));
		bessemShopListView.setRefreshingText(getResources().getString(R.string.refreshing_text));
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.bessem_shop_btn_back:
			finish();
			break;
		case R.id.bessem_shop_btn_refresh:
			startLoad(true);
			break;
		}
	}
	
	private void startLoad(boolean isStartRefresh){
		// The dialog is created here if onCreate did not create it.
		if(mProgressDialog==null)
			mProgressDialog=new MyProgressBarDialog(this);
		mProgressDialog.show();
		// Every caller in this class passes true, so the first argument to loadServicesForCoupon
		// is always 0, with 20 as the second.
		if(isStartRefresh)
			mSize=0;
		ServiceManager.getInstance(this).loadServicesForCoupon(mSize, 20, couponId,new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject jo) {
				JSONArray datas = jo.optJSONArray("data");
				if(services==null){
					services=new ArrayList<Service1>();
				}else{
					// Clearing keeps the same list object that was handed to the adapter on the
					// first load, so notifyDataSetChanged sees the new contents.
					services.clear();
				}
				if (datas != null) {
					Gson gson = new Gson();
					for (int i = 0; i < datas.length(); i++) {
						Service1 s = gson.fromJson(datas.optJSONObject(i).toString(),Service1.class);
						services.add(s);
					}
				}
				mProgressDialog.cancel();
				refreshbessemShopLayout();
				noNetworkView.setVisibility(View.GONE);
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(BessemShopActivity.this, error);
				// The no-network view appears only when the device has no connection; any other
				// failure shows just the toast.
				if(!CommonUtils.isNetWorkConnected(BessemShopActivity.this)){
					noNetworkView.setVisibility(View.VISIBLE);
				}
				mProgressDialog.cancel();
				if(bessemShopListView!=null)
					bessemShopListView.onRefreshFinish();
			}
		});
	}
	
	private void refreshbessemShopLayout(){
		int mNowSize = services.size();
		if(mServiceAdapter!=null)
			mServiceAdapter.notifyDataSetChanged();
		else{
			mServiceAdapter=new ServiceAdapter(this, services, ShopPathFrom.SHOP_DISCOUNT, null);
			bessemShopListView.setAdapter(mServiceAdapter);
		}
		if (mNowSize > 0) {
			noDataView.setVisibility(View.GONE);
		} else {
			noDataView.setVisibility(View.VISIBLE);
		}
		bessemShopListView.onRefreshFinish();
		// Load-more stays enabled only when this load grew the list. Going from mSize 0 to 20
		// items passes true, while an empty result passes false.
		bessemShopListView.onLoadFinish(mSize<mNowSize);
		mSize=mNowSize;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String currentActivityName() {
		return BessemShopActivity.class.getSimpleName();
	}
	
	private class MySearchRefreshListener implements RefreshListView.OnRefreshListener {
		@Override
		public void onRefresh() {
			startLoad(true);
		}
		@Override
		public void onLoadMoreData() {
			// Load-more fetches nothing here; it only ends the footer's loading state.
			bessemShopListView.onLoadFinish(false);
		}
	}
	
}
