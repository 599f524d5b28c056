/*
 * Stand-in for the Umeng share SDK's UMShareAPI. Sharing and signing in go through the platform's
 * own app, which the stand-in has no link to: every platform counts as not installed, and a
 * sign-in reports that error (on the main thread) to the listener.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    private static final UMShareAPI instance = new UMShareAPI();
    static final int ACTION_INFO = 2;

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onError(platform, ACTION_INFO, notInstalled(platform));
        });
    }

    /** No platform screen is ever opened, so no result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    static Throwable notInstalled(SHARE_MEDIA platform) {
        return new Throwable(platform + " is not installed");
    }
}
