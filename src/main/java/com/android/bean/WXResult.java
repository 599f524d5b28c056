/*
 * Parses a payment-check reply into a read-only paid flag and message.
 */
package com.android.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The result of a payment check (WeChat, also Alipay).
 */
public class WXResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean paid;
    private String msg;

    public static WXResult json2WXResult(JSONObject json) {
        // json must not be null, or optBoolean throws NullPointerException. A missing paid gives
        // false, and a missing msg gives an empty text.
        WXResult result = new WXResult();
        result.paid = json.optBoolean("paid");
        result.msg = json.optString("msg");
        return result;
    }

    public boolean getPaid() {
        return paid;
    }

    public String getMsg() {
        return msg;
    }
}
