/*
 * Shows the coupons a user can claim, filtered by a horizontal bar of category tabs with a sliding
 * underline. onCreate wires the list and builds the tabs, either from CategoryManager's stored
 * list or from the network, falling back to a DB string when the request fails. onStart, each tab
 * change and each pull-to-refresh call loadCoupons, which builds its URL from the user, referer,
 * categoryId and community city and refills the coupons list that the adapter renders. Tapping a
 * coupon either claims it with a POST and reloads, or opens a screen where it can be used. The tab
 * click listener sets clickPosition and categoryId, which loadCoupons and the slider code then
 * read.
 */
package com.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.adapter.MyCouponsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.CategoryTags;
import com.android.bean.Community;
import com.android.bean.Coupon;
import com.android.bean.Service1;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.category.CategoryManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyAlertDialog;
import com.android.view.MyHorizontalScrollView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取福利
 */
public class MyGetCouponActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Empty-state layout, made visible when a successful load returns no coupons.
     */
    private LinearLayout couponsNoSearch;
    private MyHorizontalScrollView mhsv;
    private View slideView;
    /**
     * Index of the selected tab, starting at 0, so tapping the first tab before any other is
     * ignored by MyClickListener.
     */
    private int clickPosition;
    private RefreshListView couposListview;
    /**
     * The adapter is built on this same list instance, so loads clear and refill it in place
     * rather than assigning a new list.
     */
    private ArrayList<Coupon> coupons;
    private MyCouponsAdapter adapter;
    /**
     * Negative window x of the first tab, so adding it turns a window x into an offset from the
     * bar's start; for example, with the first tab at x -120 this is 120, and a tab at x 80 gives
     * a slider position of 200.
     */
    private int currentSlideX;
    private ArrayList<CategoryTags> categoryTagsList;
    /**
     * Null or empty means no category parameter is sent; addTextView sets the id of the tag named
     * CATEGORY_NAME_ALL to null.
     */
    private String categoryId;
    private MyProgressBarDialog mProgressDialog;
    private MyAlertDialog dialog;
    /**
     * Set only by conversionNum; the clear-button case in myOnClick and MyTextWatcher both use it.
     */
    private EditText etCouponsCode;
    private int screenWidth;
    private View editClear;
    /**
     * Window x of the most recently tapped tab, reused by the delayed animation in
     * startAnimAndLoadData.
     */
    private int currentX;
    /**
     * Taken from the launching intent and added to the coupon query only when non-empty.
     */
    private String referer;
    /**
     * Tag name whose tab is labelled "全部" and whose id is cleared so that it selects every
     * category.
     */
    private static final String CATEGORY_NAME_ALL = "热门";
    private LinearLayout categorybar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_coupon);
        // Read before any load, because loadCoupons forwards it.
        referer = getIntent().getStringExtra("referer");
        screenWidth = Util.getScreenWidth(this);// 屏幕的宽度值
        findViewById(R.id.get_coupon_back).setOnClickListener(this);
        findViewById(R.id.get_coupon_btn_conversion_num).setOnClickListener(this);

        categorybar = (LinearLayout) findViewById(R.id.get_coupon_layout_categorybar);
        mhsv = (MyHorizontalScrollView) findViewById(R.id.get_coupon_layout_scrollview);
        slideView = findViewById(R.id.slideview);

        couponsNoSearch = (LinearLayout) findViewById(R.id.get_coupons_on_search);
        couposListview = (RefreshListView) findViewById(R.id.get_coupons_listview);
        couposListview.initFooterView();
        couposListview.setOnItemClickListener(this);
        couposListview.setOnRefreshListener(new MyOnRefreshListener());
        coupons = new ArrayList<>();
        // The adapter keeps a reference to coupons, so notifyDataSetChanged is enough after the
        // list is refilled.
        adapter = new MyCouponsAdapter(MyGetCouponActivity.this, coupons);
        couposListview.setAdapter(adapter);
        mProgressDialog = new MyProgressBarDialog(this);

        DaowayApplication.setOrderClickAction("coupon");
        // Tabs are built once per creation, while coupons are reloaded in onStart.
        initCategoryData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, for example after coming back from
        // ExchangeVIPActivity or MyCouponsActivity, so the list shows current claim states.
        loadCoupons();
    }

    /**
     * 获取优惠券列表
     */
    private void loadCoupons() {
        // The supermarket and its community are dereferenced here without a null check, whereas
        // loadCategoryTab returns when the community is null.
        SupermarketInfo supermarket = CommunityManager.getInstance(this)
                .getSupermarketInfo();
        Community community = supermarket.getCommunity();
        User user = UserManager.getInstance(this).getUser();
        // For categoryId "7" and an empty referer, the URL becomes BASE_URL +
        // "/daoway/rest/promotion/manual_coupons?userId=<id>&category=7&manualCity=" followed by
        // the UTF-8 percent-encoded city.
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL).append("/daoway/rest/promotion/manual_coupons");
        // If any step throws, the exception is only printed and the request is still sent with
        // whatever was appended up to that point.
        try {

            builder.append("?userId=").append(user.getUserId());

            if (!TextUtils.isEmpty(referer)) {
                builder.append("&referer=").append(referer);
            }
            if (!TextUtils.isEmpty(categoryId)) {
                builder.append("&category=").append(categoryId);
            }
            builder.append("&manualCity=").append(
                    URLEncoder.encode(community.getCity(), "UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog.show();

        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "getCoupons";
        // The id includes the category so each tab's request has its own id; with a null
        // categoryId, Java string concatenation gives "getCouponsnull".
        task.mId = "getCoupons" + categoryId;
        task.cookieStatus = 2;
        MyDownloadListener myDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // When "data" is missing, the list, empty view and refresh state are left
                    // unchanged and only the progress dialog is closed.
                    JSONArray datas = json.optJSONArray("data");
                    if (datas != null) {
                        ArrayList<Coupon> list = new ArrayList<>();
                        Gson gson = new Gson();
                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject dataJson = datas.optJSONObject(i);
                            Coupon coupon = gson.fromJson(dataJson.toString(), Coupon.class);
                            list.add(coupon);
                        }
                        // Clearing and refilling keeps the adapter bound to the same list; the
                        // else branch is reached only if coupons were null.
                        if (coupons != null) {
                            coupons.clear();
                        } else {
                            coupons = new ArrayList<>();
                        }
                        coupons.addAll(list);
                        if (coupons.size() > 0) {
                            couponsNoSearch.setVisibility(View.GONE);
                        } else {
                            couponsNoSearch.setVisibility(View.VISIBLE);
                        }

                        adapter.notifyDataSetChanged();
                        // One request serves the pull-down refresh, so both the header and footer
                        // states are ended here.
                        couposListview.onRefreshFinish();
                        // onLoadMoreData makes the same onLoadFinish(false) call, so the list
                        // never loads a second page.
                        couposListview.onLoadFinish(false);
                    }
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyGetCouponActivity.this,
                        error);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                // Ends the refresh state on failure too, so the spinner stops and the user can
                // pull again.
                if (couposListview != null) {
                    couposListview.onRefreshFinish();
                    couposListview.onLoadFinish(false);
                }
            }
        };
        DownloadCenter.getInstance(this).start(task, myDownloadListener);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.get_coupon_back:
                finish();
                break;
            case R.id.get_coupon_btn_conversion_num:
                startActivity(new Intent(this, ExchangeVIPActivity.class));
                break;
            // This id belongs to the clear button inside the redeem-code dialog built by
            // conversionNum, which registers this activity as its click listener.
            case R.id.dialog_edittext_clear:
                etCouponsCode.setText("");
                break;
            default:
                break;
        }
    }

    private void loadCategoryTab() {
        SupermarketInfo supermarket = CommunityManager.getInstance(this)
                .getSupermarketInfo();
        final Community community = supermarket.getCommunity();
        if (community == null)
            return;

        // If encoding fails, city stays empty, so the URL carries an empty manualCity and the task
        // id is just "loadCategoryTab".
        String city = "";
        try {
            city = URLEncoder.encode(community.getCity(), "UTF-8");
        } catch (Exception e) {
        }
        mProgressDialog.show();
        // An empty supermarket id counts as absent, so hasChaoshi is true only when the id has at
        // least one character; an id of "" gives false.
        String id = supermarket.getId() != null && supermarket.getId().length() > 0 ? supermarket.getId() : null;
        boolean hasChaoshi = !TextUtils.isEmpty(id);
        String appURL = DaowayApplication.BASE_URL + "/daoway/rest/category/withtags?" +
                "manualCity=" + city + "&communityId=" +
                community.getId() + "&hasChaoshi=" + hasChaoshi;

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = appURL;
        task.mIsSimple = true;
        task.mTag = "loadCategoryTab";
        task.mId = "loadCategoryTab" + city;
        MyDownloadListener myDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray jsons = json.optJSONArray("data");
                ArrayList<CategoryTags> list = new ArrayList<>();
                if (jsons != null && jsons.length() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < jsons.length(); i++) {
                        JSONObject dataJson = jsons.optJSONObject(i);
                        CategoryTags category = gson.fromJson(dataJson.toString(), CategoryTags.class);
                        list.add(category);
                    }
                }
                // 保存分类信息
                CategoryManager.getInstance(MyGetCouponActivity.this).setCategoryTagList(list);
                // The list is replaced even when the server returns nothing, and
                // refreshCategoryBar then leaves the bar empty.
                if (categoryTagsList == null) {
                    categoryTagsList = new ArrayList<>();
                } else {
                    categoryTagsList.clear();
                }
                categoryTagsList.addAll(list);
                refreshCategoryBar();
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }

            @Override
            public void onFail(String error) {
                // 没有网络中取出缓存中的数据
                String categoryTags = DB.getCategoryTags(MyGetCouponActivity.this);
                if (categoryTags != null) {
                    if (categoryTagsList == null) {
                        categoryTagsList = new ArrayList<>();
                    } else {
                        categoryTagsList.clear();
                    }
                    try {
                        JSONArray jsons = new JSONArray(categoryTags);
                        Gson gson = new Gson();
                        CategoryTags category;
                        for (int i = 0; i < jsons.length(); i++) {
                            JSONObject dataJson = jsons.optJSONObject(i);
                            category = gson.fromJson(dataJson
                                    .toString(), CategoryTags.class);
                            categoryTagsList.add(category);
                        }
                        // The bar is rebuilt only after the whole cached array parses; a parse
                        // exception leaves categoryTagsList partly filled and the old tabs in
                        // place.
                        refreshCategoryBar();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (mProgressDialog != null)
                    mProgressDialog.cancel();
                MyToast.showToast(MyGetCouponActivity.this, error);
            }
        };
        DownloadCenter.getInstance(this).start(task, myDownloadListener);
    }

    private void initCategoryData() {
        // When this is non-empty, no network request is made for tabs.
        categoryTagsList = CategoryManager.getInstance(this).getCategoryTagList();
        if (categoryTagsList == null || categoryTagsList.size() == 0) {
            loadCategoryTab();
        } else {
            refreshCategoryBar();
        }
    }

    private void refreshCategoryBar() {
        // Old tabs are removed first, so child positions in the bar match list indexes, which
        // MyClickListener and myClick rely on.
        if (categorybar.getChildCount() > 0) {
            categorybar.removeAllViews();
        }
        if (categoryTagsList == null)
            return;
        int index = 0;
        for (CategoryTags category : categoryTagsList) {
            addTextView(category, index);
            index++;
        }
    }

    private void addTextView(CategoryTags category, int index) {
        TextView textView = new TextView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(lp);
        textView.setTextColor(ContextCompat.getColor(this,R.color.text_1));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new MyClickListener());
        // The index stored as the tag is the position in categoryTagsList that MyClickListener
        // uses to pick the category.
        textView.setTag(index);
        // The id is cleared on the CategoryTags object held in the list, so selecting this tab
        // later makes categoryId null and loadCoupons sends no category parameter.
        if (TextUtils.equals(category.getName(), CATEGORY_NAME_ALL)) {
            textView.setText("全部");
            // “热门”项显示为“全部”，id应为null
            category.setId(null);
        } else {
            textView.setText(category.getName());
        }
        // Ten dp of horizontal padding on each side; myClick subtracts the same 20 dp from the tab
        // width so the slider spans only the text.
        int padding = DisplayUtil.dip2px(this, 10);
        textView.setPadding(padding, 0, padding, 0);
        categorybar.addView(textView);
    }

    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Rapid repeated taps are dropped, which prevents overlapping loads and animations.
            if (Util.isFastDoubleClick()) {
                return;
            }
            // Only tabs built by addTextView carry an Integer tag, so this cast holds for every
            // view with this listener.
            int index = (Integer) v.getTag();

            // Tapping the selected tab neither animates nor reloads.
            if (index == clickPosition) {
                return;
            }
            // Set before the delayed myClick runs, so myClick reads the newly tapped index.
            clickPosition = index;
            startAnimAndLoadData(v);

            // Read from the list at the tapped position; for the "热门" tab this is null.
            categoryId = categoryTagsList.get(index).getId();
            loadCoupons();
        }
    }

    private void startAnimAndLoadData(final View v) {
        // myClick runs 20 ms later, and after 400 ms a second animation pins the slider at
        // currentX + currentSlideX.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                myClick(v);
            }
        }, 20);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Start and end are equal, so this animation only places the slider, and
                // setFillAfter keeps it there.
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        currentX + currentSlideX, currentX + currentSlideX,
                        0, 0);
                translateAnimation.setDuration(10);
                translateAnimation.setFillAfter(true);
                slideView.startAnimation(translateAnimation);
            }
        }, 400);
    }

    private void myClick(View v) {
        // clickPosition already holds the tapped index, so this child is the tapped tab; the
        // method returns if the bar has no child at that index.
        View beforView = categorybar.getChildAt(clickPosition);
        if (beforView == null) {
            return;
        }
        int[] beforeLoc = new int[2];
        beforView.getLocationInWindow(beforeLoc);

        int beforePxX = beforeLoc[0];
        int[] currentLoc = new int[2];
        v.getLocationInWindow(currentLoc);
        currentX = currentLoc[0];
        View tempView = categorybar.getChildAt(0);
        tempView.getLocationInWindow(currentLoc);
        currentSlideX = -currentLoc[0];
        // Moves the slider over 100 ms from beforePxX to currentX, both shifted by currentSlideX
        // into bar coordinates; setFillAfter keeps it at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                beforePxX + currentSlideX, currentX + currentSlideX, 0, 0);
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        slideView.startAnimation(translateAnimation);

        View temp = categorybar.getChildAt(clickPosition);
        int[] location = new int[2];
        int[] location1 = new int[2];
        temp.getLocationInWindow(location);
        // The first tab scrolls by its own window x, bringing it to the left edge; a tab at x -50
        // gives scrollBy(-50).
        if (clickPosition == 0) {
            mhsv.scrollBy(location[0], 0);
        } else if (clickPosition == 1) {
            temp = categorybar.getChildAt(clickPosition - 1);
            temp.getLocationInWindow(location1);
            mhsv.scrollBy(location1[0], 0);

        } else if (clickPosition > 1) {
            // widthLeft sums the widths of the two preceding tabs; when the tapped tab's x is
            // smaller, scrolling left by the gap brings both into view, e.g. widths 100 + 120 =
            // 220 and x 150 give scrollBy(-70).
            int widthLeft = 0;
            View temp1, temp2;
            temp1 = categorybar.getChildAt(clickPosition - 1);
            widthLeft += temp1.getMeasuredWidth();
            temp2 = categorybar.getChildAt(clickPosition - 2);
            widthLeft += temp2.getMeasuredWidth();
            temp2.getLocationInWindow(location1);
            if ((widthLeft - location[0]) > 0) {
                mhsv.scrollBy(location[0] - widthLeft, 0);
            } else {
                // The offset is a fifth of the screen width, 216 px on a 1080 px screen.
                int offset = Util.getScreenWidth(this) / 5;
                if (clickPosition == categorybar.getChildCount() - 1) {
                    // Last tab: with x 900 on a 1080 px screen, this scrolls right by 1080 - 900 +
                    // 216 = 396.
                    mhsv.scrollBy(screenWidth - location[0] + offset, 0);
                } else if (clickPosition == categorybar.getChildCount() - 2) {
                    temp = categorybar.getChildAt(clickPosition + 1);
                    temp.getLocationInWindow(location1);
                    mhsv.scrollBy(screenWidth - location[0] + offset, 0);

                } else if (clickPosition < categorybar.getChildCount() - 2) {
                    // Ensures the next two tabs fit on screen: with x 700, offset 216 and their
                    // widths summing to 260, 1176 exceeds 1080, so this scrolls right by 96.
                    widthLeft = location[0] + offset;
                    temp1 = categorybar.getChildAt(clickPosition + 1);
                    int need = temp1.getMeasuredWidth();
                    temp2 = categorybar.getChildAt(clickPosition + 2);
                    need += temp2.getMeasuredWidth();
                    temp2.getLocationInWindow(location1);
                    if ((widthLeft + need) > screenWidth) {
                        mhsv.scrollBy((widthLeft + need)
                                - screenWidth, 0);
                    }
                }

            }
        }
        mhsv.invalidate();

        // 滑块宽度跟随所选标签
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
        // Tab width minus the 20 dp of padding added in addTextView.
        layoutParams.width = v.getWidth() - DisplayUtil.dip2px(this, 20);
        slideView.setLayoutParams(layoutParams);
    }

    /**
     * 兑换码
     */
    private void conversionNum() {
        // Builds the redeem-code dialog and assigns etCouponsCode and editClear, which myOnClick
        // and MyTextWatcher use.
        View editListView = View.inflate(this,
                R.layout.view_dialog_edittext, null);
        etCouponsCode = (EditText) editListView.findViewById(R.id.dialog_edittext);
        etCouponsCode.addTextChangedListener(new MyTextWatcher());
        editClear = editListView.findViewById(R.id.dialog_edittext_clear);
        editClear.setOnClickListener(this);
        dialog = new MyAlertDialog(this);
        dialog.setTitle("请输入兑换码");
        dialog.setUserDefinedLayout(editListView);
        dialog.setCancelable(false);
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Input is trimmed, so a code made only of spaces is rejected with a toast and the
                // dialog stays open.
                String coupons_code = etCouponsCode.getText().toString().trim();
                if (TextUtils.isEmpty(coupons_code)) {
                    MyToast.showToast(MyGetCouponActivity.this,
                            "请输入兑换码");
                    return;
                }
                loadCouponForConversion(coupons_code);
            }
        });
        // Hides the soft keyboard 100 ms after the dialog closes by any button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSoftInput();
                    }
                }, 100);
            }
        });
        etCouponsCode.requestFocus(200);
    }

    /**
     * 根据兑换码获取优惠券
     *
     * @param coupons_code
     */
    private void loadCouponForConversion(String coupons_code) {
        mProgressDialog.show();
        UserManager.getInstance(this).findUserConversion(coupons_code,
                new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // On success the dialog closes and RESULT_OK is set for whichever activity
                        // started this one.
                        MyToast.showToast(MyGetCouponActivity.this,
                                "兑换成功");
                        if (dialog != null)
                            dialog.dismiss();
                        setResult(RESULT_OK);
                        if (mProgressDialog != null)
                            mProgressDialog.cancel();

                        // 延时1s跳转到我的优惠券页面
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MyGetCouponActivity.this,
                                        MyCouponsActivity.class));
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFail(String error) {
                        // On failure the dialog stays open, so the user can correct the code and
                        // retry.
                        MyToast.showToast(MyGetCouponActivity.this,
                                error);
                        if (mProgressDialog != null)
                            mProgressDialog.cancel();
                    }
                });
    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The clear button is visible only while the field has text.
            if (TextUtils.isEmpty(s)) {
                editClear.setVisibility(View.GONE);
            } else {
                editClear.setVisibility(View.VISIBLE);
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

    /**
     * 点击优惠券，获取优惠券
     *
     * @param couponId
     */
    private void manualCoupons(String couponId) {
        User user = UserManager.getInstance(this).getUser();
        RequestParams params = new RequestParams();
        params.setPost(true);
        try {
            // The user id goes in the POST body and the coupon id in the URL path.
            params.addBodyParameter("userId", user.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog.show();
        String appURL = DaowayApplication.BASE_URL + "/daoway/rest/promotion/manual_coupons/"
                + couponId;

        DownloadTask task = new DownloadTask();
        task.mUrl = appURL;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "manualCoupons";
        // The id includes the coupon, so claims of different coupons get separate task ids.
        task.mId = "manualCoupons" + couponId;
        task.cookieStatus = 2;
        MyDownloadListener myDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                MyToast.showToast(MyGetCouponActivity.this, "领取成功");
                loadCoupons();
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyGetCouponActivity.this,
                        error);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        };

        DownloadCenter.getInstance(this).start(task, myDownloadListener);
    }

    /**
     * 转到优惠券限定使用的的页面
     *
     * @param coupon
     */
    private void goUsed(Coupon coupon) {
        // Market coupons open MainActivity and send the change_activity broadcast with
        // changeActivityId 1; coupons with a price id open that price page; all others look up
        // their services.
        if (coupon.isMarket()) {
            startActivity(new Intent(this, MainActivity.class));
            Intent bReceiver = new Intent("com.android.daojia.broadcast.change_activity");
            bReceiver.putExtra("changeActivityId", 1);
            sendBroadcast(bReceiver);
        } else {
            if (!TextUtils.isEmpty(coupon.getPriceId())) {
                Intent intent = new Intent(this, ServicePriceDetailsActivity.class);
                intent.putExtra("id", coupon.getPriceId());
                startActivity(intent);
            } else {
                mProgressDialog.show();
                final String couponId = coupon.getId();
                // The progress dialog is cancelled in both callbacks once the lookup ends.
                ServiceManager.getInstance(this).loadServicesForCoupon(0,
                        5, couponId, new MyDownloadListener() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                JSONArray datas = json.optJSONArray("data");
                                ArrayList<Service1> list = new ArrayList<>();
                                if (datas != null) {
                                    Service1 service;
                                    Gson gson = new Gson();
                                    for (int i = 0; i < datas.length(); i++) {
                                        JSONObject dataJson = datas.optJSONObject(i);
                                        service = gson.fromJson(dataJson.toString(),
                                                Service1.class);
                                        list.add(service);
                                    }
                                }
                                mProgressDialog.cancel();
                                // Exactly one service opens its details page, and zero or several
                                // open BessemShopActivity with the coupon id.
                                if (list.size() == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(MyGetCouponActivity.this, ServiceDetailsActivity.class);
                                    intent.putExtra("service_id", list.get(0).getId());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(MyGetCouponActivity.this,
                                            BessemShopActivity.class);
                                    intent.putExtra("couponId", couponId);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFail(String error) {
                                MyToast.showToast(MyGetCouponActivity.this,
                                        error);
                                mProgressDialog.cancel();
                            }
                        });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
        // The row id is used as the position in coupons, and the size check keeps it below the
        // list size.
        if (coupons != null && coupons.size() > id) {
            Coupon coupon = coupons.get((int) id);
            // For example, a coupon with linquRatio 1 is sent to goUsed even if isLinqu is false.
            if (coupon.isLinqu()
                    || coupon.getLinquRatio() == 1) { // 已领取或领取比例为1，转到使用页面
                goUsed(coupon);
            } else { // 未领取的优惠券，走手工领取优惠券的逻辑
                manualCoupons(coupon.getId());
            }
        }
    }

    private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Reloads the coupons for the currently selected category.
            loadCoupons();
        }

        @Override
        public void onLoadMoreData() {
            // There is no paging, so loading more ends at once.
            if (couposListview != null) {
                couposListview.onLoadFinish(false);
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return MyGetCouponActivity.class.getSimpleName();
    }
}
