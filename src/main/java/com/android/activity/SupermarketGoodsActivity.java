/*
 * Shows a supermarket goods screen: a left list of categories, a horizontal row of subcategory
 * tabs for the selected category, and a paged goods list below. Each onStart fetches the category
 * tree, marks the category and subcategory that match catId and subCatId, and then loads the first
 * page of goods for that pair. Goods pages build up in priceList and are copied into a Service1
 * that the goods adapter reads, after cart buy counts are synced into it. Category clicks,
 * subcategory clicks, pull-to-refresh and load-more all change catId, subCatId or the paging
 * offset and then call reloadContent.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.adapter.GoodsSubCategoryAdapter;
import com.android.bean.GoodsCategory;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyFlexibleListView;
import com.android.view.MyHorizontalScrollView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Dec 生活超市活动页
 */
public class SupermarketGoodsActivity extends MyBaseActivity {
    private RefreshListView mRefreshlistview;
    private GoodsSubCategoryAdapter mSupermarketAdapter;
    private MyProgressBarDialog mProgressDialog;
    private TextView textCartNum;
    /**
     * Id of the selected subcategory. An empty string stands for the leading entry that
     * loadCategoryTab adds to every category.
     */
    private String subCatId;
    private String catId;
    /**
     * Index of the selected category in mSmCategoryList. It keeps its old value, 0 at first, when
     * no fetched category matches catId.
     */
    private int currentLeftIndex;

    private MyFlexibleListView mLeftListView;
    private LinearLayout ll_sub_category_tab_view;
    private MyHorizontalScrollView mHScrollview;
    private ArrayList<Price> priceList;
    /**
     * Created on the first content refresh and kept afterwards. Its price list is the data source
     * of mSupermarketAdapter and is refilled from priceList each time.
     */
    private Service1 service;
    private View noData_bg;
    /**
     * Count of goods before the current request. It is also sent as the paging offset; for
     * example, after 20 goods a load-more asks from 20.
     */
    private int mSize = 0;
    private MyLeftAdapter mLeftAdapter;
    private View noNetworkView;
    ArrayList<GoodsCategory> mSmCategoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supermarket_goods);

        subCatId = getIntent().getStringExtra("subCatId");
        catId = getIntent().getStringExtra("catId");
        // A null or missing extra becomes "", so later equality checks pick the leading
        // subcategory, whose id is also "".
        if (TextUtils.isEmpty(subCatId))
            subCatId = "";

        mProgressDialog = new MyProgressBarDialog(this);
        mSmCategoryList = new ArrayList<>();
        findViewById(R.id.supermarket_goods_btn_back).setOnClickListener(this);
        findViewById(R.id.supermarket_goods_btn_menu).setOnClickListener(this);
        findViewById(R.id.supermarket_goods_btn_refresh).setOnClickListener(this);
        findViewById(R.id.supermarket_goods_cart_layout).setOnClickListener(this);
        textCartNum = (TextView) findViewById(R.id.supermarket_goods_cart_tv_count);

        mLeftListView = (MyFlexibleListView) findViewById(R.id.supermarket_goods_tab_left_recyclerview);
        ll_sub_category_tab_view = (LinearLayout) findViewById(R.id.supermarket_goods_sub_category_tab_view);
        mHScrollview = (MyHorizontalScrollView) findViewById(R.id.supermarket_goods_sub_category_scrollview);

        noData_bg = findViewById(R.id.layout_supermarket_goods_nodata_bg);

        mRefreshlistview = (RefreshListView) findViewById(R.id.supermarket_goods_refresh_listview);
        mRefreshlistview.initFooterView();
        mRefreshlistview.setOnRefreshListener(new MyRefreshListene());
        mRefreshlistview.setOverShowMoreView(true);

        noNetworkView = findViewById(R.id.supermarket_goods_layout_connection_error_bg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning to the screen refetches tabs and
        // reloads goods from the first page.
        loadCategoryTab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCartGoodsCount();
        // Only once content exists, buy counts are re-synced into the shown prices and the list is
        // redrawn, so counts match the cart on return.
        if (mSupermarketAdapter != null && service != null) {
            CartManager.getInstance(this).syncPricesBuyCount(service);
            mSupermarketAdapter.notifyDataSetChanged();
        }
    }

    private void loadCategoryTab() {
        String parentsCatId = CommunityManager.getInstance(this).getSupermarketInfo().getId();
        ServiceManager.getInstance(this).loadCategoryTab(parentsCatId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray array = json.optJSONArray("data");
                // The list is cleared and not replaced, because MyLeftAdapter reads this same list
                // object.
                if (mSmCategoryList == null) {
                    mSmCategoryList = new ArrayList<>();
                } else {
                    mSmCategoryList.clear();
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        String subJsonObj = array.optString(i);
                        GoodsCategory gc = new Gson().fromJson(subJsonObj, GoodsCategory.class);

                        List<GoodsCategory.SubCategory> lst = gc.getSub();
                        if (lst == null) {
                            lst = new ArrayList<>();
                        }
                        // Every category gets a leading subcategory with an empty id. It is
                        // checked when no subcategory was requested, and the left-click handler
                        // relies on it being at index 0.
                        GoodsCategory.SubCategory subCategory = new GoodsCategory.SubCategory("", "全部");
                        if (TextUtils.isEmpty(subCatId)) {
                            subCategory.setCheck(true);
                        }
                        lst.add(0, subCategory);
                        boolean checked = false;
                        // Only the category matching catId gets its subcategory check and sets
                        // currentLeftIndex. In it, the first entry whose id equals subCatId is
                        // checked; an empty subCatId matches the leading entry.
                        if (TextUtils.equals(gc.getId(), catId)) {
                            currentLeftIndex = i;
                            for (GoodsCategory.SubCategory sc : lst) {
                                if (TextUtils.equals(sc.getId(), subCatId)) {
                                    sc.setCheck(true);
                                    checked = true;
                                    break;
                                }
                            }
                            if (!checked) {
                                lst.get(0).setCheck(true);
                            }
                        }
                        gc.setSub(lst);
                        mSmCategoryList.add(gc);
                    }
                }
                // The bounds check covers an empty response or a stale index. For example, with
                // catId null and currentLeftIndex 0, the first category is selected and catId
                // becomes its id. With no categories, the tab row is cleared.
                if (mSmCategoryList.size() > currentLeftIndex) {
                    GoodsCategory gc = mSmCategoryList.get(currentLeftIndex);
                    gc.setCheck(true);
                    catId = gc.getId();
                    refreshSubCategory(gc.getSub());
                } else {
                    refreshSubCategory(null);
                }
                refreshLeftItem();
                // The goods list always restarts from offset 0 after the tabs reload.
                reloadContent(true);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SupermarketGoodsActivity.this, msg);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                if (mRefreshlistview != null)
                    mRefreshlistview.onRefreshFinish();
            }
        });
    }

    /**
     * With clearList true, goods load from offset 0 for a new selection. With false, the next page
     * is requested from the current count and appended.
     */
    private void reloadContent(boolean clearList) {
        if (priceList == null) {
            priceList = new ArrayList<>();
        }
        if (clearList)
            priceList.clear();
        mSize = priceList.size();
        mProgressDialog.show();
        ServiceManager.getInstance(SupermarketGoodsActivity.this)
                .loadCategorySupermarketGoods(mSize, catId, subCatId, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        Price p;
                        Gson gson = new Gson();
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                p = gson.fromJson(jsonArray.optJSONObject(i).toString(), Price.class);
                                // Items already held, as judged by Price equality through
                                // contains, are skipped, so overlapping pages add no duplicates.
                                if (!priceList.contains(p))
                                    priceList.add(p);
                            }
                        }
                        refreshSupermarketContent();
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(SupermarketGoodsActivity.this, msg);
                        if (mRefreshlistview != null) {
                            mRefreshlistview.onRefreshFinish();
                            mRefreshlistview.onLoadFinish(true);
                        }
                        if (mProgressDialog != null)
                            mProgressDialog.cancel();
                    }
                });
    }

    private void refreshLeftItem() {
        if (mLeftAdapter == null) {
            mLeftAdapter = new MyLeftAdapter();
            mLeftListView.setAdapter(mLeftAdapter);
        } else {
            mLeftAdapter.notifyDataSetChanged();
        }
    }

    private void refreshSupermarketContent() {
        try {
            if (service == null) {
                service = new Service1();
                // The new Service1 is set up by CommunityManager only once, since later refreshes
                // just clear and refill its prices.
                CommunityManager.getInstance(this).initToService1(service);
            } else {
                service.getPrices().clear();
            }
            service.getPrices().addAll(priceList);
            //同步购物车数量
            CartManager.getInstance(SupermarketGoodsActivity.this).syncPricesBuyCount(service);

            int size = service.getPrices().size();

            if (mSupermarketAdapter != null) {
                mSupermarketAdapter.notifyDataSetChanged();
            } else {
                // The adapter is built once around the shared service object; later loads only
                // notify it, because its data changes in place.
                mSupermarketAdapter = new GoodsSubCategoryAdapter(this, service);
                mRefreshlistview.setAdapter(mSupermarketAdapter);
            }
            if (size > 0) {
                noData_bg.setVisibility(View.GONE);
            } else {
                noData_bg.setVisibility(View.VISIBLE);
            }
            refreshCartGoodsCount();
            mProgressDialog.cancel();
            mRefreshlistview.onRefreshFinish();
            // mSize still holds the count from before this request. For example, 20 before and 35
            // now passes true, while 20 and 20 passes false. mSize then takes the new count for
            // the next page.
            mRefreshlistview.onLoadFinish(mSize < size);
            mSize = size;
        } catch (Exception e) {
            mProgressDialog.cancel();
            mRefreshlistview.onRefreshFinish();
            mRefreshlistview.onLoadFinish(true);
        }
    }

    /**
     * Pull-to-refresh refetches the tabs, which also reloads goods from scratch. Load-more appends
     * the next page under the current selection.
     */
    public class MyRefreshListene implements RefreshListView.OnRefreshListener {
        @Override
        public void onRefresh() {
            loadCategoryTab();
        }

        @Override
        public void onLoadMoreData() {
            reloadContent(false);
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.supermarket_goods_btn_back:
                finish();
                break;
            case R.id.supermarket_goods_btn_menu:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.supermarket_goods_btn_refresh:
                // The tab reload starts one second after the tap, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadCategoryTab();
                    }
                }, 1000);
                break;
            case R.id.supermarket_goods_cart_layout:
                // The cart opens only when checkIsLogin returns true.
                if (checkIsLogin())
                    startActivity(new Intent(this, MyCartActivity.class));
                break;
        }
    }

    /**
     * 刷新购物车中商品的数量
     */
    public void refreshCartGoodsCount() {
        int totalCount = CartManager.getInstance(this).getGoodsTotalCount();
        // The badge is hidden at zero and capped at two digits. For example, 7 shows "7" and 150
        // shows "99+".
        if (totalCount > 0) {
            if (totalCount > 99) {
                textCartNum.setText("99+");
            } else {
                textCartNum.setText(String.valueOf(totalCount));
            }
            textCartNum.setVisibility(View.VISIBLE);
        } else {
            textCartNum.setVisibility(View.GONE);
        }
    }

    /**
     * All tab views are removed and rebuilt from the list each time, so check states always come
     * from the SubCategory objects. Null leaves the row empty.
     */
    private void refreshSubCategory(List<GoodsCategory.SubCategory> subCategories) {
        if (ll_sub_category_tab_view == null) return;
        ll_sub_category_tab_view.removeAllViews();
        if (subCategories != null) {
            for (GoodsCategory.SubCategory category : subCategories) {
                ll_sub_category_tab_view.addView(createSubCategoryItem(category));
            }
        }

    }

    private View createSubCategoryItem(GoodsCategory.SubCategory subCategory) {
        View convertView = View.inflate(this, R.layout.category_subcategory_item_layout, null);
        TextView tv = (TextView) convertView.findViewById(R.id.category_sub_item_textview);
        tv.setText(subCategory.getName());
        // Only checked items are restyled. Unchecked items keep the layout's default look, which
        // works because every view is freshly inflated.
        if (subCategory.isCheck()) {
            tv.setBackgroundResource(R.drawable.btn_subcategory_red_bg_shape);
            tv.setTextColor(getResources().getColor(R.color.text_2));
        }
        // The tag carries the subcategory id, which MySubCategoryItemClickListener reads back as
        // the new subCatId.
        convertView.setTag(subCategory.getId());
        convertView.setOnClickListener(new MySubCategoryItemClickListener());
        return convertView;
    }

    private class MyLeftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSmCategoryList == null ? 0 : mSmCategoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSmCategoryList == null ? null : mSmCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call instead of reusing convertView, so no stale
            // colour or tag can carry over.
            convertView = View.inflate(SupermarketGoodsActivity.this, R.layout.category_tab_item_layout, null);
            TextView textView = (TextView) convertView.findViewById(R.id.category_tab_item_textview);
            GoodsCategory category = mSmCategoryList.get(position);
            textView.setText(category.getName());
            if (category.isCheck()) {
                textView.setTextColor(getResources().getColor(R.color.text_11));
            } else {
                textView.setTextColor(getResources().getColor(R.color.text_hui));
            }
            // The position tag lets the shared click logic find which category was tapped.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedPosition = (int) v.getTag();
                    // Exactly one category ends up checked. The tapped one resets its subcategory
                    // to the leading "" entry and updates catId and currentLeftIndex.
                    for (int i = 0; i < mSmCategoryList.size(); i++) {
                        GoodsCategory gc = mSmCategoryList.get(i);
                        if (i == selectedPosition) {
                            gc.setCheck(true);
                            subCatId = "";
                            catId = gc.getId();
                            currentLeftIndex = i;

                            List<GoodsCategory.SubCategory> lst = gc.getSub();
                            for (GoodsCategory.SubCategory sc : lst) {
                                sc.setCheck(false);
                            }
                            // Index 0 exists because loadCategoryTab inserted the leading entry
                            // into every category's list.
                            lst.get(0).setCheck(true);
                            refreshSubCategory(lst);
                        } else {
                            gc.setCheck(false);
                        }
                    }
                    mLeftAdapter.notifyDataSetChanged();
                    // A new category always reloads goods from offset 0.
                    reloadContent(true);
                }
            });
            return convertView;
        }
    }

    private class MySubCategoryItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String tempSubCatId = (String) v.getTag();
            subCatId = tempSubCatId;
            // Checks change only when currentLeftIndex is within the list. Goods are reloaded from
            // offset 0 with the new subCatId in either case.
            if (mSmCategoryList != null && mSmCategoryList.size() > currentLeftIndex) {
                GoodsCategory gc = mSmCategoryList.get(currentLeftIndex);
                List<GoodsCategory.SubCategory> lst = gc.getSub();
                // Check marks go by id, so exactly the matching entries become checked.
                for (GoodsCategory.SubCategory sc : lst) {
                    if (TextUtils.equals(sc.getId(), tempSubCatId)) {
                        sc.setCheck(true);
                    } else {
                        sc.setCheck(false);
                    }
                }
                refreshSubCategory(lst);
            }
            reloadContent(true);
        }
    }

    /**
     * 当前的Activity的名称
     */
    @Override
    protected String currentActivityName() {
        // Returns the simple class name of this screen.
        return SupermarketGoodsActivity.class.getSimpleName();
    }


}
