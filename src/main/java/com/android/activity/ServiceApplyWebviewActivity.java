package com.android.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.alipay.MyAlipay;
import com.android.application.DaowayApplication;
import com.android.bean.ALIPrepay;
import com.android.bean.User;
import com.android.bean.WXPrepay;
import com.android.control.Path;
import com.android.control.ShareManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.tool.PermissionsChecker;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.daojia.wxapi.WXpayment;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;

import lf.view.tools.ImageGetter;

import org.json.JSONObject;

public class ServiceApplyWebviewActivity extends MyBaseActivity {

    /**
     * Prefix that marks a URL as a native command. It is checked both for the starting URL in
     * initWebView and for every navigation in shouldOverrideUrlLoading.
     */
    private static final String URL_IDENTIFICATION = "app://";
    /**
     * Query key whose value parserUrl hands to parserNextAction after the main action has run.
     */
    private static final String NEXT_ACTION = "nextAction";
    /**
     * Query key holding the address that parserNextAction loads when the next action contains
     * "url".
     */
    private static final String NEXT_PARAMS = "nextParams";

    private WebView mWebView;
    private TextView tvTitle;
    private ProgressBar pb;
    private String url;
    private Button btnAgree;
    private String userId;
    /**
     * Chooses what loadApplyTerm does after success; only "service" has any effect there.
     */
    private String type;
    private View noNetworkView;
    private MyProgressBarDialog mProgressDialog;

    private String applyId;
    HashMap<String, String> argMap;

    /**
     * Callback for the page's pending file-chooser request. openFileChooser sets it, and it is
     * answered with a file Uri or null by the dialog's cancel or back key, by deliverImagePath, or
     * by the failure branches of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1066;
    /**
     * File the camera writes to. It is chosen each time the picture dialog opens and is saved in
     * the instance state, because the activity can be recreated while the camera app is in front.
     */
    private String mCurCutImagePath; // 当前图片名字

    /**
     * Set to true when a prepay order for the weixin action succeeds, and reset to false in
     * onStop.
     */
    private boolean isOpen3PayNoResponse = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first launch reads its inputs from the intent; a recreated activity restores them,
        // plus the camera path, from the saved bundle.
        if (savedInstanceState == null) {
            url = getIntent().getStringExtra("url");
            applyId = getIntent().getStringExtra("applyId");
            userId = getIntent().getStringExtra("userId");
            type = getIntent().getStringExtra("type");
        } else {
            url = savedInstanceState.getString("url");
            applyId = savedInstanceState.getString("applyId");
            userId = savedInstanceState.getString("userId");
            type = savedInstanceState.getString("type");
            mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
        }
        // The views must be bound before initWebView configures mWebView. url must not be null,
        // because initWebView calls startsWith on it and URI.create in setCookie throws on null.
        setContentView(R.layout.activity_service_apply_webview);
        initView();
        initWebView(url);
    }

    @Override
    protected String currentActivityName() {
        return ServiceApplyWebviewActivity.class.getSimpleName();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        pb = (ProgressBar) findViewById(R.id.service_apply_progressBar);
        mWebView = (WebView) findViewById(R.id.service_apply_webview);
        tvTitle = (TextView) findViewById(R.id.service_apply_webview_title);
        btnAgree = (Button) findViewById(R.id.service_apply_btn_agree);
        noNetworkView = findViewById(R.id.service_apply_layout_connection_error_bg);
        findViewById(R.id.service_apply_webview_btn_back).setOnClickListener(this);
        findViewById(R.id.service_apply_btn_refresh).setOnClickListener(this);
        findViewById(R.id.service_apply_webview_btn_close).setOnClickListener(this);
        btnAgree.setOnClickListener(this);

        mProgressDialog = new MyProgressBarDialog(this);
    }

    /**
     * Sets up the page in a fixed order: settings, clients, the JavaScript bridge, the cookie, and
     * only then the first load, so that load already carries the token.
     */
    private void initWebView(String url) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        int sdk = android.os.Build.VERSION.SDK_INT;
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11. Pinch zoom stays on, but the on-screen
        // zoom buttons are hidden.
        if (sdk > 10) {
            webSettings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // 启用js
        webSettings.setJavaScriptEnabled(true);
        // Every load is fetched from the network, so a reload always shows current server state.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        // 设置原生标识
        webSettings.setUserAgentString("daoway app from android " + webSettings.getUserAgentString());

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new myWebChromeClient());
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        // Exposes the bridge to page scripts as window.app. Only its annotated onLogin method can
        // be called from JavaScript.
        mWebView.addJavascriptInterface(new JavascriptInterface(this), "app");
        setCookie(url);
        // A starting URL that is itself a command is dispatched at once, and nothing is loaded
        // into the WebView.
        if (url.startsWith(URL_IDENTIFICATION)) {
            parserUrl(url);
        } else {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Copies only the "token" cookie from the application's cookie string into the WebView cookie
     * store for the host of url. For example, "uid=7; token=abc; lang=zh" gives "token=abc".
     */
    private void setCookie(String url) {
        URI uri = URI.create(url);
        String host = uri.getHost();
        // When url has no host, no cookie is written at all.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        String cookie = "";
        try {
            String cookieStr = DaowayApplication.getCookie();
            // The string is only scanned when it contains the "; " separator; otherwise cookie
            // stays empty. A piece without "=" makes substring throw, the catch below absorbs it,
            // and cookie keeps whatever value it already had.
            if (cookieStr != null && cookieStr.contains("; ")) {
                String isCookie[] = cookieStr.split("; ");
                for (String token : isCookie) {
                    String tokenKey = token.substring(0, token.indexOf("="));
                    if ("token".equalsIgnoreCase(tokenKey)) {
                        cookie = "token=" + token.substring(token.indexOf("=") + 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before Lollipop, CookieSyncManager must be created before CookieManager is used, and
        // sync is what writes cookies to storage. From Lollipop on, CookieManager handles this by
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are dropped before the token is set. The token is written even when it
        // is empty.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(host, cookie);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * 启动登录
     */
    private void openLoginActivityForResult(int requestCode) {
        Intent intent = new Intent(this, ThirdpartyLoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void parserUrl(String url) {
        if (argMap == null) {
            argMap = new HashMap<String, String>();
        } else {
            argMap.clear();
        }
        String action;
        if (url.contains("?")) {
            int index = url.indexOf("?");
            // The action is the text between the prefix and the first "?".
            action = url.substring(URL_IDENTIFICATION.length(), index);
            String argsStr = url.substring(index + 1);

            if (argsStr != null) {
                try {
                    if (argsStr.contains("&")) {
                        String arg[] = argsStr.split("&");
                        for (int i = 0; i < arg.length; i++) {
                            String str = arg[i];
                            if (str.contains("=")) {
                                // The -1 limit keeps an empty value, so "a=" stores "a" -> "". For
                                // "a=b=c", only "b" is stored as the value. Keys and values are
                                // URL-decoded, so "+" becomes a space.
                                String temp[] = str.split("=", -1);
                                argMap.put(URLDecoder.decode(temp[0], "utf-8"), URLDecoder.decode(temp[1], "utf-8"));
                            } else {
                                // An argument without "=" is stored as a key with an empty value.
                                argMap.put(URLDecoder.decode(str, "utf-8"), "");
                            }
                        }
                    } else {
                        // With a single argument, the argument is stored only if it contains "=".
                        if (argsStr.contains("=")) {
                            String temp[] = argsStr.split("=", -1);
                            argMap.put(URLDecoder.decode(temp[0], "utf-8"), URLDecoder.decode(temp[1], "utf-8"));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a query, the whole remainder is the action and argMap stays empty.
            action = url.substring(URL_IDENTIFICATION.length());
        }

        // Actions are matched exactly, except openCategory, which is a prefix match. An action
        // that matches nothing, or a branch with no body, does nothing, and the nextAction step
        // below still runs.
        if (TextUtils.equals(action, "banner/share")) {
            toShare();
        } else if (TextUtils.equals(action, "service_apply/weixin")) {
            loadWeiXinPay();
        } else if (TextUtils.equals(action, "service_apply/alipay")) {
            loadAlipay();
        } else if (TextUtils.equals(action, "service_apply/close")) {
            finish();
        } else if (TextUtils.equals(action, "service/detail")) {
            toServiceDetails();
        } else if (action.startsWith("supermarket/openCategory")) {
            // The category id is the last path segment. For example, "supermarket/openCategory/37"
            // returns "37".
            openCategory(action.substring(action.lastIndexOf("/") + 1, action.length()));
        } else if (TextUtils.equals(action, "camera")) {
            showSelectPicDialog();
        } else if (TextUtils.equals(action, "shop_detail")) {
        } else if (TextUtils.equals(action, "umeng_analytics")) {
            // The analytics event name comes from the "event" argument.
            MobclickAgent.onEvent(this, argMap.get("event"));
        } else if (TextUtils.equals(action, "me/openFavorites")) {
            openActivityAndFinish(MyCollectionActivity.class);
        } else if (TextUtils.equals(action, "me/openOftenBuy")) {
        } else if (TextUtils.equals(action, "me/openAddress")) {
            openActivityAndFinish(AddressListActivity.class);
        } else if (TextUtils.equals(action, "me/openWallet")) {
            openActivityAndFinish(MeWalletActivity.class);
        } else if (TextUtils.equals(action, "me/openWallet/rechange")) {
            openActivityAndFinish(MeWalletActivity.class);
        } else if (TextUtils.equals(action, "me/openCoupon")) {
            openActivityAndFinish(MyCouponsActivity.class);
        } else if (TextUtils.equals(action, "me/openMyStore")) {
        }

        // The follow-up step runs after every action, including one that has already called
        // finish.
        if (argMap.containsKey(NEXT_ACTION)) {
            parserNextAction(argMap.get(NEXT_ACTION));
        }
    }

    /**
     * 支付宝支付
     */
    private void loadAlipay() {
        // Posts the current user id (empty when no one is logged in) and applyId to the prepay
        // endpoint. On success it builds an ALIPrepay from the "data" object and hands it to
        // MyAlipay. On failure it shows the server message.
        User user = UserManager.getInstance(this).getUser();
        String userId = user != null ? user.getUserId() : "";
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);
        params.addBodyParameter("id", applyId);
        params.setPost(true);
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service_apply/" + applyId + "/ali_app_prepay";
        DownloadTask mDownloadTask = new DownloadTask();
        mDownloadTask.isPost = true;
        mDownloadTask.requestParams = params;
        mDownloadTask.mUrl = url;
        mDownloadTask.mIsSimple = true;
        mDownloadTask.mId = "loadAlipay";
        mDownloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(mDownloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                ALIPrepay alipay = ALIPrepay.json2ALIPrepay(result.optJSONObject("data"));
                new MyAlipay(ServiceApplyWebviewActivity.this, alipay, "");
            }

            @Override
            public void onFail(String errorMsg) {
                MyToast.showToast(ServiceApplyWebviewActivity.this, errorMsg);
            }
        });
    }

    /**
     * 微信支付
     */
    private void loadWeiXinPay() {
        // Same prepay request against the wx_app_prepay endpoint. On success it stores the payId
        // in the shared OrderManager and then calls WXpayment.pay with the order.
        User user = UserManager.getInstance(this).getUser();
        String userId = user != null ? user.getUserId() : "";
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId);
        params.addBodyParameter("id", applyId);
        params.setPost(true);
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service_apply/" + applyId + "/wx_app_prepay";
        DownloadTask mDownloadTask = new DownloadTask();
        mDownloadTask.isPost = true;
        mDownloadTask.requestParams = params;
        mDownloadTask.mUrl = url;
        mDownloadTask.mIsSimple = true;
        mDownloadTask.mId = "loadAlipay";
        mDownloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(mDownloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject result) {
                isOpen3PayNoResponse = true;
                WXPrepay wechatPay = WXPrepay.json2WXPrepay(result.optJSONObject("data"));
                OrderManager.getInstance(ServiceApplyWebviewActivity.this).setPayId(wechatPay.getPayId());
                WXpayment.getInstance(ServiceApplyWebviewActivity.this).pay(wechatPay);
            }

            @Override
            public void onFail(String errorMsg) {
                MyToast.showToast(ServiceApplyWebviewActivity.this, errorMsg);
            }
        });
    }

    /**
     * Every call through this overload requires a logged-in user.
     */
    private void openActivityAndFinish(Class<? extends Activity> activityCls) {
        openActivityAndFinish(activityCls, true);
    }

    /**
     * 跳转到指定页面并关闭当前页面，需要登录而未登录时跳转到登录页面
     *
     * @param activityCls
     */
    private void openActivityAndFinish(Class<? extends Activity> activityCls, boolean isLogin) {
        // A logged-out user is sent to the login screen instead of the target. In both cases this
        // page finishes, so the target is not opened after the login.
        if (isLogin && UserManager.getInstance(this).getUser() == null) {
            Intent intent = new Intent(this, ThirdpartyLoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, activityCls);
            startActivity(intent);
        }
        finish();
    }

    /**
     * 返回分类id并关闭页面
     *
     * @param id
     */
    private void openCategory(String id) {
        // Returns the category id to the caller in the "id" extra with result code 12, then
        // closes.
        Intent intent = new Intent();
        intent.putExtra("id", id);
        setResult(12, intent);
        finish();
    }

    /**
     * 选择照片对话框
     */
    private void showSelectPicDialog() {
        // Ignores rapid repeat calls. A new photo file name is chosen before the user picks album
        // or camera, so the camera branch and onActivityResult share the same path.
        if (Util.isFastDoubleClick()) return;
        String photoName = ImageGetter.getPhotoFileName();
        mCurCutImagePath = Path.getCachePath(this) + photoName;

        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dialog_service_pic, null);
        dlgView.findViewById(R.id.service_pic_btn_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isFastDoubleClick()) return;
                ImageGetter.getImageFromAlbums(ServiceApplyWebviewActivity.this);
                dialog.dismiss();
            }
        });
        dlgView.findViewById(R.id.service_pic_btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isFastDoubleClick()) return;
                // The camera is launched only when both permissions are already granted; otherwise
                // the dialog just closes.
                String[] ps = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionsChecker mPermissionsChecker = new PermissionsChecker(ServiceApplyWebviewActivity.this);
                boolean lacking = mPermissionsChecker.lacksPermissions(ps);
                //有权限才跳到相机，否则不跳
                if (!lacking) {
                    ImageGetter.takeImage(ServiceApplyWebviewActivity.this, mCurCutImagePath);
                }
                dialog.dismiss();
            }
        });
        dlgView.findViewById(R.id.service_pic_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isFastDoubleClick()) return;
                // Cancel answers the page's chooser with null and clears the callback, so the page
                // can open the chooser again.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                dialog.dismiss();
            }
        });

        dialog.addContentView(dlgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A touch outside does not dismiss the dialog. The back key answers the chooser with null,
        // and returning false still lets the dialog close itself.
        dialog.setCanceledOnTouchOutside(false);// 点击外部不消失
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Opens the service page with the "serviceId" argument of the last command as the "service_id"
     * extra. The current page stays open.
     */
    private void toServiceDetails() {
        String serviceId;
        if (argMap != null) {
            serviceId = argMap.get("serviceId");
            Intent intent = new Intent();
            intent.setClass(this, ServiceDetailsActivity.class);
            intent.putExtra("service_id", serviceId);
            startActivity(intent);
        }
    }

    /**
     * 分享
     */
    private void toShare() {
        // When an "orderId" argument is present, a listener is registered that reports a
        // successful share of that order to OrderManager.
        if (argMap != null) {
            ShareManager shareManager = ShareManager.getInstance();
            final String orderId = argMap.get("orderId");
            if (!TextUtils.isEmpty(orderId)) {
                shareManager.setOnShareSuccessListener(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        OrderManager.getInstance(ServiceApplyWebviewActivity.this).uploadShareSuccess(orderId);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                    }
                });
            }
            String uid = "";
            User user = UserManager.getInstance(this).getUser();
            if (user != null) {
                uid = "?userId=" + user.getUserId();
            }
            shareManager.openShareView(this, argMap.get("title"), argMap.get("content"),
                    new UMImage(this, argMap.get("icon")), argMap.get("url") + uid);
        }
    }

    /**
     * Uses substring matching, so one value can trigger several steps, in the order back, refresh,
     * close, url. For example, "back,refresh" steps back and then reloads 300 ms later.
     */
    private void parserNextAction(String nextAction) {
        if (TextUtils.isEmpty(nextAction)) return;

        if (nextAction.contains("back"))//回退
        {
            mWebView.goBack();
        }
        if (nextAction.contains("refresh"))//刷新
        {
            // The reload is posted to the main thread's looper instead of running immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.reload();
                }
            }, 300);
        }
        if (nextAction.contains("close"))//关闭页面
        {
            finish();
        }
        if (nextAction.contains("url"))//转向一个url
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The target is read from argMap when the runnable runs, 100 ms later, not
                    // when it is posted.
                    mWebView.loadUrl(argMap.get(NEXT_PARAMS));
                }
            }, 100);
        }
        if (nextAction.contains("alert"))//弹出确认框
        {

        }
        if (nextAction.contains("redirect"))//更改原生转向地址
        {

        }
        if (nextAction.contains("send"))//执行伪post动作
        {

        }
    }

    /**
     * An existing file is announced to the media scanner and passed to the page as a file Uri. A
     * missing file answers null. The callback is cleared in both cases.
     */
    private void deliverImagePath(String imagePath) {
        File file = new File(imagePath);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(uri);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
        }
        mUploadMessage = null;
    }

    private void downloadFile(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = false;
        task.mPath = Path.getDownloadFile() + fileName;
        task.mTag = "downloadFile";
        task.mId = "downloadFile";
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener1("") {
            @Override
            public void onDownloadStart(DownloadTask task) {
                Toast.makeText(ServiceApplyWebviewActivity.this, fileName + "开始下载！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadPause(DownloadTask bean) {

            }

            @Override
            public void onDownloadRefresh(DownloadTask bean, int progress) {

            }

            @Override
            public void onReturnOk(JSONObject returnJson, Intent resultIntent) throws Exception {

            }

            @Override
            public void onParseOver(Intent resultIntent) {
                Toast.makeText(ServiceApplyWebviewActivity.this, fileName + "下载完成！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks for the file in the same download folder that downloadFile writes to, and returns
     * quietly when it is absent.
     */
    public void install(String apkFileNmae) {
        File file = new File(Path.getDownloadFile(), apkFileNmae);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7 the installer gets the file through the app's FileProvider.
        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file), "application/vnd.android.package-archive");
        // Lets the installer read the file through the content Uri that FileProvider returns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.service_apply_webview_btn_back:
                backUpPage();
                break;
            case R.id.service_apply_webview_btn_close:
                finish();
                break;
            case R.id.service_apply_btn_refresh:
                // The progress dialog shown here is cancelled by onPageFinished or
                // onReceivedError.
                mProgressDialog.show();
                mWebView.reload();
                break;
            case R.id.service_apply_btn_agree:
                loadApplyTerm();
                break;
        }
    }

    /**
     * 申请协议
     */
    private void loadApplyTerm() {
        // Sends userId and applyId to accept the terms. For type "service", success marks the
        // cached user as having a service, shows a toast, and after one second returns RESULT_OK
        // and closes.
        UserManager.getInstance(this).loadApplyTerm(userId, applyId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject returnJson) {
                if ("service".equals(type)) {
                    MyToast.showToast(ServiceApplyWebviewActivity.this, "开店成功! 请下载商家版APP管理店铺");
                    User user = UserManager.getInstance(ServiceApplyWebviewActivity.this).getUser();
                    if (user != null) user.setHasService(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ServiceApplyWebviewActivity.this.setResult(RESULT_OK);
                            finish();
                        }
                    }, 1000);
                } else if ("market".equals(type)) {
                }
            }

            @Override
            public void onFail(String failReson) {
                MyToast.showToast(ServiceApplyWebviewActivity.this, failReson);
            }
        });
    }

    /**
     * Steps back through the WebView history when possible and returns true. Otherwise it finishes
     * the activity and returns false.
     */
    private boolean backUpPage() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            finish();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key press goes through backUpPage, whose result is returned as whether the
        // key was handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return backUpPage();
        }

        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith(URL_IDENTIFICATION)) {
                parserUrl(url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the refresh dialog and shows the no-network overlay. The next onPageStarted,
            // for example after the refresh button, hides the overlay again.
            mProgressDialog.cancel();
            noNetworkView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pb.setVisibility(View.VISIBLE);
            noNetworkView.setVisibility(View.GONE);
            // The agree button is hidden while a page loads and shown again in onPageFinished.
            btnAgree.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressDialog.cancel();
            pb.setVisibility(View.GONE);
            btnAgree.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Shows the page title and load progress, and routes every file-chooser entry point into the
     * two-argument openFileChooser.
     */
    private class myWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            tvTitle.setText(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pb.setProgress(newProgress);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fpc) {
            // From Lollipop, the page expects an array. A picked Uri is wrapped in a one-element
            // array and null is passed on as null. Returning true tells the WebView that the
            // callback will be answered later.
            openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}), "");
            return true;
        }

        /**
         * Stores the callback and opens the album/camera dialog, whatever type is accepted.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            showSelectPicDialog();
        }
    }

    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Downloads started by the page are handed to an external app through ACTION_VIEW, not
            // fetched here.
            Uri intentUrl = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, intentUrl);
            startActivity(intent);
        }
    }

    public class JavascriptInterface {
        private Context context;

        private JavascriptInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void onLogin() {
            openLoginActivityForResult(102);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOpen3PayNoResponse = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that onCreate restores, including the camera path needed after the
        // camera returns.
        outState.putString("url", url);
        outState.putString("applyId", applyId);
        outState.putString("userId", userId);
        outState.putString("type", type);
        outState.putString("mCurCutImagePath", mCurCutImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes every result to the share SDK so its login and share screens can finish their
        // callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 102 && resultCode == RESULT_OK) {//第三方登录
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == ImageGetter.REQUEST_IMAGE) {
            if (null == intent) {
                /*未取得图片时，此处返回null*/
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                return;
            }
            intent.setClass(this, CropImageActivity.class);
            startActivityForResult(intent, ImageGetter.CUT_IMAGE);
        } else if (requestCode == ImageGetter.CUT_IMAGE) {
            // The crop screen returns the file path in "imgPath", which deliverImagePath passes to
            // the page.
            if (null == intent) {
                /*裁剪图片失败时，此处返回null*/
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                return;
            }
            /*成功获取并裁切照片*/
            String path = intent.getStringExtra("imgPath");
            deliverImagePath(path);
        } else if (requestCode == ImageGetter.TYPE_IMAGE) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    //系统相机返回了结果
                    File temp = new File(mCurCutImagePath);
                    if (temp.exists() && temp.length() > 0) {
                        /*保存拍照结果的路径不为空时，调用自定义裁剪界面*/
                        Intent service = new Intent(ServiceApplyWebviewActivity.this, CropImageActivity.class);
                        service.putExtra("cameraPath", mCurCutImagePath);
                        startActivityForResult(service, ImageGetter.CUT_IMAGE);
                    } else {
                        /*保存拍照结果的路径为空时，当作取消来处理*/
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                        if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                        MyToast.showToast(ServiceApplyWebviewActivity.this, "取消拍照");
                    }
                }
            }, 10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
