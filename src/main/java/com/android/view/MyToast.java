/*
 * Every public call goes through onMain, which runs the work at once on the main thread or posts
 * it there otherwise. Toasts and dialogs are therefore always created on the main thread.
 */
package com.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts and one-button message dialogs that may be called from any thread: off the main thread
 * the work is posted to the main looper.
 */
public class MyToast {

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // A new Handler per post. Posted work runs later, so calls made off the main thread
            // return before anything is shown.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void showToast(Context context, String msg, int duration) {
        // The toast is built with the application context, so any context may be passed in.
        Context app = context.getApplicationContext();
        onMain(() -> Toast.makeText(app, msg, duration).show());
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * The string is resolved on the calling thread, before the work moves to the main thread.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showDialog(Activity activity, String msg) {
        showDialog(activity, msg, null);
    }

    /** The button closes the dialog, then runs the listener if there is one. */
    public static void showDialog(Activity activity, String msg, View.OnClickListener listener) {
        onMain(() -> {
            // No show() call follows; this relies on MyConfirmDialog displaying itself when
            // constructed.
            MyConfirmDialog dialog = new MyConfirmDialog(activity);
            dialog.setMessage(msg);
            dialog.setPositiveButton(v -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(v);
            });
        });
    }
}
