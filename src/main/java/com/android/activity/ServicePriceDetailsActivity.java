/*
 * Shows one bookable item of a service on three swipeable pages (item, details, comments), with a
 * cursor under the tab headers, and leads the user into the cart or the purchase screen. The item
 * page fetches the service and price, then hands them over through setData, which fills the other
 * two pages and requests the similar items from the server. A bottom-sheet dialog lets the user
 * pick a similar item, a tariff and a quantity. The choice is kept in shared fields (mPrice,
 * slavePricesList, selectSkuName, isSelectSku, isSelectedItem, selectItemCount) and mirrored back
 * to the item page through refreshSlavePriceView. Most click paths read mPrice, so they rely on
 * setData having run, and setLoadSuccess gates paging and tab clicks until loading is done.
 */
package com.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.activity.fragment.serviceInfoFragment.CommentFragment;
import com.android.activity.fragment.serviceInfoFragment.PriceInfoFragment;
import com.android.activity.fragment.serviceInfoFragment.ServiceFragment;
import com.android.adapter.FragmentServiceListAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Config;
import com.android.bean.Img;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.CartManager;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.ArithTool;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyAnimationUtils;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.ReservationTimeUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MultipleTextViewGroup;
import com.android.view.MyAlertDialog;
import com.android.view.MyConfirmDialog;
import com.android.view.MyMaxHeightScrollView;
import com.android.view.MyToast;
import com.android.view.MyViewPager;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePriceDetailsActivity extends MyBaseActivity {
    /**
     * Paging is switched on and off by refreshViewPagerStatus and showTitle, so swiping works only
     * after loading and while the tab strip is visible.
     */
    private MyViewPager mPager;
    private ArrayList<Fragment> fragmentList; // Tab页面列表
    private View cursor;// 动画图片
    /**
     * offset is the pixel width of one tab header, measured in getLineWidth; currIndex is the last
     * selected page and is the cursor animation's start. With offset 120, going from page 0 to
     * page 2 moves the cursor from x=0 to x=240.
     */
    private int offset, currIndex;// 动画图片偏移量, 当前页卡编号
    /**
     * False while the item page shows its second view in place of the tab strip; myBack closes
     * that view before it leaves the page.
     */
    private boolean isShowTab = true;// 是否显示tab

    private View titleView1, titleView2;
    private TextView view1;

    /**
     * mService and mPrice stay null until setData runs; several click paths read them with no null
     * check.
     */
    private Service1 mService;
    private Price mPrice;
    /**
     * Null until loadSlavePrices answers or the dialog first opens. More than one entry turns on
     * the item picker. A single entry holding mPrice is added when the item has only tariffs to
     * choose.
     */
    private ArrayList<Price> slavePricesList; // 类似项目
    /**
     * True when the dialog is opened for selection only (hasShowAddCartView). refreshQuantity then
     * writes the count to selectItemCount instead of the price, and the dialog's buy button only
     * confirms the choice.
     */
    private boolean isSimilarClick;// 是否类似项目点击进来

    /**
     * Starts as the intent's "id" and is replaced by the loaded price's id in setData;
     * showAddCartView uses it to preselect the matching similar item.
     */
    private String mPriceId; // 项目Id
    private String referer; // 来源
    private Technician mTechnician;
    private String appointTime;
    private String requirementId;
    private String group_id;
    private boolean isQuick;
    /**
     * Filled once in onCreate and passed to the item page's constructor.
     */
    private ArrayList<Price> techPrices;

    /**
     * The bottom-sheet dialog last built by showAddCartView. A new one is built on each call. It
     * is dismissed before adding to the cart or buying.
     */
    private Dialog mAddCaetDialog; // 弹出框

    /**
     * Built lazily the first time showAddCartView runs, with rounded corners and a default image
     * for loading, empty and failed states; insertCart and setTopPriceInfo reuse it.
     */
    private DisplayImageOptions options;
    // 购买按钮
    private TextView tvBuyNum, acTvCount;
    private ImageView ivCart, acIvPic, acBtnAdd, acBtnMinus;
    /**
     * btnAddCart and btnBuy are disabled and greyed by setLoadSuccess(false); nothing in this
     * class enables them again.
     */
    private View btnAddCart;
    private Button btnBuy;
    // 数据加载完毕才允许点击其他页面
    private boolean isLoadSuccess;
    // 其他项目和规格
    private boolean isSelectedItem; // 是否选了其他项目

    private View layoutBottomQuick, layoutBottomOnline;
    private TextView acTvName, acTvSkuName, acTvSkuHint, acTvPrice, acTvPriceUnit, acTvFR, acTvTR,
            acTvServiceTime;
    private MultipleTextViewGroup acMTVG, acMTVG_sku;
    private View acSkuLayout;
    private LinearLayout rootLayout;
    /**
     * True after a tariff chip is picked or a choice is confirmed in the dialog; deselecting a
     * chip sets it back to false.
     */
    private boolean isSelectSku; // 是否选择了sku
    /**
     * Quantity chosen in the dialog. setData resets it to 0; checkBuy, insertCart and
     * toBuyActivity later raise a too-small count to the minimum purchase number.
     */
    private int selectItemCount = 1; // 用户选择数量
    /**
     * "default" is a marker: refreshSkuLayout then takes the first tariff, because the first match
     * replaces the marker with that tariff's name. null means no tariff is chosen, and the
     * dialog's cart and buy buttons then refuse to go on.
     */
    private String selectSkuName = "default";
    /**
     * Shared money formatter, used for the price label and the minimum-bill message.
     */
    private DecimalFormat df;

    // 菜单弹出框
    private PopupWindow mPopup;

    /**
     * 获取当前Activity的名字
     */
    @Override
    protected String currentActivityName() {
        return ServicePriceDetailsActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view setup reads intent extras first, because initViewPager passes several of them
        // to the item page's constructor.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_price_details);

        rootLayout = (LinearLayout) findViewById(R.id.sp_details_root_layout);
        // 项目Id
        mPriceId = getIntent().getStringExtra("id");
        referer = getIntent().getStringExtra("referer");
        // All of these extras are optional; a missing one is left as null, false or empty for the
        // item page and the purchase screen.
        mTechnician = (Technician) getIntent().getSerializableExtra("technician");
        appointTime = getIntent().getStringExtra("appointTime");
        requirementId = getIntent().getStringExtra("requirementId");
        group_id = getIntent().getStringExtra("group_id");
        isQuick = getIntent().getBooleanExtra("isQuick", false);
        // The technician's prices come through ServiceManager's temporary slot and not through the
        // intent; the slot is cleared after copying so it does not carry over to another screen.
        techPrices = new ArrayList<>();
        ArrayList<Price> tempTechPrices = ServiceManager.getInstance(this).getTempTechPrices();
        if (tempTechPrices != null) {
            techPrices.addAll(tempTechPrices);
            ServiceManager.getInstance(this).setTempTechPrices(null);
        }
        df = Util.getDecimalFormat();
        // initView must run before initViewPager, since the fragments and page listener use views
        // found there, such as the cursor.
        initView();
        initViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tabs and root layout have no size until layout, so measuring is left to a delayed
        // poll that starts from here.
        getLineWidth();
    }

    /**
     * Polls every 100 ms until both the first tab header and the root layout are measured. It then
     * sizes the cursor to one tab width and gives the item page a scroll height equal to the root
     * height minus 94dp of fixed bars, and minus the status bar when it is drawn over. Example:
     * root 1800px at density 3 leaves 1800-282 = 1518, and a 75px status bar leaves 1443.
     */
    private void getLineWidth() {
        new Handler().postDelayed(() -> {
            int lineWidth = view1.getMeasuredWidth();
            // No retry limit: the poll keeps going until the view has a width.
            if (lineWidth == 0) {
                getLineWidth();
            } else {
                offset = lineWidth;
                ViewGroup.LayoutParams layoutParams = cursor.getLayoutParams();
                layoutParams.width = offset;// 动画图片固定宽度
                cursor.setLayoutParams(layoutParams);
                int root_h = rootLayout.getMeasuredHeight();
                // The cursor may already be sized while the root is not yet; the poll returns and
                // resizes the cursor next time, which does no harm.
                if (root_h == 0) {
                    getLineWidth();
                    return;
                }
                int h = root_h - DisplayUtil.dip2px(ServicePriceDetailsActivity.this, 94);
                // 获取状态栏高度
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (AndroidRomUtil.isMIUI() || AndroidRomUtil.isFlyme()))) {
                    // 沉浸式状态栏
                    if (DaowayApplication.getStatusHeight() != 0)
                        h -= DaowayApplication.getStatusHeight();
                }

                ((ServiceFragment) fragmentList.get(0)).setScrollViewHeight(h);
            }
        }, 100);

    }

    @Override
    protected void myOnClick(View v) {
        // Handles every click wired to this activity, including the menu popup's and the dialog's
        // buttons.
        switch (v.getId()) {
            case R.id.btn_service_main:
                // The broadcast asks the main screen to switch to its first tab; this screen stays
                // in the back stack.
                openSplash();
                Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                intent.putExtra("changeActivityId", 0);
                sendBroadcast(intent);
                break;
            case R.id.btn_service_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            case R.id.btn_service_collection: {
                if (checkIsLogin()) {
                    Intent collectionIntent = new Intent(this, MyCollectionActivity.class);
                    startActivity(collectionIntent);
                }
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            }
            case R.id.btn_service_comment: {
                // The server must first approve commenting (commentOk); only on success does the
                // comment screen open, and its result code 103 reloads the comments page in
                // onActivityResult.
                if (checkIsLogin()) {
                    if (mService == null)
                        return;
                    UserManager.getInstance(this).commentOk(mService.getId(), new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            Intent commentIntent = new Intent(ServicePriceDetailsActivity.this, CommentOrderActivity.class);
                            commentIntent.putExtra("service_id", mService.getId());
                            commentIntent.putExtra("serviceTitle", mService.getTitle());
                            // A service without images throws here; the comment screen then opens
                            // without an image.
                            try {
                                commentIntent.putExtra("serviceImgUrl", mService.getImgs().get(0).getUrl());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String cid = mService.getCategoryId();
                            // Category ids starting with "4" mark the category that
                            // showAddCartView and refreshBuyState also treat apart.
                            boolean isFengwu = false;
                            if (cid != null && cid.startsWith("4"))
                                isFengwu = true;
                            commentIntent.putExtra("isFengwu", isFengwu);

                            startActivityForResult(commentIntent, 103);
                        }

                        @Override
                        public void onFail(String errorStr) {
                            MyToast.showToast(ServicePriceDetailsActivity.this, errorStr);
                        }
                    });

                }
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            }
            case R.id.sp_details_btn_back:
                myBack();
                break;
            case R.id.sp_details_btn_menu:
                showMenuPopupWindow(v);
                break;
            case R.id.sp_details_btn_share:
                if (mPrice == null || mService == null)
                    return;
                MobclickAgent.onEvent(this, "share_shop");
                // 分享
                String url = "http://www.homeservice.example/h5/detail.html?channel=app&code=%s&shopName=%s&id=%s";
                // The three %s slots take the price id, the service title and the service id, in
                // that order.
                url = String.format(url, mPrice.getId(), mService.getTitle(), mService.getId());
                User user = UserManager.getInstance(this).getUser();
                // The current user's id is appended only when someone is logged in.
                if (user != null)
                    url += "&inviter=" + user.getUserId();
                String title = String.format("%s - 到家直约上门服务 ", mPrice.getName());
                String text = "我在「到家服务汇」发现一个很有意思的服务，服务真到位，强烈推荐！";
                String imageUrl = mPrice.getPicUrl();
                UMImage image = new UMImage(ServicePriceDetailsActivity.this, imageUrl);

                String param = "detailId=" + mPriceId;
                ShareManager.getInstance().openShareView(ServicePriceDetailsActivity.this, title, text, image, url, param,
                        true);
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            case R.id.sp_details_btn_quick:
                if (mPrice == null)
                    return;

                // This check runs the same way for the quick button, add to cart and buy. If a
                // tariff is needed but not chosen, or several similar items exist and none was
                // chosen, the dialog opens in buying mode instead of going on.
                boolean needSelectedSku = false;
                if (mPrice.getUseSku() == 1 && mPrice.getTariffs().size() > 0 && !isSelectSku) {
                    needSelectedSku = true;
                }
                if (needSelectedSku || (!isSelectedItem && slavePricesList != null && slavePricesList.size() > 1)) {
                    isSimilarClick = false;
                    showAddCartView(false);
                    return;
                }
                // The quantity chosen in the dialog (or 0 after setData) is copied onto the price;
                // checkBuy raises it to the minimum if it is lower.
                mPrice.setQuantity(selectItemCount);
                checkBuy(mPrice);
                break;
            case R.id.sp_details_btn_cart:
                // 显示购物车
                if (checkIsLogin()) {
                    Intent intentMyCart = new Intent(this, MyCartActivity.class);
                    startActivity(intentMyCart);
                }
                break;
            case R.id.sp_details_layout_add_cart: {
                if (checkIsLogin()) {
                    boolean needSelectedSku2 = false;
                    if (mPrice.getUseSku() == 1 && mPrice.getTariffs().size() > 0 && !isSelectSku) {
                        needSelectedSku2 = true;
                    }
                    if (needSelectedSku2 || (!isSelectedItem && slavePricesList != null && slavePricesList.size() > 1)) {
                        isSimilarClick = false;
                        showAddCartView(false);
                        return;
                    }

                    mPrice.setQuantity(selectItemCount);
                    insertCart(mPrice);
                }
                break;
            }
            case R.id.sp_details_layout_buy: {
                boolean needSelectedSku3 = false;
                if (mPrice.getUseSku() == 1 && mPrice.getTariffs().size() > 0 && !isSelectSku) {
                    needSelectedSku3 = true;
                }
                if (needSelectedSku3 || (!isSelectedItem && slavePricesList != null && slavePricesList.size() > 1)) {
                    isSimilarClick = false;
                    showAddCartView(false);
                    return;
                }
                mPrice.setQuantity(selectItemCount);
                checkBuy(mPrice);
                break;
            }
            case R.id.sp_details_btn_shop_call:
                if (mService == null || mPrice == null) {
                    return;
                }
                // 进入聊天页面
                toChatPage();
                break;

            case R.id.sp_details_btn_in_shop:
                // 显示店铺
                if (mService == null)
                    return;
                Intent intent1 = new Intent();
                intent1.setClass(this, ServiceDetailsActivity.class);
                intent1.putExtra("service_id", mService.getId());
                startActivity(intent1);
                break;
            // 弹出框
            case R.id.dialog_price_add_cart_btn_close:
                // The dialog's close button is routed here through this activity's listener.
                if (mAddCaetDialog != null) {
                    mAddCaetDialog.dismiss();
                }
                break;
            case R.id.dialog_price_add_cart_btn_cart:
                // The price shown in the dialog is kept as the count label's tag by
                // setTopPriceInfo, so it may be a similar item and not mPrice.
                Price price3 = (Price) acTvCount.getTag();
                // selectSkuName is null after a tariff chip is deselected or when no tariff
                // matched.
                if (price3.getUseSku() == 1 && price3.getTariffs().size() > 0 && selectSkuName == null) {
                    MyToast.showDialog(this, "请选择一个服务规格");
                    return;
                }
                insertCart(price3);
                try {
                    // The choice counts as made only after insertCart, so insertCart still sees
                    // the old flags when it picks an animation. The item page is then told not to
                    // reload its similar items and to show the chosen count and tariff.
                    isSelectSku = true;
                    isSelectedItem = true;
                    ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                    sf.setFirstLoadSlavePrice(false);

                    selectItemCount = price3.getQuantity();
                    sf.refreshSlavePriceView(selectItemCount, price3.getSkuName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.dialog_price_add_cart_btn_buy:
                Price price4 = (Price) acTvCount.getTag();
                if (price4.getUseSku() == 1 && price4.getTariffs().size() > 0 && selectSkuName == null) {
                    MyToast.showDialog(this, "请选择一个服务规格");
                    return;
                }

                // In selection mode the button only records the choice and closes the dialog; the
                // count stays in selectItemCount for the next purchase.
                if (isSimilarClick) {
                    try {
                        isSelectSku = true;
                        isSelectedItem = true;
                        ServiceFragment sf2 = (ServiceFragment) fragmentList.get(0);
                        sf2.setFirstLoadSlavePrice(false);
                        sf2.refreshSlavePriceView(selectItemCount, price4.getSkuName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mAddCaetDialog != null) {
                        mAddCaetDialog.dismiss();
                    }
                } else {
                    // In buying mode the tagged price, with the quantity set in the dialog, goes
                    // through the minimum-bill check.
                    checkBuy(price4);
                }

                break;
        }
    }

    /**
     * Finds the fixed views and sends their clicks to myOnClick. The tab headers are the
     * exception: they use txListener with their page index.
     */
    public void initView() {
        cursor = findViewById(R.id.cursor);

        findViewById(R.id.sp_details_btn_back).setOnClickListener(this);
        findViewById(R.id.sp_details_btn_share).setOnClickListener(this);
        findViewById(R.id.sp_details_btn_menu).setOnClickListener(this);
        titleView1 = findViewById(R.id.sp_details_guid_layout);
        titleView2 = findViewById(R.id.sp_details_tv_title2);

        view1 = (TextView) findViewById(R.id.tv_guid1);
        view1.setOnClickListener(new txListener(0));
        TextView view2 = (TextView) findViewById(R.id.tv_guid2);
        view2.setOnClickListener(new txListener(1));
        TextView view3 = (TextView) findViewById(R.id.tv_guid3);
        view3.setOnClickListener(new txListener(2));

        layoutBottomQuick = findViewById(R.id.sp_details_layout_bottom_quick);
        layoutBottomOnline = findViewById(R.id.sp_details_layout_bottom_online);
        findViewById(R.id.sp_details_btn_quick).setOnClickListener(this);
        findViewById(R.id.sp_details_btn_cart).setOnClickListener(this);
        btnAddCart = findViewById(R.id.sp_details_layout_add_cart);
        btnBuy = (Button) findViewById(R.id.sp_details_layout_buy);
        tvBuyNum = (TextView) findViewById(R.id.sp_details_tv_buy_count);
        ivCart = (ImageView) findViewById(R.id.sp_details_iv_shopping_cart);
        btnAddCart.setOnClickListener(this);
        btnBuy.setOnClickListener(this);
        findViewById(R.id.sp_details_btn_in_shop).setOnClickListener(this);
        findViewById(R.id.sp_details_btn_shop_call).setOnClickListener(this);

        // This starting bottom bar comes from the intent; setData later chooses again from the
        // loaded price's own flag.
        if (isQuick) {
            layoutBottomQuick.setVisibility(View.VISIBLE);
            layoutBottomOnline.setVisibility(View.GONE);
        } else {
            layoutBottomQuick.setVisibility(View.GONE);
            layoutBottomOnline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fragment order is fixed: index 0 is the item page, 1 the details page, 2 the comments page.
     * The rest of the class casts fragmentList.get(i) by these indices.
     */
    public void initViewPager() {
        mPager = (MyViewPager) findViewById(R.id.viewpager);
        fragmentList = new ArrayList<>();
        fragmentList.add(new ServiceFragment(mPriceId, referer, appointTime, mTechnician, techPrices, group_id));
        fragmentList.add(new PriceInfoFragment());
        fragmentList.add(new CommentFragment());

        FragmentServiceListAdapter mPagerAdapter = new FragmentServiceListAdapter(getSupportFragmentManager(),
                fragmentList);

        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(new MyOnPageChangeListener());
        // Paging starts disabled, because isLoadSuccess is still false.
        refreshViewPagerStatus();
    }

    private void refreshViewPagerStatus() {
        mPager.setScanScroll(isLoadSuccess);
    }

    /*
     * 数据是否加载完毕
     */
    public void setLoadSuccess(boolean isLoadSuccess) {
        this.isLoadSuccess = isLoadSuccess;
        refreshViewPagerStatus();
        if (!this.isLoadSuccess) {
            btnAddCart.setEnabled(false);
            btnBuy.setEnabled(false);
            btnAddCart.setBackgroundResource(R.color.btn_common_border_gray);
            btnBuy.setBackgroundResource(R.color.btn_common_border_gray);
        }
    }

    /**
     * 显示导航
     *
     * @param isShowTab
     */
    public void showTitle(boolean isShowTab) {
        this.isShowTab = isShowTab;
        mPager.setScanScroll(isShowTab);
        if (isShowTab) {
            if (titleView1.getVisibility() == View.VISIBLE)
                return;

            titleView1.setVisibility(View.VISIBLE);
            // 显示导航
            TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    -1, Animation.RELATIVE_TO_SELF, 0);
            transAnim.setDuration(200);
            transAnim.setStartOffset(100);
            titleView1.startAnimation(transAnim);

            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(200);
            titleView2.startAnimation(animation);

            titleView2.setVisibility(View.GONE);
        } else {
            if (titleView2.getVisibility() == View.VISIBLE)
                return;
            titleView2.setVisibility(View.VISIBLE);
            // 隐藏导航
            TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    1, Animation.RELATIVE_TO_SELF, 0);
            transAnim.setDuration(200);
            transAnim.setStartOffset(100);
            titleView2.startAnimation(transAnim);

            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1);
            animation.setDuration(200);
            titleView1.startAnimation(animation);

            titleView1.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a logged-in user, otherwise it shows the login prompt. The effective unit price is the
     * tariff price when it is at least a cent, else the base price. The total and the unit price
     * are each compared with the shop's minimum bill, rounded to two decimals. If either reaches
     * it, buying goes ahead; otherwise a prompt shows the shortfall.
     */
    private void checkBuy(Price price) {
        if (UserManager.getInstance(this).getUser() == null) {
            showLoginDialog();
            return;
        }
        if (mService == null || price == null)
            return;
        if (mAddCaetDialog != null) {
            // The dismiss listener is removed before dismissing, so closing the dialog here does
            // not run whatever was attached to it.
            mAddCaetDialog.setOnDismissListener(null);
            mAddCaetDialog.dismiss();
        }

        int minCount = 1;
        // A minimum purchase number that is missing or not numeric stays at 1.
        try {
            minCount = Integer.parseInt(price.getMinBuyNum());
        } catch (NumberFormatException e) {
        }

        int count = price.getQuantity();
        if (count < minCount) {
            count = minCount;
        }

        // This local shadows the mPrice field; from here on it is only a number.
        double mPrice = price.getPrice();
        if (price.getSkuPrice() > 0.009) {
            mPrice = price.getSkuPrice();
        }

        double totalPrice = 0;
        if (count > 0)
            totalPrice = count * mPrice;
        BigDecimal bdp = new BigDecimal(totalPrice - mService.getMinBuyPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
        double p = bdp.doubleValue();

        BigDecimal bdp1 = new BigDecimal(mPrice - mService.getMinBuyPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
        double p1 = bdp1.doubleValue();

        // Example: a minimum bill of 100 with 2 units at 30 gives p = -40 and p1 = -70, so the
        // prompt says 40 is missing. A single unit at 120 gives p1 = 20, which passes at once.
        if (p >= 0 || p1 >= 0) {
            // 满足最小购买能力，不需要弹出框提示
            toBuyActivity(price);
        } else {
            // 不满足最小购买能力，需要弹出框提示
            String str = String.format("该店铺需满%s元起购，还差%s元即可下单哦",
                    df.format(mService.getMinBuyPrice()), df.format(Math.abs(p)));

            final MyAlertDialog waD = new MyAlertDialog(this);

            waD.setMessage(str);
            // "Add more from the shop" opens the shop page; "buy just this" goes on to the
            // purchase screen anyway.
            waD.setNegativeButton("去店铺凑单", (View.OnClickListener) v -> {
                Intent mIntent = new Intent();
                mIntent.setClass(ServicePriceDetailsActivity.this, ServiceDetailsActivity.class);
                mIntent.putExtra("service_id", mService.getId());
                startActivity(mIntent);
                waD.dismiss();
            });
            waD.setPositiveButton("就买这个", (View.OnClickListener) v -> {
                toBuyActivity(price);
                waD.dismiss();
            });
        }
    }

    /**
     * 加入购物车
     */
    private void insertCart(Price price) {
        List<Price> priceList1 = mService.getPrices();
        for (Price price1 : priceList1) {
            if (!TextUtils.equals(price.getId(), price1.getId()))
                continue;

            int count = CartManager.getInstance(this).getPriceCount(price.getId());
            int quantity = price.getQuantity();

            int minBuyNum = 1;
            try {
                minBuyNum = Integer.parseInt(price.getMinBuyNum());
            } catch (NumberFormatException e) {
            }
            // The minimum counts together with the cart. Minimum 3, cart 1, asked 1: 1+1 < 3, so
            // the quantity becomes 3, not 2.
            if ((quantity + count) < minBuyNum) { // 小于最小购买数量
                quantity = minBuyNum;
                price.setQuantity(minBuyNum);
            } else if (quantity < 1) {
                quantity = 1;
                price.setQuantity(1);
            }

            // A limit of 0 or less means no limit. Limit 5, cart 3, asked 3: 6 > 5, so a notice is
            // shown and nothing is added.
            if (price.getLimitNum() > 0 && (quantity + count) > price.getLimitNum()) {
                MyConfirmDialog myCD = new MyConfirmDialog(this);
                String str = String.format(Locale.CHINA, "该项目每单限购%d份", price1.getLimitNum());
                myCD.setTitle(str);
                myCD.setMessage("如需购买更多，请分成多次下单");
                myCD.setPositiveButton("我知道了", null);
                myCD.setCanceledOnTouchOutside(false);
                return;
            }
            break;
        }
        // The price's quantity, possibly raised above, is added on top of the cart's existing
        // count for this price.
        CartManager.getInstance(this).appendServicePriceCount(mService.getId(), price, price.getQuantity());

        if (mAddCaetDialog != null)
            mAddCaetDialog.dismiss();

        // 动画添加
        boolean needSelectedSku2 = false;
        if (price.getUseSku() == 1 && price.getTariffs().size() > 0 && !isSelectSku) {
            needSelectedSku2 = true;
        }
        // When the choice is complete (or there is nothing to choose), a "+N" bubble flies from
        // the add button. Otherwise the item's thumbnail flies from near the screen centre.
        if (!needSelectedSku2 && (isSelectedItem || (slavePricesList == null || slavePricesList.size() <= 1))) { // 类似项目动画
            int[] addLocation = new int[2];
            btnAddCart.getLocationInWindow(addLocation); // 获取点击view的坐标

            TextView tvOne = new TextView(this);
            tvOne.setWidth(DisplayUtil.dip2px(this, 50));
            tvOne.setHeight(DisplayUtil.dip2px(this, 30));
            tvOne.setGravity(Gravity.CENTER);
            tvOne.setText(String.format(Locale.CHINA, "+%s", price.getQuantity()));
            tvOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvOne.setTextColor(Color.parseColor("#99FFFFFF"));
            tvOne.setBackgroundResource(R.drawable.view_add_cart_bg_shape);

            // The bubble starts 30dp below the add button's top edge.
            addLocation[1] = addLocation[1] + DisplayUtil.dip2px(this, 30);
            startAddCartAnim1(tvOne, addLocation);
        } else { // 主项目动画添加
            ImageView ivTest = new ImageView(this);
            int imgSize = DisplayUtil.dip2px(this, 20);
            ivTest.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            ImageLoader.getInstance().displayImage(price.getPicUrl(), ivTest, options);

            // 获取屏幕的中心点
            int w = Util.getScreenWidth(this);
            w = w / 2;
            w = w - DisplayUtil.dip2px(this, 40);
            int[] addLocation = {w, w};
            startAddCartAnim(ivTest, addLocation);
        }
    }

    /**
     * 动画，从中心往左移动到购物车
     *
     * @param view 动画显示的View
     */
    private void startAddCartAnim1(View view, int[] addLocation) {
        ViewGroup animLayout = MyAnimationUtils.createAnimLayout(this);
        animLayout.addView(view);
        View veiw = MyAnimationUtils.addViewToAnimLayout(animLayout, view, addLocation);

        // 获取购物车的坐标
        int[] endLocation = new int[2];
        ivCart.getLocationInWindow(endLocation);

        // 计算位移
        int endX = endLocation[0] - addLocation[0] - DisplayUtil.dip2px(this, 150);
        int endY = endLocation[1] - addLocation[1] - DisplayUtil.dip2px(this, 200);

        // 动画
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new AccelerateInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, -DisplayUtil.dip2px(this, 30), endY);
        translateAnimationY.setInterpolator(new DecelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationY.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(2.0f, 0.1f, 2.0f, 0.1f);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.7f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setFillAfter(true);

        AnimationSet set = new AnimationSet(false);
        // The set itself does not keep its end state, so the view snaps back when the animation
        // ends; hiding it in onAnimationEnd covers that.
        set.setFillAfter(false);
        set.addAnimation(translateAnimationX);
        set.addAnimation(translateAnimationY);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        set.setDuration(500);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                refreshBuyState();
            }
        });
        veiw.startAnimation(set);
    }

    /**
     * 动画，从起始位置移动到购物车
     *
     * @param view 动画显示的View
     */
    private void startAddCartAnim(View view, int[] addLocation) {
        ViewGroup animLayout = MyAnimationUtils.createAnimLayout(this);
        animLayout.addView(view);
        View veiw = MyAnimationUtils.addViewToAnimLayout(animLayout, view, addLocation);

        // 获取购物车的坐标
        int[] endLocation = new int[2];
        ivCart.getLocationInWindow(endLocation);
        // 计算位移
        int endX = endLocation[0] - addLocation[0];
        int endY = endLocation[1] - addLocation[1];

        // 动画
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationY.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(4.0f, 1.0f, 4.0f, 1.0f);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.7f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setFillAfter(true);

        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        set.setDuration(500);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                refreshBuyState();
            }
        });
        veiw.startAnimation(set);
    }

    /**
     * 获取类似项目
     */
    private void loadSlavePrices() {
        if (mService == null)
            return;

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(DaowayApplication.BASE_URL);
        urlBuilder.append("/daoway/rest/servicePrice/");
        urlBuilder.append(mService.getId());
        urlBuilder.append("/slave_prices");
        urlBuilder.append("?priceId=");
        urlBuilder.append(mPriceId);

        // 用户手动城市
        try {
            String city = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity().getCity();
            urlBuilder.append("&manualCity=");
            urlBuilder.append(URLEncoder.encode(city, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = urlBuilder.toString();

        DownloadTask dTask = new DownloadTask();
        dTask.mUrl = url;
        dTask.mIsSimple = true;
        dTask.mTag = "loadSlavePrices";
        dTask.mId = "loadSlavePrices" + mPriceId;
        DownloadCenter.getInstance(this).start(dTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray array = json.optJSONArray("data");
                // The list is cleared on every answer, so a second load replaces the earlier items
                // and does not append.
                if (slavePricesList == null)
                    slavePricesList = new ArrayList<>();
                else
                    slavePricesList.clear();
                // Only replies with two or more entries are kept; a single entry is the current
                // item, and keeping it would not offer a choice.
                if (array != null && array.length() > 1) {
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.optJSONObject(i);
                        Price slavePrice = gson.fromJson(jo.toString(), Price.class);
                        slavePricesList.add(slavePrice);
                    }
                }
                // An item with no similar items but with tariffs is put in alone, so the dialog
                // still has something to show and tariffs can be chosen.
                if (slavePricesList.size() == 0 && mPrice.getUseSku() == 1 && mPrice.getTariffs().size() > 0) {
                    slavePricesList.add(mPrice);
                }

                try {
                    ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                    sf.refreshSlavePriceView(selectItemCount, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String faildMsg) {
                MyToast.showToast(ServicePriceDetailsActivity.this, faildMsg);
                try {
                    ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                    sf.refreshSlavePriceView(selectItemCount, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * @param doClick true 时弹出选择框
     * @return 是否有类似项目或规格可选
     */
    public boolean hasShowAddCartView(boolean doClick) {

        if (slavePricesList != null
                && (slavePricesList.size() > 1 || mPrice.getUseSku() == 1 && mPrice.getTariffs().size() > 0)) {
            if (doClick) {
                isSimilarClick = true;
                showAddCartView(true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 显示类似项目弹出框 可选择类似项目
     */
    private void showAddCartView(boolean selectClick) {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.img_pic_default)
                    .showImageForEmptyUri(R.mipmap.img_pic_default)
                    .showImageOnFail(R.mipmap.img_pic_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3))).build();
        }

        mAddCaetDialog = new Dialog(this, R.style.dialog_no_title);
        mAddCaetDialog.setContentView(R.layout.dialog_price_add_cart);
        mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_btn_close).setOnClickListener(this);
        Button acBtnCart = (Button) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_btn_cart);
        Button acBtnBuy = (Button) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_btn_buy);
        if (selectClick) {
            acBtnBuy.setText("确定选择");
            acBtnCart.setVisibility(View.GONE);
        } else {
            // Quick items can only be booked, so the cart button is hidden.
            if (mPrice.isQuick()) { // 是否为服务单
                acBtnBuy.setText("立即预约");
                acBtnCart.setVisibility(View.GONE);
            } else {
                String cid = mService.getCategoryId();
                boolean isFengwu = false;
                if (cid != null && cid.startsWith("4"))
                    isFengwu = true;

                // The quick-booking label needs appointment support, a price that reaches the
                // appointment minimum (a non-positive ArithTool.sub result) and a category not
                // starting with "4"; refreshBuyState uses the same rule.
                boolean p = ArithTool.sub(mService.getAppointmentMinBill(), mPrice.getPrice()) <= 0;
                if (mService.getSupportAppointment() == 1 && p && !isFengwu) {
                    acBtnBuy.setText("快速预约");
                } else {
                    acBtnBuy.setText("立即购买");
                }
                acBtnCart.setOnClickListener(this);
            }
        }
        acBtnBuy.setOnClickListener(this);

        acIvPic = (ImageView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_iv_pic);
        acTvName = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_name);
        acTvSkuName = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_sku_name);
        acTvSkuHint = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_sku_hint);
        acTvPrice = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_price);
        acTvPriceUnit = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_price_unit);
        acTvFR = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_first_reduce);
        acTvServiceTime = (TextView) mAddCaetDialog.findViewById(R.id.f_sp_details_text_price_service_time);
        acTvTR = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_total_reduce);
        View priceLayout = mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_price_layout);
        acMTVG = (MultipleTextViewGroup) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_mtvg);
        acSkuLayout = mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_sku_layout);
        acMTVG_sku = (MultipleTextViewGroup) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_mtvg_sku);
        MyMaxHeightScrollView acScrollView = (MyMaxHeightScrollView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_scrollview);
        acTvCount = (TextView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_tv_count);
        acBtnMinus = (ImageView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_iv_count_reduce);
        acBtnAdd = (ImageView) mAddCaetDialog.findViewById(R.id.dialog_price_add_cart_iv_count_increase);
        // The minus button does nothing at 1; refreshQuantity also raises any value below the
        // minimum purchase number.
        acBtnMinus.setOnClickListener(v -> {
            int count = Integer.parseInt(acTvCount.getText().toString());
            if (count > 1)
                refreshQuantity(count - 1);
        });
        acBtnAdd.setOnClickListener(v -> {
            int count = Integer.parseInt(acTvCount.getText().toString());
            refreshQuantity(count + 1);
        });

        // Without a loaded list, the current price alone is offered, as loadSlavePrices does.
        if (slavePricesList == null) {
            slavePricesList = new ArrayList<>();
            slavePricesList.add(mPrice);
        }
        // Stays 0 unless a similar item has the current price id, so the first item is selected by
        // default.
        int selectIndex = 0;
        if (slavePricesList.size() > 1) {
            priceLayout.setVisibility(View.VISIBLE);
            List<String> stringList = new ArrayList<>();
            for (int i = 0; i < slavePricesList.size(); i++) {
                Price sPrice = slavePricesList.get(i);
                if (TextUtils.equals(sPrice.getId(), mPriceId))
                    selectIndex = i;
                stringList.add(sPrice.getName());
            }

            acMTVG.setTextViews(stringList);
            // Picking an item selects its chip and rebuilds the tariff section for it. If it is
            // another item, the item page loads that item; then the choice is marked made and
            // synced back to the item page.
            acMTVG.setOnMultipleTVItemClickListener(((v, position) -> {
                acMTVG.setSelectedIndex(position);

                Price sp = slavePricesList.get(position);
                refreshSkuLayout(sp);
                try {
                    if (!TextUtils.equals(sp.getId(), mPriceId)) {
                        ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                        sf.loadPriceInfo(sp.getId(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    isSelectedItem = true;
                    ServiceFragment sf2 = (ServiceFragment) fragmentList.get(0);
                    sf2.setFirstLoadSlavePrice(false);

                    selectItemCount = sp.getQuantity();
                    sf2.refreshSlavePriceView(selectItemCount, sp.getSkuName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            acMTVG.setSelectedIndex(selectIndex);

        } else {
            priceLayout.setVisibility(View.GONE);
        }

        // Also fills the top info and resets the quantity through setTopPriceInfo.
        refreshSkuLayout(slavePricesList.get(selectIndex));

        // The scroll area may be at most 76.5% of the screen height minus 200dp. On a 2000px
        // screen at density 3: 1530 - 600 = 930px.
        int h = DisplayUtil.dip2px(this, 200);
        acScrollView.setHeightMeasureSpec((int) (Util.getScreenHeight(this) * 0.765 - h));
        Window window = mAddCaetDialog.getWindow();
        if (window != null) {
            // 获取对话框当前的参数值
            WindowManager.LayoutParams p = window.getAttributes();
            // The dialog sits at the bottom and spans the full width, like a bottom sheet.
            p.gravity = Gravity.BOTTOM;
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(p);
            window.setWindowAnimations(R.style.shareDialogWindowAnim); // 添加动画
        }
        mAddCaetDialog.show();
    }

    /**
     * Shows the tariff chips when the price uses tariffs. It preselects the remembered tariff name
     * (or the first one when the marker is "default"), copies its name, price and unit onto both
     * the shown price and mPrice, and refreshes the top info. Clicking the selected chip again
     * deselects it and clears those values.
     */
    private void refreshSkuLayout(final Price price) {

        if (price.getUseSku() == 1 && price.getTariffs().size() > 0) {
            acSkuLayout.setVisibility(View.VISIBLE);
            final List<String> skuNameList = new ArrayList<>();
            final ArrayList<Price> skuList = price.getTariffs();

            int skuIndex = -1;
            for (int i = 0; i < skuList.size(); i++) {
                Price sku = skuList.get(i);
                // When the name is "default", the first tariff matches and its name replaces the
                // marker; later tariffs match only if they have the same name.
                if (TextUtils.equals(selectSkuName, "default")
                        || TextUtils.equals(sku.getName(), selectSkuName)) {
                    skuIndex = i;
                    selectSkuName = sku.getName(); // memory sku name
                    price.setSkuName(sku.getName());
                    price.setSkuPrice(sku.getPrice());
                    price.setSkuUnit(sku.getUnit());

                    mPrice.setSkuName(sku.getName());
                    mPrice.setSkuPrice(sku.getPrice());
                    mPrice.setSkuUnit(sku.getUnit());
                }
                skuNameList.add(sku.getName());
            }
            // The remembered name is not in this item's tariffs, so nothing is selected and the
            // hint asking for a choice is shown.
            if (skuIndex == -1) {
                selectSkuName = null;
                acTvSkuHint.setVisibility(View.VISIBLE);
            } else {
                acTvSkuHint.setVisibility(View.GONE);
            }
            acMTVG_sku.setTextViews(skuNameList);
            acMTVG_sku.setOnMultipleTVItemClickListener(((v, position) -> {
                if (acMTVG_sku.getSelectedIndex() == position) {
                    acMTVG_sku.setSelectedIndex(-1);
                    acTvSkuHint.setVisibility(View.VISIBLE);

                    selectSkuName = null;

                    // Clearing the tariff price to 0 makes every price display fall back to the
                    // base price, through the 0.009 threshold.
                    price.setSkuName(null);
                    price.setSkuUnit(null);
                    price.setSkuPrice(0);
                    setTopPriceInfo(price);

                    mPrice.setSkuName(null);
                    mPrice.setSkuUnit(null);
                    mPrice.setSkuPrice(0);

                    isSelectSku = false;
                } else {
                    acTvSkuHint.setVisibility(View.GONE);
                    acMTVG_sku.setSelectedIndex(position);
                    Price sPrice = skuList.get(position);

                    selectSkuName = sPrice.getName();

                    price.setSkuName(sPrice.getName());
                    price.setSkuPrice(sPrice.getPrice());
                    price.setSkuUnit(sPrice.getUnit());
                    setTopPriceInfo(price);

                    mPrice.setSkuName(selectSkuName);
                    mPrice.setSkuPrice(sPrice.getPrice());
                    mPrice.setSkuUnit(sPrice.getUnit());

                    isSelectSku = true;
                }

                // Either way the item counts as chosen, and the item page shows the count and
                // tariff now in effect.
                try {
                    isSelectedItem = true;
                    ServiceFragment sf2 = (ServiceFragment) fragmentList.get(0);
                    sf2.setFirstLoadSlavePrice(false);

                    selectItemCount = price.getQuantity();
                    sf2.refreshSlavePriceView(selectItemCount, price.getSkuName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            acMTVG_sku.setSelectedIndex(skuIndex);
        } else {
            // Items without tariffs clear the remembered name, so the next item with tariffs
            // starts with nothing selected.
            selectSkuName = null;
            acSkuLayout.setVisibility(View.GONE);
        }

        setTopPriceInfo(price);
    }

    /**
     * 设置顶部信息
     *
     * @param price
     */
    private void setTopPriceInfo(Price price) {
        String name = price.getGroupId();
        if (TextUtils.isEmpty(name))
            name = price.getName();
        acTvName.setText(name);
        ImageLoader.getInstance().displayImage(price.getPicUrl(), acIvPic, options);

        String skuName = price.getSkuName();
        if (TextUtils.isEmpty(skuName))
            acTvSkuName.setText(String.format("已选:%s", price.getName()));
        else
            acTvSkuName.setText(String.format("已选:%s,%s", price.getName(), skuName));

        double mPrice = price.getPrice();
        if (price.getSkuPrice() > 0.009) {
            mPrice = price.getSkuPrice();
        }
        acTvPrice.setText(df.format(mPrice));

        String unit = price.getSkuUnit();
        // The server may send the literal text "null"; it is treated as empty, as for the service
        // time below.
        if (TextUtils.isEmpty(unit) || "null".equals(unit))
            unit = "";
        acTvPriceUnit.setText(unit);

        List<String> promotions = price.getPromotions();
        if (promotions != null && promotions.size() > 0) {
            // 设置首次满减
            String fr = promotions.get(0);
            if (!TextUtils.isEmpty(fr)) {
                acTvFR.setVisibility(View.VISIBLE);
                acTvFR.setText(fr);
            } else {
                acTvFR.setVisibility(View.GONE);
            }

            // 设置累次满减
            if (promotions.size() > 1) {
                fr = promotions.get(1);
                if (!TextUtils.isEmpty(fr)) {
                    acTvTR.setVisibility(View.VISIBLE);
                    acTvTR.setText(fr);
                } else {
                    acTvTR.setVisibility(View.GONE);
                }
            } else {
                acTvTR.setVisibility(View.GONE);
            }
        } else {
            acTvFR.setVisibility(View.GONE);
            acTvTR.setVisibility(View.GONE);
        }
        String serviceTime = price.getServiceTime();
        if (TextUtils.isEmpty(serviceTime) || "null".equals(serviceTime)) {
            acTvServiceTime.setVisibility(View.GONE);
        } else {
            acTvServiceTime.setVisibility(View.VISIBLE);
            acTvServiceTime.setText(String.format("%s分钟", serviceTime));
        }

        // 初始化数量
        acTvCount.setTag(price);
        // Passing 0 makes refreshQuantity apply the minimum purchase number; for example, a
        // minimum of 2 shows 2.
        refreshQuantity(0);
    }

    /**
     * 刷新数量
     */
    private void refreshQuantity(int newQuantity) {
        Price tagPrice = (Price) acTvCount.getTag();

        int minBuyNum = 1;
        try {
            minBuyNum = Integer.parseInt(tagPrice.getMinBuyNum());
        } catch (NumberFormatException e) {
        }
        if (minBuyNum < 1)
            minBuyNum = 1;

        int limitNum = tagPrice.getLimitNum();
        if (limitNum < 1)
            limitNum = Integer.MAX_VALUE;

        if (newQuantity <= minBuyNum) {
            acBtnMinus.setImageResource(R.mipmap.btn_reduce_price_0);
            newQuantity = minBuyNum;
        } else {
            acBtnMinus.setImageResource(R.mipmap.btn_reduce_price_1);
        }

        if (newQuantity > limitNum) {
            acBtnAdd.setImageResource(R.mipmap.btn_increase_price_0);
            newQuantity = limitNum;

            MyConfirmDialog myCD = new MyConfirmDialog(this);
            String str = String.format(Locale.CHINA, "该项目每单限购%d份", limitNum);
            myCD.setTitle(str);
            myCD.setMessage("如需购买更多，请分成多次下单");
            myCD.setPositiveButton("我知道了", null);

            myCD.setCanceledOnTouchOutside(false);
        } else {
            acBtnAdd.setImageResource(R.mipmap.btn_increase_price_1);
        }

        // In selection-only mode the count is kept for later in selectItemCount; otherwise it is
        // written onto the price that will be bought.
        if (isSimilarClick) {
            selectItemCount = newQuantity;
        } else {
            tagPrice.setQuantity(newQuantity);
        }
        acTvCount.setText(String.valueOf(newQuantity));
    }

    /**
     * 刷新底部购物车数量
     */
    public void refreshBuyState() {
        if (mService == null)
            return;

        String cid = mService.getCategoryId();
        boolean isFengwu = false;
        if (cid != null && cid.startsWith("4"))
            isFengwu = true;
        boolean presentPrice = ArithTool.sub(mService.getAppointmentMinBill(), mPrice.getPrice()) <= 0;
        if (mService.getSupportAppointment() == 1 && presentPrice && !isFengwu) {
            btnBuy.setText("快速预约");
        } else {
            btnBuy.setText("立即购买");
        }

        int total = CartManager.getInstance(this).getGoodsTotalCount();
        if (total > 0) {
            tvBuyNum.setText(String.valueOf(total));
            if (tvBuyNum.getVisibility() != View.VISIBLE)
                tvBuyNum.setVisibility(View.VISIBLE);
        } else {
            tvBuyNum.setVisibility(View.GONE);
        }
    }

    /**
     * 显示登录弹出框
     */
    private void showLoginDialog() {
        final MyConfirmDialog mc = new MyConfirmDialog(this);
        mc.setTitle("请先登录再继续下单");
        mc.setMessage("首次登录将获得赠送的代金券礼包哟~");
        mc.setPositiveButton("知道了，马上登录", (View.OnClickListener) v -> {
            mc.dismiss();
            Intent intent = new Intent(ServicePriceDetailsActivity.this, ThirdpartyLoginActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Moves the cursor from the old page to the new one and refreshes the page being entered: the
     * item page gets the tab state, and the details page gets the shop's ordering notice (null
     * before setData).
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int arg0) {
            // The cursor stays where the animation ends (fill-after), so each move starts from
            // currIndex * offset.
            Animation animation = new TranslateAnimation(currIndex * offset, offset * arg0, 0, 0);
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
            cursor.startAnimation(animation);

            if (arg0 == 0) {
                ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                sf.refreshSCSV(isShowTab);
            } else if (arg0 == 1) {
                String outter = null;
                if (mService != null)
                    outter = mService.getOrderingNotice();
                PriceInfoFragment pif = (PriceInfoFragment) fragmentList.get(1);
                pif.refreshData(outter);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    }

    /**
     * Switches the pager to a fixed page index; clicks are ignored until the data has loaded.
     */
    public class txListener implements View.OnClickListener {
        private int index = 0;

        private txListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            if (!isLoadSuccess)
                return;
            mPager.setCurrentItem(index);
        }
    }

    /**
     * Back first returns to the item page, then closes the item page's second view and brings back
     * the tabs, and only then finishes the activity.
     */
    public void myBack() {
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(0);
        } else if (!isShowTab) {
            ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
            sf.closePage2();
            showTitle(true);
        } else {
            finish();
        }
    }

    /**
     * 跳到立即预约页面
     */
    public void toBuyActivity(Price price) {
        if (mAddCaetDialog != null)
            mAddCaetDialog.dismiss();

        int count = price.getQuantity();
        int minCount = 1;
        try {
            minCount = Integer.parseInt(price.getMinBuyNum());
        } catch (NumberFormatException e) {
        }

        if (price.getQuantity() < minCount) {
            price.setQuantity(minCount);
        } else {
            if (count == 0)
                price.setQuantity(1);
        }
        // The cart entry for this price is set to the quantity itself, not added to; insertCart
        // adds instead.
        CartManager.getInstance(this).refreshServicePriceCount(mService.getId(), price);

        MobclickAgent.onEvent(this, "buy");

        // 跳到BuyActivity
        Intent intent = new Intent(this, BuyActivity.class);
        intent.putExtra("service_id", mService.getId());
        intent.putExtra("priceId", price.getId());
        intent.putExtra("appointTime", appointTime);
        if (mTechnician != null) {
            intent.putExtra("techId", mTechnician.getDwid());
            intent.putExtra("technicianId", mTechnician.getTechnicianId());
            intent.putExtra("techName", mTechnician.getName());
        }
        intent.putExtra("requirementId", requirementId);
        startActivityForResult(intent, 101);
    }

    /**
     * 进入聊天页面
     */
    private void toChatPage() {
        if (mService == null || mService.getOwner() == null)
            return;

        if (!checkIsLogin())
            return;
        String easeMobId = mService.getOwner().getUserId();
        if (TextUtils.equals(easeMobId, UserManager.getInstance(this).getUser().getUserId())) {
            MyToast.showToast(this, "不能和自己聊天！");
            return;
        }
        String names = "";
        try {
            names = mPrice.getName();
        } catch (Exception e) {
        }

        Intent intent = new Intent();
        intent.setClass(this, MyChatActivity.class);
        intent.putExtra("userId", easeMobId);
        intent.putExtra("easeMobId", mService.getOwner().getEaseMobId());
        intent.putExtra("subItemNum", names);
        intent.putExtra("title", mService.getTitle());
        startActivity(intent);
    }

    /**
     * 设置服务和项目
     */
    public void setData(Service1 curServ, Price price, boolean isFengwu) {
        this.mService = curServ;
        this.mPrice = price;
        mPriceId = mPrice.getId();

        if (isFengwu) {
            isSimilarClick = false;
        }

        if (mService != null) {

            // 获取评论
            CommentFragment cpf = (CommentFragment) fragmentList.get(2);
            cpf.setSerivceId(mService.getId(), mPrice.getPriceId());

            // 好评率
            String rate = mPrice.getPositiveCommentRate();
            // "--", "null" and empty rates all show no rate label.
            if (TextUtils.isEmpty(rate) || "--".equals(rate) || "null".equals(rate))
                rate = "";
            else
                rate = String.format("好评率%s", rate);
            cpf.setPositiveCommentRate(rate);

            if (mPrice.isQuick()) { // 是否为快修项目
                layoutBottomQuick.setVisibility(View.VISIBLE);
                layoutBottomOnline.setVisibility(View.GONE);
            } else {
                layoutBottomQuick.setVisibility(View.GONE);
                layoutBottomOnline.setVisibility(View.VISIBLE);
            }

            String startTime = mService.getStartTime();
            String endTime = mService.getEndTime();

            ReservationTimeUtil reservationTimeUtil = new ReservationTimeUtil();
            String nextAppointTime = reservationTimeUtil.getNextTime(mService.getNextAppointTime());

            String priceDescription = mPrice.getDescription();
            String serviceTime = mPrice.getServiceTime();
            String coverArea = mService.getCoverArea();
            // Built as "start-end,最近服务时间:next", with the next time formatted by
            // ReservationTimeUtil.
            String serviceHours = String.format("%s-%s,最近服务时间:%s", startTime, endTime, nextAppointTime);
            String orderingNotice = mService.getOrderingNotice();
            String serviceDescription = mService.getDescription();

            PriceInfoFragment piFragment = (PriceInfoFragment) fragmentList.get(1);

            piFragment.setTextStr(priceDescription, serviceTime, coverArea, serviceHours, orderingNotice, serviceDescription);

            UserManager.getInstance(this).uploadPostEvent("ItemView", "priceId", mPrice.getId());

            // Reset to 0 so a new item starts with no chosen count; the purchase paths later raise
            // it to the minimum.
            selectItemCount = 0;
            // 获取类似项目
            loadSlavePrices();

        }
    }

    /**
     * 显示弹出菜单
     */
    private void showMenuPopupWindow(View v) {
        if (mService == null)
            return;
        View contentView = View.inflate(this, R.layout.layout_service_details_menu_view, null);
        contentView.findViewById(R.id.btn_service_main).setOnClickListener(this);
        Button searchBtn = (Button) contentView.findViewById(R.id.btn_service_search);
        View collectionBtn = contentView.findViewById(R.id.btn_service_collection);
        View chatBtn = contentView.findViewById(R.id.btn_service_chat_line);
        View chat = contentView.findViewById(R.id.btn_service_chat);
        View shareBtn = contentView.findViewById(R.id.btn_service_share_line);
        View share = contentView.findViewById(R.id.btn_service_share);
        contentView.findViewById(R.id.btn_service_search_line).setVisibility(View.VISIBLE);
        searchBtn.setVisibility(View.VISIBLE);
        searchBtn.setOnClickListener(this);
        searchBtn.setText("搜索");
        chatBtn.setVisibility(View.GONE);
        chat.setVisibility(View.GONE);
        collectionBtn.setOnClickListener(this);
        shareBtn.setVisibility(View.GONE);
        share.setVisibility(View.GONE);

        Config config = UserManager.getInstance(this).getConfig();
        if (config != null && config.isOpen_comment()) {
            View comment = contentView.findViewById(R.id.btn_service_comment);
            View commentLine = contentView.findViewById(R.id.btn_service_comment_line);
            comment.setVisibility(View.VISIBLE);
            commentLine.setVisibility(View.VISIBLE);
            comment.setOnClickListener(this);
        }

        mPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        // Outside touches and focus together let a tap elsewhere, or back, close the popup.
        mPopup.setOutsideTouchable(true);
        // 设置：点击屏幕其它地方弹出框消失
        mPopup.setFocusable(true);
        int[] location = new int[2];
        v.getLocationInWindow(location); // 获取点击view的坐标
        int startY = location[1] + v.getHeight();

        mPopup.showAtLocation(v, Gravity.TOP | Gravity.END, 15, startY);

        ScaleAnimation sa = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        sa.setDuration(250);
        contentView.startAnimation(sa);
    }

    /**
     * Writes the cart icon's window coordinates into the caller's array, so other views can aim
     * their own fly-to-cart animation.
     */
    public void setLocation(int[] location) {
        // 获取购物车的坐标
        ivCart.getLocationInWindow(location);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results go to the share library first, so its callbacks run whatever request code
        // arrives.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == RESULT_OK) {
            // 评论成功后刷新评论界面
            CommentFragment cf = (CommentFragment) fragmentList.get(2);
            cf.loadComment(true);
        } else if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            // 返回选择的时间后刷新预约时间
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
            Date selectDate = (Date) data.getSerializableExtra("selectTime");
            if (selectDate != null) {
                String dateStr1 = getxq(selectDate);
                // The label from getxq sits inside the pattern. "今天" and "明天" are not pattern
                // letters and show as written, while "E" is SimpleDateFormat's weekday field, so
                // other days show their weekday.
                SimpleDateFormat f = new SimpleDateFormat("M月d日(" + dateStr1 + ") HH:mm", Locale.CHINA);
                appointTime = timeFormat.format(selectDate);
                // 获取返回的工程师信息
                mTechnician = (Technician) data.getSerializableExtra("technician");
                // 刷新ServiceFragment界面
                ServiceFragment sf = (ServiceFragment) fragmentList.get(0);
                sf.setSelectedTime(f.format(selectDate), appointTime, mTechnician);
            }
        } else if (requestCode == 22 && resultCode == RESULT_OK && data != null) {
            // Request 22 carries a comment id and its new reply count, which are patched into the
            // comments list without reloading it.
            int clickCount = data.getIntExtra("reply_num", 0);
            String id = data.getStringExtra("comment_id");
            CommentFragment cf = (CommentFragment) fragmentList.get(2);
            cf.refreshAdapter(id, clickCount);
        }
    }

    /**
     * Compares only month and day with today and with tomorrow, and returns the label, or the
     * weekday pattern letter, for the time label in onActivityResult.
     */
    private String getxq(Date oginDate) {
        String day;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);

        Calendar c1 = Calendar.getInstance();
        String todayStr = dateFormat.format(c1.getTime());
        String originDate = dateFormat.format(oginDate);
        if (TextUtils.equals(todayStr, originDate)) {
            day = "今天";
        } else {
            c1.add(Calendar.DAY_OF_MONTH, 1);
            todayStr = dateFormat.format(c1.getTime());
            if (TextUtils.equals(todayStr, originDate)) {
                day = "明天";
            } else {
                day = "E";
            }
        }

        return day;
    }

    /**
     * Drops the chosen technician and time, so later purchases go out without them.
     */
    public void clearTech() {
        mTechnician = null;
        appointTime = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果是返回键的动作
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            myBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards images to the details page; calls that come before initViewPager are ignored.
     */
    public void setImgList(ArrayList<Img> imgs) {
        if (fragmentList == null)
            return;
        PriceInfoFragment pif = (PriceInfoFragment) fragmentList.get(1);
        pif.setImgList(imgs);
    }

    public void setSelectedItem(boolean isSelectedItem) {
        this.isSelectedItem = isSelectedItem;
    }

    public void setShowText(boolean isShowTextGroup) {
        if (fragmentList == null)
            return;
        PriceInfoFragment pif = (PriceInfoFragment) fragmentList.get(1);
        pif.setShowText(isShowTextGroup);
    }

    /**
     * Only indices 0 to 2 exist; anything else is ignored.
     */
    public void changeTab(int index) {
        if (mPager == null)
            return;
        if (index < 0 || index > 2)
            return;
        mPager.setCurrentItem(index);
    }

    /**
     * Clears the requirement and group ids, so later purchases no longer carry the requirementId.
     */
    public void clearRequirementId() {
        requirementId = null;
        group_id = null;
    }
}
