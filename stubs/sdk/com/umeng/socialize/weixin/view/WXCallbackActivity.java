/*
 * Stand-in for the Umeng share SDK's WeChat callback screen. WeChat opens it with a share or
 * sign-in answer; the stand-in share never goes to WeChat, so there is nothing to handle and the
 * screen closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK's screen first hands WeChat's answer to the waiting share or sign-in listener,
        // and only then closes.
        finish();
    }
}
