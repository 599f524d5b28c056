/*
 * Checks whether the map app with the package name in the code is installed and builds
 * driving-route links for it, either as an intent URI that opens the app or as a web URL. Both
 * builders fill eight positional placeholders with the given strings as they are, without URL
 * encoding.
 */
package com.android.control.tool;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 打开本地app地图管理类
 */
public class OpenLocalMapUtil {
    /**
     * 是否安装了百度地图
     */
    public static boolean isBaiduMapInstalled(Context context) {
        boolean result = false;
        try {
            // getPackageInfo throws when the package isn't installed; the empty catch turns that
            // into false.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
            if (info != null)
                result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 生成在android app中直接打开百度地图导航的uri
     */
    public static String getBaiduMapUri(String slat, String slng, String sname,
                                        String elat, String elng, String ename,
                                        String region, String coordinate_type_origin) {
        String result = "intent://map/direction?" +
                "origin=latlng:%1$s,%2$s|name:%3$s" +
                "&destination=latlng:%4$s,%5$s|name:%6$s" +
                "&mode=driving" +
                "&region=%7$s" +
                "&src=%8$s#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

        // Placeholders are positional: arguments 1 to 3 are origin latitude, longitude and name, 4
        // to 6 the destination's, 7 the region, and 8 fills src.
        result = String.format(result, slat, slng,
                sname,
                elat, elng,
                ename,
                region,
                coordinate_type_origin);
        return result;
    }

    public static String getWebBaiduMapUri(String slat, String slng, String sname,
                                           String elat, String elng, String ename,
                                           String region, String coordinate_type_origin) {
        // Same parameters as the app URI, but over HTTP with output=html so the route opens as a
        // web page.
        String result = "http://api.map.baidu.com/direction?" +
                "origin=latlng:%1$s,%2$s|name:%3$s" +
                "&destination=latlng:%4$s,%5$s|name:%6$s" +
                "&mode=driving" +
                "&region=%7$s" +
                "&output=html&src=%8$s";

        result = String.format(result, slat, slng,
                sname,
                elat, elng,
                ename,
                region,
                coordinate_type_origin);
        return result;
    }
}
