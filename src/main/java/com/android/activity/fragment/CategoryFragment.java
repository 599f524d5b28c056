/*
 * Shows a two-pane category screen inside MainActivity: a left list of top-level categories and a
 * right list where each row holds a grid of sub-tags. loadCategoryTab fetches the categories for
 * the current community into categoryTagsList, falling back to the JSON cached in DB when the
 * request fails. refreshContent then binds that one list to both adapters, so the lists are
 * changed in place and never replaced. Scrolling the right list moves and highlights the matching
 * left row, and tapping a left row scrolls the right list; isClickLeft stops the two from fighting
 * for about a second after a tap. Tapping a grid cell or a row's rankings button opens a details
 * screen through openCategoryDetailsActivity.
 */
package com.android.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.BaseFragment;
import com.android.activity.CategoryDetailsActivity;
import com.android.activity.MainActivity;
import com.android.activity.MsgListActivity;
import com.android.activity.SearchActivity;
import com.android.activity.SpeechSearchActivity;
import com.android.activity.SupermarketGoodsActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.application.DaowayApplication;
import com.android.bean.CategoryTags;
import com.android.bean.Community;
import com.android.bean.SupermarketInfo;
import com.android.control.category.CategoryManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hyphenate.util.NetUtils;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类页面
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener {

    public static final int PAGE_COUNT = 20;
    private Context mContext;
    private MyFlexibleListView mRightListView;
    private MyFlexibleListView mLeftListView;
    private View noServiceData_bg;
    private TextView tvMsgNum;
    private MyProgressBarDialog mProgressDialog;
    private CategoryTagsAdapter mServiceAdapter;
    private LeftListAdapter leftListAdapter;
    /**
     * Set true by a left-row tap and reset to false by a Handler post one second later; while
     * true, the right list's scroll callback does not move or reselect the left list.
     */
    private boolean isClickLeft;

    /**
     * The one data list that both adapters read; loads clear it and refill it rather than assign a
     * new list, so adapters already bound keep seeing current data.
     */
    private ArrayList<CategoryTags> categoryTagsList;
    private View noNetworkView;
    private TextView connErrorText;
    /**
     * Side in pixels of each grid icon, worked out once in onCreate and applied to every icon in
     * MyGridViewAdapter.
     */
    private int imageWH;
    private DisplayImageOptions options;
    private View rootView;
    /**
     * Community id of the last successful load; loadCategoryTab compares it with the current
     * community to decide whether a new request is needed.
     */
    private String mCommunityId;
    /**
     * Left-row height in pixels from 50dp, used as the snapping threshold in
     * MyLeftListViewScrollListener.
     */
    private int itemHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is MainActivity; onResume and onHiddenChanged rely on
        // the same thing through mContext.
        if (getActivity() != null) ((MainActivity) getActivity()).setStatusbar(true);
        mContext = getActivity();
        int margin = DisplayUtil.dip2px(mContext, 65f);
        int mScreenWidth = Util.getScreenWidth(mContext);
        // Integer division runs first: a 1080 px wide screen gives 1080 / 15 = 72, then 72 * 11 =
        // 792.
        mScreenWidth = mScreenWidth / 15 * 11;
        // Continuing the example, if margin comes back as 195 px, imageWH = (792 - 195) / 3 = 199
        // px, so three icons share the width left after the margin.
        imageWH = (mScreenWidth - margin) / 3;
        itemHeight = DisplayUtil.dip2px(mContext, 50f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so init and setView run only once per
        // fragment instance and the adapters and loaded data survive.
        if (rootView == null) {
            rootView = View.inflate(mContext, R.layout.fragment_category, null);
            init();
        }
        // A View can have only one parent, so the cached root is detached from the container it
        // was last added to before the fragment hands it back.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void init() {
        mProgressDialog = new MyProgressBarDialog(getActivity());
        categoryTagsList = new ArrayList<>();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_pic_default)
                .showImageForEmptyUri(R.mipmap.img_pic_default)
                .showImageOnFail(R.mipmap.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        setView(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the early return in loadCategoryTab makes it a no-op when data
        // exists and the community has not changed.
        loadCategoryTab();
        DaowayApplication.setOrderClickAction("class");
    }

    @Override
    public void onResume() {
        super.onResume();
        DaowayApplication.setOrderClickAction("class");
        UserManager.getInstance(mContext).uploadPostEvent(currentPageName());

        int unreadMsgCount = 0;
        if (UserManager.getInstance(mContext).getUser() != null) {
            // The badge count comes from MainActivity and is read only for a logged-in user;
            // otherwise the badge is hidden by passing 0.
            unreadMsgCount = ((MainActivity) mContext).getUnreadMsgCount();
        }
        showUnreadMsg(unreadMsgCount);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again after being hidden: status bar mode, page event and unread badge are
        // refreshed the same way as in onResume.
        if (!hidden) {
            if (getActivity() != null) ((MainActivity) getActivity()).setStatusbar(true);
            DaowayApplication.setOrderClickAction("class");
            UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());

            int unreadMsgCount = 0;
            if (UserManager.getInstance(getActivity()).getUser() != null) {
                unreadMsgCount = ((MainActivity) mContext).getUnreadMsgCount();
            }
            showUnreadMsg(unreadMsgCount);
        }
    }

    /**
     * 加载分类tab
     */
    private void loadCategoryTab() {
        SupermarketInfo supermarketInfo = CommunityManager.getInstance(getActivity()).
                getSupermarketInfo();
        // The request is keyed by community; with no community there is nothing to load and the
        // method returns before showing the progress dialog.
        final Community community = supermarketInfo.getCommunity();
        // && binds tighter than ||, so the check below returns when community is null, or when the
        // list already has data and was loaded for this same community id.
        boolean ret = (null != categoryTagsList) && (categoryTagsList.size() > 0);//是否有数据

        //1，tab为空请求网络，2，小区变了就请求网络
        if (community == null || ret && TextUtils.equals(mCommunityId, community.getId())) {
            return;
        }
        // Recorded only after a successful request, so a failed request is retried on the next
        // load.
        String temp = "";
        try {
            // The city is URL-encoded for the query string; if encoding throws, temp stays empty
            // and the request goes out with an empty manualCity.
            temp = URLEncoder.encode(community.getCity(), "UTF-8");
        } catch (Exception e) {
        }

        mProgressDialog.show();
        // The hasChaoshi query flag is true only when the supermarket info carries a non-empty id.
        boolean hasChaoshi = !TextUtils.isEmpty(supermarketInfo.getId());
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/withtags?manualCity="
                + temp + "&communityId=" + community.getId() + "&hasChaoshi=" + hasChaoshi;
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadCategoryTab";
        // The task id includes the encoded city, so requests for different cities get different
        // ids in DownloadCenter.
        task.mId = "loadCategoryTab" + temp;
        DownloadCenter.getInstance(getActivity()).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Each element of the data array is turned into a CategoryTags by Gson; a missing
                // or empty array leaves categoryTags1 empty, and refreshContent then shows the
                // no-data background.
                JSONArray dataArray = response.optJSONArray("data");
                ArrayList<CategoryTags> categoryTags1 = new ArrayList<>();
                if (dataArray != null && dataArray.length() > 0) {
                    Gson g = new Gson();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.optJSONObject(i);
                        CategoryTags categoryTag = g.fromJson(jsonObject.toString(), CategoryTags.class);
                        categoryTags1.add(categoryTag);
                    }
                    // Only a non-empty raw array is cached, so an empty response never overwrites
                    // categories stored by an earlier success.
                    DB.saveCategoryTags(mContext, dataArray.toString());
                }
                mCommunityId = new String(community.getId());
                // The parsed list is also handed to CategoryManager, so other screens can read the
                // same categories.
                CategoryManager.getInstance(getActivity()).setCategoryTagList(categoryTags1);
                if (categoryTagsList == null) {
                    categoryTagsList = new ArrayList<>();
                } else {
                    categoryTagsList.clear();
                }
                // Refilled in place so both adapters, which read categoryTagsList directly, see
                // the new rows after refreshContent notifies them.
                categoryTagsList.addAll(categoryTags1);
                refreshContent();
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                if (noNetworkView != null) {
                    noNetworkView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(String exceptionMessage) {
                // On failure, any cached array from an earlier success is parsed into the list so
                // the screen still has content.
                String categoryTagsFromDb = DB.getCategoryTags(mContext);
                if (categoryTagsFromDb != null) {
                    if (categoryTagsList == null) {
                        categoryTagsList = new ArrayList<>();
                    } else {
                        categoryTagsList.clear();
                    }
                    // A parse error part-way leaves the tags read so far in the list, and
                    // refreshContent still runs with them.
                    try {
                        JSONArray dataArray = new JSONArray(categoryTagsFromDb);
                        Gson g = new Gson();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject1 = dataArray.optJSONObject(i);
                            CategoryTags categoryTag = g.fromJson(jsonObject1.toString(), CategoryTags.class);
                            categoryTagsList.add(categoryTag);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    refreshContent();
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.GONE);
                    }
                } else if (NetUtils.hasNetwork(getActivity())) {
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.GONE);
                    }
                } else {
                    connErrorText.setText(exceptionMessage);
                    noNetworkView.setVisibility(View.VISIBLE);
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The failure message is toasted whatever branch above was taken.
                MyToast.showToast(getActivity(), exceptionMessage);
            }
        });
    }

    private void setView(View view) {
        view.findViewById(R.id.category_title_search).setOnClickListener(this);

        view.findViewById(R.id.category_title_search_ifly).setOnClickListener(this);//语音搜索入口
        view.findViewById(R.id.category_title_btn_msg).setOnClickListener(this);
        // The status-bar placeholder is sized only on KitKat and later, and only when dark status
        // text is in use or on Marshmallow and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View bg = view.findViewById(R.id.category_mystatusbar_bg);
            if (DaowayApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bg.setVisibility(View.VISIBLE);
                int h = DaowayApplication.getStatusHeight();
                // The height comes from the application's cached value, with Util as a fallback;
                // if both are 0 the placeholder keeps its layout height.
                if (h == 0) h = Util.getStatusBarHeight(getActivity());
                if (h != 0) {
                    ViewGroup.LayoutParams params = bg.getLayoutParams();
                    // The params object is changed in place; this runs from init, before the root
                    // view is attached and laid out.
                    params.height = h;
                }
            }
        }
        tvMsgNum = (TextView) view.findViewById(R.id.category_title_text_unread_msg);

        noServiceData_bg = view.findViewById(R.id.layout_category_service_nodata_bg);

        mLeftListView = (MyFlexibleListView) view
                .findViewById(R.id.category_tab_left_recyclerview);
        mLeftListView.setOnScrollListener(new MyLeftListViewScrollListener());
        mRightListView = (MyFlexibleListView) view.findViewById(R.id.category_refresh_listview);
        mRightListView.setOnScrollListener(new MyRightListViewScrollListener());

        noNetworkView = view.findViewById(R.id.category_layout_connection_error_bg);
        connErrorText = (TextView) view.findViewById(R.id.category_text_connection_error);
        view.findViewById(R.id.category_btn_refresh).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before the click is logged or handled.
        if (Util.isFastDoubleClick()) return;
        saveClickAction(this.getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.category_btn_refresh:
                // The dialog is shown at once and the reload runs one second later through a
                // Handler on the main thread; if the reload then returns early, the dialog stays
                // up.
                mProgressDialog.show();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadCategoryTab();
                    }
                }, 1000);
                break;
            case R.id.category_title_search://搜索
                mContext.startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.category_title_search_ifly://语音搜索
                Intent iflySearchservice = new Intent(getActivity(), SpeechSearchActivity.class);
                iflySearchservice.putExtra("fromActivity", "SearchActivity");
                startActivity(iflySearchservice);
                break;
            case R.id.category_title_btn_msg://消息
                // An anonymous user is sent to the login screen instead of the message list.
                if (!checkIsLogin()) return;
                mContext.startActivity(new Intent(getActivity(), MsgListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 刷新ui数据列表
     */
    private void refreshContent() {
        try {
            // Returns before the views exist; the whole body is guarded so a failure while binding
            // is printed instead of crashing.
            if (mRightListView == null) return;
            mProgressDialog.cancel();
            // Adapters are created the first time there is data and only notified after that, so
            // each ListView keeps the same adapter instance.
            if (categoryTagsList.size() > 0) {
                noServiceData_bg.setVisibility(View.GONE);
                if (mServiceAdapter != null) {
                    mServiceAdapter.notifyDataSetChanged();
                } else {
                    mServiceAdapter = new CategoryTagsAdapter();
                    mRightListView.setAdapter(mServiceAdapter);
                }
                if (leftListAdapter != null) {
                    leftListAdapter.notifyDataSetChanged();
                } else {
                    leftListAdapter = new LeftListAdapter();
                    mLeftListView.setAdapter(leftListAdapter);
                }
            } else {
                noServiceData_bg.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCategoryDetailsActivity(String id, String subName, String serviceCategoryname) {
        // An empty id opens nothing.
        if (TextUtils.isEmpty(id)) return;
        DaowayApplication.setOrderClickAction("class");
        // The id "chaoshi" goes to the supermarket screen, where subName is sent as catId; every
        // other id goes to the category details screen with the id, sub-name and category name.
        if (TextUtils.equals(id, "chaoshi")) {
            Intent intent = new Intent(getActivity(), SupermarketGoodsActivity.class);//进超市二级页面
            intent.putExtra("catId", subName);//uniqueid
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);//上门服务详情
            intent.putExtra("category_id", id);
            intent.putExtra("sub_name", subName);
            intent.putExtra("category_name", serviceCategoryname);
            startActivity(intent);
        }

    }

    /**
     * 未登录时跳转至登录界面
     *
     * @return 是否已登录
     */
    private boolean checkIsLogin() {
        // Returns false and starts the login screen when there is no user; callers stop when it
        // returns false.
        if (UserManager.getInstance(getActivity()).getUser() == null) {
            mContext.startActivity(new Intent(getActivity(), ThirdpartyLoginActivity.class));
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 102 triggers a reload only on RESULT_OK; the reload still returns early
            // if data exists for the same community.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    loadCategoryTab();
                }
                break;
        }
    }

    @Override
    public String currentPageName() {
        return CategoryFragment.class.getSimpleName();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Snaps the left list so that a row ends up aligned with the top after the user lets go of a
     * drag.
     */
    private class MyLeftListViewScrollListener implements AbsListView.OnScrollListener {

        /**
         * Set when a touch drag starts, so the snap runs only after a user drag and not after
         * programmatic scrolls such as the ones the right list triggers.
         */
        private boolean isTouch;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                isTouch = true;
            } else if (scrollState == SCROLL_STATE_IDLE) {
                if (!isTouch) return;
                // This reads how far the first visible row is scrolled past the top, and snaps to
                // the nearest row.
                View firstChild = view.getChildAt(0);
                float offset = firstChild == null ? 0 : -firstChild.getTop();
                int roundCount = view.getFirstVisiblePosition();
                // Example with itemHeight 150 px: a first row scrolled 90 px past the top gives 90
                // > 75, so the list snaps to the next row; at 30 px it snaps back to the first
                // visible row.
                if (offset > itemHeight / 2) {
                    roundCount++;
                }
                mLeftListView.smoothScrollToPositionFromTop(roundCount, 0, 500);
                isTouch = false;
            }
        }
    }

    /**
     * Keeps the left list following the right list: the left row for the right list's first
     * visible row is scrolled to the top and marked as selected.
     */
    private class MyRightListViewScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            try {
                // Skipped during the one-second window after a left tap, so the right list's own
                // scroll animation does not override the row the user tapped.
                if (!isClickLeft && firstVisibleItem >= 0
                        && firstVisibleItem <= categoryTagsList.size()) {
                    mLeftListView.smoothScrollToPositionFromTop(firstVisibleItem, 0, 50);

                    // Exactly one tag is left selected; the left adapter shows the line and
                    // triangle only for that tag.
                    for (CategoryTags tags : categoryTagsList) {
                        tags.setLeftSelected(false);
                    }
                    categoryTagsList.get(firstVisibleItem).setLeftSelected(true);
                    leftListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any exception from the lookup or the adapter call is printed and the scroll
                // event is ignored.
                e.printStackTrace();
            }
        }
    }

    public void showUnreadMsg(int msgNum) {
        if (tvMsgNum != null) {
            // Zero or a negative count hides the badge; the text is set either way.
            tvMsgNum.setVisibility(msgNum > 0 ? View.VISIBLE : View.GONE);
            tvMsgNum.setText(String.valueOf(msgNum));
        }
    }


    /**
     * 上门服务列表
     */
    private class CategoryTagsAdapter extends BaseAdapter {
        /**
         * Right-hand adapter: one row per category, each with a title, a rankings button and a
         * grid of sub-tags.
         */
        @Override
        public int getCount() {
            return categoryTagsList == null ? 0 : categoryTagsList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryTagsList == null ? null : categoryTagsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The rankings click listener is attached once per inflated row and reads the row's
            // position from the button tag, which is set again on each bind because rows are
            // recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_category_tags, null);
                holder.nameLayout = convertView.findViewById(R.id.item_category_tags_name_layout);
                holder.bottomLine = convertView.findViewById(R.id.item_category_tags_bottom_line);
                holder.viewShade = convertView.findViewById(R.id.item_category_tags_shade);
                holder.ivHot = convertView.findViewById(R.id.item_category_tags_iv_hot);
                holder.tvName = (TextView) convertView.findViewById(R.id.item_category_tags_name);
                holder.btnRankings = (LinearLayout) convertView.findViewById(R.id.item_category_tags_btn_rankings);
                holder.gridView = (GridView) convertView.findViewById(R.id.item_category_tags_gridview);
                holder.tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.btnRankings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveClickAction(this.getClass().getSimpleName(), v.getId());
                        // Position comes from the tag set in the bind step below, not from the
                        // position captured when the row was first inflated.
                        int position = (int) v.getTag();
                        CategoryTags tags = categoryTagsList.get(position);
                        openCategoryDetailsActivity(tags.getId(), null, tags.getName());
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The bottom divider is hidden only on the last row; the else branch resets it for
            // recycled rows.
            if (position == categoryTagsList.size() - 1) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }

            //初始化显示
            final CategoryTags tags = categoryTagsList.get(position);
            holder.tvName.setText(tags.getName());
            // Id "300" gets its own style, and because rows are recycled, the else branch has to
            // reset every property this branch changes.
            if (TextUtils.equals(tags.getId(), "300")) {//顶部第一条显示hot图和推荐图，下面隐藏,热门搜索设置新样式
                holder.nameLayout.setVisibility(View.GONE);
                holder.btnRankings.setVisibility(View.GONE);
                holder.ivHot.setVisibility(View.VISIBLE);
                holder.viewShade.setBackgroundResource(R.drawable.category_top_hot_shade_shape);
                holder.gridView.setHorizontalSpacing(0);
                holder.gridView.setPadding(0, DisplayUtil.dip2px(getActivity(), 20), 0, 0);

            } else {
                holder.nameLayout.setVisibility(View.VISIBLE);
                holder.viewShade.setBackgroundResource(R.color.translucent);
                holder.ivHot.setVisibility(View.GONE);
                holder.gridView.setHorizontalSpacing(DisplayUtil.dip2px(getActivity(), 5));
                holder.gridView.setPadding(0, 0, 0, 0);
                if (TextUtils.equals(tags.getId(), "chaoshi")) {//超市不显示全部按钮
                    holder.btnRankings.setVisibility(View.GONE);
                } else {
                    holder.btnRankings.setVisibility(View.VISIBLE);
                    // The rankings button only appears and gets a position tag for rows that are
                    // neither "300" nor "chaoshi".
                    holder.btnRankings.setTag(position);
                }
            }

            //宫格相关功能
            MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(tags.getTags(),
                    tags.getId(), tags.getName());
            holder.gridView.setAdapter(gridViewAdapter);
            setGridViewHeightBasedOnChildren(holder.gridView);

            return convertView;
        }

        /**
         * 按每行3个计算并设置gridView的高度
         *
         * @param gridView
         */
        public void setGridViewHeightBasedOnChildren(GridView gridView) {
            ListAdapter listAdapter = gridView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int line;
            // Rows are the item count divided by 3, rounded up: 7 items give 7 / 3 = 2 plus 1 for
            // the remainder, so 3 lines; 6 items give exactly 2.
            if (listAdapter.getCount() % 3 > 0) {
                line = listAdapter.getCount() / 3 + 1;
            } else {
                line = listAdapter.getCount() / 3;
            }
            int totalHeight = 0;
            // Measures the first line items as samples of row height, fetching fresh views from
            // the adapter with a null convertView; for 0 items line is 0 and nothing is measured.
            for (int i = 0; i < line; i++) {
                View listItem = listAdapter.getView(i, null, gridView);
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            // Adds spacing between lines and the grid's vertical padding, which is 20dp on top for
            // the "300" row.
            totalHeight += gridView.getVerticalSpacing() * (line - 1)
                    + gridView.getPaddingTop() + gridView.getPaddingBottom();
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = totalHeight;
            gridView.setLayoutParams(params);
        }

        /**
         * Grid adapter for one category's sub-tags; it keeps the parent category id and name for
         * the click handler.
         */
        private class MyGridViewAdapter extends BaseAdapter {
            private List<CategoryTags.TagsEntity> lists;
            private String categoryId;
            private String categoryName;

            private int count;

            private MyGridViewAdapter(List<CategoryTags.TagsEntity> lists,
                                      String categoryId, String categoryName) {
                count = 0;
                // The "300" category shows exactly three cells or none: 5 tags give 3 cells, 2
                // tags give 0; other categories show all their tags, and a null list gives 0.
                if (TextUtils.equals(categoryId, "300")) {
                    count = lists == null || lists.size() < 3 ? 0 : 3;
                } else {
                    count = lists == null ? 0 : lists.size();
                }

                this.lists = lists;
                this.categoryId = categoryId;
                this.categoryName = categoryName;
            }

            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                return lists == null ? null : lists.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new cell view is inflated on every call instead of reusing convertView, and
                // the position is kept in the view tag for the click listener.
                View view = View.inflate(mContext, R.layout.item_category_tags_btn, null);
                TextView tvName = (TextView) view.findViewById(R.id.item_category_tags_tv_name);
                ImageView ivIcon = (ImageView) view.findViewById(R.id.item_category_tags_iv_icon);

                CategoryTags.TagsEntity tagsEntity = lists.get(position);
                tvName.setText(tagsEntity.getName());

                view.setTag(position);
                // Every icon is forced to the square imageWH size worked out in onCreate.
                ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
                params.height = imageWH;
                params.width = imageWH;
                ivIcon.setLayoutParams(params);
                // In the "300" grid the outer cells get wider outer padding: if top is 60 px, cell
                // 0 is padded 30 left and 15 right, cell 1 is padded 15 on both sides, and cell 2
                // is padded 15 left and 30 right.
                if (TextUtils.equals(categoryId, "300")) {
                    tvName.setHeight(DisplayUtil.dip2px(getActivity(), 30));
                    int top = DisplayUtil.dip2px(getActivity(), 20);
                    if (position == 0) {
                        view.setPadding(top / 2, top, top / 4, 0);
                    } else if (position == 1) {
                        view.setPadding(top / 4, top, top / 4, 0);
                    } else {
                        view.setPadding(top / 4, top, top / 2, 0);
                    }
                }
                ImageLoader.getInstance().displayImage(tagsEntity.getTagColorfulImgUrl(),
                        ivIcon, options);
                // Tags with no service are shown with a second text color and a translucent white
                // filter over the icon.
                if (tagsEntity.isHasService()) {
                    tvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    ivIcon.clearColorFilter();
                } else {
                    tvName.setTextColor(ContextCompat.getColor(mContext, R.color.text_8));
                    ivIcon.setColorFilter(Color.parseColor("#99FFFFFF"));
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveClickAction(this.getClass().getSimpleName(), v.getId());
                        int position = (int) v.getTag();
                        CategoryTags.TagsEntity tags = lists.get(position);
                        // category接口下的子标分类自子分类，subName下面用来做搜索
                        String subName = tags.getName();
                        // For the "chaoshi" category the tag id is sent as subName, and the
                        // supermarket screen receives it as catId; other categories send the tag
                        // name.
                        if (TextUtils.equals(categoryId, "chaoshi")) {
                            subName = tags.getId();
                        }
                        openCategoryDetailsActivity(tags.getCatId(), subName, categoryName);//跳转到list页面
                    }
                });

                return view;
            }

        }


        private class ViewHolder {
            View nameLayout;
            View viewShade;
            View bottomLine;
            View ivHot;
            TextView tvName;
            LinearLayout btnRankings;
            GridView gridView;
        }
    }

    /**
     * Left-hand adapter over the same categoryTagsList, showing a name plus a line and triangle
     * marker on the selected row.
     */
    private class LeftListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categoryTagsList == null ? 0 : categoryTagsList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryTagsList == null ? null : categoryTagsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout
                        .layout_item_category_tags_left, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            mBindViewHolder(holder, position);
            return convertView;
        }

        private void mBindViewHolder(ViewHolder holder, int position) {
            // Re-tags the clickable layout with the current position on every bind, since the
            // listener in ViewHolder is attached once per inflated view.
            CategoryTags tag = categoryTagsList.get(position);
            holder.mLayout.setTag(position);

            holder.mTvName.setText(tag.getName());

            if (tag.isLeftSelected()) {
                holder.mViewLine.setVisibility(View.VISIBLE);
                holder.mIvTriangle.setVisibility(View.VISIBLE);
            } else {
                holder.mViewLine.setVisibility(View.GONE);
                holder.mIvTriangle.setVisibility(View.GONE);
            }
        }

        private void setViewLineColor(View view, int id) {
            switch (id) {

                case 20://服饰箱包 推荐为FC6143
                    view.setBackgroundColor(Color.parseColor("#FC6143"));
                    break;
                case 21:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));
                    break;
                case 22:
                    view.setBackgroundColor(Color.parseColor("#FD813C"));
                    break;
                case 23:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));
                    break;
                case 25:
                    view.setBackgroundColor(Color.parseColor("#1FC66D"));
                    break;
                case 26:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));
                    break;
                case 34:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));//母婴儿童
                    break;
                case 35:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));//教育课程
                    break;
                case 36:
                    view.setBackgroundColor(Color.parseColor("#38A7FB"));//我要带货
                    break;
                case 60:
                    view.setBackgroundColor(Color.parseColor("#1FC66D"));
                    break;
                case 110:
                    view.setBackgroundColor(Color.parseColor("#FC3B7B"));//旅行住宿
                    break;
                case 200:
                    view.setBackgroundColor(Color.parseColor("#FC6143"));
                    break;
                case 300://热门搜索
                    view.setBackgroundColor(Color.parseColor("#FC6143"));
                    break;
                default:
                    view.setBackgroundColor(Color.parseColor("#FC6143"));
                    break;

            }
        }

        /**
         * 缓存左侧条目的视图组件
         */
        private class ViewHolder {
            /**
             * Built once per inflated left row; the constructor stores itself as the view tag and
             * attaches the row's click listener.
             */
            private TextView mTvName;
            private View mViewLine;
            private ImageView mIvTriangle;
            private FrameLayout mLayout;
            private ViewHolder(View convertView) {
                this.mTvName = (TextView) convertView.findViewById
                        (R.id.item_category_tags_left_tv_name);
                this.mViewLine = convertView.findViewById
                        (R.id.item_category_tags_left_line);

                this.mIvTriangle = (ImageView) convertView.findViewById(R.id
                        .item_category_tags_left_triangle);

                this.mLayout = (FrameLayout) convertView
                        .findViewById(R.id.item_category_tags_left_layout);
                this.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveClickAction(this.getClass().getSimpleName(), v.getId());
                        // Tapping selects only this row, scrolls the right list to index position
                        // + 1, and opens a one-second window in which right-list scroll sync is
                        // suppressed.
                        isClickLeft = true;
                        int position = (int) v.getTag();
                        for (CategoryTags tags : categoryTagsList) {
                            tags.setLeftSelected(false);
                        }
                        categoryTagsList.get(position).setLeftSelected(true);

                        try {
                            // Scroll errors are printed and ignored so the selection refresh below
                            // still runs.
                            mRightListView.smoothScrollToPositionFromTop(position + 1, 0, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        leftListAdapter.notifyDataSetChanged();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isClickLeft = false;
                            }
                        }, 1000);
                    }
                });
                convertView.setTag(this);
            }

        }
    }

    /**
     * Called from outside the fragment with a category id; after one second it scrolls the left
     * list to the first category with that id, giving a fresh load a chance to fill the list.
     */
    public void openServiceCategory(final String id) {
        if (TextUtils.isEmpty(id)) return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing happens if the list is still empty when the delayed task runs, or if no
                // category matches; the selection marker is not changed.
                if (categoryTagsList == null || categoryTagsList.size() <= 0)
                    return;

                for (int i = 0; i < categoryTagsList.size(); i++) {
                    if (TextUtils.equals(categoryTagsList.get(i).getId(), id)) {
                        mLeftListView.smoothScrollToPositionFromTop(i, 0, 500);
                        break;
                    }
                }
            }
        }, 1000);
    }

}
