/*
 * Plays one-shot view animations (scale, fade and slide) by building an Animation and starting it
 * on the given view, and sets up a transparent full-window layer on an activity for positioning
 * views by margin. None of the animations sets fill-after, so once each ends the view is drawn in
 * its normal state again. The two scale steps are chained through a listener: the grow step starts
 * the shrink step from its end callback.
 */
package com.android.control.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * ## 动画助手
 */

public class MyAnimationUtils {

    public static void startSAnimation(View view) {
        // Pops the view in from 20% to full size, pivoting on its center (0.5 of its own width and
        // height), over 300 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        view.startAnimation(scaleAnimation);
    }

    /**
     * 先放大再缩回原大小
     */
    public static void startScaleAnimation(final View view) {
        // First half of a 300 ms pulse: grows from normal to double size about the center in 150
        // ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting the shrink from the end callback keeps the two 150 ms steps in
                // sequence, so the second does not replace the first mid-way.
                startScaleAnimation2(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleAnimation);
    }

    public static void startScaleAnimation2(View view) {
        // Shrinks from double to normal size about the center; when called alone the view jumps to
        // double size first.
        ScaleAnimation scaleAnimation = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        view.startAnimation(scaleAnimation);
    }

    public static void fadeInAnim(View view) {
        fadeInAnim(view, 500);
    }

    public static void fadeInAnim(View view, int duration) {
        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(duration);
        // The fade-in waits 200 ms before starting, so with the default 500 ms it finishes about
        // 700 ms after the call; the fade-out has no such delay.
        fadeInAnim.setStartOffset(200);
        view.startAnimation(fadeInAnim);
    }

    public static void fadeOutAnim(View view) {
        fadeOutAnim(view, 500);
    }

    public static void fadeOutAnim(View view, int duration) {
        Animation fadeOutAnim = new AlphaAnimation(1, 0);
        fadeOutAnim.setDuration(duration);
        // Without fill-after the view shows at full opacity again as soon as the fade-out ends.
        view.startAnimation(fadeOutAnim);
    }

    public static void translateAnim(View view, float fromXDelta, float toXDelta, float fromYDelta,
                                     float toYDelta) {
        translateAnim(view, 500, fromXDelta, toXDelta, fromYDelta, toYDelta);
    }

    public static void translateAnim(View view, int duration, float fromXDelta, float toXDelta, float fromYDelta,
                                     float toYDelta) {
        // This constructor takes absolute pixel offsets from the view's laid-out position; for
        // example 0 to 100 on x slides it 100 px right.
        TranslateAnimation translaAnim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        translaAnim.setDuration(duration);
        view.startAnimation(translaAnim);
    }

    public static ViewGroup createAnimLayout(Activity activity) {
        // The decor view is the window's top-level view, so the added layer spans the whole window
        // above the content.
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        return animLayout;
    }

    public static View addViewToAnimLayout(ViewGroup parent, View view, int[] location) {
        // location needs at least two values, x then y, which become the left and top margins; the
        // view only gets new layout params and is returned without being added to parent.
        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
    }
}
