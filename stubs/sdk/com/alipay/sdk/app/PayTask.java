/*
 * Stand-in for the Alipay SDK's PayTask. The Alipay app and its payment service can't be had here,
 * so every payment ends as the user cancelling it (resultStatus 6001) and nothing is ever paid.
 * Like the real call, payV2 blocks and is meant for a worker thread.
 */
package com.alipay.sdk.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Context context) {
    }

    /** Answers {resultStatus: "6001", memo, result: ""} for any order string. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // isShowPayLoading is ignored here, whereas the real SDK shows a loading view when it is
        // true.
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }
}
