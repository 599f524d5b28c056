/*
 * Reports the device as rooted when the build tags contain "test-keys" or a file exists at any of
 * a fixed list of su paths, returning on the first hit.
 */
package com.android.control.tool;

import android.os.Build;

import java.io.File;

/**
 * Root check: test-keys build or an su binary in the usual places.
 */
public class Root {

    public boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};
        for (String path : paths) {
            // Only existence is tested; the file is neither read nor run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
