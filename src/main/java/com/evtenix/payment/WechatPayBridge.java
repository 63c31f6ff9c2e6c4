/*
 * Sends WeChat payment requests from Unity and relays the asynchronous result back to a Unity
 * object as JSON. initialize stores the app id, merchant id and receiver name, saves them to
 * SharedPreferences and registers an IWXAPI. pay validates the order JSON on the UI thread and
 * calls sendReq, which reports nothing to Unity on success. The result arrives later through
 * WechatPayEntryActivity, which gets its own IWXAPI from createApiForCallback and hands the
 * response to onPayResponse. Any failure before sendReq goes to Unity at once as an error payload.
 */
package com.evtenix.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public final class WechatPayBridge {
    private static final String PreferenceName = "wechat_pay_bridge";
    private static final String PreferenceAppIdKey = "appId";
    private static final String PreferenceMerchantIdKey = "merchantId";
    private static final String PreferenceReceiverNameKey = "receiverName";
    private static final String DefaultReceiverName = "WechatPayResultReceiver";
    private static final String DefaultReceiverMethod = "OnWechatPayResult";
    /**
     * The only packageValue that validateOrderInfo accepts.
     */
    private static final String PackageValue = "Sign=WXPay";
    /**
     * Set as the callback class on every PayReq, so the response is delivered to that activity.
     */
    private static final String CallbackActivityClassName = "com.evtenix.payment.WechatPayEntryActivity";
    private static final String SuccessResultCode = "SUCCESS";
    private static final String FailedResultCode = "FAILED";
    private static final String CancelledResultCode = "CANCELLED";

    private static String sAppId = "";
    private static String sMerchantId = "";
    /**
     * Only echoed back in payloads; it is not passed to the SDK here and is not saved.
     */
    private static String sUniversalLink = "";
    private static String sReceiverName = DefaultReceiverName;
    /**
     * Created by initialize, or lazily by ensureApiReady when initialize did not create it.
     */
    private static IWXAPI sWxApi;

    private WechatPayBridge() {
    }

    /**
     * The fields are set even when this returns false for a missing Activity, so a later pay can
     * still build the API through ensureApiReady.
     */
    public static boolean initialize(String appId, String merchantId, String universalLink, String receiverName) {
        sAppId = valueOrEmpty(appId);
        sMerchantId = valueOrEmpty(merchantId);
        sUniversalLink = valueOrEmpty(universalLink);
        sReceiverName = isEmpty(receiverName) ? DefaultReceiverName : receiverName;
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null || isEmpty(sAppId) || isEmpty(sMerchantId)) {
            return false;
        }

        // Saved before registering so the callback activity can rebuild the configuration when
        // these static fields are empty, as after the process is recreated.
        persistConfig(activity);
        sWxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), sAppId, true);
        return sWxApi != null && sWxApi.registerApp(sAppId);
    }

    /**
     * Only cheap checks run here; parsing, validation and the SDK calls happen in executePay on
     * the UI thread.
     */
    public static void pay(String orderInfo) {
        if (isEmpty(sAppId)) {
            dispatchToUnity(buildErrorPayload("微信支付桥未初始化"));
            return;
        }

        if (isEmpty(orderInfo)) {
            dispatchToUnity(buildErrorPayload("微信沙箱支付参数为空"));
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            dispatchToUnity(buildErrorPayload("Unity 当前 Activity 不存在"));
            return;
        }

        activity.runOnUiThread(() -> executePay(activity, orderInfo));
    }

    /**
     * The saved preferences are left in place, so a later createApiForCallback can reload the old
     * ids into these fields.
     */
    public static void release() {
        sAppId = "";
        sMerchantId = "";
        sUniversalLink = "";
        sReceiverName = DefaultReceiverName;
        if (sWxApi != null) {
            sWxApi.detach();
            sWxApi = null;
        }
    }

    /**
     * A null response is how WechatPayEntryActivity reports an intent it could not handle; a
     * response of any type other than pay is also sent as an error.
     */
    public static void onPayResponse(BaseResp resp) {
        if (resp == null) {
            dispatchToUnity(buildErrorPayload("微信沙箱支付回调为空"));
            return;
        }

        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            dispatchToUnity(buildErrorPayload("微信沙箱支付回调类型不匹配"));
            return;
        }

        dispatchToUnity(buildResponsePayload(resp));
    }

    /**
     * Builds a new IWXAPI on each call without storing it in sWxApi; returns null with no context
     * or when no app id is found in memory or saved. The registerApp result is not checked.
     */
    public static IWXAPI createApiForCallback(Context context) {
        if (context == null) {
            return null;
        }

        ensureConfigLoaded(context);
        if (isEmpty(sAppId)) {
            return null;
        }

        final IWXAPI wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), sAppId, true);
        if (wxApi != null) {
            wxApi.registerApp(sAppId);
        }
        return wxApi;
    }

    /**
     * Checks run in order: parse, compare with the configured ids, make sure the API exists and
     * WeChat is installed, then let checkArgs test the built request. A successful sendReq
     * dispatches nothing; the result comes through onPayResponse.
     */
    private static void executePay(Activity activity, String orderInfo) {
        try {
            final JSONObject payJson = new JSONObject(orderInfo);
            final String validationMessage = validateOrderInfo(payJson);
            if (!isEmpty(validationMessage)) {
                dispatchToUnity(buildErrorPayload(validationMessage));
                return;
            }

            if (!ensureApiReady(activity)) {
                dispatchToUnity(buildErrorPayload("微信 OpenSDK 初始化失败"));
                return;
            }

            if (!sWxApi.isWXAppInstalled()) {
                dispatchToUnity(buildErrorPayload("未安装微信客户端"));
                return;
            }

            final PayReq payReq = createPayRequest(payJson);
            if (!payReq.checkArgs()) {
                dispatchToUnity(buildErrorPayload("微信沙箱支付参数校验失败"));
                return;
            }

            if (!sWxApi.sendReq(payReq)) {
                dispatchToUnity(buildErrorPayload("微信沙箱支付请求发送失败"));
            }
        } catch (JSONException exception) {
            dispatchToUnity(buildErrorPayload("微信沙箱支付参数解析失败"));
        }
    }

    /**
     * Returns empty when the order passes, otherwise the message for Unity. A passing input has
     * appId equal to the configured id, partnerId equal to the configured merchant id, non-empty
     * prepayId, nonceStr, timeStamp and sign, and packageValue Sign=WXPay; signType and orderId
     * are optional.
     */
    private static String validateOrderInfo(JSONObject payJson) {
        if (payJson == null) {
            return "微信沙箱支付参数为空";
        }

        if (!sAppId.equals(payJson.optString("appId", ""))) {
            return "微信沙箱支付 AppId 不匹配";
        }

        if (!sMerchantId.equals(payJson.optString("partnerId", ""))) {
            return "微信沙箱支付商户号不匹配";
        }

        if (isEmpty(payJson.optString("prepayId", ""))
                || isEmpty(payJson.optString("nonceStr", ""))
                || isEmpty(payJson.optString("timeStamp", ""))
                || isEmpty(payJson.optString("sign", ""))) {
            return "微信沙箱支付参数不完整";
        }

        if (!PackageValue.equals(payJson.optString("packageValue", ""))) {
            return "微信沙箱支付 package 参数不合法";
        }

        return "";
    }

    /**
     * Reuses sWxApi when it exists; otherwise builds it from the in-memory or saved configuration.
     */
    private static boolean ensureApiReady(Context context) {
        if (sWxApi != null) {
            return true;
        }

        if (context == null) {
            return false;
        }

        ensureConfigLoaded(context);
        if (isEmpty(sAppId)) {
            return false;
        }

        sWxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), sAppId, true);
        return sWxApi != null && sWxApi.registerApp(sAppId);
    }

    private static PayReq createPayRequest(JSONObject payJson) {
        final PayReq payReq = new PayReq();
        payReq.appId = payJson.optString("appId", "");
        payReq.partnerId = payJson.optString("partnerId", "");
        payReq.prepayId = payJson.optString("prepayId", "");
        payReq.nonceStr = payJson.optString("nonceStr", "");
        payReq.timeStamp = payJson.optString("timeStamp", "");
        payReq.packageValue = payJson.optString("packageValue", "");
        payReq.sign = payJson.optString("sign", "");
        // signType may be absent and is then sent as an empty string.
        payReq.signType = payJson.optString("signType", "");
        payReq.extData = payJson.optString("orderId", "");
        payReq.options = new PayReq.Options();
        payReq.options.callbackClassName = CallbackActivityClassName;
        return payReq;
    }

    /**
     * Keys are capitalized, unlike the Alipay bridge's payload. Status is result only for ERR_OK.
     * Example: a user cancel gives Status error, ResultCode CANCELLED and the fixed cancel
     * message; any other code gives FAILED with errStr, or the default text when errStr is empty.
     */
    private static JSONObject buildResponsePayload(BaseResp resp) {
        final JSONObject payload = new JSONObject();
        // A failed put stops filling, but the partial payload is still returned and sent.
        try {
            payload.put("Status", resp.errCode == BaseResp.ErrCode.ERR_OK ? "result" : "error");
            payload.put("Message", resolveResponseMessage(resp));
            payload.put("ResultCode", resolveResultCode(resp.errCode));
            payload.put("RawResult", buildRawResult(resp));
            payload.put("UniversalLink", sUniversalLink);
            payload.put("MerchantId", sMerchantId);
        } catch (JSONException ignored) {
        }

        return payload;
    }

    /**
     * Same keys as a response payload, with ResultCode FAILED and an empty RawResult, so Unity
     * parses one shape.
     */
    private static JSONObject buildErrorPayload(String message) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("Status", "error");
            payload.put("Message", isEmpty(message) ? "微信沙箱支付失败" : message);
            payload.put("ResultCode", FailedResultCode);
            payload.put("RawResult", "");
            payload.put("UniversalLink", sUniversalLink);
            payload.put("MerchantId", sMerchantId);
        } catch (JSONException ignored) {
        }

        return payload;
    }

    private static String resolveResponseMessage(BaseResp resp) {
        if (resp == null) {
            return "微信沙箱支付失败";
        }

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            return "微信沙箱支付成功";
        }

        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return "微信沙箱支付已取消";
        }

        return isEmpty(resp.errStr) ? "微信沙箱支付失败" : resp.errStr;
    }

    private static String resolveResultCode(int errCode) {
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            return SuccessResultCode;
        }

        if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return CancelledResultCode;
        }

        return FailedResultCode;
    }

    /**
     * Returned as a JSON string nested inside the payload, not as an object. A pay response also
     * carries extData, the order id sent with the request, so Unity can match the result to it.
     */
    private static String buildRawResult(BaseResp resp) {
        final JSONObject rawObject = new JSONObject();
        try {
            rawObject.put("errCode", resp.errCode);
            rawObject.put("errStr", valueOrEmpty(resp.errStr));
            rawObject.put("transaction", valueOrEmpty(resp.transaction));
            rawObject.put("openId", valueOrEmpty(resp.openId));
            rawObject.put("type", resp.getType());
            if (resp instanceof PayResp) {
                rawObject.put("extData", valueOrEmpty(((PayResp) resp).extData));
            }
        } catch (JSONException ignored) {
        }

        return rawObject.toString();
    }

    /**
     * The universal link is not saved, so after a reload it stays empty in payloads.
     */
    private static void persistConfig(Context context) {
        if (context == null) {
            return;
        }

        context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE)
                .edit()
                .putString(PreferenceAppIdKey, sAppId)
                .putString(PreferenceMerchantIdKey, sMerchantId)
                .putString(PreferenceReceiverNameKey, sReceiverName)
                .apply();
    }

    /**
     * Skips reading when both ids are already in memory; otherwise a missing stored value keeps
     * the current field, and an empty saved receiver name falls back to the default.
     */
    private static void ensureConfigLoaded(Context context) {
        if (context == null || (!isEmpty(sAppId) && !isEmpty(sMerchantId))) {
            return;
        }

        final SharedPreferences preferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
        sAppId = valueOrEmpty(preferences.getString(PreferenceAppIdKey, sAppId));
        sMerchantId = valueOrEmpty(preferences.getString(PreferenceMerchantIdKey, sMerchantId));
        final String receiverName = valueOrEmpty(preferences.getString(PreferenceReceiverNameKey, sReceiverName));
        sReceiverName = isEmpty(receiverName) ? DefaultReceiverName : receiverName;
    }

    /**
     * A null payload is sent as {}; sReceiverName is read when the message goes out, not when it
     * is queued.
     */
    private static void dispatchToUnity(JSONObject payload) {
        final String json = payload == null ? "{}" : payload.toString();
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            UnityPlayer.UnitySendMessage(sReceiverName, DefaultReceiverMethod, json);
            return;
        }

        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(sReceiverName, DefaultReceiverMethod, json));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
