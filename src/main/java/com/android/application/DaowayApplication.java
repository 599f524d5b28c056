/*
 * Sets up process-wide state once in onCreate and exposes it through static fields and accessors,
 * so any class can read the server roots, screen measurements, device id and app flags without a
 * Context. onCreate must run before those reads: until then the URL fields and context are null
 * and the heights 0. It also chains the crash handler in front of the existing default and
 * initializes the image loader that adapters reach through ImageLoader.getInstance(). The
 * technician list is the only instance state and is reached through the Application object.
 */
package com.android.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.bean.Technician;
import com.android.control.Path;
import com.android.control.tool.AndroidRomUtil;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.extend.CommonProperty;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The application: server root, app-wide state read by the screens, image loader and crash handler.
 */
public class DaowayApplication extends Application {
    /** Server root without a trailing slash, read from the base_url setting in onCreate. */
    public static String BASE_URL;
    /** Root of the map web API (reverse geocode, place suggestion), read from the map_api_url setting in onCreate. */
    public static String MAP_API_URL;
    /** Root of the chat (IM) server's friend list, read from the im_api_url setting in onCreate. */
    public static String IM_API_URL;
    /** Written by MyBaseActivity as the app goes to and comes back from the background. */
    public static boolean isAppOnForeground;

    private static Context context;
    private static String devicesId;
    private static int statusHeight;
    private static int fragmentHeight;
    private static boolean statusbarTxtDark;
    private static boolean showUpgrade = true;
    private static boolean allowPlayVideo;
    private static String orderClickAction;
    private static String orderClickSearchIntent;
    private static String orderClickClassIntent;

    /**
     * Unlike the other state, held per Application instance, so callers reach it by casting
     * getApplication(); null until set.
     */
    private ArrayList<Technician> technicianList;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept statically for getDevicesId, getUmengChannel and setHttpRequestAppVersion, which
        // take no Context.
        context = getApplicationContext();
        BASE_URL = getString(R.string.base_url);
        MAP_API_URL = getString(R.string.map_api_url);
        IM_API_URL = getString(R.string.im_api_url);
        // Wraps whatever default handler was installed before, so that handler still runs after
        // the crash is logged.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        // Must run before any displayImage call, since the loader does not work uninitialized; the
        // disk cache has no size limit.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(Path.getImageLoaderCachePath(this))))
                .build());
        // Measured first because fragmentHeight subtracts it: with a 1920px screen, a 72px status
        // bar and density 3, fragmentHeight is 1920 - 72 - about 159 = about 1689.
        statusHeight = Util.getStatusBarHeight(this);
        // the main screen below the status bar less its 53dp tab bar (the split SlidingChangeScrollView assumes)
        fragmentHeight = Util.getScreenHeight(this) - statusHeight - DisplayUtil.dip2px(this, 53);
        // Dark status-bar text is assumed on Android 6.0 and later, and on 4.4 and later only for
        // the two ROMs checked.
        statusbarTxtDark = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (AndroidRomUtil.isMIUI() || AndroidRomUtil.isFlyme()));
    }

    public static Context getContext() {
        return context;
    }

    /** The session cookie the download centre stored from login ("a=b; token=..."), or null. */
    public static String getCookie() {
        return DownloadCenter.getCookie();
    }

    /** The Android id, or an id made once and kept when the system gives none. */
    public static synchronized String getDevicesId() {
        // Resolved once and cached; the method is synchronized so two first callers cannot create
        // and store two different fallback ids.
        if (devicesId == null) {
            devicesId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID falls back to an id kept in the "device" preferences,
            // created on first need.
            if (TextUtils.isEmpty(devicesId)) {
                SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
                devicesId = sp.getString("id", null);
                if (devicesId == null) {
                    // A random UUID with its hyphens removed, 32 hex characters, written with
                    // commit so it is on disk before the method returns.
                    devicesId = UUID.randomUUID().toString().replace("-", "");
                    sp.edit().putString("id", devicesId).commit();
                }
            }
        }
        return devicesId;
    }

    /**
     * Returns the manifest meta-data value under UMENG_CHANNEL as CommonProperty reads it.
     */
    public static String getUmengChannel() {
        return CommonProperty.getInstance(context).getMetaData("UMENG_CHANNEL");
    }

    /** Adds the app version to a JSON request body. */
    public static void setHttpRequestAppVersion(JSONObject json) throws JSONException {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        json.put("appVersion", version);
    }

    public static int getStatusHeight() {
        return statusHeight;
    }

    public static int getFragmentHeight() {
        return fragmentHeight;
    }

    public static boolean isStatusbarTxtDark() {
        return statusbarTxtDark;
    }

    public static boolean isShowUpgrade() {
        return showUpgrade;
    }

    public static void setShowUpgrade(boolean show) {
        showUpgrade = show;
    }

    public static boolean isAllowPlayVideo() {
        return allowPlayVideo;
    }

    public static void setAllowPlayVideo(boolean allow) {
        allowPlayVideo = allow;
    }

    public static String getOrderClickAction() {
        return orderClickAction;
    }

    public static void setOrderClickAction(String action) {
        orderClickAction = action;
    }

    public static String getOrderClickSearchIntent() {
        return orderClickSearchIntent;
    }

    public static void setOrderClickSearchIntent(String intent) {
        orderClickSearchIntent = intent;
    }

    public static String getOrderClickClassIntent() {
        return orderClickClassIntent;
    }

    public ArrayList<Technician> getTechnicianList() {
        return technicianList;
    }

    public void setTechnicianList(ArrayList<Technician> list) {
        technicianList = list;
    }
}
