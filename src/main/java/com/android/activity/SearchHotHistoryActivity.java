/*
 * Shows service search results for a keyword, optionally scoped to one shop, with autocomplete
 * suggestions and four filter tabs (service provider, category, keyword, sort). The keyword comes
 * from the launching intent or saved state; startSearch resets paging and calls searchServiceItem,
 * which sends searchKey, the offset serviceSize and the filter query from getParams_2 to
 * ServiceManager. Each response is parsed into Price items appended to items, and the first
 * response for a new keyword also builds the three tag lists behind the tabs. refreshSearchLayout
 * then draws the list, the empty state, an optional banner footer and the paging state. Shared
 * fields carry state between callbacks: searchKey, the params* filters, tabTagSignKey, and the
 * mSize/serviceSize counters.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.adapter.MyCategoryNameAdapter;
import com.android.adapter.SearchItemAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Banner;
import com.android.bean.Price;
import com.android.bean.TextTag;
import com.android.control.CartManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.SildingFinishLayout;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the item listener for the filter tag grid. Clicks on the views registered with
 * setOnClickListener(this) are handled by the id switch in myOnClick.
 */
public class SearchHotHistoryActivity extends MyBaseActivity implements AdapterView.OnItemClickListener{
    private View cartLayout;
    /**
     * Result list shared by reference with SearchItemAdapter; a refresh clears it and a load-more
     * appends to it, so the adapter only needs notifyDataSetChanged.
     */
    private ArrayList<Price>items;
    private ServiceManager mServiceInstance;
    private SearchItemAdapter mSearchAdapter;
    private RefreshListView mListView;
    private TextView textCartNum;
    /**
     * Item count recorded at the end of the previous layout refresh; comparing it with the new
     * count tells whether a load-more added anything. startSearch(true) sets it back to 0.
     */
    private int mSize;
    private EditText mEditSearch;
    /**
     * Keyword sent to the server. It is set from the intent or saved state, the trimmed edit box
     * text (search button or IME action), a suggestion click, or a voice result.
     */
    private String searchKey;
    /**
     * Optional shop id from the intent; it is the default serviceIds filter, and while the filter
     * equals it the query also carries inshop=true.
     */
    private String serviceId;
    /**
     * True when the activity opened with a non-empty keyword; emptying the edit box then finishes
     * the activity with RESULT_OK.
     */
    private boolean isSearchKey;
    /**
     * Page size threshold: a result set smaller than this is treated as complete, so no further
     * pages are offered.
     */
    public static final int PAGE_COUNT = 20;
    private ImageView clear;
    /**
     * Autocomplete words, refilled in place so the same list keeps backing mAssociateAdapter.
     */
    private ArrayList<String>wordList;
    private ArrayAdapter<String>mAssociateAdapter;
    private MyFlexibleListView mAssociateListview;
    /**
     * Read from the intent or saved state and written back in onSaveInstanceState.
     */
    private boolean isHot;
    /**
     * Set just before the edit box text is changed from code, so the text watcher skips one
     * suggestion request for that change.
     */
    private boolean isAssociateItemClick;
    private View btnSearch;
    private ImageView iv_search_banner;//底部广告
    private TextView tvNoService;
    private View noServiceData_bg;
    private Button btnMyShop;
    /**
     * Committed filter values sent by getParams_2. The service ids are comma-joined tag ids; the
     * two secondary tags are comma-joined tag texts; the sort key is the tag of the chosen sort
     * view.
     */
    private String paramsServiceIds;
    private String paramsSecondaryTags1;
    private String paramsSecondaryTags2;
    private String paramsSortBy;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Offset for the next request, equal to the number of items parsed since the last refresh.
     */
    private int serviceSize;//服务总数量

    private View tabwidgetLayout;
    private TextView tvTag1,tvTag2,tvTag3,tvTag4;
    private View ivArrow1,ivArrow2,ivArrow3,ivArrow4;
    private View btnTag1,btnTag2,btnTag3,btnTab4;
    private LinearLayout tagContentLayout1;
    private LinearLayout tagContentLayout2;
    private GridView tagContentGridView;
    private TextView tagContentTv1;
    private TextView tagContentTv2;
    private TextView tagContentTv3;
    private TextView tagContentTv4;
    private TextView tagContentTv5;
    /**
     * Which tab (1-4) was last opened; 0 until any tab is clicked. Reset, confirm and grid clicks
     * act on that tab's list.
     */
    private short clickTabIndex;
    /**
     * The three tag lists are rebuilt by parserTabTags from the response's filterView; each
     * TextTag's selected flag marks an uncommitted or committed choice.
     */
    private ArrayList<TextTag> secondaryTagList1;//商家
    private ArrayList<TextTag> secondaryTagList2;//分类
    private ArrayList<TextTag> secondaryTagList3;//关键词
    /**
     * Tab label whose panel was last toggled; clicking the same label while its panel is open
     * closes it instead of reopening.
     */
    private View btnTagTemp;
    private MyCategoryNameAdapter mCategoryNameAdapter;//列表适配器
    /**
     * Keyword for which the tab lists were last built. When it differs from searchKey, the keyword
     * has changed, so filters are reset and tabs rebuilt.
     */
    private String tabTagSignKey;//标记当前显示的Tab标签对应的搜索key



    /**
     * Saves under the same keys that onCreate reads back, so a recreated activity repeats the same
     * search.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Calls the superclass so the framework's own view state is kept alongside these extras.
        super.onSaveInstanceState(outState);
        outState.putString("content", searchKey);
        outState.putBoolean("isHot", isHot);
        outState.putString("serviceId", serviceId);
    }


    /**
     * Reads the inputs, binds every view and listener, then shows the progress dialog and runs the
     * first search. The first search must come after the view binding because its callbacks touch
     * the list, tabs and dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent is used only on first creation; on recreation the bundle written by
        // onSaveInstanceState takes its place.
        if(savedInstanceState==null){
            searchKey = intent.getStringExtra("content");
            isHot = intent.getBooleanExtra("isHot", false);
            serviceId = intent.getStringExtra("serviceId");
        }else{
            searchKey = savedInstanceState.getString("content");
            isHot = savedInstanceState.getBoolean("isHot");
            serviceId = savedInstanceState.getString("serviceId");
        }

        // Tags later orders with this screen as their origin through the application class.
        DaowayApplication.setOrderClickAction("search");
        items = new ArrayList<Price>();
        mServiceInstance = ServiceManager.getInstance(SearchHotHistoryActivity.this);
        mProgressDialog = new MyProgressBarDialog(this);
        mProgressDialog.setCancelable(true);
        setContentView(R.layout.activity_find_hot_history);
        // Starting with the shop id as the service filter limits the first search to that shop.
        // Because the value equals serviceId, getParams_2 also adds inshop=true.
        paramsServiceIds=serviceId;//设置默认加载服务
        paramsSortBy="recommend";
        noServiceData_bg=findViewById(R.id.layout_history_nodata_bg);
        tvNoService=(TextView)findViewById(R.id.no_service_text2);
        btnMyShop=(Button)findViewById(R.id.btn_my_shop);
        btnMyShop.setOnClickListener(this);
        findViewById(R.id.search_history_btn_voice).setOnClickListener(this);//智能语音

        mEditSearch = (EditText) findViewById(R.id.search_edit_search_hot);
        clear = (ImageView) findViewById(R.id.search_edit_clear_hot);
        btnSearch = findViewById(R.id.search_edit_btn_search_hot);
        findViewById(R.id.search_edit_ifly_hot).setOnClickListener(this);//语音搜索
        findViewById(R.id.category_history_btn_back).setOnClickListener(this);//返回
        mListView = (RefreshListView) findViewById(R.id.search_history_listView);
        // MySearchRefreshListener routes a refresh to startSearch(true) and a load-more to
        // startSearch(false).
        mListView.initFooterView();
        mListView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_text));
        mListView.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh_text));
        mListView.setRefreshingText(getResources().getString(R.string.refreshing_text));
        mListView.setOnRefreshListener(new MySearchRefreshListener());
        mListView.setAllowRefresh(false);
        mListView.setOverShowMoreView(true);
        findViewById(R.id.category_history_btn_refresh).setOnClickListener(this);//刷新
        cartLayout = findViewById(R.id.search_history_cart_layout);
        textCartNum = (TextView) findViewById(R.id.search_history_cart_tv_count);
        findViewById(R.id.search_history_input_associate_listview);
        mAssociateListview = (MyFlexibleListView) findViewById(R.id.search_history_input_associate_listview);
        // On a suggestion tap, the word becomes the keyword and a fresh search starts. The flag is
        // set before setText so the text watcher does not request suggestions for the word just
        // chosen. The adapter id indexes wordList directly.
        mAssociateListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                isAssociateItemClick = true;
                searchKey = wordList.get((int)id);
                mEditSearch.setText(searchKey);
                startSearch(true);
                hideSoftInput();
            }
        });

        tabwidgetLayout = findViewById(R.id.search_tabwidget_layout);
        tvTag1 = (TextView) findViewById(R.id.search_tabwidget_text_1);
        tvTag2 = (TextView) findViewById(R.id.search_tabwidget_text_2);
        tvTag3 = (TextView) findViewById(R.id.search_tabwidget_text_3);
        tvTag4 = (TextView) findViewById(R.id.search_tabwidget_text_4);
        ivArrow1 = findViewById(R.id.search_tabwidget_iv_arrow_1);
        ivArrow2 = findViewById(R.id.search_tabwidget_iv_arrow_2);
        ivArrow3 = findViewById(R.id.search_tabwidget_iv_arrow_3);
        ivArrow4 = findViewById(R.id.search_tabwidget_iv_arrow_4);
        btnTag1 = findViewById(R.id.search_tabwidget_btn_1);
        btnTag2 = findViewById(R.id.search_tabwidget_btn_2);
        btnTag3 = findViewById(R.id.search_tabwidget_btn_3);
        btnTab4 = findViewById(R.id.search_tabwidget_btn_4);
        btnTag1.setOnClickListener(this);
        btnTag2.setOnClickListener(this);
        btnTag3.setOnClickListener(this);
        btnTab4.setOnClickListener(this);
        tagContentLayout1 = (LinearLayout)findViewById(R.id.category_details_tag_content_layout1);
        tagContentLayout2 = (LinearLayout)findViewById(R.id.category_details_tag_content_layout2);
        tagContentLayout1.setOnClickListener(this);
        tagContentLayout2.setOnClickListener(this);
        tagContentGridView = (GridView)findViewById(R.id.category_details_tag_gridview);
        tagContentGridView.setOnItemClickListener(this);
        tagContentGridView.setSelector(R.color.translucent);
        findViewById(R.id.category_details_tag_btn_reset).setOnClickListener(this);
        findViewById(R.id.category_details_tag_btn_set).setOnClickListener(this);
        tagContentTv1 = (TextView)findViewById(R.id.category_details_tag_btn_sort1);
        tagContentTv2 = (TextView)findViewById(R.id.category_details_tag_btn_sort2);
        tagContentTv3 = (TextView)findViewById(R.id.category_details_tag_btn_sort3);
        tagContentTv4 = (TextView)findViewById(R.id.category_details_tag_btn_sort4);
        tagContentTv5 = (TextView)findViewById(R.id.category_details_tag_btn_sort5);
        tagContentTv1.setOnClickListener(this);
        tagContentTv2.setOnClickListener(this);
        tagContentTv3.setOnClickListener(this);
        tagContentTv4.setOnClickListener(this);
        tagContentTv5.setOnClickListener(this);

        // This setText runs before the TextWatcher is attached below, so the initial keyword does
        // not trigger a suggestion request.
        if (!TextUtils.isEmpty(searchKey)) {
            isSearchKey = true;
            mEditSearch.setText(searchKey);
            clear.setVisibility(View.VISIBLE);
        }
        mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
        mEditSearch.addTextChangedListener(new MyTextChangedListener());
        clear.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        cartLayout.setOnClickListener(this);
        // Finishes the activity when the sliding layout reports a completed swipe gesture.
        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
                finish();
            }
        });
        mSildingFinishLayout.setTouchView(mSildingFinishLayout);
        // The dialog stays up until refreshSearchLayout or onFail cancels it.
        mProgressDialog.show();//进度显示
        startSearch(true);
        refreshCartGoodsCount();
    }

    @Override
    public void onStart() {
        refreshCartGoodsCount();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Requests suggestions for the typed text. On success it rebuilds wordList in place, creates
     * the ArrayAdapter only on first use and afterwards only notifies it, and hides the list when
     * there are no words. Failures are ignored, leaving the previous suggestions as they were.
     */
    private void loadWords(String keyword){
        ServiceManager.getInstance(this).loadSearchAutoCompleteWords(keyword, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject jsonObj) {
                JSONArray j_array = jsonObj.optJSONArray("data");
                if(wordList==null){
                    wordList = new ArrayList<String>();
                }else{
                    wordList.clear();
                }
                // A missing data array is treated as no suggestions, which hides the list.
                if(j_array!=null){
                    for(int i= 0;i<j_array.length();i++){
                        wordList.add(j_array.opt(i).toString());
                    }
                }
                if(wordList.size()>0){
                    mAssociateListview.setVisibility(View.VISIBLE);
                    if(mAssociateAdapter==null){
                        mAssociateAdapter = new ArrayAdapter<String>(SearchHotHistoryActivity.this, R.layout.item_search_associate_text, wordList);
                        mAssociateListview.setAdapter(mAssociateAdapter);
                    }else{
                        mAssociateAdapter.notifyDataSetChanged();
                    }
                }else{
                    mAssociateListview.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFail(String error) {

            }
        });
    }



    /**
     * Updates the cart badge, capping the display: for example, 150 goods shows "99+", 7 shows
     * "7", and 0 hides the badge.
     */
    public void refreshCartGoodsCount() {
        int goodsTotalCount = CartManager.getInstance(this).getGoodsTotalCount();
        if (goodsTotalCount > 0) {
            if (goodsTotalCount > 99) {
                textCartNum.setText("99+");
            } else {
                textCartNum.setText(String.valueOf(goodsTotalCount));
            }
            textCartNum.setVisibility(View.VISIBLE);
        } else {
            textCartNum.setVisibility(View.GONE);
        }
    }


    /**
     * A refresh zeroes both counters, so the request starts at offset 0 and refreshSearchLayout
     * treats the response as a first page. The keyword is recorded with the application before the
     * request, and onDestroy clears it again.
     */
    private void startSearch(boolean isRefresh) {
        if (isRefresh) {
            mSize = 0;
            serviceSize=0;//重新开始搜索后，服务数量也清空
        }
        DaowayApplication.setOrderClickSearchIntent(searchKey);
        searchServiceItem(isRefresh);

    }


    /**
     * Builds the filter suffix appended to the search request, each part starting with "&". For
     * example, serviceId "12" with default filters gives
     * "&serviceIds=12&inshop=true&sort_by=recommend&sort=desc". Filter values are URL-encoded as
     * UTF-8, so "A,B" as a category becomes "&tag=A%2CB". The sort key is appended as is.
     */
    public String getParams_2(){
        StringBuilder sb = new StringBuilder();
        try {
            if(!TextUtils.isEmpty(paramsServiceIds)){
                sb.append("&serviceIds=");
                sb.append(URLEncoder.encode(paramsServiceIds, "UTF-8"));
                // inshop=true is added only while the service filter is exactly the launching shop
                // id; choosing other providers drops it.
                if(TextUtils.equals(paramsServiceIds, serviceId)){
                    sb.append("&inshop=true");
                }
            }

            if(!TextUtils.isEmpty(paramsSecondaryTags1)){
                sb.append("&tag=");
                sb.append(URLEncoder.encode(paramsSecondaryTags1, "UTF-8"));
            }

            if(!TextUtils.isEmpty(paramsSecondaryTags2)){
                sb.append("&secondaryTags2=");
                sb.append(URLEncoder.encode(paramsSecondaryTags2, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }

        if(!TextUtils.isEmpty(paramsSortBy)){
            sb.append("&sort_by=");
            sb.append(paramsSortBy);
            // Only the "price" sort is ascending; every other sort key is requested in descending
            // order.
            if(TextUtils.equals(paramsSortBy, "price")){
                sb.append("&sort=").append("asc");
            }else{
                sb.append("&sort=").append("desc");
            }
        }

        return sb.toString();
    }


    /**
     * 搜索服务tag项
     */
    private void searchServiceItem(final boolean isRefresh) {
        // Besides the counter reset, a refresh for a keyword whose tabs have not been built resets
        // the filters before the query is built, so the previous keyword's filters are never sent
        // with the new one.
        if (isRefresh) {
            serviceSize=0;//为0 则为从零开始数据 也意味着重新加载
        }
        if (isRefresh && !TextUtils.equals(tabTagSignKey, searchKey)) {
            resetSecondaryTags();//关键词变化，先恢复默认筛选条件
        }
        String params_2=getParams_2();//设置筛选条件

        // The offset serviceSize makes a load-more continue after the items already held, for
        // example at 20 after one full page.
        ServiceManager.getInstance(this).loadServicesItemForSearch(searchKey, serviceSize,params_2, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject data) {
                JSONObject dataObj = data.optJSONObject("data");
                JSONArray array = dataObj.optJSONArray("items");

                // The keyword enters search history only when this response has at least one item.
                if (array != null && array.length() > 0) {
                    mServiceInstance.addHistorySearchKey(searchKey);
                }

                CartManager cartMgr = CartManager.getInstance(SearchHotHistoryActivity.this);
                ArrayList<Price> preItems = new ArrayList<Price>();
                Price item;
                int length = array == null ? 0 : array.length();
                String json;
                // Each item is mapped by Gson, and then the picture url and price unit are set
                // from their snake_case keys ("" when absent). The cart manager syncs the item's
                // buy count so the list can show quantities already in the cart.
                for (int i = 0; i < length; i++) {
                    JSONObject o = array.optJSONObject(i);
                    json = o.toString();
                    item = new Gson().fromJson(json, Price.class);
                    item.setMarket(false);
                    item.setPicUrl(o.optString("pic_url", ""));
                    item.setPriceUnit(o.optString("price_unit", ""));
                    cartMgr.syncPricesBuyCount(item);
                    preItems.add(item);
                    // Counting per parsed item makes the next offset the total loaded so far, for
                    // example 20 then 40 after two full pages.
                    serviceSize+=1;//累加服务总数量
                }
                if (items == null) {
                    items = new ArrayList<Price>();
                }
                // The old items are cleared only after the response arrives, so the list keeps its
                // previous contents while a refresh is in flight.
                if (isRefresh) {
                    items.clear();
                }
                items.addAll(preItems);
                //-----------------当前的服务关键词 和需要显示的标签对不上咯----------------
                if(!TextUtils.equals(tabTagSignKey,searchKey)){//关键词变化
                    tabTagSignKey=searchKey;
                    parserTabTags(dataObj.optJSONObject("filterView"));//页面参数
                }
                //-----------------刷新页面----------------
                refreshSearchLayout(isRefresh);
            }

            // On failure, the dialog closes, the error is shown, and the list's refresh and load
            // states are ended so it can be triggered again; items is left unchanged.
            @Override
            public void onFail(String error) {
                mProgressDialog.cancel();
                MyToast.showToast(SearchHotHistoryActivity.this, error);
                if (mListView != null) {
                    mListView.onRefreshFinish();
                    mListView.onLoadFinish(true);
                }
            }


            /**
             * 页面筛选标签解析
             */
            public void parserTabTags(JSONObject tabObj){

                // Builds the provider list from serviceMap: each key is a service id whose value
                // is its name. The scope flag and score are looked up under the same key in the
                // parallel maps. priceTagList fills list 2 and priceSubTagList fills list 3;
                // existing lists are cleared and reused.
                if(null!=tabObj){
                    JSONObject serviceInScopeMap = tabObj.optJSONObject("serviceInScopeMap");
                    JSONObject serviceMap = tabObj.optJSONObject("serviceMap");
                    JSONObject serviceScoreMap = tabObj.optJSONObject("serviceScoreMap");

                    if (secondaryTagList1 == null) {
                        secondaryTagList1 = new ArrayList<TextTag>();
                    } else {
                        secondaryTagList1.clear();
                    }
                    if (serviceMap!=null) {
                        Iterator<String> it = serviceMap.keys();
                        if (it != null) {
                            while (it.hasNext()) {
                                String serviceId_key = it.next();
                                TextTag tab = new TextTag();
                                tab.setId(serviceId_key);
                                tab.setText(serviceMap.optString(serviceId_key));//服务名
                                if (serviceInScopeMap != null) {
                                    tab.setInDistanceScope(serviceInScopeMap.optBoolean(serviceId_key));//显示距离
                                }
                                if (serviceScoreMap != null) {
                                    tab.setServiceScore( serviceScoreMap.optString(serviceId_key));//服务评分
                                }
                                secondaryTagList1.add(tab);
                            }
                        }
                    }

                    JSONArray priceTagArr = tabObj.optJSONArray("priceTagList");
                    if (secondaryTagList2 == null) {
                        secondaryTagList2 = new ArrayList<TextTag>();
                    } else {
                        secondaryTagList2.clear();
                    }
                    if (priceTagArr != null) {
                        for (int i = 0; i < priceTagArr.length(); i++) {
                            String tag = priceTagArr.optString(i);
                            secondaryTagList2.add(new TextTag(tag));
                        }
                    }
                    JSONArray priceSubTagArr = tabObj.optJSONArray("priceSubTagList");
                    if (secondaryTagList3 == null) {
                        secondaryTagList3 = new ArrayList<TextTag>();
                    } else {
                        secondaryTagList3.clear();
                    }
                    if (priceSubTagArr != null) {
                        for (int i = 0; i < priceSubTagArr.length(); i++) {
                            String tag = priceSubTagArr.optString(i);
                            secondaryTagList3.add(new TextTag(tag));
                        }
                    }
//------------------------------------更新标签标识-------------------------------------
                    btnTag1.setVisibility(secondaryTagList1.size() == 0 ? View.GONE : View.VISIBLE);
                    btnTag2.setVisibility(secondaryTagList2.size() == 0 ? View.GONE : View.VISIBLE);
                    btnTag3.setVisibility(secondaryTagList3.size() == 0 ? View.GONE : View.VISIBLE);
                    if (secondaryTagList1.size() == 0 && secondaryTagList2.size() == 0 && secondaryTagList3.size() == 0) {
                        tabwidgetLayout.setVisibility(View.GONE);
                    } else {
                        tabwidgetLayout.setVisibility(View.VISIBLE);
                        // Resetting here matters in shop mode: only now does list 1 exist, so
                        // resetSecondaryTags can mark the shop's tag as selected and show its name
                        // on tab 1.
                        resetSecondaryTags();
                    }
                }else {
                    tabwidgetLayout.setVisibility(View.GONE);
                }

            }

        });
    }

    /**
     * Draws the current items. It hides the suggestions, binds the adapter once against the shared
     * items list, shows either the list or the empty view, manages the banner footer, and reports
     * paging state. It records mSize last because the checks compare the old count with the new
     * one.
     */
    private void refreshSearchLayout(final boolean isRefresh){
        mAssociateListview.setVisibility(View.GONE);
        if(mSearchAdapter!=null){
            mSearchAdapter.notifyDataSetChanged();
        }else{
            mSearchAdapter=new SearchItemAdapter(SearchHotHistoryActivity.this,items);
            mListView.setAdapter(mSearchAdapter);
        }
        //-----------------是否有服务或接广告数据----------------
        final int size = items.size();
        if (size > 0) {
            mListView.setVisibility(View.VISIBLE);
            noServiceData_bg.setVisibility(View.GONE);

            //已经无更多服务或已有广告了
            if(mSize == size || size < PAGE_COUNT){
                // A footer count below two is treated as the banner not yet being attached, so it
                // is added at most once.
                if(mListView.getFooterViewsCount()<2){
                    Banner mBanner = DB.getBannerSearchData(this);
                    if(null!=mBanner){
                        try {
                            if(null==iv_search_banner){
                                iv_search_banner = new ImageView(this);
                                int mScreenWidth  = Util.getScreenWidth(this);//屏幕宽度
                                int margin = DisplayUtil.dip2px(this, 5.0f);
                                // The banner height keeps a 73:10 ratio to its padded width, using
                                // integer math. For example, a 1080 px screen with 15 px margins
                                // gives (1080-30)*10/73 = 143 px.
                                int mAdImageHeight = (mScreenWidth-margin*2)*10/73;
                                iv_search_banner.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth,mAdImageHeight));
                                iv_search_banner.setPadding(margin,0 ,margin, 0);
                                iv_search_banner.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The click target url travels in the view's tag. A null or empty
                                // tag does nothing; otherwise the url opens in
                                // BannerWebviewActivity.
                                iv_search_banner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(view.getTag()==null){
                                            return;
                                        }
                                        String targetUrl=(String) view.getTag();
                                        if(!TextUtils.isEmpty(targetUrl)){
                                            final Intent mIntent1=new Intent(SearchHotHistoryActivity.this, BannerWebviewActivity.class);
                                            mIntent1.putExtra("url",targetUrl);
                                            startActivity(mIntent1);
                                        }
                                    }
                                });
                            }
                            // The tag and image are refreshed on every attach, so a reused banner
                            // view always opens the latest stored target.
                            iv_search_banner.setTag(mBanner.getTarget());//跳转链接
                            ImageLoader.getInstance().displayImage(mBanner.getImgUrl(), iv_search_banner);
                            mListView.addFooterView(iv_search_banner);
                        }catch (Exception e){
                        }
                    }
                }
            }else if(iv_search_banner!=null){//有滑动刷新数据 需要删除广告底部
                mListView.removeFooterView(iv_search_banner);
            }

        }else{
            mListView.setVisibility(View.GONE);
            noServiceData_bg.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(paramsServiceIds)&&TextUtils.isEmpty(paramsSecondaryTags1)&&TextUtils.isEmpty(paramsSecondaryTags2)){
                tvNoService.setText("没有找到相关的服务");
                btnMyShop.setVisibility(View.GONE);
            }else{
                tvNoService.setText("抱歉，暂时还没有相关服务");
                btnMyShop.setVisibility(View.VISIBLE);
                btnMyShop.setText("全部重置");
            }
        }
        mListView.onRefreshFinish();
        // The flag is true only when at least PAGE_COUNT items are held and this response added
        // items. For example, 40 now after 20 before gives true, and 40 after 40 gives false.
        mListView.onLoadFinish(size >= PAGE_COUNT && mSize < size);
        if (isRefresh) {
            // A refresh scrolls back to the first result; a load-more keeps the current position.
            mListView.setSelection(0);
        }
        mSize = size;
        mProgressDialog.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Clears the keyword that startSearch recorded with the application, so later orders are
        // not attributed to this search.
        super.onDestroy();
        DaowayApplication.setOrderClickSearchIntent(null);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.category_history_btn_back:
                // Back first closes an open suggestion list and only finishes the activity when
                // none is shown.
                if(mAssociateListview.getVisibility()==View.VISIBLE){
                    mAssociateListview.setVisibility(View.GONE);
                }else{
                    finish();
                }
                break;
            case R.id.search_edit_btn_search_hot:
                // The search button and the keyboard action both take the trimmed box text as the
                // keyword and run a fresh search; an empty keyword is still sent.
                searchKey = mEditSearch.getText().toString().trim();
                mProgressDialog.show();
                startSearch(true);
                break;
            case R.id.search_history_btn_voice://智能语音->语音筛选服务类
                startActivity(new Intent(this, SpeechAppointTechActivity.class));
                break;
            case R.id.search_edit_ifly_hot://语音搜索
                Intent flyIntent = new Intent(this, SpeechSearchActivity.class);
                // Request code 211 is the one onActivityResult checks for the spoken keyword.
                startActivityForResult(flyIntent, 211);
                break;

            case R.id.search_edit_clear_hot:
                // Emptying the box runs the text watcher's empty branch, which hides suggestions
                // and, when the activity opened with a keyword, finishes it with RESULT_OK.
                mEditSearch.setText("");
                mEditSearch.requestFocus();
                break;

            case R.id.category_history_btn_refresh:
            case R.id.btn_refresh:
                mProgressDialog.show();
                startSearch(true);
                break;

            case R.id.btn_my_shop:
                // Used as the "reset all" button from the empty state: restores default filters
                // and searches again.
                resetSecondaryTags();
                startSearch(true);
                break;

            case R.id.search_history_cart_layout:
                // The cart opens only when checkIsLogin returns true.
                if(checkIsLogin()){
                    startActivity(new Intent(this,MyCartActivity.class));
                }
                break;
            case R.id.search_tabwidget_btn_1:
                // Order matters: clickTagContentLayout still sees the previous clickTabIndex and
                // uses it to restore that tab's icon. Only then is the index switched and the grid
                // rebuilt for the new tab.
                clickTagContentLayout(tvTag1,ivArrow1);
                clickTabIndex = 1;
                refreshCategoryNameAdapter(clickTabIndex);
                break;
            case R.id.search_tabwidget_btn_2:
                clickTagContentLayout(tvTag2,ivArrow2);
                clickTabIndex = 2;
                refreshCategoryNameAdapter(clickTabIndex);
                break;
            case R.id.search_tabwidget_btn_3:
                clickTagContentLayout(tvTag3,ivArrow3);
                clickTabIndex = 3;
                refreshCategoryNameAdapter(clickTabIndex);
                break;
            case R.id.search_tabwidget_btn_4:
                clickTagContentLayout(tvTag4,ivArrow4);
                // The sort tab uses its own panel of fixed options, so the tag grid is not
                // rebuilt.
                clickTabIndex = 4;
                break;
            case R.id.category_details_tag_btn_reset:
                // Clears every selection in the current tab and then commits the empty selection,
                // so its filter is removed before the panel closes and the search reruns.
                if (clickTabIndex == 1) {
                    for (TextTag tag : secondaryTagList1) {//清空选择
                        tag.setSelected(false);
                    }
                } else if (clickTabIndex == 2) {
                    for (TextTag tag : secondaryTagList2) {
                        tag.setSelected(false);
                    }
                } else if (clickTabIndex == 3) {
                    for (TextTag tag : secondaryTagList3) {
                        tag.setSelected(false);
                    }
                }
                setSelectedStr();
                tagContentLayout1.setVisibility(View.GONE);
                startSearch(true);
                break;
            case R.id.category_details_tag_btn_set://搜索确定按钮，等于重新搜索
                // Commits the toggled selections of the current tab into its filter parameter and
                // searches again from the first page.
                setSelectedStr();
                tagContentLayout1.setVisibility(View.GONE);
                startSearch(true);
                break;
            case R.id.category_details_tag_btn_sort1:
                setSortStatus(tagContentTv1);
                break;
            case R.id.category_details_tag_btn_sort2:
                setSortStatus(tagContentTv2);
                break;
            case R.id.category_details_tag_btn_sort3:
                setSortStatus(tagContentTv3);
                break;
            case R.id.category_details_tag_btn_sort4:
                setSortStatus(tagContentTv4);
                break;
            case R.id.category_details_tag_btn_sort5:
                setSortStatus(tagContentTv5);
                break;
            case R.id.category_details_tag_content_layout1:
                // Tapping outside the tag panel closes it without committing; only the tab's icon
                // and colour are restored from the committed value. Leftover toggles are discarded
                // the next time refreshCategoryNameAdapter runs.
                resetSelectedStr();
                tagContentLayout1.setVisibility(View.GONE);
                break;
            case R.id.category_details_tag_content_layout2:
                tagContentLayout2.setVisibility(View.GONE);
                btnTab4.setSelected(false);
                break;
            default:
                break;
        }
    }

    /**
     * 选择事件
     */

    public void setSelectedStr() {
        if (clickTabIndex == 1) {
            ivArrow1.setVisibility(View.GONE);
            String str = getTagStr(secondaryTagList1);
            if (TextUtils.isEmpty(str)) {
                paramsServiceIds="";
                tvTag1.setText("服务商");
                tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsServiceIds=getTagId(secondaryTagList1);//需要id搜服务
                tvTag1.setText(str);
                tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 2) {
            ivArrow2.setVisibility(View.GONE);
            String str = getTagStr(secondaryTagList2);
            if (TextUtils.isEmpty(str)) {
                paramsSecondaryTags1="";
                tvTag2.setText("分类");
                tvTag2.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsSecondaryTags1=str;
                tvTag2.setText(str);
                tvTag2.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 3) {
            ivArrow3.setVisibility(View.GONE);
            String str = getTagStr(secondaryTagList3);
            if (TextUtils.isEmpty(str)) {
                paramsSecondaryTags2="";
                tvTag3.setText("关键词");
                tvTag3.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsSecondaryTags2=str;
                tvTag3.setText(str);
                tvTag3.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
            }
        }
    }

    /**
     * Restores only the colour and arrow icon of the current tab from its committed parameter (red
     * when a filter is set, grey otherwise), leaving the label text as it is. Tab 4 counts as set
     * whenever the sort key is not "recommend".
     */
    public void resetSelectedStr() {
        if (clickTabIndex == 1) {
            ivArrow1.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsServiceIds)) {
                tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 2) {
            ivArrow2.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                tvTag2.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag2.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 3) {
            ivArrow3.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                tvTag3.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag3.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 4) {
            ivArrow4.setVisibility(View.GONE);
            if (TextUtils.equals(paramsSortBy, "recommend")) {
                tvTag4.setTextColor(ContextCompat.getColor(this,R.color.text_1));
                setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag4.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
            }
        }
    }

    /**
     * Joins the texts of the selected tags with commas. For example, selected A and C give "A,C",
     * and no selection gives "". The trailing comma is removed once at the end.
     */
    public String getTagStr(ArrayList<TextTag> list) {
        StringBuilder sb = new StringBuilder();
        for (TextTag tag : list) {
            if (tag.isSelected()) {
                sb.append(tag.getText());
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        return sb.toString();
    }
    /**
     * The same join as getTagStr, but over tag ids; it feeds the serviceIds filter.
     */
    public String getTagId(ArrayList<TextTag> list) {
        StringBuilder sb = new StringBuilder();
        for (TextTag tag : list) {
            if (tag.isSelected()) {
                sb.append(tag.getId());
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        return sb.toString();
    }

    /**
     * 按当前选中的条件刷新标签列表
     */
    public void refreshCategoryNameAdapter(int clickTabIndex) {
        ArrayList<TextTag> lists = null;
        String str = "";
        if (clickTabIndex == 1) {
            lists = secondaryTagList1;
            str = paramsServiceIds;
        } else if (clickTabIndex == 2) {
            lists = secondaryTagList2;
            str = paramsSecondaryTags1;
        } else if (clickTabIndex == 3) {
            lists = secondaryTagList3;
            str = paramsSecondaryTags2;
        }
        if (lists == null) {
            return;
        }

        for (TextTag tag : lists) {
            tag.setSelected(false);
        }

        String[] selectedStrArray = null;
        if (str != null && str.contains(",")) {
            selectedStrArray = str.split(",");
        }

        if (selectedStrArray != null) {
            for (String t : selectedStrArray) {
                for (TextTag tag : lists) {
                    if(clickTabIndex == 1){
                        if (TextUtils.equals(t, tag.getId())) {
                            tag.setSelected(true);
                        }
                    }else{
                        if (TextUtils.equals(t, tag.getText())) {
                            tag.setSelected(true);
                        }
                    }
                }
            }
        } else {
            for (TextTag tag : lists) {
                if(clickTabIndex == 1){
                    if (TextUtils.equals(str, tag.getId())) {
                        tag.setSelected(true);
                    }
                }else{
                    if (TextUtils.equals(str, tag.getText())) {
                        tag.setSelected(true);
                    }
                }
            }
        }

        // Grid height grows with the number of tags. Tab 1 has 2 columns from a base of 6; the
        // others have 3 columns from a base of 10. Each extra row adds 41 dp, up to 292 dp. For
        // example, tab 2 with 12 tags is below 10+3, giving 169 dp, and tab 1 with 9 tags is below
        // 6+2*2, giving 210 dp.
        int primaryNum = 10;
        int spanNum = 3;
        if (clickTabIndex == 1) {
            primaryNum = 6;//3行2列
            spanNum = 2;
        }
        ViewGroup.LayoutParams vl = tagContentGridView.getLayoutParams();
        if (lists.size() < primaryNum) {
            vl.height = DisplayUtil.dip2px(this, 128.0f);
        } else if (lists.size() < primaryNum + spanNum) {
            vl.height = DisplayUtil.dip2px(this, 169.0f);
        } else if (lists.size() < primaryNum + spanNum * 2) {
            vl.height = DisplayUtil.dip2px(this, 210.0f);
        } else if (lists.size() < primaryNum + spanNum * 3) {
            vl.height = DisplayUtil.dip2px(this, 251.0f);
        } else {
            vl.height = DisplayUtil.dip2px(this, 292.0f);
        }
        tagContentGridView.setLayoutParams(vl);
        tagContentGridView.setNumColumns(clickTabIndex == 1 ? 2 : 3);
        // One adapter serves tabs 1 to 3: its list is swapped and its icon mode switched per tab
        // instead of being recreated.
        if (mCategoryNameAdapter == null) {
            mCategoryNameAdapter = new MyCategoryNameAdapter(this, lists);
            mCategoryNameAdapter.setShowIcon(clickTabIndex == 1);//仅服务商标签显示图标
            tagContentGridView.setAdapter(mCategoryNameAdapter);
        } else {
            mCategoryNameAdapter.setShowIcon(clickTabIndex == 1);
            mCategoryNameAdapter.setLists(lists);
            mCategoryNameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the panel for a tab label. It first hides every arrow and restores the icon of the
     * tab given by clickTabIndex, which is still the previously opened tab; while it is 0, the
     * sort tab's icon is restored. Tabs 1 to 3 share tagContentLayout1 and tab 4 uses
     * tagContentLayout2, and opening one closes the other. The open icon is the "_2" variant and
     * the closed one "_1", red when the tab's committed value is set and grey otherwise.
     */
    public void clickTagContentLayout(TextView btnTagTemp, final View ivArrow) {
        ivArrow1.setVisibility(View.GONE);
        ivArrow2.setVisibility(View.GONE);
        ivArrow3.setVisibility(View.GONE);
        ivArrow4.setVisibility(View.GONE);
        if (clickTabIndex == 1) {
            if (TextUtils.isEmpty(paramsServiceIds)) {
                setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);
            } else {
                setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 2) {
            if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);
            } else {
                setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 3) {
            if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);
            } else {
                setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
            }
        } else {
            if (TextUtils.equals(paramsSortBy, "recommend")) {
                setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
            } else {
                setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
            }
        }
        if (btnTagTemp != tvTag4) {
            // Closes the panel when the same label is clicked while its panel is showing; any
            // other label, or a closed panel, opens it.
            if (btnTagTemp == this.btnTagTemp //点击同一个标签
                    && tagContentLayout1.getVisibility() == View.VISIBLE) {
                ivArrow.setVisibility(View.GONE);
                tagContentLayout1.setVisibility(View.GONE);
                if (btnTagTemp == tvTag1) {
                    if (TextUtils.isEmpty(paramsServiceIds)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_1);
                    }
                } else if (btnTagTemp == tvTag2) {
                    if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_1);
                    }
                } else if (btnTagTemp == tvTag3) {
                    if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_1);
                    }
                }
            } else {
                ivArrow.setVisibility(View.VISIBLE);
                tagContentLayout1.setVisibility(View.VISIBLE);
                if (btnTagTemp == tvTag1) {
                    if (TextUtils.isEmpty(paramsServiceIds)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_2);
                    }
                } else if (btnTagTemp == tvTag2) {
                    if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_2);
                    }
                } else if (btnTagTemp == tvTag3) {
                    if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_2);
                    }
                }
            }
            tagContentLayout2.setVisibility(View.GONE);
        } else {
            if (tagContentLayout2.getVisibility() == View.VISIBLE) {
                ivArrow.setVisibility(View.GONE);
                tagContentLayout2.setVisibility(View.GONE);
                if (TextUtils.equals(paramsSortBy, "recommend")) {
                    setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_1);
                } else {
                    setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_1);
                }
            } else {
                ivArrow.setVisibility(View.VISIBLE);
                tagContentLayout2.setVisibility(View.VISIBLE);
                if (TextUtils.equals(paramsSortBy, "recommend")) {
                    setTextViewDrawable(btnTagTemp, R.mipmap.img_category_gray_arrow_2);
                } else {
                    setTextViewDrawable(btnTagTemp, R.mipmap.img_category_red_arrow_2);
                }
            }
            tagContentLayout1.setVisibility(View.GONE);
        }
        // Remembered so the next click can tell whether the same label was clicked again.
        this.btnTagTemp = btnTagTemp;
    }

    /**
     * Sets the drawable's bounds to its intrinsic minimum size, because setCompoundDrawables draws
     * with the bounds it is given. A null drawable clears the right-hand icon.
     */
    public void setTextViewDrawable(TextView textView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(this,resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * 设置排序状态
     */
    private void setSortStatus(TextView tv) {
        // Clears the highlight on all five sort options and on the sort tab's arrow, then marks
        // the chosen one. The sort key is read from the view's tag, which comes from the layout.
        // The first option counts as the default, so tab 4 then shows its plain label. Choosing an
        // option closes the panel and searches immediately, with no confirm step.
        tagContentTv1.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tagContentTv2.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tagContentTv3.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tagContentTv4.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tagContentTv5.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tagContentTv1.setCompoundDrawables(null, null, null, null);
        tagContentTv2.setCompoundDrawables(null, null, null, null);
        tagContentTv3.setCompoundDrawables(null, null, null, null);
        tagContentTv4.setCompoundDrawables(null, null, null, null);
        tagContentTv5.setCompoundDrawables(null, null, null, null);
        ivArrow4.setVisibility(View.GONE);
        tv.setTextColor(ContextCompat.getColor(this,R.color.text_5));
        setTextViewDrawable(tv, R.mipmap.img_sub_category_select);
        paramsSortBy = (String) tv.getTag();
        if (tv == tagContentTv1) {
            tvTag4.setText("排序");
            tvTag4.setTextColor(ContextCompat.getColor(this,R.color.text_1));
            setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
        } else {
            tvTag4.setText(tv.getText());
            tvTag4.setTextColor(ContextCompat.getColor(this,R.color.text_5));
            setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
        }
        tagContentLayout2.setVisibility(View.GONE);
        btnTab4.setSelected(false);
        startSearch(true);
    }


    /**
     * Returns every tab to its default label, colour and grey icon, clears all selections, and
     * sets the filters back to the launching shop, "" and "recommend". The single grey drawable is
     * shared by all four labels. In shop mode, the tag whose id equals serviceId is reselected and
     * its name shown on tab 1 in red.
     */
    private void resetSecondaryTags() {
        tvTag1.setText("服务商");
        tvTag2.setText("分类");
        tvTag3.setText("关键词");
        tvTag4.setText("排序");
        if (secondaryTagList1 != null) {
            for (TextTag tag : secondaryTagList1) {
                tag.setSelected(false);
            }
        }
        if (secondaryTagList1 != null) {
            for (TextTag tag : secondaryTagList2) {
                tag.setSelected(false);
            }
        }
        if (secondaryTagList1 != null) {
            for (TextTag tag : secondaryTagList3) {
                tag.setSelected(false);
            }
        }
        tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tvTag2.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tvTag3.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        tvTag4.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        Drawable d = ContextCompat.getDrawable(this,R.mipmap.img_category_gray_arrow_1);
        if (d != null) {
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        }
        tvTag1.setCompoundDrawables(null, null, d, null);
        tvTag2.setCompoundDrawables(null, null, d, null);
        tvTag3.setCompoundDrawables(null, null, d, null);
        tvTag4.setCompoundDrawables(null, null, d, null);
        paramsServiceIds=serviceId;
        paramsSecondaryTags1 = "";
        paramsSecondaryTags2 = "";
        paramsSortBy = "recommend";
        if(!TextUtils.isEmpty(serviceId) && secondaryTagList1 != null){
            for (TextTag tag : secondaryTagList1) {
                if(TextUtils.equals(serviceId, tag.getId())){
                    tag.setSelected(true);
                    tvTag1.setText(tag.getText());
                    tvTag1.setTextColor(ContextCompat.getColor(this,R.color.text_5));
                    setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
                }
            }
        }
    }

    /**
     * 筛选列表的监听事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the tapped tag in the current tab's list and redraws the grid. Nothing is sent
        // until the confirm button commits it through setSelectedStr.
        if (clickTabIndex == 1) {
            TextTag tag = secondaryTagList1.get(position);
            tag.setSelected(!tag.isSelected());//选择反转
        } else if (clickTabIndex == 2) {
            TextTag tag = secondaryTagList2.get(position);
            tag.setSelected(!tag.isSelected());
        } else if (clickTabIndex == 3) {
            TextTag tag = secondaryTagList3.get(position);
            tag.setSelected(!tag.isSelected());
        }
        mCategoryNameAdapter.notifyDataSetChanged();
    }


    /**
     * 语音搜索回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 211 && resultCode == RESULT_OK) {
            if (data != null) {
                searchKey = data.getStringExtra("content");
                isAssociateItemClick = true;
                mEditSearch.setText(searchKey);
                resetSecondaryTags();
                startSearch(true);
            }
        }
    }


    /**
     * A refresh restarts from offset 0; a load-more keeps the items held and continues at
     * serviceSize.
     */
    private class MySearchRefreshListener implements RefreshListView.OnRefreshListener {
        @Override
        public void onRefresh() {
            startSearch(true);
        }

        @Override
        public void onLoadMoreData() {
            startSearch(false);
        }
    }

    /**
     * 监听软键盘搜索按钮
     */
    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL also covers the Enter key on a hardware keyboard. Returning true consumes
            // the action so the editor does nothing else with it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                searchKey = mEditSearch.getText().toString().trim();
                mProgressDialog.show();
                startSearch(true);
                return true;
            }
            return false;
        }
    }

    private class MyTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty text hides the suggestions and the clear icon. If the activity opened with a
            // keyword, it also ends the screen with RESULT_OK, so clearing the box acts as going
            // back.
            if (TextUtils.isEmpty(s)) {
                mAssociateListview.setVisibility(View.GONE);
                clear.setVisibility(View.GONE);
                if (isSearchKey) {
                    mFinishResult();
                }
            } else {
                // Non-empty text fetches suggestions unless the change came from code that set the
                // flag. The flag is reset after every non-empty change, so it skips exactly one
                // request.
                if (!isAssociateItemClick) {
                    loadWords(s.toString());
                }
                isAssociateItemClick = false;
                clear.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }


    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open suggestion list and consumes the key; otherwise the default back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && mAssociateListview.getVisibility()==View.VISIBLE) {
            mAssociateListview.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reports RESULT_OK with no data to the caller and closes the screen.
     */
    private void mFinishResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected String currentActivityName() {
        // Returns "SearchHotHistoryActivity", the simple class name, to the base activity.
        return SearchHotHistoryActivity.class.getSimpleName();
    }


}
