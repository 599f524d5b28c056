/*
 * Stand-in for the Umeng share SDK's SHARE_MEDIA: the platforms to share to or sign in with.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only the two WeChat targets exist here; the SDK's SHARE_MEDIA also lists QQ, Sina Weibo and
     * other platforms.
     */
    WEIXIN, WEIXIN_CIRCLE
}
