/*
 * Plain holder that the caller fills in before DownloadCenter.start and the download thread then
 * reads; it has no checks of its own.
 */
package com.fentalix.controler.tools.download;

/**
 * One request for DownloadCenter. mIsSimple: the body goes to the listener as a stream; otherwise it
 * is saved to mPath. cookieStatus 1 stores the response's cookies under cookiePath, 2 sends them.
 */
public class DownloadTask {
    public String mId;
    public String mTag;
    public String mUrl;
    public String mPath;
    public boolean mIsSimple;
    public boolean isPost;
    public String requestMethod;
    public RequestParams requestParams;
    public int cookieStatus;
    public String cookiePath;
    public int retryTime = 1;
    public Exception throwable;
}
