package com.android.daojia.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信 sdk包回调的activity，不要随意修改 
 */
public class WXEntryActivity extends WXCallbackActivity {

}
