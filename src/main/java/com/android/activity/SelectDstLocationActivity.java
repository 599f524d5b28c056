/*
 * Lets the user pick a destination address from two lists: the logged-in user's saved addresses
 * and communities near a location. onCreate reads the current community id and city, builds the
 * views, shows a searching placeholder and starts loading saved addresses. onStart checks the
 * location permission. A granted permission starts the location client, whose fix goes through
 * loadCity and then loadData to fill the nearby list. A denial or failed fix calls loadCity with
 * zero coordinates. A complete saved address is returned to the caller at once; any other choice
 * opens EditUsuallyAddressActivity with request 106, whose OK result is passed back before this
 * screen finishes.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.android.view.MyVerticalScrollView;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectDstLocationActivity extends BackBaseActivity {

    /**
     * Request code for the search screen; onActivityResult matches its OK result and opens the
     * returned community in the editor.
     */
    public static final int INTENT_SEARCH_RESULT = 11000;

    /**
     * Saved addresses from the latest successful load; it is rebuilt from scratch on each success.
     */
    private ArrayList<Address> addressList;

    /**
     * City used for the search screen and the city label; it is replaced by city-list results and
     * by the city that loadCity resolves.
     */
    private String mCity;
    private LinearLayout locationStatusLayout;
    private LinearLayout addressSaveLayout;
    private MyVerticalScrollView mScrollView;
    /**
     * Pixel height of the saved-address block plus a 23 dp margin, or 0 when the block is empty;
     * the scroll listener uses it to choose the sticky header text.
     */
    private int layout_height;
    private TextView topTv;
    private TextView tvText;
    private TextView tvCity;
    /**
     * Consecutive failed saved-address loads; it is reset to 0 on success and caps the retries in
     * loadSaveCommunities.
     */
    private int reloadCount;
    /**
     * Id of the current community, or null when it could not be read in onCreate; list items with
     * a matching id show the tag.
     */
    private String communityId;
    /**
     * Set once a confirmed saved address for the current community gets the tag, so
     * nearby-community items built afterwards do not show it too.
     */
    private boolean isShowTag;
    private MyAlertDialog pBuilder;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Created once by initLocation and cleared in onDestroy; the null checks in the listener
     * depend on that clearing.
     */
    private LocationClient mLocClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dst_location);
        mProgressDialog = new MyProgressBarDialog(this);
        // Any failure while reading the stored supermarket or community falls back to the default
        // city name and leaves communityId null.
        try {
            SupermarketInfo info = CommunityManager.getInstance(this).getSupermarketInfo();
            Community mCommunity = info.getCommunity();
            communityId = mCommunity.getId();
            mCity = mCommunity.getCity();
        } catch (Exception e) {
            /* 获取默认城市 */
            mCity = getResources().getString(R.string.default_city_name);
        }

        // Views must be bound before the two list loaders run, because both write into the layouts
        // found here.
        setUpViews();
        locateCommunities();
        loadSaveCommunities();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible; initLocation ignores repeat calls once a
        // client exists.
        checkPermission();
    }

    private void checkPermission() {
        // 缺少权限时, 请求定位权限
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // On MIUI the permission request is sent even when the checker reports nothing missing, so
        // the result always arrives through onRequestPermissionsResult.
        if (AndroidRomUtil.isMIUI() || (new PermissionsChecker(this).lacksPermissions(permissions))) {
            int requestCode = 0x68;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            allPermissionsGranted();
        }
    }


    private void allPermissionsGranted() {
        initLocation();
    }

    private void setUpViews() {
        findViewById(R.id.dst_location_btn_search).setOnClickListener(this);
        findViewById(R.id.dst_location_btn_back).setOnClickListener(this);
        tvText = findViewById(R.id.dst_location_communities_tv_text);
        tvCity = findViewById(R.id.dst_location_select_city_text);
        tvCity.setOnClickListener(this);

        mScrollView = findViewById(R.id.dst_location_scrollview);
        locationStatusLayout = findViewById(R.id.dst_location_status_list_layout);
        addressSaveLayout = findViewById(R.id.dst_location_communities_list_linearlayout);
        topTv = findViewById(R.id.dst_location_communities_top_tv);
        // A scroll under 3 px hides the header. Otherwise the header reads the saved-address title
        // while scrollY is still inside layout_height. For example, with layout_height 400,
        // scrollY 200 shows the saved title and scrollY 450 shows the nearby title. While
        // layout_height is 0 the nearby title is always shown.
        mScrollView.setMyOnScrollChangeListener((scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY < 3) {
                topTv.setVisibility(View.GONE);
            } else {
                String text;
                topTv.setVisibility(View.VISIBLE);
                if (layout_height > 0 && layout_height > scrollY) {
                    text = "常用地址";
                } else {
                    text = "附近小区";
                }
                topTv.setText(text);
            }
        });
    }


    private void initLocation() {
        // Guards against starting a second client when onStart runs again.
        if (mLocClient != null) {
            return;
        }
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDAbstractLocationListener() {
            // Counts consecutive unusable fixes; it is kept inside the listener so it survives
            // between callbacks.
            int count;

            @Override
            public void onReceiveLocation(BDLocation location) {
                // A null location, location type 162, or a coordinate equal to Double.MIN_VALUE
                // counts as an unusable fix. The first one only increments count and waits for the
                // next scan. The second one stops the client, resets count and resolves the city
                // from (0, 0). For example: fail gives count 1 and a return; fail again gives
                // count 2, a stop and loadCity(0, 0).
                if (location == null || location.getLocType() == 162
                        || location.getLatitude() == Double.MIN_VALUE
                        || location.getLongitude() == Double.MIN_VALUE) {
                    count++;
                    if (count > 1) {
                        if (mLocClient != null) {
                            mLocClient.stop();
                        }
                        count = 0;
                        loadCity(0D,0D);
                    }
                    return;
                }
                // A usable fix stops further scans, so the server lookup runs only once per
                // successful location.
                count = 0;
                if (mLocClient != null) {
                    mLocClient.stop();
                }
                loadCity(location.getLatitude(), location.getLongitude());
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开GPS
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Requests a new fix every 10000 ms until the listener calls stop.
        option.setScanSpan(10000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }


    /**
     * 定位周边小区
     */
    private void locateCommunities() {
        // Shows a single placeholder item until loadData replaces the list with real results.
        ArrayList<Community> communities = new ArrayList<Community>();
        Community community = new Community();
        community.setName("正在搜索您附近的小区...");
        communities.add(community);

        refreshLocationList(communities);
    }

    /**
     * 加载用户保存的地址信息
     */
    private void loadSaveCommunities() {
        // Stops the local-login and retry chain once the activity is closing.
        if (isFinishing()) {
            return;
        }
        // With no user in memory, this first tries a local login. On success the method runs again
        // with the user now set. On failure the saved-address section is hidden.
        if (UserManager.getInstance(this).getUser() == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User u) {
                    loadSaveCommunities();
                }

                @Override
                public void onFail(String error) {
                    setAddressViewVisibility(0);
                }
            });
            return;
        }
        mProgressDialog.show();
        UserManager.getInstance(this).loadUserAddress(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing "data" array leaves addressList empty, which hides the saved section.
                JSONArray addrs = response.optJSONArray("data");
                SelectDstLocationActivity.this.addressList = new ArrayList<Address>();
                if (null != addrs) {
                    Gson gson = new Gson();
                    for (int i = 0; i < addrs.length(); i++) {
                        addressList.add(gson.fromJson(addrs.opt(i).toString(),Address.class));
                    }
                }
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                setAddressViewVisibility(addressList.size());
                refreshSavedCommunitiesList(SelectDstLocationActivity.this.addressList);
                reloadCount = 0;
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(SelectDstLocationActivity.this, error);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // Retries after one second while reloadCount stays below 3, so at most three
                // attempts run in a row before it gives up. Each failure also shows a toast.
                reloadCount++;
                if (reloadCount < 3) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> loadSaveCommunities(), 1000);
                }
            }
        });
    }

    private void setAddressViewVisibility(int addressSize) {
        // Zero addresses hide both the list and its heading; any other count shows both.
        if (0 == addressSize) {
            addressSaveLayout.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
        } else {
            addressSaveLayout.setVisibility(View.VISIBLE);
            tvText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.dst_location_btn_search:
                Intent add = new Intent(this, LocationSearchActivity.class);
                // The search screen gets the current city so it can search within it.
                add.putExtra("cityName", mCity); //传入当前城市
                startActivityForResult(add, INTENT_SEARCH_RESULT);
                break;
            case R.id.dst_location_btn_back:
                finish();
                break;
            case R.id.dst_location_select_city_text:
                // Request 100 is only acted on in onActivityResult when the city list answers with
                // result code 200.
                startActivityForResult(new Intent(this, MyCityListActivity.class), 100);
                break;
        }
    }

    /**
     * 刷新定位的小区列表
     */
    private void refreshLocationList(ArrayList<Community> communities) {
        // Returns without change if the list layout has not been bound.
        if (locationStatusLayout == null) {
            return;
        }
        // Scrolls back to the top and clears old rows, so each refresh fully replaces the nearby
        // list.
        mScrollView.scrollTo(0, 0);
        locationStatusLayout.removeAllViews();

        for (Community com : communities) {
            View view = createLocationItemView(com);
            locationStatusLayout.addView(view);
        }
    }

    /**
     * 构建定位的小区Item
     */
    private View createLocationItemView(Community community) {
        View view = View.inflate(this, R.layout.location_community_item, null);

        TextView communityName = (TextView) view
                .findViewById(R.id.location_community_name);
        TextView communityDesc = (TextView) view
                .findViewById(R.id.location_community_desc);
        View communityDescLayout = view
                .findViewById(R.id.location_community_desc_layout);
        View communityTag = view.findViewById(R.id.location_community_tag);

        // The tag marks the current community only if no saved address has already taken it;
        // isShowTag is set while saved rows are built.
        if ((!isShowTag) && TextUtils.equals(communityId, community.getId())) {
            communityTag.setVisibility(View.VISIBLE);
        }
        // The parent entry is the extra row that loadData appends. It becomes a bold prompt whose
        // description combines the community's city and address.
        if (community.isParent()) {
            communityName.setText("找不到所在的小区？");
            communityName.setTypeface(Typeface.DEFAULT_BOLD);
            String desc = String.format("点我选择:%s%s",
                    community.getCity(), community.getAddr());
            communityDesc.setText(desc);
            communityDescLayout.setVisibility(View.VISIBLE);
        } else {
            communityName.setText(community.getName());
            if (TextUtils.isEmpty(community.getAddr())) {
                communityDescLayout.setVisibility(View.GONE);
            } else {
                communityDescLayout.setVisibility(View.VISIBLE);
                communityDesc.setText(community.getAddr());

                // Communities with a service id that is neither empty nor the literal text "null"
                // get a bold name.
                if (!TextUtils.isEmpty(community.getServiceId())
                        && !TextUtils.equals(community.getServiceId(), "null")) {
                    communityName.getPaint().setFakeBoldText(true);
                }
            }
        }
        view.setTag(community);
        view.setOnClickListener(v -> {
            // Rapid repeat taps are ignored. A community from Baidu is first resolved on the
            // server in openMapCommunity; any other community goes straight to the editor.
            if (Util.isFastDoubleClick()) {
                return;
            }
            Community com = (Community) v.getTag();
            if (com.isFromBaidu()) {
                openMapCommunity(com);
            } else {
                convertItem(com);
            }
        });

        return view;
    }

    private void openMapCommunity(Community communities) {
        // The progress dialog is cancelled on both the success and the failure path.
        mProgressDialog.show();
        CommunityManager.getInstance(this).loadCommunityIntoForMap(communities, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                mProgressDialog.cancel();
                JSONObject data = response.optJSONObject("data");
                // When data is absent, no editor is opened.
                if (data != null) {
                    Community community = new Gson().fromJson(data.toString(),Community.class);
                    convertItem(community);
                }
            }

            @Override
            public void onFail(String error) {
                mProgressDialog.cancel();
                MyToast.showToast(SelectDstLocationActivity.this, error);

            }
        });
    }

    /**
     * 刷新保存的地址列表
     */
    private void refreshSavedCommunitiesList(ArrayList<Address> addresses) {
        if (addressSaveLayout == null) {
            return;
        }
        // The heading is reset on every refresh, and all rows are rebuilt from the given list.
        tvText.setText("常用地址");

        addressSaveLayout.removeAllViews();
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            View view = createSavedCommunitiesItemView(address);
            addressSaveLayout.addView(view);
        }

        // Height is read after 500 ms so the added rows have been measured. For example, a
        // measured height of 300 px gives 300 plus the pixel size of 23 dp. An empty layout gives
        // 0.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (addressSaveLayout.getChildCount() > 0) {
                layout_height = addressSaveLayout.getMeasuredHeight() + DisplayUtil.dip2px(SelectDstLocationActivity.this, 23);
            } else {
                layout_height = 0;
            }
        }, 500);
    }

    /**
     * 构建保存的小区Item
     */
    private View createSavedCommunitiesItemView(Address address) {
        View view = View.inflate(this, R.layout.location_saved_community_item, null);

        TextView userName = (TextView) view.findViewById(R.id.location_community_name);
        TextView userPhone = (TextView) view.findViewById(R.id.location_community_phone);
        TextView communityDesc = (TextView) view.findViewById(R.id.location_community_desc);
        View communityDescLayout = view.findViewById(R.id.location_community_desc_layout);
        View communityTag = view.findViewById(R.id.location_community_tag);

        // Only a confirmed address (isConfirm == 1) for the current community is tagged, and
        // tagging it sets isShowTag for the nearby list.
        if (address.getIsConfirm() == 1
                && TextUtils.equals(communityId, address.getCommunityId())) {
            communityTag.setVisibility(View.VISIBLE);
            isShowTag = true;
        }

        userName.setText(address.getContactPerson());
        userPhone.setText(address.getPhone());
        communityDescLayout.setVisibility(View.VISIBLE);

        // Null parts become empty text before formatting. For example, city "A", area "B", name
        // "C" and door number "D" give "A BC D".
        String desc = address.getCity();
        desc = desc == null ? "" : desc;
        String area = address.getArea();
        area = area == null ? "" : area;
        String name = address.getName();
        name = name == null ? "" : name;
        String addr = address.getDoorNum();
        addr = addr == null ? "" : addr;
        desc = String.format("%s %s%s %s", desc, area, name, addr);
        communityDesc.setText(desc);
        view.setTag(address);
        view.setOnClickListener(v -> {
            // Ignores rapid repeat taps. An address with an empty city, an empty door number or a
            // phone that fails Util.isPhoneNumber is opened for editing with isDstAddr false. A
            // complete address is returned with RESULT_OK and the screen finishes.
            if (Util.isFastDoubleClick()) {
                return;
            }
            try {
                Address address1 = (Address) v.getTag();
                if (TextUtils.isEmpty(address1.getCity()) || TextUtils.isEmpty(address1.getDoorNum())
                        || !Util.isPhoneNumber(address1.getPhone())) {
                    Intent intent = new Intent(SelectDstLocationActivity.this, EditUsuallyAddressActivity.class);
                    intent.putExtra("isDstAddr", false);
                    intent.putExtra("address", address1);
                    startActivityForResult(intent, 106);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("address", address1);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search result carries a SupermarketInfo whose community goes to the editor; a null
        // info does nothing.
        if (requestCode == INTENT_SEARCH_RESULT && resultCode == RESULT_OK) {
            SupermarketInfo info = (SupermarketInfo) data.getSerializableExtra("supermarketInfo");
            if(info != null) {
                convertItem(info.getCommunity());
            }
        } else if (requestCode == 106 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 100 && resultCode == 200) {
            double lat;
            double lot;
            // Without result data, the default city name and fixed fallback coordinates are used.
            // With data, missing lat or lot extras fall back to the same coordinates.
            if (data == null) {
                mCity = getResources().getString(R.string.default_city_name);
                lot = 116.45965271903;
                lat = 39.928346510386;
            } else {
                mCity = data.getStringExtra("cityName");
                lat = data.getDoubleExtra("lat", 39.928346510386);
                lot = data.getDoubleExtra("lot", 116.45965271903);
            }
            loadData(mCity, lat, lot);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int requestCode2 = 0x68;
        // Anything other than a full grant for request 0x68 resolves the city from (0, 0) and then
        // explains how to enable location.
        if (requestCode == requestCode2 && hasAllPermissionsGranted(grantResults)) {
            allPermissionsGranted();
        } else {
            /* 定位到默认的地址 */
            loadCity(0D,0D);
            showMissingPermissionDialog();
        }
    }

    // 显示缺失权限提示
    private void showMissingPermissionDialog() {
        // The dialog is built on first use and reused on later denials. The negative button only
        // closes it; the positive button opens the app settings and then closes it.
        if (pBuilder == null) {
            pBuilder = new MyAlertDialog(SelectDstLocationActivity.this);
            pBuilder.setTitle("您未开启定位服务");
            pBuilder.setMessage("点击“去开启” -> 权限 -> 允许定位，即可自动定位您附近的小区");
            pBuilder.setNegativeButton("我手动定位", view -> {
                pBuilder.dismiss();
            });
            pBuilder.setPositiveButton("去开启", view -> {
                startAppSettings();
                pBuilder.dismiss();
            });
        }
        pBuilder.show();
    }

    @Override
    protected String currentActivityName() {
        return SelectDstLocationActivity.class.getSimpleName();
    }

    /**
     * 加载数据
     */
    public void loadData(String city, double lat, double lot) {
        // An empty city falls back to the default name before it is stored and shown.
        if (TextUtils.isEmpty(city)) {
            city = getResources().getString(R.string.default_city_name);
        }
        mCity = city;
        tvCity.setText(city);
        CommunityManager.getInstance(this).
                loadCommunityForAutoPosition(lat, lot, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Communities are added in response order, and a "parent" object is
                        // appended last with its parent flag set, so it becomes the final prompt
                        // row.
                        ArrayList<Community> list = new ArrayList<Community>();
                        try {
                            JSONObject data = response.optJSONObject("data");
                            if (null != data) {
                                JSONArray commuties = data.optJSONArray("communities");
                                if (null != commuties) {
                                    for (int i = 0; i < commuties.length(); i++) {
                                        list.add(new Gson().fromJson(commuties.optString(i),Community.class));
                                    }
                                }
                                JSONObject parent = data.optJSONObject("parent");
                                if (null != parent) {
                                    Community community = new Gson().fromJson(parent.toString(),Community.class);
                                    community.setParent(true);
                                    list.add(community);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        refreshLocationList(list);
                    }

                    @Override
                    public void onFail(String error) {
                        // On failure only a toast appears, and the current list, possibly the
                        // placeholder, stays on screen.
                        MyToast.showToast(SelectDstLocationActivity.this, error);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen without calling setResult, so the caller gets the default
        // cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);    // 是系统处理 按键
    }

    /**
     * Copies the community's id, name, city, address, area and coordinates into a new Address. The
     * editor is then opened with isDstAddr true under request 106, the same code as the
     * saved-address edit path. A null community does nothing.
     */
    private void convertItem(Community community) {
        if (community == null) return;

        Address address = new Address();
        address.setCommunityId(community.getId());
        address.setName(community.getName());
        address.setCity(community.getCity());
        address.setAddr(community.getAddr());
        address.setArea(community.getArea());
        address.setLat(community.getLat());
        address.setLot(community.getLot());

        Intent intent = new Intent(this, EditUsuallyAddressActivity.class);
        intent.putExtra("isDstAddr", true);
        intent.putExtra("address", address);
        startActivityForResult(intent, 106);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops scanning and clears the field, so listener callbacks that arrive later skip their
        // stop calls.
        if (mLocClient != null) {
            mLocClient.stop();
            mLocClient = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the server for the user's city at the given coordinates. If either returned coordinate
     * is 0, the passed-in pair is used instead. For example, after a failed fix, loadCity(0, 0)
     * with no coordinates in the response calls loadData(city, 0, 0). A missing "data" object does
     * nothing, and a failure shows a toast.
     */
    private void loadCity(double lat, double lot) {
        UserManager.getInstance(this).loadUserCity(lat, lot, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (null != data) {
                    mCity = data.optString("city", "");
                    double mLat = data.optDouble("lat",0);
                    double mLot = data.optDouble("lot",0);
                    /* 如果没返回坐标，就使用传入的lat,lot */
                    if (mLat == 0 || mLot == 0){
                        mLat = lat;
                        mLot = lot;
                    }
                    loadData(mCity,mLat,mLot);
                }
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(SelectDstLocationActivity.this,msg);
            }
        });
    }
}
