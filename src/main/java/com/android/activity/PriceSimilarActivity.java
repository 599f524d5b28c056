/*
 * Lists Price items in one of two modes picked by the "isHistory" intent extra: services similar
 * to the "priceId" extra, loaded once with refresh and paging turned off, or the user's browsing
 * history, loaded in pages with pull-to-refresh and load-more. Each load shows the progress
 * dialog, then a ServiceManager callback parses the response's "data" array into Price objects
 * with Gson. History pages accumulate in prices, and refreshPriceListView compares its size with
 * currCount to tell the list whether the last page added anything. In history mode the
 * clear-history request finishes the screen one second after it succeeds.
 */
package com.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.adapter.HomeServiceAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Price;
import com.android.bean.User;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceSimilarActivity extends MyBaseActivity {

	/**
	 * History items collected across pages; only history mode fills it, and the first loadHistory
	 * call creates it.
	 */
	private ArrayList<Price> prices;
	private RefreshListView mListView;
	private HomeServiceAdapter mAdapter;
	private boolean isHistory;
	private MyProgressBarDialog mProgressBarDialog;
	/**
	 * Size of prices after the previous history load; reset to 0 on refresh so the next comparison
	 * starts from an empty list.
	 */
	private int currCount;

	/**
	 * Similar mode builds a fresh adapter from the result and leaves prices, mAdapter and
	 * currCount untouched. If the response has no "data" array the list stays as it was, but the
	 * dialog still closes.
	 */
	private void loadSimilar(String priceId) {
		mProgressBarDialog.show();
		ServiceManager.getInstance(this)
				.loadPriceSimilar(priceId, 50, new MyDownloadListener() {

					public void onSuccess(JSONObject response) {
						JSONArray array = response.optJSONArray("data");
						if (null != array) {
							ArrayList<Price> similarPrices = new ArrayList<Price>();
							Gson gson = new Gson();
							for (int i = 0; i < array.length(); i++) {
								Price price = gson.fromJson(array
										.optJSONObject(i).toString(),
										Price.class);
								similarPrices.add(price);
							}
							mListView.setAdapter(new HomeServiceAdapter(
									PriceSimilarActivity.this, similarPrices, null));
						}
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
					}

					@Override
					public void onFail(String message) {
						MyToast.showToast(PriceSimilarActivity.this, message);
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
					}
				});
	}

	private void loadHistory(final boolean isRefresh) {
		if (prices == null) {
			prices = new ArrayList<Price>();
		}
		// Offset paging: with 20 items held, a load-more asks from start 20, while a refresh asks
		// from 0.
		int start = isRefresh ? 0 : prices.size();
		if (isRefresh) {
			currCount = 0;
		}
		mProgressBarDialog.show();
		ServiceManager.getInstance(this).loadBrowsingHistory(start,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject response) {

						JSONArray array = response.optJSONArray("data");
						ArrayList<Price> data = new ArrayList<Price>();
						if (null != array) {
							Gson gson = new Gson();
							for (int i = 0; i < array.length(); i++) {
								Price price = gson.fromJson(array
										.optJSONObject(i).toString(),
										Price.class);
								price.setInDistanceScope(true);
								data.add(price);
							}
						}
						// Old items are dropped only once the refreshed page arrives, so a failed
						// refresh keeps the current list.
						if (isRefresh) {
							prices.clear();
						}
						prices.addAll(data);

						refreshPriceListView();
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
					}

					@Override
					public void onFail(String message) {
						MyToast.showToast(PriceSimilarActivity.this, message);
						if (mProgressBarDialog != null) {
							mProgressBarDialog.cancel();
						}
					}
				});
	}

	/**
	 * The first call creates the adapter over the shared prices list; later calls only notify it,
	 * because the same list object is reused.
	 */
	private void refreshPriceListView() {
		if (mAdapter == null) {
			mAdapter = new HomeServiceAdapter(this, prices, null);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		mListView.onRefreshFinish();
		// True only when the last load grew the list. With currCount 20 and size 35 it is true; if
		// the next page is empty, 35 equals 35 and it is false.
		mListView.onLoadFinish(currCount < prices.size());
		currCount = prices.size();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.price_similar_btn_clear:
			// The clear button is made visible and wired only in history mode, and this check
			// ignores it otherwise.
			if (isHistory) {
				MyAlertDialog dialog = new MyAlertDialog(this);
				dialog.setTitle("确定清除所有浏览记录？");
				dialog.setNegativeButton("取消", null);
				dialog.setPositiveButton("确定清除", (v1) -> {
					dialog.dismiss();
					requestClearHistory();
				});
			}
			break;
		case R.id.price_similar_btn_back:
			this.finish();
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return PriceSimilarActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_similar);

		findViewById(R.id.price_similar_btn_back).setOnClickListener(this);

		mListView = (RefreshListView) findViewById(R.id.price_similar_listview);
		mListView.initFooterView();
		// The listener is set before isHistory is read, which works because each callback checks
		// the flag when it fires. In similar mode the callbacks only end the refresh or load
		// state.
		mListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (isHistory) {
					loadHistory(true);
				} else {
					mListView.onRefreshFinish();
				}
			}

			@Override
			public void onLoadMoreData() {
				if (isHistory) {
					loadHistory(false);
				} else {
					mListView.onLoadFinish(false);
				}
			}
		});

		mProgressBarDialog = new MyProgressBarDialog(this);
		isHistory = getIntent().getBooleanExtra("isHistory", false);

		if (!isHistory) {
			// Similar results are not paged, so refresh is disabled and the load footer is
			// finished straight away.
			mListView.setAllowRefresh(false);
			mListView.onLoadFinish(false);
			loadSimilar(getIntent().getStringExtra("priceId"));
		} else {
			TextView tvTile = (TextView) findViewById(R.id.price_similar_tv_title);
			Button btnClear = (Button) findViewById(R.id.price_similar_btn_clear);
			tvTile.setText("浏览历史");
			btnClear.setOnClickListener(this);
			btnClear.setVisibility(View.VISIBLE);
			loadHistory(true);
		}
	}

	private void requestClearHistory() {
		User user = UserManager.getInstance(this).getUser();
		// Without a logged-in user no request is sent; loginFromLocal is called instead and the
		// history stays.
		if (user == null) {
			UserManager.getInstance(this).loginFromLocal(null);
			return;
		}
		mProgressBarDialog.show();
		String userId = user.getUserId();
		String url = DaowayApplication.BASE_URL
				+ "/daoway/rest/service_items/history/clear?userId=" + userId;

		DownloadTask task = new DownloadTask();
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "requestClearHistory";
		task.mId = "requestClearHistory";
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject response) {
				MyToast.showToast(PriceSimilarActivity.this, "浏览记录已清除");
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
				// Finishes one second after the success toast; a failure keeps the screen open.
				new Handler().postDelayed(() -> {
					PriceSimilarActivity.this.finish();
				}, 1 * 1000);
			}

			@Override
			public void onFail(String error) {
				MyToast.showToast(PriceSimilarActivity.this, error);
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
			}
		});
	}
}
