/*
 * Static checks with no state of their own, each read fresh from the system on every call.
 */
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks used by the screens: network reachability and a mounted external storage.
 */
public class CommonUtils {

    /** True when the device has an active network connection. */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as offline rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted and writable. */
    public static boolean isExitsSdcard() {
        // Any other state, such as read-only mounting or removed media, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
