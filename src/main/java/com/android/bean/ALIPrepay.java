/*
 * Wraps the one string the Alipay SDK needs to start a payment, parsed from the prepay JSON.
 */
package com.android.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Alipay prepay data (OrderManager.LoadALIPrepay, the service-apply Alipay call): orderInfo is the
 * signed order string the server returns for the Alipay SDK.
 */
public class ALIPrepay implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderInfo;

    /** Reads the prepay "data" object; null stays null (optJSONObject may give null). */
    public static ALIPrepay json2ALIPrepay(JSONObject json) {
        if (json == null) {
            return null;
        }
        ALIPrepay prepay = new ALIPrepay();
        // optString never returns null, so a parsed prepay always has a non-null orderInfo.
        prepay.orderInfo = json.optString("orderInfo");
        return prepay;
    }

    public String getOrderInfo() {
        return orderInfo;
    }
}
