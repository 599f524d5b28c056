/*
 * Hashes text with MD5 and turns digests into lower-case hex; toHex is shared with Util for
 * certificate hashes.
 */
package com.android.control.tool;

import java.security.MessageDigest;

public class MD5Util {

    /** Lower-case hex MD5 of the UTF-8 text; "" when it can't be computed. */
    public static String MD5(String s) {
        try {
            // A null s also ends in the catch below, so the result is "" rather than an exception.
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Request signature: the MD5 of the signed value. */
    public static String sign(String s) {
        return MD5(s);
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0–255 and %02x pads it, so byte -1 prints as
            // "ff" and byte 10 as "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
