/*
 * Reports whether any of a set of runtime permissions is denied to the stored context.
 */
package com.android.control.tool;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 权限检查助手类
 */

public class PermissionsChecker {

    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }

    // 判断权限集合
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    // 判断是否缺少权限
    @TargetApi(Build.VERSION_CODES.M)
    private boolean lacksPermission(String permission) {
        // Context.checkSelfPermission exists only from API 23 (M); older versions go through the
        // compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_DENIED;
        } else {
            return ContextCompat.checkSelfPermission(context,permission) ==
                    PackageManager.PERMISSION_DENIED;
        }
    }
}
