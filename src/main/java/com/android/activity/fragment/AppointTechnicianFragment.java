/*
 * Shows technicians near the user's chosen community, either as avatar markers on a Baidu map or
 * as a paged, sortable list, filtered by a horizontal category bar. loadCategoryTab runs on start,
 * resume and unhide; when the community changed or no tabs are held it resets the map, fetches
 * category tabs (falling back to a DB cache) and lets refreshCategoryBar rebuild the bar.
 * Technicians come from loadTechnicianList, whose URL depends on isShowMap; in map mode each
 * finished camera move schedules a reload through mHander. refreshTechnicianView diffs the markers
 * in mOverlays by dwid, and currentLoadingFlag discards stale asynchronous marker builds. Marker
 * clicks, the card ViewPager and the close button share the selection held in checkHeadDwid and
 * oldCheckHeadDwid.
 */
package com.android.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.android.activity.BaseFragment;
import com.android.activity.CategoryDetailsActivity;
import com.android.activity.LocationActivity;
import com.android.activity.MainActivity;
import com.android.activity.MsgListActivity;
import com.android.activity.MyDemandActivity;
import com.android.activity.SpeechAppointTechActivity;
import com.android.activity.TechInfoCardActivity;
import com.android.activity.TechnicianInfoActivity;
import com.android.adapter.AppointTechAdapter;
import com.android.application.DaowayApplication;
import com.android.bean.Category;
import com.android.bean.Community;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.CircleImageView;
import com.android.view.MyAlertDialog;
import com.android.view.MyHorizontalScrollView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.RefreshListView;
import com.android.view.RefreshListView.OnRefreshListener;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hyphenate.util.NetUtils;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约师傅首页
 */
public class AppointTechnicianFragment extends BaseFragment implements OnClickListener, OnMapStatusChangeListener {

    /**
     * Key for the community-center marker in mOverlays. resetOverlays skips it, so the technician
     * diff never removes that marker.
     */
    private static final String MAP_COMMUNITY_KEY = "map_community_key"; //小区中心点覆盖物的key
    /**
     * refreshCategoryBar forces a tag with this alias into index 0, and addTextView shows it with
     * a different title.
     */
    private static final String CATEGORY_NAME_ALL = "全部"; //分类名称 全部
    /**
     * Kilometres; getDistance multiplies the central angle by this and then converts the result to
     * metres.
     */
    private static final double EARTH_RADIUS = 6378.137; //地球半径，单位：千米

    /**
     * Taken from getActivity in onCreate; several methods cast it to MainActivity, so the fragment
     * expects that host.
     */
    private Context mContext;
    /**
     * Inflated once and kept across view re-creations; onDestroyView detaches it from its parent
     * so the next onCreateView can hand back the same tree.
     */
    private View rootView;
    /**
     * 刷新列表时使用，每执行一次该标志就增加1，异步线程查询bitmap时会根据该标志与自身的标志比对，如果不一致说明是无用线程，会主动退出
     */
    private int currentLoadingFlag;
    private ImageButton ibLocation;
    private ImageView imgChat;
    /**
     * Unread-message badge; showUnreadMsg hides it for a count of 0.
     */
    private TextView tvMsgNum;
    private ImageButton ibChatAssistant;
    private ImageButton ibDemand;
    private TextView tvTitleMap;
    private TextView tvTitleList;
    /**
     * Shown whenever the technician card pager is hidden, and hidden while a card is shown;
     * refreshTechnicianViewPager switches the two.
     */
    private TextView mTvBooking;
    private TextView tvCity;
    /**
     * In map mode, holds one card per entry of technicianList; a page index equals the
     * technician's list index.
     */
    private ViewPager mViewPager;
    /**
     * 分类标签
     */
    private LinearLayout categorybar;
    /**
     * Scrolled by refreshCategoryBar and changeMap when the selected tab lies past the fourth one.
     */
    private MyHorizontalScrollView mhsv;
    /**
     * Tab underline; it is moved with TranslateAnimation and setFillAfter, so its layout position
     * stays at the first tab and each animation is measured from there.
     */
    private View slideView;
    private View listLayout;
    private RefreshListView mListView;
    /**
     * noNetworkView is shown only after a failed request when no network is reported.
     */
    private View listTabLayout, nodataLayout, noNetworkView;
    /**
     * Sort buttons, mapped in order to the sort_by values fast, comment, favorite and time.
     */
    private Button listTabBtn1, listTabBtn2, listTabBtn3, listTabBtn4;
    private MyProgressBarDialog mProgressBarDialog;
    private ImageView nodataBtn;
    /**
     * options loads plain head photos for marker bitmaps; optionsCircle draws the round icon on
     * the info card.
     */
    private DisplayImageOptions options, optionsCircle;
    /**
     * 百度地图覆盖物，key=dwid
     */
    private HashMap<String, Overlay> mOverlays;
    /**
     * 百度地图
     */
    private MapView mapView;
    /**
     * 百度地图类，通过它去操作Marker，添加删除Marker以及刷新Marker信息窗口，OverlayOptions参数决定Marker属性
     */
    private BaiduMap mBaiduMap;
    /**
     * Sent as sortBy only in list mode and only while categoryId is 0.
     */
    private String sort_by = "fast";
    /**
     * 所有技师列表
     */
    private ArrayList<Technician> technicianList;
    private AppointTechAdapter mTechnicianAdapter;
    /**
     * 百度地图当前的中心点
     */
    private LatLng currll;
    /**
     * Created lazily by the first refreshTechnicianViewPager call that shows a card.
     */
    private MyPagerAdapter mMapTechListAdapter;
    /**
     * 当前选中的技师ID
     */
    private String checkHeadDwid;
    /**
     * Previous selection, kept so its marker can be redrawn in the unselected style when the
     * selection moves.
     */
    private String oldCheckHeadDwid;
    /**
     * Reused by refreshTechnicianView: it starts as a copy of the mOverlays keys and ends holding
     * only markers missing from the latest data.
     */
    private Set<String> tempOverlayMaps; //临时存储覆盖物的key集合
    /**
     * true=显示地图、false=列表显示
     */
    private boolean isShowMap = true;
    /**
     * true = overlook
     */
    private boolean isOverlook;
    /**
     * 页面是否处于显示状态
     */
    private boolean isResume;
    /**
     * 选品类搜索列表的起始位置
     */
    private int nextStart;
    /**
     * 是否首次进入APP运行
     */
    private boolean isFirstRun = true;
    /**
     * 百度地图当前的可视区域范围
     */
    private LatLngBounds latLngBounds;
    /**
     * 地图搜索的范围，单位：米
     */
    private double distance = 5000;
    /**
     * Tab data in display order; a tab's view tag is its index here.
     */
    private ArrayList<Category.TagsInfo> categoryTagsList; //父分类选品缓存
    /**
     * Category filter for requests; 0 sends no category parameter and shows the sort buttons.
     */
    private int categoryId; //分类ID
    private String mCommunityId; //当前小区ID
    /**
     * 是否是从别的地方切换了页签为再回到本页面时定义，定位到要选中的分类
     */
    private boolean hasChangeTab;
    /**
     * 设置地图Zoom水平缩放,数值越大放大得就越厉害
     */
    private float zoom = 14f;
    /**
     * Index of the highlighted tab; read before it is overwritten in startAnimAndLoadData so the
     * underline can animate from the old tab.
     */
    private int clickPosition; //当前选中的分类标签位置

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity for this cast to succeed.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setStatusbar(true);
        }
        mContext = getActivity();
        mProgressBarDialog = new MyProgressBarDialog(mContext);
        technicianList = new ArrayList<Technician>();
        // Both option sets fall back to the same default head icon for an empty URI or a failed
        // load and cache in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true).build();
        optionsCircle = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).build();
        mOverlays = new HashMap<String, Overlay>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call; later calls reuse the retained rootView and skip
        // all listener wiring.
        if (rootView == null) {
            rootView = View.inflate(mContext, R.layout.fragment_appoint_technician, null);
            noNetworkView = rootView.findViewById(R.id.my_order_layout_connection_error_bg);
            rootView.findViewById(R.id.my_order_btn_refresh).setOnClickListener(this);
            ibLocation = (ImageButton) rootView.findViewById(R.id.appoint_technician_btn_location);
            ibChatAssistant = (ImageButton) rootView.findViewById(R.id.appoint_technician_btn_chat);
            ibDemand = (ImageButton) rootView.findViewById(R.id.appoint_technician_btn_demand);
            imgChat = (ImageView) rootView.findViewById(R.id.my_order_image_chat);
            tvMsgNum = (TextView) rootView.findViewById(R.id.appoint_technician_title_text_unread_msg);
            tvTitleMap = (TextView) rootView.findViewById(R.id.my_order_tv_change_map);
            tvTitleMap.setSelected(true);
            tvTitleList = (TextView) rootView.findViewById(R.id.my_order_tv_change_list);
            mTvBooking = (TextView) rootView.findViewById(R.id.appoint_technician_tv_direct_booking);
            mViewPager = (ViewPager) rootView.findViewById(R.id.appoint_technician_viewpager);
            mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
            imgChat.setOnClickListener(this);
            tvTitleMap.setOnClickListener(this);
            tvTitleList.setOnClickListener(this);
            ibLocation.setOnClickListener(this);
            ibChatAssistant.setOnClickListener(this);
            ibDemand.setOnClickListener(this);
            mTvBooking.setOnClickListener(this);
            // On KitKat and later a spacer sized to the status bar is shown when the bar text is
            // dark or on Marshmallow and later; if both the cached height and Util report 0, the
            // layout's own height is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View statusbarBg = rootView.findViewById(R.id.order_mystatusbar_bg);
                if (DaowayApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    statusbarBg.setVisibility(View.VISIBLE);
                    int statusbarHeight = DaowayApplication.getStatusHeight();
                    if (statusbarHeight == 0) {
                        statusbarHeight = Util.getStatusBarHeight(mContext);
                    }
                    if (statusbarHeight != 0) {
                        statusbarBg.getLayoutParams().height = statusbarHeight;
                    }
                }
            }
            rootView.findViewById(R.id.home_btn_select_city).setOnClickListener(this);
            tvCity = (TextView) rootView.findViewById(R.id.home_select_city_text);
            tvCity.getPaint().setFakeBoldText(true);
            categorybar = (LinearLayout) rootView.findViewById(R.id.appoint_technician_layout_categorybar);
            mhsv = (MyHorizontalScrollView) rootView.findViewById(R.id.appoint_technician_layout_scrollview);
            slideView = rootView.findViewById(R.id.slideview);
            // Each tab is a quarter of the screen wide and the underline is 40dp narrower; on a
            // 1080 px screen at density 3 that is 270 - 120 = 150 px.
            slideView.getLayoutParams().width = Util.getScreenWidth(mContext) / 4 - DisplayUtil.dip2px(mContext, 40);
            nodataLayout = rootView.findViewById(R.id.nodata_layout);
            nodataBtn = (ImageView) rootView.findViewById(R.id.nodata_btn);
            nodataBtn.setOnClickListener(this);
            listLayout = rootView.findViewById(R.id.appoint_technician_list_layout);
            listTabLayout = rootView.findViewById(R.id.appoint_technician_list_tab_layout);
            listTabBtn1 = (Button) rootView.findViewById(R.id.appoint_technician_list_tab_btn1);
            listTabBtn2 = (Button) rootView.findViewById(R.id.appoint_technician_list_tab_btn2);
            listTabBtn3 = (Button) rootView.findViewById(R.id.appoint_technician_list_tab_btn3);
            listTabBtn4 = (Button) rootView.findViewById(R.id.appoint_technician_list_tab_btn4);
            mListView = (RefreshListView) rootView.findViewById(R.id.my_order_list_orders);
            listTabBtn1.setSelected(true);
            listTabBtn1.setOnClickListener(this);
            listTabBtn2.setOnClickListener(this);
            listTabBtn3.setOnClickListener(this);
            listTabBtn4.setOnClickListener(this);
            // The list needs its footer before it can report load-more, and setOverShowMoreView
            // lets it show the more-data footer.
            mListView.initFooterView();
            mListView.setOnRefreshListener(new MyRefreshListene());
            mListView.setOnItemClickListener(new MyOnItemClickListener());
            mListView.setOverShowMoreView(true);
            // Requires the inflated tree, since the MapView lives inside it.
            initMapView(rootView);
        }
        // Registered every time the view is created, since onDestroyView unregisters it.
        mContext.registerReceiver(mReceiver, new IntentFilter("com.android.daojia.bc.REFRESH_TECH_FAVORITE"));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadCategoryTab does nothing unless the community changed or no tabs are held, so
        // repeated calls only cost a lookup.
        loadCategoryTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isResume = true;
        mapView.onResume();
        UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
        // Runs after one second; on the very first run it also animates to the community, because
        // loadCategoryTab skips its own camera move while isFirstRun is true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCategoryTab();
                if (isFirstRun) {
                    isFirstRun = false;
                    if (currll != null) {
                        //地图的中心点
                        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(currll, 14.0f);
                        mBaiduMap.animateMapStatus(msu, 1000);
                    }
                }
            }
        }, 1000);
        User user = UserManager.getInstance(mContext).getUser();
        // The unread count from the host is shown only for a logged-in user; otherwise 0 hides the
        // badge.
        showUnreadMsg(user == null ? 0 : ((MainActivity) mContext).getUnreadMsgCount());
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public String currentPageName() {
        // Used as the page name for the usage event sent on resume and unhide.
        return AppointTechnicianFragment.class.getSimpleName();
    }

    /**
     * 地图初始化
     */
    private void initMapView(View view) {
        mapView = (MapView) view.findViewById(R.id.location_mapview);
        mBaiduMap = mapView.getMap();
        mapView.showZoomControls(false);
        mBaiduMap.setOnMapStatusChangeListener(this);
        // A fixed initial center at zoom 7 is shown until loadCategoryTab moves the camera to the
        // community.
        LatLng initCenterLl = new LatLng(39.915071, 116.403907);
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(initCenterLl, 7.0f);
        mBaiduMap.animateMapStatus(msu, 50);
        // The community marker carries isLocation true and opens the change-address dialog;
        // technician markers carry their dwid.
        mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle bundle = marker.getExtraInfo();
                if (bundle != null) {
                    boolean isLocation = bundle.getBoolean("isLocation");
                    if (!isLocation) {
                        String dwid = bundle.getString("dwid");
                        if (TextUtils.equals(dwid, MAP_COMMUNITY_KEY)) { //点击中心点不响应
                            return true;
                        }
                        // Clicking the already selected marker does nothing; the event is still
                        // consumed.
                        if (TextUtils.equals(checkHeadDwid, dwid)) { //如果一样说明点击的是同一个
                            return true;
                        }
                        checkHeadDwid = dwid; //当前点击的目标技师
                        int position = 0;
                        // When there is no previous selection the loop stops at the first match;
                        // otherwise it stops after both the new and old technicians are found.
                        // Example: old B at index 3, click A at index 1: A is redrawn selected and
                        // the pager goes to 1, then B is redrawn unselected and the loop breaks.
                        boolean hasSelectItem = oldCheckHeadDwid == null ? true : false;
                        for (Technician tech : technicianList) {
                            if (TextUtils.equals(tech.getDwid(), checkHeadDwid)) {
                                Overlay overlay = mOverlays.get(checkHeadDwid);
                                if (overlay != null) {
                                    overlay.remove();
                                }
                                // Synchronous redraw, so the marker changes style right away;
                                // checkHeadDwid is already set, so the new marker is drawn
                                // selected.
                                getBitmapAddOverlay(tech);
                                refreshTechnicianViewPager(position);
                                if (hasSelectItem) {
                                    break;
                                } else {
                                    hasSelectItem = true;
                                }
                            }
                            if (TextUtils.equals(tech.getDwid(), oldCheckHeadDwid)) {
                                Overlay overlay = mOverlays.get(oldCheckHeadDwid);
                                if (overlay != null) {
                                    overlay.remove();
                                }
                                getBitmapAddOverlay(tech);
                                if (hasSelectItem) {
                                    break;
                                } else {
                                    hasSelectItem = true;
                                }
                            }
                            position++;
                        }
                        // Stored so the next selection change knows which marker to redraw
                        // unselected.
                        oldCheckHeadDwid = checkHeadDwid;
                    } else {
                        showChangeCommunityDialog();
                    }
                }
                return true;
            }
        });
        //用来地图单击事件的监听。
        mBaiduMap.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                if (mViewPager.getVisibility() == View.VISIBLE) { //选中状态先隐藏
                    checkHeadDwid = null;
                    refreshTechnicianView(true);
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mappoi) {
                return false;
            }
        });
        // Compass and rotation are turned off, so only tilt and zoom change the view besides
        // panning.
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the most recently started MyTask is held in myTask, so only that one is cancelled
        // here.
        if (hidden) {
            mapView.onPause();
            this.isResume = false;
            if (myTask != null) {
                myTask.cancel(true);
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setStatusbar(true);
            }
            mapView.onResume();
            this.isResume = true;
            UserManager.getInstance(mContext).uploadPostEvent(currentPageName());
            // Tabs are re-checked 800 ms after the fragment becomes visible, picking up a
            // community changed elsewhere.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCategoryTab();
                }
            }, 800);
            User user = UserManager.getInstance(mContext).getUser();
            showUnreadMsg(user == null ? 0 : ((MainActivity) mContext).getUnreadMsgCount());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        // Detaching the retained rootView lets onCreateView attach it to a new container later.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        // Paired with the registration in onCreateView, so each view lifecycle registers and
        // unregisters once.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed here rather than in onDestroyView, because the retained
        // rootView keeps it alive across view re-creations.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * @Description: (显示未读消息)
     * @Title: showUnreadMsg
     */
    @SuppressLint("SetTextI18n")
    public void showUnreadMsg(int count) {
        // The text is set even when the badge is hidden; any count above 0 shows it.
        if (tvMsgNum != null) {
            tvMsgNum.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            tvMsgNum.setText(String.valueOf(count));
        }
    }

    /**
     * 切换小区时，需要重新加载Tab及首个Tab下的技师列表
     */
    private void loadCategoryTab() {
        // Assumes CommunityManager returns supermarket info; a null community leaves all state
        // untouched.
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        boolean tabsAlreadyLoadSuccess = categoryTagsList != null && categoryTagsList.size() > 0;
        //旧的居住小区不为空，但是跟新选择的居住小区不一样
        if (community != null && (!tabsAlreadyLoadSuccess || !TextUtils.equals(mCommunityId, community.getId()))) {
            // Resets to the first tab; hasChangeTab makes refreshCategoryBar move the underline
            // and reapply map or list visibility once tabs arrive.
            hasChangeTab = true;
            categoryId = 0;
            clickPosition = 0;
            // mCommunityId is updated before the request, so after a failure a later call retries
            // only while categoryTagsList is still empty.
            mCommunityId = new String(community.getId());
            // clear removes every marker from the map, so mOverlays is emptied too and the next
            // technician diff rebuilds all markers.
            mBaiduMap.clear();
            if (mOverlays != null) {
                Overlay overlay = mOverlays.get(MAP_COMMUNITY_KEY);
                if (overlay != null) {
                    overlay.remove();
                }
                mOverlays.clear();
            }
            // The community's getLot value is used as longitude here and in every request URL.
            currll = new LatLng(community.getLat(), community.getLot());
            // Skipped on the first run, where onResume's delayed runnable animates to currll
            // instead.
            if (!isFirstRun) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(currll, 14.0f);
                        mBaiduMap.animateMapStatus(msu, 500);
                    }
                }, 100);
            }
            // isLocation marks this marker for the click handler and for refreshBaiduMapOverlays,
            // which both treat it apart from technicians.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isLocation", true);
            BitmapDescriptor markerCity = BitmapDescriptorFactory.fromResource(R.mipmap.map_state_edit_icon);
            OverlayOptions options = new MarkerOptions().position(currll).perspective(false).icon(markerCity)
                    .extraInfo(bundle);
            //在地图上添加Marker，并显示,覆盖物的marker需要调整时，用remove方法去掉当前的，再重新添加一个覆盖物
            Overlay overlay = mBaiduMap.addOverlay(options);
            mOverlays.put(MAP_COMMUNITY_KEY, overlay);

            // If encoding throws, the city stays empty and the request is sent with an empty
            // manualCity.
            String urlCityName = "";
            try {
                urlCityName = URLEncoder.encode(community.getCity(), "UTF-8");
            } catch (Exception e1) {
            }
            tvCity.setText(community.getName());//设置小区信息
            mProgressBarDialog.show();
            String url = DaowayApplication.BASE_URL + "/daoway/rest/technician/category?manualCity=" + urlCityName
                    + "&communityId=" + community.getId();
            DownloadTask mTask = new DownloadTask();
            mTask.cookieStatus = 2;
            mTask.cookiePath = "linjiacookie";
            mTask.mUrl = url;
            mTask.mIsSimple = true;
            mTask.mTag = "loadCategoryTab";
            mTask.mId = "loadCategoryTab" + urlCityName;
            DownloadCenter.getInstance(mContext).start(mTask, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject jsonObj) {
                    if (mContext == null) {
                        return;
                    }
                    // The raw array is cached only when it is non-empty; an empty response leaves
                    // categoryTagsList empty, and refreshCategoryBar then refills it from that
                    // cache.
                    JSONArray jsonArray = jsonObj.optJSONArray("data");
                    ArrayList<Category.TagsInfo> tagsList = new ArrayList<>();
                    Category.TagsInfo itemInfo;
                    Gson gson = new Gson();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            itemInfo = gson.fromJson(jsonArray.optJSONObject(i).toString(), Category.TagsInfo.class);
                            tagsList.add(itemInfo);
                        }
                        DB.saveAppointCategoryTags(mContext, jsonArray.toString());
                    }
                    if (categoryTagsList == null) {
                        categoryTagsList = new ArrayList<Category.TagsInfo>();
                    } else {
                        categoryTagsList.clear();
                    }
                    categoryTagsList.addAll(tagsList);
                    refreshCategoryBar();
                    if (mProgressBarDialog != null) {
                        mProgressBarDialog.cancel();
                    }
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(String error) {
                    // With cached tags the bar is rebuilt from the cache and the error view
                    // hidden; without them the error view depends on network state. The error
                    // toast is shown in both cases.
                    String tags = DB.getAppointCategoryTags(mContext);
                    if (tags != null) {
                        if (categoryTagsList == null) {
                            categoryTagsList = new ArrayList<Category.TagsInfo>();
                        } else {
                            categoryTagsList.clear();
                        }
                        try {
                            JSONArray jsonArray = new JSONArray(tags);
                            Category.TagsInfo itemInfo;
                            Gson gson = new Gson();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                itemInfo = gson.fromJson(jsonArray.optJSONObject(i).toString(), Category.TagsInfo.class);
                                categoryTagsList.add(itemInfo);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refreshCategoryBar();
                        if (noNetworkView != null) {
                            noNetworkView.setVisibility(View.GONE);
                        }
                    } else if (NetUtils.hasNetwork(mContext)) {
                        if (noNetworkView != null) {
                            noNetworkView.setVisibility(View.GONE);
                        }
                    } else {
                        noNetworkView.setVisibility(View.VISIBLE);
                    }
                    if (mProgressBarDialog != null) {
                        mProgressBarDialog.cancel();
                    }
                    MyToast.showToast(mContext, error);
                }
            });
        }
    }

    /**
     * 刷新选品分类Tab
     */
    private void refreshCategoryBar() {
        // An empty list is refilled from the DB cache before the "all" tag is checked.
        if (categoryTagsList == null || categoryTagsList.size() == 0) {
            initDefaultTags();
        }
        // Adds the "all" tag only when index 0 is not already one, so repeated rebuilds never
        // stack duplicates.
        if (categoryTagsList.size() == 0
                || !TextUtils.equals(categoryTagsList.get(0).getAlias(), CATEGORY_NAME_ALL)) {
            Category cate = new Category();
            Category.TagsInfo all = cate.new TagsInfo();
            all.setAlias(CATEGORY_NAME_ALL);
            categoryTagsList.add(0, all);
        }
        if (categorybar.getChildCount() > 0) {
            categorybar.removeAllViews();
        }
        // Tracks the tab whose cateId equals categoryId; if several match, the last one wins, and
        // with no match it stays 0.
        int currentPosition = 0; //要显示的默认标签位置，切换城市小区后默认显示第一个
        int index = 0;
        for (Category.TagsInfo itemInfo : categoryTagsList) {
            if (categoryId == itemInfo.getCateId()) {
                currentPosition = index;
            }
            addTextView(itemInfo, index);
            index++;
        }
        if (hasChangeTab) {
            hasChangeTab = false;
            int screenWidth = Util.getScreenWidth(mContext);
            // Offset from the first tab: on a 1080 px screen, position 2 gives 270 × 2 = 540 px.
            float to = ((float) screenWidth / 4f) * currentPosition;
            TranslateAnimation ta = new TranslateAnimation(0, to, 0, 0);
            ta.setDuration(100);
            ta.setFillAfter(true);
            slideView.startAnimation(ta);
            // No technician request is made here; in map mode the reload follows the camera move
            // started by loadCategoryTab.
            refreshMapViewStatus(); //列表状态修改完毕，继续切换列表和地图的tab
            // Tabs past the fourth are brought into view by scrolling so the tab before them is
            // first: position 5 on a 1080 px screen scrolls to 4 × 270 = 1080 px.
            if (currentPosition > 3) {
                int item = Util.getScreenWidth(mContext) / 4;
                int x = (currentPosition - 1) * item;
                mhsv.scrollTo(x, 0);
            }
        }
    }

    /**
     * 从本地缓存中获取技师分类标签
     */
    private void initDefaultTags() {
        // Always ends with a non-null list; a parse error keeps the tags parsed before it and
        // drops the rest.
        if (categoryTagsList == null) {
            categoryTagsList = new ArrayList<Category.TagsInfo>();
        } else {
            categoryTagsList.clear();
        }
        String tags = DB.getAppointCategoryTags(mContext);
        if (tags != null) {
            try {
                JSONArray jsonArray = new JSONArray(tags);
                Category.TagsInfo itemInfo;
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    itemInfo = gson.fromJson(jsonArray.optJSONObject(i).toString(), Category.TagsInfo.class);
                    categoryTagsList.add(itemInfo);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载技师数据
     *
     * @param isRefresh true=下拉刷新数据，false=上拉载入更多
     */
    protected void loadTechnicianList(boolean isRefresh) {
        // Defaults isShowHead to false.
        loadTechnicianList(isRefresh, false);
    }

    /**
     * 加载技师数据
     *
     * @param isRefresh  true=下拉刷新数据，false=上拉载入更多
     * @param isShowHead true=地图模式下技师列表为空时不处理覆盖物
     */
    private void loadTechnicianList(final boolean isRefresh, final boolean isShowHead) {
        if (mContext == null) {
            return;
        }
        if (isRefresh) {
            // A refresh restarts paging; load-more keeps the offset from the last successful
            // non-empty page.
            nextStart = 0;
        }
        // Map requests use 60 per call and list requests 50; the map URL sends no start or size.
        String url = getTechNearbyRequestString(nextStart, isShowMap ? 60 : 50);
        // A null URL, as in map mode before the first camera move sets currll, aborts without a
        // request or callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadTask mTask = new DownloadTask();
        mTask.mUrl = url;
        mTask.mIsSimple = true;
        mTask.mTag = "loadTechnicianList";
        mTask.mId = "loadTechnicianList" + categoryId;
        mTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(mTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                JSONArray jsonArray = jsonObj.optJSONArray("data");
                ArrayList<Technician> mList = new ArrayList<Technician>();
                Technician itemInfo;
                Gson gson = new Gson();
                boolean hasMore = false;
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        itemInfo = gson.fromJson(jsonArray.optJSONObject(i).toString(), Technician.class);
                        mList.add(itemInfo);
                    }
                    // The offset and hasMore advance only for a non-empty page, so paging stops
                    // when the server returns an empty page.
                    nextStart += isShowMap ? 60 : 50;//每次访问后都把下次访问的起始位置后移
                    hasMore = true;
                }
                // On refresh the old data stays visible until the response arrives, then it is
                // replaced and the list scrolls to the top.
                if (isRefresh) {
                    technicianList.clear();
                    if (mListView != null) {
                        mListView.smoothScrollToPositionFromTop(0, 0);
                    }
                }
                technicianList.addAll(mList);
                noNetworkView.setVisibility(View.GONE);
                refreshTechnicianView(hasMore, isShowHead);
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(mContext, error);
                if (noNetworkView != null) {
                    boolean hasNetWork = CommonUtils.isNetWorkConnected(mContext);
                    noNetworkView.setVisibility(hasNetWork ? View.GONE : View.VISIBLE);
                }
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.cancel();
                }
                if (mListView != null) {
                    // Reports finish with hasMore true, so a failed page does not mark the list as
                    // exhausted and can be retried.
                    mListView.onLoadFinish(true);
                    mListView.onRefreshFinish();
                }
            }
        });
    }

    /**
     * 获取技师列表的URL参数
     */
    private String getTechNearbyRequestString(int start, int size) {
        // Assumes a current community exists; its coordinates are the user's position in both
        // modes.
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        StringBuilder sb = new StringBuilder();
        sb.append(DaowayApplication.BASE_URL);
        sb.append("/daoway/rest/technicians/nearby");
        // Map mode searches around the camera center within the visible radius; list mode uses the
        // community as both center and user position and adds paging.
        if (isShowMap) { //显示地图状态
            if (currll == null) {
                return null;
            }
            sb.append("/map");
            sb.append("?lng=");
            sb.append(currll.longitude);
            sb.append("&lat=");
            sb.append(currll.latitude);
            sb.append("&radius=");
            sb.append(distance);
            sb.append("&userLng=");
            sb.append(community.getLot());
            sb.append("&userLat=");
            sb.append(community.getLat());
        } else {
            sb.append("/list");
            sb.append("?userLng=");
            sb.append(community.getLot());
            sb.append("&userLat=");
            sb.append(community.getLat());
            sb.append("&lng=");
            sb.append(community.getLot());
            sb.append("&lat=");
            sb.append(community.getLat());
            sb.append("&start=");
            sb.append(start);
            sb.append("&size=");
            sb.append(size);
            // Example list URL:
            // .../technicians/nearby/list?userLng=..&userLat=..&lng=..&lat=..&start=0&size=50&sortBy=fast&city=..
            // .
            if (categoryId == 0 && !TextUtils.isEmpty(sort_by)) {
                sb.append("&sortBy=");
                sb.append(sort_by);
            }
            // Building a list URL also shows the progress dialog, which the load callbacks cancel.
            if (mProgressBarDialog != null) {
                mProgressBarDialog.show();
            }
        }
        try {
            sb.append("&city=");
            sb.append(URLEncoder.encode(community.getCity(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (categoryId != 0) { //为零为全部分类
            sb.append("&category=");
            sb.append(categoryId);
        }
        // userId is added only for a logged-in user.
        User user = UserManager.getInstance(mContext).getUser();
        if (user != null) {
            sb.append("&userId=");
            sb.append(user.getUserId());
        }
        return sb.toString();
    }

    /**
     * 刷新技师列表和地图覆盖物
     *
     * @param hasMore view = true=载入更多，false=没有更多了
     */
    private void refreshTechnicianView(boolean hasMore) {
        // Defaults isShowHead to false.
        refreshTechnicianView(hasMore, false);
    }

    /**
     * 刷新技师列表和地图覆盖物
     *
     * @param hasMore  view = true=载入更多，false=没有更多了
     * @param isShowHead true=地图模式下技师列表为空时不处理覆盖物
     */
    private void refreshTechnicianView(boolean hasMore, boolean isShowHead) {
        if (isShowMap) { //显示地图
            // Each map refresh starts a new round; stamps older than this make pending MyTask
            // results drop themselves.
            currentLoadingFlag++;
            nodataLayout.setVisibility(View.GONE);
            if (mOverlays == null) {
                mOverlays = new HashMap<String, Overlay>();
            }
            if (tempOverlayMaps == null) {
                tempOverlayMaps = new HashSet<String>();
            } else {
                tempOverlayMaps.clear();
            }
            // Every key starts as a removal candidate; each technician found in this round is
            // taken out, and resetOverlays removes what is left.
            tempOverlayMaps.addAll(mOverlays.keySet());
            int position = -1; //当前点中技师的位置，-1表示没有点中的
            if (technicianList.size() != 0 || !isShowHead) {
                int index = 0;
                for (Technician tech : technicianList) {
                    // A technician with exactly 0/0 coordinates has no usable position. Index is
                    // still advanced so position keeps matching the technician's list index.
                    if (tech.getLastLat() == 0 && tech.getLastLng() == 0) { //经纬度为0
                        index++;
                        continue;
                    }
                    // Stamped with the round, so a MyTask started now is honored only if no later
                    // refresh begins before it finishes.
                    tech.setListIndex(currentLoadingFlag); //这个标志只有列表更新时，才会变化
                    String dwid = tech.getDwid();
                    if (TextUtils.equals(dwid, checkHeadDwid)) { //这是当前点中的
                        position = index;
                    }
                    Overlay overlay = mOverlays.get(dwid);
                    boolean remove = false;
                    if (overlay != null) { //如果覆盖物已添加了，则判断指定范围内是否有变化比较大，有则需要刷新
                        Bundle bundle = overlay.getExtraInfo();
                        double oldLat = bundle.getDouble("lat");
                        double oldLng = bundle.getDouble("lng");
                        // A marker is redrawn if the selected technician's marker is not drawn
                        // selected, or if the previous selection's marker is still drawn selected.
                        if ((TextUtils.equals(dwid, checkHeadDwid) && !bundle.getBoolean("isSelected", false))
                                || (TextUtils.equals(dwid, oldCheckHeadDwid) && bundle.getBoolean("isSelected", false))) {
                            remove = true; //选中状态改变了
                        } else {
                            double dis = getDistance(oldLat, oldLng, tech.getLastLat(), tech.getLastLng());
                            // Example: a latitude change of 0.001° is about 111.3 m, so the marker
                            // is rebuilt; a shift under 50 m keeps the existing marker.
                            if (dis > 50) { //同一个覆盖物，相差50米就重新创建一个覆盖物
                                remove = true;
                            }
                        }
                        if (remove) {
                            overlay = mOverlays.get(dwid);
                            if (overlay != null) {
                                overlay.remove();
                            }
                            // Builds asynchronously; the old marker is already gone, so the
                            // technician has no marker until MyTask or the image load finishes.
                            setOverlay(tech);
                        }
                        tempOverlayMaps.remove(dwid);//没在本轮数据中出现的覆盖物之后会被清除
                    } else {
                        setOverlay(tech);
                    }
                    index++;
                }
            }
            resetOverlays(tempOverlayMaps);
            // A selection that is absent from this round's data is dropped, and the pager is
            // hidden.
            if (position == -1) {
                checkHeadDwid = null;
            }
            if (checkHeadDwid != null) {
                oldCheckHeadDwid = new String(checkHeadDwid);
            }
            refreshTechnicianViewPager(position);
        } else {
            // In list mode the adapter is created once; its button callback opens the card
            // activity at the tag index over the whole list.
            if (mTechnicianAdapter != null) {
                mTechnicianAdapter.notifyDataSetChanged();
            } else {
                mTechnicianAdapter = new AppointTechAdapter(mContext, technicianList, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        openTechnicianInfoActivity(index, technicianList, true);
                    }
                });
                mListView.setAdapter(mTechnicianAdapter);
            }
            boolean isEmpty = technicianList == null || technicianList.size() == 0;
            nodataLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // The no-data button leads to category details, so it is shown only when a specific
            // category is selected.
            if (categoryId != 0) {
                nodataBtn.setVisibility(View.VISIBLE);
            } else {
                nodataBtn.setVisibility(View.GONE);
            }
            mListView.onLoadFinish(hasMore);
            mListView.onRefreshFinish();
        }
        if (mProgressBarDialog != null) {
            mProgressBarDialog.cancel();
        }
    }

    /**
     * 设置一个覆盖物
     */
    private void setOverlay(Technician tech) {
        // Each call replaces myTask, so only the most recent task can be cancelled from
        // onHiddenChanged.
        myTask = new MyTask(this);
        myTask.execute(tech);
    }

    private MyTask myTask;

    /**
     * Builds a marker bitmap off the UI thread, then draws the marker on it; a WeakReference keeps
     * the task from holding the fragment.
     */
    private static class MyTask extends AsyncTask<Technician, Void, Technician> {

        private WeakReference<AppointTechnicianFragment> fragmentReference;

        MyTask(AppointTechnicianFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected Technician doInBackground(Technician... params) {
            Technician tech = params[0];
            // Memory cache first, then a half-size decode of the disk-cached file, which is put
            // back into memory for later rounds.
            Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(tech.getHeadPhoto());
            if (bitmap == null) {
                try {
                    String filePath = ImageLoader.getInstance().getDiskCache().get(tech.getHeadPhoto()).getPath();
                    BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                    // inSampleSize 2 halves each dimension, so a 200×200 photo decodes to 100×100,
                    // a quarter of the pixels.
                    bitmapOption.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(filePath, bitmapOption);
                    if (bitmap != null) {
                        ImageLoader.getInstance().getMemoryCache().put(tech.getHeadPhoto(), bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tech.setTechBitmap(bitmap);
            return tech;
        }

        @Override
        protected void onPostExecute(Technician tech) {
            AppointTechnicianFragment fragment = fragmentReference.get();
            // Drops results from older rounds: a technician stamped 7 is ignored once a refresh
            // has moved the flag to 8.
            if (fragment.currentLoadingFlag > tech.getListIndex()) {
                return;
            }
            if (tech.getTechBitmap() == null) {
                fragment.loadMarkerView(tech);
            } else {
                fragment.createMarkerView(tech, tech.getTechBitmap());
            }
        }
    }

    /**
     * Returns decode options with the given sample size; garbage collection is requested first.
     */
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return options;
    }

    /**
     * 刷新ViewPager显示内容
     *
     * @param position 显示的item下标，如果为-1则隐藏该view
     */
    private void refreshTechnicianViewPager(int position) {
        // -1 or an empty list hides the cards and shows the booking entry instead.
        if (position == -1 || technicianList == null || technicianList.size() == 0) { //隐藏ViewPager显示
            mViewPager.setVisibility(View.GONE);
            mTvBooking.setVisibility(View.VISIBLE);
        } else {
            mTvBooking.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
            if (mMapTechListAdapter == null) {
                mMapTechListAdapter = new MyPagerAdapter(technicianList);
                mViewPager.setAdapter(mMapTechListAdapter);
            } else {
                mMapTechListAdapter.notifyDataSetChanged();
            }
            // checkHeadDwid is already set by the callers, so the onPageSelected fired by
            // setCurrentItem finds it equal and redraws nothing.
            if (mViewPager.getCurrentItem() != position) {
                mViewPager.setCurrentItem(position, false);
            }
        }
    }

    /**
     * 根据Bitmap的对象显示一个覆盖物，并且将该覆盖物添加到集合中保存
     */
    private void getBitmapAddOverlay(final Technician technician) {
        // Synchronous counterpart of MyTask used for selection changes; it does not store the
        // decoded bitmap in the memory cache and is not subject to the round check.
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(technician.getHeadPhoto());
        if (bitmap == null) {
            try {
                String filePath = ImageLoader.getInstance().getDiskCache().get(technician.getHeadPhoto()).getPath();
                bitmap = BitmapFactory.decodeFile(filePath, getBitmapOption(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            loadMarkerView(technician);
        } else {
            createMarkerView(technician, bitmap);
        }
    }

    /**
     * 把没出现在当前集合内的overlay经纬度集合，对应的覆盖物清除
     */
    private void resetOverlays(Set<String> tempOverlayMaps) {
        // Removes the markers named by leftover keys from both the map and mOverlays; the
        // community key is kept.
        for (String key : tempOverlayMaps) {
            if (TextUtils.equals(key, MAP_COMMUNITY_KEY)) {
                continue;
            }
            Overlay overlay = mOverlays.get(key);
            if (overlay != null) {
                overlay.setVisible(false);
                overlay.remove();
                mOverlays.remove(key);
            }
        }
    }

    /**
     * 创建技师所在的地图覆盖物显示视图
     */
    private void createMarkerView(final Technician tech, Bitmap bitmap) {
        // Any existing marker for this dwid is removed first, so each technician has at most one
        // marker.
        try {
            Overlay overlay = mOverlays.get(tech.getDwid());
            if (overlay != null) {
                overlay.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        boolean isCheckHead = TextUtils.equals(tech.getDwid(), checkHeadDwid);
        // The selected style is larger (45dp versus 35dp avatar), uses a different background,
        // sits on top with zIndex 5 and anchors at 0.9 of its height instead of the bottom.
        float anchorY = isCheckHead ? 0.9f : 1.0f;
        linearLayout.setBackgroundResource(isCheckHead ? R.mipmap.img_map_t_head_bg_1 : R.mipmap.img_map_t_head_bg_0);
        CircleImageView imageView = new CircleImageView(mContext);
        LinearLayout.LayoutParams lp;
        if (isCheckHead) {
            linearLayout.setPadding(0, DisplayUtil.dip2px(mContext, 5.5f), 0, 0);
            int tempWidth = DisplayUtil.dip2px(mContext, 45);
            lp = new LinearLayout.LayoutParams(tempWidth, tempWidth);
        } else {
            linearLayout.setPadding(0, DisplayUtil.dip2px(mContext, 2.5f), 0, 0);
            int tempWidth = DisplayUtil.dip2px(mContext, 35);
            lp = new LinearLayout.LayoutParams(tempWidth, tempWidth);
        }
        imageView.setLayoutParams(lp);
        // A null bitmap leaves an empty avatar inside the background, so failed loads still get a
        // marker.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        linearLayout.addView(imageView);
        String dwid = tech.getDwid();
        LatLng technicianLL = new LatLng(tech.getLastLat(), tech.getLastLng());
        BitmapDescriptor markerCity = BitmapDescriptorFactory.fromView(linearLayout);
        // lat, lng and isSelected are read back by refreshTechnicianView to decide whether this
        // marker must be redrawn.
        Bundle bundle = new Bundle();
        bundle.putString("dwid", dwid);
        bundle.putDouble("lat", tech.getLastLat());
        bundle.putDouble("lng", tech.getLastLng());
        bundle.putBoolean("isSelected", isCheckHead);
        OverlayOptions options = new MarkerOptions().position(technicianLL).icon(markerCity).perspective(false)
                .zIndex(isCheckHead ? 5 : 1).anchor(0.5f, anchorY).extraInfo(bundle);
        //在地图上添加Marker，并显示,覆盖物的marker需要调整时，用remove方法去掉当前的，再重新添加一个覆盖物
        Overlay overlay = mBaiduMap.addOverlay(options);
        overlay.setVisible(true);
        mOverlays.put(dwid, overlay);
        // mOverlays also holds the community marker, so the sweep runs when the marker count
        // including it equals technicianList.size().
        if (mOverlays.size() == technicianList.size()) {
            refreshBaiduMapOverlays();
        }
    }

    /**
     * 刷新地图上的覆盖物
     */
    private void refreshBaiduMapOverlays() {
        // Needs latLngBounds from a finished camera move; removes markers inside the visible area
        // whose dwid is not a key of mOverlays, leaving the community marker.
        if (latLngBounds != null) {
            try {
                List<Marker> markers = mBaiduMap.getMarkersInBounds(latLngBounds);
                Bundle bundle;
                String clearDwid;
                for (Marker marker : markers) {
                    bundle = marker.getExtraInfo();
                    if (bundle != null) {
                        if (bundle.getBoolean("isLocation")) {
                            continue;
                        }
                        clearDwid = bundle.getString("dwid");
                        if(!mOverlays.containsKey(clearDwid)) {
                            marker.remove();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载marker图片
     */
    private void loadMarkerView(final Technician tech) {
        // Loads over the network; a failure and a cancellation both still draw a marker with an
        // empty avatar, and no round check is applied here.
        ImageLoader.getInstance().loadImage(tech.getHeadPhoto(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                System.out.println("onLoadingStarted dwid = " + tech.getDwid());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                createMarkerView(tech, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                createMarkerView(tech, bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                createMarkerView(tech, null);
            }
        });
    }

    /**
     * 点击小区位置标记时提示更换服务地址
     */
    private void showChangeCommunityDialog() {
        final MyAlertDialog dialog = new MyAlertDialog(mContext);
        dialog.setCancelable(false);
        dialog.setTitle("设置服务地址？");
        dialog.setMessage("系统将根据您指定的这个位置推荐附近技师，距离越近的技师越容易约成功");
        // The stay-here button has no listener; the change-address button opens LocationActivity,
        // and a new community is picked up by loadCategoryTab when the fragment resumes.
        dialog.setNegativeButton("就在这里", null);
        dialog.setPositiveButton("更换地址", new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, LocationActivity.class);
                startActivityForResult(intent, 101);
            }
        });
    }

    /**
     * 显示技师信息
     */
    @SuppressLint("DefaultLocale")
    private void showTechnicianInfoView(View view, Technician tech, int index) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.map_tech_iv_icon);
        TextView tvName = (TextView) view.findViewById(R.id.map_tech_tv_name);
        TextView tvType = (TextView) view.findViewById(R.id.map_tech_tv_type);
        TextView tvShop = (TextView) view.findViewById(R.id.map_tech_tv_shop);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.map_tech_ratingbar);
        TextView tvOrderNum = (TextView) view.findViewById(R.id.map_tech_text_order_num);
        TextView tvDesc = (TextView) view.findViewById(R.id.map_tech_tv_desc);
        TextView tvToday = (TextView) view.findViewById(R.id.map_tech_tv_today);
        TextView tvGoInfo = (TextView) view.findViewById(R.id.map_tech_tv_go_info);
        View tvClose = view.findViewById(R.id.map_tech_btn_close);
        View btnInfo = view.findViewById(R.id.appoint_tech_info_btn);
        // The card index is put on both buttons so onClick can read the technician's serviceId
        // from technicianList.
        tvGoInfo.setTag(index);
        btnInfo.setTag(index);
        tvClose.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        tvGoInfo.setOnClickListener(this);

        ImageLoader.getInstance().displayImage(tech.getHeadPhoto(), imgIcon, optionsCircle);
        tvName.setText(tech.getName());
        tvType.setText(tech.getTags());
        // Today's availability takes precedence over tomorrow's; with neither, the label is
        // hidden.
        if (tech.isTodayCanAppointment()) {
            tvToday.setVisibility(View.VISIBLE);
            tvToday.setText("今日可约");
        } else if (tech.isTomorrowCanAppointment()) {
            tvToday.setVisibility(View.VISIBLE);
            tvToday.setText("明日可约");
        } else {
            tvToday.setVisibility(View.GONE);
        }
        int commentNum = tech.getCommentNum();
        // Example: 12 comments at rate 0.956 show "评论12条  好评95.6%"; with no comments and rate 0
        // the text is empty.
        String comment_num = commentNum == 0 ? "" : String.format(Locale.CHINA, "评论%d条", commentNum);
        double rate = tech.getPositiveCommentRate();
        if (rate > 0) {
            DecimalFormat df = new DecimalFormat("#0.##");
            String good = String.format("好评%s%%", df.format(rate * 100.0));
            tvOrderNum.setText(String.format("%s  %s", comment_num, good));
        } else {
            tvOrderNum.setText(String.format("%s", comment_num));
        }

        float level;
        try {
            level = Float.parseFloat(tech.getLevel());
        } catch (NumberFormatException | NullPointerException e) {
            level = 5.0f;
        }
        ratingBar.setRating(level);
        tvDesc.setText(tech.getDescription());
        tvShop.setText(tech.getServiceTitle());
        // The pronoun in the booking text is chosen from the sex field; any value other than "女"
        // gives "他".
        String ta = TextUtils.equals("女", tech.getSex()) ? "她" : "他";
        tvGoInfo.setText(String.format("约%s来", ta));
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored before anything is logged.
        if (Util.isFastDoubleClick()) {
            return;
        }
        saveClickAction(getClass().getSimpleName(), v.getId());
        switch (v.getId()) {
            case R.id.appoint_technician_tv_direct_booking: //搜索框
                startSpeechActivity();
                break;
            case R.id.my_order_image_chat:
                if (!isLogin()) {
                    return;
                }
                Intent intent = new Intent(mContext, MsgListActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.my_order_tv_change_map:
                checkShowMapView();
                break;
            case R.id.my_order_tv_change_list:
                if (isShowMap) {
                    isShowMap = false;
                    // Switching to the list resets sorting to the default and reloads from the
                    // first page.
                    sort_by = "fast"; //默认推荐顺序
                    refreshMapViewStatus();
                    refreshTabButtonStatus();
                    loadTechnicianList(true);
                }
                break;
            case R.id.appoint_technician_btn_location:
                Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
                // When the view is flat and the center is more than a tiny offset from the
                // community, it recenters flat; otherwise it toggles tilt at the community.
                // Example: already centered and flat → tilts to -45; tilted → flattens to 0.
                if (!isOverlook && (Math.abs(community.getLat() - currll.latitude) > 0.000001
                        || Math.abs(community.getLot() - currll.longitude) > 0.00001)) {
                    MapStatusUpdate msu = MapStatusUpdateFactory
                            .newLatLngZoom(new LatLng(community.getLat(), community.getLot()), zoom);
                    mBaiduMap.animateMapStatus(msu, 500);
                } else {
                    LatLng locationLl = new LatLng(community.getLat(), community.getLot());
                    MapStatus mapStatus = new MapStatus.Builder().overlook(isOverlook ? 0f : -45f)
                            .target(locationLl).zoom(zoom).build();
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
                    mBaiduMap.animateMapStatus(mapStatusUpdate, 500);
                }
                break;
            case R.id.appoint_technician_btn_chat:
                Intent intent1 = new Intent(mContext, TechInfoCardActivity.class);
                intent1.putExtra("isShowMenu", true);
                intent1.putExtra("load_recommend", true);
                startActivity(intent1);
                break;
            case R.id.appoint_technician_btn_demand:
                if (!isLogin()) {
                    return;
                }
                Intent intent2 = new Intent(mContext, MyDemandActivity.class);
                startActivity(intent2);
                break;
            case R.id.nodata_btn:
                if (categoryId == 0) {
                    return;
                }
                Intent intent3 = new Intent(mContext, CategoryDetailsActivity.class);
                intent3.putExtra("category_id", String.valueOf(categoryId));
                startActivity(intent3);
                break;
            case R.id.appoint_technician_list_tab_btn1:
                // Each sort button reloads only when it changes the sort, so tapping the current
                // one does nothing.
                if (!TextUtils.equals(sort_by, "fast")) {
                    sort_by = "fast";
                    refreshTabButtonStatus();
                    loadTechnicianList(true);
                }
                break;
            case R.id.appoint_technician_list_tab_btn2:
                if (!TextUtils.equals(sort_by, "comment")) {
                    sort_by = "comment";
                    refreshTabButtonStatus();
                    loadTechnicianList(true);
                }
                break;
            case R.id.appoint_technician_list_tab_btn3:
                if (!TextUtils.equals(sort_by, "favorite")) {
                    sort_by = "favorite";
                    refreshTabButtonStatus();
                    loadTechnicianList(true);
                }
                break;
            case R.id.appoint_technician_list_tab_btn4:
                if (!TextUtils.equals(sort_by, "time")) {
                    sort_by = "time";
                    refreshTabButtonStatus();
                    loadTechnicianList(true);
                }
                break;
            case R.id.appoint_tech_info_btn:
            case R.id.map_tech_tv_go_info:
                DaowayApplication.setOrderClickAction("staffmap");
                int index = (Integer) v.getTag();
                Intent intent4 = new Intent(mContext, TechnicianInfoActivity.class);
                // The technician id comes from the current selection and the serviceId from the
                // tapped card's index; the two match because the selection follows the visible
                // page.
                intent4.putExtra("technicianId", checkHeadDwid);
                intent4.putExtra("serviceId", technicianList.get(index).getServiceId());
                startActivity(intent4);
                break;
            case R.id.map_tech_btn_close:
                // Same effect as tapping the map: the card is hidden and the formerly selected
                // marker is redrawn.
                checkHeadDwid = null;
                refreshTechnicianView(true);
                break;
            case R.id.my_order_btn_refresh:
                mProgressBarDialog.show();
                loadTechnicianList(true);
                break;
            case R.id.home_btn_select_city:
                Intent intent5 = new Intent(mContext, LocationActivity.class);
                startActivityForResult(intent5, 101);
                break;
        }
    }

    /**
     * 切换地图显示
     */
    public void checkShowMapView() {
        // Reloads only when switching from the list; calling it in map mode does nothing.
        if (!isShowMap) {
            isShowMap = true;
            refreshMapViewStatus();
            loadTechnicianList(true);
        }
    }

    /**
     * 添加分类的标题
     */
    private void addTextView(Category.TagsInfo tagsInfo, int position) {
        TextView tv = new TextView(mContext);
        // The tab at clickPosition is colored as selected, so a rebuild keeps the highlight on the
        // current index.
        if (position == clickPosition) {
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
        } else {
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER);
        // The "all" tag is shown with the title 推荐技师 instead of its alias.
        if (TextUtils.equals(tagsInfo.getAlias(), CATEGORY_NAME_ALL)) {
            tv.setText("推荐技师");
        } else {
            tv.setText(tagsInfo.getAlias());
        }
        tv.setOnClickListener(new MyClickListener());
        tv.setTag(position);
        // Every tab is a quarter of the screen wide, so four fit across, and the underline offsets
        // are multiples of that width.
        tv.setLayoutParams(new ViewGroup.LayoutParams(Util.getScreenWidth(mContext) / 4,
                ViewGroup.LayoutParams.MATCH_PARENT));
        categorybar.addView(tv);
    }

    private class MyOnPageChangeListener implements OnPageChangeListener {
        /**
         * Swiping to a card selects its technician: the previous selection's marker is redrawn
         * unselected, then the new one selected, both synchronously. The camera does not move.
         */
        @Override
        public void onPageSelected(int position) {
            if (technicianList != null && technicianList.size() > position) {
                Technician tech = technicianList.get(position);
                if (tech != null) {
                    if (!TextUtils.equals(checkHeadDwid, tech.getDwid())) {
                        checkHeadDwid = tech.getDwid();
                        for (Technician technician : technicianList) {
                            if (TextUtils.equals(technician.getDwid(), oldCheckHeadDwid)) {
                                Overlay overlay = mOverlays.get(oldCheckHeadDwid);
                                if (overlay != null) {
                                    overlay.remove();
                                }
                                getBitmapAddOverlay(technician);
                                break;
                            }
                        }
                        Overlay overlay = mOverlays.get(checkHeadDwid);
                        if (overlay != null) {
                            overlay.remove();
                        }
                        getBitmapAddOverlay(tech);
                        oldCheckHeadDwid = new String(checkHeadDwid);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Holds the same list as the fragment, so its count follows each in-place refill.
         */
        private ArrayList<Technician> mList;

        private MyPagerAdapter(ArrayList<Technician> techList) {
            mList = techList;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh card view is inflated per page and filled from the technician at that index.
            View rootView = View.inflate(mContext, R.layout.layout_fragment_map_technician_info, null);
            Technician tech = mList.get(position);
            showTechnicianInfoView(rootView, tech, position);
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page rebuild on notifyDataSetChanged, so cards reflect a
            // refilled list.
            return POSITION_NONE;
        }
    }

    private class MyClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (Util.isFastDoubleClick()) {
                return;
            }
            saveClickAction(getClass().getSimpleName(), v.getId());
            // Recolors the old and new tabs before the underline moves and data loads.
            TextView child = (TextView) categorybar.getChildAt(clickPosition);
            child.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
            TextView tv = (TextView) v;
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
            startAnimAndLoadData(v);
        }
    }

    private void startAnimAndLoadData(View view) {
        View childAt = categorybar.getChildAt(clickPosition);
        // With no tab at clickPosition, as on an empty bar, nothing changes.
        if (childAt == null) {
            return;
        }
        int[] location = new int[2];
        childAt.getLocationInWindow(location);
        int from = location[0];
        view.getLocationInWindow(location);
        int to = location[0];
        clickPosition = (Integer) view.getTag();
        categorybar.getChildAt(0).getLocationInWindow(location);
        // Window x positions are turned into bar-relative ones by adding the negated x of the
        // first tab. Example: first tab at -270, old tab at 0 and new tab at 270 give an animation
        // from 270 to 540.
        int offset = -location[0];
        startTranslateAnimation(from, to, offset);
        categoryId = categoryTagsList.get(clickPosition).getCateId();
        // Sort buttons are shown only for the "all" category, matching the sortBy rule in the
        // request URL.
        listTabLayout.setVisibility(categoryId != 0 ? View.GONE : View.VISIBLE);
        loadTechnicianList(true);
    }

    private void startTranslateAnimation(float from, float to, int offset) {
        from += offset;
        to += offset;
        TranslateAnimation ta = new TranslateAnimation(from, to, 0, 0);
        ta.setDuration(100);
        ta.setFillAfter(true);
        slideView.startAnimation(ta);
    }

    private class MyOnItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
            DaowayApplication.setOrderClickAction("stafflist");
            // The row's id, not its position, is used as the index into technicianList.
            index = (int) id;
            // Copies the list with the tapped technician first: tapping B in [A, B, C] opens index
            // 0 of [B, A, C].
            ArrayList<Technician> tempList = new ArrayList<Technician>();
            for (int i = 0; i < technicianList.size(); i++) {
                if (index == i) {
                    tempList.add(0, technicianList.get(i));
                } else {
                    tempList.add(technicianList.get(i));
                }
            }
            openTechnicianInfoActivity(0, tempList);
        }
    }

    public class MyRefreshListene implements OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pull-to-refresh restarts paging; load-more appends the next page.
            loadTechnicianList(true);
        }

        @Override
        public void onLoadMoreData() {
            loadTechnicianList(false);
        }
    }

    private void openTechnicianInfoActivity(int index, ArrayList<Technician> tempList) {
        openTechnicianInfoActivity(index, tempList, false);
    }

    private void openTechnicianInfoActivity(int index, ArrayList<Technician> tempList, boolean isCard) {
        if (isCard) {
            ((DaowayApplication) ((MainActivity) mContext).getApplication()).setTechnicianList(tempList);
            Intent intent4 = new Intent(mContext, TechInfoCardActivity.class);
            intent4.putExtra("position", index);
            intent4.putExtra("isShowMenu", true);
            startActivity(intent4);
        } else {
            Intent intentInfo = new Intent(mContext, TechnicianInfoActivity.class);
            Technician technician = tempList.get(index);
            intentInfo.putExtra("technicianId", technician.getDwid());
            intentInfo.putExtra("position", index);
            intentInfo.putExtra("serviceId", technician.getServiceId());
            startActivity(intentInfo);
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // Returns false at the first denied result; an empty array yields true.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onMapStatusChange(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0) {
        // Cancels a reload still pending from an earlier gesture, so continuous movement loads
        // once after it settles.
        mHander.removeMessages(0);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0, int reason) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        currll = mapStatus.target;
        latLngBounds = mapStatus.bound;
        // The radius is the distance from the center down to the southern edge at the same
        // longitude. Example: center at latitude 39.90 and southern edge at 39.86 give about
        // 4452.7 m.
        distance = getDistance(latLngBounds.southwest.latitude, currll.longitude, currll.latitude,
                currll.longitude);
        // Any tilt counts as overlook and switches the location button icon, and the next tap
        // flattens the view.
        isOverlook = mapStatus.overlook != 0f;
        if (isOverlook) {
            ibLocation.setImageResource(R.mipmap.img_map_to_location3d);
        } else {
            ibLocation.setImageResource(R.mipmap.img_map_to_location);
        }
        // The reload runs 500 ms after the camera settles unless another move starts first.
        mHander.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 计算两个经纬度之间的距离，单位：米
     */
    private double getDistance(double beginLat, double beginLng, double endLat, double endLng) {
        double radLat1 = beginLat * Math.PI / 180.0;
        double radLat2 = endLat * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = beginLng * Math.PI / 180.0 - endLng * Math.PI / 180.0;
        // Haversine formula on a sphere of EARTH_RADIUS kilometres.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Kilometres times 10000 gives decimetres; rounding and dividing by 10 gives metres to one
        // decimal. Example: 0.11132 km gives 1113.2, rounded to 1113, so 111.3 m.
        s = Math.round(s * 10000) / 10f;
        return s;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the favorite flag of the first technician whose technicianId matches; no
            // view refresh is triggered here.
            if (intent != null && technicianList != null) {
                String technicianId;
                boolean isFavorite;
                try {
                    technicianId = intent.getStringExtra("technicianId");
                    isFavorite = intent.getBooleanExtra("isFavorite", false);
                    for (Technician technician : technicianList) {
                        if (TextUtils.equals(technicianId, technician.getTechnicianId())) {
                            technician.setFavorite(isFavorite);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passing isMap true sets list mode and false sets map mode; cate becomes the category filter.
     */
    public void changeMap(boolean isMap, int cate) {
        this.categoryId = cate;
        isShowMap = !isMap;
        if (categoryTagsList != null && categoryTagsList.size() > 0) {
            // A category missing from the tabs falls back to position 0 for the underline and
            // scroll, while categoryId keeps the passed value.
            int position = 0;
            for (int i = 0; i < categoryTagsList.size(); i++) {
                if (cate == categoryTagsList.get(i).getCateId()) {
                    position = i;
                    break;
                }
            }
            float to = ((float) Util.getScreenWidth(mContext) / 4f) * position;
            TranslateAnimation ta = new TranslateAnimation(0, to, 0, 0);
            ta.setDuration(100);
            ta.setFillAfter(true);
            slideView.startAnimation(ta);
            loadTechnicianList(true);
            if (position > 3) {
                int item = Util.getScreenWidth(mContext) / 4;
                int x = (position - 1) * item;
                mhsv.scrollTo(x, 0);
            }
            refreshMapViewStatus();
        } else {
            // Without tabs, the underline and view update are left to refreshCategoryBar through
            // hasChangeTab.
            hasChangeTab = true;
        }
    }

    private void refreshMapViewStatus() {
        // Only visibility and title selection change here; loading is left to the caller.
        if (isShowMap) {
            mapView.setVisibility(View.VISIBLE);
            nodataLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            tvTitleList.setSelected(false);
            tvTitleMap.setSelected(true);
        } else {
            mapView.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            tvTitleList.setSelected(true);
            tvTitleMap.setSelected(false);
            listTabLayout.setVisibility(categoryId == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshTabButtonStatus() {
        listTabBtn1.setSelected(false);
        listTabBtn2.setSelected(false);
        listTabBtn3.setSelected(false);
        listTabBtn4.setSelected(false);
        // An empty or unknown sort value is reset to fast, so exactly one button ends up selected.
        if (TextUtils.isEmpty(sort_by)) {
            sort_by = "fast";
        }
        if (TextUtils.equals(sort_by, "fast")) {
            listTabBtn1.setSelected(true);
        } else if (TextUtils.equals(sort_by, "comment")) {
            listTabBtn2.setSelected(true);
        } else if (TextUtils.equals(sort_by, "favorite")) {
            listTabBtn3.setSelected(true);
        } else if (TextUtils.equals(sort_by, "time")) {
            listTabBtn4.setSelected(true);
        } else {
            sort_by = "fast";
            listTabBtn1.setSelected(true);
        }
    }

    public void startSpeechActivity() {
        // Ignored until the fragment has resumed or been shown once.
        if (isResume) {
            Intent intent = new Intent(mContext, SpeechAppointTechActivity.class);
            startActivity(intent);
            ((MainActivity) mContext).overridePendingTransition(R.anim.activity_close_in, 0);
        }
    }

    /**
     * Any message triggers a full refresh; only the delayed message 0 from onMapStatusChangeFinish
     * is sent here.
     */
    private Handler mHander = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            loadTechnicianList(true);
            return false;
        }
    });
}
