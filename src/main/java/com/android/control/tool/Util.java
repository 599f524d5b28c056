/*
 * Collects helpers used across screens for input checks, screen sizes and price text. Only the
 * double-click check keeps state, a single static timestamp shared by every caller. Screen width
 * and height both come from CommonProperty's getDisplayWithAndHeight array, width at index 0 and
 * height at index 1.
 */
package com.android.control.tool;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.fentalix.controler.tools.extend.CommonProperty;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class Util {
    /**
     * Shared by all callers, so a tap on one button followed within 500 ms by a tap on another
     * also counts as fast.
     */
    private static long lastClickTime;

    /** True when called again within 500 ms of the last call. */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        boolean fast = time - lastClickTime < 500;
        // Updated even when the call is judged fast, so taps 400 ms apart keep being reported as
        // fast for as long as they continue.
        lastClickTime = time;
        return fast;
    }

    public static int getScreenWidth(Context context) {
        return CommonProperty.getInstance(context).getDisplayWithAndHeight()[0];
    }

    public static int getScreenHeight(Context context) {
        return CommonProperty.getInstance(context).getDisplayWithAndHeight()[1];
    }

    /** Height of the status bar in px, 0 when the system does not say. */
    public static int getStatusBarHeight(Context context) {
        // Looks the framework dimension up by name at runtime; an id of 0 means it was not found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Price format: up to 2 decimals, no grouping (12.5, 12). */
    public static DecimalFormat getDecimalFormat() {
        // A new instance each call, because priceFormat changes its minimum digits and
        // DecimalFormat is not thread-safe.
        return new DecimalFormat("0.##");
    }

    public static String priceFormat(double price) {
        return priceFormat(price, 0);
    }

    /** The price with at least minDigits and at most 2 decimals (priceFormat(12.5, 2) = "12.50"). */
    public static String priceFormat(double price, int minDigits) {
        DecimalFormat format = getDecimalFormat();
        // Capped at 2 so the minimum never exceeds the pattern's two decimals; priceFormat(12, 1)
        // gives "12.0", priceFormat(12.5, 0) gives "12.5".
        format.setMinimumFractionDigits(Math.min(minDigits, 2));
        return format.format(price);
    }

    /** As priceFormat(price, minDigits) followed by the unit ("元/次"). */
    public static String priceFormat(double price, int minDigits, String unit) {
        // A null unit adds nothing to the formatted price.
        return priceFormat(price, minDigits) + (unit == null ? "" : unit);
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumber(String phone) {
        return isPhoneNumberValid(phone, "^[1][0-9]{10}$");
    }

    public static boolean isPhoneNumberValid(String value, String regex) {
        // Pattern.matches needs the whole string to match, so eleven valid digits followed by a
        // space fail; null is rejected before the regex runs.
        return value != null && Pattern.matches(regex, value);
    }

    /** Display length: a character beyond ASCII (Chinese, full-width) counts 2. */
    public static int length(String s) {
        int length = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // Counts UTF-16 chars, so "ab中" is 4 and one supplementary-plane emoji, being two
                // chars, is 4.
                length += s.charAt(i) > 127 ? 2 : 1;
            }
        }
        return length;
    }

    /** True when the text holds an emoji (a supplementary-plane or dingbat/symbol character). */
    public static boolean containsEmoji(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Any surrogate half matches, so every supplementary-plane character is reported,
                // not only emoji.
                if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27bf) || (c >= 0x2b00 && c <= 0x2bff) || c == 0xfe0f) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text without spaces, tabs and line breaks. */
    public static String replaceBlank(String s) {
        // \s also removes carriage returns, form feeds and vertical tabs; null gives "" rather
        // than null.
        return s == null ? "" : s.replaceAll("\\s", "");
    }

    /** Lower-case hex MD5 of the app's signing certificate, "" when it can't be read. */
    public static String packageMd5(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; further signers are ignored.
            return MD5Util.toHex(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
