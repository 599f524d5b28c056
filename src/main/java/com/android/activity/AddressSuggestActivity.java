/*
 * Lets the user type an address and pick from suggestions within a given city. Each text change
 * that has no emoji and differs from the current address starts a findAddressSuggestion request.
 * The download listener parses the reply into the shared mAddrResult field and signals mHandler,
 * which swaps in the result list and creates or refreshes the adapter. Picking a row returns its
 * address and location through setResult, while the completed button returns only the typed text.
 * The address and city survive recreation through the saved instance state.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.bean.AddrResult;
import com.android.bean.AddrResult.ResultEntity;
import com.android.control.order.OrderManager;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.extend.InputStream2String;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddressSuggestActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * address follows the latest text in the field, and selectCity is sent with every query.
     */
    private String address, selectCity;
    private EditText etAddress;
    private MyFlexibleListView mListView;
    private ImageButton ibClear;
    private ArrayList<AddrResult.ResultEntity> addressResultList;
    private AddressAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the launching intent.
        if (savedInstanceState != null) {
            address = savedInstanceState.getString("address");
            selectCity = savedInstanceState.getString("city");
        } else {
            address = getIntent().getStringExtra("address");
            selectCity = getIntent().getStringExtra("city");
        }
        setContentView(R.layout.activity_address_suggest);
        // The listener must exist before the text watcher is added, because the setText below
        // fires onTextChanged, which passes this listener.
        mAddrResultListener = new MyAddrResultDownloadListener();
        etAddress = (EditText) findViewById(R.id.suggestion_address_et_input);
        ibClear = (ImageButton) findViewById(R.id.suggestion_address_ib_clear);
        etAddress.addTextChangedListener(new MyAddressTextWatcher());
        if (address != null) {
            // Prefilling sends no query: setText("X") with address "X" sets tmp to "X", which
            // equals address, so nothing is requested.
            etAddress.setText(address);
        }
        mListView = (MyFlexibleListView) findViewById(R.id.suggestion_address_lv);
        // The list has no adapter until the first result reaches mHandler.
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.suggestion_address_btn_back:
                finish();
                break;
            case R.id.suggestion_address_btn_completed:
                Intent intent = new Intent();
                // Returns the typed text only, with no location extra.
                intent.putExtra("address", address);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.suggestion_address_ib_clear:
                etAddress.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> AdapterView, View view, int i, long l) {
        // Rows are looked up by the row id l, which the adapter gives as the position.
        ResultEntity suggestionAddress = addressResultList.get((int) l);
        // The district and name are joined with no separator, so district "D" and name "N" give
        // "DN".
        this.address = suggestionAddress.getDistrict() + suggestionAddress.getName();
        Intent intent = new Intent();
        intent.putExtra("address", this.address);
        intent.putExtra("location", suggestionAddress.getLocation());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("address", address);
        outState.putString("city", selectCity);
        super.onSaveInstanceState(outState);
    }

    private class MyAddressTextWatcher implements TextWatcher {
        /**
         * Holds the last emoji-free text, which is used to restore the field when an emoji is
         * entered.
         */
        private String tmp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                ibClear.setVisibility(View.VISIBLE);
                String string = s.toString();
                boolean b = Util.containsEmoji(string);
                if (b) {
                    // setText re-enters onTextChanged with the restored text. For example, with
                    // "ab" accepted and then an emoji typed, the nested call sees "ab" equal to
                    // address, sends no query, and leaves address as "ab".
                    etAddress.setText(tmp);
                    MyToast.showToast(AddressSuggestActivity.this, "不支持此表情输入");
                } else {
                    tmp = etAddress.getText().toString();
                    if (!TextUtils.equals(tmp, address)) {
                        OrderManager.getInstance(AddressSuggestActivity.this)
                                .findAddressSuggestion(selectCity, tmp, mAddrResultListener);
                    }
                }
            } else {
                tmp = "";
                ibClear.setVisibility(View.GONE);
            }
            // address is updated on every change, including to empty.
            address = tmp;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private AddrResult mAddrResult;
    private MyAddrResultDownloadListener mAddrResultListener;

    /**
     * The handler is bound to the looper of the thread that creates the activity. It reads
     * mAddrResult, which the download listener writes. The first result creates the adapter, and
     * later results only notify it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mAddrResult != null) {
                // The list reference is replaced, not copied, and the adapter reads this field
                // directly.
                addressResultList = mAddrResult.getResult();
                if (mListView != null) {
                    if (mAdapter == null) {
                        mAdapter = new AddressAdapter();
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class AddressAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return addressResultList == null ? 0 : addressResultList.size();
        }

        @Override
        public Object getItem(int i) {
            return addressResultList == null ? null : addressResultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;
            ViewHolder mHolder = null;
            if (v == null) {
                v = View.inflate(AddressSuggestActivity.this, R.layout.listview_address_item, null);
                mHolder = new ViewHolder();
                mHolder.tvAddress = (TextView) v.findViewById(R.id.tv_listview_item_number);
                mHolder.tvCity = (TextView) v.findViewById(R.id.tv_listview_item_city);
                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }

            ResultEntity addrResult = addressResultList.get(i);
            mHolder.tvAddress.setText(addrResult.getName());
            String city1 = addrResult.getCity();
            String district = addrResult.getDistrict();
            // The city and district are shown joined with no separator.
            String cityDiscrit = city1 + district;
            mHolder.tvCity.setText(cityDiscrit);

            return v;
        }

        private class ViewHolder {
            private TextView tvAddress;
            private TextView tvCity;
        }
    }

    private class MyAddrResultDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(DownloadTask dt) {

        }

        @Override
        public void onDownloadRefresh(DownloadTask dt, int process) {

        }

        /**
         * statusCode is not checked. The whole stream is read into a string and parsed, and the
         * list is updated only when message is "ok". A reply that is not ok still overwrites
         * mAddrResult but sends no message. An IOException is logged and leaves the list as it
         * was.
         */
        @Override
        public void onDownloadOver(int statusCode, DownloadTask dt, InputStream is) {
            try {
                InputStream2String isTrackStream = new InputStream2String(is);
                String result = isTrackStream.convert();
                if (result != null) {
                    Gson gson = new Gson();
                    mAddrResult = gson.fromJson(result, AddrResult.class);
                    if (mAddrResult != null && TextUtils.equals("ok", mAddrResult.getMessage())) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDownloadPause(DownloadTask dt) {

        }
    }

    @Override
    protected String currentActivityName() {
        return AddressSuggestActivity.class.getSimpleName();
    }
}
