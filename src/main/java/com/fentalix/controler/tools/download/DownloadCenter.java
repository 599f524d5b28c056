/*
 * Process-wide registry of download threads: start() refuses a task whose mId matches a running
 * one, cancel() interrupts threads and forgets them, and onRunOver() drops a thread that has
 * finished. Every access to running is synchronized on the center. It also holds the default
 * cookie path and reads and writes cookies on behalf of AbsDownload.
 */
package com.fentalix.controler.tools.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs every task on a thread of its own; a task whose mId is still running is not started again.
 * Cookies are kept in the SharedPreferences named by the cookie path.
 */
public class DownloadCenter implements RunOverListener {
    private static DownloadCenter instance;
    private Context context;
    /** cookie store of tasks that name none */
    String cookiePath;
    private final List<AbsDownload> running = new ArrayList<AbsDownload>();

    private DownloadCenter(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadCenter getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadCenter(context);
        }
        return instance;
    }

    public synchronized void start(DownloadTask task, DownloadListener listener) {
        for (AbsDownload download : running) {
            // A null mId never matches, so a task without an id always starts.
            if (task.mId != null && task.mId.equals(download.downloadTask.mId)) {
                return;
            }
        }
        // Every task runs on a SimpleDownloadThread that reports back to this center when it ends.
        AbsDownload download = new SimpleDownloadThread(context, task, listener, this);
        running.add(download);
        download.start();
    }

    /** Cancels the running tasks of this tag; they end with -7. */
    public void cancel(String tag) {
        cancel(tag, false);
    }

    public void cancel() {
        cancel(null, true);
    }

    private synchronized void cancel(String tag, boolean all) {
        for (Iterator<AbsDownload> it = running.iterator(); it.hasNext(); ) {
            AbsDownload download = it.next();
            // A null tag matches nothing unless all is set.
            if (all || (tag != null && tag.equals(download.downloadTask.mTag))) {
                download.interrupt();
                // The thread is removed at once, so a new task with the same mId can start before
                // the interrupted thread has actually stopped.
                it.remove();
            }
        }
    }

    public void setCookiePath(String cookiePath) {
        this.cookiePath = cookiePath;
    }

    @Override
    public synchronized void onRunOver(AbsDownload download) {
        running.remove(download);
    }

    String getCookie(String path) {
        return context.getSharedPreferences(path, Context.MODE_PRIVATE).getString("cookie", null);
    }

    void saveCookie(String path, String cookie) {
        context.getSharedPreferences(path, Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply();
    }

    /** The session cookie ("a=b; token=...") stored under the path of setCookiePath, or null. */
    public static String getCookie() {
        DownloadCenter center = instance;
        // Returns null before any getInstance call or before setCookiePath has been called.
        return center == null || center.cookiePath == null ? null : center.getCookie(center.cookiePath);
    }
}
