/*
 * Reads ro.miui.ui.version.name through reflection on the hidden SystemProperties class, and
 * checks Build.DISPLAY for flyme in any letter case.
 */
package com.android.control.tool;

import android.os.Build;
import android.text.TextUtils;

/**
 * Tells the vendor ROM (MIUI, Flyme) from system properties and Build fields.
 */
public class AndroidRomUtil {

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    private static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
