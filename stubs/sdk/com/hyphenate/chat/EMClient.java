/*
 * Stand-in for the Hyphenate chat SDK's EMClient: a chat client for this machine, with no chat
 * server. Accounts (name and password), the logged-in user, conversations and messages live in
 * memory for the life of the process. login answers on a worker thread, as the SDK does.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private final Map<String, String> accounts = new HashMap<>();
    private final EMChatManager chatManager = new EMChatManager(this);
    final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EMClient-worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    /** Nothing to connect to: the client works from its first use. */
    public void init(Context context, EMOptions options) {
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (TextUtils.isEmpty(username)) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "invalid user name");
        }
        if (TextUtils.isEmpty(password)) {
            throw new HyphenateException(EMError.INVALID_PASSWORD, "invalid password");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException(EMError.USER_ALREADY_EXIST, "user already exists");
        }
        accounts.put(username, password);
    }

    public void login(String username, String password, EMCallBack callback) {
        worker.execute(() -> {
            String stored;
            synchronized (this) {
                stored = accounts.get(username);
                if (stored != null && stored.equals(password)) {
                    currentUser = username;
                }
            }
            if (stored == null) {
                callback.onError(EMError.USER_NOT_FOUND, "user not found");
            } else if (!stored.equals(password)) {
                callback.onError(EMError.USER_AUTHENTICATION_FAILED, "wrong password");
            } else {
                callback.onSuccess();
            }
        });
    }

    /**
     * unbindToken is ignored and 0 is always returned, whereas the SDK's synchronous logout can
     * report a failure as a nonzero EMError code.
     */
    public int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    /** Null when nobody is logged in. */
    public String getCurrentUser() {
        return currentUser;
    }

    /** The nick only labels push notifications, which don't exist here. */
    public boolean updateCurrentUserNick(String nick) {
        return currentUser != null;
    }
}
