/*
 * Adds nothing to CountDownTimer; subclasses still implement onTick and onFinish, and counting
 * starts only on start().
 */
package com.android.view;

import android.os.CountDownTimer;

/**
 * Countdown with onTick every interval and onFinish at the end, as android.os.CountDownTimer.
 */
public abstract class MyCountDownTimer extends CountDownTimer {

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
