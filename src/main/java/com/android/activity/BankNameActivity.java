/*
 * Shows a fixed list of 22 names in a ListView and returns the tapped one to the caller as an
 * activity result. addListName fills nameList before the adapter is attached, and the inner
 * adapter reads that same list for its count, its items and each row's text. A tap puts the chosen
 * name under the "bankName" extra with result code 100 and closes the screen. The back view closes
 * the screen without setting a result.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.daojia.R;

import java.util.ArrayList;

public class BankNameActivity extends MyBaseActivity implements AdapterView.OnItemClickListener{
	private ListView bankListView;
	private ArrayList<String> nameList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card);
		
		// nameList must exist before the adapter is attached, because getCount reads its size as
		// soon as the ListView asks for rows.
		addListName();
		
		bankListView=(ListView) findViewById(R.id.bank_card_listview);
		bankListView.setOnItemClickListener(this);
		
		findViewById(R.id.bank_back).setOnClickListener(this);
		
		bankListView.setAdapter(new AddressAdapter());
	}
	
	private void addListName(){
		nameList=new ArrayList<String>();
		nameList.add("中国工商银行");
		nameList.add("中国农业银行");
		nameList.add("中国建设银行");
		nameList.add("中国银行");
		nameList.add("招商银行");
		nameList.add("交通银行");
		nameList.add("中国民生银行");
		nameList.add("中信银行");
		nameList.add("兴业银行");
		nameList.add("浦发银行");
		nameList.add("中国光大银行");
		nameList.add("广发银行");
		nameList.add("北京银行");
		nameList.add("华夏银行");
		nameList.add("中国邮政储蓄银行");
		nameList.add("北京农商银行");
		nameList.add("江苏银行");
		nameList.add("江苏省农信社");
		nameList.add("平安银行");
		nameList.add("上海银行");
		nameList.add("浙商银行");
		nameList.add("东亚银行");
	}
	
	@Override
	protected void myOnClick(View v) {
		if(v.getId()==R.id.bank_back){
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent();
		// The id equals the row position, because getItemId returns position, so tapping the third
		// row (id 2) returns nameList.get(2).
		i.putExtra("bankName", nameList.get((int)id));
		setResult(100, i);
		finish();
	}
	
	class AddressAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return nameList.size();
		}

		@Override
		public Object getItem(int position) {
			return nameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			ViewHolder holder;
			// Rows are recycled. A new row is inflated and its TextView cached in a ViewHolder tag
			// only when convertView is null; a recycled row reuses its cached holder and only gets
			// new text.
			if(convertView==null){
				holder=new ViewHolder();
				view=View.inflate(BankNameActivity.this, R.layout.layout_binding_card, null);
				holder.tvAddress=(TextView) view.findViewById(R.id.binding_card_txt);
				view.setTag(holder);
			}else{
				view=convertView;
				holder=(ViewHolder) view.getTag();
			}
			holder.tvAddress.setText(nameList.get(position));
			return view;
		}
		
		private class ViewHolder{
			private TextView tvAddress;
		}
		
	}
	
	@Override
	protected String currentActivityName() {
		return BankNameActivity.class.getSimpleName();
	}
}
