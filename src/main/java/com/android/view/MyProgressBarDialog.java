/*
 * Shows a bare ProgressBar in an untitled, transparent dialog. When auto-dismiss is on, a timer on
 * the main looper dismisses it. show and dismiss both clear any pending timer first, so only the
 * latest show counts.
 */
package com.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Loading spinner. Not shown until show(); cancel() and dismiss() are safe when not showing. With
 * auto-dismiss on, a shown dialog closes itself after AUTO_DISMISS_MS even if nobody cancels it.
 */
public class MyProgressBarDialog extends Dialog {
    private static final long AUTO_DISMISS_MS = 20000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and remove the one that was posted.
     */
    private final Runnable autoDismiss = this::dismiss;
    private boolean isAutoDismiss;

    public MyProgressBarDialog(Context context) {
        super(context);
        // Must come before setContentView, since requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not close it, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        isAutoDismiss = autoDismiss;
    }

    @Override
    public void show() {
        super.show();
        // Showing again restarts the 20 s count instead of adding a second timer.
        handler.removeCallbacks(autoDismiss);
        if (isAutoDismiss) {
            handler.postDelayed(autoDismiss, AUTO_DISMISS_MS);
        }
    }

    @Override
    public void dismiss() {
        // Removing first means a manual dismiss leaves no timer to fire later.
        handler.removeCallbacks(autoDismiss);
        super.dismiss();
    }
}
