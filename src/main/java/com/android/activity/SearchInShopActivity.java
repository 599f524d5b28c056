/*
 * Search screen scoped to one service, whose id comes from the launching intent's service_id extra
 * and is passed to both the tag request and the result screen. Each onResume reloads price tags
 * into a grid behind a progress dialog. Tapping a tag, submitting typed text or returning from
 * voice input sets mCurContent and opens SearchHotHistoryActivity with request code 88. Unlike the
 * general search screen, it records no history and fetches no suggestions.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.SildingFinishLayout;
import com.android.view.UnitAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInShopActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
    private EditText mEditSearch;
    private ImageView clear;
    /**
     * Bound to serviceKeys once; later loads refill that same list and notify this adapter.
     */
    private UnitAdapter serviceAdapter;
    ArrayList<String> serviceKeys;
    private GridView mServiceGridView;
    private View hotLayout;
    private String mCurContent;
    private String serviceId;
    private MyProgressBarDialog rl_pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_in_shop);
        // Null if the extra is absent; it is passed unchanged to the tag request and the result
        // screen.
        serviceId = getIntent().getStringExtra("service_id");
        mEditSearch = (EditText) findViewById(R.id.search_inshop_edit_search);
        mServiceGridView = (GridView) findViewById(R.id.search_inshop_service_gridview);
        mServiceGridView.setOnItemClickListener(this);
        hotLayout = findViewById(R.id.search_inshop_layout_hot_linearlayout);
        rl_pb=new MyProgressBarDialog(this);
        clear = (ImageView) findViewById(R.id.search_inshop_edit_clear);
        findViewById(R.id.search_inshop_edit_ifly).setOnClickListener(this);
        findViewById(R.id.search_inshop_edit_btn_search).setOnClickListener(this);
        findViewById(R.id.search_inshop_btn_back).setOnClickListener(this);
        clear.setOnClickListener(this);
        mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
        mEditSearch.addTextChangedListener(new MyTextChangedListener());
        SildingFinishLayout myView = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        myView.setOnSildingFinishListener(() -> finish());
        myView.setTouchView(myView);
        mEditSearch.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags are reloaded on every resume, including the first, each time behind the progress
        // dialog.
        loadTags();
    }

    private void loadTags(){
        if(rl_pb!=null){
            rl_pb.show();
        }
        ServiceManager.getInstance(this).loadSearchPriceTags(serviceId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // A missing data array leaves serviceKeys empty and hides the hot section.
                JSONArray array=obj.optJSONArray("data");
                if(serviceKeys==null){
                    serviceKeys=new ArrayList<String>();
                }else{
                    serviceKeys.clear();
                }
                if(array!=null){
                    for(int i=0;i<array.length();i++){
                        // optString turns non-string entries into their string form and missing
                        // ones into an empty string.
                        serviceKeys.add(array.optString(i));
                    }
                }
                hotLayout.setVisibility(serviceKeys.size()>0?View.VISIBLE:View.GONE);
                if(serviceAdapter==null){
                    serviceAdapter=new UnitAdapter(SearchInShopActivity.this,serviceKeys);
                    mServiceGridView.setAdapter(serviceAdapter);
                }else{
                    serviceAdapter.notifyDataSetChanged();
                }
                if(rl_pb!=null){
                    rl_pb.cancel();
                }
            }

            @Override
            public void onFail(String message) {
                // The dialog is dismissed on both outcomes; a failure also shows the returned
                // message as a toast.
                if(rl_pb!=null){
                    rl_pb.cancel();
                }
                MyToast.showToast(SearchInShopActivity.this,message);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.search_inshop_btn_back:
                hideSoftInput();
                // Finishing is delayed 300 ms after hiding the soft keyboard.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;
            case R.id.search_inshop_edit_btn_search:
                prepareSearch();
                break;
            case R.id.search_inshop_edit_clear:
                mEditSearch.setText("");
                mEditSearch.requestFocus();
                break;
            case R.id.search_inshop_edit_ifly://语音搜索
                Intent intent = new Intent(this, SpeechSearchActivity.class);
                // Voice input uses request code 99, and its recognized text comes back through
                // onActivityResult.
                startActivityForResult(intent,99);
                break;
        }
    }

    /**
     * 开始搜索
     */
    private void startSearch(int action, boolean isHot) {
        Intent intent = new Intent(this, SearchHotHistoryActivity.class);
        // Every caller here passes action 0; isHot is true only for tag taps.
        intent.putExtra("action", action);
        intent.putExtra("isHot", isHot);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("content", mCurContent);
        startActivityForResult(intent, 88);
    }

    /**
     * 启动搜索
     */
    private boolean prepareSearch() {
        // The text is trimmed and searched even when empty; returning false means the editor
        // listener does not report the action as consumed, though the search has already started.
        mCurContent = mEditSearch.getText().toString().trim();
        startSearch(0, false);
        return false;
    }

    /**
     * 点击搜索键后进入下级界面
     */
    private class MyOnEditorActionListener implements
            TextView.OnEditorActionListener {

        public MyOnEditorActionListener() {
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                    if (prepareSearch()) {
                        return true;
                    }
            }
            return false;
        }
    }

    /**
     * 搜索内容变化时切换清除按钮的显示
     *
     */
    private class MyTextChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only toggles the clear button; no suggestions are loaded on this screen.
            if (TextUtils.isEmpty(s)) {
                clear.setVisibility(View.GONE);
            } else {
                clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK keeps this screen and reopens the keyboard; any other result closes this
        // screen too.
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
                showSoftInput();
            } else {
                finish();
            }
        }else if(requestCode==99){
            // A voice result needs RESULT_OK and non-null data; its content extra becomes the
            // query for a non-hot search.
            if(resultCode==Activity.RESULT_OK&&data!=null){
                mCurContent=data.getStringExtra("content");
                startSearch(0,false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid item id is used as the index into serviceKeys.
        mCurContent = serviceKeys.get((int) id);
        startSearch(0, true);
    }

    @Override
    protected String currentActivityName() {
        return SearchInShopActivity.class.getSimpleName();
    }
}
