/*
 * Turns the prepay object of a JSON reply into a WXPrepay whose fields cannot change afterwards.
 * It holds the values a WeChat app payment request is built from.
 */
package com.android.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * WeChat prepay data; pkg is WeChat's "package" value, payId the id the payment is checked with.
 */
public class WXPrepay implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String pkg;
    private String sign;
    private String payId;

    /** Reads the prepay "data" object; null stays null (optJSONObject may give null). */
    public static WXPrepay json2WXPrepay(JSONObject json) {
        if (json == null) {
            return null;
        }
        WXPrepay prepay = new WXPrepay();
        // optString gives an empty text, never null, for a missing key, so every field of a parsed
        // object is non-null even when the reply lacks it.
        prepay.appid = json.optString("appid");
        prepay.partnerid = json.optString("partnerid");
        prepay.prepayid = json.optString("prepayid");
        prepay.noncestr = json.optString("noncestr");
        prepay.timestamp = json.optString("timestamp");
        // The JSON key is package, which is a Java keyword, hence the field name pkg.
        prepay.pkg = json.optString("package");
        prepay.sign = json.optString("sign");
        prepay.payId = json.optString("payId");
        return prepay;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPkg() {
        return pkg;
    }

    public String getSign() {
        return sign;
    }

    public String getPayId() {
        return payId;
    }
}
