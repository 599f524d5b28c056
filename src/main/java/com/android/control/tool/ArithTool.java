/*
 * Each double is converted through Double.toString, which avoids binary rounding: sub(0.3, 0.1)
 * gives 0.2, not 0.19999999999999998.
 */
package com.android.control.tool;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic for money: the doubles go through their decimal text.
 */
public class ArithTool {

    public static double sub(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double mul(double v1, int v2) {
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(v2)).doubleValue();
    }

    /** Rounds half up to 2 decimals. */
    public static double round(double v) {
        return round(v, 2);
    }

    public static double round(double v, int scale) {
        // Example: round(2.345) works on the text 2.345, and half-up gives 2.35.
        return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
