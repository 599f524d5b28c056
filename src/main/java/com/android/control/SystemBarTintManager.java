/*
 * Adds two plain views to the decor view in the constructor, sized to the system status and
 * navigation bar heights and pinned to the top and bottom by FrameLayout gravity. The setters only
 * change the visibility, alpha or background of those views. Each new instance adds two more
 * views, so create one per activity.
 */
package com.android.control;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar (and navigation bar) with views laid over the
 * window's decor view. The views start hidden; enabling a tint shows its view.
 */
public class SystemBarTintManager {
    private final View mStatusBarTintView;
    private final View mNavBarTintView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mStatusBarTintView = addTintView(decor, "status_bar_height", Gravity.TOP);
        mNavBarTintView = addTintView(decor, "navigation_bar_height", Gravity.BOTTOM);
    }

    private static View addTintView(ViewGroup decor, String heightName, int gravity) {
        Resources res = decor.getResources();
        // Looks up the framework dimension by name. When it is missing, the id is 0 and the view
        // gets height 0.
        int id = res.getIdentifier(heightName, "dimen", "android");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                id > 0 ? res.getDimensionPixelSize(id) : 0, gravity);
        View view = new View(decor.getContext());
        // A hidden view takes no space and draws nothing until its tint is enabled.
        view.setVisibility(View.GONE);
        decor.addView(view, lp);
        return view;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarAlpha(float alpha) {
        mStatusBarTintView.setAlpha(alpha);
    }

    /** A colour or drawable resource. */
    public void setStatusBarTintResource(int res) {
        mStatusBarTintView.setBackgroundResource(res);
    }
}
