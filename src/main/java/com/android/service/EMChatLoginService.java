/*
 * Registers the stored user's chat account with the Hyphenate SDK in the background, logs in, and
 * then stops itself. onStartCommand reads the user and stops at once if there is none; otherwise
 * it initialises EaseUI with auto-login and calls registEMChat. registEMChat creates the account
 * and hands off to loginEMChat on success, when the account already exists, or after its retries
 * run out. loginEMChat retries from its error callback and stops the service on success or once
 * its counter passes the limit. Both counters are fields, so they keep counting across repeated
 * start commands on the same instance.
 */
package com.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.bean.User;
import com.android.control.user.UserManager;
import com.android.view.MyToast;
import com.easemob.chatuidemo.EaseUI;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.NetUtils;

/**
 * 环信注册登录服务
 */
public class EMChatLoginService extends Service {
    /**
     * Shared by every path into loginEMChat. The first call makes it 1, and onError retries while
     * it is at most RETRY_NUM, so the sixth failed attempt stops the service.
     */
    private int loginCount;
    /**
     * The first registration makes it 1, and retries continue while it is below RETRY_NUM, so
     * createAccount runs at most five times before falling back to login.
     */
    private int registCount;
    private User user;
    private static final int RETRY_NUM = 5;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be set before registEMChat, because the worker thread and the login callbacks read
        // the user from this field.
        user = UserManager.getInstance(EMChatLoginService.this).getUser();
        if (user != null) {
            EMOptions options = new EMOptions();
            options.setAutoLogin(true);
            EaseUI.getInstance().init(getApplicationContext(), options);
            registEMChat();
        } else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void registEMChat() {
        registCount++;
        // createAccount reports failure by throwing, and it runs on a new thread along with the
        // login call that follows it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().createAccount(user.getUserId(), user.getEaseMobPwd());
                    loginEMChat(user.getUserId(), user.getEaseMobPwd());
                } catch (final HyphenateException e) {
                    int errorCode = e.getErrorCode();
                    // A network error only shows a toast; it leads to neither a retry nor a login.
                    if (errorCode == EMError.NETWORK_ERROR) {
                        MyToast.showToast(getApplicationContext(), "网络异常，请检查网络！");
                    } else if(errorCode == EMError.USER_ALREADY_EXIST){
                        loginEMChat(user.getUserId(), user.getEaseMobPwd());
                    } else if (NetUtils.hasNetwork(EMChatLoginService.this)){
                        // After the fifth attempt registCount is 5, and 5 < 5 is false, so the
                        // code tries a login instead.
                        if (registCount < RETRY_NUM){
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                            }
                            registEMChat();
                        } else {
                            loginEMChat(user.getUserId(), user.getEaseMobPwd());
                        }
                    }
                }
            }
        }).start();
    }

    private void loginEMChat(final String userId, final String password) {
        loginCount++;
        // login returns at once, and its outcome arrives in the callback below.
        EMClient.getInstance().login(userId, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                EMClient.getInstance().chatManager().loadAllConversations();
                EMClient.getInstance().updateCurrentUserNick(user.getNick());
                stopSelf();
            }

            @Override
            public void onError(int i, String s) {
                if (loginCount <= RETRY_NUM){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {

                    }
                    loginEMChat(userId, password);
                } else {
                    stopSelf();
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
