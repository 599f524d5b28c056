/*
 * Keeps a short, time-stamped trail of user taps in static state and writes it, with the last
 * community set, to the error log when a thread dies with an uncaught exception. The recording
 * methods and the crash path share the CrashHandler.class lock, so the trail is never read while
 * it is being changed.
 */
package com.android.application;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Uncaught-exception handler: logs the crash with the current community and the last user actions,
 * then passes it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final int MAX_ACTIONS = 20;
    /**
     * Oldest first; guarded by the CrashHandler.class lock.
     */
    private static final LinkedList<String> actions = new LinkedList<>();
    private static String communityInfo;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /** Records a tap by page and view id name; ids without a resource name are not recorded. */
    public static void addTouchAction(Context context, String page, int viewId) {
        String view;
        try {
            // Throws for ids that have no resource entry name, and the tap is then dropped.
            view = context.getResources().getResourceEntryName(viewId);
        } catch (Exception e) {
            return;
        }
        addTouchAction(page, view);
    }

    /** Keeps the last MAX_ACTIONS actions. */
    public static synchronized void addTouchAction(String page, String action) {
        // Time of day only, with no date; a new formatter on each call means no SimpleDateFormat
        // is shared.
        actions.add(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + page + " " + action);
        if (actions.size() > MAX_ACTIONS) {
            actions.removeFirst();
        }
    }

    public static void setCommunityInfo(String city, String communityId, String communityName) {
        communityInfo = city + " " + communityId + " " + communityName;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String history;
        synchronized (CrashHandler.class) {
            history = TextUtils.join("\n", actions);
        }
        Log.e(TAG, "crash in " + thread.getName() + ", community: " + communityInfo + "\nlast actions:\n" + history, ex);
        // With no earlier handler the crash is only logged and nothing further happens here.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
