/*
 * Shows one service category as swipeable pages: an 全部 page plus one page per sub-tag, with a
 * horizontal tab strip kept in step with the pager. loadData starts the sub-category request and
 * up to four shared tag-table requests held in CategoryManager, and counts them in pendingLoads.
 * Each completion, success or failure, calls onLoaded, which builds the tabs and fragments only
 * when the count reaches zero. Fragments read the tags through getCategoryList and call
 * setAllowTouch to pause paging.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.activity.fragment.ServiceGridViewFragment;
import com.android.adapter.FragmentServiceListAdapter;
import com.android.bean.Category;
import com.android.control.category.CategoryManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyViewPager;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 一个服务分类的列表页："全部" 加上该分类的每个子标签各一页（ServiceGridViewFragment）
 */
public class CategoryDetailsActivity extends MyBaseActivity {
    private static final String TAG_ALL = "全部";
    /**
     * subName picks the tab shown first. categoryName may be filled from the response when no name
     * was passed in.
     */
    private String categoryId, categoryName, subName;
    /**
     * Filled only when the sub-category request succeeds. If it stays empty, the screen has only
     * the 全部 page.
     */
    private final ArrayList<Category.TagsInfo> categoryList = new ArrayList<>();
    private MyViewPager mPager;
    private LinearLayout tabLayout;
    private HorizontalScrollView tabScrollView;
    private TextView tvTitle;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Requests still outstanding: 5 means one sub-category request plus four tag tables. A table
     * already cached subtracts one at once; with two cached, the count is 3 and the third
     * completion builds the pages.
     */
    private int pendingLoads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_details);
        categoryId = getIntent().getStringExtra("category_id");
        categoryName = getIntent().getStringExtra("category_name");
        subName = getIntent().getStringExtra("sub_name");
        findViewById(R.id.category_details_btn_back).setOnClickListener(this);
        findViewById(R.id.category_details_btn_search).setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.category_details_tv_title);
        tvTitle.setText(categoryName);
        tabLayout = (LinearLayout) findViewById(R.id.category_details_tab_layout);
        tabScrollView = (HorizontalScrollView) findViewById(R.id.category_details_tab_scrollview);
        mPager = (MyViewPager) findViewById(R.id.category_details_viewpager);
        mProgressDialog = new MyProgressBarDialog(this);
        loadData();
    }

    @Override
    protected String currentActivityName() {
        return CategoryDetailsActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.category_details_btn_back:
                finish();
                break;
            case R.id.category_details_btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
        }
    }

    /**
     * 子标签与筛选标签都加载完（成功或失败）后再建页面，ServiceGridViewFragment 直接读 CategoryManager 中的标签表
     */
    private void loadData() {
        CategoryManager cm = CategoryManager.getInstance(this);
        mProgressDialog.show();
        pendingLoads = 5;
        cm.loadSubCategory(categoryId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray array = json.optJSONArray("data");
                JSONObject category = null;
                for (int i = 0; array != null && i < array.length(); i++) {
                    // The first entry is taken by default, and a later entry replaces it only if
                    // its id matches categoryId. When nothing matches, the first entry is used.
                    if (category == null || TextUtils.equals(categoryId, array.optJSONObject(i).optString("id"))) {
                        category = array.optJSONObject(i);
                    }
                }
                if (category != null) {
                    // The server's name is used only when the Intent gave none.
                    if (TextUtils.isEmpty(categoryName)) categoryName = category.optString("name");
                    JSONArray tags = category.optJSONArray("tags");
                    Gson gson = new Gson();
                    for (int i = 0; tags != null && i < tags.length(); i++) {
                        categoryList.add(gson.fromJson(tags.optJSONObject(i).toString(), Category.TagsInfo.class));
                    }
                }
                onLoaded();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(CategoryDetailsActivity.this, msg);
                onLoaded();
            }
        });
        // A table already held by CategoryManager is not fetched again, so later visits skip those
        // requests.
        if (cm.getSecondaryTags() == null) cm.loadSecondaryTags(tagsListener(0));
        else pendingLoads--;
        if (cm.getSecondaryTagAll() == null) cm.loadSecondaryTagAll(tagsListener(1));
        else pendingLoads--;
        if (cm.getFastSecondaryTags() == null) cm.loadFastSecondaryTags(tagsListener(2));
        else pendingLoads--;
        if (cm.getFastSecondaryTagAll() == null) cm.loadFastSecondaryTagAll(tagsListener(3));
        else pendingLoads--;
    }

    /**
     * 保存到 CategoryManager；失败时存空表
     */
    private MyDownloadListener tagsListener(final int which) {
        return new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                saveTags(which, json.optJSONObject("data"));
            }

            @Override
            public void onFail(String msg) {
                saveTags(which, null);
            }
        };
    }

    private void saveTags(int which, JSONObject data) {
        CategoryManager cm = CategoryManager.getInstance(this);
        // Index 0 to 3 follows the order of the requests in loadData; only the fourth table is
        // parsed with getMapFromJson2.
        if (which == 0) cm.setSecondaryTags(cm.getMapFromJson(data));
        else if (which == 1) cm.setSecondaryTagAll(cm.getMapFromJson(data));
        else if (which == 2) cm.setFastSecondaryTags(cm.getMapFromJson(data));
        else cm.setFastSecondaryTagAll(cm.getMapFromJson2(data));
        // Every save counts down pendingLoads, whether the load succeeded or failed.
        onLoaded();
    }

    private void onLoaded() {
        // The counter is decremented before the test. Nothing is built while requests are
        // outstanding or after the screen has started finishing.
        if (--pendingLoads > 0 || isFinishing()) return;
        mProgressDialog.cancel();
        tvTitle.setText(categoryName);
        final ArrayList<String> names = new ArrayList<>();
        names.add(TAG_ALL);
        for (Category.TagsInfo tag : categoryList) names.add(tag.getName());
        ArrayList<Fragment> fragments = new ArrayList<>();
        int padding = DisplayUtil.dip2px(this, 15);
        for (int i = 0; i < names.size(); i++) {
            // Each page gets the category and its own tag name; the first page gets the 全部
            // literal.
            fragments.add(new ServiceGridViewFragment(categoryId, categoryName, names.get(i)));
            TextView tab = new TextView(this);
            tab.setText(names.get(i));
            tab.setTextSize(14);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            final int index = i;
            // A tap only changes the page; the page-change listener then recolors the tabs.
            tab.setOnClickListener(v -> mPager.setCurrentItem(index));
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        mPager.setAdapter(new FragmentServiceListAdapter(getSupportFragmentManager(), fragments));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Paging is turned on only once the pages exist.
        mPager.setScanScroll(true);
        // A subName that is missing or not found gives indexOf -1, which becomes 0, the 全部 tab.
        int index = subName == null ? 0 : Math.max(0, names.indexOf(subName));
        mPager.setCurrentItem(index);
        // Called directly so the first tab is highlighted even when index is 0 and no page change
        // is reported.
        selectTab(index);
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            ((TextView) tabLayout.getChildAt(i)).setTextColor(i == index ? 0xffff4a4a : 0xff333333);
        }
        final View tab = tabLayout.getChildAt(index);
        // Posted so the widths are measured. The scroll centers the tab: left 400, strip 360 and
        // tab 80 give 400 - 180 + 40 = 260.
        tabScrollView.post(() -> tabScrollView.smoothScrollTo(tab.getLeft() - tabScrollView.getWidth() / 2 + tab.getWidth() / 2, 0));
    }

    /**
     * 手指在筛选标签表格上时禁止左右翻页（ServiceGridViewFragment 调用）
     */
    public void setAllowTouch(boolean allow) {
        mPager.setScanScroll(allow);
    }

    /**
     * Returns the activity's own list, which is complete before onLoaded creates any fragment.
     */
    public ArrayList<Category.TagsInfo> getCategoryList() {
        return categoryList;
    }

    @Override
    public void goToPlayShop() {
        super.goToPlayShop();
    }
}
