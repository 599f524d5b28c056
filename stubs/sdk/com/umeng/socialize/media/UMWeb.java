/*
 * Stand-in for the Umeng share SDK's UMWeb: a web page card to share.
 */
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {
    final String url;

    public UMWeb(String url) {
        this.url = url;
    }
}
