/*
 * Shows the signed-in user's coupons in a swipe list, in one of two modes picked by the
 * "fromActivity" extra: a browsing screen, or a picker opened from the order payment screen.
 * onCreate reads the launch extras and sets up the list for the mode. onStart fetches owned
 * coupons each time the screen becomes visible, and in picker mode a second request fetches
 * claimable merchant coupons. Both responses feed selectType, which rebuilds couponsTypeList from
 * manualCoupons followed by coupons under the current couponType filter, and the adapter draws
 * that list with two row layouts. Clicks then claim, use, share or delete a coupon, or return one
 * to the caller.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.Community;
import com.android.bean.Coupon;
import com.android.bean.Service1;
import com.android.bean.User;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the back button, the title filter popup and the row buttons through myOnClick. It is
 * also the item click listener for the list, but only in picker mode, where onCreate registers it.
 */
public class MyCouponsActivity extends MyBaseActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Supports swipe-to-delete rows; the delete menu is installed only in browsing mode.
     */
    private SwipeMenuListView couposListview;
    /**
     * Confirm button that returns the usable-coupon count. selectType shows it only in picker mode
     * and only when the filtered list has entries.
     */
    private View btnOnUse;
    /**
     * Empty-state view that selectType shows in place of the list when no coupon passes the
     * filter.
     */
    private View couponsNoSearch;

    private MyProgressBarDialog mProgressDialog;
    private MyCouponsAdapter adapter = null;

    /**
     * Owned coupons as last returned by findUserCoupons; cleared and refilled on every successful
     * load.
     */
    private List<Coupon> coupons;
    /**
     * The filtered list the adapter draws and that positions stored in view tags index into;
     * manual (claimable) coupons come first, then owned ones.
     */
    private List<Coupon> couponsTypeList;

    /**
     * A new popup is built on every title tap; the filter handlers call dismiss on it, so they
     * rely on a popup having been shown first.
     */
    private PopupWindow mPopup;
    private TextView couponTitle;
    private ImageView couponsArraw;
    /**
     * These four option views belong to the popup layout and stay null until showMenuPopupWindow
     * has run once.
     */
    private TextView allCoupons;
    private TextView daowayCoupons;
    private TextView shangCoupons;
    private TextView usableCoupons;
    /**
     * One of "all", "daoway", "shangjia" or "usable". "all" keeps everything, "usable" keeps only
     * owned coupons that are not expired, used or disabled, and the other two values are matched
     * against Coupon.getType.
     */
    private String couponType = "all";
    /**
     * Formats the millisecond start and end times for the validity line in owned-coupon rows.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Kept in a field so the async services lookup in useCoupon can pass the same id to the shop
     * list screen when it returns.
     */
    private String selectedCouponId;

    /**
     * Picker mode is active when this equals "SelectBuyPaymentActivity"; any other value,
     * including null, means browsing mode.
     */
    private String fromActivity;
    private String serviceId;
    private String priceIds;
    /**
     * Order amount from the caller, 0.0 when the extra is absent; used for the exchange-button
     * threshold, the min-bill checks and the claimable filter.
     */
    private double money;
    private String referer;
    /**
     * When true, coupons whose minimum bill exceeds money are still listed, but are flagged
     * disabled in loadCoupons.
     */
    private boolean ignoreMinBill;
    /**
     * Claimable coupons. This stays null in browsing mode, so selectType adds no manual entries
     * there.
     */
    private List<Coupon> manualCoupons;
    /**
     * Number of manual entries at the front of couponsTypeList after the last selectType; the
     * adapter uses it to put the "usable" header on the first owned row.
     */
    private int manualCouponCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below all come from this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_me_coupons);

        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("fromActivity");
        serviceId = intent.getStringExtra("serviceId");
        priceIds = intent.getStringExtra("priceIds");
        // Defaults to 0.0 when absent, which makes every coupon with a positive minimum bill fail
        // the checks that compare against money.
        money = intent.getDoubleExtra("money", 0.0d);
        referer = intent.getStringExtra("referer");
        ignoreMinBill = intent.getBooleanExtra("ignoreMinBill", false);
        couponsNoSearch = findViewById(R.id.coupons_on_search);
        couponTitle = findViewById(R.id.my_coupons_title);
        // Exchange entry that opens the wallet screen; picker mode may hide it below.
        TextView btnConversionNum = findViewById(R.id.coupons_btn_conversion_num);
        btnConversionNum.setOnClickListener(this);
        couposListview = findViewById(R.id.coupons_listview);
        couponsArraw = findViewById(R.id.coupons_arraw);
        findViewById(R.id.coupons_btn_back).setOnClickListener(this);
        btnOnUse = findViewById(R.id.coupons_btn_on_use);
        btnOnUse.setOnClickListener(this);
        mProgressDialog = new MyProgressBarDialog(this);
        coupons = new ArrayList<>();
        couponsTypeList = new ArrayList<>();
        couponTitle.setOnClickListener(this);
        couponsArraw.setVisibility(View.VISIBLE);
        couponTitle.setText("全部代金券");
        // Picker mode: rows are selected by tapping the whole item, and claimable coupons are
        // loaded as well.
        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
            // Hides the exchange entry for orders under 100. For example, money 99.5 gives a
            // difference of -0.5, so the button is hidden; money 100 gives 0 and it stays visible.
            if (ArithTool.sub(money, 100.0d) < 0) {
                btnConversionNum.setVisibility(View.GONE);
            }
            // Creates the list and starts the claimable-coupon request once per activity instance.
            // That request runs alongside the owned-coupon load started from onStart, and either
            // one may finish first because both end in selectType.
            if (manualCoupons == null) {
                manualCoupons = new ArrayList<>();
                loadManualCoupons();
            }
            // Picker adapter: row buttons are not wired to the activity, so taps reach onItemClick
            // instead.
            adapter = new MyCouponsAdapter(false);
            couposListview.setAdapter(adapter);
            couposListview.setOnItemClickListener(this);
            // Replaces the empty-state text with a message about no coupons for this shop.
            TextView tv = findViewById(R.id.coupons_on_search_txt);
            tv.setText("暂无适用本店的代金券");
        } else {
            // Browsing adapter: use, share and top-area views in each row send clicks to
            // myOnClick, with the row position in their tags.
            adapter = new MyCouponsAdapter(true);
            couposListview.setAdapter(adapter);
            // Builds one delete action per row, sized and padded in dp through DisplayUtil so it
            // scales with screen density.
            SwipeMenuCreator creator = menu -> {
                SwipeMenuItem carSaleItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                carSaleItem.setBackground(ContextCompat.getDrawable(MyCouponsActivity.this,
                        R.drawable.view_bg_14));
                // set item width
                carSaleItem.setWidth(DisplayUtil.dip2px(MyCouponsActivity.this, 60));
                carSaleItem.setTitle("删除");
                carSaleItem.setTitleSize(14);
                carSaleItem.setPaddingTop(DisplayUtil.dip2px(MyCouponsActivity.this, 10));
                carSaleItem.setTitleColor(ContextCompat.getColor(MyCouponsActivity.this, R.color.text_2));
                // add to menu
                menu.addMenuItem(carSaleItem);
            };
            couposListview.setMenuCreator(creator);
            // Deletion is asynchronous, so the row disappears only after the server confirms it in
            // deleteCoupon.
            couposListview.setOnMenuItemClickListener((position, menu, index) -> {
                deleteCoupon(position);
                return false;
            });
        }
    }

    /**
     * Reloading on every start refreshes the list after returning from a screen where a coupon may
     * have been used or claimed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadCoupons();
    }

    /**
     * Browsing mode sends used "true" and money -1 and clears serviceId, so the request is not
     * limited to one service. Picker mode sends "false", the order amount and the serviceId from
     * the intent.
     */
    private void loadCoupons() {
        String used = "true";
        double money = -1;
        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
            used = "false";
            money = this.money;
        } else {
            //不传serviceId获取所有代金券
            serviceId = "";
        }
        // The dialog is cancelled in both callbacks, so a failed load does not leave it showing.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        UserManager.getInstance(this).findUserCoupons(serviceId, used, ignoreMinBill, money, priceIds, referer, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Cleared before refilling so that repeated onStart calls do not duplicate
                // entries.
                coupons.clear();
                JSONArray jsonArray = obj.optJSONArray("data");
                if (jsonArray != null) {
                    Gson gson = new Gson();
                    Coupon user;
                    // Only the first over-limit coupon gets the first-disabled flag, so the
                    // adapter draws a single "not available" header. With money 50 and minimum
                    // bills 30, 80 and 100 in that order, 30 stays enabled, 80 is disabled and
                    // flagged first, and 100 is disabled only.
                    boolean setFirstDisabled = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        user = gson.fromJson(object.toString(), Coupon.class);
                        if (ignoreMinBill) {
                            if (user.getMinBill() > MyCouponsActivity.this.money) {
                                user.setDisabled(true);
                                if (!setFirstDisabled) {
                                    user.setFirstDisabled(true);
                                    setFirstDisabled = true;
                                }
                                coupons.add(user);
                            } else {
                                coupons.add(user);
                            }
                        } else {
                            coupons.add(user);
                        }
                    }
                }
                // After the list has been viewed, the cached user's new-coupon and red-dot flags
                // are cleared.
                User user = UserManager.getInstance(MyCouponsActivity.this).getUser();
                if (user != null) {
                    user.setHasNewCoupon(false);
                    user.setShowRedPoint(false);
                }
                // Merges the fresh owned list with any manual coupons under the current filter and
                // redraws.
                selectType();
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyCouponsActivity.this, error);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    //加载可领取的代金券
    private void loadManualCoupons() {
        // Builds a GET URL from the current community's city (URL-encoded), plus the user id when
        // someone is logged in and the serviceId when one was passed in. Any exception inside the
        // try leaves the URL as built so far, and the request is still sent.
        Community com = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
        User user = UserManager.getInstance(this).getUser();

        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/promotion/manual_coupons");
        try {
            builder.append("?manualCity=");
            builder.append(URLEncoder.encode(com.getCity(), "UTF-8"));
            if (user != null) {
                builder.append("&userId=");
                builder.append(user.getUserId());
            }
            if (serviceId != null) {
                builder.append("&serviceId=");
                builder.append(serviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is tagged "getCoupons"; cookieStatus is set to 2 for this request.
        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "getCoupons";
        task.mId = "getCoupons";
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray jsonArray = obj.optJSONArray("data");
                // Reuses the list if it exists, so the picker sees only the latest response.
                if (manualCoupons == null) {
                    manualCoupons = new ArrayList<>();
                } else {
                    manualCoupons.clear();
                }

                if (jsonArray != null) {
                    Gson gson = new Gson();
                    Coupon user;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        user = gson.fromJson(object.toString(), Coupon.class);
                        //筛选可领取、未领取、商家的，订单金额大于最低消费的
                        if (user.isCanLinqu()
                                && !user.isLinqu()
                                && TextUtils.equals(user.getType(), "shangjia")
                                && MyCouponsActivity.this.money - user.getMinBill() > 0.009) {
                            // The 0.009 margin requires money to exceed the minimum bill by about
                            // a cent or more. Money 100 with minBill 100 gives 0 and is skipped;
                            // minBill 99.99 gives 0.01 and is kept.
                            manualCoupons.add(user);
                        }
                    }
                }

                // Redraws only when something was found; an empty result leaves the current list
                // as it is.
                if (manualCoupons.size() > 0) {
                    selectType();
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(MyCouponsActivity.this, error);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.coupons_btn_back:
                finish();
                break;
            // Counts entries in the filtered list that are not expired, used or disabled.
            // Claimable entries that pass those checks are counted too. The count is returned with
            // result code 200 before the screen closes.
            case R.id.coupons_textview:
            case R.id.coupons_btn_on_use:
                int count = 0;
                for (Coupon item : couponsTypeList) {
                    if (!item.isExpired() && !item.isUsed() && !item.isDisabled()) {
                        count++;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("count", count);
                setResult(200, intent);
                finish();
                break;
            // Opens the wallet screen and leaves this screen on the back stack.
            case R.id.coupons_btn_conversion_num:
                intent = new Intent(this, MeWalletActivity.class);
                startActivity(intent);
                break;
            case R.id.my_coupons_title:
                showMenuPopupWindow(v);
                break;
            // Each filter option sets couponType, copies its label into the title, resets the
            // option colours, rebuilds the list, highlights the chosen option and closes the
            // popup.
            case R.id.my_coupon_all_text:
                couponType = "all";
                couponTitle.setText(allCoupons.getText().toString());
                setBtnSelected();
                selectType();
                setTextColor(allCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_daoway_text:
                couponType = "daoway";
                couponTitle.setText(daowayCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(daowayCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_shangjia_text:
                couponType = "shangjia";
                couponTitle.setText(shangCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(shangCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            case R.id.my_coupon_usable_text:
                couponType = "usable";
                couponTitle.setText(usableCoupons.getText().toString());
                selectType();
                setBtnSelected();
                setTextColor(usableCoupons, R.color.text_11);
                mPopup.dismiss();
                break;
            // The tag holds the row position set by the adapter on each bind. The size check
            // guards against a position left over from an earlier, longer list.
            case R.id.coupons_btn_use:
            case R.id.coupons_top_click:
                if (v.getTag() == null) {
                    return;
                }
                int position = (Integer) v.getTag();
                if (couponsTypeList == null || couponsTypeList.size() <= position) {
                    return;
                }
                Coupon coupon = couponsTypeList.get(position);
                useCoupon(coupon);
                break;
            // Shares the coupon: the title and body use the bill and minimum bill formatted by
            // Util's DecimalFormat, and the link carries the coupon's alloc id and the logged-in
            // user's id. This path dereferences the current user without a null check.
            case R.id.coupons_share_btn_layout:
                //点击代金券的分享按钮
                position = (Integer) v.getTag();
                if (couponsTypeList != null && couponsTypeList.size() > position) {
                    Coupon _coupon = couponsTypeList.get(position);
                    ShareManager shareManager = ShareManager.getInstance();
                    DecimalFormat df = Util.getDecimalFormat();
                    String title = String.format("送你一张%s元代金券", df.format(_coupon.getBill()));
                    String content = String.format("【示例服务】上门服务平台专用，%s，订单满%s元可用。领走不谢！", _coupon.getName(), df.format(_coupon.getMinBill()));
                    UMImage image = new UMImage(this, R.mipmap.seviece_type_default_icon);
                    image.setThumb(new UMImage(this, R.mipmap.seviece_type_default_icon));//缩略图
                    String id = UserManager.getInstance(this).getUser().getId();
                    String url = "http://www.shop.example/activity/20170612/index.html?couponId=" + _coupon.getCouponAllocId() + "&userId=" + id;
                    shareManager.openShareView(this, title, content, image, url);
                }

                break;
            // Toggles the share panel. The expanded state is stored on the Coupon itself, so it
            // survives view recycling but not a reload.
            case R.id.coupons_share:
                //点击代金券的分享按钮
                position = (Integer) v.getTag();
                if (couponsTypeList != null && couponsTypeList.size() > position) {
                    Coupon _coupon = couponsTypeList.get(position);
                    _coupon.setShowShare(!_coupon.isShowShare());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds couponsTypeList: manual coupons first, then owned ones. For "usable", a manual
     * coupon is kept only if its type equals "usable", and the first one that does not ends the
     * manual loop. Example: manual [shangjia, shangjia], owned [valid daoway, expired shangjia].
     * "shangjia" gives 3 rows with manualCouponCount 2, while "usable" gives only the valid daoway
     * row.
     */
    private void selectType() {
        couponsTypeList.clear();
        //可领取的代金券
        if (manualCoupons != null) {
            for (int i = 0; i < manualCoupons.size(); i++) {
                Coupon coupon = manualCoupons.get(i);
                // The manual mark makes the adapter use the claim layout, and makes onItemClick
                // claim the coupon instead of selecting it.
                coupon.setMaunal(true);
                if (TextUtils.equals(couponType, "all")) {
                    couponsTypeList.add(coupon);
                } else {
                    if (TextUtils.equals(manualCoupons.get(i).getType(), couponType)) {
                        couponsTypeList.add(coupon);
                    } else if (TextUtils.equals(couponType, "usable")) {
                        break;
                    }
                }
            }
        }
        // Recorded before owned coupons are appended, so it equals the index of the first owned
        // row.
        manualCouponCount = couponsTypeList.size();

        //已领取的代金券
        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            if (TextUtils.equals(couponType, "all")) {
                couponsTypeList.add(coupon);
            } else {
                if (TextUtils.equals(coupon.getType(), couponType)) {
                    couponsTypeList.add(coupon);
                } else if (TextUtils.equals(couponType, "usable") && !coupon.isExpired() && !coupon.isUsed() && !coupon.isDisabled()) {
                    couponsTypeList.add(coupon);
                }
            }
        }
        // Shows the empty-state view or the list; the confirm button only ever becomes visible
        // here in picker mode.
        if (couponsTypeList.size() == 0) {
            couponsNoSearch.setVisibility(View.VISIBLE);
            couposListview.setVisibility(View.GONE);
            btnOnUse.setVisibility(View.GONE);
        } else {
            couposListview.setVisibility(View.VISIBLE);
            couponsNoSearch.setVisibility(View.GONE);
            if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
                btnOnUse.setVisibility(View.VISIBLE);
            }
        }
        // Redraws after the filtered list has been replaced.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * popUpWindows
     */
    private void showMenuPopupWindow(View v) {

        couponsArraw.setImageResource(R.mipmap.arraw_up);
        // 一个自定义的布局，作为显示的内容
        View contentView = View.inflate(this,
                R.layout.activity_me_coupons_pop, null);
        allCoupons = contentView.findViewById(R.id.my_coupon_all_text);
        daowayCoupons = contentView.findViewById(R.id.my_coupon_daoway_text);
        shangCoupons = contentView.findViewById(R.id.my_coupon_shangjia_text);
        usableCoupons = contentView.findViewById(R.id.my_coupon_usable_text);
        if (TextUtils.equals("all", couponType)) {
            setTextColor(allCoupons, R.color.text_11);
        } else if (TextUtils.equals("daoway", couponType)) {
            setTextColor(daowayCoupons, R.color.text_11);
        } else if (TextUtils.equals("shangjia", couponType)) {
            setTextColor(shangCoupons, R.color.text_11);
        } else if (TextUtils.equals("usable", couponType)) {
            setTextColor(usableCoupons, R.color.text_11);
        }

        allCoupons.setOnClickListener(this);
        daowayCoupons.setOnClickListener(this);
        shangCoupons.setOnClickListener(this);
        usableCoupons.setOnClickListener(this);

        // Focusable, with a transparent background and outside touch enabled, so a tap outside
        // closes the popup and runs the dismiss listener.
        mPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);

        // 设置点击窗口外边窗口消失
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        mPopup.setOutsideTouchable(true);
        mPopup.setOnDismissListener(() -> {
            couponsArraw.setImageResource(R.mipmap.arraw_down);
            WindowManager.LayoutParams params1 = getWindow()
                    .getAttributes();
            params1.alpha = 1f;
            getWindow().setAttributes(params1);
        });
        mPopup.setFocusable(true);

        int[] location = new int[2];
        // 获取在当前窗口内的绝对坐标
        v.getLocationInWindow(location);
        // Places the popup just below the title: a title at window y 120 px with height 48 px
        // gives yPos 168, anchored at the top end of the window.
        int yPos = location[1] + v.getHeight();
        mPopup.showAtLocation(v, Gravity.TOP | Gravity.END, 0, yPos);
        // PopupWindow展示时的动画效果
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        animation.setDuration(100);
        contentView.startAnimation(animation);
    }

    /**
     * Resets the all, daoway and shangjia options to the default text colour; callers then
     * highlight the chosen option.
     */
    private void setBtnSelected() {
        setTextColor(allCoupons, R.color.text_1);
        setTextColor(daowayCoupons, R.color.text_1);
        setTextColor(shangCoupons, R.color.text_1);
    }

    /**
     * Puts the drawable at the end of the text. Passing a resource that fails to load leaves image
     * null, which clears the icon.
     */
    public void setTextViewDrawable(TextView textView, int drawable) {
        Drawable image = ContextCompat.getDrawable(MyCouponsActivity.this, drawable);
        if (image != null) {
            // 设置图片宽高，必须要设置，不然无法显示
            image.setBounds(0, 0, image.getMinimumWidth(),
                    image.getMinimumHeight());
        }
        textView.setCompoundDrawables(null, null, image, null);
    }

    /**
     * Resolves a colour resource id through ContextCompat before applying it.
     */
    public void setTextColor(TextView textView, int color) {
        textView.setTextColor(ContextCompat.getColor(this, color));
    }

    /**
     * Sends the row's couponAllocId for deletion. On success it removes the entry at the same
     * position from the filtered list. The bounds check is repeated in the callback because the
     * list can be rebuilt while the request runs.
     */
    private void deleteCoupon(final int position) {
        if (couponsTypeList == null || couponsTypeList.size() <= position) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        String couponAllocId = couponsTypeList.get(position).getCouponAllocId();
        UserManager.getInstance(this).deleteUserCoupons(couponAllocId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                if (couponsTypeList == null || couponsTypeList.size() <= position) {
                    return;
                }
                couponsTypeList.remove(position);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Failure is shown as a dialog rather than a toast, and the row stays in the list.
                MyToast.showDialog(MyCouponsActivity.this, error);
            }
        });
    }

    //领取代金卷
    private void manualCoupons(final String id) {
        User user = UserManager.getInstance(this).getUser();
        RequestParams params = new RequestParams();
        params.setPost(true);
        try {
            // If no user is logged in, this throws; the exception is caught and the request goes
            // out without a userId.
            params.addBodyParameter("userId", user.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown without a null check; the callbacks cancel it on both success and failure.
        mProgressDialog.show();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/promotion/manual_coupons/" + id;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "manualCoupons";
        task.mId = "manualCoupons" + id;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Finds the claimed coupon by id among the cached manual list, so the returned
                // object has the fields loaded earlier.
                for (Coupon coupon : manualCoupons) {
                    if (TextUtils.equals(coupon.getId(), id)) {
                        if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
                            if (coupon.isDisabled()) {
                                return;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("coupon", coupon);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showDialog(MyCouponsActivity.this, error);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards results to the share SDK so that share callbacks started from this screen are
     * delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the views of either row layout. Only the fields for the inflated layout are set,
     * except the disable header fields, which both layouts provide.
     */
    static class ViewHolder {
        //可领取
        View itembg;
        ImageView ivYl;//醒目
        LinearLayout itemLayout3;//代金券信息
        TextView category_name;//代金券分类
        TextView name;//名称
        TextView level;//领取等级
        TextView money;//金额
        TextView desc;//描述
        TextView ratio;//已领取百分比
        Button btnGet;//领取按钮

        //已领取
        TextView category;
        ImageView iv_category;
        TextView apply;
        TextView tv_status;
        View shareLayout;
        View shareBtn;
        View topClick;
        TextView tv_share, tv_share1;
        TextView tv_share_sm;
        TextView time;
        TextView sign;
        ImageView overdue;
        Button btn_use;

        //分组提示
        View disableLayout;
        TextView disableTv;
    }

    /**
     * Draws couponsTypeList with two row types. isNew is true in browsing mode and false in picker
     * mode, and it decides how owned rows are wired and styled.
     */
    private class MyCouponsAdapter extends BaseAdapter {
        private boolean isNew;

        private MyCouponsAdapter(boolean isNew) {
            this.isNew = isNew;
        }

        @Override
        public int getCount() {
            return couponsTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return couponsTypeList.get(position);
        }

        /**
         * Manual coupons use view type 1, and all others use BaseAdapter's default type 0.
         */
        @Override
        public int getItemViewType(int position) {
            Coupon coupon = couponsTypeList.get(position);
            if (coupon.isMaunal()) {
                return 1;
            }
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two types let the ListView recycle rows only within a type, so a recycled holder always
         * matches the layout it was built for.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View layout;
            // The type is read before inflating so the new layout, or the recycled one, matches
            // the coupon at this position.
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                //可领取的代金券
                if (type == 1) {
                    layout = View.inflate(MyCouponsActivity.this, R.layout.item_get_coupon, null);
                    holder.itembg = layout.findViewById(R.id.get_coupon_item_bg);
                    holder.ivYl = layout.findViewById(R.id.get_coupon_iv_yl);
                    holder.itemLayout3 = layout.findViewById(R.id.get_coupon_layout_3);
                    holder.category_name = layout.findViewById(R.id.get_coupon_tv_category);
                    holder.name = layout.findViewById(R.id.get_coupon_name);
                    holder.level = layout.findViewById(R.id.get_coupon_level);
                    holder.money = layout.findViewById(R.id.get_coupon_denomination);
                    holder.desc = layout.findViewById(R.id.get_coupon_desc);
                    holder.ratio = layout.findViewById(R.id.get_coupon_already_text);
                    holder.btnGet = layout.findViewById(R.id.get_coupon_btn_get);
                    //不可用
                    holder.disableTv = layout.findViewById(R.id.coupons_item_disable_tv);
                    holder.disableLayout = layout.findViewById(R.id.coupons_item_disable_layout);
                } else {
                    //已领取的代金券
                    layout = View.inflate(MyCouponsActivity.this, R.layout.activity_me_coupons_details_new, null);
                    holder.topClick = layout.findViewById(R.id.coupons_top_click);

                    holder.tv_share = layout.findViewById(R.id.coupons_share);
                    holder.tv_share1 = layout.findViewById(R.id.coupons_share_n_sm);
                    holder.tv_status = layout.findViewById(R.id.coupons_tv_status);
                    holder.btn_use = layout.findViewById(R.id.coupons_btn_use);
                    holder.iv_category = layout.findViewById(R.id.coupons_tv_category_bg);
                    holder.shareLayout = layout.findViewById(R.id.coupons_share_layout);
                    holder.shareBtn = layout.findViewById(R.id.coupons_share_btn_layout);
                    holder.tv_share_sm = layout.findViewById(R.id.coupons_share_tv_sm);
                    // Browsing rows send button clicks to myOnClick. Picker rows make the use
                    // button unfocusable and unclickable so the tap falls through to onItemClick.
                    if (isNew) {
                        holder.tv_share.setOnClickListener(MyCouponsActivity.this);
                        holder.btn_use.setOnClickListener(MyCouponsActivity.this);
                        holder.shareBtn.setOnClickListener(MyCouponsActivity.this);
                        holder.topClick.setOnClickListener(MyCouponsActivity.this);
                    } else {
                        holder.btn_use.setFocusable(false);
                        holder.btn_use.setClickable(false);
                    }
                    holder.overdue = layout.findViewById(R.id.coupons_image_overdue);
                    holder.name = layout.findViewById(R.id.coupons_name);
                    holder.sign = layout.findViewById(R.id.coupons_sign);
                    holder.apply = layout.findViewById(R.id.coupons_apply);
                    holder.category = layout.findViewById(R.id.coupons_tv_category);
                    holder.time = layout.findViewById(R.id.coupons_time);
                    holder.money = layout.findViewById(R.id.coupons_money);
                    //不可用
                    holder.disableTv = layout.findViewById(R.id.coupons_item_disable_tv);
                    holder.disableLayout = layout.findViewById(R.id.coupons_item_disable_layout);
                }
                layout.setTag(holder);
            } else {
                layout = convertView;
                holder = (ViewHolder) layout.getTag();
            }
            Coupon coupon = couponsTypeList.get(position);
            if (type == 1) {
                //可领取的代金券
                if (position == 0) {
                    holder.disableLayout.setVisibility(View.VISIBLE);
                    holder.disableTv.setText("可领取的代金券");
                    layout.setPadding(0, 0, 0, 0);
                } else {
                    holder.disableLayout.setVisibility(View.GONE);
                    layout.setPadding(0, DisplayUtil.dip2px(MyCouponsActivity.this, 15), 0, 0);
                }

                DecimalFormat df = Util.getDecimalFormat();
                holder.money.setText(df.format(coupon.getBill()));
                String categoryName = coupon.getCategoryName();
                // An empty value or the literal text "null" blanks the field, so a recycled view
                // never keeps text from a previous coupon.
                if (!TextUtils.isEmpty(categoryName) && !TextUtils.equals("null", categoryName)) {
                    holder.category_name.setText(categoryName);
                } else {
                    holder.category_name.setText("");
                }
                String cName = coupon.getName();
                if (!TextUtils.isEmpty(cName) && !TextUtils.equals("null", cName)) {
                    holder.name.setText(cName);
                } else {
                    holder.name.setText("");
                }
                // getAllowLevel returns empty for unknown levels, which hides the level
                // requirement line.
                String allowLevel = getAllowLevel(coupon.getMinLinquLevel());
                if (!TextUtils.isEmpty(allowLevel) && !TextUtils.equals("null", allowLevel)) {
                    holder.level.setText(String.format("限%s会员以上领取", allowLevel));
                } else {
                    holder.level.setText("");
                }
                holder.desc.setText(coupon.getNote());
                holder.ratio.setText("");
                holder.btnGet.setText("立即领用");
                // The daoway type and all other types get different button colours and background
                // images.
                if (TextUtils.equals("daoway", coupon.getType())) {
                    int color = ContextCompat.getColor(MyCouponsActivity.this, R.color.text_5);
                    holder.btnGet.setTextColor(color);
                    holder.itembg.setBackgroundResource(R.mipmap.img_coupon_daoway);
                } else {
                    int color = ContextCompat.getColor(MyCouponsActivity.this, R.color.text_4);
                    holder.btnGet.setTextColor(color);
                    holder.itembg.setBackgroundResource(R.mipmap.img_coupon_shangjia);
                }
            } else {
                if (!TextUtils.isEmpty(coupon.getName()) && !TextUtils.equals("null", coupon.getName())) {
                    holder.name.setText(coupon.getName());
                } else {
                    holder.name.setText("");
                }
                if (!TextUtils.isEmpty(coupon.getNote()) && !TextUtils.equals("null", coupon.getNote())) {
                    holder.apply.setText(coupon.getNote());
                } else {
                    holder.apply.setText("");
                }
                holder.category.setText(coupon.getCategoryName());
                // If the coupon has already started, only the end date is shown; otherwise the
                // full start-to-end range is shown.
                long sTime = coupon.getStartTime();
                long eTime = coupon.getEndTime();
                String eDate = sdf.format(eTime);
                if (System.currentTimeMillis() > sTime) {
                    holder.time.setText(String.format("有效期至%s", eDate));
                } else {
                    String sDate = sdf.format(sTime);
                    holder.time.setText(String.format("有效期 %s至%s", sDate, eDate));
                }

                DecimalFormat df = Util.getDecimalFormat();
                holder.money.setText(df.format(coupon.getBill()));
                // Tags are reset to the current position on every bind, so recycled views point at
                // the row they now display.
                if (isNew) {
                    holder.tv_share.setTag(position);
                    holder.shareBtn.setTag(position);
                    holder.btn_use.setTag(position);
                    holder.topClick.setTag(position);
                    // Inactive coupons hide their actions, turn grey and lose the share option
                    // (canGave 0) and the expiry badge. The status text checks used first, then
                    // disabled, then expired.
                    if (coupon.isExpired() || coupon.isUsed() || coupon.isDisabled()) {
                        coupon.setCanGave(0);
                        holder.shareLayout.setVisibility(View.GONE);
                        holder.btn_use.setVisibility(View.GONE);
                        holder.topClick.setVisibility(View.GONE);
                        holder.tv_status.setVisibility(View.VISIBLE);
                        holder.iv_category.setImageResource(R.mipmap.img_coupon_category_bg_3);
                        MyCouponsActivity.this.setTextColor(holder.name, R.color.text_hui);
                        MyCouponsActivity.this.setTextColor(holder.money, R.color.text_hui);
                        MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_hui);
                        coupon.setWillExpire(false);
                        if (coupon.isUsed()) {
                            holder.tv_status.setText("代金券已使用");
                        } else if (coupon.isDisabled()) {
                            holder.tv_status.setText("代金券不可用");
                        } else {
                            holder.tv_status.setText("代金券已过期");
                        }
                    } else {
                        holder.btn_use.setVisibility(View.VISIBLE);
                        holder.topClick.setVisibility(View.VISIBLE);
                        holder.tv_status.setVisibility(View.GONE);
                        if (TextUtils.equals("daoway", coupon.getType())) {
                            holder.iv_category.setImageResource(R.mipmap.img_coupon_category_bg_1);
                            MyCouponsActivity.this.setTextColor(holder.money, R.color.text_5);
                            MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_5);
                        } else {
                            holder.iv_category.setImageResource(R.mipmap.img_coupon_category_bg_2);
                            MyCouponsActivity.this.setTextColor(holder.money, R.color.text_5);
                            MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_5);
                        }
                        MyCouponsActivity.this.setTextColor(holder.name, R.color.text_1);
                    }
                    // A canGave value of 1 shows the share toggle; otherwise the service title, if
                    // present, takes its place.
                    if (coupon.getCanGave() == 1) {//可赠送
                        holder.tv_share1.setVisibility(View.GONE);
                        holder.tv_share.setVisibility(View.VISIBLE);
                    } else {
                        holder.tv_share.setVisibility(View.GONE);
                        String sTitle = coupon.getServiceTitle();
                        if (TextUtils.isEmpty(sTitle)) {
                            holder.tv_share1.setVisibility(View.GONE);
                        } else {
                            holder.tv_share1.setVisibility(View.VISIBLE);
                            holder.tv_share1.setText(sTitle);
                        }
                    }
                    // Reflects the expand state toggled by the coupons_share click, swapping the
                    // arrow icon to match.
                    if (coupon.isShowShare()) {//展开状态
                        MyCouponsActivity.this.setTextViewDrawable(holder.tv_share, R.mipmap.arrow_up_small);
                        holder.shareLayout.setVisibility(View.VISIBLE);
                        if (coupon.getServiceTitle() != null) {
                            holder.tv_share_sm.setText(coupon.getServiceTitle());
                        }
                    } else {//收起状态
                        MyCouponsActivity.this.setTextViewDrawable(holder.tv_share, R.mipmap.arrow_down_small);
                        holder.shareLayout.setVisibility(View.GONE);
                    }
                } else {
                    //下单时选择代金券
                    holder.shareLayout.setVisibility(View.GONE);
                    holder.tv_status.setVisibility(View.GONE);
                    holder.btn_use.setVisibility(View.VISIBLE);
                    holder.topClick.setVisibility(View.GONE);

                    // Hidden by default on each bind, because a recycled row may carry a header
                    // from its previous position.
                    holder.disableLayout.setVisibility(View.GONE);
                    if (coupon.isExpired() || coupon.isUsed() || coupon.isDisabled()) {
                        MyCouponsActivity.this.setTextColor(holder.name, R.color.text_hui);
                        MyCouponsActivity.this.setTextColor(holder.money, R.color.text_hui);
                        MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_hui);
                        coupon.setWillExpire(false);
                        // Expired or used coupons are also marked disabled here, so onItemClick's
                        // disabled check refuses them as well.
                        coupon.setDisabled(true);
                        if (TextUtils.equals("daoway", coupon.getType())) {
                            holder.iv_category.setVisibility(View.VISIBLE);
                            holder.iv_category.setImageResource(R.mipmap.img_coupon_category_bg_3);
                        } else {
                            holder.iv_category.setVisibility(View.GONE);
                        }
                        holder.btn_use.setText("不可使用");
                        holder.btn_use.setTextColor(ContextCompat.getColor(MyCouponsActivity.this, R.color.text_hui));
                        holder.btn_use.setBackgroundResource(R.drawable.btn_border_r25_gray_shape);
                        // Only the coupon flagged first-disabled in loadCoupons gets the "not
                        // available" header.
                        if (coupon.isFirstDisabled()) {
                            //标记不可用
                            holder.disableLayout.setVisibility(View.VISIBLE);
                            holder.disableTv.setText("暂不可用的代金券");
                        }
                    } else {
                        // The "usable" header goes on the first owned row, which sits at index
                        // manualCouponCount. If that row is itself inactive, it shows no usable
                        // header.
                        if (position == manualCouponCount) {
                            //标记可用
                            holder.disableLayout.setVisibility(View.VISIBLE);
                            holder.disableTv.setText("可使用的代金券");
                        }
                        holder.btn_use.setText("立即使用");
                        holder.btn_use.setTextColor(ContextCompat.getColor(MyCouponsActivity.this, R.color.text_5));
                        holder.btn_use.setBackgroundResource(R.drawable.btn_border_r25_red_shape);
                        if (TextUtils.equals("daoway", coupon.getType())) {
                            holder.iv_category.setVisibility(View.VISIBLE);
                            holder.iv_category.setImageResource(R.mipmap.img_coupon_category_bg_1);
                            MyCouponsActivity.this.setTextColor(holder.money, R.color.text_5);
                            MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_5);
                        } else {
                            holder.iv_category.setVisibility(View.GONE);
                            MyCouponsActivity.this.setTextColor(holder.money, R.color.text_5);
                            MyCouponsActivity.this.setTextColor(holder.sign, R.color.text_5);
                        }
                        MyCouponsActivity.this.setTextColor(holder.name, R.color.text_1);
                    }
                    String sTitle = coupon.getServiceTitle();
                    if (TextUtils.isEmpty(sTitle)) {
                        holder.tv_share1.setVisibility(View.GONE);
                    } else {
                        holder.tv_share1.setVisibility(View.VISIBLE);
                        holder.tv_share1.setText(sTitle);
                    }
                }

                // Read after the inactive branches clear willExpire, so the expiry badge shows
                // only on active coupons.
                if (coupon.isWillExpire()) {
                    holder.overdue.setVisibility(View.VISIBLE);
                } else {
                    holder.overdue.setVisibility(View.GONE);
                }
                // Only the last row gets 15dp of bottom padding, and every other owned row is
                // reset to none for recycling.
                if (couponsTypeList.size() - 1 == position) {
                    layout.setPadding(0, 0, 0, DisplayUtil.dip2px(MyCouponsActivity.this, 15));
                } else {
                    layout.setPadding(0, 0, 0, 0);
                }
            }
            return layout;
        }
    }

    /**
     * The id equals the position because getItemId returns the position. Manual coupons are
     * claimed. In picker mode the coupon is returned unless disabled; otherwise it is used unless
     * expired or used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Coupon coupon = couponsTypeList.get((int) id);
        if (coupon.isMaunal()) {
            manualCoupons(coupon.getId());
        } else {
            if (TextUtils.equals(fromActivity, "SelectBuyPaymentActivity")) {
                if (coupon.isDisabled()) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("coupon", coupon);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                if (coupon.isExpired() || coupon.isUsed()) {
                    return;
                }
                useCoupon(coupon);
            }
        }
    }

    /**
     * Routes to where the coupon can be spent. Market coupons open the supermarket screen, or send
     * a tab-switch broadcast with id 1 when there is no supermarket id, and this screen closes.
     * Other coupons open a price detail when they have a priceId, a service detail for one listed
     * service, or a services lookup otherwise.
     */
    private void useCoupon(Coupon coupon) {
        int isMarket = coupon.getIsMarket();
        if (isMarket == 1) {
            String supermarketId = CommunityManager.getInstance(this).getSupermarketInfo().getId();
            if (supermarketId == null) {
                //无超市参加
                Intent changeActivity = new Intent("com.android.daojia.broadcast.change_activity");
                changeActivity.putExtra("changeActivityId", 1);
                sendBroadcast(changeActivity);
            } else {
                Intent intent = new Intent(this, SupermarketGoodsActivity.class);
                startActivity(intent);
            }
            finish();
        } else {
            String orderId = coupon.getPriceId();
            // An empty value or the literal text "null" both count as no price id.
            if (TextUtils.isEmpty(orderId) || "null".equals(orderId)) {
                ArrayList<Coupon.ItemEntry> services = coupon.getServices();
                if (services != null && services.size() == 1) {
                    Intent intent = new Intent();
                    intent.setClass(this, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", services.get(0).getId());
                    startActivity(intent);
                } else {
                    //多场景服务代金券需要查找得到适用服务或套餐列表
                    selectedCouponId = coupon.getId();
                    mProgressDialog.show();
                    // Only the size of the result matters: exactly one service opens its details,
                    // and zero or several open the shop list filtered by the coupon id.
                    ServiceManager.getInstance(MyCouponsActivity.this).loadServicesForCoupon(0, 5, selectedCouponId, new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject obj) {

                            JSONArray jsonArray = obj.optJSONArray("data");
                            List<Service1> list = new ArrayList<>();
                            if (jsonArray != null) {
                                Gson gson = new Gson();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    Service1 service = gson.fromJson(object.toString(), Service1.class);
                                    list.add(service);
                                }
                            }
                            mProgressDialog.cancel();
                            if (list.size() == 1) {
                                Intent intent = new Intent();
                                intent.setClass(MyCouponsActivity.this, ServiceDetailsActivity.class);
                                intent.putExtra("service_id", list.get(0).getId());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(MyCouponsActivity.this, BessemShopActivity.class);
                                intent.putExtra("couponId", selectedCouponId);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFail(String error) {
                            MyToast.showToast(MyCouponsActivity.this, error);
                            mProgressDialog.cancel();
                        }
                    });
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ServicePriceDetailsActivity.class);
                intent.putExtra("id", orderId);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the simple class name as this screen's identifier.
     */
    @Override
    protected String currentActivityName() {
        return MyCouponsActivity.class.getSimpleName();
    }

    /**
     * Maps the minimum claim levels 100, 200, 300 and 400 to four tier names. Any other level
     * returns an empty string, which getView treats as no requirement.
     */
    private String getAllowLevel(int level) {
        switch (level) {
            case 400:
                return "钻石";
            case 300:
                return "黄金";
            case 200:
                return "白银";
            case 100:
                return "青铜";
            default:
                return "";
        }
    }
}
