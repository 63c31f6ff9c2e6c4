/*
 * The activity and showLoading are ignored here, where Alipay's PayTask uses them for its payment
 * screens; held orders park callers on HoldLock until releaseAnswer wakes them.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Alipay's PayTask, a billing service that needs Alipay's app and servers: every
 * payment ends unpaid, as a user who cancelled (resultStatus 6001). A test may hold back the
 * answer for one order string until it releases it.
 */
public class PayTask {
    private static final String CancelledStatus = "6001";
    private static final Object HoldLock = new Object();
    private static final Set<String> HeldOrders = new HashSet<>();

    public PayTask(Activity activity) {
    }

    /**
     * Blocks, like the real call, while a test holds this order back.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) throws InterruptedException {
        synchronized (HoldLock) {
            while (HeldOrders.contains(orderInfo)) {
                HoldLock.wait();
            }
        }

        final Map<String, String> result = new HashMap<>();
        result.put("resultStatus", CancelledStatus);
        result.put("memo", EnvUtils.isSandBox() ? "sandbox: user cancelled" : "user cancelled");
        result.put("result", "");
        return result;
    }

    public static void holdAnswer(String orderInfo) {
        synchronized (HoldLock) {
            HeldOrders.add(orderInfo);
        }
    }

    public static void releaseAnswer(String orderInfo) {
        synchronized (HoldLock) {
            HeldOrders.remove(orderInfo);
            HoldLock.notifyAll();
        }
    }
}
