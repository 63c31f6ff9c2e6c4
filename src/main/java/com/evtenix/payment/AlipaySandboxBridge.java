/*
 * Runs Alipay payments from Unity one at a time and reports each outcome to a Unity object as a
 * JSON string. pay checks its input and claims a single busy slot under PayLock through
 * tryBeginPay. It then hands the blocking payV2 call to a pool thread, where executePay sends one
 * payload and frees the slot in its finally block. The slot is the pair sPayingOrderId and
 * sPaySequence. completeOrder and release also free it and advance the sequence, so a late clear
 * from an older payment sees a stale number and leaves newer state alone.
 */
package com.evtenix.payment;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AlipaySandboxBridge {
    private static final String LogTag = "AlipaySandboxBridge";
    private static final String DefaultReceiverName = "AlipaySandboxResultReceiver";
    private static final String DefaultReceiverMethod = "OnAlipaySandboxResult";
    /**
     * Stands in for a missing order id while a payment runs, so the slot never holds the empty
     * string that means idle; pay with an empty id and completeOrder with an empty id both map to
     * it and so match.
     */
    private static final String EmptyOrderLockId = "__empty_order__";
    /**
     * payV2 blocks until the payment page returns, so it runs here instead of on the calling
     * thread.
     */
    private static final ExecutorService PayExecutor = Executors.newCachedThreadPool();
    private static final Object PayLock = new Object();

    private static String sAppId = "";
    private static String sMerchantId = "";
    private static String sReceiverName = DefaultReceiverName;
    private static String sPayingOrderId = "";
    private static boolean sIsSandbox = false;
    /**
     * Raised by one on each start, completeOrder and release; a running payment can clear the slot
     * only while the value it started with is still current. Example: a start gives 1,
     * completeOrder moves it to 2, so executePay's clear with 1 is ignored.
     */
    private static long sPaySequence = 0L;

    private AlipaySandboxBridge() {
    }

    /**
     * Returns true only when a non-empty app id was given; a null or empty receiver name falls
     * back to the default Unity object.
     */
    public static boolean initialize(String appId, String merchantId, boolean isSandbox, String receiverName) {
        sAppId = appId == null ? "" : appId;
        sMerchantId = merchantId == null ? "" : merchantId;
        sIsSandbox = isSandbox;
        sReceiverName = isEmpty(receiverName) ? DefaultReceiverName : receiverName;
        applySdkEnv();
        return !isEmpty(sAppId);
    }

    public static void pay(String orderInfo) {
        pay(orderInfo, "");
    }

    /**
     * Each rejection sends an error payload with the same keys as a result payload, so Unity gets
     * one callback per call, with a null order id echoed as empty.
     */
    public static void pay(String orderInfo, String orderId) {
        Log.i(LogTag, "pay request received, orderId=" + valueOrEmpty(orderId));
        if (isEmpty(orderInfo)) {
            Log.w(LogTag, "pay rejected: empty orderInfo, orderId=" + valueOrEmpty(orderId));
            dispatchToUnity(buildErrorPayload("支付宝沙箱订单串为空", orderId));
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w(LogTag, "pay rejected: activity is null, orderId=" + valueOrEmpty(orderId));
            dispatchToUnity(buildErrorPayload("Unity 当前 Activity 不存在", orderId));
            return;
        }

        // A non-positive return means the slot is taken; the first successful start returns 1
        // because the counter begins at 0.
        final long sequence = tryBeginPay(orderId);
        if (sequence <= 0L) {
            Log.w(LogTag, "pay rejected: another request is running, orderId=" + valueOrEmpty(orderId)
                    + ", currentOrderId=" + valueOrEmpty(getCurrentPayingOrderId()));
            dispatchToUnity(buildErrorPayload("已有支付宝沙箱支付请求处理中", orderId));
            return;
        }

        PayExecutor.execute(() -> executePay(activity, orderInfo, orderId, sequence));
    }

    /**
     * Frees the slot even while payV2 is still running; returns false when the order is not the
     * one in the slot, including when nothing runs. Advancing the sequence turns executePay's
     * later clear into a no-op.
     */
    public static boolean completeOrder(String orderId) {
        final String normalizedOrderId = normalizeOrderId(orderId);
        synchronized (PayLock) {
            if (!normalizedOrderId.equals(sPayingOrderId)) {
                Log.i(LogTag, "completeOrder ignored, orderId=" + valueOrEmpty(orderId)
                        + ", currentOrderId=" + valueOrEmpty(sPayingOrderId));
                return false;
            }

            sPayingOrderId = "";
            sPaySequence += 1L;
            Log.i(LogTag, "completeOrder cleared paying order, orderId=" + valueOrEmpty(orderId));
            return true;
        }
    }

    /**
     * Since the sandbox flag is reset to false, applySdkEnv switches the SDK back to the online
     * environment.
     */
    public static void release() {
        sAppId = "";
        sMerchantId = "";
        sReceiverName = DefaultReceiverName;
        sIsSandbox = false;
        clearPayState();
        applySdkEnv();
    }

    private static void executePay(Activity activity, String orderInfo, String orderId, long sequence) {
        try {
            // Set again per payment so the SDK follows the sandbox flag as it stands when this
            // payment starts.
            applySdkEnv();
            Log.i(LogTag, "payV2 start, orderId=" + valueOrEmpty(orderId));
            final PayTask payTask = new PayTask(activity);
            final Map<String, String> payResult = payTask.payV2(orderInfo, true);
            Log.i(LogTag, "payV2 finished, orderId=" + valueOrEmpty(orderId)
                    + ", resultStatus=" + valueOrEmpty(payResult, "resultStatus"));
            dispatchToUnity(buildResultPayload(payResult, orderId));
        } catch (Throwable throwable) {
            Log.e(LogTag, "payV2 failed, orderId=" + valueOrEmpty(orderId), throwable);
            dispatchToUnity(buildErrorPayload(throwable.getMessage(), orderId));
        } finally {
            clearPayingOrder(orderId, sequence, "payV2 finished");
        }
    }

    private static long tryBeginPay(String orderId) {
        synchronized (PayLock) {
            if (!isEmpty(sPayingOrderId)) {
                return -1L;
            }

            sPayingOrderId = normalizeOrderId(orderId);
            return ++sPaySequence;
        }
    }

    private static void clearPayingOrder(String orderId, long sequence, String reason) {
        final String normalizedOrderId = normalizeOrderId(orderId);
        synchronized (PayLock) {
            // Both must match: the sequence shows the slot was not cleared and re-taken since this
            // payment began.
            if (sequence != sPaySequence || !normalizedOrderId.equals(sPayingOrderId)) {
                Log.i(LogTag, "pay state clear ignored, orderId=" + valueOrEmpty(orderId)
                        + ", currentOrderId=" + valueOrEmpty(sPayingOrderId)
                        + ", reason=" + reason);
                return;
            }

            sPayingOrderId = "";
            Log.i(LogTag, "pay state cleared, orderId=" + valueOrEmpty(orderId)
                    + ", reason=" + reason);
        }
    }

    private static void clearPayState() {
        synchronized (PayLock) {
            sPayingOrderId = "";
            sPaySequence += 1L;
        }
    }

    private static String getCurrentPayingOrderId() {
        synchronized (PayLock) {
            return sPayingOrderId;
        }
    }

    private static void applySdkEnv() {
        EnvUtils.setEnv(sIsSandbox ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
    }

    private static Map<String, String> buildResultPayload(Map<String, String> payResult, String orderId) {
        final Map<String, String> payload = new HashMap<>();
        payload.put("status", "result");
        payload.put("message", "");
        payload.put("resultStatus", valueOrEmpty(payResult, "resultStatus"));
        payload.put("memo", valueOrEmpty(payResult, "memo"));
        payload.put("result", valueOrEmpty(payResult, "result"));
        payload.put("isSandbox", String.valueOf(sIsSandbox));
        payload.put("orderId", valueOrEmpty(orderId));
        return payload;
    }

    private static Map<String, String> buildErrorPayload(String message, String orderId) {
        final Map<String, String> payload = new HashMap<>();
        payload.put("status", "error");
        payload.put("message", isEmpty(message) ? "支付宝沙箱支付失败" : message);
        payload.put("resultStatus", "");
        payload.put("memo", "");
        payload.put("result", "");
        payload.put("isSandbox", String.valueOf(sIsSandbox));
        payload.put("orderId", valueOrEmpty(orderId));
        return payload;
    }

    /**
     * With no current Activity the message is sent from the calling thread, possibly a pool
     * thread; otherwise it is posted to the UI thread.
     */
    private static void dispatchToUnity(Map<String, String> payload) {
        final String json = new JSONObject(payload).toString();
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            UnityPlayer.UnitySendMessage(sReceiverName, DefaultReceiverMethod, json);
            return;
        }

        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(sReceiverName, DefaultReceiverMethod, json));
    }

    /**
     * Returns empty for a null map, a missing key or a null value, so payload fields are never
     * null.
     */
    private static String valueOrEmpty(Map<String, String> source, String key) {
        if (source == null || !source.containsKey(key) || source.get(key) == null) {
            return "";
        }

        return source.get(key);
    }

    private static String normalizeOrderId(String orderId) {
        return isEmpty(orderId) ? EmptyOrderLockId : orderId;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
