/*
 * Makes the back key finish the activity only on a second press within two seconds; a first or
 * late press shows a toast instead.
 */
package com.android.activity;

import android.view.KeyEvent;

import com.android.view.MyToast;

public abstract class BackBaseActivity extends MyBaseActivity {
    /**
     * Starts at 0, so the first press yields a span far larger than the limit.
     */
    private long lastClickTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            mFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void mFinish() {
        if (isDoubleClick(2 * 1000)) {
            finish();
        } else {
            MyToast.showToast(BackBaseActivity.this, "再按一次退出应用");
        }
    }

    protected boolean isDoubleClick(int time) {

        long thisClickTime = System.currentTimeMillis();

        long timespan = thisClickTime - lastClickTime;

        lastClickTime = thisClickTime;

        // Both bounds are strict, so a zero span counts as a single press. Every call moves
        // lastClickTime; for example, presses at 1000 and 2500 ms give 1500, under 2000, so the
        // activity finishes.
        if (0 < timespan && timespan < time) {

            return true;

        } else {

            return false;

        }

    }

}
