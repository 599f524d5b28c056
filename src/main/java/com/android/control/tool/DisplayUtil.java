/*
 * Converts dp and sp sizes to whole pixels with the screen's density factors, rounding to the
 * nearest pixel.
 */
package com.android.control.tool;

import android.content.Context;

/**
 * dp / sp to pixels with the screen density.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 is 4.5, plus 0.5 is 5.0, giving 5.
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dipValue) {
        return dip2px(context, (float) dipValue);
    }

    public static int sp2px(Context context, int spValue) {
        // scaledDensity is used here so sp sizes follow the user's font-size setting as well as
        // the density.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
