/*
 * Hosts the bottom-tab home screen. The home and supermarket pages are built directly into this
 * activity's layout, while the cart, orders, me, category and nearby-technician pages are
 * fragments tagged "main_page_" plus their index. change2Fragment is the single switch point: it
 * toggles the two built-in layouts, shows or lazily adds the fragment and sets the tab highlight,
 * and the public open methods call it before reaching into the fragment it just made current.
 * loadHomeData reloads banners, categories, home items and the supermarket list together, at
 * startup, on resume when CommunityManager flags a refresh, and on the login and community-change
 * broadcasts. Both paged lists load more through LoadMoreListener, guarded by per-list loading and
 * has-more flags.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.activity.fragment.AppointTechnicianFragment;
import com.android.activity.fragment.CartFragment;
import com.android.activity.fragment.CategoryFragment;
import com.android.activity.fragment.MeFragment;
import com.android.activity.fragment.OrdersFragment;
import com.android.adapter.HomeAdapter;
import com.android.adapter.HomeCategoryAdapter;
import com.android.adapter.SupermarketHotAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Banner;
import com.android.bean.Category;
import com.android.bean.Community;
import com.android.bean.HomeServiceItem;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.android.bean.SupermarketInfo;
import com.android.control.CartManager;
import com.android.control.category.CategoryManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.service.PromotionService;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 主界面：底部5个tab（0首页 1超市 2购物车 3订单 4我的），另有分类页与附近技师页（从首页进入）
 */
public class MainActivity extends MyBaseActivity {
    /**
     * Indexes 5 and 6 extend the bottom tabs 0–4; change2Fragment rejects anything above
     * PAGE_TECHNICIAN.
     */
    public static final int PAGE_CATEGORY = 5;
    public static final int PAGE_TECHNICIAN = 6;
    /**
     * Fragments are added with this prefix plus their index; change2Fragment ignores any fragment
     * whose tag lacks it.
     */
    private static final String PAGE_TAG = "main_page_";

    private TextView[] tabs;
    private View homeLayout, marketLayout, marketEmptyLayout;
    private TextView tvCartNum, tvCity, tvMarketTitle;
    /**
     * Starts at -1 so the first change2Fragment(0) is never skipped as a repeat.
     */
    private int currentPage = -1;

    private final ArrayList<Banner> banners = new ArrayList<>();
    private final ArrayList<HomeServiceItem> homeItems = new ArrayList<>();
    private PagerAdapter bannerAdapter;
    private HomeAdapter homeAdapter;
    private HomeCategoryAdapter categoryAdapter;
    private GridView categoryGridView;
    /**
     * The loading flags stop LoadMoreListener from starting overlapping requests; the has-more
     * flags are set from the size of the last page received.
     */
    private boolean isLoadingHome, hasMoreHome;

    private Service1 marketService;
    private SupermarketHotAdapter marketAdapter;
    private ListView marketListView;
    private boolean isLoadingMarket, hasMoreMarket;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action is dispatched by name; the final branch covers both main_reload_data and
            // REFRESH_COMMUNITY_DATA.
            if ("com.android.daojia.broadcast.change_activity".equals(action)) {
                change2Fragment(intent.getIntExtra("changeActivityId", 0));
            } else if ("com.android.daojia.broadcast.change_map_fragment".equals(action)) {
                openFragmentMap(intent.getBooleanExtra("isList", false), intent.getIntExtra("cateId", 0));
            } else if ("com.android.daojia.new_chat_massage".equals(action)) {
                showUnreadMsg();
            } else { // main_reload_data (登录/注册后) 与 REFRESH_COMMUNITY_DATA (切换小区后)
                // The pending flag is cleared here so the next onResume does not reload the home
                // data a second time.
                CommunityManager.getInstance(MainActivity.this).setRefreshHomeData(false);
                loadHomeData();
                refreshCartGoodsCount();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = new TextView[]{(TextView) findViewById(R.id.main_tab_home), (TextView) findViewById(R.id.main_tab_market),
                (TextView) findViewById(R.id.main_tab_cart), (TextView) findViewById(R.id.main_tab_order),
                (TextView) findViewById(R.id.main_tab_me)};
        for (TextView tab : tabs) tab.setOnClickListener(this);
        tvCartNum = (TextView) findViewById(R.id.main_tv_cart_num);
        homeLayout = findViewById(R.id.main_home_layout);
        marketLayout = findViewById(R.id.main_market_layout);
        marketEmptyLayout = findViewById(R.id.main_market_empty_layout);
        tvCity = (TextView) findViewById(R.id.main_home_tv_city);
        tvMarketTitle = (TextView) findViewById(R.id.main_market_tv_title);
        tvCity.setOnClickListener(this);
        findViewById(R.id.main_home_btn_search).setOnClickListener(this);
        findViewById(R.id.main_market_btn_all).setOnClickListener(this);
        findViewById(R.id.main_market_btn_location).setOnClickListener(this);
        // 自绘状态栏背景的高度，与各Fragment的做法一致
        if (DaowayApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int h = DaowayApplication.getStatusHeight();
            if (h == 0) h = Util.getStatusBarHeight(this);
            findViewById(R.id.main_home_statusbar).getLayoutParams().height = h;
            findViewById(R.id.main_market_statusbar).getLayoutParams().height = h;
        }
        // Both pages are initialised before the first load, since loadHomeData writes to their
        // adapters and views.
        initHome();
        initMarket();

        IntentFilter filter = new IntentFilter("com.android.daojia.broadcast.change_activity");
        filter.addAction("com.android.daojia.broadcast.change_map_fragment");
        filter.addAction("com.android.daojia.broadcast.main_reload_data");
        filter.addAction("REFRESH_COMMUNITY_DATA");
        filter.addAction("com.android.daojia.new_chat_massage");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, filter);

        // 未登录时显示的促销悬浮按钮（服务自己判断登录状态）
        startService(new Intent(this, PromotionService.class));
        // Selecting page 0 before loading makes the home layout visible and highlights the first
        // tab.
        change2Fragment(0);
        loadHomeData();
        handlePushExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in line with the newest launch.
        setIntent(intent);
        handlePushExtras(intent);
    }

    /**
     * 启动页转来的推送参数：url 为应用内链接，orderReminder 打开订单页
     */
    private void handlePushExtras(Intent intent) {
        String url = intent.getStringExtra("url");
        // A url extra takes precedence; orderReminder is only looked at when url is empty. Parser
        // exceptions are printed and swallowed so a bad link does not end the screen.
        if (!TextUtils.isEmpty(url)) {
            try {
                new MyUriParseUtil(this).parserUri(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra("orderReminder")) {
            change2Fragment(3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommunityManager cm = CommunityManager.getInstance(this);
        // Either everything is reloaded or, when no reload is pending, the supermarket rows' buy
        // counts are re-synced with the cart after returning from other screens; the cart badge is
        // refreshed in both cases.
        if (cm.isRefreshHomeData()) {
            cm.setRefreshHomeData(false);
            loadHomeData();
        } else if (marketAdapter != null) {
            CartManager.getInstance(this).syncPricesBuyCount(marketService);
            marketAdapter.notifyDataSetChanged();
        }
        refreshCartGoodsCount();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        return MainActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        // Tab views are matched by identity first, and a tab's array index is its page index.
        for (int i = 0; i < tabs.length; i++) {
            if (v == tabs[i]) {
                change2Fragment(i);
                return;
            }
        }
        switch (v.getId()) {
            case R.id.main_home_btn_category:
                change2Fragment(PAGE_CATEGORY);
                break;
            case R.id.main_home_btn_technician:
                change2Fragment(PAGE_TECHNICIAN);
                break;
            case R.id.main_home_btn_more_service:
                startActivity(new Intent(this, MoreServiceActivity.class));
                break;
            case R.id.main_home_btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.main_home_tv_city:
            case R.id.main_market_btn_location:
                startActivity(new Intent(this, LocationActivity.class));
                break;
            case R.id.main_market_btn_all:
                startActivity(new Intent(this, SupermarketGoodsActivity.class));
                break;
        }
    }

    /**
     * 切换页面：0首页 1超市 2购物车 3订单 4我的 5分类 6附近技师
     */
    public void change2Fragment(int index) {
        // Repeats of the current page and indexes outside 0–6 are ignored.
        if (index == currentPage || index < 0 || index > PAGE_TECHNICIAN) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Every tagged page is hidden except the target, so at most one fragment page is visible.
        for (Fragment f : fm.getFragments()) {
            if (f.getTag() == null || !f.getTag().startsWith(PAGE_TAG)) continue;
            if (f.getTag().equals(PAGE_TAG + index)) ft.show(f);
            else ft.hide(f);
        }
        // Pages 0 and 1 are layouts in this activity, so only indexes 2 and up have fragments,
        // created on their first visit.
        if (index >= 2 && page(index) == null) {
            ft.add(R.id.main_fragment_container, newPage(index), PAGE_TAG + index);
        }
        // Committing now instead of scheduling lets callers such as openCategoryService find the
        // new fragment through page() as soon as this returns.
        ft.commitNowAllowingStateLoss();
        currentPage = index;
        homeLayout.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        marketLayout.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        // Pages 0–2 get dark status bar text here; the other fragments set their own.
        if (index <= 2) setStatusbar(true); // 其余Fragment自己设置
        // Category and technician pages are reached from home, so they keep the home tab
        // highlighted.
        int tab = index > 4 ? 0 : index; // 分类与技师页属于首页
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == tab);
            tabs[i].setTextColor(i == tab ? 0xffff4a4a : 0xff666666);
        }
    }

    private Fragment page(int index) {
        return getSupportFragmentManager().findFragmentByTag(PAGE_TAG + index);
    }

    private Fragment newPage(int index) {
        switch (index) {
            case 2:
                return new CartFragment();
            case 3:
                return new OrdersFragment();
            case 4:
                return new MeFragment();
            case PAGE_CATEGORY:
                return new CategoryFragment();
            default:
                return new AppointTechnicianFragment();
        }
    }

    /**
     * 沉浸式状态栏：各页自己绘制状态栏背景，这里只切换文字颜色
     */
    public void setStatusbar(boolean dark) {
        setStatusbarStatus(dark, R.color.translucent);
    }

    public int getUnreadMsgCount() {
        return EMClient.getInstance().chatManager().getUnreadMessageCount();
    }

    private void showUnreadMsg() {
        // Logged-out users always get 0; the count is pushed to every page fragment currently
        // added.
        int count = UserManager.getInstance(this).getUser() == null ? 0 : getUnreadMsgCount();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof CartFragment) ((CartFragment) f).showUnreadMsg(count);
            else if (f instanceof OrdersFragment) ((OrdersFragment) f).showUnreadMsg(count);
            else if (f instanceof MeFragment) ((MeFragment) f).showUnreadMsg(count);
            else if (f instanceof CategoryFragment) ((CategoryFragment) f).showUnreadMsg(count);
            else if (f instanceof AppointTechnicianFragment) ((AppointTechnicianFragment) f).showUnreadMsg(count);
        }
    }

    /**
     * 底部购物车角标
     */
    public void refreshCartGoodsCount() {
        int count = CartManager.getInstance(this).getGoodsTotalCount();
        tvCartNum.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The badge caps its text, e.g. 120 items shows "99+"; a count of 0 hides the badge.
        tvCartNum.setText(count > 99 ? "99+" : String.valueOf(count));
        Fragment orders = page(3);
        // The orders page keeps its own cart badge, updated only once that fragment exists.
        if (orders != null) ((OrdersFragment) orders).refreshCartGoodsCount();
    }

    @Override
    public void goToPlayShop() {
        super.goToPlayShop();
    }

    /**
     * 我是技师：同样打开商家版APP
     */
    public void goToPlayTech() {
        goToPlayShop();
    }

    public void openCategoryService(Intent intent) {
        // change2Fragment commits synchronously, so the following page() lookup finds the fragment
        // even on its first visit.
        change2Fragment(PAGE_CATEGORY);
        ((CategoryFragment) page(PAGE_CATEGORY)).openServiceCategory(intent.getStringExtra("categoryId"));
    }

    public void openFragmentMap(boolean isList, int cateId) {
        // Same synchronous commit as openCategoryService, so changeMap reaches the technician page
        // right away.
        change2Fragment(PAGE_TECHNICIAN);
        ((AppointTechnicianFragment) page(PAGE_TECHNICIAN)).changeMap(isList, cateId);
    }

    public void orderFragmentCheckTab(OrderManager.OrderState state) {
        // The orders fragment exists once this returns, so checkTab can be applied immediately.
        change2Fragment(3);
        ((OrdersFragment) page(3)).checkTab(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fragment的startActivityForResult已由父类分发；Fragment借本Activity发出的请求(300, 1029, 105...)转交各Fragment
        if ((requestCode >> 16) != 0) return;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 把 data 数组解析为列表
     */
    public static <T> ArrayList<T> parseList(JSONObject json, Class<T> cls) {
        ArrayList<T> list = new ArrayList<>();
        // A missing or non-array "data" yields an empty list rather than an error.
        JSONArray array = json.optJSONArray("data");
        Gson gson = new Gson();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(gson.fromJson(array.optJSONObject(i).toString(), cls));
        }
        return list;
    }

    /**
     * 列表滚动到底部时加载下一页
     */
    public static class LoadMoreListener implements AbsListView.OnScrollListener {
        /**
         * Runs whenever the last item is visible, which can happen on every scroll event, so the
         * callers' guards decide whether a load actually starts.
         */
        private final Runnable loadMore;

        public LoadMoreListener(Runnable loadMore) {
            this.loadMore = loadMore;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {
            // Fires when the visible range reaches the end, e.g. first 15 with 5 visible and total
            // 20 gives 20 >= 20; an empty list never triggers.
            if (total > 0 && first + visible >= total) loadMore.run();
        }
    }

    // ----------------------------------------------------------------- 首页

    private void initHome() {
        View header = View.inflate(this, R.layout.layout_main_home_header, null);
        header.findViewById(R.id.main_home_btn_category).setOnClickListener(this);
        header.findViewById(R.id.main_home_btn_technician).setOnClickListener(this);
        header.findViewById(R.id.main_home_btn_more_service).setOnClickListener(this);
        ViewPager bannerPager = (ViewPager) header.findViewById(R.id.main_home_banner);
        bannerPager.setAdapter(bannerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final Banner banner = banners.get(position);
                ImageView iv = new ImageView(MainActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(banner.getImgUrl(), iv);
                // Each page captures its own banner, so a click opens the target of the image
                // shown.
                iv.setOnClickListener(v -> openBanner(banner.getTarget()));
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged recreate every page, so a new banner
                // list replaces the old images instead of leaving stale views.
                return POSITION_NONE;
            }
        });
        categoryGridView = (GridView) header.findViewById(R.id.main_home_category_gridview);
        categoryGridView.setAdapter(categoryAdapter = new HomeCategoryAdapter(this,
                CategoryManager.getInstance(this).getCategoryList()));
        categoryGridView.setOnItemClickListener((parent, view, position, id) -> {
            if (Util.isFastDoubleClick()) return;
            // The item is read from CategoryManager's list at click time, the list that
            // loadHomeData refills in place.
            Category category = CategoryManager.getInstance(this).getCategoryList().get(position);
            DaowayApplication.setOrderClickAction("class");
            Intent intent = new Intent(this, CategoryDetailsActivity.class);
            intent.putExtra("category_id", category.getId());
            intent.putExtra("category_name", category.getName());
            startActivity(intent);
        });
        ListView listView = (ListView) findViewById(R.id.main_home_listview);
        // The banner and category header is added before the adapter is set on the list.
        listView.addHeaderView(header);
        listView.setAdapter(homeAdapter = new HomeAdapter(this, homeItems));
        listView.setOnScrollListener(new LoadMoreListener(() -> {
            // loadHomeItems starts only when the last page was full and no load is running.
            if (hasMoreHome && !isLoadingHome) loadHomeItems(false);
        }));
    }

    private void openBanner(String target) {
        if (TextUtils.isEmpty(target)) return;
        UserManager.getInstance(this).uploadUserClickBannerEvent(target);
        // Links with these two schemes are handled inside the app; any other target opens in a web
        // view. The click is reported before either.
        if (target.startsWith("daoway://") || target.startsWith("app://")) {
            try {
                new MyUriParseUtil(this).parserUri(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, BannerWebviewActivity.class);
            intent.putExtra("url", target);
            startActivity(intent);
        }
    }

    /**
     * 加载首页与超市数据（小区切换或登录后重新加载）
     */
    private void loadHomeData() {
        Community community = CommunityManager.getInstance(this).getSupermarketInfo().getCommunity();
        // Without a community nothing loads, and the home and market pages keep whatever they
        // showed before.
        if (community == null) return;
        tvCity.setText(community.getName());
        ServiceManager.getInstance(this).loadBannerList(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                banners.clear();
                banners.addAll(parseList(json, Banner.class));
                bannerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
            }
        });
        CategoryManager.getInstance(this).loadServiceCategory(true, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                ArrayList<Category> list = CategoryManager.getInstance(MainActivity.this).getCategoryList();
                // The category list is cleared and refilled in place rather than replaced, then
                // the grid is resized for the new count.
                list.clear();
                list.addAll(parseList(json, Category.class));
                categoryAdapter.notifyDataSetChanged();
                fitGridHeight(categoryGridView, 5);
            }

            @Override
            public void onFail(String msg) {
            }
        });
        // Home items and the supermarket list restart from the first page; banners and categories
        // load in parallel, each callback updating only its own view.
        loadHomeItems(true);
        loadMarket(true);
    }

    private void loadHomeItems(final boolean refresh) {
        isLoadingHome = true;
        // Offset 0 on refresh, otherwise the number of items held; e.g. 20 items held requests
        // from 20.
        ServiceManager.getInstance(this).loadHomeServiceItem(refresh ? 0 : homeItems.size(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                ArrayList<HomeServiceItem> list = parseList(json, HomeServiceItem.class);
                // Cleared only when the refresh answers, so the old items remain visible while
                // waiting.
                if (refresh) homeItems.clear();
                homeItems.addAll(list);
                // A page of at least 10 items means more may follow; fewer marks the end.
                hasMoreHome = list.size() >= 10;
                isLoadingHome = false;
                homeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                isLoadingHome = false;
                // Failures with an empty message are not shown to the user.
                if (!TextUtils.isEmpty(msg)) MyToast.showToast(MainActivity.this, msg);
            }
        });
    }

    private static void fitGridHeight(GridView gridView, int columns) {
        ListAdapter adapter = gridView.getAdapter();
        int count = adapter.getCount();
        int height = 0;
        if (count > 0) {
            View item = adapter.getView(0, null, gridView);
            item.measure(0, 0);
            // Rows are rounded up: 12 items in 5 columns give (12+4)/5 = 3 rows, each counted as
            // the first item's measured height plus the vertical spacing, then top and bottom
            // padding are added.
            height = ((count + columns - 1) / columns) * (item.getMeasuredHeight() + gridView.getVerticalSpacing())
                    + gridView.getPaddingTop() + gridView.getPaddingBottom();
        }
        // With no items the height is 0, collapsing the grid.
        gridView.getLayoutParams().height = height;
        gridView.requestLayout();
    }

    // ----------------------------------------------------------------- 超市

    private void initMarket() {
        marketListView = (ListView) findViewById(R.id.main_market_listview);
        // Same guard as the home list, using the market's own flags.
        marketListView.setOnScrollListener(new LoadMoreListener(() -> {
            if (hasMoreMarket && !isLoadingMarket) loadMarket(false);
        }));
    }

    private void loadMarket(final boolean refresh) {
        SupermarketInfo info = CommunityManager.getInstance(this).getSupermarketInfo();
        // A supermarket exists only when the info has a non-empty id; otherwise the empty layout
        // replaces the list and nothing loads.
        boolean hasMarket = !TextUtils.isEmpty(info.getId());
        marketEmptyLayout.setVisibility(hasMarket ? View.GONE : View.VISIBLE);
        marketListView.setVisibility(hasMarket ? View.VISIBLE : View.GONE);
        if (!hasMarket) return;
        tvMarketTitle.setText(info.getTitle());
        // A refresh, or the first load, builds a fresh Service1 and a new adapter, which empties
        // the price list so the offset below becomes 0.
        if (refresh || marketService == null) {
            marketService = new Service1();
            CommunityManager.getInstance(this).initToService1(marketService);
            marketListView.setAdapter(marketAdapter = new SupermarketHotAdapter(this, marketService));
        }
        isLoadingMarket = true;
        // The offset is the number of prices already held, so paging continues after them.
        ServiceManager.getInstance(this).loadHomeSupermarketHot(marketService.getPrices().size(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                ArrayList<Price> list = parseList(json, Price.class);
                marketService.getPrices().addAll(list);
                // Newly added prices get the cart's buy counts before the list is redrawn.
                CartManager.getInstance(MainActivity.this).syncPricesBuyCount(marketService);
                // A full page of 20 means more may follow; fewer marks the end of the list.
                hasMoreMarket = list.size() >= 20;
                isLoadingMarket = false;
                marketAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String msg) {
                isLoadingMarket = false;
                MyToast.showToast(MainActivity.this, msg);
            }
        });
    }
}
