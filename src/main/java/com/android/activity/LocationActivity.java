/*
 * Lets the user pick the community the app serves, from a GPS fix, a map drag, a city list, a
 * search screen or a saved address. onCreate reads the caller's extras and the current selection,
 * builds the views, shows a placeholder row and loads saved addresses. onStart then checks the
 * location permission; a granted request starts a one-shot Baidu location fix that feeds loadCity,
 * and loadCity feeds loadData, which rebuilds the nearby list. Tapping a row resolves it to server
 * data, and startMainActivity stores the choice and leaves. The isRequireCheck flag, shared across
 * lifecycle and click handlers, stops onStart from checking the permission again after a child
 * screen or the permission dialog returns.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.application.CrashHandler;
import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.SupermarketInfo;
import com.android.control.category.CategoryManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyVerticalScrollView;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BackBaseActivity implements BaiduMap.OnMapStatusChangeListener {

    /**
     * Request code for LocationSearchActivity; onActivityResult pairs it with RESULT_OK and reads
     * a serialized SupermarketInfo from the "supermarketInfo" extra.
     */
    public static final int INTENT_SEARCH_RESULT = 11000;

    private TextView tvTitleCity;

    private MapView mapView;
    private BaiduMap baiduMap;
    private TextView tvText;

    private LinearLayout locationStatusLayout,
            addressSaveLayout;

    private LinearLayout btnOpen;
    private TextView btnText;

    private TextView topTv;

    private LocationClient mLocClient;

    /**
     * When true, back actions call mFinish instead of finish, and startMainActivity opens
     * MainActivity rather than returning a result.
     */
    private boolean isFromWelcome;

    /**
     * Cleared by checkPermission and before each child activity is launched, so the next onStart
     * skips the check once; onStart then sets it back to true.
     */
    private boolean isRequireCheck;// 是否需要检测后台定位权限，设置完返回后不需要再检测

    /**
     * Built on first use by showMissingPermissionDialog and reused on later denials.
     */
    private MyAlertDialog pBuilder;
    /**
     * Id of the currently selected community, used to tag matching rows in both lists; stays null
     * if reading the stored selection failed in onCreate.
     */
    private String communityId;
    /**
     * Set once a confirmed saved address matches communityId; nearby rows built after that no
     * longer show the tag, so the current community is not marked twice.
     */
    private boolean isShowTag;
    /**
     * Expanded state of the saved-address list; false limits it to the first two rows.
     */
    private boolean isOpen = false;
    /**
     * When true, startMainActivity returns the chosen community as an Address result instead of
     * navigating.
     */
    private boolean isFromBuy;
    /**
     * Passed to loadUserAddress; when non-empty, saved rows that are not in scope get an extra
     * marker.
     */
    private String serviceId;
    private MyVerticalScrollView mScrollView;

    private MyProgressBarDialog mProgressDialog;
    /**
     * Latest saved addresses from the server; null until loadUserAddress succeeds, and kept as the
     * source when the list is expanded or collapsed.
     */
    private ArrayList<Address> addressList;
    /**
     * City shown in the title and passed to the search screen; replaced by each loadCity and
     * loadData response.
     */
    private String mCity;

    @Override
    protected String currentActivityName() {
        return LocationActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_location);
        mProgressDialog = new MyProgressBarDialog(this);
        // Missing extras default to false or null; a null serviceId turns off the out-of-scope
        // marker on saved rows.
        isFromWelcome = getIntent().getBooleanExtra("isFromWelcome", false);
        isFromBuy = getIntent().getBooleanExtra("isFromBuy", false);
        serviceId = getIntent().getStringExtra("service_id");
        // If reading the stored selection throws, communityId stays null and the city falls back
        // to the default_city_name string.
        try {
            SupermarketInfo supermarketInfo = CommunityManager.getInstance(this).getSupermarketInfo();
            communityId = supermarketInfo.getCommunity().getId();
            Community selectedCommunity = supermarketInfo.getCommunity();
            mCity = selectedCommunity.getCity();
        } catch (Exception e) {
            mCity = getResources().getString(R.string.default_city_name);
        }
        // Set so that the first onStart after creation runs the permission check.
        isRequireCheck = true;
        init();
        // 刷新附近小区
        locateCommunities();
        // 刷新已保存小区
        loadSaveCommunities();
    }

    @Override
    protected void onPause() {
        // MapView is given the activity's pause, resume and destroy calls so it can manage its own
        // rendering.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A single skipped check re-arms the flag, so only the onStart right after a return from a
        // child screen or dialog is skipped.
        if (isRequireCheck) {
            checkPermission();
        } else {
            isRequireCheck = true;
        }
    }

    @Override
    protected void onStop() {
        // Nothing extra happens on stop; the location client is stopped by its own listener after
        // each fix.
        super.onStop();
    }

    private void init() {
        setUpViews();
    }

    /**
     * 检查并申请权限
     */
    private void checkPermission() {
        // Cleared first so that the onStart following this request does not start a second one.
        isRequireCheck = false;
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // On MIUI the request is made even when the checker reports the permission granted;
        // elsewhere it is only made when missing. Request code 104 is matched in
        // onRequestPermissionsResult.
        if (AndroidRomUtil.isMIUI() || new PermissionsChecker(this).lacksPermissions(permissions)) {
            // On API 23 and up the framework request is used directly; older versions go through
            // ActivityCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 104);
            } else {
                ActivityCompat.requestPermissions(LocationActivity.this, permissions, 104);
            }
        } else {
            allPermissionsGranted();
        }
    }

    /**
     * 权限申请成功
     */
    private void allPermissionsGranted() {
        // 初始化
        initLocation();
    }

    /**
     * Finds and wires every view; clicks on the search, back, expand, relocate and city views are
     * dispatched by id in myOnClick.
     */
    private void setUpViews() {
        findViewById(R.id.btn_title_search).setOnClickListener(this);
        findViewById(R.id.btn_title_back).setOnClickListener(this);
        btnOpen = (LinearLayout) findViewById(R.id.location_communities_btn_open);
        btnText = (TextView) findViewById(R.id.location_communities_btn_text);
        btnOpen.setOnClickListener(this);
        tvText = (TextView) findViewById(R.id.location_communities_tv_text);
        // init view
        mScrollView = (MyVerticalScrollView) findViewById(R.id.location_scrollview);
        tvTitleCity = (TextView) findViewById(R.id.tv_title_city);
        findViewById(R.id.location_btn_ser).setOnClickListener(this);
        tvTitleCity.setOnClickListener(this);
        // init address map view
        mapView = (MapView) findViewById(R.id.location_mapview);
        View mapviewLayout = findViewById(R.id.location_mapview_layout);
        ViewGroup.LayoutParams layoutParams = mapviewLayout.getLayoutParams();
        // The map area is half as tall as the screen is wide, e.g. 540 px on a 1080 px wide
        // screen.
        layoutParams.height = (int) (0.5 * Util.getScreenWidth(this));
        mapviewLayout.setLayoutParams(layoutParams);
        baiduMap = mapView.getMap();
        mapView.showZoomControls(false);
        baiduMap.setOnMapStatusChangeListener(this);
        locationStatusLayout = (LinearLayout) findViewById(R.id.location_status_list_layout);
        addressSaveLayout = (LinearLayout) findViewById(R.id.location_communities_list_linearlayout);
        topTv = (TextView) findViewById(R.id.location_communities_top_tv);
        // Within the first 3 px of scroll the floating label is hidden; further down it names the
        // saved section while scrollY is still inside layout_height, e.g. with layout_height 400,
        // scrollY 200 shows the saved label and 450 the nearby one. With no saved rows
        // layout_height is 0, so the nearby label is shown.
        mScrollView.setMyOnScrollChangeListener((scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY < 3) {
                topTv.setVisibility(View.GONE);
            } else {
                topTv.setVisibility(View.VISIBLE);
                if (layout_height > 0 && layout_height > scrollY) {
                    topTv.setText("我的常用地址");
                } else {
                    topTv.setText("附近地址");
                }
            }
        });
    }


    /**
     * Builds the location client once; a client that already exists means the listener is
     * registered, and relocation restarts it instead.
     */
    private void initLocation() {
        // map
        if (mLocClient != null) {
            return;
        }
        // Turns on the map's my-location layer before any fix arrives.
        baiduMap.setMyLocationEnabled(true);
        // loc
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation arg0) {
                if (mapView == null) {
                    return;
                }
                // A null fix, location type 162 or a MIN_VALUE coordinate counts as a failure: the
                // client is stopped and loadCity(0, 0) lets the server choose the city and centre
                // the map.
                if (arg0 == null || arg0.getLocType() == 162
                        || arg0.getLatitude() == Double.MIN_VALUE
                        || arg0.getLongitude() == Double.MIN_VALUE) {
                    if (mLocClient != null) {
                        mLocClient.stop();
                    }
                    loadCity(0, 0);
                    return;
                }
                // The client is stopped after the first fix, making each start a one-shot request;
                // the relocate button starts it again.
                if (mLocClient != null) {
                    mLocClient.stop();
                }
                // The fix goes to the server for city and communities, while the map is moved to
                // it at zoom 16 and currll records it.
                loadCity(arg0.getLatitude(), arg0.getLongitude());
                try {
                    if (baiduMap != null) {
                        currll = new LatLng(arg0.getLatitude(), arg0.getLongitude());
                        MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(
                                currll, 16);
                        baiduMap.animateMapStatus(status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // GPS is enabled and coordinates are requested as bd09ll, the same system the map and the
        // server coordinates use here.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Shows one placeholder row with only a name until loadData replaces the nearby list.
     */
    private void locateCommunities() {
        ArrayList<Community> communities = new ArrayList<>();
        Community response = new Community();
        response.setName("正在搜索您附近的小区...");
        communities.add(response);
        refreshLocationList(communities);
    }

    /**
     * Without a logged-in user the saved section is hidden; otherwise the addresses are fetched
     * behind the progress dialog.
     */
    private void loadSaveCommunities() {
        if (UserManager.getInstance(this).getUser() == null) {
            setAddressViewVisibility(0);
        } else {
            mProgressDialog.show();
            UserManager.getInstance(this).loadUserAddress(serviceId, new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject response) {
                    // A response without a "data" array yields an empty list, which hides the
                    // section; each element is parsed by Gson into an Address.
                    JSONArray array = response.optJSONArray("data");
                    addressList = new ArrayList<>();
                    if (array != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < array.length(); i++) {
                            addressList.add(gson.fromJson(array.opt(i).toString(),
                                    Address.class));
                        }
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    // On failure only a toast is shown, so addressList stays as it was and the
                    // section keeps its previous visibility.
                    setAddressViewVisibility(addressList.size());
                    refreshSavedCommunitiesList(addressList);
                }

                @Override
                public void onFail(String error) {
                    MyToast.showToast(LocationActivity.this, error);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }
            });
        }
    }

    // 设置已存储地址的控件显示
    private void setAddressViewVisibility(int size) {
        // Zero hides the saved section; otherwise the expand button is shown only above two rows,
        // matching the two-row collapsed limit, e.g. 3 addresses show the button and 2 do not.
        if (size == 0) {
            btnOpen.setVisibility(View.GONE);
            addressSaveLayout.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
        } else {
            addressSaveLayout.setVisibility(View.VISIBLE);
            tvText.setVisibility(View.VISIBLE);
            btnOpen.setVisibility(size > 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rows with no id, such as the placeholder, are ignored; otherwise the community is loaded
     * from the server and entered.
     */
    private void intoCommunity(final Community community) {
        if (TextUtils.isEmpty(community.getId())) {
            return;
        }
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityInto(community.getId(),
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        SupermarketInfo supermarketInfo;
                        JSONObject data = response.optJSONObject("data");
                        // Without "data" the tapped community is wrapped in an empty
                        // SupermarketInfo, so the user can still continue.
                        if (data == null) {
                            supermarketInfo = new SupermarketInfo();
                            supermarketInfo.setCommunity(community);
                        } else {
                            supermarketInfo = new Gson().fromJson(data.toString(),
                                    SupermarketInfo.class);
                        }
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        startMainActivity(supermarketInfo);
                    }

                    @Override
                    public void onFail(String error) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(LocationActivity.this, error);
                    }
                });
    }

    /**
     * Called from openMapCommunity, which has already shown the progress dialog, so this only
     * cancels it; unlike intoCommunity it does not check for an empty id.
     */
    private void intoCommunityV2(final Community community) {
        CommunityManager.getInstance(this).loadCommunityIntoV2(community.getId(),
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        SupermarketInfo supermarketInfo;
                        if (data == null) {
                            supermarketInfo = new SupermarketInfo();
                            supermarketInfo.setCommunity(community);
                        } else {
                            supermarketInfo = new Gson().fromJson(data.toString(),
                                    SupermarketInfo.class);
                        }
                        startMainActivity(supermarketInfo);
                    }

                    @Override
                    public void onFail(String error) {
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                        MyToast.showToast(LocationActivity.this, error);
                    }
                });
    }

    @Override
    protected void myOnClick(View arg0) {
        // Click handler for every view registered in setUpViews, dispatched by view id.
        switch (arg0.getId()) {
            case R.id.btn_title_back: {
                // From the welcome screen, leaving goes through mFinish; otherwise a plain finish.
                if (isFromWelcome) {
                    mFinish();
                } else {
                    finish();
                }
                break;
            }

            case R.id.btn_title_search: {
                // Cleared so returning from search does not trigger the permission check again.
                isRequireCheck = false;
                Intent intent = new Intent(this, LocationSearchActivity.class);
                intent.putExtra("cityName", mCity);
                startActivityForResult(intent, INTENT_SEARCH_RESULT);
                break;
            }

            // Toggles between the collapsed and expanded saved list, swapping label and arrow,
            // then rebuilds the rows from addressList.
            case R.id.location_communities_btn_open: {
                if (isOpen) {
                    btnText.setText("展开全部地址");
                    Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.img_category_arrow_down);
                    if (drawable != null) {
                        // setCompoundDrawables draws using the drawable's bounds, so they are set
                        // to its minimum size first.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    btnText.setCompoundDrawables(null, null, drawable, null);
                    isOpen = false;
                } else {
                    btnText.setText("收起部分地址");
                    Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.img_category_arrow_up);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    }
                    btnText.setCompoundDrawables(null, null, drawable, null);
                    isOpen = true;
                }
                refreshSavedCommunitiesList(addressList);
                break;
            }
            // Relocate: with a client, restart it if the last fix stopped it; without one, run the
            // permission check, which creates it once granted.
            case R.id.location_btn_ser: {
                if (mLocClient != null) {
                    if (!mLocClient.isStarted()) {
                        mLocClient.start();
                    }
                } else {
                    checkPermission();
                }
                break;
            }

            case R.id.tv_title_city: {
                // Request code 100 pairs with result code 200 in onActivityResult.
                isRequireCheck = false;
                startActivityForResult(new Intent(this, MyCityListActivity.class), 100);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds one nearby row: user count when above zero, the current-community tag, and bold text
     * for rows whose serviceId is non-empty and not the literal "null".
     */
    private View createLocationItemView(final Community location) {
        View view = View.inflate(LocationActivity.this, R.layout.location_community_item, null);
        TextView locationCommunityName = view.findViewById(R.id.location_community_name);
        TextView locationCommunityDesc = view.findViewById(R.id.location_community_desc);
        View locationCommunityLayout = view.findViewById(R.id.location_community_desc_layout);
        TextView communityUser = view.findViewById(R.id.location_community_tv_user_num);
        View tag = view.findViewById(R.id.location_community_tag);
        int userNumber = location.getUserNum();
        if (userNumber > 0) {
            communityUser.setText(String.format(Locale.CHINA, "%d人", userNumber));
            view.findViewById(R.id.location_community_user_layout).setVisibility(View.VISIBLE);
        }
        if (!isShowTag && !TextUtils.isEmpty(location.getId()) && TextUtils.equals(communityId, location.getId())) {
            tag.setVisibility(View.VISIBLE);
        }
        // Parent entries become a prompt row combining city and address instead of the community
        // name.
        if (location.isParent()) {
            locationCommunityName.setText("找不到所在的小区？");
            locationCommunityName.setTypeface(Typeface.DEFAULT_BOLD);
            locationCommunityDesc.setText(String.format("点我选择:%s%s", location.getCity(), location.getAddr()));
            locationCommunityLayout.setVisibility(View.VISIBLE);
        } else {
            locationCommunityName.setText(location.getName());
            if (TextUtils.isEmpty(location.getAddr())) {
                locationCommunityLayout.setVisibility(View.GONE);
            } else {
                locationCommunityLayout.setVisibility(View.VISIBLE);
                locationCommunityDesc.setText(location.getAddr());
                if (!TextUtils.isEmpty(location.getServiceId()) && !TextUtils.equals(location.getServiceId(), "null")) {
                    locationCommunityName.getPaint().setFakeBoldText(true);
                }
            }
        }
        view.setTag(location);
        // Taps are debounced; rows from Baidu are first resolved to a server community, others are
        // entered directly.
        view.setOnClickListener(view1 -> {
            if (Util.isFastDoubleClick()) {
                return;
            }
            Community community = (Community) view1.getTag();
            if (community.isFromBaidu()) {
                openMapCommunity(community);
            } else {
                intoCommunity(community);
            }
        });
        return view;
    }

    /**
     * Resolves a Baidu place to a server community and then enters it through intoCommunityV2,
     * keeping the progress dialog open across both requests.
     */
    private void openMapCommunity(Community community) {
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityIntoForMap(community, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // With no data the progress dialog is closed and nothing else follows.
                if (data != null) {
                    Community selectedCommunity = new Gson().fromJson(data.toString(), Community.class);
                    intoCommunityV2(selectedCommunity);
                } else {
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFail(String error) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(LocationActivity.this, error);
            }
        });
    }

    /**
     * Pixel height of the saved section plus 23 dp and the expand button, read by the scroll
     * listener; 0 when the section has no rows.
     */
    private int layout_height;

    /**
     * Rebuilds the saved rows; when collapsed the loop stops at index 2, so only rows 0 and 1 are
     * shown.
     */
    private void refreshSavedCommunitiesList(ArrayList<Address> saveCommunitiesList) {
        if (addressSaveLayout == null) {
            return;
        }
        addressSaveLayout.removeAllViews();
        for (int i = 0; i < saveCommunitiesList.size(); i++) {
            Address location = saveCommunitiesList.get(i);
            if (i > 1 && !isOpen) {
                break;
            }
            View view = createSavedCommunitiesItemView(location);
            addressSaveLayout.addView(view);
        }
        // Measured 500 ms later so the new rows have been laid out, e.g. a 300 px list, 23 dp at
        // density 3 (69 px) and a 120 px button give 489.
        new Handler().postDelayed(() -> {
            if (addressSaveLayout.getChildCount() > 0) {
                layout_height = addressSaveLayout.getMeasuredHeight() +
                        DisplayUtil.dip2px(LocationActivity.this, 23) + btnOpen.getMeasuredHeight();
            } else {
                layout_height = 0;
            }
        }, 500);
    }

    /**
     * Builds one saved-address row; a confirmed address for the current community gets the tag and
     * sets isShowTag.
     */
    private View createSavedCommunitiesItemView(final Address location) {
        View view = View.inflate(LocationActivity.this, R.layout.location_saved_community_item,
                null);
        TextView name = view.findViewById(R.id.location_community_name);
        TextView phone = view.findViewById(R.id.location_community_phone);
        TextView savedCommunityDesc = view.findViewById(R.id.location_community_desc);
        View savedCommunityLayout = view.findViewById(R.id.location_community_desc_layout);
        View tag = view.findViewById(R.id.location_community_tag);
        if (location.getIsConfirm() == 1 && TextUtils.equals(communityId, location.getCommunityId())) {
            tag.setVisibility(View.VISIBLE);
            isShowTag = true;
        }
        // The out-of-scope marker only applies when the caller passed a serviceId.
        if (!TextUtils.isEmpty(serviceId) && !location.isInScope()) {
            view.findViewById(R.id.location_community_tag_inScope).setVisibility(View.VISIBLE);
        }

        name.setText(location.getContactPerson());
        phone.setText(location.getPhone());
        savedCommunityLayout.setVisibility(View.VISIBLE);
        name.setText(location.getContactPerson());
        phone.setText(location.getPhone());
        // Null parts print as empty text, e.g. city "A", area null, name "B" and door "3" give "A
        // B 3".
        savedCommunityDesc.setText(String.format("%s %s%s %s"
                , location.getCity() == null ? "" : location.getCity()
                , location.getArea() == null ? "" : location.getArea()
                , location.getName() == null ? "" : location.getName()
                , location.getDoorNum() == null ? "" : location.getDoorNum()));
        view.setTag(location);
        // Addresses without a city or community id are ignored; others are copied into a Community
        // and entered like a nearby row.
        view.setOnClickListener(view1 -> {
            if (Util.isFastDoubleClick()) {
                return;
            }
            Address location1 = (Address) view1.getTag();
            if (TextUtils.isEmpty(location1.getCity()) || TextUtils.isEmpty(location1.getCommunityId())) {
                return;
            }
            Community community = new Community();
            community.setId(location1.getCommunityId());
            community.setName(location1.getName());
            community.setCity(location1.getCity());
            community.setAddr(location1.getAddr());
            community.setArea(location1.getArea());
            community.setDoorNum(location1.getDoorNum());
            community.setLat(location1.getLat());
            community.setLot(location1.getLot());
            community.setContactPerson(location1.getContactPerson());
            community.setPhone(location1.getPhone());
            intoCommunity(community);
        });
        return view;
    }

    /**
     * Resets the scroll to the top and replaces the nearby rows, leaving out parent entries.
     */
    private void refreshLocationList(final ArrayList<Community> locationList) {
        if (locationStatusLayout == null) {
            return;
        }
        mScrollView.scrollTo(0,0);
        locationStatusLayout.removeAllViews();
        for (final Community location : locationList) {
            if (location.isParent()) {
                continue;
            }
            View view = createLocationItemView(location);
            locationStatusLayout.addView(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A search result carries a ready SupermarketInfo, so the community is entered without
        // another request.
        if (requestCode == INTENT_SEARCH_RESULT && resultCode == RESULT_OK) {
            isRequireCheck = false;
            SupermarketInfo supermarketInfo = (SupermarketInfo) data.getSerializableExtra("supermarketInfo");
            if (supermarketInfo == null) {
                return;
            }
            startMainActivity(supermarketInfo);
        } else if (requestCode == 100 && resultCode == 200) {
            isRequireCheck = false;
            double lat = 0, lot = 0;
            String cityName = null;
            if (data != null) {
                cityName = data.getStringExtra("cityName");
                lat = data.getDoubleExtra("lat", 0);
                lot = data.getDoubleExtra("lot", 0);
            }
            // A zero coordinate or an empty city from the city list falls back to loadCity(0, 0),
            // letting the server decide.
            if (lat == 0 || lot == 0 || TextUtils.isEmpty(cityName)) {
                loadCity(0, 0);
            } else {
                String finalCityName = cityName;
                double finalLat = lat;
                double finalLot = lot;
                // The map moves to the chosen city at zoom 12 a second later, while the nearby
                // communities are requested at once.
                new Handler().postDelayed(() -> {
                    MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(
                            new LatLng(finalLat, finalLot), 12);
                    baiduMap.animateMapStatus(status);
                }, 1000);
                loadData(finalCityName, finalLat, finalLot);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // 在activity执行onDestroy时执行mapView.onDestroy()，销毁地图
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 104 with every permission granted starts location; any other result loads
        // the server's default city and explains how to enable location.
        if (requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = false;
            allPermissionsGranted();
        } else {
            isRequireCheck = false;
            loadCity(0, 0);
            showMissingPermissionDialog();
        }
    }

    // 显示缺失权限提示
    private void showMissingPermissionDialog() {
        // The positive button calls startAppSettings and dismisses; the negative one only
        // dismisses, leaving the user to pick manually.
        if (pBuilder == null) {
            pBuilder = new MyAlertDialog(this);
            pBuilder.setTitle("您未开启定位服务");
            pBuilder.setMessage("点击“去开启” -> 权限 -> 允许定位，即可自动定位您附近的小区");
            pBuilder.setNegativeButton("我手动定位", view -> pBuilder.dismiss());

            pBuilder.setPositiveButton("去开启", view -> {
                startAppSettings();
                pBuilder.dismiss();
            });
        }
        pBuilder.show();
    }

    public void loadData(final String city, final double lat, final double lon) {
        // An empty city shows the default_city_name string in the title; the coordinates are sent
        // unchanged.
        mCity = TextUtils.isEmpty(city) ? getResources().getString(R.string.default_city_name) : city;
        tvTitleCity.setText(mCity);
        CommunityManager.getInstance(this).loadCommunityForAutoPosition(lat, lon,
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        ArrayList<Community> locationList = new ArrayList<>();
                        try {

                            // The "communities" array is read first and the "parent" object is
                            // appended last with setParent(true); a parse exception keeps the rows
                            // read so far and the list is refreshed anyway.
                            JSONObject object = response.optJSONObject("data");
                            if (object != null) {
                                JSONArray array = object.optJSONArray("communities");
                                if (array != null) {
                                    for (int i = 0; i < array.length(); i++) {
                                        Community community = new Gson().fromJson(
                                                array.optString(i), Community.class);
                                        locationList.add(community);
                                    }
                                }
                                JSONObject parentObject = object.optJSONObject("parent");
                                if (parentObject != null) {
                                    Community parentCommunity = new Gson().fromJson(parentObject.toString(), Community.class);
                                    parentCommunity.setParent(true);
                                    locationList.add(parentCommunity);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshLocationList(locationList);
                    }

                    @Override
                    public void onFail(String error) {
                        // On failure the previous rows, such as the placeholder, stay in place.
                        MyToast.showToast(LocationActivity.this, error);
                    }
                });
    }

    /**
     * 地图状态改变结束
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Each finished drag or animation reloads the city and nearby communities for the new map
        // centre.
        currll = mapStatus.target;
        loadCity(currll.latitude, currll.longitude);
    }

    /**
     * Other map status callbacks do nothing; only the finish event triggers a reload.
     */
    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the title back button and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isFromWelcome) {
                mFinish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the choice in CommunityManager and as JSON in DB, tags crash reports and flags the
     * home screen for refresh before leaving; every branch finishes the activity.
     */
    private void startMainActivity(SupermarketInfo supermarketInfo) {
        CommunityManager.getInstance(this).setSupermarketInfo(
                supermarketInfo);
        String json = new Gson().toJson(supermarketInfo);
        DB.saveSelectedCommunity(this, json);
        Community community = supermarketInfo.getCommunity();
        if (community != null) {
            CrashHandler.setCommunityInfo(community.getCity(), community.getId(), community.getName());
        }
        CommunityManager.getInstance(LocationActivity.this).setRefreshHomeData(true);
        // In buy mode the selected community is copied into an Address and returned as the result.
        if (isFromBuy) {
            Community selectedCommunity = supermarketInfo.getCommunity();
            Address address = new Address();
            address.setCommunityId(selectedCommunity.getId());
            address.setName(selectedCommunity.getName());
            address.setCity(selectedCommunity.getCity());
            address.setAddr(selectedCommunity.getAddr());
            address.setArea(selectedCommunity.getArea());
            address.setDoorNum(selectedCommunity.getDoorNum());
            address.setLat(selectedCommunity.getLat());
            address.setLot(selectedCommunity.getLot());
            address.setContactPerson(selectedCommunity.getContactPerson());
            address.setPhone(selectedCommunity.getPhone());
            Intent intent = new Intent();
            intent.putExtra("address", address);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Otherwise cached secondary tags are cleared; from the welcome screen MainActivity is
            // opened and told to switch to id 0, else the caller gets RESULT_OK and a community
            // refresh broadcast.
            CategoryManager.getInstance(this).clearSecondaryTagsMap();
            if (isFromWelcome) {
                Intent intent = new Intent();
                intent.setClass(LocationActivity.this, MainActivity.class);
                startActivity(intent);
                Intent changeIntent = new Intent("com.android.daojia.broadcast.change_activity");
                changeIntent.putExtra("changeActivityId", 0);
                sendBroadcast(changeIntent);
            } else {
                setResult(RESULT_OK);
                sendBroadcast(new Intent("REFRESH_COMMUNITY_DATA"));
            }
            finish();
        }
    }

    /**
     * Last map centre or fix, written by the location listener, loadCity and the map status
     * callback.
     */
    private LatLng currll;

    /**
     * Asks the server for the city at lat/lon; the server's coordinates are used when both are
     * nonzero, else the given ones.
     */
    private void loadCity(double lat, double lon) {
        UserManager.getInstance(this).loadUserCity(lat, lon, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    mCity = data.optString("city", "");
                    double retLat = data.optDouble("lat", 0);
                    double retLot = data.optDouble("lot", 0);
                    double r1, r2;
                    if (retLat != 0 && retLot != 0) {
                        r1 = retLat;
                        r2 = retLot;
                    } else {
                        r1 = lat;
                        r2 = lon;
                    }
                    // The map is only moved when the request used a zero coordinate, e.g.
                    // loadCity(0, 0) with a server reply of 31.2 and 121.5 centres the map there
                    // at zoom 16 before loading communities.
                    if (lat == 0 || lon == 0) {
                        if (baiduMap != null) {
                            currll = new LatLng(r1, r2);
                            MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(currll, 16);
                            baiduMap.animateMapStatus(status);
                        }
                    }
                    loadData(mCity, r1, r2);
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(LocationActivity.this, error);
            }
        });
    }
}
