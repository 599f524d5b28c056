/*
 * Shown after a demand is released, this screen looks up services similar to the "text" intent
 * extra and lays them out in a grid sized to show every row. loadSimilarList builds the query URL
 * and starts a DownloadCenter task. On success it parses the "data" array into Price objects with
 * Gson, sets the adapter, then computes the grid's height from that adapter. The buttons go back,
 * go to the main screen through openSplash and a broadcast, or open MyDemandActivity and close
 * this screen.
 */
package com.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.adapter.HomeRecommendsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Price;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RestingGridView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDemandFinishActivity extends MyBaseActivity {

	private RestingGridView moreServiceGridView;
	private MyProgressBarDialog mProgressBarDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_demand_finish);

		String text = getIntent().getStringExtra("text");
		
		findViewById(R.id.release_finish_back).setOnClickListener(this);
		findViewById(R.id.appoint_btn_main).setOnClickListener(this);
		findViewById(R.id.appoint_btn_to_demand).setOnClickListener(this);
		moreServiceGridView = (RestingGridView) findViewById(R.id.me_more_service_gridview);
		mProgressBarDialog = new MyProgressBarDialog(this);
		
		loadSimilarList(text);
	}
	
	/**
	 * The dialog is shown before the request and closed in both callbacks.
	 */
	private void loadSimilarList(String text) {
		mProgressBarDialog.show();
		StringBuilder builder = new StringBuilder();
		builder.append(DaowayApplication.BASE_URL); 
		builder.append("/daoway/rest/servicePrice/similar");
		// Fixed query of size 50 and isMain 1, followed by the demand text URL-encoded as UTF-8.
		builder.append("?size=").append(50).append("&isMain=").append(1);
		try {
			builder.append("&text=").append(URLEncoder.encode(text,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
		// Location and city are added only when a community is known; otherwise the search runs on
		// the text alone.
		if (community != null ) {
			builder.append("&lat=").append(community.getLat()).append("&lot=").append(community.getLot());
			try {
				builder.append("&manualCity=").append(URLEncoder.encode(community.getCity(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		DownloadTask task = new DownloadTask();
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		task.mUrl = builder.toString();
		task.mIsSimple = true;
		task.mTag = "loadSimilarList";
		task.mId = "loadSimilarList";
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject response) {
				JSONArray array = response.optJSONArray("data");
				if (null != array) {
					ArrayList<Price> prices = new ArrayList<Price>();
					Gson gson = new Gson();
					for(int i=0; i < array.length(); i++) {
						Price price = gson.fromJson(array.optJSONObject(i).toString(), Price.class);
						prices.add(price);
					}
					moreServiceGridView.setAdapter(new HomeRecommendsAdapter(ReleaseDemandFinishActivity.this,
							prices, ""));
					// The height is set after the adapter so that it measures the new items.
					setGridViewHeightBasedOnChildren(ReleaseDemandFinishActivity.this, moreServiceGridView);
				}
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
			}
			
			@Override
			public void onFail(String error) {
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
				MyToast.showToast(ReleaseDemandFinishActivity.this, error);
			}
		});
	}
	
	/**
	 * Sets the grid's layout height to fit all its rows, assuming two columns.
	 */
	public void setGridViewHeightBasedOnChildren(Context context,GridView gridView) {  
		// 获取grideView的适配器  
		ListAdapter listAdapter = gridView.getAdapter();  
		if (listAdapter == null) {  
			return;  
		}  
		// 求出子项的总高度，即求出此GridView的总高度  
		int totalHeight = 0;  
		int hengjuli =  DisplayUtil.dip2px(context, 4);
		int ZH;
		// The row count rounds up: 5 items give 5/2 + 1 = 3 rows and 4 give 2. An empty adapter
		// gives 0 rows, so the height becomes 0.
		if (listAdapter.getCount() % 2 > 0) {  
			ZH = listAdapter.getCount() / 2 + 1;  
		} else {  
			ZH = listAdapter.getCount() / 2;  
		}  
		// Sums the measured heights of the first ZH adapter items, one per row. Each is measured
		// unconstrained with measure(0, 0).
		for (int i = 0; i < ZH; i++) {  
			// 获取gridview的每一个item  
			View listItem = listAdapter.getView(i, null, gridView);  
			// 测量这个view  
			listItem.measure(0, 0);  
			// 将这个测量后的高度累加  
			totalHeight += listItem.getMeasuredHeight();  
		}  
		// 获取gridview的布局参数  
		ViewGroup.LayoutParams params = gridView.getLayoutParams();  
		// Adds 4dp of spacing per row. Three rows of 100px at 2px per dp come to 300 + 8 × 3 =
		// 324.
		params.height = totalHeight + (hengjuli) * (ZH);  
		// 设置gridview  
		gridView.setLayoutParams(params);  
	} 
	
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.release_finish_back:
			finish();
			break;
		case R.id.appoint_btn_main:
			openSplash();
			// Sends the change_activity broadcast with changeActivityId 1; unlike the demand
			// button, this case does not finish the screen.
			Intent bIntent = new Intent("com.android.daojia.broadcast.change_activity");
			bIntent.putExtra("changeActivityId", 1);
			sendBroadcast(bIntent);
			break;
		case R.id.appoint_btn_to_demand:
			Intent intent = new Intent(ReleaseDemandFinishActivity.this,
					MyDemandActivity.class);
			startActivity(intent);
			// Finishes after starting MyDemandActivity, so pressing back from the demand list
			// skips this screen.
			finish();
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return ReleaseDemandFinishActivity.class.getSimpleName();
	}
}
