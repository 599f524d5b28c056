/*
 * Searches communities in a chosen city and hands the picked one back to the caller as a
 * SupermarketInfo. Each edit of the input asks CommunityManager for a first page of results. The
 * results come back as a "com.android.daojia.ACTION_COMMUNITY_SEARCH_LOAD_OVER" broadcast, which
 * is handled only between onStart and onStop; the receiver fills the list shared with the adapter.
 * Tapping a row resolves it through one request, or through two chained requests for rows whose
 * isFromBaidu is true. The outcome is returned with setResult before the activity finishes. The
 * city can be switched through MyCityListActivity.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.bean.Community;
import com.android.bean.SupermarketInfo;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationSearchActivity extends MyBaseActivity {

    public static final String TAG = "Search";

    /**
     * Set by the text watcher on every edit. It is an empty string after the box is cleared and
     * null before the first edit; TextUtils.isEmpty treats both the same.
     */
    private String mSearchKeyword;

    /**
     * Comes from the "cityName" extra and may be null, in which case the title keeps its layout
     * text. It is replaced when the city picker returns.
     */
    private String mCity;

    /**
     * The same list object is handed to the adapter. It is changed in place with clear and addAll
     * and then announced with notifyDataSetChanged, and never reassigned while the adapter uses
     * it.
     */
    private ArrayList<Community> mCommunityList;

    private MyCommunityListAdapter mListAdapter;

    /**
     * Registered anew in each onStart and unregistered and nulled in onStop, so results arriving
     * while the activity is stopped are not applied.
     */
    private MyBroadcastReceiver mReceiver;
    private RefreshListView mListView;

    private View nodata_view;

    private TextView tvTitleCity;

    private MyProgressBarDialog mProgressDialog;

    private EditText search_input;
    private ImageButton btn_search_clear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        // The list must exist before the watcher can clear it and before the adapter is built over
        // it.
        mCommunityList = new ArrayList<>();

        findViewById(R.id.search_btn_back).setOnClickListener(this);
        findViewById(R.id.search_btn_text_clear).setOnClickListener(this);

        nodata_view = findViewById(R.id.location_search_nodata_layout);

        mProgressDialog = new MyProgressBarDialog(this);

        Intent intent = getIntent();
        mCity = intent.getStringExtra("cityName");

        tvTitleCity = findViewById(R.id.tv_title_city);
        tvTitleCity.setOnClickListener(this);

        if (!TextUtils.isEmpty(mCity)) {
            tvTitleCity.setText(mCity);
        }

        initEditTextView();

        mListView = (RefreshListView) findViewById(R.id.location_search_listview);
        mListView.initFooterView();
        mListView.setOnRefreshListener(new MyOnRefreshListener());
        mListAdapter = new MyCommunityListAdapter(LocationSearchActivity.this, R.layout.location_community_item, mCommunityList);
        mListView.setAdapter(mListAdapter);

    }

    @Override
    protected void onStart() {
        // Registering here pairs with the unregister in onStop, so a restart after onStop
        // registers exactly one live receiver.
        initBroadcast();
        super.onStart();
    }


    private void initBroadcast() {
        // Any older reference is just replaced; unregistering is left to onStop, which already
        // nulls the field.
        if (mReceiver != null) {
            mReceiver = null;
        }
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.daojia.ACTION_COMMUNITY_SEARCH_LOAD_OVER");
        registerReceiver(mReceiver, filter);
    }

    private void initEditTextView() {
        search_input = (EditText) findViewById(R.id.search_input);
        btn_search_clear = (ImageButton) findViewById(R.id.search_btn_text_clear);
        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting the last character lands here: the clear button hides, the keyword
                // becomes "" and the rows vanish at once. The no-data view is left as it was.
                if (TextUtils.isEmpty(s)) {
                    btn_search_clear.setVisibility(View.INVISIBLE);
                    mSearchKeyword = "";
                    mCommunityList.clear();
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                } else {
                    btn_search_clear.setVisibility(View.VISIBLE);
                    mSearchKeyword = s.toString();
                    // Typing searches without the progress dialog, so every non-empty change sends
                    // a fresh first-page request.
                    search(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning true swallows the action when there is no keyword. After a search it returns
        // false, so the editor's default handling still runs.
        search_input.setOnEditorActionListener((v, actionId, event) -> {
            // 判断是否是搜索键
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == KeyEvent.ACTION_DOWN) {
                if (TextUtils.isEmpty(mSearchKeyword)) {
                    return true;
                }
                // 执行搜索
                search(true);
            }
            return false;
        });
    }

    /**
     * Always asks for the first page (offset 0, size 10). The answer arrives by broadcast, and the
     * receiver is what closes the dialog opened here.
     */
    private void search(boolean showDialog) {
        if (showDialog) {
            mProgressDialog.show();
        }
        // 开始查询
        CommunityManager.getInstance(this).loadCommunityForSearch(mCity, mSearchKeyword, 0, 10);
    }

    /**
     * The offset and size are not sent: the search answers its whole result each time.
     */
    private void loadMoreCommunities() {
        // The offset is the number of rows now shown, so with 10 rows this asks for offset 10,
        // size 10. The receiver clears the list before adding what arrives.
        CommunityManager.getInstance(this).loadCommunityForSearch(mCity, mSearchKeyword, mCommunityList.size(), 10);
    }

    private void intoCommunity(final Community community) {
        // Rows without an id are ignored, and no dialog is shown for them.
        if (TextUtils.isEmpty(community.getId())) {
            return;
        }
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityInto(community.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                SupermarketInfo supermarketInfo = null;
                // If the reply has no "data" object, a bare SupermarketInfo wrapping the tapped
                // community is returned instead, so the caller always gets a non-null value.
                if(data == null) {
                    supermarketInfo = new SupermarketInfo();
                    supermarketInfo.setCommunity(community);
                } else {
                    Gson gson = new Gson();
                    supermarketInfo = gson.fromJson(data.toString(), SupermarketInfo.class);
                }
                // startMainActivity calls finish; the dialog is cancelled right after, while the
                // window is still attached.
                startMainActivity(supermarketInfo);
                mProgressDialog.cancel();
            }

            @Override
            public void onFail(String err) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(LocationSearchActivity.this, err);
            }
        });
    }

    /**
     * 回到主页面
     *
     * @param supermarketInfo
     */
    private void startMainActivity(SupermarketInfo supermarketInfo) {

        // Backing out through the back button finishes without setResult, so the caller then sees
        // RESULT_CANCELED and no "supermarketInfo" extra.
        Intent intent = new Intent();
        intent.putExtra("supermarketInfo", supermarketInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn_back:
                finish();
                break;
            case R.id.search_btn_text_clear:
                // Clearing the text fires the watcher's empty branch, which also empties the list.
                search_input.setText("");
                break;
            case R.id.tv_title_city:
                Intent intent = new Intent(LocationSearchActivity.this, MyCityListActivity.class);
                // Request code 100 is the one onActivityResult checks.
                startActivityForResult(intent, 100);
                break;
        }
    }

    /**
     * First request turns the tapped map row into a server Community; intoCommunityV2 then loads
     * its SupermarketInfo. The dialog stays up across both requests and is closed in the second
     * one's callbacks.
     */
    private void openMapCommunity(final Community community) {
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityIntoForMap(community, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");

                // When the reply has no data, the progress dialog is closed and nothing else
                // follows.
                if (data != null) {
                    Gson gson = new Gson();
                    Community m = gson.fromJson(data.toString(), Community.class);

                    intoCommunityV2(m);
                } else {
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String err) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(LocationSearchActivity.this, err);
            }
        });
    }

    /**
     * The community passed here comes from the first request's reply, so the fallback result wraps
     * that parsed community, not the tapped row.
     */
    private void intoCommunityV2(final Community community) {
        CommunityManager.getInstance(this).loadCommunityIntoV2(community.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                SupermarketInfo supermarketInfo = null;
                JSONObject data = result.optJSONObject("data");
                // The dialog is closed before the result is built, so it is gone before finish
                // runs.
                mProgressDialog.cancel();
                if(data == null) {
                    supermarketInfo = new SupermarketInfo();
                    supermarketInfo.setCommunity(community);
                } else {
                    Gson gson = new Gson();
                    supermarketInfo = gson.fromJson(data.toString(), SupermarketInfo.class);
                }
                startMainActivity(supermarketInfo);
            }

            @Override
            public void onFail(String err) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(LocationSearchActivity.this, err);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 is accepted; a picker returning RESULT_OK or RESULT_CANCELED leaves
        // the city unchanged.
        if (requestCode == 100 && resultCode == 200) {
            if (data != null) {
                String cityname = data.getStringExtra("cityName");
                mCity = cityname;
                // Rows already shown are not requeried; the new city is used from the next search
                // on.
                tvTitleCity.setText(cityname);
            }
        }
    }

    @Override
    protected void onStop() {
        // The guard avoids calling unregisterReceiver without a receiver, since Android throws for
        // a receiver that is not registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mReceiver = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected String currentActivityName() {
        return LocationSearchActivity.class.getSimpleName();
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.android.daojia.ACTION_COMMUNITY_SEARCH_LOAD_OVER".equals(intent.getAction())) {
                // A missing "status" extra counts as failure.
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    ArrayList<Community> communityList = (ArrayList<Community>) intent.getSerializableExtra("communitys");
                    // The list is reused when present, so the adapter keeps the same backing
                    // object.
                    if (mCommunityList != null) {
                        mCommunityList.clear();
                    } else {
                        mCommunityList = new ArrayList<>();
                    }
                    if (communityList != null) {
                        mCommunityList.addAll(communityList);
                    }

                    // The empty view appears only after a successful load with zero rows; a failed
                    // load leaves it as it was.
                    nodata_view.setVisibility(mCommunityList.size() == 0 ? View.VISIBLE : View.GONE);
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                    // Receives true when rows exist and false when the result is empty; the
                    // failure branch always passes true.
                    mListView.onLoadFinish(mCommunityList.size() == 0 ? false : true);

                } else {
                    String msg = intent.getStringExtra("msg");
                    MyToast.showToast(context, msg);
                    mListView.onLoadFinish(true);
                }
                // Both branches end the refresh and close the dialog, whichever call opened it.
                mListView.onRefreshFinish();
                mProgressDialog.cancel();
            }
        }
    }

    /**
     * Row views are recycled: a new view stores its child views in a ViewHolder tag, and a reused
     * view reads that tag back.
     */
    private class MyCommunityListAdapter extends ArrayAdapter<Community> {

        private class ViewHolder {
            TextView tvName;
            TextView tvDesc;

            View descLayout;

            View nearUserLayout;
            TextView tvUserNum;
        }

        private MyCommunityListAdapter(Context context, int resource, List<Community> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.location_community_item, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.location_community_name);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.location_community_desc);
                holder.descLayout = convertView.findViewById(R.id.location_community_desc_layout);
                holder.tvUserNum = (TextView) convertView.findViewById(R.id.location_community_tv_user_num);
                holder.nearUserLayout = convertView.findViewById(R.id.location_community_user_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Community model = getItem(position);
            if (model != null) {
                int num = model.getUserNum();
                // For example, 3 users shows "3人" with the user block visible; 0 or a negative
                // count hides the block.
                if (num > 0) {
                    holder.tvUserNum.setText(String.format(Locale.CHINA, "%d人", num));
                    holder.nearUserLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.nearUserLayout.setVisibility(View.GONE);
                }

                holder.tvName.setText(model.getName());
                if (TextUtils.isEmpty(model.getAddr())) {
                    holder.descLayout.setVisibility(View.GONE);
                } else {
                    holder.descLayout.setVisibility(View.VISIBLE);
                    holder.tvDesc.setText(model.getAddr());
                }
                // A service id that is empty or the literal text "null" draws the name plain; any
                // other value fakes bold.
                if (TextUtils.isEmpty(model.getServiceId()) || TextUtils.equals(model.getServiceId(), "null")) {
                    holder.tvName.getPaint().setFakeBoldText(false);
                } else {
                    holder.tvName.getPaint().setFakeBoldText(true);
                }
                // The listener is set again on each bind, so a recycled row opens the community it
                // now shows.
                convertView.setOnClickListener(v -> {
                    // Util.isFastDoubleClick drops a second tap that follows too soon after the
                    // first.
                    if (Util.isFastDoubleClick()) {
                        return;
                    }
                    if (model.isFromBaidu()) {
                        openMapCommunity(model);
                    } else {
                        intoCommunity(model);
                    }

                });
            }

            return convertView;
        }
    }

    /**
     * Pull-to-refresh reloads the first page with the dialog; reaching the end asks for the next
     * offset.
     */
    private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {

        @Override
        public void onRefresh() {
            search(true);
        }

        @Override
        public void onLoadMoreData() {
            loadMoreCommunities();
        }
    }
}
