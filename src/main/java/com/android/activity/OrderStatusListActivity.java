/*
 * Shows the tracking timeline of one order and, when the first timeline entry has state 1 and the
 * response carries a tv object, a Baidu map with two markers: the order location and the
 * technician's last reported point. onCreate reads the order id and coordinates, prepares the map
 * and image options, then calls loadOrderTrack. Its success callback refills mLists for MyAdapter,
 * sets the reminder button from the first entry's state and passes the technician, or null, to
 * refreshTechnicianView. That method draws the markers through the init, load and create bitmap
 * methods and re-arms a 30-second Handler message that calls loadOrderTrack again; a response
 * without a technician stops that message. Entries with ext type 2 show a collapsible list of
 * logistics traces built by setExtItem, and phone numbers in ext fields or trace text open an
 * action sheet that fills in the dialer.
 */
package com.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.OrderExpressItem;
import com.android.bean.OrderStatusItem;
import com.android.bean.Technician;
import com.android.bean.User;
import com.android.control.tool.DateUtils;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.CircleImageView;
import com.android.view.MyConfirmDialog;
import com.android.view.MyFlexibleListView;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示订单，多条
 */
public class OrderStatusListActivity extends MyBaseActivity {

    private MyFlexibleListView mListView;
    private MyAdapter mAdapter;
    /**
     * Shared by the download callback and MyAdapter; each successful load clears and refills this
     * same list, so the adapter never needs a new reference.
     */
    private ArrayList<OrderStatusItem> mLists;
    private MyProgressBarDialog mProgressDialog;

    /**
     * Order id and the order's coordinates come from the launching intent or, after recreation,
     * from the saved bundle; a missing coordinate extra reads as 0.
     */
    private String orderId;
    private double orderLat;
    private double orderLng;

    private Button mBtnOrderReminder;

    /**
     * Formats the createtime of each timeline row in getView and of each trace row in setExtItem
     * as month-day and hour:minute.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    @Override
    protected String currentActivityName() {
        return OrderStatusListActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status_list);

        // A null bundle means a fresh launch, so values come from the intent; otherwise they come
        // from the keys written in onSaveInstanceState.
        if(savedInstanceState == null){
            orderId = getIntent().getStringExtra("order_id");
            orderLat = getIntent().getDoubleExtra("lat",0);
            orderLng = getIntent().getDoubleExtra("lng",0);
        }else{
            orderId = savedInstanceState.getString("order_id");
            orderLat = savedInstanceState.getDouble("lat",0);
            orderLng = savedInstanceState.getDouble("lng",0);
        }

        mListView = (MyFlexibleListView) findViewById(R.id.order_status_listview);
        // The back view and the reminder button both use the activity as listener and are told
        // apart by id in the switch of myOnClick.
        findViewById(R.id.order_status_back).setOnClickListener(this);
        mBtnOrderReminder = (Button)findViewById(R.id.order_status_btn_order_reminder);
        mBtnOrderReminder.setOnClickListener(this);

        // The map has to exist before loadOrderTrack runs, because its success path shows, hides
        // and draws on mMapView and mBaiduMap.
        initMapView();

        mProgressDialog = new MyProgressBarDialog(this);

        // Options for both marker avatar loads; results are cached in memory and on disk, so the
        // cache lookups in initMeBitmap and initTechBitmap can hit on the next 30-second refresh.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.icon_head_comment)
                .showImageOnFail(R.mipmap.icon_head_comment)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // First load on creation; later loads come from the Handler poll armed in onStart and
        // after each refresh.
        loadOrderTrack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MapView is told about pause and resume so the map follows the activity lifecycle.
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) mMapView.onResume();
    }

    //地图开始---------------------
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * True until the first position with non-zero coordinates is drawn; only that draw moves the
     * camera, so later refreshes keep whatever pan or zoom the user has set.
     */
    private boolean isFirstRun = true;
    //地图结束---------------------
    private void initMapView() {
        // Sets up the map once: sizes it, turns off zoom buttons, compass and rotation, and starts
        // from a fixed view until a technician position arrives.
        mMapView = (MapView) findViewById(R.id.order_status_mapview);

        // Height follows the screen width less 24dp, so the map scales with the device width.
        mMapView.getLayoutParams().height = Util.getScreenWidth(this) - DisplayUtil.dip2px(this,24);
        //获取地图
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);

        // Fixed starting point at zoom 14; refreshTechnicianView recenters on the technician and
        // order the first time a real position is drawn.
        LatLng coord = new LatLng(39.915071, 116.403907);
        MapStatusUpdate myPosition = MapStatusUpdateFactory.newLatLngZoom(coord, 14f);
        mBaiduMap.animateMapStatus(myPosition, 50);

        //地图中一些控制
        UiSettings mapControl = mBaiduMap.getUiSettings();
        mapControl.setCompassEnabled(false);//不显示指南针
        mapControl.setRotateGesturesEnabled(false);//不允许地图旋转
    }

    /**
     * Called only from the load success callback, with the technician parsed from the tv object,
     * or null when the first entry is not state 1 or tv is absent. Null hides the map and stops
     * polling.
     */
    private void refreshTechnicianView(Technician technician){
        if(technician != null){
            // A technician who has never reported a position comes back as 0,0; the map is hidden
            // then, and the timer goes on, so a position reported later is shown.
            if(technician.getLastLat()==0 && technician.getLastLng()==0){
                //没有上报地址的时候不显示
                mMapView.setVisibility(View.GONE);
                startTimer();
                return;
            }

            // A real position was reported, so the map is shown again even if an earlier 0,0
            // response had hidden it.
            mMapView.setVisibility(View.VISIBLE);
            //删除所有view
            mBaiduMap.clear();

            if(isFirstRun){
                // Center is the midpoint written as the larger value minus half the gap:
                // technician lat 40.00 and order lat 39.90 give 40.00 - 0.10/2 = 39.95, the plain
                // average.
                double centerLat = technician.getLastLat()>orderLat ? technician.getLastLat() - (technician.getLastLat() - orderLat)/2 : orderLat - (orderLat - technician.getLastLat())/2;
                double centerLng = technician.getLastLng()>orderLng ? technician.getLastLng() - (technician.getLastLng() - orderLng)/2 : orderLng - (orderLng - technician.getLastLng())/2;
                LatLng coord = new LatLng(centerLat, centerLng);
                // Straight-line distance in meters between both points chooses the zoom so both
                // markers fit; 1200 m gives 1200/5 = 240, which getZoom maps to 15.
                double distance = DistanceUtil.getDistance(new LatLng(technician.getLastLat(), technician.getLastLng()), new LatLng(orderLat, orderLng));
                //根据现场中心点和距离设置缩放等级
                float zoom = getZoom(distance);
                MapStatusUpdate myPosition = MapStatusUpdateFactory.newLatLngZoom(coord, zoom);
                mBaiduMap.animateMapStatus(myPosition, 500);
            }
            isFirstRun = false;

            // Order marker first, then technician; either may be added later from an image-load
            // callback when its avatar is not cached, so the markers can appear at different
            // moments.
            initMeBitmap();
            initTechBitmap(technician);
            //重新开始计时
            startTimer();
        }else{
            stopTimer();
            mMapView.setVisibility(View.GONE);
        }
    }

    //每半分钟刷新一次坐标
    private void startTimer(){
        // Clearing first keeps at most one pending poll message, so calls from onStart and from
        // each refresh never stack extra loads.
        stopTimer();
        mHandler.sendEmptyMessageDelayed(0,30000);
    }

    private void stopTimer(){
        if(mHandler.hasMessages(0)) mHandler.removeMessages(0);
    }

    /**
     * Message 0 is the only one used; each delivery shows the progress dialog and reloads the
     * track, and the success path re-arms the next poll. A failed load leaves nothing scheduled
     * until onStart arms it again.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(mProgressDialog != null) mProgressDialog.show();
            loadOrderTrack();
            return false;
        }
    });

    /**
     * Looks up the user's avatar in the image loader's memory cache, then decodes the disk-cached
     * file at half width and height and stores it back in memory; any exception in the disk step
     * is caught and leaves bitmap null, which sends it to the asynchronous network load.
     */
    private void initMeBitmap(){
        User user = UserManager.getInstance(this).getUser();
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(user.getIconUrl());
        if (bitmap == null) {
            try {
                File file = ImageLoader.getInstance().getDiskCache().get(user.getIconUrl());
                String path = file.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;//图片宽高都为原来的二分之一，即图片为原来的四分之一
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) ImageLoader.getInstance().getMemoryCache().put(user.getIconUrl(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bitmap==null){
            loadMeMarkerView(user.getIconUrl());
        }else{
            createMeMarkerView(bitmap);
        }
    }

    private DisplayImageOptions options;
    //头像
    private void loadMeMarkerView(String url){
        // The marker is created in every outcome; a failed or cancelled load passes null, which
        // leaves the icon view as inflated, so the order location still appears.
        ImageLoader.getInstance().loadImage(url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                createMeMarkerView(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                createMeMarkerView(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                createMeMarkerView(null);
            }
        });
    }

    /**
     * Same memory, then disk, then network order as initMeBitmap, keyed by the technician's head
     * photo URL.
     */
    private void initTechBitmap(Technician technician){
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(technician.getHeadPhoto());
        if (bitmap == null) {
            try {
                File file = ImageLoader.getInstance().getDiskCache().get(technician.getHeadPhoto());
                String path = file.getPath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;//图片宽高都为原来的二分之一，即图片为原来的四分之一
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) ImageLoader.getInstance().getMemoryCache().put(technician.getHeadPhoto(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(bitmap==null){
            loadMarkerView(technician);
        }else{
            createMarkerView(technician, bitmap);
        }
    }

    //头像
    private void loadMarkerView(final Technician tech){
        // tech is captured so the callback places the marker at the position of this refresh, even
        // though it may fire after the method returns.
        ImageLoader.getInstance().loadImage(tech.getHeadPhoto(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                createMarkerView(tech,null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                createMarkerView(tech,loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                createMarkerView(tech,null);
            }
        });
    }

    /**
     * The me marker is placed at the order's coordinates, not at a device location. fromView turns
     * the inflated layout into a bitmap without attaching it to a window, so the avatar must be
     * set before that call.
     */
    private void createMeMarkerView(Bitmap bitmap){
        View markerView = View.inflate(this,R.layout.view_order_status_map_me_layout,null);
        CircleImageView ivIcon = (CircleImageView)markerView.findViewById(R.id.os_map_iv_tech_icon);

        if(bitmap != null)  ivIcon.setImageBitmap(bitmap);

        LatLng latLng = new LatLng(orderLat, orderLng);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);
        // Anchor 0.5, 0.9 puts the horizontal center near the bottom of the image on the
        // coordinate, so the marker points at the spot like a pin; zIndex 5 matches the technician
        // marker.
        MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmapDescriptor).perspective(false)
                .zIndex(5).anchor(0.5f, 0.9f);
        mBaiduMap.addOverlay(options).setVisible(true);
    }

    private void createMarkerView(Technician technician, Bitmap bitmap){
        View markerView = View.inflate(this,R.layout.view_order_status_map_tech_layout,null);
        CircleImageView ivIcon = (CircleImageView)markerView.findViewById(R.id.os_map_iv_tech_icon);
        TextView tvTime = (TextView)markerView.findViewById(R.id.os_map_tv_time);
        TextView tvDistance = (TextView)markerView.findViewById(R.id.os_map_tv_distance);

        // Report time reads as the Chinese word for yesterday or today plus HH:mm, or as month-day
        // and time for any other day.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        Date date = new Date(technician.getLastTime());
        String timeStr = "";
        if (DateUtils.isYesterday(date)) {
            timeStr = "昨天 " + format.format(date);
        } else if (DateUtils.isToday(date)) {
            timeStr = "今天 " + format.format(date);
        } else {
            timeStr = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        tvTime.setText(timeStr);

        // Distance in meters is shown in kilometers with at most one decimal: 1234 m becomes 1.234
        // and prints as 1.2km, 800 m prints as 0.8km.
        double distance = DistanceUtil.getDistance(new LatLng(technician.getLastLat(), technician.getLastLng()), new LatLng(orderLat, orderLng));
        DecimalFormat mDf = new DecimalFormat("###0.#");
        tvDistance.setText(mDf.format(distance / 1000) + "km");

        if(bitmap != null)  ivIcon.setImageBitmap(bitmap);

        // The dwid is stored in the marker's extra info bundle under the key dwid, so it travels
        // with the overlay.
        String dwid = technician.getDwid();

        LatLng latLng = new LatLng(technician.getLastLat(), technician.getLastLng());
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);

        Bundle extraInfo = new Bundle();
        extraInfo.putString("dwid",dwid);
        MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmapDescriptor).perspective(false)
                .zIndex(5).anchor(0.5f, 0.9f).extraInfo(extraInfo);

        mBaiduMap.addOverlay(options).setVisible(true);
    }

    /**
     * Without a logged-in user it tries a local login, retrying itself on success and opening the
     * splash on failure; otherwise it requests the order's track for this user id.
     */
    private void loadOrderTrack(){
        final User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadOrderTrack();
                }

                @Override
                public void onFail(String msg) {
                    openSplash();
                }
            });
            return;
        }

        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/"+orderId+"/track?user_id=" + user.getUserId();

        final String tag = "loadOrderTrack1";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.cookieStatus = 2;
        downloadTask.cookiePath = "linjiacookie";
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.mTag = tag;
        downloadTask.mId = tag + orderId;
        DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing data array yields an empty list, which empties the timeline and, with
                // no technician, hides the map and stops polling.
                JSONArray jarray = response.optJSONArray("data");
                ArrayList<OrderStatusItem> lists = new ArrayList<>();
                Technician technician = null;
                if(jarray != null){
                    Gson g = new Gson();
                    for(int i = 0;i<jarray.length();i++){
                        // Each array element is parsed separately by Gson from its JSON text into
                        // an OrderStatusItem, keeping server order.
                        OrderStatusItem item = g.fromJson(jarray.opt(i).toString(), OrderStatusItem.class);
                        lists.add(item);
                        //只有第一个条目才能更新底部view
                        if(i==0){
                            // Only the first entry sets the reminder button, and only when its
                            // state is 1 is the tv object read as the technician's position.
                            showOrderTrackView(item.getState());
                            if(item.getState() == 1){
                                //上门位置
                               JSONObject tvObj = response.optJSONObject("tv");
                                if(tvObj != null){
                                    technician = g.fromJson(tvObj.toString(), Technician.class);
                                }
                            }
                        }
                    }
                }

                // Clear and refill instead of replacing the list, so the adapter created on the
                // first load keeps reading the same object.
                if(mLists == null) mLists = new ArrayList<OrderStatusItem>();
                else mLists.clear();
                mLists.addAll(lists);
                // The adapter is created once, on the first successful response, and only notified
                // afterwards.
                if(mAdapter == null){
                    mAdapter = new MyAdapter();
                    mListView.setAdapter(mAdapter);
                }else{
                    mAdapter.notifyDataSetChanged();
                }

                //地图
                refreshTechnicianView(technician);
                // The dialog is shown by timer reloads, so it is cancelled here and on failure
                // alike.
                if(mProgressDialog != null) mProgressDialog.cancel();
            }

            @Override
            public void onFail(String msg) {
                if(mProgressDialog != null) mProgressDialog.cancel();
                MyToast.showToast(OrderStatusListActivity.this,msg);
            }
        });
    }

    //根据订单状态设置催单按钮
    protected void showOrderTrackView(int state){
        // States 0 and 1 keep the reminder button enabled in text_5 color; any other state greys
        // it with text_hui and disables it.
        if(state == 0 || state == 1){
            mBtnOrderReminder.setTextColor(ContextCompat.getColor(this, R.color.text_5));
            mBtnOrderReminder.setEnabled(true);
        }else{
            mBtnOrderReminder.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
            mBtnOrderReminder.setEnabled(false);
        }
    }

    @Override
    protected void myOnClick(View view) {
        // Handles back, reminder and two per-row views; the row views receive the activity as
        // listener in getView.
        switch (view.getId()){
            case R.id.order_status_back:
                finish();
                break;
            case R.id.order_status_btn_order_reminder:
                requestOrderReminder();
                break;
            case R.id.item_order_status_tv_ext:
                // The row's item comes from the tag set in getView, so it matches the row whose
                // ext text was tapped; a null tag does nothing.
                OrderStatusItem item = (OrderStatusItem)view.getTag();
                if(item != null){
                    int extType = item.getExtType();
                    // Ext type 1 holds a phone number for the dial sheet; type 2 holds an express
                    // code passed with the order id to OrderExpressActivity; other types do
                    // nothing.
                    if(extType==1){
                        //显示手机号码
                        showPhoneDialog(item.getExt());
                    }else if(extType==2){
                        //跳入物流
                        Intent intent = new Intent(this,OrderExpressActivity.class);
                        intent.putExtra("order_id",orderId);
                        intent.putExtra("express_code",item.getExt());
                        startActivity(intent);
                    }
                }

                break;
            case R.id.item_order_status_tv_ext_btn:
                TextView tvbb = (TextView)view;
                // The button's selected flag is the expand flag: getView reads it to show up to
                // 500 traces instead of 4, so toggling it and refreshing the adapter expands or
                // collapses the list.
                if(tvbb.isSelected()){
                    //更改为查看详细物流
                    tvbb.setText("查看详细物流");
                    tvbb.setSelected(false);
                    Drawable drawable_left = ContextCompat.getDrawable(this, R.mipmap.img_category_arrow_down);
                    if (drawable_left != null) {
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its intrinsic minimum size first.
                        drawable_left.setBounds(0, 0, drawable_left.getMinimumWidth(), drawable_left.getMinimumHeight());
                    }
                    tvbb.setCompoundDrawables(null, null, drawable_left, null);
                }else{
                    //更改为收起详细物流
                    tvbb.setText("收起详细物流");
                    tvbb.setSelected(true);
                    Drawable drawable_left = ContextCompat.getDrawable(this, R.mipmap.img_category_arrow_up);
                    if (drawable_left != null) {
                        drawable_left.setBounds(0, 0, drawable_left.getMinimumWidth(), drawable_left.getMinimumHeight());
                    }
                    tvbb.setCompoundDrawables(null, null, drawable_left, null);
                }
                if(mAdapter != null) mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * POSTs a reminder for the order with user id and order id as body parameters. With no user it
     * uses the same local login fallback as loadOrderTrack, and a successful login reloads the
     * track.
     */
    private void requestOrderReminder(){
        final User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadOrderTrack();
                }

                @Override
                public void onFail(String msg) {
                    openSplash();
                }
            });
            return;
        }

        String url = DaowayApplication.BASE_URL + "/daoway/rest/order/"+orderId+"/reminder";
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", user.getUserId());
        params.addBodyParameter("orderId", orderId);
        params.setPost(true);
        
        final String tag = "loadOrderTrack";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.isPost = true;
        downloadTask.requestParams = params;
        downloadTask.cookieStatus = 2;
        downloadTask.cookiePath = "linjiacookie";
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.mTag = tag;
        downloadTask.mId = tag + orderId;
        DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success and failure each cancel the progress dialog and build a confirm dialog
                // titled with the result or with the server message.
                MyConfirmDialog confirmDialog = new MyConfirmDialog(OrderStatusListActivity.this);
                confirmDialog.setTitle("催单成功");
                confirmDialog.setPositiveButton("确认",null);

                if(mProgressDialog != null) mProgressDialog.cancel();
            }

            @Override
            public void onFail(String msg) {
                if(mProgressDialog != null) mProgressDialog.cancel();

                MyConfirmDialog confirmDialog = new MyConfirmDialog(OrderStatusListActivity.this);
                confirmDialog.setTitle(msg);
                confirmDialog.setPositiveButton("确认",null);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Arms the poll each time the activity becomes visible, so the track refreshes within 30
        // seconds after returning.
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending poll so no reloads run while the activity is not visible.
        stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate, so a recreated activity reloads the same order.
        outState.putString("order_id",orderId);
        outState.putDouble("lat",orderLat);
        outState.putDouble("lng",orderLng);
        super.onSaveInstanceState(outState);
    }

    /**
     * Renders mLists as a vertical timeline whose dots and connecting lines depend on the row
     * position.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLists == null ? 0 : mLists.size();
        }

        @Override
        public Object getItem(int position) {
            return mLists == null ? null : mLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up once per inflated row and cached in the tag; recycled rows
            // reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(OrderStatusListActivity.this, R.layout.item_order_status, null);
                holder.tvTitle = (TextView) convertView
                        .findViewById(R.id.item_order_status_tv_title);
                holder.tvTime = (TextView) convertView
                        .findViewById(R.id.item_order_status_tv_time);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.item_order_status_tv_desc);
                holder.tvExt = (TextView)convertView.findViewById(R.id.item_order_status_tv_ext);
                holder.tvExtBtn = (TextView)convertView.findViewById(R.id.item_order_status_tv_ext_btn);
                holder.lineUp = convertView.findViewById(R.id.item_order_status_line_up);
                holder.lineDown = convertView.findViewById(R.id.item_order_status_line_down);
                holder.ivPoint =(ImageView) convertView.findViewById(R.id.item_order_status_point);
                holder.extLayout =convertView.findViewById(R.id.item_order_status_ext_layout);
                holder.extListLayout =convertView.findViewById(R.id.item_order_status_ext_list_layout);
                holder.extListItemLayout =(LinearLayout)convertView.findViewById(R.id.item_order_status_ext_list_item_layout);

                // Listeners are set once per inflated row; the tapped item is found through the
                // tag updated on every bind.
                holder.tvExt.setOnClickListener(OrderStatusListActivity.this);
                holder.tvExtBtn.setOnClickListener(OrderStatusListActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row 0 hides its upper line and uses the highlighted dot, so the timeline starts at
            // the first entry.
            if(position==0){
                holder.lineUp.setVisibility(View.INVISIBLE);
                holder.ivPoint.setImageResource(R.drawable.order_status_point_shape_1);
            }else{
                holder.lineUp.setVisibility(View.VISIBLE);
                holder.ivPoint.setImageResource(R.drawable.order_status_point_shape_0);
            }
            // The last row hides its lower line: with 3 items, row 2 hides it and rows 0 and 1
            // keep it.
            holder.lineDown.setVisibility(position==mLists.size()-1?View.GONE:View.VISIBLE);

            OrderStatusItem item = mLists.get(position);
            holder.tvTitle.setText(item.getBuyerTitle());
            String note = item.getNote();
            // The trace list is hidden first so a recycled row does not keep a previous item's
            // traces.
            holder.extListLayout.setVisibility(View.GONE);
            // A note that is empty or the literal text null hides the whole extra area, including
            // ext text and traces.
            if(TextUtils.isEmpty(note) || "null".equals(note)){
                holder.extLayout.setVisibility(View.GONE);
            }else{
                holder.extLayout.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(note);
                int extType = item.getExtType();
                // Tag is refreshed on each bind so a recycled ext view points at the item now
                // shown.
                holder.tvExt.setTag(item);
                if(extType == 1){
                    //显示手机号码
                    holder.tvExt.setText(item.getExt());
                    holder.tvExt.setGravity(Gravity.START);
                    holder.tvExt.setVisibility(View.VISIBLE);
                }else if(extType == 2){
                    //直接显示物流内容
                    holder.tvDesc.append(item.getExt());

                    //显示物流列表
                    OrderExpressItem express = item.getExpress();
                    if(express != null){
                        ArrayList<OrderExpressItem.TracesEntity> lists = express.getTraces();
                        if(lists != null && lists.size()>0){
                            holder.extListLayout.setVisibility(View.VISIBLE);
                            // At most 4 traces show collapsed; the toggle appears only with more
                            // than 4, and 500 is the expanded cap, so 6 traces show 4 collapsed
                            // and all 6 expanded.
                            final int maxItem = 4;
                            holder.tvExtBtn.setVisibility(lists.size()<=maxItem?View.GONE:View.VISIBLE);
                            setExtItem(lists,holder.extListItemLayout,holder.tvExtBtn.isSelected()?500:maxItem,express.getState());
                        }
                    }
                }else{
                    //没有
                    holder.tvExt.setVisibility(View.GONE);
                }
            }

            // Time uses the shared sdf, so each row prints month-day and hour:minute of its
            // createtime.
            holder.tvTime.setText(sdf.format(new Date(item.getCreatetime())));
            return convertView;
        }

        private class ViewHolder {
            private TextView tvTitle;
            private TextView tvTime;

            private TextView tvDesc;
            private TextView tvExt;
            private TextView tvExtBtn;
            private View lineUp;
            private View lineDown;
            private ImageView ivPoint;
            private  View extLayout;
            private  View extListLayout;
            private LinearLayout extListItemLayout;
        }
    }

    //物流列表部分
    public void setExtItem(ArrayList<OrderExpressItem.TracesEntity> lists, LinearLayout itemLayout, int max, String state) {
        // Rebuilds the trace rows into itemLayout on every call, removing old rows first, for at
        // most max traces; state labels the first row.
        if (lists == null) return;

        itemLayout.removeAllViews();

        if(sdf == null) sdf = new SimpleDateFormat("HH:mm\nMM-dd", Locale.CHINA);
        View itemView = null;

        // Width available for trace text, used below to measure its wrapped height: screen width
        // less 128dp.
        final int themeMaxWidth = Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 128);

        // Stops at the list size or at max, whichever comes first.
        for(int i = 0;i < lists.size() && i < max;i++) {
            OrderExpressItem.TracesEntity extItem = lists.get(i);
            itemView = View.inflate(this, R.layout.item_order_express, null);
            TextView tv_title_status = (TextView) itemView.findViewById(R.id.item_order_express_tv_title_status);
            TextView tv_title = (TextView) itemView.findViewById(R.id.item_order_express_tv_title);
            TextView tv_time = (TextView) itemView.findViewById(R.id.item_order_express_tv_time);
            View left_layout = itemView.findViewById(R.id.item_order_express_left_layout);
            View line_up = itemView.findViewById(R.id.item_order_express_line_up);
            View line_down = itemView.findViewById(R.id.item_order_express_line_down);
            ImageView point = (ImageView) itemView.findViewById(R.id.item_order_express_point);

            // The first trace gets the status label, darker text_4 color, no upper line and its
            // own dot; others use grey text and a connecting upper line.
            if(i==0){
                tv_title_status.setText(state);
                tv_title_status.setVisibility(View.VISIBLE);
                tv_title.setTextColor(ContextCompat.getColor(this, R.color.text_4));
                tv_time.setTextColor(ContextCompat.getColor(this, R.color.text_4));
                line_up.setVisibility(View.GONE);
                point.setImageResource(R.drawable.order_status_point_shape_0_2);
            }else{
                tv_title.setTextColor(ContextCompat.getColor(this, R.color.text_hui_1));
                tv_time.setTextColor(ContextCompat.getColor(this, R.color.text_hui_1));
                tv_title_status.setVisibility(View.GONE);
                line_up.setVisibility(View.VISIBLE);
                point.setImageResource(R.drawable.order_status_point_shape_0_1);
            }
            // The lower line is hidden on the last drawn row, whether it ends the list or hits the
            // cap: with 10 traces and max 4, row 3 hides it.
            line_down.setVisibility((i == lists.size() - 1 || i == max-1) ? View.GONE : View.VISIBLE);

            //设置电话号码
            setPhoneLink(tv_title, extItem.getStation());

            // Each trace time goes through the same sdf as the timeline rows.
            tv_time.setText(sdf.format(new Date(extItem.getCreatetime())));

            //计算title的高度
            StaticLayout layout =  new StaticLayout(extItem.getStation(), tv_title.getPaint(), themeMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // StaticLayout measures how tall the station text wraps at themeMaxWidth, so the left
            // column and its line can be sized to match the text.
            final int itemHeight = layout.getHeight();
            if(itemHeight > 0){
                final int minHight = DisplayUtil.dip2px(this, 32);
                final int topHight = DisplayUtil.dip2px(this, 15);
                // Text shorter than 32dp still gets 32dp. If text measures 50px and 32dp and 15dp
                // come to 32px and 15px, the first row is 50+32+15 = 97px with a 97-19 = 78px
                // line; a later row is 50+15 = 65px with a 65-20 = 45px line.
                int totalHight = itemHeight < minHight ? minHight : itemHeight;
                if(i==0){
                    int height = totalHight + minHight + topHight;
                    line_down.getLayoutParams().height = height - DisplayUtil.dip2px(this, 19);
                    left_layout.getLayoutParams().height = height;
                    left_layout.invalidate();
                }else{
                    int height = totalHight + topHight;
                    line_down.getLayoutParams().height = height - DisplayUtil.dip2px(this, 20);
                    left_layout.getLayoutParams().height = height;
                    left_layout.invalidate();
                }
            }
            // Rows are appended in list order, so the first trace is at the top.
            itemLayout.addView(itemView);
        }
    }

    /**
     * Wraps every phone-like run in the text with a MyURLSpan; the pattern accepts a run starting
     * with 1 or 861 and ten more digits, a 3- or 4-digit area code, hyphen and 7 or 8 digits, or a
     * bare 7 or 8 digit run.
     */
    private void setPhoneLink(TextView mTextView, String ext) {
        SpannableString ss = new SpannableString(ext);
        String phoneRegex = "(((1|861)\\d{10}$*|(\\d{4}|\\d{3})-(\\d{7,8}))|(\\d{7,8}))";
        Pattern pattern = Pattern.compile(phoneRegex);
        Matcher matcher = pattern.matcher(ext);
        String group = null;
        int start = 0;
        int end = 0;
        while (matcher.find()) {
            group = matcher.group();
            start = matcher.start();
            end = matcher.end();
            ss.setSpan(new MyURLSpan(group), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is needed for the clickable spans to receive taps; the text is set as
        // SPANNABLE so the spans are kept.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(ss, TextView.BufferType.SPANNABLE);
    }

    /**
     * Span that opens the dial sheet for the matched number and draws it underlined in the text_4
     * color.
     */
    public class MyURLSpan extends ClickableSpan implements UpdateAppearance {
        private final String mURL;

        private MyURLSpan(String url) {
            mURL = url;
        }

        @Override
        public void onClick(View widget) {
            showPhoneDialog(mURL);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setColor(ContextCompat.getColor(OrderStatusListActivity.this, R.color.text_4));
        }
    }

    private void showPhoneDialog(String phone) {
        // An empty or null number does nothing, so rows with no ext never open a sheet.
        if(TextUtils.isEmpty(phone)) return;
        //拨打电话
        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(OrderStatusListActivity.this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles(phone);
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // The number is the only extra button, so titles[0] is the one dialed; ACTION_DIAL
                // opens the dialer with it filled in rather than placing the call.
                String[] titles = actionSheet.getOtherButtonTitles();
                if (titles != null && titles.length > 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + titles[0]));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }
        });
        builder.show();
    }

    private float getZoom(double distance) {
        // Meters are divided by 5 and truncated, then matched to fixed bands: under 250 m gives
        // 18, under 500 m 17, under 1000 m 16, under 2500 m 15, under 5000 m 14, under 10 km 13,
        // under 25 km 12, under 50 km 11, farther 10. For example, 3000 m gives 600, which is zoom
        // 14.
        int distanceFix = (int) (distance / 5.0f);
        float zoom = 18.0f;
        if (distanceFix < 50) {
            zoom = 18.0f;
        } else if (distanceFix < 100) {
            zoom = 17.0f;
        } else if (distanceFix < 200) {
            zoom = 16.0f;
        } else if (distanceFix < 500) {
            zoom = 15.0f;
        } else if (distanceFix < 1000) {
            zoom = 14.0f;
        } else if (distanceFix < 2000) {
            zoom = 13.0f;
        } else if (distanceFix < 5000) {
            zoom = 12.0f;
        } else if (distanceFix < 10000) {
            zoom = 11.0f;
        } else {
            zoom = 10.0f;
        }
        return zoom;
    }
}
