/*
 * Builds the request for one service's comment list and hands it to the shared DownloadCenter,
 * which reports results through the caller's listener. A lazily created single instance keeps the
 * application context, and the two shorter loadServiceComment overloads fill in defaults (page
 * size 20, no price id, currentOnly false) before delegating to the full one.
 */
package com.android.control.comment;

import android.content.Context;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

public class Comment2Manager {

    /**
     * 头部标签
     */
    public static final String FILTER = "serviceCommentFilter";
    /**
     * The filter value passed to loadServiceComment is appended to the query without URL encoding,
     * so short ASCII values like these go in as they are.
     */
    public static final String TAG_ALL = "all";
    public static final String TAG_HAS_IMG = "hasImg";
    public static final String TAG_GOOD = "good";
    public static final String TAG_AVERAGE = "average";
    public static final String TAG_BAD = "bad";

    public static final String ACTION_COMMENT_OK = "com.android.daojia.ACTION_COMMENT_OK";

    private static Comment2Manager mInstance;

    private Context mContext;

    private Comment2Manager(Context context) {
        // The application context is kept rather than the caller's context, because this singleton
        // outlives any single screen.
        this.mContext = context.getApplicationContext();
    }

    public static Comment2Manager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Comment2Manager(context);
        }
        return mInstance;
    }

    /************************** 加载商品评论 *********************************/
    public void loadServiceComment(String communityId, int start, String filter, MyDownloadListener listener) {
        // For example, loadServiceComment(id, 40, "good", l) requests
        // start=40&size=20&filter=good.
        loadServiceComment(communityId, start, 20, filter, listener);
    }

    public void loadServiceComment(String communityId, int start, int size, String filter, MyDownloadListener listener) {
        loadServiceComment(communityId, null, false, start, size, filter, listener);
    }

    /**
     * Produces a URL such as
     * BASE_URL/daoway/rest/service/{serviceId}/comments?start=0&size=20&filter=all&currentOnly=false,
     * with userId and priceId inserted before currentOnly only when present.
     */
    public void loadServiceComment(String serviceId, String priceId, boolean currentOnly, int start, int size, String filter, MyDownloadListener listener) {
        StringBuilder url = new StringBuilder();
        url.append(DaowayApplication.BASE_URL);
        url.append("/daoway/rest/service/");
        url.append(serviceId);
        url.append("/comments");
        url.append("?start=");
        url.append(start);
        url.append("&size=");
        url.append(size);
        url.append("&filter=");
        url.append(filter);
        // userId is added only for a logged-in user, and priceId only when it is non-empty.
        User user = UserManager.getInstance(mContext).getUser();
        if (user != null) {
            url.append("&userId=");
            url.append(user.getUserId());
        }
        if (!TextUtils.isEmpty(priceId)) {
            url.append("&priceId=");
            url.append(priceId);
        }

        url.append("&currentOnly=");
        url.append(currentOnly);

        DownloadTask task = new DownloadTask();
        task.mUrl = url.toString();
        task.mIsSimple = true;
        task.mTag = "loadServiceComment";
        // The id depends only on the filter, so requests for different services or pages with the
        // same filter share one id.
        task.mId = "loadserviceComment" + filter;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }
}
