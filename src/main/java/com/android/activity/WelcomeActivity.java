/*
 * Shows a full-screen splash with optional rotating advertisement images, loads the general
 * configuration from the server, then opens the guide, location or main screen. onCreate starts
 * loadData, an 8-second fallback runnable and, when the config allows, a Timer that rotates ad
 * images through mScreensHandler every 2 seconds. When the config request finishes, mHandler tries
 * a local login, and either outcome calls loadMainUI. loadMainUI keeps the splash up for a minimum
 * time before openMainUI picks the next activity. A location path (device fix, else IP lookup,
 * then community lookup and entry) can run after a permission result and ends in loadData. The
 * isTimeOut and isKeepToAdvertisement flags guard loading and navigation against running twice.
 */
package com.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.android.application.CrashHandler;
import com.android.bean.Community;
import com.android.bean.Config;
import com.android.bean.ShopPathFrom;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.AdaptiveImageView;
import com.android.view.MyConfirmDialog;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends MyBaseActivity implements View.OnClickListener {
    /**
     * What-codes for mHandler; GET_GENERAL_CONFIG_OVER is sent from both callbacks of the config
     * request.
     */
    private static final int GET_GENERAL_CONFIG_OVER = 1;
    private static final int LOGIN_OVER = 2;

    /**
     * Created only in initLocation, which runs after permission request 104 is granted.
     */
    private LocationClient mLocClient;

    /** 本地配置中的firstRun字段，不为空代表已经不是第一次启动 */
    private String isFirstRun;
    /**
     * Ad entries from the config. setScreenImage sets them, the rotation handler reads them, and
     * loadMainUI lengthens the minimum splash time when they are non-empty.
     */
    private List<Config.Start_screensEntity> screens;
    /**
     * Taken in onCreate; loadMainUI measures the elapsed splash time from it.
     */
    private long startTime;
    /** 是否停留在广告页 */
    private boolean isKeepToAdvertisement;
    /** 加载数据是否已开始 */
    private boolean isTimeOut = false;

    /**
     * Created once by startChangeScreens, and cancelled by stopChangeScreens or by the rotation
     * handler when no screens remain.
     */
    private Timer mTimer;
    private String screenType;   // 广告类型，如:webpage(网页)、service(服务)

    /** 广告页面  */
    private AdaptiveImageView imgScreen;
    private View btn_skip;
    /**
     * Memory- and disk-cached image options, passed to ImageLoader for every ad image.
     */
    private DisplayImageOptions options;
    /** 放置广告图片索引 */
    private int screenIndex;

    private Handler handlerDelayed;                // Handler:8s后自动显示下一页面
    private Runnable runnableDelayed;        //Runnable:延迟加载

    // 启动界面过渡
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isModifyStutusbar = false;
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task yet was launched through the launcher's
        // MAIN action, it finishes at once instead of stacking a second splash on the existing
        // task.
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // 全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        // 验证
        if (!checkIsDaoway(Util.packageMd5(this))) {
            // When the package check fails, a confirm dialog is built and the method returns, so
            // none of the loaders, timers or fallbacks below are set up.
            final MyConfirmDialog dialog = new MyConfirmDialog(this);
            dialog.setMessage(R.string.app_alert);
            dialog.setPositiveButton((v)->{
                dialog.dismiss();
            });
            // Dismissal, including through the positive button, finishes the activity and ends the
            // process, so the app cannot continue past a failed check.
            dialog.setOnDismissListener((dialogInterface)->{
                finish();
                // 正常方式退出系统
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            });
            return;
        }
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        imgScreen = (AdaptiveImageView) findViewById(R.id.welcome_splash_advertisement_iv);
        btn_skip = findViewById(R.id.welcome_skip);
        btn_skip.setOnClickListener(this);
        // An empty firstRun value later sends openMainUI to the guide screen.
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        isFirstRun = sp.getString("firstRun", "");

        // 动画效果
        View main = findViewById(R.id.welcome_splash_root);
        // Fades the root from 10% to full opacity over 300 ms.
        AlphaAnimation aniScreen = new AlphaAnimation(0.1f, 1.0f);
        aniScreen.setDuration(300);
        main.startAnimation(aniScreen);

        startTime = System.currentTimeMillis();
        imgScreen.setOnClickListener(this);
        // The ad image stays unclickable until setScreenImage finds valid screens and enables it.
        imgScreen.setEnabled(false);
        // Uses whatever config UserManager already holds; it runs again once the config request
        // finishes.
        setScreenImage();

        loadData();

        // Fallback: if nothing else has opened the next screen within 8 seconds, loadMainUI runs
        // anyway. loadMainUI removes this runnable when it is reached earlier.
        handlerDelayed = new Handler();
        runnableDelayed = () -> WelcomeActivity.this.loadMainUI();
        handlerDelayed.postDelayed(runnableDelayed , 8000);
    }

    /** 校验安装包的MD5 */
    private boolean checkIsDaoway(String md5) {
        // Compares the package digest from Util.packageMd5 with one fixed value; any other digest,
        // including null, gives false.
        if (TextUtils.equals(md5, "7eba61fa12be01235ef87a6c64451d6f")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 分步加载:获取配置完毕后从本地登录，登录结束后进入主页面
     */
    private Handler mHandler = new Handler((msg) -> {
        // Runs on the main thread. GET_GENERAL_CONFIG_OVER tries a local login, and both its
        // success and its failure go to loadMainUI, so a failed login never holds the splash.
        switch (msg.what) {
            case GET_GENERAL_CONFIG_OVER:// 获取配置完毕
                UserManager.getInstance(WelcomeActivity.this).loginFromLocal(new UserManager.LoginListener() {

                    @Override
                    public void onSuccess(User user) {
                        loadMainUI();
                    }

                    @Override
                    public void onFail(String msg) {
                        loadMainUI();
                    }
                });
                break;
            case LOGIN_OVER:
                loadMainUI();
                break;
        }
        return false;
    });

    // 获取网络数据
    public synchronized void loadData() {
        // Only the first call proceeds; later calls from the location and community callbacks
        // return at once. Setting the flag also makes the location listener and intoCommunity
        // ignore later results.
        if (isTimeOut)
            return;
        isTimeOut = true;
        // Without a network connection no config is requested and loadMainUI is called directly.
        if (CommonUtils.isNetWorkConnected(this)) {
            UserManager.getInstance(this).loadGeneralConfig(new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Only a present "data" object is cached with DB.saveConfig and parsed into
                    // the Config held by UserManager; a missing one leaves the existing config in
                    // place.
                    JSONObject info = json.optJSONObject("data");
                    if (info != null) {
                        // 数据保存在本地
                        String jsonStr = info.toString();
                        DB.saveConfig(WelcomeActivity.this, jsonStr);
                        //解析数据
                        Config config = new Gson().fromJson(jsonStr, Config.class);
                        UserManager.getInstance(WelcomeActivity.this).setConfig(config);
                    }
                    // Success and failure end the same way, so an empty or failed response still
                    // leads to login and the main UI. setScreenImage then re-runs against the
                    // possibly updated config.
                    mHandler.sendEmptyMessage(GET_GENERAL_CONFIG_OVER);
                    setScreenImage();
                }
                @Override
                public void onFail(String msg) {
                    mHandler.sendEmptyMessage(GET_GENERAL_CONFIG_OVER);
                    setScreenImage();
                }
            });
        } else {
            loadMainUI();
        }
    }

    // 初始化定位对象
    private void initLocation() {
        // The listener stops the client after its first result, so the location is fetched once.
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Results arriving after loadData has started are dropped.
                if (isTimeOut)
                    return;
                double lat;
                double lon;
                // Any of these conditions counts as a failed fix: a null result, location type
                // 162, or a coordinate equal to Double.MIN_VALUE. A failure falls back to the
                // IP-based city lookup.
                boolean isLocationFail = bdLocation == null || bdLocation.getLocType() == 162 || bdLocation.getLatitude() == Double.MIN_VALUE || bdLocation.getLongitude() == Double.MIN_VALUE;
                if (isLocationFail) {
                    mLocClient.stop();
                    loadCityForIp();
                } else {
                    lat = bdLocation.getLatitude();
                    lon = bdLocation.getLongitude();
                    mLocClient.stop();
                    loadCommunityData(lat, lon);
                }
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Coordinates come back as bd09ll and are passed unchanged to loadCommunityData.
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }


    /**
     * 位置解析失败使用ip
     */
    private void loadCityForIp() {
        // Passes zero coordinates to loadUserCity. Longitude is read from the "lot" key. A missing
        // "data", "lat" or "lot" value falls back to 39.9 and 116.4, and a failed request uses the
        // same pair, so loadCommunityData is always reached.
        UserManager.getInstance(WelcomeActivity.this).loadUserCity(0, 0, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject info = json.optJSONObject("data");
                double lat = 39.9;
                double lon = 116.4;
                if (info != null) {
                    lat = info.optDouble("lat", 39.9);
                    lon = info.optDouble("lot", 116.4);
                }
                loadCommunityData(lat, lon);
            }
            //  定位失败，使用默认坐标
            @Override
            public void onFail(String msg) {
                loadCommunityData(39.9, 116.4);
            }
        });
    }

    /**
     * 使用百度api解析地址获取超市时，请求超市数据
     *
     * @param lat 纬度
     * @param lon 经度
     */
    public void loadCommunityData(double lat, double lon) {
        // The response is tried in order: first the first entry of "communities", then the first
        // entry of "baiduCommunities", then the "parent" object marked with setParent(true). For
        // example, an empty "communities" array with one "baiduCommunities" entry picks that
        // entry. No match, or an empty id, goes back to loadData; a match goes through
        // intoCommunity.
        CommunityManager.getInstance(WelcomeActivity.this).loadCommunityForAutoPosition(lat, lon, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject info = json.optJSONObject("data");
                Community comm = null;
                if (info != null) {
                    // 普通超市
                    JSONArray communities = info.optJSONArray("communities");
                    if (communities != null && communities.length() > 0) {
                        String tmp = communities.optString(0);
                        comm = new Gson().fromJson(tmp, Community.class);
                    }
                    // 位置检索超市
                    else {
                        JSONArray baiduCommunities = info.optJSONArray("baiduCommunities");
                        if (baiduCommunities != null && baiduCommunities.length() > 0) {
                            String tmp = baiduCommunities.optString(0);
                            comm = new Gson().fromJson(tmp, Community.class);
                        }
                        // 母店
                        else {
                            JSONObject parent = info.optJSONObject("parent");
                            if (parent != null) {
                                comm = new Gson().fromJson(parent.toString(), Community.class);
                                comm.setParent(true);
                            }
                        }
                    }
                }
                if (comm == null || TextUtils.isEmpty(comm.getId())) {
                    loadData();
                } else {
                    intoCommunity(comm);
                }
            }

            @Override
            public void onFail(String msg) {
                loadData();
            }
        });
    }

    /**
     * 保存本地配置和选中的超市信息
     */
    private void intoCommunity(final Community community) {
        // Nothing is requested once loadData has started.
        if (isTimeOut)
            return;
        CommunityManager.getInstance(WelcomeActivity.this).loadCommunityInto(community.getId(), new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject info = json.optJSONObject("data");
                SupermarketInfo spmarket;
                // Without a "data" object, a SupermarketInfo wrapping only the chosen community is
                // saved. The saved JSON is what openMainUI later reads with
                // DB.getSelectedCommunity, and the community is also reported to CrashHandler.
                // Either outcome then calls loadData.
                if (info == null) {
                    spmarket = new SupermarketInfo();
                    spmarket.setCommunity(community);
                } else {
                    spmarket = new Gson().fromJson(info.toString(), SupermarketInfo.class);
                }
                if (spmarket != null) {
                    String spmarketString = new Gson().toJson(spmarket);
                    DB.saveSelectedCommunity(WelcomeActivity.this, spmarketString);
                    Community community = spmarket.getCommunity();
                    if (community != null) {
                        CrashHandler.setCommunityInfo(community.getCity(), community.getId(), community.getName());
                    }
                }
                loadData();
            }

            @Override
            public void onFail(String msg) {
                loadData();
            }
        });
    }

    /**
     * 设置广告页的图片
     */
    private void setScreenImage() {
        // Screens are valid only when a config exists, isShow_start_screen is true and the list is
        // non-empty. Valid screens reveal the skip button, start rotation and enable the ad click.
        // Otherwise the image is cleared and screens reset to null, which stops a running timer on
        // its next tick and shortens the minimum splash time.
        Config config = UserManager.getInstance(WelcomeActivity.this).getConfig();
        boolean isValid = config != null && config.isShow_start_screen();
        if (isValid) {
            List<Config.Start_screensEntity> screenList = config.getStart_screens();
            this.screens = screenList;
            if (screenList == null || screenList.size() <= 0) {
                isValid = false;
            }
        }
        if (isValid) {
            btn_skip.setVisibility(View.VISIBLE);
            // startChangeScreens does nothing when the timer already exists, so a second valid
            // call keeps the current rotation.
            startChangeScreens();
            imgScreen.setEnabled(true);
        } else {
            if(btn_skip != null){
                btn_skip.setVisibility(View.GONE);
            }
            if(imgScreen  != null){
                imgScreen.setImageBitmap(null);
            }
            screens = null;
        }
    }

    /**
     * Reached from the login callbacks, the offline path, the 8-second fallback and the return
     * from an ad. It cancels the fallback, then keeps the splash visible for at least 2000 ms, or
     * 4000 ms when ad screens exist. Example: with screens and 1500 ms elapsed, openMainUI is
     * posted after 2500 ms; with 5000 ms elapsed it runs at once.
     */
    private void loadMainUI() {
        try {
            // 开启主UI时防止广告页延迟加载进入主页面
            if(handlerDelayed != null && runnableDelayed != null){
                handlerDelayed.removeCallbacks(runnableDelayed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        long currentTime = System.currentTimeMillis();
        long passTime = currentTime - startTime;
        long showTime = 2000;
        // 显示广告页
        if (screens != null && screens.size() != 0) {
            showTime = 4000;
        }
        if (passTime < showTime) {
            new Handler().postDelayed(() -> WelcomeActivity.this.openMainUI(), showTime - passTime);
        } else {
            openMainUI();
        }
    }

    /**
     * 根据是否是第一次启动，启动指导页或主UI
     */
    private synchronized void openMainUI() {
        // The first call wins. Later calls, and calls made while an ad target is open, return
        // without navigating.
        if (isKeepToAdvertisement) return;
        isKeepToAdvertisement = true;
        // 取消图片下载
        DownloadCenter.getInstance(this).cancel();
        Intent localIntent = new Intent();
        localIntent.putExtra("isFromWelcome", true);
        // No firstRun value opens GuideActivity1. No saved community, or a saved one without a
        // community or name, opens LocationActivity. Otherwise the saved info is handed to
        // CommunityManager and MainActivity opens.
        if (TextUtils.isEmpty(isFirstRun)) {
            localIntent.setClass(this, GuideActivity1.class);
        } else {
            SupermarketInfo spmarket = DB.getSelectedCommunity(this);
            if (spmarket == null) {
                localIntent.setClass(this, LocationActivity.class);
            } else {
                Community community = spmarket.getCommunity();
                if(community == null || community.getName() == null){
                    localIntent.setClass(this, LocationActivity.class);
                } else {
                    CommunityManager.getInstance(this).setSupermarketInfo(spmarket);
                    localIntent.setClass(this, MainActivity.class);
                    CrashHandler.setCommunityInfo(community.getCity(), community.getId(), community.getName());
                }
            }
        }
        // Extras are forwarded whole, and only when they carry "orderReminder" or "url". The
        // intent read here is the latest one, because onNewIntent replaces it.
        Bundle extras = getIntent().getExtras();
        if (extras != null && (extras.containsKey("orderReminder") || extras.containsKey("url"))) {
            localIntent.putExtras(extras);
        }
        startActivity(localIntent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so openMainUI forwards its extras rather than those of the first
        // launch.
        setIntent(intent);
    }

    /**
     * Schedules a tick every 2000 ms, starting immediately. The TimerTask runs on the timer's
     * thread, so it only posts a message, and the image change happens on the main thread in
     * mScreensHandler.
     */
    private void startChangeScreens() {
        if (mTimer == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mScreensHandler.sendEmptyMessage(0);
                }
            };
            mTimer = new Timer();
            mTimer.schedule(task, 0, 2000);
        }
    }

    /**
     *  关闭定时器
     */
    private void stopChangeScreens(){
        if (mTimer != null ) {
            mTimer.cancel();
        }
         // Clearing the field lets startChangeScreens create a new timer later.
         mTimer = null;
    }

    private Handler mScreensHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // With no screens left, the timer is cancelled and cleared from here.
            if (screens == null || screens.size() == 0) {
                if(mTimer != null){
                    mTimer.cancel();
                }
                mTimer = null;
                return false;
            }
            // screenIndex wraps to 0 past the end, so three screens show indexes 0, 1, 2, 0, and
            // so on, one every 2 seconds.
            if (screenIndex >= screens.size()) {
                screenIndex = 0;
            }

            Config.Start_screensEntity info = screens.get(screenIndex);
            // 滚动图片
            screenType = info.getType();
            ImageLoader.getInstance().displayImage(info.getImgUrl(), imgScreen, options);
            // The view's tag holds this entry's target and screenType holds its type; myOnClick
            // reads the two together.
            imgScreen.setTag(info.getTarget());
            screenIndex++;
            return false;
        }
    });

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_skip:
                openMainUI();
                break;
            case R.id.welcome_splash_advertisement_iv:
                // A click acts only when the current target is non-blank and the type is "webpage"
                // or "service". Setting isKeepToAdvertisement first stops the fallback and login
                // callbacks from leaving the splash while the target is open. A webpage opens with
                // request code 0, a service with 1.
                String target = (String) v.getTag();
                //判断跳转页面
                if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(target.trim())
                        && ("webpage".equals(screenType) || "service".equals(screenType))) {
                    isKeepToAdvertisement = true;
                    if ("webpage".equals(screenType)) {
                        Intent intent = new Intent(this, BannerWebviewActivity.class);
                        intent.putExtra("url", target);
                        startActivityForResult(intent, 0);

                    } else if ("service".equals(screenType)) {
                        Intent intent = new Intent();
                        intent.setClass(this, ServiceDetailsActivity.class);
                        intent.putExtra("service_id", target);
                        intent.putExtra("shopFromPath", ShopPathFrom.SHOP_START);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
        }
    }
    @Override
    protected String currentActivityName() {
        return WelcomeActivity.class.getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from either ad target clears the hold and resumes navigation; loadMainUI still
        // applies the minimum splash time.
        if (requestCode == 0 || requestCode == 1) {
            isKeepToAdvertisement = false;
            loadMainUI();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result of permission request 104: a granted first permission starts device location,
        // anything else falls back to the IP lookup.
        if (requestCode == 104) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            } else {
                loadCityForIp();
            }
        }
    }

    // 禁止按返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be left before navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks from posting to mScreensHandler after destruction.
        stopChangeScreens();
        super.onDestroy();
    }
}
