/*
 * Stand-in for the UnionPay SDK's UPQuerySEPayInfoCallback: the answer to the secure-element
 * (phone maker) pay query.
 */
package com.unionpay;

import android.os.Bundle;

public interface UPQuerySEPayInfoCallback {
    void onResult(String name, String type, int version, Bundle extra);

    void onError(String name, String type, String errorCode, String errorDesc);
}
