/*
 * Search entry screen: shows stored history keys and server-provided hot keys as tag groups,
 * fetches autocomplete suggestions as the user types, and opens SearchHotHistoryActivity with the
 * chosen text. Every search path sets mCurContent first and then calls startSearch, which records
 * the text in history and starts the result screen with request code 88. Hot keys are requested in
 * onCreate and redrawn when the load-over broadcast arrives. onResume also re-reads both history
 * and hot keys from ServiceManager. The result screen's return code decides whether this screen
 * stays open with the keyboard shown or closes as well.
 */
package com.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MultipleTextViewGroup;
import com.android.view.MyFlexibleListView;
import com.android.view.SildingFinishLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索界面
 *
 */
@SuppressLint("NewApi")
public class SearchActivity extends MyBaseActivity {
    private EditText mEditSearch;
    /**
     * Reassigned by refreshHistorySearchView from ServiceManager; history tag clicks index into
     * it, so it must be the same list that filled mHistoryMTVG.
     */
    private ArrayList<String> historys;// 搜索历史记录
    private ImageView btnSearchClear;
    private MultipleTextViewGroup mHistoryMTVG;
    private MultipleTextViewGroup mHotMTVG;
    private MyFlexibleListView mAssociateListview;
    /**
     * Text of the pending search; each search path sets it right before startSearch reads it.
     */
    private String mCurContent = "";
    private View historyLayout, hotLayout;
    private ArrayAdapter<String> mAssociateAdapter;// 相关词适配器
    /**
     * Created on the first suggestion response and afterwards only cleared and refilled, because
     * mAssociateAdapter holds this same list instance.
     */
    private ArrayList<String> wordList;// 联想词
    /**
     * Starts empty in onCreate and is replaced on each refreshHotKeyView; hot tag clicks index
     * into it.
     */
    ArrayList<String> serviceHotKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        serviceHotKeys = new ArrayList<String>();
        btnSearchClear = (ImageView) findViewById(R.id.search_edit_clear);
        TextView btnSearch=(TextView)findViewById(R.id.search_edit_btn_search);
        findViewById(R.id.search_edit_ifly).setOnClickListener(this);
        findViewById(R.id.search_btn_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.search_history_tv)).getPaint().setFakeBoldText(true);
        ((TextView)findViewById(R.id.search_hot_tv)).getPaint().setFakeBoldText(true);
        mEditSearch = (EditText) findViewById(R.id.search_edit_search);
        View historyClearButton = findViewById(R.id.search_history_btn_clear);// 信息删除
        mHistoryMTVG = (MultipleTextViewGroup) findViewById(R.id.search_history_mtvg);
        mHotMTVG = (MultipleTextViewGroup) findViewById(R.id.search_hot_mtvg);
        historyLayout = findViewById(R.id.search_history_layout);
        hotLayout=findViewById(R.id.search_hot_layout);
        // Tag positions map directly to indexes in historys, since the group was filled from that
        // list.
        mHistoryMTVG.setOnMultipleTVItemClickListener((v, position) -> {
            mCurContent = historys.get(position);
            startSearch(false);
        });
        // Hot tags search with isHot true; history and suggestion clicks pass false.
        mHotMTVG.setOnMultipleTVItemClickListener((v, position) -> {
            mCurContent = serviceHotKeys.get(position);
            startSearch(true);
        });
        mAssociateListview = (MyFlexibleListView) findViewById(R.id.search_input_associate_listview);
        mAssociateListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // ArrayAdapter reports an item's id as its position, so the id indexes wordList.
                mCurContent = wordList.get((int) arg3);
                startSearch(false);
            }
        });
        btnSearchClear.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        historyClearButton.setOnClickListener(this);
        mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
        mEditSearch.addTextChangedListener(new MyTextChangedListener());
        SildingFinishLayout myView = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        // Swiping the sliding layout closes the screen.
        myView.setOnSildingFinishListener(() -> finish());
        myView.setTouchView(myView);

        //搜索热词监听广播登记
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.android.daojia.ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER");
        // Registered here and unregistered in onDestroy, so hot tags are redrawn whenever the
        // load-over action arrives while the screen exists.
        registerReceiver(mBroadcastReceiver,filter);
        ServiceManager.getInstance(this).loadServicesForSearchHotKey();
        mEditSearch.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so keys added by startSearch appear when the user returns from
        // the result screen.
        refreshHistorySearchView();
        refreshHotKeyView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 更新搜索历史数据
     */
    private void refreshHistorySearchView() {
        historys = ServiceManager.getInstance(this).getHistorySearchKeys();
        // An empty history hides the whole history section.
        if (historys.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
            mHistoryMTVG.setTextViews(historys, false);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }
    private void refreshHotKeyView(){
        serviceHotKeys=ServiceManager.getInstance(this).getHotKey();
        if(serviceHotKeys.size()>0){
            hotLayout.setVisibility(View.VISIBLE);
            mHotMTVG.setTextViews(serviceHotKeys,false);
        }else{
            hotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 异步加载联想词
     *
     * @param inputWord 输入词
     */
    private void loadWords(final String inputWord) {
        ServiceManager.getInstance(this).loadSearchAutoCompleteWords(inputWord, new MyDownloadListener() {
            @SuppressLint("NewApi")
            @Override
            public void onSuccess(JSONObject obj) {
                // A missing data array leaves wordList empty, which hides the suggestion list
                // below.
                JSONArray data = obj.optJSONArray("data");
                if (wordList == null) {
                    wordList = new ArrayList<String>();
                } else {
                    wordList.clear();
                }
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        wordList.add(data.opt(i).toString());
                    }
                }
                if (wordList.size() > 0) {
                    mAssociateListview.setVisibility(View.VISIBLE);
                    // 刷新listview
                    if (mAssociateAdapter == null) {
                        mAssociateAdapter = new ArrayAdapter<String>(
                                SearchActivity.this,
                                R.layout.item_search_associate_text,
                                wordList);
                        mAssociateListview.setAdapter(mAssociateAdapter);
                    } else {
                        mAssociateAdapter.notifyDataSetChanged();
                    }
                } else {
                    mAssociateListview.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(String message) {

            }
        });

    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn_back:
                hideSoftInput();
                // Finishing is delayed 300 ms after hiding the soft keyboard.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;
            case R.id.search_edit_btn_search:
                prepareSearch();
                break;
            case R.id.search_edit_clear:
                mEditSearch.setText("");
                mEditSearch.requestFocus();
                break;
            case R.id.search_history_btn_clear:// 清除历史记录
                // Clears the stored keys, then re-reads them so the empty history section is
                // hidden.
                ServiceManager.getInstance(this).clearHistorySearchKeys();
                historys.clear();
                refreshHistorySearchView();
                break;
            case R.id.search_edit_ifly://语音搜索
                Intent intent = new Intent(this, SpeechSearchActivity.class);
                // Started with a plain startActivity plus a fromActivity marker, so no result is
                // read back here.
                intent.putExtra("fromActivity", "SearchActivity");
                startActivity(intent);
                break;
        }
    }

    /**
     * 开始搜索
     */
    private void startSearch(boolean isHot) {
        // The text, even if empty, is added to history before the result screen opens with request
        // code 88.
        ServiceManager.getInstance(this).addHistorySearchKey(mCurContent);
        Intent intent = new Intent(this, SearchHotHistoryActivity.class);
        intent.putExtra("isHot", isHot);
        intent.putExtra("content", mCurContent);
        startActivityForResult(intent, 88);
    }

    /**
     * 启动搜索
     */
    private boolean prepareSearch() {
        // Trimmed text is used as is; an empty box still starts a search.
        mCurContent = mEditSearch.getText().toString().trim();
        startSearch(false);
        // Always true, so the editor listener consumes search actions.
        return true;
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
            // Search and unspecified actions both start a search; any other action returns false
            // so the editor handles it.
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
     * 搜索内容变化时加载联想词并切换清除按钮
     *
     */
    private class MyTextChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty text hides suggestions and the clear button; any other change sends a
            // suggestion request with the full current text, so typing "abc" issues three
            // requests.
            if (TextUtils.isEmpty(s)) {
                mAssociateListview.setVisibility(View.GONE);
                btnSearchClear.setVisibility(View.GONE);
            } else {
                // 异步获取联想词
                loadWords(s.toString());
                btnSearchClear.setVisibility(View.VISIBLE);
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
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        mEditSearch = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK keeps this screen and reopens the keyboard; any other result, including the
        // default canceled result from pressing back, closes this screen too.
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
                showSoftInput();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // While suggestions are showing, back clears the text instead of leaving; the text
                // watcher then hides the list, so the next back press falls through to the default
                // handling.
                if (mAssociateListview.getVisibility() == View.VISIBLE) {
                    mEditSearch.setText("");
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String currentActivityName() {
        return SearchActivity.class.getSimpleName();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action even though the filter registers only this one.
            if ("com.android.daojia.ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER".equals(intent.getAction())) {
                refreshHotKeyView();
            }
        }
    };
}
