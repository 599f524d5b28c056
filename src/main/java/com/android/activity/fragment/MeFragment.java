/*
 * Shows the current user's profile page inside MainActivity. The page holds account and wallet
 * totals, coupon, favourite and cart counts, a level badge, a browsing history strip of up to four
 * items and a pageable two-column recommendation grid. onCreateView binds the views, then calls
 * refreshMyData, loadHistoryService and reloadMoreService. onStart, onResume, onHiddenChanged and
 * the pull-to-refresh listener run these again, and reloadUserInfo first fetches fresh user data
 * through UserManager. With no user, setDefaultData blanks the page and most clicks stop at
 * isLogin(). The context is cast to MainActivity for unread counts, status bar colour and order
 * tabs, so the fragment must be hosted there.
 */
package com.android.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.activity.BaseFragment;
import com.android.activity.MainActivity;
import com.android.activity.MeWalletActivity;
import com.android.activity.MsgListActivity;
import com.android.activity.MyCartActivity;
import com.android.activity.MyCollectionActivity;
import com.android.activity.MyCommentsActivity;
import com.android.activity.MyCouponsActivity;
import com.android.activity.MyDemandActivity;
import com.android.activity.MyGeneralizeActivity;
import com.android.activity.MyGetCouponActivity;
import com.android.activity.MyIncomeActivity;
import com.android.activity.MyReportActivity;
import com.android.activity.PriceSimilarActivity;
import com.android.activity.ServicePriceDetailsActivity;
import com.android.activity.SettingActivity;
import com.android.activity.ShopkeeperInfoActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.adapter.HomeRecommendsAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Account;
import com.android.bean.Price;
import com.android.bean.User;
import com.android.bean.Wallet;
import com.android.control.CartManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyImageView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RestingGridView;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.android.view.pullableview.PullToRefreshLayout;
import com.android.view.pullableview.PullableScrollView;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的信息界面
 *
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    //图片加载
    private DisplayImageOptions options;
    //当前账号
    private User me;
    /**
     * Set to getActivity() in onCreate, and cast to MainActivity in several places, so it holds
     * the hosting activity and not only a plain Context.
     */
    private Context mContext;
    //视图
    private View rootView;

    //标题栏当前透明度
    private int currentAlpha;
    //未读消息
    private TextView tvMsgNum;

    //加载进度对话框
    private MyProgressBarDialog mProgressDialog;

    //根节点视图
    private TextView tvTitle, tvIncome;
    /**
     * Avatar view, hidden by setDefaultData and shown again with the loaded icon by refreshMyData.
     */
    private MyImageView imgHead;
    private ImageView imgChat, imgSetting, imgLevel;
    private View titleLayout;
    /**
     * bgNavBarDrawable is the title bar background whose alpha follows scrolling; levelLayout
     * holds the member level row and is hidden when no user is loaded.
     */
    private View bgNavBarDrawable, levelLayout;
    /**
     * Stays null below KitKat, or when the status bar text is not dark and the API level is below
     * M, so setTitleSlide checks it before setting alpha.
     */
    private View statusbarLayout;

    //登录和未登录显示状况
    private TextView tvCartNum, tvCollectionItem, tvCollectionShop, tvCollectionTech;
    /**
     * textShop is a click target whose label switches between the shop and no-shop strings,
     * depending on whether the user has any services.
     */
    private TextView textShop, tvSex, textWallet, textCouponsCount, textNick, tvLevel;
    private PullableScrollView meScrollView;
    private PullToRefreshLayout meRefreshLayout;
    /**
     * Grid of recommended services, sized by setGridViewHeightBasedOnChildren instead of by its
     * own scrolling.
     */
    private RestingGridView moreServiceGridView;
    private LinearLayout moreServiceTopLayout;
    private HomeRecommendsAdapter moreServiceAdapter;
    /**
     * bottomView is shown only when a recommendation page adds no new items, marking the end of
     * the list.
     */
    private View browsingHistoryLayout, bottomView;     //浏览历史布局
    /**
     * Backing list for moreServiceAdapter, created lazily in reloadMoreService and cleared on
     * refresh or when no user is signed in. The adapter holds this same list, so it must be
     * changed in place and not replaced.
     */
    private ArrayList<Price> moreServices;
    /**
     * Backing list for HistoryAdapter, refilled in place by loadHistoryService with at most four
     * entries.
     */
    private ArrayList<Price> historyServices;
    /**
     * Created on the first non-empty history load; later loads only notify it.
     */
    private HistoryAdapter historyAdapter;
    private RecyclerView historyRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any view exists, so only the context, the avatar image options and the
        // progress dialog are set up here.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        //图片加载管理
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new CircleBitmapDisplayer()).build();
        //创建进度条对话框
        mProgressDialog = new MyProgressBarDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the user saved by onSaveInstanceState is restored; otherwise the
        // current user is read from UserManager. Either way refreshMyData soon replaces it.
        if (savedInstanceState == null)
            me = UserManager.getInstance(getActivity()).getUser();
        else
            me = (User) savedInstanceState.getSerializable("me");
        rootView = View.inflate(mContext, R.layout.activity_me, null);

        //沉浸式状态栏处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On M and above, or when the app uses dark status bar text, two spacer views as tall
            // as the status bar are shown. One sits under the page and one under the title bar, so
            // content starts below the translucent status bar.
            if (DaowayApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View myStatusbar = rootView.findViewById(R.id.me_mystatusbar_bg);
                myStatusbar.setVisibility(View.VISIBLE);
                statusbarLayout = rootView.findViewById(R.id.me_title_mystatusbar_bg);
                statusbarLayout.setVisibility(View.VISIBLE);
                int myHeight = DaowayApplication.getStatusHeight();
                // Falls back to measuring the status bar when the application has no cached
                // height. If both give 0, the spacers keep their layout height.
                if (myHeight == 0)
                    myHeight = Util.getStatusBarHeight(getActivity());
                if (myHeight != 0) {
                    myStatusbar.getLayoutParams().height = myHeight;
                    statusbarLayout.getLayoutParams().height = myHeight;
                }
            }
        }

        //根节点视图绑定
        titleLayout = rootView.findViewById(R.id.me_layout_statusbar);
        bgNavBarDrawable = rootView.findViewById(R.id.me_nav_bar_bg);
        tvTitle = (TextView) rootView.findViewById(R.id.me_tv_title);
        imgChat = (ImageView) rootView.findViewById(R.id.me_image_chat);
        imgSetting = (ImageView) rootView.findViewById(R.id.me_image_setting);
        tvSex = (TextView) rootView.findViewById(R.id.me_text_sex);
        tvLevel = (TextView) rootView.findViewById(R.id.me_text_level);
        tvMsgNum = (TextView) rootView.findViewById(R.id.me_title_text_unread_msg);
        imgHead = (MyImageView) rootView.findViewById(R.id.me_img_me_head);
        imgLevel = (ImageView) rootView.findViewById(R.id.me_img_level);
        // Every clickable view in the page reports to this fragment's onClick, which sends each
        // one by view id.
        imgChat.setOnClickListener(this);
        imgSetting.setOnClickListener(this);
        levelLayout = rootView.findViewById(R.id.me_level_layout);
        textNick = (TextView) rootView.findViewById(R.id.me_text_me_nick);
        tvCartNum = (TextView) rootView.findViewById(R.id.me_text_my_cart_num);
        tvCollectionItem = (TextView) rootView.findViewById(R.id.me_tv_collection_item);
        tvCollectionShop = (TextView) rootView.findViewById(R.id.me_tv_collection_shop);
        tvCollectionTech = (TextView) rootView.findViewById(R.id.me_tv_collection_tech);
        textWallet = (TextView) rootView.findViewById(R.id.me_text_my_wallet);
        textCouponsCount = (TextView) rootView.findViewById(R.id.me_text_my_coupons);
        tvIncome = (TextView) rootView.findViewById(R.id.me_text_my_account);

        //各个布局的点击事件注册
        rootView.findViewById(R.id.me_layout_my_cart).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_my_account).setOnClickListener(this);
        rootView.findViewById(R.id.rl_top).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_collection_item).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_collection_shop).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_collection_tech).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_my_comments).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_my_wallet).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_my_coupons).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_about_info_we).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_share).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_get_coupons).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_report).setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_tech).setOnClickListener(this);
        textShop = (TextView) rootView.findViewById(R.id.me_layout_shop);
        textShop.setOnClickListener(this);
        rootView.findViewById(R.id.me_layout_demand).setOnClickListener(this);
        rootView.findViewById(R.id.me_order_title).setOnClickListener(this);
        rootView.findViewById(R.id.me_order_tabwidget_2).setOnClickListener(this);
        rootView.findViewById(R.id.me_order_tabwidget_3).setOnClickListener(this);
        rootView.findViewById(R.id.me_order_tabwidget_4).setOnClickListener(this);
        rootView.findViewById(R.id.me_order_tabwidget_5).setOnClickListener(this);

        //下拉刷新
        meRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.me_refresh_layout);
        meScrollView = (PullableScrollView) rootView.findViewById(R.id.pullable_center_view);
        // The refresh layout drives both actions: pulling down calls onRefresh and pulling up
        // calls onLoadMore in MyListRefreshListener.
        meRefreshLayout.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh));
        meRefreshLayout.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh));
        meRefreshLayout.setRefreshingText(getResources().getString(R.string.refreshing));
        meRefreshLayout.setCanLoadMoer(true);
        meRefreshLayout.setOnRefreshListener(new MyListRefreshListener());

        //浏览历史控件初始化
        browsingHistoryLayout = rootView.findViewById(R.id.me_browsing_history_layout);
        TextView tvHistoryTitle = (TextView) rootView.findViewById(R.id.me_history_title);
        tvHistoryTitle.getPaint().setFakeBoldText(true);
        rootView.findViewById(R.id.me_history_btn).setOnClickListener(this);
        historyRecyclerView = (RecyclerView) rootView.findViewById(R.id.me_browsing_history_recyclerview);
        // Four columns, matching the four items that loadHistoryService keeps at most.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        historyRecyclerView.setLayoutManager(staggeredGridLayoutManager);

        //更多服务控件初始化
        moreServiceTopLayout = (LinearLayout) rootView.findViewById(R.id.me_more_service_top_layout);
        moreServiceGridView = (RestingGridView) rootView.findViewById(R.id.me_more_service_gridview);
        moreServiceGridView.setSelector(R.color.translucent);        //透明的点击选中背景
        bottomView = rootView.findViewById(R.id.me_bottom_view);

        // The loads below run once per view creation. With no signed-in user, loadHistoryService
        // returns at once and reloadMoreService only ends the refresh states.
        scrollViewSet();    //设置滚动栏参数
        refreshMyData();
        loadHistoryService();
        reloadMoreService(true);
        return rootView;
    }

    @Override
    public void onStart() {
        // Runs every time the fragment becomes visible, so the server copy of the user is
        // refetched each time.
        super.onStart();
        //刷新个人最新信息
        reloadUserInfo();
    }

    @Override
    public void onResume() {
        // The unread count is 0 when nobody is signed in; otherwise it comes from MainActivity.
        UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
        int unreadMsgCount = UserManager.getInstance(mContext).getUser() == null ? 0 : ((MainActivity) mContext).getUnreadMsgCount();
        showUnreadMsg(unreadMsgCount);
        refreshMyData();
        refreshShopStatus();
        super.onResume();
    }

    @Override
    public String currentPageName() {
        // Used as the page name for the upload event and for nothing else in this class.
        return MeFragment.class.getSimpleName();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments that are hidden and shown again do not get onResume, so this branch repeats
        // the onResume work and also restores the title opacity saved in currentAlpha.
        if (!hidden) {
            setTitleSlide(currentAlpha); //恢复标题栏透明度
            //重新刷新数据
            UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
            int unreadMsgCount = UserManager.getInstance(mContext).getUser() == null ? 0 : ((MainActivity) mContext).getUnreadMsgCount();
            showUnreadMsg(unreadMsgCount);
            refreshMyData();
            refreshShopStatus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive after the fragment is detached, and every branch below needs the
        // activity.
        if (getActivity() == null)
            return;
        // 1029 is the request code that onClick passes for the favourite and wallet screens; an OK
        // result reloads the user from the server.
        if (requestCode == 1029 && resultCode == Activity.RESULT_OK) {
            reloadUserInfo();
        } else if (requestCode == 456 && resultCode == Activity.RESULT_OK) {
            // For request 456 the user is read again. If no detailed info is cached, loadUserInfo
            // is started with a null listener, so this fragment does not refresh on its completion
            // here.
            me = UserManager.getInstance(getActivity()).getUser();
            if (me != null) {
                CommunityManager.getInstance(getActivity()).setRefreshHomeData(true);
                if (UserManager.getInstance(getActivity()).getUserInfo(me.getUserId()) == null)
                    UserManager.getInstance(getActivity()).loadUserInfo(me.getUserId(), 1, null);
                else {
                    refreshMyData();
                    reloadMoreService(true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the user, which onCreateView reads back from the "me" key.
        outState.putSerializable("me", me);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Detaches the root view from its container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 设置滚动栏参数
     */
    private void scrollViewSet() {
        // setRange gives the scroll view its slide range of 98dp.
        meScrollView.setRange(DisplayUtil.dip2px(getActivity(), 98));
        meScrollView.setOnTouchEventMoveListenre(new PullableScrollView.OnTouchEventMoveListenre() {
            @Override
            public void onSlide(int dy) {
                // Once the title is fully opaque, further 255 values would redraw nothing new, so
                // they are skipped.
                if (dy == 255 && currentAlpha == 255)
                    return;
                // Kept so onHiddenChanged can put the title bar back the way it was left.
                currentAlpha = dy;
                setTitleSlide(currentAlpha);
            }

            @Override
            public void onSlideUp(int t, int oldt) {
            }

            @Override
            public void onSlideDwon(int sx, int sy) {
            }
        });
        //默认透明的
        setTitleSlide(0);
    }

    /**
     * 设置标题滑动效果
     *
     * @param dy 滑动的距离
     */
    private void setTitleSlide(int dy) {
        //设置标题滑动效果
        float alpha = dy > 230 ? 255 : dy;
        if (bgNavBarDrawable != null)
            bgNavBarDrawable.setAlpha(alpha / 255);
        if (statusbarLayout != null)
            statusbarLayout.setAlpha(alpha / 255);
        tvTitle.setAlpha(alpha / 255);

        // alpha2 goes from 0 to 2 as dy goes from 0 to 255, crossfading two icon sets. At dy 64,
        // alpha2 ≈ 0.5 and the light icons are drawn at 0.5. At dy 191, alpha2 ≈ 1.5 and the dark
        // icons are drawn at 0.5. Near dy 128 both reach alpha 0, and that is where the icon set
        // and the status bar mode switch.
        float alpha2 = ((float) dy / 255) * 2;
        if (alpha2 > 1) {
            tvMsgNum.setAlpha(alpha2 - 1);
            tvMsgNum.setTextColor(ContextCompat.getColor(mContext, R.color.text_2));
            tvMsgNum.setBackgroundResource(R.drawable.unread_count_bg_shape);
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
            imgChat.setImageResource(R.mipmap.btn_title_msg_1);
            imgChat.setAlpha(alpha2 - 1);
            imgSetting.setImageResource(R.mipmap.img_me_top_setting1);
            imgSetting.setAlpha(alpha2 - 1);

            // Past the midpoint the bar is light enough that MainActivity is asked for the dark
            // status bar mode; below it, the light mode.
            setStatusbarStatus(true);
        } else {
            tvMsgNum.setAlpha(1 - alpha2);
            tvMsgNum.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
            tvMsgNum.setBackgroundResource(R.drawable.msg_unread_count_bg_shape);
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.text_2));
            imgChat.setImageResource(R.mipmap.btn_title_msg_0);
            imgChat.setAlpha(1 - alpha2);
            imgSetting.setImageResource(R.mipmap.img_me_top_setting);
            imgSetting.setAlpha(1 - alpha2);

            setStatusbarStatus(false);
        }
    }

    //沉浸式状态栏为浅色或者深色
    private void setStatusbarStatus(boolean isDark) {
        // May be called while the fragment is detached, such as from a late scroll callback.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setStatusbar(isDark);
    }

    /**
     * 从服务器载入最新的用户数据
     */
    public void reloadUserInfo() {
        // Both branches share the same listener logic. On success the profile, history and
        // recommendations reload, and reloadMoreService(true) is what ends a pull-to-refresh. On
        // failure the refresh is ended here with status 1.
        User user = UserManager.getInstance(getActivity()).getUser();
        if (user == null) {
            // With no user in memory, the stored login is tried first; a success then fills
            // UserManager, so refreshMyData finds a user.
            UserManager.getInstance(getActivity()).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    refreshMyData();
                    loadHistoryService();
                    reloadMoreService(true);
                }

                @Override
                public void onFail(String msg) {
                    if (meRefreshLayout != null)
                        meRefreshLayout.refreshFinish(1);
                }
            });
        } else {
            // With a user present, that user's details are fetched again with the same second
            // argument 1 used elsewhere in this class.
            UserManager.getInstance(getActivity()).loadUserInfo(user.getUserId(), 1, new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    refreshMyData();
                    loadHistoryService();
                    reloadMoreService(true);
                }

                @Override
                public void onFail(String msg) {
                    if (meRefreshLayout != null)
                        meRefreshLayout.refreshFinish(1);
                }
            });
        }
    }

    //刷新账号数据
    private void refreshMyData() {
        // Called from network callbacks that can finish after detachment.
        if (getActivity() == null)
            return;
        me = UserManager.getInstance(getActivity()).getUser();
        // No signed-in user blanks the page, which also turns off pull-to-refresh.
        if (me == null) {
            setDefaultData();
            return;
        }
        //个人中心要从本地获取，避免在后台情况下从服务器下载数据
        me = UserManager.getInstance(getActivity()).getUserInfo(me.getUserId());
        if (me == null) {
            setDefaultData();
            return;
        }
        // Pull-to-refresh is enabled only when a user with cached details is loaded;
        // setDefaultData turns it off.
        meRefreshLayout.setCanPullRefresh(true);

        // A user without a certified phone is logged out here, and the rest of the page is left as
        // it was.
        if (!me.isPhoneCertified()) {
            UserManager.getInstance(getActivity()).logout();
            return;
        }

        //是否显示申请店铺项
        if (me.getServiceList() != null && me.getServiceList().size() > 0)
            textShop.setText(R.string.me_shop);
        else
            textShop.setText(R.string.me_no_shop);

        //放大显示账户总额
        DecimalFormat df = new DecimalFormat("#0.00");
        Account userAccount = me.getAv();
        // The account total is the sum of withdrawn, balance, under-review and pending amounts,
        // formatted with two decimals. Totals of 10 + 5.5 + 0 + 2.25 show as "17.75". With no
        // account the total is zero, "0.00".
        String zjString = userAccount != null ? df.format(userAccount.getTotalWithdraw() + userAccount.getTotalBalance() + userAccount.getTotalReview() + userAccount.getTotalPending()) : df.format(0);
        try {
            SpannableString msp = new SpannableString(zjString);
            // The last two decimals and the locale's decimal separator are drawn at 15sp, so the
            // whole-number part stays at the layout's larger size. For "1234.50" the span covers
            // ".50", from index 4 to 7. The try block keeps a bad span range from stopping the
            // rest of the profile refresh.
            msp.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(getActivity(), 15)), zjString.lastIndexOf(df.getDecimalFormatSymbols().getDecimalSeparator()), zjString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvIncome.setText(msp, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //加载头像
        String headUrl = me.getIconUrl();
        // Uses the circle displayer options built in onCreate.
        ImageLoader.getInstance().displayImage(headUrl, imgHead, options);
        imgHead.setVisibility(View.VISIBLE);
        imgLevel.setVisibility(View.VISIBLE);
        setUserLevel(me.getLevel());

        //显示昵称,展示性别
        textNick.setText(me.getNick());
        // Sex code 1 shows "女" with one icon, 0 shows "男" with another, and any other value hides
        // the field. The drawable needs bounds set, because setCompoundDrawables does not size it.
        if (me.getSex() == 1) {
            tvSex.setVisibility(View.VISIBLE);
            tvSex.setText("女");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.img_me_sex_1);
            if (drawable != null)
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvSex.setCompoundDrawables(drawable, null, null, null);
        } else if (me.getSex() == 0) {
            tvSex.setVisibility(View.VISIBLE);
            tvSex.setText("男");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.img_me_sex_2);
            if (drawable != null)
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvSex.setCompoundDrawables(drawable, null, null, null);
        } else
            tvSex.setVisibility(View.GONE);

        //显示购物车的服务数
        refreshCartGoodsCount();
        refreshShopStatus();

        levelLayout.setVisibility(View.VISIBLE);
        tvCollectionItem.setText(String.valueOf(me.getFavPriceCount()));
        tvCollectionShop.setText(String.valueOf(me.getFavServiceCount()));
        tvCollectionTech.setText(String.valueOf(me.getFavoriteTechCounts()));

        //放大钱包显示金额
        Wallet wallet = me.getWallet();
        // A missing wallet is shown as "0.00".
        String moneyString = df.format(wallet != null ? wallet.getMoney() : 0.0);
        SpannableString msp = new SpannableString(moneyString);
        // As with the account total, only the decimal point and the digits after it get the 15sp
        // size. df always writes two decimals, so the locale's decimal separator is always found.
        msp.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(getActivity(), 15)), moneyString.lastIndexOf(df.getDecimalFormatSymbols().getDecimalSeparator()), moneyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textWallet.setText(msp, TextView.BufferType.SPANNABLE);
        textCouponsCount.setText(String.valueOf(me.getCouponCount()));
    }

    private void setDefaultData() {
        // Resets every count and amount to zero and shows the login prompt, so a signed-out page
        // never keeps the last user's figures.
        levelLayout.setVisibility(View.GONE);
        imgLevel.setVisibility(View.GONE);
        textNick.setText("请点击登录");
        imgHead.setVisibility(View.GONE);       //设置为默认头像和昵称

        // Characters 1 to 4 of "0.00" are ".00", so the decimals get the same 15sp size as the
        // real amounts. The same SpannableString is set on both the wallet and the income views.
        SpannableString msp = new SpannableString("0.00");
        msp.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(getActivity(), 15)), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textWallet.setText(msp, TextView.BufferType.SPANNABLE);
        textCouponsCount.setText("0");
        tvIncome.setText(msp, TextView.BufferType.SPANNABLE);
        tvCartNum.setText("0");
        tvCollectionItem.setText("0");
        tvCollectionShop.setText("0");
        tvCollectionTech.setText("0");
        // Clears the data but not the adapter. The grid is hidden, and refreshMoreServiceContent
        // shows it again on the next load.
        if (moreServices != null)
            moreServices.clear();
        moreServiceTopLayout.setVisibility(View.GONE);
        moreServiceGridView.setVisibility(View.GONE);
        meRefreshLayout.setCanPullRefresh(false);
    }

    /**
     * 设置用户等级
     */
    private void setUserLevel(int level) {
        // Only 100, 200, 300 and 400 map to the bronze, silver, gold and diamond badges. Any other
        // value, 0 included, shows the no-level badge with the view enabled and the ordinary
        // member label.
        switch (level) {
            case 100:
                imgLevel.setImageResource(R.mipmap.img_level_bronze);
                imgLevel.setEnabled(false);
                tvLevel.setText("青铜会员");
                break;
            case 200:
                imgLevel.setImageResource(R.mipmap.img_level_silver);
                imgLevel.setEnabled(false);
                tvLevel.setText("白银会员");
                break;
            case 300:
                imgLevel.setImageResource(R.mipmap.img_level_gold);
                imgLevel.setEnabled(false);
                tvLevel.setText("黄金会员");
                break;
            case 400:
                imgLevel.setImageResource(R.mipmap.img_level_diamond);
                imgLevel.setEnabled(false);
                tvLevel.setText("钻石会员");
                break;
            default:
                imgLevel.setImageResource(R.mipmap.img_level_none);
                imgLevel.setEnabled(true);
                tvLevel.setText("普通会员");
                break;
        }
    }

    /**
     * 刷新所缓存的购物车商品总数
     */
    private void refreshCartGoodsCount() {
        // Counts above 999 show "999+", for example 1200 becomes "999+". Zero or negative totals
        // show "0".
        int cartGoodsTotalCount = CartManager.getInstance(getActivity()).getGoodsTotalCount();
        if (cartGoodsTotalCount > 0) {
            if (cartGoodsTotalCount > 999)
                tvCartNum.setText("999+");
            else
                tvCartNum.setText(String.valueOf(cartGoodsTotalCount));
        } else {
            tvCartNum.setText("0");
        }
    }

    @Override
    public void onClick(View v) {
        // Quick repeat taps are dropped before anything is logged or opened.
        if (Util.isFastDoubleClick())
            return;
        // Each accepted tap is recorded by view id before it is dispatched.
        saveClickAction(getClass().getSimpleName(), v.getId());
        Intent intent;
        switch (v.getId()) {
            case R.id.me_image_chat:
                // Most targets need a signed-in user; when isLogin() is false the method returns
                // with nothing opened.
                if (!isLogin()) return;
                //跳转到消息列表
                startActivity(new Intent(mContext, MsgListActivity.class));
                break;
            case R.id.me_image_setting:                //设置
                intent = new Intent();
                intent.setClass(mContext, SettingActivity.class);
                ((MainActivity) mContext).startActivityForResult(intent, 300);
                break;
            case R.id.me_layout_my_cart:                //我的购物车
                if (!isLogin()) return;
                DaowayApplication.setOrderClickAction("cart");
                startActivity(new Intent(mContext, MyCartActivity.class));
                break;
            case R.id.me_layout_my_account:             //我的账户
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, MyIncomeActivity.class);
                startActivity(intent);
                break;
            case R.id.me_layout_collection_item:        //收藏项目
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, MyCollectionActivity.class);
                // The favourite screen opens on tab 1 for items, tab 3 for shops and tab 2 for
                // technicians, always under request code 1029.
                intent.putExtra("tabSelectedIndex", 1);
                ((MainActivity) mContext).startActivityForResult(intent, 1029);
                break;
            case R.id.me_layout_collection_shop:        //收藏商家
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, MyCollectionActivity.class);
                intent.putExtra("tabSelectedIndex", 3);
                ((MainActivity) mContext).startActivityForResult(intent, 1029);
                break;
            case R.id.me_layout_collection_tech:        //收藏技师
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, MyCollectionActivity.class);
                intent.putExtra("tabSelectedIndex", 2);
                ((MainActivity) mContext).startActivityForResult(intent, 1029);
                break;
            case R.id.me_layout_my_comments:            //我的评价
                if (!isLogin()) return;
                startActivity(new Intent(mContext, MyCommentsActivity.class));
                break;
            case R.id.me_layout_my_wallet:              //我的钱包
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, MeWalletActivity.class);
                ((MainActivity) mContext).startActivityForResult(intent, 1029);
                break;
            case R.id.me_layout_my_coupons:             //我的优惠券
                if (!isLogin()) return;
                intent = new Intent(mContext, MyCouponsActivity.class);
                intent.putExtra("fromActivity", "MeFragment");
                startActivity(intent);
                break;
            case R.id.me_layout_about_info_we:          //未登录时先登录，否则打开系统聊天
                // Checks UserManager directly instead of isLogin(): signed-out users go to the
                // third-party login screen, signed-in users to the system chat.
                if (UserManager.getInstance(mContext).getUser() == null) {
                    startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
                } else {
                    openChatActivity();
                }
                break;
            case R.id.me_layout_tech:                   //我是技师
                ((MainActivity) mContext).goToPlayTech();
                break;
            case R.id.rl_top:                           //个人资料/商家信息
                if (!isLogin()) return;
                intent = new Intent();
                intent.setClass(mContext, ShopkeeperInfoActivity.class);
                ((MainActivity) mContext).startActivityForResult(intent, 300);
                break;
            case R.id.me_layout_shop:                   //我是商家
                ((MainActivity) mContext).goToPlayShop();
                break;
            case R.id.me_layout_demand:                 //我的需求
                // For demand, report and share, the login check only guards the start, and the
                // method then runs on to break.
                if (isLogin()) {
                    startActivity(new Intent(mContext, MyDemandActivity.class));
                }
                break;
            case R.id.me_layout_report:                 //爆料上报
                if (isLogin()) {
                    startActivity(new Intent(mContext, MyReportActivity.class));
                }
                break;
            case R.id.me_order_title:                   //全部订单
                if (!isLogin()) return;
                ((MainActivity) mContext).orderFragmentCheckTab(OrderManager.OrderState.ALL);
                break;
            case R.id.me_order_tabwidget_2:             //待支付
                if (!isLogin()) return;
                ((MainActivity) mContext).orderFragmentCheckTab(OrderManager.OrderState.PENDING_PAY);
                break;
            case R.id.me_order_tabwidget_3:             //进行中
                if (!isLogin()) return;
                ((MainActivity) mContext).orderFragmentCheckTab(OrderManager.OrderState.ONGOING2);
                break;
            case R.id.me_order_tabwidget_4:             //已完成
                if (!isLogin()) return;
                ((MainActivity) mContext).orderFragmentCheckTab(OrderManager.OrderState.COMPLETED);
                break;
            case R.id.me_order_tabwidget_5:             //待点评
                if (!isLogin()) return;
                ((MainActivity) mContext).orderFragmentCheckTab(OrderManager.OrderState.PENDING_COMMENT);
                break;
            case R.id.me_layout_get_coupons:            //领券中心
                if (!isLogin()) return;
                startActivity(new Intent(mContext, MyGetCouponActivity.class));
                break;
            case R.id.me_layout_share:                  //推广
                if (isLogin())
                    startActivity(new Intent(mContext, MyGeneralizeActivity.class));
                break;
            case R.id.me_history_btn:                   //浏览历史
                if (!isLogin()) return;
                // The history button opens the similar-price list with isHistory set, after
                // recording the "similar" click action.
                DaowayApplication.setOrderClickAction("similar");
                intent = new Intent(mContext, PriceSimilarActivity.class);
                intent.putExtra("isHistory", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void loadHistoryService() {
        // Browsing history is per user, so nothing is requested without one.
        if (UserManager.getInstance(getActivity()).getUser() == null)
            return;
        // Asks for the first page, starting at 0 with size 4. The loop also stops at 4, so at most
        // four items are kept even if more arrive.
        ServiceManager.getInstance(mContext).loadBrowsingHistory(0, 4, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<Price> services = new ArrayList<>();
                JSONArray results = response.optJSONArray("data");
                if (results != null) {
                    Gson gson = new Gson();
                    for (int i = 0; i < results.length() && i < 4; i++)
                        services.add(gson.fromJson(results.optJSONObject(i).toString(), Price.class));
                }
                // The list is filled in place, because HistoryAdapter reads historyServices
                // directly.
                if (historyServices == null)
                    historyServices = new ArrayList<>();
                else
                    historyServices.clear();
                historyServices.addAll(services);
                refreshHistoryServiceLayout();
            }

            @Override
            public void onFail(String response) {
                MyToast.showToast(getActivity(), response);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    /**
     * isRefresh true replaces the list from offset 0; false appends the next page. The early
     * return below still ends any pending refresh (status 0) and load-more (status 3), so the
     * refresh layout never stays spinning.
     */
    private void reloadMoreService(final boolean isRefresh) {
        if (UserManager.getInstance(getActivity()).getUser() == null
                || !UserManager.getInstance(getActivity()).getConfig().isPersonal_recommend()) {
            if (isRefresh)
                meRefreshLayout.refreshFinish(0);
            meRefreshLayout.loadmoreFinish(3);
            return;
        }
        int start = 0;
        if (moreServices == null)
            moreServices = new ArrayList<>();
        // A load-more continues from the current size, for example offset 20 after two pages of
        // 10, and it alone shows the progress dialog.
        if (!isRefresh) {
            start = moreServices.size();
            mProgressDialog.show();
        }
        ServiceManager.getInstance(getActivity()).loadHomeRecommends(start, "my", new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<Price> serviceList = new ArrayList<>();
                JSONObject jsonObject = response.optJSONObject("data");
                if (jsonObject != null) {
                    JSONArray jsonArray = jsonObject.optJSONArray("items");
                    if (jsonArray != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Price service = gson.fromJson(jsonArray.optJSONObject(i).toString(), Price.class);
                            serviceList.add(service);
                        }
                    }
                }
                // Clearing here, not before the request, keeps the old items on screen until new
                // ones arrive.
                if (isRefresh)
                    moreServices.clear();
                int moreServiceCount = moreServices.size();
                moreServices.addAll(serviceList);
                // Load-more stays enabled only while a page adds items. If 20 items become 20, it
                // is disabled and the end marker appears; after a refresh that returns nothing,
                // the size goes from 0 to 0 with the same result.
                if (moreServices.size() > moreServiceCount) {
                    bottomView.setVisibility(View.GONE);
                    meRefreshLayout.setCanLoadMoer(true);
                } else {
                    meRefreshLayout.setCanLoadMoer(false);
                    bottomView.setVisibility(View.VISIBLE);
                }
                refreshMoreServiceContent(isRefresh);
                mProgressDialog.cancel();
            }

            @Override
            public void onFail(String response) {
                MyToast.showToast(getActivity(), response);
                // A failed refresh hides the recommendation section; a failed load-more keeps what
                // is already shown.
                if (isRefresh) {
                    moreServiceTopLayout.setVisibility(View.GONE);
                    moreServiceGridView.setVisibility(View.GONE);
                    meRefreshLayout.refreshFinish(1);
                } else
                    meRefreshLayout.loadmoreFinish(1);
                if (mProgressDialog != null)
                    mProgressDialog.cancel();
            }
        });
    }

    private void refreshHistoryServiceLayout() {
        // An empty result hides the whole history block, leaving no empty strip.
        if (historyServices.size() > 0) {
            browsingHistoryLayout.setVisibility(View.VISIBLE);
            if (historyAdapter == null) {
                historyAdapter = new HistoryAdapter();
                historyRecyclerView.setAdapter(historyAdapter);
            } else
                historyAdapter.notifyDataSetChanged();
        } else
            browsingHistoryLayout.setVisibility(View.GONE);
    }

    /**
     * 刷新更多服务界面
     */
    private void refreshMoreServiceContent(boolean isRefresh) {
        moreServiceTopLayout.setVisibility(View.VISIBLE);
        moreServiceGridView.setVisibility(View.VISIBLE);
        // A new adapter is made if none exists or the grid has lost it; otherwise the shared
        // moreServices list has changed in place and a notify is enough.
        if (moreServiceAdapter == null || moreServiceGridView.getAdapter() == null) {
            moreServiceAdapter = new HomeRecommendsAdapter(getActivity(), moreServices, "mylike");
            moreServiceGridView.setAdapter(moreServiceAdapter);
        } else
            moreServiceAdapter.notifyDataSetChanged();
        // The grid's height is recalculated after each change so every row is laid out at full
        // height.
        setGridViewHeightBasedOnChildren(getActivity(), moreServiceGridView);
        if (isRefresh)
            meRefreshLayout.refreshFinish(0);
        else {      //滑动位置
            meRefreshLayout.loadmoreFinish(0);
            Handler handler = new Handler();
            // After appending, the scroll is moved down 68dp in a posted task, so it runs after
            // the new height is laid out.
            handler.post(() -> meScrollView.scrollBy(0, DisplayUtil.dip2px(getActivity(), 68)));
        }
    }

    /**
     * 按两列计算行数，根据子项高度设置GridView的高度
     */
    public void setGridViewHeightBasedOnChildren(Context context, GridView gridView) {
        // Height cannot be computed without an adapter, so the grid keeps its current height.
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int rowHeight = 0;
        int verticalSpacing = DisplayUtil.dip2px(context, 4);

        int rows;
        //判断是否有多余的不能整除
        if (listAdapter.getCount() % 2 > 0)
            rows = listAdapter.getCount() / 2 + 1;
        else
            rows = listAdapter.getCount() / 2;
        // The first `rows` items are measured, one per row, each standing for its row's height.
        // measure(0, 0) uses unspecified specs, so each item reports its natural size.
        for (int i = 0; i < rows; i++) {
            try {
                View listItem = listAdapter.getView(i, null, gridView);
                listItem.measure(0, 0);
                rowHeight += listItem.getMeasuredHeight();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // 加上行距
        rowHeight += rows * verticalSpacing;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = rowHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Called from onResume, onHiddenChanged and refreshMyData, but the body is empty, so these
     * calls have no effect.
     */
    private void refreshShopStatus() {
    }

    /**
     * 进入聊天界面
     */
    private void openChatActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, MyChatActivity.class);
        // The chat screen is opened with the "system" id instead of a user's id.
        intent.putExtra("userId", "system");
        startActivity(intent);
    }

    //未读的消息显示
    public void showUnreadMsg(int unreadMsgCount) {
        // tvMsgNum is null until onCreateView runs, so calls before that are ignored.
        if (tvMsgNum == null)
            return;
        // A count of zero or less hides the badge, with no "0" shown.
        if (unreadMsgCount > 0) {
            tvMsgNum.setVisibility(View.VISIBLE);
            tvMsgNum.setText(String.valueOf(unreadMsgCount));
        } else {
            tvMsgNum.setVisibility(View.GONE);
        }
    }

    /**
     * 下拉刷新listener
     */
    private class MyListRefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // With no user there is nothing to reload, so the pull ends at once with status 0.
            if (UserManager.getInstance(getActivity()).getUser() == null) {
                if (meRefreshLayout != null)
                    meRefreshLayout.refreshFinish(0);
            } else
                reloadUserInfo();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // With no user, the load-more ends with status 3, the same status reloadMoreService
            // uses when recommendations cannot be loaded.
            if (UserManager.getInstance(mContext).getUser() == null) {
                if (meRefreshLayout != null)
                    meRefreshLayout.loadmoreFinish(3);
            } else
                reloadMoreService(false);
        }

        @Override
        public void onScroll(float dy) {
            // The title bar is hidden while the pull offset is positive and shown again at 0 or
            // below; visibility is set only when it changes.
            if (dy > 0) {
                if (titleLayout.getVisibility() != View.INVISIBLE) {
                    titleLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                if (titleLayout.getVisibility() != View.VISIBLE) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 浏览历史 RecyclerView 适配器
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        /**
         * Drops trailing zeros from prices: 12.50 becomes "12.5", 30.00 becomes "30".
         */
        private DecimalFormat df = new DecimalFormat("####0.##");
        /**
         * Thumbnails are square and a quarter of the screen width minus 66dp. At 1080px and
         * density 3 that is (1080 − 198) / 4 = 220px.
         */
        private int imgHW = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(mContext, 66)) / 4;
        /**
         * Rounded 6dp corners, with the default picture used while loading, for an empty URL and
         * on failure.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_pic_default).showImageForEmptyUri(R.mipmap.img_pic_default).showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(mContext, 6)))
                .build();

        @Override
        public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_me_browsing_history_layout, viewGroup, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Price service = historyServices.get(position);
            // The position is stored on the item view so the click listener set once in ViewHolder
            // can find the bound entry.
            holder.mItemView.setTag(position);
            ImageLoader.getInstance().displayImage(service.getPicUrl(), holder.mIvPic, options);
            holder.mTvName.setText(service.getName());
            // The price unit after the number is drawn at 11sp. For "12.5" plus a unit, the span
            // starts at index 4, the length of "12.5", and runs to the end.
            String price = df.format(service.getPrice());
            String valuesPrice = price + service.getPriceUnit();
            SpannableString span = new SpannableString(valuesPrice);
            //改变字号
            span.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(mContext, 11)), price.length(), valuesPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTvPrice.setText(span);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the first history load has created the list.
            return historyServices == null ? 0 : historyServices.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIvPic;
            private TextView mTvName, mTvPrice;
            private View mItemView;

            private ViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                mIvPic = itemView.findViewById(R.id.me_history_item_iv);
                mTvName = itemView.findViewById(R.id.me_history_item_tv_name);
                mTvPrice = itemView.findViewById(R.id.me_history_item_tv_price);
                // Sizing is done once per holder, because every thumbnail uses the same imgHW
                // square.
                mIvPic.getLayoutParams().width = imgHW;
                mIvPic.getLayoutParams().height = imgHW;
                mItemView.setOnClickListener(v -> {
                    // The tag is the position from the last bind, so the tapped item is looked up
                    // in the current historyServices.
                    int tag = (int) v.getTag();
                    Intent intent = new Intent();
                    intent.setClass(mContext, ServicePriceDetailsActivity.class);
                    // The service detail screen receives the item's id and "history" as the path
                    // it came from.
                    intent.putExtra("id", historyServices.get(tag).getId());
                    intent.putExtra("shopFromPath", "history");
                    mContext.startActivity(intent);
                });
            }
        }
    }
}
