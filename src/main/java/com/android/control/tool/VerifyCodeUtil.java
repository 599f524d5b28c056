/*
 * Only the handler passed to the latest startCount receives messages, so an earlier screen stops
 * hearing the count as soon as another attaches. The phone number and voice flag are plain static
 * values kept beside the countdown for screens to read back; nothing here reads them.
 */
package com.android.control.tool;

import android.os.Handler;
import android.os.Looper;

/**
 * The verify-code countdown shared by every screen that sends codes: once a second the seconds
 * left go to the attached handler as msg.what, down to 0 or below, after which it is back at 60.
 */
public class VerifyCodeUtil {
    private static String phoneNum;
    private static int recLen = 60;
    private static boolean sendVoice;
    private static Handler target;
    /**
     * Bound to the main looper so ticks, and the messages they send, run on the UI thread
     * whichever thread calls startCount.
     */
    private static final Handler timer = new Handler(Looper.getMainLooper());
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // From 60 the first tick sends 59 and the sixtieth sends 0; that tick stops reposting
            // and resets to 60, so the next start counts from 60 again.
            recLen--;
            send();
            if (recLen > 0) {
                timer.postDelayed(this, 1000);
            } else {
                recLen = 60;
            }
        }
    };

    /** Starts the countdown, or attaches the handler to the one running, and sends it the seconds left now. */
    public static void startCount(Handler handler) {
        target = handler;
        // Removing the pending tick first keeps repeated calls from running two ticks at once;
        // recLen is not reset, so a call at 45 goes on from 45.
        timer.removeCallbacks(tick);
        timer.postDelayed(tick, 1000);
        // The immediate message lets the new handler show the current value, 60 on a fresh start,
        // without waiting a second.
        send();
    }

    private static void send() {
        if (target != null) {
            // The seconds left travel as msg.what, so a receiving screen reads the count from
            // what.
            target.sendEmptyMessage(recLen);
        }
    }

    public static String getPhoneNum() {
        return phoneNum;
    }

    public static void setPhoneNum(String phone) {
        phoneNum = phone;
    }

    public static int getRecLen() {
        return recLen;
    }

    public static void setRecLen(byte len) {
        recLen = len;
    }

    public static boolean isSendVoice() {
        return sendVoice;
    }

    public static void setSendVoice(boolean voice) {
        sendVoice = voice;
    }
}
