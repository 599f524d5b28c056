/*
 * Displays the user's balance income entries in a paged pull-to-refresh list. Each onStart and
 * each pull-down calls getIncomeData(true), which asks UserManager for PAGE_COUNT items from
 * offset 0, while load-more asks from the current list size. The success callback parses
 * data.details into IncomeItem objects and replaces or extends incomes. refreshIncomes then marks
 * the first entry of each calendar day, updates the footer and the no-data layout, and notifies
 * MyAdapter, which renders each item through a ViewHolder.
 */
package com.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bean.IncomeItem;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShopIncomeDetail extends MyBaseActivity {
	
	/**
	 * Backing list for MyAdapter; created in onCreate before the adapter is attached so getCount
	 * sees an empty list.
	 */
	private List<IncomeItem> incomes;
	/**
	 * Page size for each request, also used in the has-more test in refreshIncomes.
	 */
	private static final int PAGE_COUNT = 20;
	private RefreshListView incomeListview;
	/**
	 * Offset of the next request; set in getIncomeData and reset to the list size in
	 * refreshIncomes.
	 */
	private int currCount;
	private MyAdapter adapter;
	private View noDataLayout;
	
	private MyProgressBarDialog pDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shop_income_details);
		
		findViewById(R.id.my_shop_income_details_back).setOnClickListener(this);
		incomeListview = (RefreshListView)findViewById(R.id.my_shop_income_details_listview);

		incomeListview.initFooterView();
		incomeListview.setOnRefreshListener(new MyOnRefreshListener());
		findViewById(R.id.my_shop_income_details_layout)
				.setOnClickListener(this);
		noDataLayout = findViewById(R.id.my_shop_income_details_no_data_layout);
		incomes = new ArrayList<IncomeItem>();
		adapter = new MyAdapter();
		incomeListview.setAdapter(adapter);
		pDialog = new MyProgressBarDialog(this);
	}
	
	@Override
    public void onStart() {
        super.onStart();
		// Reloads from offset 0 every time the activity becomes visible, not only on first
		// creation.
		getIncomeData(true);
    }
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.my_shop_income_details_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener{

		@Override
		public void onRefresh() {
			getIncomeData(true);
		}

		@Override
		public void onLoadMoreData() {
			getIncomeData(false);
		}
		
	}
	
	private void getIncomeData(final boolean isRefresh){
		// The dialog is shown on every request and cancelled in both callbacks.
		pDialog.show();
		if (isRefresh) {
			currCount = 0;
		} else {
			currCount = incomes.size();
		}
		UserManager.getInstance(MyShopIncomeDetail.this).loadBalanceIncomeItems(currCount, PAGE_COUNT, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject data = jsonObject.optJSONObject("data");
				// The list is cleared before data is checked, so a refresh whose response has no
				// data empties the list.
				if (isRefresh) {
					incomes.clear();
				}
				if (data != null) {
					JSONArray details = data.optJSONArray("details");
					if (details != null) {
						
						ArrayList<IncomeItem> incomeList = new ArrayList<IncomeItem>();
						Gson gson = new Gson();
						for (int i = 0; i < details.length(); i++) {
							incomeList.add(gson.fromJson(details
									.optJSONObject(i).toString(),
									IncomeItem.class));
						}
						incomes.addAll(incomeList);
					}
				}
				refreshIncomes();
				pDialog.cancel();
			}
			
			@Override
			public void onFail(String exception) {
				MyToast.showToast(MyShopIncomeDetail.this, exception);
				if (pDialog != null) 
					{
						pDialog.cancel();
					}
				if (incomeListview!=null) 
				{
					// Failure passes false, unlike a full page in refreshIncomes.
					incomeListview.onLoadFinish(false);
					incomeListview.onRefreshFinish();
				}
			}
		});
	}

	private void refreshIncomes() {
		// Runs before the adapter is notified, so the first-of-day flags are current when rows
		// render.
		findByTime();
		int size = incomes.size();
		// 只有本页取满时才可能还有更多数据
		incomeListview.onLoadFinish(currCount < size && size % PAGE_COUNT == 0);
		currCount = size;
		incomeListview.onRefreshFinish();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MyAdapter();
			incomeListview.setAdapter(adapter);
		}
		if (currCount > 0) {
			noDataLayout.setVisibility(View.GONE);
		} else {
			noDataLayout.setVisibility(View.VISIBLE);
		}
	}


	private class MyAdapter extends BaseAdapter {
		/**
		 * Times are shown as yyyy-MM-dd HH:mm and amounts with two decimals.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		private DecimalFormat format = new DecimalFormat("#0.00");

		@Override
		public int getCount() {
			return incomes == null ? 0 : incomes.size();
		}

		@Override
		public Object getItem(int position) {
			return incomes==null?null : incomes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(MyShopIncomeDetail.this,
						R.layout.item_shop_income_details, null);
				holder.name = (TextView) view
						.findViewById(R.id.withdrawal_item_name);
				holder.time = (TextView) view
						.findViewById(R.id.withdrawal_item_time);
				holder.money = (TextView) view
						.findViewById(R.id.withdrawal_item_money);
				holder.remaining_sum = (TextView) view
						.findViewById(R.id.withdrawal_item_remaining_sum);
				holder.type = (TextView) view
						.findViewById(R.id.withdrawal_item_type);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			IncomeItem income = incomes.get(position);
			
			String incomeName = income.getType();
			// A literal "null" string from the server is treated like an empty type.
			if(TextUtils.isEmpty(incomeName) || TextUtils.equals("null", incomeName)){
				incomeName= "";
			} 
			holder.name.setText(incomeName);
			
			long balAncetime = income.getBalancetime();
			// A balance time of 0 is shown as a blank.
			String time_str = balAncetime == 0 ? "" : sdf.format(new Date(balAncetime));
			holder.time.setText(time_str);
			
			double bill = income.getBill();
			// Non-negative amounts get a plus sign: 12.5 shows "+12.50", -3 shows "-3.00" and 0
			// shows "+0.00".
			String money_str = bill >= 0 ? "+" : "";
			money_str = money_str + format.format(bill);
			holder.money.setText(money_str);
			
			String blance = format.format(income.getBalance());
			holder.remaining_sum.setText(String.format("\u4f59\u989d %s",blance));
			
			String type = income.getNote();
			// The text is set in both branches because recycled rows would otherwise keep an
			// earlier note.
			if (!TextUtils.isEmpty(type)) {
				
				holder.type.setText(String.format("(%s)", type));
			}else {
				holder.type.setText("");
			}
			return view;
		}
	}
	
	/**
	 * Caches a row's text views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		TextView money;
		TextView remaining_sum;
		TextView type;
	}
	
	
	/**
	 * 标记每天的第一条记录
	 */
	private void findByTime() {
		// Compares each item only with the previous first-of-day item, using month and day but not
		// year. Dates Mar 5, Mar 5, Mar 6 give true, false, true. Because the values start at 0,
		// the first item is always marked.
		int lastMonth = 0;
		int lastDay = 0;
		for (int i = 0; i < incomes.size(); i++) {
			long date = incomes.get(i).getCreatetime();
			// Calendar uses the device's default time zone, which decides where day boundaries
			// fall.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			int monthOfYear = cal.get(Calendar.MONTH) + 1;
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			if (lastDay == dayOfMonth && lastMonth == monthOfYear) {
				incomes.get(i).setFirst(false);
				continue;
			}
			incomes.get(i).setFirst(true);
			lastMonth = monthOfYear;
			lastDay = dayOfMonth;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	protected String currentActivityName() {
		return MyShopIncomeDetail.class.getSimpleName();
	}
}
