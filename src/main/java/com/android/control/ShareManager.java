/*
 * Shows a share dialog docked to the bottom of the screen and sends the chosen content to WEIXIN
 * or WEIXIN_CIRCLE through the share SDK. openShareView stores the activity, text, image, link and
 * detail id in fields of the single shared instance. The dialog's buttons then call onClick, which
 * reads those fields in shareToFriend, so a later openShareView call replaces what an earlier
 * dialog would share. Every share reports back through umShareListener, which passes results to a
 * listener set by setOnShareSuccessListener or shows toasts itself. shareToWeixinMin skips the
 * dialog and shares a technician mini-program card directly.
 */
package com.android.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.MyGeneralizeActivity;
import com.android.activity.ThirdpartyLoginActivity;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyToast;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareManager implements View.OnClickListener {

    private static ShareManager instance;

    private ShareManager() {}

    /**
     * Creates the single instance lazily. The second null check inside the lock stops a thread
     * that waited on the lock from creating another instance after the first thread has finished.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shares the app itself with a fixed title, description and link, using the drawable resource
     * resId as the thumbnail.
     */
    public void shareOfficialApp(Activity activity, int resId) {
        String title = "到家服务汇 - 高品质上门服务直约平台";
        String content = "好服务来的快！家政、按摩、维修、美容、搬家、养车、外卖...轻松预约，即刻上门。";
        UMImage image = new UMImage(activity, resId);
        String targetUrl = "http://www.homeservice.example/app?share=1";

        this.openShareView(activity, title, content, image, targetUrl);
    }

    /**
     * These overloads set detailId to null and showRecommend to false, so shareToFriend takes its
     * web-card branch for them whenever a link is given.
     */
    public void openShareView(Activity activity, String title, String content, UMImage image, String targetUrl) {
        this.openShareView(activity, title, content, image, targetUrl, null);
    }

    public void openShareView(Activity activity, String title, String content, UMImage image, String targetUrl, String detailId) {
        this.openShareView(activity, title, content, image, targetUrl, detailId, false);
    }

    /**
     * Share content captured by the last openShareView call and read later by onClick and
     * shareToFriend; activity is also used for toasts and for starting activities.
     */
    private Activity activity;
    private String title;
    private String content;
    private UMImage image;
    private String targetUrl;
    private String detailId;
    /**
     * Dialog from the most recent openShareView call; every onClick branch that handles a known
     * view dismisses this one.
     */
    private Dialog mDialog;

    /**
     * When set, receives every share result instead of the default toasts.
     */
    private UMShareListener mListener;

    /***
     * @param showRecommend 是否显示"推荐给新用户，享365天返现！"
     */
    public void openShareView(Activity activity, String title, String content, UMImage image, String targetUrl, String detailId, boolean showRecommend) {
        // The fields are set before the dialog is built because the click handlers read them only
        // after the user taps a button.
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.image = image;
        this.targetUrl = targetUrl;
        this.detailId = detailId;

        mDialog = new Dialog(activity, R.style.dialog_share);
        mDialog.setContentView(R.layout.share_layout);

        // The two share buttons and the close button all report to onClick on this instance.
        mDialog.findViewById(R.id.share_btn_wx).setOnClickListener(this);
        mDialog.findViewById(R.id.share_btn_pyq).setOnClickListener(this);
        mDialog.findViewById(R.id.share_btn_close).setOnClickListener(this);
        // The recommend line stays hidden unless requested; when shown it is clickable and is also
        // handled by onClick.
        if (showRecommend) {
            TextView tvRecommend = (TextView) mDialog.findViewById(R.id.share_tv_recommend);
            tvRecommend.setVisibility(View.VISIBLE);
            String str = "推荐给新用户，享365天返现！好友下单，您都能得3%";
            SpannableString spannableString = new SpannableString(str);
            String key = "3%";
            // Finds "3%" in the text and spans it from index to index + 2, so only that figure is
            // drawn at 15sp and bold.
            int index = str.indexOf(key);
            int endIndex = index + key.length();
            spannableString.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(activity, 15)),
                    index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvRecommend.setText(spannableString);
            tvRecommend.setOnClickListener(this);
        }

        // Docks the dialog to the bottom edge at full width and applies the slide animation. When
        // getWindow returns null, the layout changes are skipped but the dialog is still shown.
        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.shareDialogWindowAnim);
        }
        mDialog.show();
    }

    @Override
    public void onClick(View view) {
        // When Util.isFastDoubleClick reports true, the tap is ignored entirely, including close.
        if (Util.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.share_btn_close:
                mDialog.dismiss();
                break;
            // The share starts before the dialog is dismissed; the fields it reads stay set after
            // dismissal.
            case R.id.share_btn_wx:
                shareToFriend(SHARE_MEDIA.WEIXIN);
                mDialog.dismiss();
                break;
            case R.id.share_btn_pyq:
                shareToFriend(SHARE_MEDIA.WEIXIN_CIRCLE);
                mDialog.dismiss();
                break;
            // Opens MyGeneralizeActivity only for a logged-in user; otherwise isLogin has already
            // opened the login screen. The dialog closes either way.
            case R.id.share_tv_recommend:
                if (isLogin()) {
                    activity.startActivity(new Intent(activity, MyGeneralizeActivity.class));
                }
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when UserManager holds a user. Otherwise it also starts ThirdpartyLoginActivity
     * from the stored activity before returning false, so callers do not need to prompt for login
     * themselves.
     */
    public boolean isLogin() {
        // 登录状态
        if (UserManager.getInstance(activity).getUser() == null) {
            Intent intent = new Intent(activity, ThirdpartyLoginActivity.class);
            activity.startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Callback shared by both share methods: each result goes to mListener when one is set;
     * otherwise a toast is shown on the stored activity.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (mListener != null) {
                mListener.onResult(platform);
            } else {
                // Without a custom listener, success is toasted only for platforms other than the
                // two WEIXIN targets.
                if (platform != SHARE_MEDIA.WEIXIN && platform != SHARE_MEDIA.WEIXIN_CIRCLE)
                    MyToast.showToast(activity, "分享成功");
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (mListener != null) {
                mListener.onError(platform, t);
            } else {
                String message = "";
                // Appends the throwable's message after " :" when there is one; a failure whose
                // message is "timeout" gives "分享失败 :timeout", and a null throwable gives the bare
                // text.
                if (t != null) {
                    message = " :" + t.getMessage();
                }
                MyToast.showToast(activity, "分享失败" + message);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            if (mListener != null) {
                mListener.onCancel(platform);
            } else {
                MyToast.showToast(activity, "分享取消了");
            }
        }
    };

    private void shareToFriend(SHARE_MEDIA platform) {
        // Does nothing without an image, since every media variant below needs it as the content
        // or the thumbnail.
        if (image == null) return;

        ShareAction shareAction = new ShareAction(activity);
        shareAction.setPlatform(platform);

        // With no link, the image alone is shared. Otherwise a share=1 flag is appended to the
        // stored link, using & when it already has a query: "a?x=1" becomes "a?x=1&share=1" and
        // "a" becomes "a?share=1".
        if (TextUtils.isEmpty(targetUrl)) {
            shareAction.withMedia(image);
        } else {
            if (targetUrl.contains("?")) {
                targetUrl += "&share=1";
            } else {
                targetUrl += "?share=1";
            }

            // A non-empty detailId sent to WEIXIN produces a mini-program card whose page depends
            // on the prefix: "serviceId=7" opens the detailpage path with "?serviceId=7", and any
            // other value opens the detail path. WEIXIN_CIRCLE, or an empty detailId, falls back
            // to a web card.
            if (platform == SHARE_MEDIA.WEIXIN && !TextUtils.isEmpty(detailId)) {
                UMMin umMin = new UMMin(targetUrl);
                umMin.setThumb(image);
                if (!TextUtils.isEmpty(title)) {
                    umMin.setTitle(title);
                }
                if (!TextUtils.isEmpty(content)) {
                    umMin.setDescription(content);
                }
                if (detailId.startsWith("serviceId")) {
                    umMin.setPath("/pages/index/detailpage/detailpage?" + detailId);
                } else {
                    umMin.setPath("/pages/index/detail/detail?" + detailId);
                }
                umMin.setUserName("MINI_PROGRAM_ID_PLACEHOLDER");
                shareAction.withMedia(umMin);
            } else {
                UMWeb umWeb = new UMWeb(targetUrl);
                if (!TextUtils.isEmpty(title)) {
                    umWeb.setTitle(title);
                }
                if (!TextUtils.isEmpty(content)) {
                    umWeb.setDescription(content);
                }
                umWeb.setThumb(image);
                shareAction.withMedia(umWeb);
            }
        }

        // The app name from the com.mic.etoast2 resources is sent as the text, and the callback is
        // attached before share() is called.
        shareAction.withText(activity.getResources().getString(com.mic.etoast2.R.string.app_name));
        shareAction.setCallback(umShareListener);
        shareAction.share();
    }

    /**
     * 分享技师到微信小程序
     *
     * @param activity
     * @param title
     * @param image
     * @param technicianId
     * @param distance
     */
    public void shareToWeixinMin(Activity activity, String title, UMImage image, String technicianId, String distance) {
        // Shares straight to WEIXIN as a mini-program card with no dialog, and returns early
        // without an image. The page path carries both values as given: id "12" and distance "3.5"
        // give "...techniciandetail?id=12&distance=3.5". The title is set only when non-empty, and
        // no description is added.
        if (image == null) return;
        ShareAction shareAction = new ShareAction(activity);
        shareAction.setPlatform(SHARE_MEDIA.WEIXIN);


        String targetUrl = "http://www.homeservice-cn.example";

        UMMin umMin = new UMMin(targetUrl);
        umMin.setThumb(image);
        if (!TextUtils.isEmpty(title)) {
            umMin.setTitle(title);
        }
        umMin.setPath("/pages/index/technician/techniciandetail/techniciandetail?id=" + technicianId + "&distance=" + distance);
        umMin.setUserName("MINI_PROGRAM_ID_PLACEHOLDER");
        shareAction.withMedia(umMin);

        shareAction.withText(activity.getResources().getString(com.mic.etoast2.R.string.app_name));
        shareAction.setCallback(umShareListener);
        shareAction.share();
    }

    //用于设置不显示系统默认的分享成功提示
    public void setOnShareSuccessListener(UMShareListener listener) {
        // Passing null restores the built-in toasts; otherwise the listener stays on the shared
        // instance until it is replaced.
        this.mListener = listener;
    }
}
