/*
 * Stand-in for the Umeng share SDK's UMMin: a WeChat mini-program card to share (with a web page
 * URL for old clients).
 */
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {
    final String url;
    String path;
    String userName;

    public UMMin(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
