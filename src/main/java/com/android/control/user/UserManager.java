/*
 * Wraps the app's user-related server calls (login, registration, profile, wallet, coupons,
 * addresses, statistics and file download) behind one lazily created instance that holds the
 * application context. The network methods build a DownloadTask with a URL under
 * DaowayApplication.BASE_URL, optional RequestParams, a tag and an id, and hand it to
 * DownloadCenter together with a listener. Results come back in one of two ways.
 * MyDownloadListener1 subclasses fill an Intent named by one of the ACTION_ constants and
 * broadcast it. Other methods pass the caller's MyDownloadListener straight through. The logged-in
 * User lives in mUser, which the login paths set and logout clears; many methods read it, and
 * several first replay the saved credentials through loginFromLocal and then call themselves again
 * when it is null, while Config and the wallet, income and withdrawal lists are cached in fields
 * shared across calls.
 */
package com.android.control.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.Account;
import com.android.bean.AccountDetail;
import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.Config;
import com.android.bean.ConsumeItem;
import com.android.bean.IncomeItem;
import com.android.bean.User;
import com.android.bean.WithdrawalItem;
import com.android.control.CartManager;
import com.android.control.Path;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.MD5Util;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.tool.Root;
import com.android.control.tool.Util;
import com.android.data.DB;
import com.android.service.EMChatLoginService;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManager {
    /**
     * Single shared instance, created on the first getInstance call. The constructor is private,
     * so every caller shares mUser, config, the profile cache and the paging lists held here.
     */
    private static UserManager mInstance;

    private Context mContext;
    /**
     * The logged-in user. It is replaced wholesale by a successful login, loginForVerify,
     * thirdpartyLogin or modifyUserInfo response and set to null by logout. Most request methods
     * read its userId to build URLs or body fields.
     */
    private User mUser;

    /**
     * Cached general configuration. getConfig fills it lazily from the JSON stored in DB;
     * loadGeneralConfig() or setConfig replace it.
     */
    private Config config;

    /**
     * Set to false after a successful login or loginForVerify response and exposed through
     * isFail().
     */
    private boolean isFail;
    /**
     * Retry counter shared by login and loginForVerify. Each failure while it is below 3
     * increments it and resends the same request; once it reaches 3, the failure message goes to
     * the listener. Its current value is also part of loadUserInfo's task id.
     */
    private int loginCount;

    /**
     * Profiles keyed by userId. setUserInfo fills it after each loadUserInfo response, and
     * getUserInfo reads it, for example in loadCreateApplyId to get the phone. A later entry for
     * the same id replaces the earlier one.
     */
    private HashMap<String, User> mUserInfoHash = new HashMap<String, User>();

    /**
     * Wallet consumption rows accumulated for paging. searchConsumeItems clears the list when
     * start is 0 and appends each page, and getWalletCousumption creates it on first use.
     */
    private ArrayList<ConsumeItem> consumItem;

    /**
     * Income rows accumulated for paging by searchIncomeItems: the list is cleared on page 0 and
     * appended to on later pages.
     */
    private ArrayList<IncomeItem> incomes;

    /**
     * Withdrawal rows accumulated for paging by searchWithdrawlItems: the list is cleared on page
     * 0 and appended to on later pages.
     */
    private ArrayList<WithdrawalItem> withdrawals;

    /**
     * Broadcast action names. Each MyDownloadListener1 below is built with one of them and sends
     * an Intent with that action when parsing is over, so receivers must register for exactly
     * these strings. For this one, regist adds the extras userId, easeMobPwd, nick and password.
     */
    public static final String ACTION_USER_REGIST = "com.android.daojia.ACTION_USER_REGIST";
    // 检查用户是否存在
    public static final String ACTION_USER_CHECK_NAME = "com.android.daojia.ACTION_USER_CHECK_NAME";
    // 用户头像上传
    public static final String ACTION_USER_HEAD_PICTURE_UPLOAD_OVER = "com.android.daojia.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER";
    // 用户图片上传
    public static final String ACTION_USER_PICTURE_UPLOAD_OVER = "com.android.daojia.ACTION_USER_PICTURE_UPLOAD_OVER";
    // 删除用户上传图片
    public static final String ACTION_USER_PICTURE_DELETE_OVER = "com.android.daojia.ACTION_USER_PICTURE_DELETE_OVER";
    // 用户聊天行为上传
    public static final String ACTION_USER_UPLOAD_CHAT_ACTION_OVER = "com.android.daojia.ACTION_USER_UPLOAD_CHAT_ACTION_OVER";
    // 用户电话行为上传
    public static final String ACTION_USER_UPLOAD_CALL_ACTION_OVER = "com.android.daojia.ACTION_USER_UPLOAD_CALL_ACTION_OVER";
    // 首页图片广告点击事件上传
    public static final String ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER = "com.android.daojia.ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER";
    // 通用配置拉取
    public static final String ACTION_USER_GET_GENERAL_CONFIG_OVER = "com.android.daojia.ACTION_USER_GET_GENERAL_CONFIG_OVER";
    // 用户的钱包消费流水
    public static final String ACTION_USER_WALLET_CONSUMEITEM = "com.android.daojia.ACTION_USER_WALLET_CONSUMEITEM";
    // 用户钱包信息
    public static final String ACTION_USER_WALLET_INFO = "com.android.daojia.ACTION_USER_WALLET_INFO";
    // 用户充值
    public static final String ACTION_USER_WALLET_CHANGE = "com.android.daojia.ACTION_USER_WALLET_CHANGE";
    // 用户收入明细
    public static final String ACTION_USER_SHOP_INCOME_DETAILS = "com.android.daojia.ACTION_USER_SHOP_INCOME_DETAILS";
    // 用户提现申请明细
    public static final String ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS = "com.android.daojia.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS";
    // 用户账户明细
    public static final String ACTION_ACCOUNT_DETAIL = "com.android.daojia.ACTION_ACCOUNT_DETAIL";
    // 用户绑定银行卡
    public static final String ACTION_USER_BANK_CARD = "com.android.daojia.ACTION_USER_BANK_CARD";
    // 用户是否可以私聊
    public static final String ACTION_USER_CHECK_CHAT_TOF = "com.android.daojia.ACTION_USER_CHECK_CHAT_TOF";

    /**
     * Sent by reportUser after the complaint request. It is also sent directly, with no server
     * data, when URL-encoding the reason throws.
     */
    public static final String ACTION_USER_REPORT_USER = "com.android.daojia.ACTION_USER_REPORT_USER";
    //领券的url
    public static final String ACTION_USER_LOAD_COUPON_URL = "com.android.daojia.ACTION_USER_LOAD_COUPON_URL";

    //修改个人信息
    public static final String ACTION_USER_MODIFY_INFO = "com.android.daojia.ACTION_USER_MODIFY_INFO";

    private UserManager(Context context) {
        // Keeps only the application context, so holding this singleton for the life of the
        // process does not retain the Activity or Service that first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * The first call creates the instance from the given context. Later calls return the same
     * object and ignore their context argument.
     */
    public static UserManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserManager(context);
        }
        return mInstance;
    }

    /**
     * Returns null until a login path or modifyUserInfo has set the user, and again after logout.
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Parses the JSON that loadGeneralConfig() saved through DB.saveConfig, so the config survives
     * a restart. If nothing is stored, the method returns null and reads DB again on the next
     * call, because config stays unset.
     */
    public Config getConfig() {
        if (config == null) {
            String configStr = DB.getConfig(mContext);
            if (!TextUtils.isEmpty(configStr)) {
                Gson gson = new Gson();
                config = gson.fromJson(configStr, Config.class);
            }
        }
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public boolean isFail() {
        return isFail;
    }

    /**
     * Password login. It posts the URL-encoded user_name and password, the device id, the channel
     * and, when a community is selected, its id. On success it parses data into mUser, saves the
     * user with the password given here and starts EMChatLoginService. It then loads the full
     * profile through loadUserInfo, whose result is what reaches loginListener.onSuccess. On
     * failure it resends itself while loginCount is below 3.
     */
    public void login(final String userName, final String password, LoginListener loginListener) {
        MyDownloadListener mMyDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject userData = data.optJSONObject("data");
                Gson gson = new Gson();
                mUser = gson.fromJson(userData.toString(), User.class);
                // The caller's plain password is stored, not a server value. This is what lets
                // loginFromLocal resend the same credentials later.
                DB.saveUser(mContext, mUser, password);
                isFail = false;
                mContext.startService(new Intent(mContext, EMChatLoginService.class));
                // The listener is forwarded. The caller's onSuccess therefore fires only after the
                // profile request returns, and it receives that profile User rather than the login
                // response; a profile failure reaches the same onFail.
                getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, loginListener);
            }

            @Override
            public void onFail(String message) {
                // Example: with loginCount at 0, the first failure makes it 1 and retries. After
                // three failed retries it is 3, and the next failure is reported. The counter is
                // shared with loginForVerify, so failures there leave fewer retries for this
                // method.
                if (loginCount < 3) {
                    loginCount++;
                    login(userName, password, loginListener);
                } else {
                    if (loginListener != null) {
                        loginListener.onFail(message);
                    }
                }
            }
        };
        String devicesId = DaowayApplication.getDevicesId();
        // Only the id is sent, and only when a community is selected. This lookup runs before the
        // try block.
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        try {
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            // Values are URL-encoded before they are added. The try block is needed because
            // URLEncoder.encode declares UnsupportedEncodingException.
            requestParams.addBodyParameter("user_name", URLEncoder.encode(userName, "UTF-8"));
            requestParams.addBodyParameter("password", URLEncoder.encode(password, "UTF-8"));
            requestParams.addBodyParameter("imei", devicesId);
            requestParams.addBodyParameter("umeng_channel", DaowayApplication.getUmengChannel());
            if (community != null) {
                requestParams.addBodyParameter("communityId", community.getId());
            }
            String url = DaowayApplication.BASE_URL + "/daoway/rest/users/login";
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.isPost = true;
            downloadTask.mUrl = url;
            downloadTask.requestParams = requestParams;
            downloadTask.mIsSimple = true;
            // A per-task setting handed to DownloadCenter. It is separate from the loginCount
            // retries that onFail performs.
            downloadTask.retryTime = 3;
            String method = "login";
            downloadTask.mTag = method;
            downloadTask.mId = method;
            // The login calls set cookieStatus 1 and point DownloadCenter at the linjiacookie
            // cookie path before starting. The later requests in this class use cookieStatus 2.
            downloadTask.cookieStatus = 1;
            DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginForVerify(final String phone, final String verifyCode, final LoginListener loginListener) {
        // Delegates with a null userId, so no userId field is posted.
        loginForVerify(null, phone, verifyCode, loginListener);
    }

    /**
     * Phone and verification-code login, with the same flow as login, except that userId is posted
     * only when it is non-empty. The stored password is the one the response returns, not a caller
     * value. The task id appends the code: code 123456 gives loginForVerify123456.
     */
    public void loginForVerify(String userId, final String phone, final String verifyCode, final LoginListener loginListener) {
        MyDownloadListener mMyDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject userData = data.optJSONObject("data");
                // A response without a data object is reported to onFail with an empty message and
                // is not retried.
                if (userData != null) {
                    Gson gson = new Gson();
                    mUser = gson.fromJson(userData.toString(), User.class);
                    // optString yields an empty string when the response has no password field.
                    // loginFromLocal resends credentials only when DB.loadPassword gives a
                    // non-empty value.
                    DB.saveUser(mContext, mUser, userData.optString("password"));
                    isFail = false;
                    mContext.startService(new Intent(mContext, EMChatLoginService.class));
                    getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, loginListener);
                } else {
                    if (loginListener != null) {
                        loginListener.onFail("");
                    }
                }
            }

            @Override
            public void onFail(String message) {
                if (loginCount < 3) {
                    loginCount++;
                    // The retry goes through the three-argument overload with the same phone and
                    // code.
                    loginForVerify(phone, verifyCode, loginListener);
                } else {
                    if (loginListener != null) {
                        loginListener.onFail(message);
                    }
                }
            }
        };
        String devicesId = DaowayApplication.getDevicesId();
        try {
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("phone", phone);
            requestParams.addBodyParameter("code", verifyCode);
            requestParams.addBodyParameter("imei", devicesId);
            requestParams.addBodyParameter("umeng_channel", DaowayApplication.getUmengChannel());
            if (!TextUtils.isEmpty(userId)) {
                requestParams.addBodyParameter("userId", userId);
            }

            String url = DaowayApplication.BASE_URL + "/daoway/rest/users/login_phone";
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.isPost = true;
            downloadTask.mUrl = url;
            downloadTask.requestParams = requestParams;
            downloadTask.mIsSimple = true;
            String method = "loginForVerify";
            downloadTask.mTag = method;
            downloadTask.mId = method + verifyCode;
            downloadTask.cookieStatus = 1;
            DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 第三方登录
     */
    public void thirdpartyLogin(String channel, String access_Token, String gender, String profile_Image_Url, String screen_Name, String uid, final LoginListener mLoginListener) {
        // Login with credentials from an external account provider. Unlike login and
        // loginForVerify, it neither retries nor starts the chat service, and it leaves isFail
        // unchanged. A missing data object is reported as onFail with an empty message.
        MyDownloadListener mMyDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject userData = data.optJSONObject("data");
                if (userData != null) {
                    Gson gson = new Gson();
                    mUser = gson.fromJson(userData.toString(), User.class);
                    // The profile request is started from the same mUser that is saved on the next
                    // line. As in the other login paths, the listener fires from loadUserInfo.
                    getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, mLoginListener);
                    DB.saveUser(mContext, mUser, userData.optString("password"));
                } else {
                    if (mLoginListener != null) {
                        mLoginListener.onFail("");
                    }
                }
            }

            @Override
            public void onFail(String message) {
                // Failures go straight to the listener; there is no retry.
                if (mLoginListener != null) {
                    mLoginListener.onFail(message);
                }
            }
        };
        String devicesId = DaowayApplication.getDevicesId();
        try {
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("channel", channel);
            // Null or empty optional fields are sent as empty strings. Only gender and screen_name
            // are URL-encoded.
            requestParams.addBodyParameter("access_token", TextUtils.isEmpty(access_Token) ? "" : access_Token);
            requestParams.addBodyParameter("gender", URLEncoder.encode(TextUtils.isEmpty(gender) ? "" : gender, "UTF-8"));
            requestParams.addBodyParameter("profile_image_url", TextUtils.isEmpty(profile_Image_Url) ? "" : profile_Image_Url);
            // Example: a 25-character screen name is cut to characters 0 to 19 before encoding, a
            // 12-character one is sent whole, and a null one becomes an empty string.
            requestParams.addBodyParameter("screen_name", URLEncoder.encode(TextUtils.isEmpty(screen_Name) ? "" : (screen_Name.length() > 20) ? screen_Name.substring(0, 20) : screen_Name, "UTF-8"));
            requestParams.addBodyParameter("uid", TextUtils.isEmpty(uid) ? "" : uid);
            requestParams.addBodyParameter("imei", devicesId);
            requestParams.addBodyParameter("umeng_channel", DaowayApplication.getUmengChannel());
            String url = DaowayApplication.BASE_URL + "/daoway/rest/users/login_3rd";
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            String method = "thirdpartyLogin";
            downloadTask.mTag = method;
            downloadTask.mId = method;
            downloadTask.requestParams = requestParams;
            downloadTask.cookieStatus = 1;
            DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears per-user state only when someone is logged in: the SharedPreferences file named by
     * the userId, the saved password, cached orders, the chat session and the cart. mUser becomes
     * null in every case.
     */
    public void logout() {
        if (mUser != null) {
            // 清除sharedPreference
            String userId = mUser.getUserId();
            // The preferences file name is the userId. Each account therefore has its own file,
            // and only the current user's file is cleared.
            SharedPreferences preferences = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
            DB.clearUserPassword(mContext);
            OrderManager.getInstance(mContext).clearOrderData();
            try {
                // Wrapped on its own, so an exception from the chat logout does not stop the cart
                // from being cleared and mUser from being reset.
                EMClient.getInstance().logout(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CartManager.getInstance(mContext).clearAndSave();
        }
        mUser = null;
    }

    /**
     * Replays saved credentials. If DB holds a user and a non-empty password, it calls login with
     * the saved nick as user_name and returns true, and the outcome arrives later through
     * listener. Otherwise it calls listener.onFail with an empty message right away and returns
     * false. A true result means only that a request was sent.
     */
    public boolean loginFromLocal(LoginListener listener) {
        User user = DB.loadUser(mContext);
        if (user != null) {
            String password = DB.loadPassword(mContext);
            if (!TextUtils.isEmpty(password)) {
                // The stored nick is sent as the login name, together with the password saved by
                // the last login.
                login(user.getNick(), password, listener);
                return true;
            }
        }
        // A null listener is allowed here. Callers such as findUserCoupons pass null just to start
        // a background login.
        if (listener != null) {
            listener.onFail("");
        }
        return false;
    }

    /**
     * Callback for the login paths and loadUserInfo. onSuccess receives the profile User that
     * loadUserInfo fetched; onFail receives the server message or an empty string.
     */
    public interface LoginListener {
        public void onSuccess(User user);

        public void onFail(String message);
    }

    /**
     * 注册
     *
     * @param verifyCode 验证码　可以为null
     */
    public void regist(final String nick, final String password, String phone, String verifyCode) {
        // Registers a user by posting nick (only if non-empty), the URL-encoded password, the
        // phone, and verifyCode (only if non-empty). The server's userId and easeMobPwd, plus the
        // nick and password given here, go on the ACTION_USER_REGIST broadcast. Nothing is stored
        // locally and mUser is not changed.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_REGIST) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                intent.putExtra("userId", data.getString("userId"));
                intent.putExtra("easeMobPwd", data.getString("easeMobPwd"));
                intent.putExtra("nick", nick);
                intent.putExtra("password", password);
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        try {
            String url = DaowayApplication.BASE_URL + "/daoway/rest/users";
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            if (!TextUtils.isEmpty(nick)) {
                requestParams.addBodyParameter("nick", URLEncoder.encode(nick, "UTF-8"));
            }
            requestParams.addBodyParameter("password", URLEncoder.encode(password, "UTF-8"));
            // String.valueOf on a null String argument yields the text null, so a null phone is
            // posted as that text rather than left out.
            requestParams.addBodyParameter("phone", String.valueOf(phone));
            if (!TextUtils.isEmpty(verifyCode)) {
                requestParams.addBodyParameter("verifyCode", verifyCode);
            }
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.isPost = true;
            downloadTask.mUrl = url;
            downloadTask.requestParams = requestParams;
            downloadTask.mIsSimple = true;
            String tag = "regist";
            downloadTask.mTag = tag;
            downloadTask.mId = tag;
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkName(final String name) {
        // Asks whether a nick is already registered. The name is URL-encoded into the query, and
        // data is broadcast as the boolean extra exist.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(
                ACTION_USER_CHECK_NAME) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent)
                    throws Exception {
                boolean isReg = false;
                // JSONObject.getBoolean throws if data is missing or not a boolean. In that case
                // no exist extra is set here.
                isReg = obj.getBoolean("data");
                intent.putExtra("exist", isReg);
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        try {
            String url = DaowayApplication.BASE_URL + "/daoway/rest/users/exist/bynick?nick="
                    + URLEncoder.encode(name, "UTF-8");
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            String tag = "checkName";
            downloadTask.mTag = tag;
            downloadTask.mId = tag;
            DownloadCenter.getInstance(mContext).start(downloadTask,
                    mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 检测手机号是否存在
     */
    public void checkPhone(final String phone, MyDownloadListener mMyDownloadListener) {
        // The same existence check, but by phone number. The result goes to the caller's listener
        // instead of a broadcast.
        try {
            String url = DaowayApplication.BASE_URL + "/daoway/rest/users/exist/byphone?phone="
                    + URLEncoder.encode(phone, "UTF-8");
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            String tag = "checkName";
            downloadTask.mTag = tag;
            downloadTask.mId = tag;
            DownloadCenter.getInstance(mContext).start(downloadTask,
                    mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUserInfo(final String userId, int isOwner, final LoginListener loginListener) {
        // Fetches a user's profile by id, passing isOwner through unchanged. On success it saves
        // the phone through DB.saveUserPhone, caches the User in mUserInfoHash and hands it to
        // loginListener; failures go to loginListener.onFail. mUser itself is not replaced here.
        MyDownloadListener mMyDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {
                Gson gson = new Gson();
                // The outer response is replaced by its data object, and only that object is
                // parsed into User.
                data = data.optJSONObject("data");
                User user = gson.fromJson(data.toString(), User.class);
                DB.saveUserPhone(mContext, user.getPhone());
                setUserInfo(user);
                if (loginListener != null) {
                    loginListener.onSuccess(user);
                }
            }

            @Override
            public void onFail(String message) {
                if (loginListener != null) {
                    loginListener.onFail(message);
                }
            }
        };

        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + userId + "?isowner=" + isOwner;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loaduserinfo";
        downloadTask.mTag = tag;
        // Example: user 42 with loginCount at 0 gives the id loaduserinfo420. After one login
        // retry the same user gives loaduserinfo421.
        downloadTask.mId = tag + userId + loginCount;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    public User getUserInfo(String userId) {
        // Returns null until loadUserInfo or setUserInfo has stored a profile under that id.
        return mUserInfoHash.get(userId);
    }

    public void setUserInfo(User user) {
        // Keyed by the profile's own userId. Storing a second profile with the same id replaces
        // the first.
        mUserInfoHash.put(user.getUserId(), user);
    }

    /*
     * 用户头像上传
     */
    public void upLoadUserHeadPicture(final String userId,
                                      final String file,
                                      int width,
                                      int height) {
        // Uploads an avatar file with the given width and height. On success the returned iconUrl
        // is broadcast with the userId as id, written into mUser, and the user is saved again with
        // an empty password argument.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_HEAD_PICTURE_UPLOAD_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject temp;
                temp = obj.getJSONObject("data");
                String iconUrl = temp.getString("iconUrl");
                intent.putExtra("iconUrl", iconUrl);
                intent.putExtra("id", userId);
                mUser.setIconUrl(iconUrl);
                DB.saveUser(mContext, mUser, "");
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("width", String.valueOf(width));
        requestParams.addBodyParameter("height", String.valueOf(height));
        // The path is wrapped in a File and sent as the file part. The task id adds the path, so
        // uploads of different files get different ids.
        requestParams.addBodyParameter("file", new File(file));

        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + userId + "/head_picture";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadPictureUpload";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + file;
        downloadTask.requestParams = requestParams;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    /*
     * 用户上传图片
     */
    public void upLoadUserPicture(final String userId,
                                  final String file,
                                  int width,
                                  int height) {
        // Uploads an extra picture as a POST. The returned url is broadcast as picUrl and userId
        // as id; nothing is cached locally.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_PICTURE_UPLOAD_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject temp;
                temp = obj.getJSONObject("data");
                String picUrl = temp.getString("url");
                intent.putExtra("picUrl", picUrl);
            }

            @Override
            public void onParseOver(Intent intent) {
                intent.putExtra("id", userId);
                mContext.sendBroadcast(intent);
            }
        };

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("width", String.valueOf(width));
        requestParams.addBodyParameter("height", String.valueOf(height));
        requestParams.addBodyParameter("file", new File(file));

        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + userId + "/pictures";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        String tag = "upLoadUserPicture";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + file;
        downloadTask.requestParams = requestParams;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    /*
     * 删除用户上传图片
     */
    public void deleteUserPictures(final String userId, final String url) {
        // Deletes an uploaded picture with an HTTP DELETE. The broadcast carries only id, and the
        // response body is ignored.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_PICTURE_DELETE_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
            }

            @Override
            public void onParseOver(Intent intent) {
                intent.putExtra("id", userId);
                mContext.sendBroadcast(intent);
            }
        };

        // url is appended as the last path part as it is. For example, userId 42 and url abc give
        // /daoway/rest/user/42/abc.
        String requestURL = DaowayApplication.BASE_URL + "/daoway/rest/user/" + userId + "/" + url;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = requestURL;
        downloadTask.mIsSimple = true;
        // Here the method is set on the task itself. loadApplyTerm instead sets PUT on
        // RequestParams.
        downloadTask.requestMethod = "DELETE";
        String tag = "deleteUserPictures";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + url;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    /*
     * 获取钱包消费流水
     */
    public List<ConsumeItem> getWalletCousumption() {
        // Returns the live list, not a copy. A caller holding it sees pages that
        // searchConsumeItems appends later and a clear when page 0 arrives.
        if (consumItem == null) {
            consumItem = new ArrayList<ConsumeItem>();
        }
        return consumItem;
    }

    /*
     * 获取收入流水
     */
    public List<IncomeItem> getAllIncomes() {
        if (incomes == null) {
            incomes = new ArrayList<IncomeItem>();
        }
        return incomes;
    }

    /*
     * 提现申请流水
     */
    public List<WithdrawalItem> getAllWithdrawals() {
        if (withdrawals == null) {
            withdrawals = new ArrayList<WithdrawalItem>();
        }
        return withdrawals;
    }

    /**
     * 修改个人信息
     */
    public void modifyUserInfo(String userId, User user, String password) {
        // Posts profile changes. phone and nick are sent only when non-null. sex and allowNear are
        // sent whenever user is non-null, and password only when non-null; the strings are
        // URL-encoded. The response's data replaces mUser and is saved with a null password
        // argument. ACTION_USER_MODIFY_INFO then goes out with no extras added here.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_MODIFY_INFO) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                Gson gson = new Gson();
                mUser = gson.fromJson(data.toString(), User.class);
                DB.saveUser(mContext, mUser, null);
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        try {
            String url = DaowayApplication.BASE_URL + "/daoway/rest/user/" + userId;
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.isPost = true;
            downloadTask.mUrl = url;
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            if (user != null) {
                if (user.getPhone() != null) {
                    requestParams.addBodyParameter("phone", URLEncoder.encode(user.getPhone(), "UTF-8"));
                }
                if (user.getNick() != null) {
                    requestParams.addBodyParameter("nick", URLEncoder.encode(user.getNick(), "UTF-8"));
                }
                requestParams.addBodyParameter("sex", String.valueOf(user.getSex()));
                // The boolean is sent as 1 or 0.
                requestParams.addBodyParameter("allowNear", String.valueOf(user.isAllowNear() ? 1 : 0));
            }
            if (password != null) {
                requestParams.addBodyParameter("password", URLEncoder.encode(password, "UTF-8"));
            }
            downloadTask.mIsSimple = true;
            String tag = "modifyUserInfo";
            downloadTask.mTag = tag;
            downloadTask.mId = tag + userId;
            downloadTask.requestParams = requestParams;
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据经纬度获取用户所在城市
     */
    public void loadUserCity(double x, double y, MyDownloadListener mMyDownloadListener) {
        // Asks the server which city a coordinate lies in. x is sent as lat and y as lot.
        StringBuilder url = new StringBuilder();
        url.append(DaowayApplication.BASE_URL);
        url.append("/daoway/rest/user/city");
        // If either coordinate is exactly 0, the whole query is left out. For example, (39.9,
        // 116.4) gives ?lat=39.9&lot=116.4, while (0, 116.4) sends the bare path.
        if (x != 0 && y != 0) {
            url.append("?lat=").append(x).append("&lot=").append(y);
        }
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url.toString();
        downloadTask.mIsSimple = true;
        String tag = "loadusercity";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 聊天事件 上传
     */
    public void uploadUserChatAction(final String userId, String serviceId) {
        // Reports a chat event for a user and a service, then broadcasts
        // ACTION_USER_UPLOAD_CHAT_ACTION_OVER with no extras.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_UPLOAD_CHAT_ACTION_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {

            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String url = DaowayApplication.BASE_URL + "/daoway/rest/stat/chat";
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", userId);
        requestParams.addBodyParameter("serviceId", serviceId);

        DownloadTask downloadTask = new DownloadTask();

        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "uploadUserChatAction";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 电话行为上传
     */
    public void uploadUserCallAction(String userId, String serviceId, String phone) {
        // Delegates with no virtual number, so no virtual_phone field is sent.
        uploadUserCallAction(userId, serviceId, phone, null);
    }

    public void uploadUserCallAction(final String userId, final String serviceId, final String phone, String virtualPhone) {
        // Reports a phone call event with the fixed role SENDER and broadcasts
        // ACTION_USER_UPLOAD_CALL_ACTION_OVER with no extras.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_UPLOAD_CALL_ACTION_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) {
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/stat/call";
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", userId);
        requestParams.addBodyParameter("serviceId", serviceId);
        requestParams.addBodyParameter("phone", phone);
        // The virtual number is added only when it is non-empty and differs from phone. For
        // example, phone 100 with virtualPhone 100 sends no virtual_phone, but virtualPhone 200
        // does.
        if (!TextUtils.isEmpty(virtualPhone) && !TextUtils.equals(phone, virtualPhone)) {
            requestParams.addBodyParameter("virtual_phone", virtualPhone);
        }
        requestParams.addBodyParameter("role", "SENDER");
        // city and community are added only when a community is selected; without one, the event
        // goes out without them.
        if (community != null) {
            requestParams.addBodyParameter("city", community.getCity());
            requestParams.addBodyParameter("community", community.getId());
        }
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "uploadUserCallAction";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    public void uploadUserClickBannerEvent(final String url) {
        // Records a banner click with the tapped url, the device id and the fixed platform
        // android, so anonymous clicks are reported too. The task id adds the url, so clicks on
        // different banners get different ids.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {

            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        // The field is read into a local once, so the null check and getUserId use the same
        // object. userId stays null when nobody is logged in and is then left out of the body.
        User user = mUser;
        String userId = null;
        if (user != null) {
            userId = user.getUserId();
        }
        String imeil = DaowayApplication.getDevicesId();
        String requestUrl = DaowayApplication.BASE_URL + "/daoway/rest/stat/event_banner_click";

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        if (!TextUtils.isEmpty(userId)) {
            requestParams.addBodyParameter("userId", userId);
        }
        requestParams.addBodyParameter("platform", "android");
        requestParams.addBodyParameter("imei", imeil);
        requestParams.addBodyParameter("url", url);

        DownloadTask downloadTask = new DownloadTask();

        downloadTask.mUrl = requestUrl;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "uploadUserClickBannerEvent";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + url;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    public void loadGeneralConfig() {
        // Fetches the general config for the selected community's city and the screen size. The
        // raw data JSON is saved through DB.saveConfig, so that getConfig can restore it later,
        // and it is also parsed into config. ACTION_USER_GET_GENERAL_CONFIG_OVER is broadcast when
        // parsing is over.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_GET_GENERAL_CONFIG_OVER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                String data = obj.getJSONObject("data").toString();
                DB.saveConfig(mContext, data);

                Gson gson = new Gson();
                config = gson.fromJson(data, Config.class);
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        try {
            Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
            // With no community selected, the same action is broadcast at once without a request,
            // so receivers still get the signal.
            if (community == null) {
                Intent intent = new Intent(ACTION_USER_GET_GENERAL_CONFIG_OVER);
                mContext.sendBroadcast(intent);
                return;
            }
            String city = community.getCity();

            int width = Util.getScreenWidth(mContext);
            int height = Util.getScreenHeight(mContext);

            String url = DaowayApplication.BASE_URL
                    + "/daoway/rest/config?platform=android&city="
                    + URLEncoder.encode(city, "UTF-8")
                    + "&width=" + width
                    + "&height=" + height;
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            String tag = "loadgeneralconfig";
            downloadTask.mTag = tag;
            // Appending the current time in milliseconds gives each call its own id, unlike the
            // fixed ids used by most methods here.
            downloadTask.mId = tag + System.currentTimeMillis();
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).start(downloadTask,
                    mMyDownloadListener);
        } catch (Exception e) {
            // If building the request throws, for example from URL-encoding a null city, the
            // action is still broadcast before the trace is printed.
            Intent intent = new Intent(ACTION_USER_GET_GENERAL_CONFIG_OVER);
            mContext.sendBroadcast(intent);
            e.printStackTrace();
        }
    }

    public void loadGeneralConfig(MyDownloadListener mMyDownloadListener) {
        // The same request as loadGeneralConfig(), except that the caller's listener receives the
        // response. Nothing is saved and config is not assigned. A missing community or an
        // exception calls onFail with an empty message and false.
        try {
            Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
            if (community == null) {
                mMyDownloadListener.onFail("", false);
                return;
            }
            String city = community.getCity();
            int width = Util.getScreenWidth(mContext);
            int height = Util.getScreenHeight(mContext);
            // cityName holds only the width and height parameters; the city is encoded separately
            // into the URL below.
            String cityName = "&width=" + width + "&height=" + height;
            String url = DaowayApplication.BASE_URL
                    + "/daoway/rest/config?platform=android&city="
                    + URLEncoder.encode(city, "UTF-8")
                    + cityName;
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            String tag = "loadgeneralconfig";
            downloadTask.mTag = tag;
            downloadTask.mId = tag + System.currentTimeMillis();
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).start(downloadTask,
                    mMyDownloadListener);
        } catch (Exception e) {
            mMyDownloadListener.onFail("", false);
            e.printStackTrace();
        }
    }

    /*
     * 获取钱包消费流水
     */
    public void searchConsumeItems(final int start, final int size) {
        // Loads one page of wallet transactions. If no user is in memory, it tries loginFromLocal
        // and reruns itself only after that login succeeds; an empty onFail means a failed replay
        // ends the call with no broadcast.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    searchConsumeItems(start, size);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_WALLET_CONSUMEITEM) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONArray data = obj.getJSONArray("data");
                // Clearing happens inside the response handler, so the old rows stay visible until
                // page 0 actually arrives. For example, start 0 and then start 20 with size 20
                // leave up to 40 rows.
                if (start == 0) {
                    UserManager.getInstance(mContext).getWalletCousumption().clear();
                }
                for (int i = 0; i < data.length(); i++) {
                    JSONObject temp = data.getJSONObject(i);
                    // Each row is built by ConsumeItem.json2ConsumeItem, not by Gson.
                    ConsumeItem item = ConsumeItem.json2ConsumeItem(temp);
                    UserManager.getInstance(mContext).getWalletCousumption().add(item);
                }
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();

        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/wallet/" + userId + "/detail?start=" + start + "&size=" + size;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "searchConsumeItems";
        downloadTask.mTag = tag;
        // The id adds start, so each page has its own id. For example, start 20 gives
        // searchConsumeItems20.
        downloadTask.mId = tag + start;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    public void loadUserWalletInfo() {
        // Fetches the wallet balance and broadcasts ACTION_USER_WALLET_INFO with userId (empty if
        // absent) and money as a double (0 if absent). It uses the same login replay as
        // searchConsumeItems when no user is in memory.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserWalletInfo();
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_WALLET_INFO) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                intent.putExtra("userId", data.optString("userId", ""));
                intent.putExtra("money", data.optDouble("money", 0));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/wallet/" + userId;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserWalletInfo";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    public void loadUserRechargePromotion(MyDownloadListener listener) {
        // Loads the recharge promotion into the caller's listener. With no user in memory, it
        // replays the saved login and calls itself again on success. If that login fails, listener
        // gets no callback from here.
        if (mUser == null) {
            final MyDownloadListener myDownloadListener = listener;
            loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserRechargePromotion(myDownloadListener);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/recharge_promotion";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserRechargePromotion";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void loadUserRechargeOptions(MyDownloadListener listener) {
        // Recharge options are requested for the current userId and delivered to the caller's
        // listener. It uses the same login replay as loadUserRechargePromotion.
        if (mUser == null) {
            final MyDownloadListener myDownloadListener = listener;
            loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserRechargeOptions(myDownloadListener);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/recharge_options/" + mUser.getUserId();
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserRechargeOptions";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void loadUserWalletChange() {
        // Requests the recharge path under /admin/pay/wallet for the current user. It broadcasts
        // ACTION_USER_WALLET_CHANGE with money as a double, 0 when the field is absent.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserWalletChange();
                }

                @Override
                public void onFail(String message) {
                }
            });
            return;
        }
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_WALLET_CHANGE) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                intent.putExtra("money", data.optDouble("money", 0));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/admin/pay/wallet/" + userId + "/recharge";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserWalletChange";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    public void loadUserRechargeState(final String orderNo, final MyDownloadListener listener) {
        // Queries the state of a recharge order for the current user, with the result going to
        // listener. orderNo is placed in the query as it is, so it must already be URL-safe.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            final MyDownloadListener myListener = listener;
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserRechargeState(orderNo, myListener);
                }

                @Override
                public void onFail(String message) {
                }
            });
            return;
        }

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/wallet/" + userId + "/unionpay_state?orderId=" + orderNo;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserWalletChange";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 获取用户的优惠券列表
     */
    public void findUserCoupons(String serviceId,
                                String showNotAvailable,
                                boolean ignoreMinBill,
                                double bill,
                                String priceIds,
                                String referer,
                                MyDownloadListener listener) {
        // With no user, it starts a background loginFromLocal with no listener and fails this call
        // at once. The caller therefore has to ask again after login.
        if (mUser == null) {
            loginFromLocal(null);
            listener.onFail("", false);
            return;
        }
        String userId = mUser.getUserId();

        StringBuilder urlBuilder = new StringBuilder();
        // showNotAvailable and ignoreMinBill are always sent. serviceId and bill are sent only
        // with a non-empty serviceId, and priceIds only when it too is non-empty. For example,
        // serviceId s1, bill 30.5 and no priceIds append &serviceId=s1&bill=30.5.
        urlBuilder.append(DaowayApplication.BASE_URL)
                .append("/daoway/rest/coupon/user/").append(userId)
                .append("?showNotAvailable=").append(showNotAvailable) // 显示不可用优惠券
                .append("&ignoreMinBill=").append(ignoreMinBill);     // 忽略最小消费金额
        if (!TextUtils.isEmpty(serviceId)) {
            urlBuilder.append("&serviceId=").append(serviceId)
                    .append("&bill=").append(bill);
            if (!TextUtils.isEmpty(priceIds)) {
                urlBuilder.append("&priceIds=").append(priceIds);
            }
        }
        if (!TextUtils.isEmpty(referer)) {
            urlBuilder.append("&referer=").append(referer);
        }

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = urlBuilder.toString();
        downloadTask.mIsSimple = true;
        String tag = "findUserCoupons";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void deleteUserCoupons(String couponId, MyDownloadListener listener) {
        // Uses the same no-user handling as findUserCoupons. The coupon id is in the path and
        // userId is in the query.
        if (mUser == null) {
            loginFromLocal(null);
            listener.onFail("", false);
            return;
        }
        String userId = mUser.getUserId();

        String requestURL = DaowayApplication.BASE_URL
                + "/daoway/rest/coupon/" + couponId
                + "/remove?userId=" + userId;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = requestURL;
        downloadTask.mIsSimple = true;
        String tag = "deleteUserCoupons";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + couponId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void loadUserCouponsForService(String serviceId, MyDownloadListener listener) {
        // With no user, it fails at once with an empty message and false, without trying to log
        // in. Otherwise it requests only the available coupons for one service.
        if (mUser == null) {
            listener.onFail("", false);
            return;
        }

        String baseUrl = DaowayApplication.BASE_URL;
        String userId = mUser.getUserId();

        DownloadTask downloadTask = new DownloadTask();
        String url = baseUrl + "/daoway/rest/coupon/user/" + userId +
                "?serviceId=" + serviceId
                + "&showNotAvailable=false";
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String method = "loadUserCouponsForService";
        downloadTask.mTag = method;
        downloadTask.mId = method + serviceId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 兑换券码
     */
    public void findUserConversion(String code, MyDownloadListener listener) {
        // Redeems a coupon code for the current user by posting userId and code. With no user,
        // onFail receives a please-log-in message and true.
        if (mUser == null) {
            listener.onFail("请登录账号", true);
            return;
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/coupon/exchange";

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", mUser.getUserId());
        requestParams.addBodyParameter("code", code);

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "findUserConversion";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + mUser.getUserId();
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 上传devices token
     */
    public void uploadDevicesToken(String deviceToken) {
        // Reports the device token with the device id, OS release, model, channel, a root flag and
        // MD5Util.sign of the device id. The response is ignored by the empty callbacks below.
        MyDownloadListener mMyDownloadListener = new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFail(String message) {

            }
        };
        String umegChannel = DaowayApplication.getUmengChannel();
        String devicesId = DaowayApplication.getDevicesId();
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("device_token", deviceToken);
        requestParams.addBodyParameter("imei", devicesId);
        requestParams.addBodyParameter("os_version", Build.VERSION.RELEASE);
        requestParams.addBodyParameter("device_name", Build.MODEL);
        requestParams.addBodyParameter("channel", umegChannel);
        // Sent as 1 when Root.isDeviceRooted returns true and 0 otherwise.
        requestParams.addBodyParameter("root", String.valueOf(new Root().isDeviceRooted() ? 1 : 0));
        requestParams.addBodyParameter("sign", MD5Util.sign(devicesId));
        String url = DaowayApplication.BASE_URL + "/daoway/rest/users/android_device";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.requestParams = requestParams;
        downloadTask.isPost = true;
        downloadTask.mIsSimple = true;
        String tag = "uploadDevicesToken";
        downloadTask.mTag = tag;
        // The id is only the current millisecond count, so repeated calls get different ids.
        downloadTask.mId = String.valueOf(System.currentTimeMillis());
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
    }

    /**
     * 获取用户账户信息
     */
    public void loadUserAccountInfo(MyDownloadListener listener) {
        // Fetches the current user's account record into listener. It uses the same login replay
        // as loadUserRechargePromotion, and no callback reaches listener when that login fails.
        if (mUser == null) {
            final MyDownloadListener myDownloadListener = listener;
            loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserAccountInfo(myDownloadListener);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/account/" + userId;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadUserAccountInfo";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 修改当前用户绑定的收款账户
     */
    public void changeBindingCard(final Account card) {
        // Updates the current user's payout account and broadcasts ACTION_USER_BANK_CARD with no
        // extras. It uses the same login replay as searchConsumeItems.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    changeBindingCard(card);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        MyDownloadListener1 myDownloadListener = new MyDownloadListener1(ACTION_USER_BANK_CARD) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {

            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/account/" + userId;
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        // Each Account field is posted only when non-empty, so a blank field is left out instead
        // of being sent empty.
        if (!TextUtils.isEmpty(card.getAlipayAccount())) {
            requestParams.addBodyParameter("alipayAccount", card.getAlipayAccount());
        }
        if (!TextUtils.isEmpty(card.getAlipayName())) {
            requestParams.addBodyParameter("alipayName", card.getAlipayName());
        }
        if (!TextUtils.isEmpty(card.getBankName())) {
            requestParams.addBodyParameter("bankName", card.getBankName());
        }
        if (!TextUtils.isEmpty(card.getBankKaihu())) {
            requestParams.addBodyParameter("bankKaihu", card.getBankKaihu());
        }
        if (!TextUtils.isEmpty(card.getBankAccount())) {
            requestParams.addBodyParameter("bankAccount", card.getBankAccount());
        }
        if (!TextUtils.isEmpty(card.getIdcardNum())) {
            requestParams.addBodyParameter("idcardNum", card.getIdcardNum());
        }
        if (!TextUtils.isEmpty(card.getBankProvince())) {
            requestParams.addBodyParameter("bankProvince", card.getBankProvince());
        }
        if (!TextUtils.isEmpty(card.getBankCity())) {
            requestParams.addBodyParameter("bankCity", card.getBankCity());
        }
        if (!TextUtils.isEmpty(card.getBankBranch())) {
            requestParams.addBodyParameter("bankBranch", card.getBankBranch());
        }
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "changeBindingCard";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, myDownloadListener);
    }

    /**
     * 申请提现
     *
     * @param price   提现金额
     * @param account 账户
     */
    public void toApplyWithdrawals(String price,
                                   Account account,
                                   MyDownloadListener myDownloadListener) {
        // Submits a withdrawal of price, which is sent as bill, with the fixed values type account
        // and app client. With no user in memory, it reports at once with true and sends nothing.
        User user = mUser;
        if (user == null) {
            myDownloadListener.onFail("请重新登录账号！", true);
        } else {
            String userId = user.getUserId();

            String requestURL = DaowayApplication.BASE_URL + "/daoway/rest/withdraw";
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("userId", userId);
            requestParams.addBodyParameter("type", "account");
            requestParams.addBodyParameter("app", "client");
            requestParams.addBodyParameter("bill", price);
            // 账户类型
            requestParams.addBodyParameter("accountType", account.getmType());
            // For alipay only accountAccount is added. For bank, the account number, bank name,
            // bankKaihu as accountOther, province, city and branch are added. Any other type sends
            // no account details.
            if (TextUtils.equals(account.getmType(), "alipay")) {
                requestParams.addBodyParameter("accountAccount", account.getAlipayAccount());
            } else if (TextUtils.equals(account.getmType(), "bank")) {
                requestParams.addBodyParameter("accountAccount", account.getBankAccount());
                requestParams.addBodyParameter("accountName", account.getBankName());
                requestParams.addBodyParameter("accountOther", account.getBankKaihu());

                requestParams.addBodyParameter("bankProvince", account.getBankProvince());
                requestParams.addBodyParameter("bankCity", account.getBankCity());
                requestParams.addBodyParameter("bankBranch", account.getBankBranch());
            }
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = requestURL;
            downloadTask.mIsSimple = true;
            downloadTask.isPost = true;
            downloadTask.requestParams = requestParams;
            String tag = "toApplyWithdrawals";
            downloadTask.mTag = tag;
            downloadTask.mId = tag + userId;
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).start(downloadTask, myDownloadListener);
        }
    }

    public void reportUser(String denfendant_id, String reason) {
        // Files a complaint about denfendant_id from the current user, with a URL-encoded reason.
        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_REPORT_USER) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {

            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        try {
            String userId = mUser.getUserId();

            String url = DaowayApplication.BASE_URL + "/daoway/rest/user/user_complain";
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("user_id", userId);
            requestParams.addBodyParameter("denfendant_id", denfendant_id);
            requestParams.addBodyParameter("reason", URLEncoder.encode(reason, "UTF-8"));
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            downloadTask.isPost = true;
            downloadTask.requestParams = requestParams;
            String tag = "reportUser";
            downloadTask.mTag = tag;
            downloadTask.mId = tag + userId;
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).start(downloadTask, mMyDownloadListener);
        } catch (UnsupportedEncodingException e) {
            mContext.sendBroadcast(new Intent(ACTION_USER_REPORT_USER));
            e.printStackTrace();

        }
    }

    /**
     * 获取收入流水
     */
    public void searchIncomeItems(final int start, final int size, final String type) {
        // Pages income records of the given type into getAllIncomes, using the same login replay
        // and page-0 clearing as searchConsumeItems. type goes into the query as it is.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    searchIncomeItems(start, size, type);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_USER_SHOP_INCOME_DETAILS) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONArray data = obj.getJSONArray("data");
                if (start == 0) {
                    UserManager.getInstance(mContext).getAllIncomes().clear();
                }
                // Income rows are parsed with Gson, while the consume and withdrawal rows use
                // their own json2 factory methods.
                Gson gson = new Gson();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject temp = data.optJSONObject(i);
                    IncomeItem item = gson.fromJson(temp.toString(), IncomeItem.class);
                    UserManager.getInstance(mContext).getAllIncomes().add(item);
                }
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/account/" + userId + "/detail?start="
                + start + "&size=" + size + "&type=" + type;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "searchIncomeItems";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + start;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 查询账户明细
     */
    public void searchAccountDetail(final String detailId) {
        // Fetches one account record by detailId, using the same login replay as
        // searchConsumeItems.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    searchAccountDetail(detailId);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1(ACTION_ACCOUNT_DETAIL) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                Gson gson = new Gson();
                // The Gson result is attached as a Serializable extra named AccountDetail. The
                // cast succeeds only if AccountDetail implements Serializable.
                intent.putExtra("AccountDetail",
                        (Serializable) gson.fromJson(data.toString(), AccountDetail.class));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/account/" + userId
                + "/detail/" + detailId;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "searchAccountDetail";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /*
     * 获取提现流水
     */
    public void searchWithdrawlItems(final int start, final int size) {
        // Pages withdrawal requests into getAllWithdrawals, using the same login replay and page-0
        // clearing as searchConsumeItems. The userId goes in the query rather than in the path.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    searchWithdrawlItems(start, size);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONArray data = obj.getJSONArray("data");
                if (start == 0) {
                    UserManager.getInstance(mContext).getAllWithdrawals().clear();
                }
                for (int i = 0; i < data.length(); i++) {
                    JSONObject temp = data.getJSONObject(i);
                    // Each row is built by WithdrawalItem.json2WithdrawalItem.
                    WithdrawalItem item = WithdrawalItem.json2WithdrawalItem(temp);
                    UserManager.getInstance(mContext).getAllWithdrawals().add(item);
                }
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/withdraw?userId="
                + userId + "&start=" + start + "&size=" + size;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "searchWithdrawlItems";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + start;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 加载活动的URL
     */
    public void loadCouponURL(final String type) {
        // Requests promotion details for the current user and a type, using the same login replay
        // as searchConsumeItems.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadCouponURL(type);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_LOAD_COUPON_URL) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                JSONObject data = obj.getJSONObject("data");
                // optString and optBoolean give an empty string or false for absent keys, so every
                // extra is always present on the broadcast.
                intent.putExtra("sucessUrl", data.optString("sucessUrl"));
                intent.putExtra("apply", data.optBoolean("apply"));

                intent.putExtra("shareUrl", data.optString("shareUrl"));
                intent.putExtra("shareTitle", data.optString("shareTitle"));
                intent.putExtra("shareIcon", data.optString("shareIcon"));
                intent.putExtra("shareContent", data.optString("shareContent"));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();

        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/promotion/apply/"
                + userId + "?type=" + type;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadCouponURL";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + userId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 获取支付配置
     */
    public void loadBankPayConfig(final double price, final MyDownloadListener listener) {
        // Requests the pay configuration for the current user and a bill amount into listener,
        // after a login replay if no user is in memory.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadBankPayConfig(price, listener);
                }

                @Override
                public void onFail(String message) {

                }
            });
            return;
        }
        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/pay/config?" +
                "userId=" + userId
                + "&bill=" + price;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String method = "loadBankPayConfig";
        downloadTask.mTag = method;
        downloadTask.mId = method + price;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void checkChatToF(final String to) {
        // Asks whether the current user may chat with to. The boolean data is broadcast as data,
        // and to is added as id.
        mUser = getInstance(mContext).getUser();
        if (mUser == null) {
            getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    checkChatToF(to);
                }

                @Override
                public void onFail(String message) {
                }
            });
            return;
        }

        MyDownloadListener1 mMyDownloadListener = new MyDownloadListener1
                (ACTION_USER_CHECK_CHAT_TOF) {
            @Override
            public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
                // getBoolean throws if data is missing or not a boolean, and then no data extra is
                // set here.
                intent.putExtra("data", obj.getBoolean("data"));
            }

            @Override
            public void onParseOver(Intent intent) {
                intent.putExtra("id", to);
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/chat/allow?from="
                + userId + "&to=" + to;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "checkChatToF";
        downloadTask.mTag = tag;
        // The id joins both user ids, so checks for different partners get different ids.
        downloadTask.mId = tag + userId + to;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask,
                mMyDownloadListener);
    }

    /**
     * 是否可以评论
     */
    public void commentOk(String serviceId, MyDownloadListener listener) {
        // Checks whether the current user may comment on a service. With no user, onFail gets an
        // empty message and false.
        if (mUser == null) {
            listener.onFail("", false);
            return;
        }
        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service/" + serviceId + "/allowComment?userId=" + userId;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "commentOk";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + serviceId;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 拉取城市列表
     */
    public void loadCityList(MyDownloadListener listener) {
        // Needs no logged-in user. Every call uses the same fixed tag and id.
        String url = DaowayApplication.BASE_URL + "/daoway/rest/community/city_list/v2";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String tag = "loadCityList";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 加载用户的常用地址
     */
    public void loadUserAddress(MyDownloadListener listener) {
        // Delegates with a null serviceId, so the request has no query string.
        loadUserAddress(null, listener);
    }

    public void loadUserAddress(String serviceId, MyDownloadListener listener) {
        // With no user, it fails at once with a log-in message and true.
        if (mUser == null) {
            listener.onFail("请登录账号", true);
            return;
        }
        String baseUrl = DaowayApplication.BASE_URL;
        String userId = mUser.getUserId();
        String url = baseUrl + "/daoway/rest/user/" + userId + "/getUserAddress";
        // serviceId is appended as it is and only when non-empty. For example, s1 gives
        // ?serviceId=s1.
        if(!TextUtils.isEmpty(serviceId)){
            url += "?serviceId=" + serviceId;
        }
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String method = "loadUserAddress";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 将该地址设置为确认地址
     *
     * @param id 地址id
     */
    public void updateUserAddressConfirm(String id, MyDownloadListener listener) {
        // Marks address id as the confirmed one; the id is sent both in the path and as
        // userAddressId in the body. The check reads mUser and the body reads user, but
        // getInstance returns this same instance, so both hold the same object.
        User user = getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录", true);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("userAddressId", id);

        String baseUrl = DaowayApplication.BASE_URL;
        String userId = user.getUserId();
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = baseUrl + "/daoway/rest/user/" + userId + "/" + id + "/setConfirm";
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;

        String method = "updateUserAddressConfirm";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 添加用户常用地址
     */
    public void appendUserAddress(Address address, MyDownloadListener listener) {
        // Adds an address. The contact person is posted as name, along with phone, doorNum,
        // isConfirm as text and communityId. Nothing is cached locally.
        User user = getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录", true);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("name", address.getContactPerson());
        requestParams.addBodyParameter("phone", address.getPhone());
        requestParams.addBodyParameter("doorNum", address.getDoorNum());
        // The value from getIsConfirm is sent through String.valueOf.
        requestParams.addBodyParameter("isConfirm", String.valueOf(address.getIsConfirm()));
        requestParams.addBodyParameter("communityId", address.getCommunityId());

        String baseUrl = DaowayApplication.BASE_URL;
        String userId = user.getUserId();
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = baseUrl + "/daoway/rest/user/" + userId + "/addUserAddress";
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;

        String method = "appendUserAddress";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 修改用户常用地址
     */
    public void modifyUserAddress(Address address, MyDownloadListener listener) {
        // Posts the same fields as appendUserAddress plus the address id as id, to the modify
        // path.
        User user = getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录", true);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("id", address.getUserAddressId());
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("name", address.getContactPerson());
        requestParams.addBodyParameter("phone", address.getPhone());
        requestParams.addBodyParameter("doorNum", address.getDoorNum());
        requestParams.addBodyParameter("isConfirm", String.valueOf(address.getIsConfirm()));
        requestParams.addBodyParameter("communityId", address.getCommunityId());

        String baseUrl = DaowayApplication.BASE_URL;
        String userId = user.getUserId();
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = baseUrl + "/daoway/rest/user/" + userId + "/modifyUserAddress";
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;

        String method = "appendUserAddress";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 删除用户常用地址
     */
    public void deleteUserAddress(String addressId, MyDownloadListener listener) {
        // Deletes an address with HTTP DELETE. The response goes to the caller's listener.
        User user = getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录", true);
            return;
        }

        String baseUrl = DaowayApplication.BASE_URL;
        String userId = user.getUserId();

        DownloadTask downloadTask = new DownloadTask();
        // addressId appears both as a path part and in the query. For example, user 42 and address
        // 7 give /user/42/7/deleteUserAddress?userAddressId=7.
        downloadTask.mUrl = baseUrl + "/daoway/rest/user/" + userId + "/"
                + addressId + "/deleteUserAddress?userAddressId=" + addressId;
        downloadTask.mIsSimple = true;
        downloadTask.requestMethod = "DELETE";

        String method = "loadApplyTerm";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 加载申请ID
     *
     * @param isService true 为服务申请，false 为超市申请
     */
    public void loadCreateApplyId(boolean isService, MyDownloadListener listener) {
        // Creates a service or market application with the phone from the cached profile, the type
        // and the saved password. With no logged-in user, or no profile cached by loadUserInfo for
        // that id, a NullPointerException is thrown inside the try, and the catch turns it into
        // onFail with a re-login message.
        try {
            String userId = mUser.getUserId();
            User user = UserManager.getInstance(mContext).getUserInfo(userId);
            String password = DB.loadPassword(mContext);

            // isService true gives service and false gives market.
            String type = (isService ? "service" : "market");
            RequestParams requestParams = new RequestParams();
            requestParams.setPost(true);
            requestParams.addBodyParameter("phone", user.getPhone());
            requestParams.addBodyParameter("type", type);
            requestParams.addBodyParameter("password", password);

            String url = DaowayApplication.BASE_URL + "/daoway/rest/service_apply/app_create";
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url;
            downloadTask.mIsSimple = true;
            downloadTask.isPost = true;
            downloadTask.requestParams = requestParams;
            String tag = "loadCreateApplyId";
            downloadTask.mTag = tag;
            downloadTask.mId = tag;
            downloadTask.cookieStatus = 2;
            DownloadCenter.getInstance(mContext).start(downloadTask, listener);
        } catch (Exception e) {
            listener.onFail("请重新登录后重试！", true);
        }
    }

    /**
     * 加载条款同意
     */
    public void loadApplyTerm(String userId, String applyId, MyDownloadListener listener) {
        // Records that the terms were accepted for application applyId by sending id, userId and
        // term true. No logged-in user is needed, because userId comes from the caller.
        RequestParams requestParams = new RequestParams();

        // PUT is set on the RequestParams object, while the task also has isPost true.
        requestParams.setRequestMethod("PUT");
        requestParams.addBodyParameter("id", applyId);
        requestParams.addBodyParameter("userId", userId);
        requestParams.addBodyParameter("term", String.valueOf(true));

        String url = DaowayApplication.BASE_URL + "/daoway/rest/service_apply/" + applyId + "/app_term";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "loadApplyTerm";
        downloadTask.mTag = tag;
        downloadTask.mId = tag;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 上传图片
     */
    public void loadUserPictureUpload(String file, MyDownloadListener listener) {
        // Uploads a picture with a fixed 240 by 240 size. No user id is involved.
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("width", String.valueOf(240));
        requestParams.addBodyParameter("height", String.valueOf(240));
        requestParams.addBodyParameter("file", new File(file));

        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/picture";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        String tag = "loadUserPictureUpload";
        downloadTask.mTag = tag;
        downloadTask.mId = tag + file;
        downloadTask.requestParams = requestParams;
        downloadTask.cookieStatus = 2;
        // The cookie path is set on the task itself here, while the login calls set it on
        // DownloadCenter.
        downloadTask.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 读取余额明细数据
     */
    public void loadBalanceIncomeItems(int start, int size, MyDownloadListener listener) {
        // Pages balance records into listener without caching them. With no user, it fails at once
        // with true.
        if (mUser == null) {
            listener.onFail("请重新登录账号后再试", true);
            return;
        }

        String userId = mUser.getUserId();
        String url = DaowayApplication.BASE_URL + "/daoway/rest/account/" + userId + "/balance_detail?start=" + start + "&" +
                "size=" + size;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String method = "loadBalanceIncomeItems";
        downloadTask.mTag = method;
        downloadTask.mId = method + start;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    /**
     * 获得推广信息
     */
    public void loadGeneralize(final MyDownloadListener listener) {
        // Like the other login-replaying methods, it calls itself again after a successful replay.
        // A failed replay is forwarded here to listener.onFail with false, so the caller hears
        // back.
        if (mUser == null) {
            loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadGeneralize(listener);
                }

                @Override
                public void onFail(String message) {
                    listener.onFail(message, false);
                }
            });
            return;
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/user/tuiguang/" + mUser.getUserId();
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        String method = "loadGeneralize";
        downloadTask.mTag = method;
        downloadTask.mId = method;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, listener);
    }

    public void uploadPostEvent(String type) {
        // Sends the event with no extra field.
        uploadPostEvent(type, null, null);
    }

    /**
     * Posts a stat event of the given type for the current user with channel android, and returns
     * without sending when nobody is logged in. The response is ignored by the empty callbacks.
     */
    public void uploadPostEvent(String type, String key, String value) {
        if (mUser == null) {
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", mUser.getUserId());
        requestParams.addBodyParameter("channel", "android");
        requestParams.addBodyParameter("type", type);
        // key and value become one extra body field only when both are non-empty. For example, key
        // serviceId and value s1 add serviceId=s1.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            requestParams.addBodyParameter(key, value);
        }
        String baseUrl = DaowayApplication.BASE_URL;
        DownloadTask downloadTask = new DownloadTask();
        String url = baseUrl + "/daoway/rest/stat/event";
        downloadTask.mUrl = url;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.requestParams = requestParams;
        String tag = "postEvent";
        downloadTask.mTag = tag;
        // The id adds type, so events of different types get different ids.
        downloadTask.mId = tag + type;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * 下载文件接口
     *
     * @param mPath         文件下载后保存位置
     * @param url           下载路径
     * @param downloadListener 下载完成后的回调
     */
    public void downloadFile(String mPath, String url, DownloadListener downloadListener) {
        // Downloads url into the file at mPath. mIsSimple is false only here; every other method
        // sets it to true. Progress and completion go to the plain DownloadListener, and the url
        // itself serves as the task id.
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = url;
        downloadTask.mPath = mPath;
        downloadTask.mIsSimple = false;
        downloadTask.mTag = "downloadFile";
        downloadTask.mId = url;
        downloadTask.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(downloadTask, downloadListener);
    }

    /**
     * 下载文件接口
     *
     * @param url           下载路径
     * @param downloadListener 下载完成后的回调
     */
    public void downloadFile(String url, DownloadListener downloadListener) {
        // Saves to the location returned by Path.getDownloadFile().
        downloadFile(Path.getDownloadFile(), url, downloadListener);
    }
}
