/*
 * Shows a paged list of service prices for one category and tag, with a four-tab filter bar above
 * it. Tabs 1 to 3 share one selectable tag grid: tab 1 lists service providers fetched from the
 * server, and tabs 2 and 3 list secondary tag groups read from CategoryManager. Tab 4 opens a sort
 * panel. Confirming a choice writes the paramsServiceIds, paramsSecondaryTags1,
 * paramsSecondaryTags2 and paramsSortBy fields, which reloadContent turns into a query for
 * ServiceManager; refreshContent then rebinds HomeServiceAdapter. clickTabIndex records the tab
 * that last opened the grid, and the grid, item-click, confirm and reset handlers all read it.
 */
package com.android.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.activity.BaseFragment;
import com.android.activity.CategoryDetailsActivity;
import com.android.activity.MainActivity;
import com.android.adapter.HomeServiceAdapter;
import com.android.adapter.MyCategoryNameAdapter;
import com.android.bean.CateSubTag;
import com.android.bean.Category;
import com.android.bean.Price;
import com.android.bean.TextTag;
import com.android.bean.User;
import com.android.control.category.CategoryManager;
import com.android.control.service.ServiceManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.pullableview.PullableScrollView;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**************************************************
 * 二级首页 其它类目
 **************************************************/
@SuppressWarnings("ConstantConditions")
public class ServiceGridViewFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * SEARCH is the mode passed to loadServicesForSearchCategory when tab 1's provider list is
     * fetched.
     */
    public static final int SEARCH = 0;
    public static final int SEARCH_NEAR = 1;
    public static final int CATEGORY_SERVICE = 2;
    public static final int CATEGORY_SHOP = 3;
    public static final int PAGE_COUNT = 20;
    /**
     * Upper limit on how many hot tags refreshContent collects into mHotTaglist.
     */
    public static final int SECONDARY_TAG_MAX_COUNT = 8;
    /**
     * Two uses: a tag row is inserted, and discounted from counts and offsets, only when
     * mHotTaglist holds at least this many tags; it also caps how many CateSubTag groups feed the
     * hot tags outside "全部" (the loop stops at i == 2).
     */
    public static final int SECONDARY_TAG_MIN_COUNT = 2;
    /**
     * Total item count from the last successful response's data.totalNum. It is compared with the
     * rows shown to decide whether more pages exist, and a value of 40 or more enables the hot-tag
     * row on a refresh.
     */
    private int totalNum;
    /**
     * Inflated once and returned again by later onCreateView calls; onDestroyView detaches it so
     * it can be attached to a new container.
     */
    private View rootView;
    private Context mContext;
    private ServiceManager mServiceInstance;
    private MyProgressBarDialog mProgressDialog;
    private RefreshListView mListView;
    private HomeServiceAdapter mPriceAdapter;

    /**
     * btnTagTemp holds the last tab label passed to clickTagContentLayout, so a second tap on the
     * same tab can close the open grid.
     */
    private View btnTagTemp, btnTag2, btnTag3, btnTag4;
    /**
     * Indicators under each tab; clickTagContentLayout hides all four before showing the one for
     * the tab whose panel is opening.
     */
    private View ivArrow1, ivArrow2, ivArrow3, ivArrow4;
    private TextView tvTag1, tvTag2, tvTag3, tvTag4;
    private LinearLayout tagLayout;
    /**
     * tagContentLayout1 holds the tag grid shared by tabs 1 to 3 plus its reset and confirm
     * buttons; tagContentLayout2 holds the five sort options of tab 4.
     */
    private LinearLayout tagContentLayout1, tagContentLayout2;
    private GridView tagContentGridView;
    private TextView tagContentTv1, tagContentTv2, tagContentTv3, tagContentTv4, tagContentTv5;

    /**
     * A tagId of "全部" switches tab layout, tag sources and the request parameter name to separate
     * paths throughout the class.
     */
    private String tagId, mCategoryId, mCategoryName;
    /**
     * Committed filter state sent with each request. paramsServiceIds holds comma-joined provider
     * ids; the two secondary tag fields hold comma-joined tag texts; empty or null means no
     * filter. paramsSortBy holds the sort_by value.
     */
    private String paramsServiceIds, paramsSecondaryTags1, paramsSecondaryTags2, paramsSortBy;

    /**
     * 0 until a tab is first tapped, then 1 to 4; onClick assigns it after clickTagContentLayout
     * has used the previous value.
     */
    private short clickTabIndex;
    /**
     * Rows shown in the list, in server order; refreshContent may insert an empty Price at index
     * 10 to hold the hot-tag row.
     */
    private ArrayList<Price> priceList;
    /**
     * Kept so a listener set before the view exists is attached when onCreateView builds the list.
     */
    private PullableScrollView.OnScrollSlideListener mOnScrollSlideListener;

    /**
     * Each stays null until its tab is first opened. The selected flags on the TextTags are the
     * pending grid choice, committed only by setSelectedStr.
     */
    private ArrayList<TextTag> subTagList1, subTagList2, subTagList3;
    private CategoryManager categoryInstance;

    /**
     * A single adapter serves all three tag lists; refreshCategoryNameAdapter swaps its list and
     * icon mode when the tab changes.
     */
    private MyCategoryNameAdapter mCategoryNameAdapter;
    /**
     * Hot tags offered in the list row; rebuilt on qualifying refreshes and cleared on other
     * refreshes.
     */
    private ArrayList<TextTag> mHotTaglist;

    private View noServiceData_bg;

    private TextView tvNoService;
    /**
     * Doubles as a "reset all" button when a filtered search returns nothing, in which case
     * refreshContent relabels it.
     */
    private Button btnMyShop;

    /**
     * A fragment built through this constructor keeps mCategoryId, mCategoryName and tagId null
     * until setCategoryId sets the two ids; mCategoryName has no setter.
     */
    public ServiceGridViewFragment() {
    }

    /**
     * Stores the category and tag for the first load; nothing is fetched until onResume.
     */
    @SuppressLint("ValidFragment")
    public ServiceGridViewFragment(String categoryId, String categoryName, String tagId) {
        this.mCategoryId = categoryId;
        this.mCategoryName = categoryName;
        this.tagId = tagId;
    }

    /**
     * Creates the shared managers and progress dialog before onCreateView and sets the default
     * sort that the first request sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        priceList = new ArrayList<>();

        mServiceInstance = ServiceManager.getInstance(mContext);
        mProgressDialog = new MyProgressBarDialog(mContext);
        // Lets the user dismiss the loading dialog with back while a request is running.
        mProgressDialog.setCancelable(true);

        categoryInstance = CategoryManager.getInstance(mContext);
        paramsSortBy = "recommend";
    }

    /**
     * Builds and wires the view only on the first call and reuses rootView afterwards; the my-shop
     * button visibility is recomputed on every call.
     */
    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = View.inflate(mContext, R.layout.view_service_refresh_gridview, null);
            mListView = (RefreshListView) rootView.findViewById(R.id.refresh_gridview);
            noServiceData_bg = rootView.findViewById(R.id.layout_service_nodata_bg);
            mListView.initFooterView();
            mListView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_text));
            mListView.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh_text));
            mListView.setRefreshingText(getResources().getString(R.string.refreshing_text));
            mListView.setOnRefreshListener(new MyRefreshListene());
            // This may still be null here; setListViewSlideListener attaches the listener later in
            // that case.
            mListView.setOnScrollListener(mOnScrollSlideListener);

            // Pull-down refresh is disabled, so fresh pages come from onResume, the retry button,
            // filter changes and load-more.
            mListView.setAllowRefresh(false);
            mListView.setOverShowMoreView(true);

            // Retry button shown with the empty state; reloads the first page with the current
            // filters.
            rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);

            // 标签栏1-4
            btnTag2 = rootView.findViewById(R.id.category_details_tag_btn_2);
            btnTag3 = rootView.findViewById(R.id.category_details_tag_btn_3);
            btnTag4 = rootView.findViewById(R.id.category_details_tag_btn_4);
            tvTag1 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_1);
            tvTag2 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_2);
            tvTag3 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_3);
            tvTag4 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_4);

            ivArrow1 = rootView.findViewById(R.id.category_details_iv_arrow_1);
            ivArrow2 = rootView.findViewById(R.id.category_details_iv_arrow_2);
            ivArrow3 = rootView.findViewById(R.id.category_details_iv_arrow_3);
            ivArrow4 = rootView.findViewById(R.id.category_details_iv_arrow_4);

            // Tab 1's button needs only its listener, so it is not kept in a field.
            rootView.findViewById(R.id.category_details_tag_btn_1).setOnClickListener(this);
            btnTag2.setOnClickListener(this);
            btnTag3.setOnClickListener(this);
            btnTag4.setOnClickListener(this);

            tagLayout = (LinearLayout) rootView.findViewById(R.id.category_details_tag_layout);

            // 标签栏更多条件展示视图tag1、tag2
            tagContentLayout1 = (LinearLayout) rootView.findViewById(R.id.category_details_tag_content_layout1);
            tagContentLayout2 = (LinearLayout) rootView.findViewById(R.id.category_details_tag_content_layout2);
            // Tapping the area around a panel closes it; for layout1 onClick first restores the
            // tab label from the committed filter.
            tagContentLayout1.setOnClickListener(this);
            tagContentLayout2.setOnClickListener(this);

            // 标签栏1展开内容视图
            tagContentGridView = (GridView) rootView.findViewById(R.id.category_details_tag_gridview);
            // Item taps toggle a TextTag's selection in onItemClick.
            tagContentGridView.setOnItemClickListener(this);
            // A transparent selector leaves the adapter's selected state as the only highlight.
            tagContentGridView.setSelector(R.color.translucent);
            // While a finger is on the tag grid the host activity's touch handling is suspended,
            // and it is re-enabled on release. The listener returns false, so the grid still
            // scrolls and receives clicks. This applies only when the host is CategoryDetailsActivity.
            tagContentGridView.setOnTouchListener((v, event) -> {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (getActivity() instanceof CategoryDetailsActivity)
                            ((CategoryDetailsActivity) getActivity()).setAllowTouch(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        if (getActivity() instanceof CategoryDetailsActivity)
                            ((CategoryDetailsActivity) getActivity()).setAllowTouch(true);
                        break;

                    default:
                        break;
                }
                return false;
            });

            // Reset clears the open tab's choice and reloads; confirm commits it and reloads.
            rootView.findViewById(R.id.category_details_tag_btn_reset).setOnClickListener(this);
            rootView.findViewById(R.id.category_details_tag_btn_set).setOnClickListener(this);

            // 标签栏2展开内容视图
            tagContentTv1 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort1);
            tagContentTv2 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort2);
            tagContentTv3 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort3);
            tagContentTv4 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort4);
            tagContentTv5 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort5);

            // Each option's view tag holds the sort_by value that setSortStatus copies into
            // paramsSortBy.
            tagContentTv1.setOnClickListener(this);
            tagContentTv2.setOnClickListener(this);
            tagContentTv3.setOnClickListener(this);
            tagContentTv4.setOnClickListener(this);
            tagContentTv5.setOnClickListener(this);

            // Shows or hides tabs 2 and 3 and sets their titles for the current tagId before the
            // first display.
            setSecondaryTags(tagId);

            tvNoService = (TextView) rootView.findViewById(R.id.no_service_text2);
            btnMyShop = (Button) rootView.findViewById(R.id.btn_my_shop);
            btnMyShop.setOnClickListener(this);
        }

        User user = UserManager.getInstance(getActivity()).getUser();

        // Users who already have a service do not get the my-shop button.
        if (user != null && user.isHasService()) {
            btnMyShop.setVisibility(View.GONE);
        } else {
            btnMyShop.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each resume may fetch the first page and reopens any panel that was open.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Loads the first page only when no rows are held, so returning to the fragment keeps the
     * loaded pages. It then shows the tag bar and, if the last tab is marked selected, reopens its
     * panel: layout2 for the sort tab and layout1 for the others.
     */
    public void refreshData() {
        if (priceList == null || priceList.size() == 0) {
            reloadContent(true);
        }
        tagLayout.setVisibility(View.VISIBLE);
        if (btnTagTemp != null && btnTagTemp.isSelected()) {
            if (btnTagTemp == btnTag4) {
                tagContentLayout2.setVisibility(View.VISIBLE);
            } else {
                tagContentLayout1.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes the cached rootView from its parent, because a view can have only one parent and the
     * next onCreateView returns this same instance.
     */
    public void onDestroyView() {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Drops the category id when the fragment is destroyed; getCategoryId returns null after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCategoryId = null;
    }

    @Override
    public String currentPageName() {
        return ServiceGridViewFragment.class.getSimpleName();
    }

    public RefreshListView getmListView() {
        return mListView;
    }

    // 置顶
    public void scroll2Top() {
        // A synthetic ACTION_CANCEL first aborts any touch gesture or pull in progress, so the
        // jump to row 0 is not overridden by it.
        if (mListView != null) {
            mListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
            mListView.setSelection(0);
        }
    }

    // 监听上下滑动
    public void setListViewSlideListener(PullableScrollView.OnScrollSlideListener listener) {
        // Stores the listener for onCreateView and applies it at once if the list already exists.
        mOnScrollSlideListener = listener;
        if (mListView != null)
            mListView.setOnScrollListener(listener);
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    /**
     * Only updates the ids; no reload and no tab relayout happen here.
     */
    public void setCategoryId(String categoryId, String tagId) {
        this.mCategoryId = categoryId;
        this.tagId = tagId;
    }

    /**
     * Applies the new ids, then resetTagStatus clears the last-opened tab's choice and reloads
     * page one. Filters committed on other tabs stay in the query.
     */
    public void setCategoryIdAndRefreshData(String categoryId, String tagId) {
        setCategoryId(categoryId, tagId);
        resetTagStatus();
    }

    /**
     * Dispatches by view id. Tab taps toggle panels, grid reset and confirm commit or clear
     * selections, sort options apply immediately, and the my-shop button either opens the shop
     * flow or resets every filter.
     */
    @Override
    public void onClick(View v) {
        // 防止快速点击导致重复加载
        if (Util.isFastDoubleClick())
            return;

        // Records the click under this class's simple name and view id before it is handled.
        saveClickAction(this.getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            // clickTagContentLayout runs before clickTabIndex changes, so it restores the previous
            // tab's arrow. The provider list is fetched only on the first open; later opens
            // rebuild the grid from the cache and re-mark selections from paramsServiceIds, which
            // discards uncommitted toggles.
            case R.id.category_details_tag_btn_1:           // 标签栏项目1
                clickTagContentLayout(tvTag1, ivArrow1);
                clickTabIndex = 1;
                if (subTagList1 == null) {
                    loadServiceForCategoryName();
                } else {
                    refreshCategoryNameAdapter(clickTabIndex);
                }
                break;

            // Tab 2's list is built locally from CategoryManager data, or from the host activity's
            // category list under "全部".
            case R.id.category_details_tag_btn_2:            // 标签栏项目2
                clickTagContentLayout(tvTag2, ivArrow2);
                clickTabIndex = 2;
                if (subTagList2 == null)
                    loadCategorySubTag2();
                else
                    refreshCategoryNameAdapter(clickTabIndex);
                break;

            case R.id.category_details_tag_btn_3:            // 标签栏项目3
                clickTagContentLayout(tvTag3, ivArrow3);
                clickTabIndex = 3;
                if (subTagList3 == null)
                    loadCategorySubTag3();
                else
                    refreshCategoryNameAdapter(clickTabIndex);
                break;

            // The sort tab has no grid list; it only toggles tagContentLayout2.
            case R.id.category_details_tag_btn_4:            // 标签栏项目4
                clickTagContentLayout(tvTag4, ivArrow4);
                clickTabIndex = 4;
                break;

            case R.id.category_details_tag_btn_reset:        // 标签栏重置按钮
                resetTagStatus();
                break;

            // Commits the current tab's grid selection into its filter field and label, then
            // fetches page one.
            case R.id.category_details_tag_btn_set:         // 标签栏设置按钮
                setSelectedStr();
                tagContentLayout1.setVisibility(View.GONE);
                reloadContent(true);
                break;

            // Each sort choice takes effect immediately; setSortStatus also closes the panel and
            // reloads.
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

            // Closes the grid without committing: resetSelectedStr restores the label's colour and
            // arrow from the committed field. The toggled TextTag flags are recomputed on the next
            // open.
            case R.id.category_details_tag_content_layout1:
                resetSelectedStr();
                tagContentLayout1.setVisibility(View.GONE);
                break;

            // The sort label keeps the default text "排序" only for the first option, so that text
            // decides between the plain and the highlighted style.
            case R.id.category_details_tag_content_layout2:
                tagContentLayout2.setVisibility(View.GONE);
                btnTag4.setSelected(false);
                if (TextUtils.equals("排序", tvTag4.getText().toString())) {
                    tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
                } else {
                    tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                    setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
                }
                break;

            case R.id.btn_refresh:
                reloadContent(true);
                break;

            // The branch follows the same no-filter test that refreshContent uses to label this
            // button.
            case R.id.btn_my_shop:

                if (TextUtils.isEmpty(paramsServiceIds) && TextUtils.isEmpty(paramsSecondaryTags1) && TextUtils.isEmpty(paramsSecondaryTags2)) {
                    // With no filters, the button opens the shop flow, but only with a network
                    // connection; a host other than MainActivity or CategoryDetailsActivity does
                    // nothing.
                    if (!CommonUtils.isNetWorkConnected(getActivity())) {
                        MyToast.showToast(getActivity(), "请检查网络连接！");
                        return;
                    }
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).goToPlayShop();
                    } else if (getActivity() instanceof CategoryDetailsActivity) {
                        ((CategoryDetailsActivity) getActivity()).goToPlayShop();
                    }
                } else {
                    // With filters active, the button reads "全部重置": it clears every selection,
                    // field and label, and setSortStatus(tagContentTv1) restores the first sort
                    // option and performs the reload.
                    if (subTagList1 != null) {
                        for (TextTag textTag : subTagList1) {
                            textTag.setSelected(false);
                        }
                    }

                    if (subTagList2 != null) {
                        for (TextTag textTag : subTagList2) {
                            textTag.setSelected(false);
                        }
                    }

                    if (subTagList3 != null) {
                        for (TextTag textTag : subTagList3) {
                            textTag.setSelected(false);
                        }
                    }

                    // 重置标签栏
                    setSecondaryTags(tagId);

                    tvTag1.setText("服务商");
                    tvTag1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);

                    tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);

                    tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);

                    tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                    setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);

                    paramsServiceIds = "";
                    paramsSecondaryTags1 = "";
                    paramsSecondaryTags2 = "";
                    paramsSortBy = "recommend";
                    setSortStatus(tagContentTv1);
                }
                break;
        }
    }

    // 重置标签栏
    private void resetTagStatus() {
        // Clears the selection flags of the last-opened tab only. setSelectedStr then commits that
        // empty choice, clearing its field and restoring the default label, and page one is
        // reloaded. With clickTabIndex 0 or 4 no list changes, but the reload still happens.
        if (clickTabIndex == 1) {
            if (subTagList1 != null) {
                for (TextTag textTag : subTagList1) {
                    textTag.setSelected(false);
                }
            }
        } else if (clickTabIndex == 2) {
            if (subTagList2 != null) {
                for (TextTag textTag : subTagList2) {
                    textTag.setSelected(false);
                }
            }
        } else if (clickTabIndex == 3) {
            if (subTagList3 != null) {
                for (TextTag textTag : subTagList3) {
                    textTag.setSelected(false);
                }
            }
        }
        setSelectedStr();
        tagContentLayout1.setVisibility(View.GONE);
        reloadContent(true);
    }

    // 设置显示选中内容
    private void setSelectedStr() {
        // Turns the pending grid selection of the current tab into its filter field and label. Tab
        // 1 stores provider ids while its label shows names; tabs 2 and 3 store the tag texts, so
        // selecting tags "A" and "B" on tab 2 gives paramsSecondaryTags1 "A,B" and the label "A,B"
        // in colour text_5 with the red arrow.
        if (clickTabIndex == 1) {
            ivArrow1.setVisibility(View.GONE);
            String temp = getTagStr(subTagList1);
            // With nothing selected, tab 1 returns to its default title "服务商". Tabs 2 and 3 return
            // to "筛选项" under "全部", or otherwise to the group name of the first or second
            // CateSubTag for tagId.
            if (TextUtils.isEmpty(temp)) {
                paramsServiceIds = "";
                tvTag1.setText("服务商");
                tvTag1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsServiceIds = getTagId(subTagList1);
                tvTag1.setText(temp);
                tvTag1.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 2) {
            ivArrow2.setVisibility(View.GONE);
            String temp = getTagStr(subTagList2);
            if (TextUtils.isEmpty(temp)) {
                paramsSecondaryTags1 = "";
                if (TextUtils.equals(tagId, "全部"))
                    tvTag2.setText("筛选项");
                else {
                    LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTags();
                    ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(tagId);
                    if (secondaryCategoryTags != null && secondaryCategoryTags.size() > 0)
                        tvTag2.setText(secondaryCategoryTags.get(0).getGroup());
                }
                tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsSecondaryTags1 = temp;
                tvTag2.setText(temp);
                tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 3) {
            ivArrow3.setVisibility(View.GONE);
            String temp = getTagStr(subTagList3);
            if (TextUtils.isEmpty(temp)) {
                paramsSecondaryTags2 = "";
                if (TextUtils.equals(tagId, "全部"))
                    tvTag3.setText("筛选项");
                else {
                    LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTags();
                    ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(tagId);
                    if (secondaryCategoryTags != null && secondaryCategoryTags.size() == 2)
                        tvTag3.setText(secondaryCategoryTags.get(1).getGroup());
                }

                tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);
            } else {
                paramsSecondaryTags2 = temp;
                tvTag3.setText(temp);
                tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
            }
        }
    }

    // 设置还原前显示内容
    private void resetSelectedStr() {
        // Used when a panel is dismissed without confirming: it resets colour and arrow from the
        // committed field and leaves the label text and fields unchanged.
        if (clickTabIndex == 1) {
            ivArrow1.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsServiceIds)) {
                tvTag1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag1.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag1, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 2) {
            ivArrow2.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 3) {
            ivArrow3.setVisibility(View.GONE);
            if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
            }
        } else if (clickTabIndex == 4) {
            ivArrow4.setVisibility(View.GONE);
            // The sort tab counts as active whenever the sort is anything other than "recommend".
            if (TextUtils.equals(paramsSortBy, "recommend")) {
                tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
                setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
            } else {
                tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
            }
        }
    }

    // 获取标签栏选中的名字
    private String getTagStr(ArrayList<TextTag> categoryTags) {
        // Joins the texts of selected tags with commas and drops the trailing comma: selected "x"
        // and "y" give "x,y". A null list or no selection gives "".
        if (categoryTags == null)
            return "";
        StringBuilder buffer = new StringBuilder();
        for (TextTag categoryTag : categoryTags) {
            if (categoryTag.isSelected()) {
                buffer.append(categoryTag.getText());
                buffer.append(",");
            }
        }
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.lastIndexOf(","));
        }
        return buffer.toString();
    }

    // 获取标签栏选中的 ID 拼凑起来
    private String getTagId(ArrayList<TextTag> categoryTags) {
        // Same joining as getTagStr, using each selected tag's id instead of its text.
        if (categoryTags == null)
            return "";
        StringBuilder buffer = new StringBuilder();
        for (TextTag categoryTag : categoryTags) {
            if (categoryTag.isSelected()) {
                buffer.append(categoryTag.getId());
                buffer.append(",");
            }
        }
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.lastIndexOf(","));
        }
        return buffer.toString();
    }

    /**
     * Rebuilds the shared grid for tab index from its cached list. Every tag is first deselected
     * and then re-marked from the committed field, so pending toggles are lost. Tab 1 matches by
     * id and tabs 2 and 3 by text.
     */
    private void refreshCategoryNameAdapter(int index) {
        ArrayList<TextTag> categoryTags = null;
        String tagStr = "";
        if (index == 1) {
            categoryTags = subTagList1;
            tagStr = paramsServiceIds;
        } else if (index == 2) {
            categoryTags = subTagList2;
            tagStr = paramsSecondaryTags1;
        } else if (index == 3) {
            categoryTags = subTagList3;
            tagStr = paramsSecondaryTags2;
        }
        // Index 4, or a tab whose list has never loaded, leaves the grid untouched.
        if (categoryTags == null)
            return;

        for (TextTag categoryTag : categoryTags) {
            categoryTag.setSelected(false);
        }

        String[] tid1 = null;
        // A field with a comma is split and each part matched; a single value such as "A" is
        // compared whole in the else branch.
        if (tagStr != null && tagStr.contains(",")) {
            tid1 = tagStr.split(",");
        }

        if (tid1 != null) {
            for (String id : tid1) {
                for (TextTag categoryTag : categoryTags) {
                    if (index == 1) {
                        if (TextUtils.equals(id, categoryTag.getId())) {
                            categoryTag.setSelected(true);
                        }
                    } else {
                        if (TextUtils.equals(id, categoryTag.getText())) {
                            categoryTag.setSelected(true);
                        }
                    }
                }
            }
        } else {
            for (TextTag categoryTag : categoryTags) {
                if (index == 1) {
                    if (TextUtils.equals(tagStr, categoryTag.getId())) {
                        categoryTag.setSelected(true);
                    }
                } else {
                    if (TextUtils.equals(tagStr, categoryTag.getText())) {
                        categoryTag.setSelected(true);
                    }
                }
            }
        }

        // 设置列表的高度和列数
        int spanCount = 3;
        // Tab 1 uses 2 columns with a threshold of 6 tags, the others 3 columns with 10. Height
        // grows 41 dp per extra row band, from 128 to 292 dp. Example: 14 tags on tab 2 fail 14 <
        // 10 and 14 < 13 but pass 14 < 16, giving 210 dp; 5 providers on tab 1 give 128 dp.
        int splitLines = 10;
        if (index == 1) {
            spanCount = 2;
            splitLines = 6;
        }
        ViewGroup.LayoutParams layoutParams = tagContentGridView.getLayoutParams();
        if (categoryTags.size() < splitLines) {
            layoutParams.height = DisplayUtil.dip2px(getActivity(), 128);
        } else if (categoryTags.size() < splitLines + spanCount) {
            layoutParams.height = DisplayUtil.dip2px(getActivity(), 169);
        } else if (categoryTags.size() < splitLines + 2 * spanCount) {
            layoutParams.height = DisplayUtil.dip2px(getActivity(), 210);
        } else if (categoryTags.size() < splitLines + 3 * spanCount) {
            layoutParams.height = DisplayUtil.dip2px(getActivity(), 251);
        } else {
            layoutParams.height = DisplayUtil.dip2px(getActivity(), 292);
        }
        tagContentGridView.setLayoutParams(layoutParams);
        tagContentGridView.setNumColumns(spanCount);

        // Icons are shown only for the provider list of tab 1.
        if (mCategoryNameAdapter == null) {
            mCategoryNameAdapter = new MyCategoryNameAdapter(getActivity(), categoryTags);
            mCategoryNameAdapter.setShowIcon(index == 1);
            tagContentGridView.setAdapter(mCategoryNameAdapter);
        } else {
            mCategoryNameAdapter.setLists(categoryTags);
            mCategoryNameAdapter.setShowIcon(index == 1);
            mCategoryNameAdapter.notifyDataSetChanged();
        }
        tagContentLayout1.postInvalidate();
    }

    /**
     * Hides all arrows, then gives the previous tab (clickTabIndex still holds the old value) its
     * closed arrow, gray or red by whether its filter is committed. Index 0 falls into the final
     * else and styles tab 4. Then it toggles the panel for tv, using the "_2" open-arrow variants,
     * and records tv as btnTagTemp.
     */
    private void clickTagContentLayout(TextView tv, View ivArrow) {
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

        // The sort tab toggles layout2 and always closes the grid panel.
        if (tv == tvTag4) {
            if (tagContentLayout2.getVisibility() == View.VISIBLE) {
                ivArrow.setVisibility(View.GONE);
                tagContentLayout2.setVisibility(View.GONE);
                if (TextUtils.equals(paramsSortBy, "recommend")) {
                    setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_1);
                } else {
                    setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_1);
                }
            } else {
                ivArrow.setVisibility(View.VISIBLE);
                tagContentLayout2.setVisibility(View.VISIBLE);
                if (TextUtils.equals(paramsSortBy, "recommend")) {
                    setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_2);
                } else {
                    setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_2);
                }
            }

            tagContentLayout1.setVisibility(View.GONE);
        } else {
            // The grid closes only when the same tab is tapped again while open; tapping a
            // different tab among 1 to 3 keeps it open for the new content.
            if (tv == btnTagTemp && tagContentLayout1.getVisibility() == View.VISIBLE) {
                ivArrow.setVisibility(View.GONE);
                tagContentLayout1.setVisibility(View.GONE);
                if (tv == tvTag1) {
                    if (TextUtils.isEmpty(paramsServiceIds)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_1);
                    }
                } else if (tv == tvTag2) {
                    if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_1);
                    }
                } else if (tv == tvTag3) {
                    if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_1);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_1);
                    }
                }
            } else {
                ivArrow.setVisibility(View.VISIBLE);
                tagContentLayout1.setVisibility(View.VISIBLE);
                if (tv == tvTag1) {
                    if (TextUtils.isEmpty(paramsServiceIds)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_2);
                    }
                } else if (tv == tvTag2) {
                    if (TextUtils.isEmpty(paramsSecondaryTags1)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_2);
                    }
                } else if (tv == tvTag3) {
                    if (TextUtils.isEmpty(paramsSecondaryTags2)) {
                        setTextViewDrawable(tv, R.mipmap.img_category_gray_arrow_2);
                    } else {
                        setTextViewDrawable(tv, R.mipmap.img_category_red_arrow_2);
                    }
                }
            }
            // Opening or closing the grid always hides the sort panel.
            tagContentLayout2.setVisibility(View.GONE);
        }
        btnTagTemp = tv;
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set from its minimum
     * size first; without that the arrow would have empty bounds. The drawable goes on the right
     * side, and a null result clears it.
     */
    private void setTextViewDrawable(TextView textView, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Clears the check mark and highlight from all five options, marks tv, and copies its view
     * tag, which must be a String, into paramsSortBy. The first option restores the tab label "排序"
     * in the plain style; any other puts the option's text on the tab, highlighted. Closes the
     * panel and reloads page one.
     */
    private void setSortStatus(TextView tv) {
        tagContentTv1.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
        tagContentTv2.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
        tagContentTv3.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
        tagContentTv4.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
        tagContentTv5.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));

        tagContentTv1.setCompoundDrawables(null, null, null, null);
        tagContentTv2.setCompoundDrawables(null, null, null, null);
        tagContentTv3.setCompoundDrawables(null, null, null, null);
        tagContentTv4.setCompoundDrawables(null, null, null, null);
        tagContentTv5.setCompoundDrawables(null, null, null, null);
        ivArrow4.setVisibility(View.GONE);

        tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
        setTextViewDrawable(tv, R.mipmap.img_sub_category_select);

        paramsSortBy = (String) tv.getTag();

        if (tv == tagContentTv1) {
            tvTag4.setText("排序");
            tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
            setTextViewDrawable(tvTag4, R.mipmap.img_category_gray_arrow_1);
        } else {
            tvTag4.setText(tv.getText());
            tvTag4.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
            setTextViewDrawable(tvTag4, R.mipmap.img_category_red_arrow_1);
        }
        tagContentLayout2.setVisibility(View.GONE);
        btnTag4.setSelected(false);
        reloadContent(true);
    }

    /**
     * Decides which of tabs 2 and 3 appear. Under "全部" only tab 2 shows, titled "筛选项". Otherwise
     * the number of CateSubTag groups for the tag decides: none hides both, one shows tab 2, and
     * two or more show both with the first two group names. A null map leaves the tabs as they
     * are.
     */
    private void setSecondaryTags(String categoryTagId) {
        // 标签栏重置
        if (TextUtils.equals(categoryTagId, "全部")) {
            // Weight 2 lets tab 2 also take the width that the hidden tab 3 would use; with both
            // shown each gets weight 1.
            btnTag2.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) btnTag2.getLayoutParams()).weight = 2f;
            tvTag2.setText("筛选项");

            btnTag3.setVisibility(View.GONE);
        } else {
            LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTags();
            if (secondaryTag != null) {
                ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(categoryTagId);
                if (secondaryCategoryTags == null || secondaryCategoryTags.size() == 0) {
                    btnTag2.setVisibility(View.GONE);
                    btnTag3.setVisibility(View.GONE);
                } else {
                    if (secondaryCategoryTags.size() == 1) {
                        btnTag2.setVisibility(View.VISIBLE);
                        tvTag2.setText(secondaryCategoryTags.get(0).getGroup());

                        btnTag3.setVisibility(View.GONE);
                        ((LinearLayout.LayoutParams) btnTag2.getLayoutParams()).weight = 2f;
                    } else {
                        ((LinearLayout.LayoutParams) btnTag2.getLayoutParams()).weight = 1f;
                        ((LinearLayout.LayoutParams) btnTag3.getLayoutParams()).weight = 1f;

                        btnTag2.setVisibility(View.VISIBLE);
                        btnTag3.setVisibility(View.VISIBLE);
                        tvTag2.setText(secondaryCategoryTags.get(0).getGroup());
                        tvTag3.setText(secondaryCategoryTags.get(1).getGroup());
                    }
                }
            }
        }
    }

    /**
     * Runs after each successful load. It rebuilds the hot tags on a qualifying refresh, binds or
     * updates the adapter, scrolls to the top on a refresh, switches the empty state, and tells
     * the list whether more pages remain. Any exception is printed and swallowed.
     */
    private void refreshContent(boolean isRefreshData) {
        try {
            if (priceList == null || mListView == null || mServiceInstance == null) {
                return;
            }
            mProgressDialog.cancel();
            int priceCount = priceList.size();

            // 判断是类目搜索还是筛选搜索
            boolean isCategory = TextUtils.isEmpty(paramsServiceIds)
                    && TextUtils.isEmpty(paramsSecondaryTags1)
                    && TextUtils.isEmpty(paramsSecondaryTags2);

            // Hot tags are rebuilt only on a first-page load with no filter and at least 40
            // results in total. Under "全部" they come from getFastSecondaryTagAll keyed by category
            // name, all with index 1.
            if (isRefreshData && isCategory && totalNum >= 40) {
                if (mHotTaglist == null) {
                    mHotTaglist = new ArrayList<>();
                } else {
                    mHotTaglist.clear();
                }

                if (TextUtils.equals(tagId, "全部")) {
                    LinkedHashMap<String, ArrayList<String>> fastSecondaryTagAll = categoryInstance.getFastSecondaryTagAll();
                    if (mCategoryName != null) {
                        ArrayList<String> items1 = fastSecondaryTagAll.get(mCategoryName);
                        if (items1 != null) {
                            for (int i = 0; i < items1.size(); i++) {
                                String item = items1.get(i);
                                TextTag categoryTag = new TextTag(item);
                                categoryTag.setIndex(1);
                                mHotTaglist.add(categoryTag);
                                if (mHotTaglist.size() >= SECONDARY_TAG_MAX_COUNT) {
                                    break;
                                }
                            }
                        }
                    }
                }

                else {
                    // Outside "全部" tags come from the first two groups in order, with index 1 or 2
                    // for their group, and stop at 8 in total. Example: groups of 5 and 6 tags
                    // yield 5 with index 1 and 3 with index 2.
                    LinkedHashMap<String, ArrayList<CateSubTag>> fastSecondaryTags = categoryInstance.getFastSecondaryTags();
                    ArrayList<CateSubTag> secondaryCategoryTags = fastSecondaryTags.get(tagId);
                    if (secondaryCategoryTags != null) {
                        for (int i = 0; i < secondaryCategoryTags.size(); i++) {
                            if (i == SECONDARY_TAG_MIN_COUNT)
                                break;
                            CateSubTag categoryTag1 = secondaryCategoryTags.get(i);
                            ArrayList<String> items1 = categoryTag1.getTags();
                            for (int j = 0; j < items1.size(); j++) {
                                String item = items1.get(j);
                                TextTag categoryTag = new TextTag(item);
                                categoryTag.setIndex(i + 1);
                                mHotTaglist.add(categoryTag);
                                if (mHotTaglist.size() >= SECONDARY_TAG_MAX_COUNT) {
                                    break;
                                }
                            }

                            if (mHotTaglist.size() >= SECONDARY_TAG_MAX_COUNT) {
                                break;
                            }
                        }
                    }

                }
                // priceCount is read before this insert. The empty Price takes slot 10 only when
                // more than 10 rows loaded and at least 2 hot tags exist.
                if (priceCount > 10 && mHotTaglist.size() >= SECONDARY_TAG_MIN_COUNT) {
                    priceList.add(10, new Price());
                }
            } else if (isRefreshData && mHotTaglist != null) {
                mHotTaglist.clear();
            }

            if (mPriceAdapter != null) {
                mPriceAdapter.setHotTaglist(mHotTaglist);
                mPriceAdapter.notifyDataSetChanged();
            } else {
                // The adapter is created once and reused. Its callback applies a tapped hot tag as
                // a single-value filter, replacing any committed selection on that tab, then
                // reloads page one.
                mPriceAdapter = new HomeServiceAdapter(mContext, priceList, (tag, selectType) -> {
                    // With tab 3 visible, selectType 2 goes to tab 3 and any other value except 1
                    // sets nothing but still reloads. With tab 3 hidden, or selectType 1, the tag
                    // goes to tab 2.
                    if (btnTag3.getVisibility() == View.VISIBLE && selectType != 1) {
                        if (selectType == 2) {
                            paramsSecondaryTags2 = tag;
                            tvTag3.setText(tag);
                            tvTag3.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                            setTextViewDrawable(tvTag3, R.mipmap.img_category_red_arrow_1);
                        }
                    } else {
                        paramsSecondaryTags1 = tag;
                        tvTag2.setText(tag);
                        tvTag2.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
                        setTextViewDrawable(tvTag2, R.mipmap.img_category_red_arrow_1);
                    }

                    reloadContent(true);
                });
                mPriceAdapter.setHotTaglist(mHotTaglist);
                mListView.setAdapter(mPriceAdapter);
            }
            if (isRefreshData) {
                try {
                    // Jumps to row 2 first when far down, so the smooth scroll to the top covers
                    // only a short distance.
                    if (mListView.getFirstVisiblePosition() > 2)
                        mListView.setSelection(2);
                    mListView.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The empty view follows priceCount, read before any placeholder row was inserted.
            if (priceCount > 0) {
                noServiceData_bg.setVisibility(View.GONE);
            } else {
                noServiceData_bg.setVisibility(View.VISIBLE);
                // No filter means the category itself is empty, so the button offers the shop flow
                // to users without a service. With a filter it becomes "全部重置", which onClick
                // handles as a full reset because the filter fields are non-empty.
                if (TextUtils.isEmpty(paramsServiceIds) && TextUtils.isEmpty(paramsSecondaryTags1) && TextUtils.isEmpty(paramsSecondaryTags2)) {
                    tvNoService.setText("没找到相关服务");
                    User user = UserManager.getInstance(getActivity()).getUser();
                    if (user != null && user.isHasService()) {
                        btnMyShop.setVisibility(View.GONE);
                    } else {
                        btnMyShop.setVisibility(View.VISIBLE);
                        btnMyShop.setText(R.string.me_no_shop);
                    }

                } else {
                    tvNoService.setText("抱歉，暂时还没有相关服务");
                    btnMyShop.setVisibility(View.VISIBLE);
                    btnMyShop.setText("全部重置");
                }
            }

            mListView.onRefreshFinish();
            if (mHotTaglist != null && mHotTaglist.size() >= SECONDARY_TAG_MIN_COUNT)
                priceCount--;
            // Page-completion check: priceCount is one less when mHotTaglist has
            // SECONDARY_TAG_MIN_COUNT or more entries, to discount the placeholder row, so loading
            // stops once the real items reach totalNum.
            mListView.onLoadFinish(priceCount < totalNum);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page. A refresh uses offset 0 and replaces priceList on success; load-more
     * continues after the rows shown. Nothing happens once the fragment is detached.
     */
    private void reloadContent(final boolean isRefreshData) {
        if (getActivity() == null) {
            return;
        }
        mProgressDialog.show();

        if (priceList == null) {
            priceList = new ArrayList<>();
        }
        int offset = 0;
        if (!isRefreshData) {
            offset = priceList.size();
            // Load-more offset is the size of the list shown, less one when mHotTaglist holds
            // SECONDARY_TAG_MIN_COUNT or more tags, matching the discount in refreshContent. For
            // example, 21 rows with a tag row inserted gives offset 20.
            if (mHotTaglist != null && mHotTaglist.size() >= SECONDARY_TAG_MIN_COUNT)
                offset--;
        }
        StringBuilder urlTail = new StringBuilder();
        // Filter values are URL-encoded as UTF-8, so commas become %2C. Example: paramsServiceIds
        // "12,15" with sort "price" gives "&serviceIds=12%2C15&sort_by=price&sort=asc".
        try {
            if (!TextUtils.isEmpty(paramsServiceIds)) {
                urlTail.append("&serviceIds=").append(URLEncoder.encode(paramsServiceIds, "UTF-8"));
            }
            if (!TextUtils.isEmpty(paramsSecondaryTags1)) {
                // Under "全部" tab 2's selection is sent as secondaryTags2 rather than
                // secondaryTags1.
                if (TextUtils.equals(tagId, "全部")) {
                    urlTail.append("&secondaryTags2=").append(URLEncoder.encode(paramsSecondaryTags1, "UTF-8"));
                } else {
                    urlTail.append("&secondaryTags1=").append(URLEncoder.encode(paramsSecondaryTags1, "UTF-8"));
                }
            }
            if (!TextUtils.isEmpty(paramsSecondaryTags2)) {
                urlTail.append("&secondaryTags2=").append(URLEncoder.encode(paramsSecondaryTags2, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The sort value is appended unencoded; only "price" adds an explicit ascending order.
        if (!TextUtils.isEmpty(paramsSortBy)) {
            urlTail.append("&sort_by=").append(paramsSortBy);
            if (TextUtils.equals(paramsSortBy, "price")) {
                urlTail.append("&sort=asc");
            }
        }


        ServiceManager serviceInstance = ServiceManager.getInstance(getActivity());
        serviceInstance.loadServiceItemsForCategory(offset, mCategoryId, tagId, urlTail.toString(), new MyDownloadListener() {
            // On failure the rows stay as they were; the dialog closes and both the refresh and
            // load-more states end.
            @Override public void onFail(String reason) {
                MyToast.showToast(getActivity(), reason);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                if (mListView != null) {
                    mListView.onRefreshFinish();
                    mListView.onLoadFinish(true);
                }
            }

            // totalNum becomes 0 when data is present without it, and keeps its old value when
            // data is missing. Each item is mapped to Price with Gson. The list is cleared only
            // after a successful refresh response, so a failed refresh keeps the old rows.
            @Override public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                ArrayList<Price> categoryData = new ArrayList<>();
                if (data != null) {
                    totalNum = data.optInt("totalNum");
                    JSONArray items = data.optJSONArray("items");
                    if (items != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < items.length(); i++) {
                            Object obj = items.opt(i);
                            Price price = gson.fromJson(obj.toString(), Price.class);
                            categoryData.add(price);
                        }
                    }
                }
                if (isRefreshData) {
                    priceList.clear();
                }
                priceList.addAll(categoryData);
                refreshContent(isRefreshData);
            }
        });
    }

    /**
     * Fetches the provider list for tab 1 and fills subTagList1 with title, serviceId, score and
     * distance flag, replacing earlier contents, then shows it in the grid. On failure subTagList1
     * stays null, so the next tap on tab 1 fetches again.
     */
    private void loadServiceForCategoryName() {
        ServiceManager serviceInstance = ServiceManager.getInstance(getActivity());
        serviceInstance.loadServicesForSearchCategory(SEARCH, mCategoryId, tagId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray dataArray = json.optJSONArray("data");
                if (subTagList1 == null) {
                    subTagList1 = new ArrayList<>();
                } else {
                    subTagList1.clear();
                }
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.optJSONObject(i);
                        String text = jsonObject.optString("title");
                        String id = jsonObject.optString("serviceId");
                        String serviceScore = jsonObject.optString("serviceScore");
                        boolean inDistanceScope = jsonObject.optBoolean("inDistanceScope");
                        TextTag categoryTag = new TextTag();
                        categoryTag.setText(text);
                        categoryTag.setId(id);
                        categoryTag.setInDistanceScope(inDistanceScope);
                        categoryTag.setServiceScore(serviceScore);
                        subTagList1.add(categoryTag);
                    }
                }
                refreshCategoryNameAdapter(1);
            }

            @Override
            public void onFail(String reason) {
                MyToast.showToast(getActivity(), reason);
            }
        });
    }

    /**
     * Fills tab 2's list. Under "全部" it merges the tags of every group of every category in the
     * host CategoryDetailsActivity's category list, looked up by name; another host leaves it
     * empty. Otherwise it uses only the first group for tagId. The list is non-null afterwards,
     * even when empty, so onClick will not rebuild it.
     */
    private void loadCategorySubTag2() {
        if (subTagList2 == null) {
            subTagList2 = new ArrayList<>();
        } else {
            subTagList2.clear();
        }
        if (TextUtils.equals(tagId, "全部")) {
            if (getActivity() instanceof CategoryDetailsActivity) {
                ArrayList<Category.TagsInfo> categoryList = ((CategoryDetailsActivity) getActivity()).getCategoryList();
                LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTagAll();
                for (Category.TagsInfo category : categoryList) {
                    ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(category.getName());
                    if (secondaryCategoryTags != null) {
                        for (int i = 0; i < secondaryCategoryTags.size(); i++) {
                            CateSubTag tempCateSubTag = secondaryCategoryTags.get(i);
                            ArrayList<String> tags = tempCateSubTag.getTags();
                            for (String tag : tags) {
                                subTagList2.add(new TextTag(tag));
                            }
                        }
                    }
                }
            }
        } else {
            LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTags();
            ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(tagId);
            if (secondaryCategoryTags != null && secondaryCategoryTags.size() > 0) {
                CateSubTag categorySubTag = secondaryCategoryTags.get(0);
                ArrayList<String> tags = categorySubTag.getTags();
                for (String tag : tags) {
                    subTagList2.add(new TextTag(tag));
                }
            }
        }
        refreshCategoryNameAdapter(2);
    }

    /**
     * Fills tab 3's list from the second CateSubTag group for tagId; with fewer than two groups
     * the list stays empty.
     */
    private void loadCategorySubTag3() {
        if (subTagList3 == null) {
            subTagList3 = new ArrayList<>();
        } else {
            subTagList3.clear();
        }
        LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTag = categoryInstance.getSecondaryTags();
        ArrayList<CateSubTag> secondaryCategoryTags = secondaryTag.get(tagId);
        if (secondaryCategoryTags != null && secondaryCategoryTags.size() > 1) {
            CateSubTag categorySubTag = secondaryCategoryTags.get(1);
            ArrayList<String> tags = categorySubTag.getTags();
            for (String tag : tags) {
                subTagList3.add(new TextTag(tag));
            }
        }
        refreshCategoryNameAdapter(3);
    }

    /**
     * Toggles the tapped tag of the tab last opened. The change stays pending until confirm;
     * closing the panel lets the next open recompute it. Any exception from the lookup is printed
     * and ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (clickTabIndex == 1) {
                TextTag categoryTag = subTagList1.get(position);
                categoryTag.setSelected(!categoryTag.isSelected());
            } else if (clickTabIndex == 2) {
                TextTag categoryTag = subTagList2.get(position);
                categoryTag.setSelected(!categoryTag.isSelected());
            } else if (clickTabIndex == 3) {
                TextTag categoryTag = subTagList3.get(position);
                categoryTag.setSelected(!categoryTag.isSelected());
            }
            mCategoryNameAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the list's callbacks: refresh reloads page one and replaces the rows, and load-more
     * appends the next page from the current offset.
     */
    public class MyRefreshListene implements RefreshListView.OnRefreshListener {

        public void onRefresh() {
            reloadContent(true);
        }

        public void onLoadMoreData() {
            reloadContent(false);
        }
    }
}
