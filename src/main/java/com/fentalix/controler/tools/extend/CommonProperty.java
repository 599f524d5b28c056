/*
 * A process-wide singleton that answers app and device questions from the application context: OS
 * release, display size, app label, manifest meta-data, days since install, and key=value pairs
 * from the lf.pro asset. The install day and the asset pairs load lazily on first use and are then
 * cached in fields. Date parsing uses per-thread formatter and calendar objects.
 */
package com.fentalix.controler.tools.extend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CommonProperty {

    private static CommonProperty instance;

    private int versionCode;
    private String versionName;
    private Context context;
    /**
     * These are thread-local because SimpleDateFormat and Calendar are not thread-safe. getUseDays
     * creates each thread's copy on first use.
     */
    private ThreadLocal<SimpleDateFormat> dateFormaThreadLocal;
    private ThreadLocal<Calendar> calendarThreadLocal;
    private Map<String, String> keyValueMap;
    /**
     * The install day as an eight-digit yyyyMMdd number. 0 means not yet read, and -1 means the
     * preference was absent.
     */
    private int installTime;
    private String imei;

    private CommonProperty(Context c) {
        versionCode = -1;
        dateFormaThreadLocal = new ThreadLocal<SimpleDateFormat>();
        calendarThreadLocal = new ThreadLocal<Calendar>();
        // Keeping the application context avoids holding on to whichever Activity first called
        // getInstance.
        context = c.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later context arguments are ignored.
     */
    public static synchronized CommonProperty getInstance(Context c) {
        if (instance == null) {
            instance = new CommonProperty(c);
        }

        return instance;
    }

    public String getSysVer() {
        return Build.VERSION.RELEASE;
    }

    public int[] getDisplayWithAndHeight() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int padding[] = new int[] {
                display.getWidth(), display.getHeight()
        };
        return padding;
    }

    /**
     * 返回应用程序名称
     *
     * @return
     */
    public String getAppName() {
        try {
            android.content.pm.ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // labelRes is a string resource id, resolved here to text. An unknown package gives an
            // empty string.
            return context.getString(info.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取Application标签中meta-data的值
     */
    public String getMetaData(String key) {

        String metaData = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (null != bundle) {
                // getString returns null for a value not stored as a string, such as a numeric
                // meta-data entry, so getInt is tried next. A missing key therefore yields "0". An
                // empty string comes back only when the bundle is null or the package lookup
                // fails.
                metaData = bundle.getString(key);
                if (metaData == null) {
                    metaData = String.valueOf(bundle.getInt(key));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (null == metaData ? "" : metaData);
    }

    public int getUseDays() {

        // A stored -1 is also cached, so the preference is read at most once unless it holds 0.
        if (installTime == 0) {
            SharedPreferences sp = context.getSharedPreferences("lf_apprecord", Context.MODE_PRIVATE);
            installTime = sp.getInt("installTime", -1);
        }

        SimpleDateFormat dateFormatTmp = dateFormaThreadLocal.get();
        if (dateFormatTmp == null) {
            dateFormatTmp = new SimpleDateFormat("yyyyMMdd");
            dateFormaThreadLocal.set(dateFormatTmp);
        }

        Calendar calendarTmp = calendarThreadLocal.get();
        if (calendarTmp == null) {
            calendarTmp = Calendar.getInstance();
            calendarThreadLocal.set(calendarTmp);
        }

        int todayTime = Integer.parseInt(dateFormatTmp.format(new Date()));
        if (installTime == -1)
            return 1;

        int useDays = 1;

        try {
            calendarTmp.setTime(dateFormatTmp.parse("" + this.installTime));
            long installLong = calendarTmp.getTimeInMillis();
            calendarTmp.setTime(dateFormatTmp.parse("" + todayTime));
            long todayLong = calendarTmp.getTimeInMillis();
            // 86400000 is the number of milliseconds in one day, and integer division drops
            // partial days. A same-day result of 0 is raised to 1, so the install day and the next
            // day both report 1, while ten calendar days after install gives 10.
            useDays = (int) ((todayLong - installLong) / 86400000);
            if (useDays == 0)
                useDays = 1;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return useDays;
    }

    public String getCustomProFromAsset(String key) {
        // The map is loaded only once. If the asset cannot be read, the map stays empty and is
        // never reloaded, so every lookup returns null.
        if (keyValueMap == null) {
            keyValueMap = new HashMap<String, String>();
            AssetManager am = context.getAssets();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("lf.pro")));
                String line = null;
                while ((line = reader.readLine()) != null) {

                    String[] nameValues = line.split("=");
                    // Lines with no '=' or with more than one are skipped. So is "key=", because
                    // split drops trailing empty strings and leaves one element.
                    if (nameValues.length == 2) {

                        String name = nameValues[0].trim();
                        String value = nameValues[1].trim();
                        keyValueMap.put(name, value);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return keyValueMap.get(key);
    }

}
