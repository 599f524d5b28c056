/*
 * Stand-in for the UnionPay SDK's UPPayAssistEx. No payment service can be reached here, so
 * nothing is ever paid: startPay and startSEPay answer, on the main thread, through the calling
 * activity's onActivityResult with the extra "pay_result" = "cancel", the way the payment screen
 * answers when the user backs out; the secure-element pay query answers "not supported".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class UPPayAssistEx {
    static final int REQUEST_PAY = 10;

    public static void getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onError(null, null, "not_supported", "no secure-element pay on this device"));
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, REQUEST_PAY, Activity.RESULT_CANCELED,
                        new Intent().putExtra("pay_result", "cancel"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Always answers 0 and opens nothing; the SDK's startPay opens UnionPay's own payment
        // screen.
        return 0;
    }

    public static int startSEPay(Activity activity, String spId, String sysProvider, String tn, String mode,
                                 String seType) {
        // The seType is ignored; the SDK's startSEPay pays through the phone maker's wallet that
        // it names.
        return startPay(activity, spId, sysProvider, tn, mode);
    }
}
