/*
 * Shows the signed-in user's complaint records in a paged pull-to-refresh list that three tabs
 * (ALL, NEW, DONE) filter. A tab click sets mState, restyles the tabs through setBtnSelected and
 * calls loadReportData(true), which builds the list URL from the user id, a start offset and an
 * optional status and hands it to DownloadCenter. The success callback turns each element of the
 * "data" array into a Report, then replaces or extends mReportList and calls
 * refreshReportListView. That method creates the adapter on first use, tells the list whether more
 * pages may follow and toggles the empty view. With no user, loading waits for gotoLogin, which
 * reloads after a local login succeeds.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.fragment.OrdersFragment;
import com.android.adapter.ReportAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Report;
import com.android.bean.User;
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

/**
 * 点击进入界面，当判断有无权限了，再去请求列表。
 */
public class MyReportActivity extends MyBaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Drives both pull-down refresh and load-more through MyRefreshListene, and reports the end of
	 * each load back through onLoadFinish and onRefreshFinish.
	 */
	private RefreshListView mListView;
	private TextView tvNoData;
	private View noDataView;
	private ReportAdapter mReportAdapter;
	/**
	 * Records shared by the loader and the adapter; created on first load and cleared only when a
	 * refresh response arrives.
	 */
	private ArrayList<Report> mReportList;
	/**
	 * Selected tab; it decides the status query parameter and which empty-list text is shown.
	 */
	private ReportStatu mState;
	private MyProgressBarDialog mProgressBarDialog;
	private View mTab1, mTab2, mTab3;
	private TextView mTvTab1, mTvTab2, mTvTab3;
	/**
	 * Start offset of the next request; set before each request and reset to the list size after
	 * each successful render.
	 */
	private int currCount;
	
	/**
	 * The constant names double as the status values sent to the server, because the default enum
	 * toString returns the name.
	 */
	private enum ReportStatu
	{
		ALL, NEW, DONE;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_report);
		mProgressBarDialog = new MyProgressBarDialog(this);
		findViewById(R.id.my_report_btn_back).setOnClickListener(this);
		findViewById(R.id.my_report_btn_consult).setOnClickListener(this);
		noDataView = findViewById(R.id.my_report_img_no_data);
		tvNoData = (TextView) findViewById(R.id.my_report_tv_no_data);
		mListView = (RefreshListView) findViewById(R.id.my_report_listview);
		mTab1 = findViewById(R.id.my_report_tabwidget_1);
		mTab2 = findViewById(R.id.my_report_tabwidget_2);
		mTab3 = findViewById(R.id.my_report_tabwidget_3);
		mTvTab1 = (TextView) findViewById(R.id.my_report_tabwidget_text_1);
		mTvTab2 = (TextView) findViewById(R.id.my_report_tabwidget_text_2);
		mTvTab3 = (TextView) findViewById(R.id.my_report_tabwidget_text_3);
		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);
		mListView.initFooterView();
		mListView.setOnRefreshListener(new MyRefreshListene());
		mListView.setOnItemClickListener(this);
		mListView.setOverShowMoreView(true);
		// Starting on ALL means the first request carries no status filter.
		mState = ReportStatu.ALL;
		setBtnSelected();
		loadReportData(true);
	}
	
	/**
	 * 
	 * @param isRefresh 是否是刷新网络操作
	 */
	private void loadReportData(boolean isRefresh)
	{
		if(mReportList == null)
		{
			mReportList = new ArrayList<Report>();
		}
		// A refresh always asks from 0, while load-more asks from the current size; with 40
		// records held, load-more sends start=40.
		if(isRefresh)
		{
			currCount = 0;
		}
		else
		{
			currCount = mReportList.size();
		}
		final User user = UserManager.getInstance(this).getUser();
		// Without a user, nothing is requested; gotoLogin calls loadReportData(true) again only if
		// the local login succeeds.
		if(user == null)
		{
			gotoLogin();
			return;
		}
		StringBuilder url = new StringBuilder();
		url.append(DaowayApplication.BASE_URL);
		url.append("/daoway/rest/tipoff/list");
		url.append("?userId=");
		url.append(user.getUserId());
		url.append("&start=");
		url.append(currCount);
		url.append("&size=");
		// Fixed page size of 20 records per request.
		url.append(20);
		//ALL 类型不传status：
		if(mState != ReportStatu.ALL)
		{
			// Sends "NEW" or "DONE" as the enum name.
			url.append("&status=");
			url.append(mState.toString());
		}
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.mUrl = url.toString();
		downloadTask.mIsSimple = true;
		downloadTask.mTag = "loadReportData";
		// The id includes the offset, so each page gets a distinct task id.
		downloadTask.mId = "loadReportData" + currCount;
		downloadTask.cookieStatus = 2;
		DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener()
		{
			
			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				// A missing "data" array yields an empty page, so a refresh then falls through to
				// the no-data view.
				JSONArray dataJsonArray = jsonObject.optJSONArray("data");
				ArrayList<Report> dataList = new ArrayList<Report>();
				if (dataJsonArray != null)
				{
					Gson gson = new Gson();
					for (int i = 0; i < dataJsonArray.length(); i++)
					{
						dataList.add(gson.fromJson(dataJsonArray.optJSONObject(i).toString(), Report.class));
					}
				}
				// The old rows stay on screen until the response arrives, and only then are they
				// cleared.
				if(isRefresh)
				{
					mReportList.clear();
				}
				mReportList.addAll(dataList);
				refreshReportListView();
				mProgressBarDialog.cancel();
			}
			
			@Override
			public void onFail(String exception)
			{
				MyToast.showToast(MyReportActivity.this, exception);
				if (mProgressBarDialog != null)
				{
					mProgressBarDialog.cancel();
				}
				if(mListView != null)
				{
					// Passes true, the same value refreshReportListView passes when a page added
					// rows.
					mListView.onLoadFinish(true);
					mListView.onRefreshFinish();
				}
			}
		});
	}
	
	/**
	 * Binds mReportList to the list, updates the footer and pull states, and picks the empty-state
	 * text by tab.
	 */
	private void refreshReportListView()
	{
		if(mReportAdapter == null)
		{
			// The adapter's callback reloads from offset 0.
			mReportAdapter = new ReportAdapter(this, mReportList, new OrdersFragment.OnRefreshOrdersListener()
			{
				
				@Override
				public void onRefresh()
				{
					// 点击刷新列表：
					loadReportData(true);
				}
			});
			mListView.setAdapter(mReportAdapter);
		}
		else
		{
			mReportAdapter.notifyDataSetChanged();
		}
		int count = mReportList.size();
		// Compares the offset used for the request with the new size. For example, currCount 20
		// and count 40 gives true, while a load-more that adds nothing leaves count 20 and gives
		// false.
		mListView.onLoadFinish(currCount < count);
		mListView.onRefreshFinish();
		// Must follow the comparison above, which needs the pre-request offset.
		currCount = count;
		// 当前无任何投诉记录：
		if (count == 0)
		{
			// The text depends on the tab; ALL falls to default.
			switch (mState)
			{
			case NEW:
				// 待处理
				tvNoData.setText("\u6ca1\u6709\u5f85\u5904\u7406\u7684\u6295\u8bc9\u8bb0\u5f55");
				break;
			case DONE:
				// 已处理
				tvNoData.setText("\u6ca1\u6709\u5df2\u5904\u7406\u7684\u6295\u8bc9\u8bb0\u5f55");
				break;
			// 全部
			default:
				tvNoData.setText("\u60a8\u8fd8\u6ca1\u6709\u4efb\u4f55\u6295\u8bc9\u8bb0\u5f55");
				break;
			}
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			noDataView.setVisibility(View.GONE);
		}
	}
	
	private void gotoLogin()
	{
		UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener()
		{
			
			@Override
			public void onSuccess(User user)
			{
				loadReportData(true);
			}
			
			@Override
			public void onFail(String exception)
			{
				
			}
		});
	}
	
	@Override
	protected void myOnClick(View v)
	{
		// Clicks arrive here from the base class because views register this activity as their
		// listener. Each tab case scrolls to the top, switches state, restyles the tabs and
		// reloads from offset 0.
		switch (v.getId())
		{
		case R.id.my_report_btn_back:
			finish();
			break;
		case R.id.my_report_btn_consult:
			// 投诉：如何发起投诉
			showReportDialog();
			break;
		case R.id.my_report_tabwidget_1:
			// 全部
			mListView.setSelection(0);
			mState = ReportStatu.ALL;
			setBtnSelected();
			loadReportData(true);
			break;
		case R.id.my_report_tabwidget_2:
			// 待处理
			mListView.setSelection(0);
			mState = ReportStatu.NEW;
			setBtnSelected();
			loadReportData(true);
			break;
		case R.id.my_report_tabwidget_3:
			// 已处理
			mListView.setSelection(0);
			mState = ReportStatu.DONE;
			setBtnSelected();
			loadReportData(true);
			break;
		default:
			break;
		}
	}
	
	private void showReportDialog()
	{
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		// Two-button dialog; the negative button gets a null listener, and the positive button's
		// listener below finishes this screen.
		mDialog.setTitle("\u5982\u4f55\u53d1\u8d77\u6295\u8bc9\uff1f");
		mDialog.setMessage("\u8bf7\u8fdb\u5165\u201c\u8ba2\u5355\u201d\u5217\u8868\u627e\u5230\u8981\u6295\u8bc9\u7684\u8ba2\u5355\uff0c\u70b9\u51fb\u8ba2\u5355\u8be6\u60c5\u5de6\u4e0b\u89d2\u201c\u6295\u8bc9\u4e3e\u62a5\u201d\u529f\u80fd\u53d1\u8d77\u6295\u8bc9\uff0c\u5e73\u53f0\u5c06\u4e8e3\u4e2a\u5de5\u4f5c\u65e5\u5185\u5904\u7406\u3002");
		mDialog.setNegativeButton("\u53d6\u6d88", null);
		mDialog.setPositiveButton("\u73b0\u5728\u53bb\u6295\u8bc9", new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
				finish();// 通过广播切换到订单页面
				// The action string and the changeActivityId value of 3 are for a receiver outside
				// this class.
				Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
				intent.putExtra("changeActivityId", 3);
				sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Selects exactly one tab and gives its label text_5 while the other two get text_hui; ALL and
	 * default share the same branch.
	 */
	private void setBtnSelected()
	{
		switch (mState)
		{
		
		case NEW:
			mTab1.setSelected(false);
			mTab2.setSelected(true);
			mTab3.setSelected(false);
			mTvTab1.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			mTvTab2.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			mTvTab3.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			break;
		case DONE:
			mTab1.setSelected(false);
			mTab2.setSelected(false);
			mTab3.setSelected(true);
			mTvTab1.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			mTvTab2.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			mTvTab3.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			break;
		case ALL:
		default:
			mTab1.setSelected(true);
			mTab2.setSelected(false);
			mTab3.setSelected(false);
			mTvTab1.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			mTvTab2.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			mTvTab3.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			break;
		}
	}
	
	@Override
	protected String currentActivityName()
	{
		return MyReportActivity.class.getSimpleName();
	}
	
	/**
	 * Maps pull-down to a full reload and load-more to loadReportData(false), which appends from
	 * the current list size.
	 */
	public class MyRefreshListene implements RefreshListView.OnRefreshListener
	{
		
		@Override
		public void onRefresh()
		{
			loadReportData(true);
		}
		
		@Override
		public void onLoadMoreData()
		{
			loadReportData(false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int size = mReportList == null ? 0 : mReportList.size();
		if(size > 0)
		{
		}
	}
}
