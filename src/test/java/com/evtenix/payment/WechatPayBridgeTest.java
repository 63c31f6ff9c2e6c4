/*
 * Drives WechatPayBridge against WXAPIFactory, which answers a pay request by starting the
 * request's callback activity with the response in its extras. The test opens that activity
 * itself, so WechatPayEntryActivity reports to Unity within that call, and messages are read at
 * once from the UnitySendMessage log without waiting. Setup releases the static bridge and builds
 * the main activity, because initialize fails without Unity's current activity. Config saved in
 * the wechat_pay_bridge preferences lets a callback still report after release.
 */
package com.evtenix.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.xm.quicksdk.XmQuickSdkMainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Pays through the bridge with the game's main activity current, and lets Android open the
 * callback activity that WeChat's stand-in starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatPayBridgeTest {
    /**
     * Used when initialize got an empty receiver name; the trailing space separates the method
     * from the JSON.
     */
    private static final String DefaultReceiver = "WechatPayResultReceiver OnWechatPayResult ";

    private final Application _application = RuntimeEnvironment.getApplication();

    @Before
    public void startGame() {
        WechatPayBridge.release();
        Robolectric.buildActivity(XmQuickSdkMainActivity.class).setup();
    }

    @Test
    public void payRoundTripReachesUnityThroughTheEntryActivity() throws Exception {
        // Without the com.tencent.mm package, isWXAppInstalled gives false and pay fails before
        // anything is sent.
        installWechat();
        assertTrue(WechatPayBridge.initialize("wxapp", "mch", "https://pay.example/", ""));
        // The merchant id is stored in preferences, where a callback arriving after release can
        // still find it.
        assertEquals("mch", _application.getSharedPreferences("wechat_pay_bridge", Context.MODE_PRIVATE)
                .getString("merchantId", ""));

        WechatPayBridge.pay(order("wxapp", "mch", "Sign=WXPay").toString());
        // No answer was set, so the reply is ERR_USER_CANCEL (-2): Status error and ResultCode
        // CANCELLED, and RawResult echoes that code, the pay type 5, an empty transaction for the
        // unset field and the orderId carried as extData.
        final ActivityController<WechatPayEntryActivity> entry = openCallbackActivity();
        JSONObject result = lastMessage(DefaultReceiver);
        assertEquals("error", result.getString("Status"));
        assertEquals("CANCELLED", result.getString("ResultCode"));
        assertEquals("微信沙箱支付已取消", result.getString("Message"));
        assertEquals("https://pay.example/", result.getString("UniversalLink"));
        assertEquals("mch", result.getString("MerchantId"));
        final JSONObject raw = new JSONObject(result.getString("RawResult"));
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, raw.getInt("errCode"));
        assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, raw.getInt("type"));
        assertEquals("", raw.getString("transaction"));
        assertEquals("order-1", raw.getString("extData"));
        assertTrue(entry.get().isFinishing());

        // A second answer reaches the open activity through onNewIntent.
        WXAPIFactory.answerNextPayWith(BaseResp.ErrCode.ERR_OK);
        WechatPayBridge.pay(order("wxapp", "mch", "Sign=WXPay").toString());
        // newIntent hands the second started intent to the same activity; ERR_OK maps to Status
        // result and ResultCode SUCCESS, and the second pay adds exactly one message.
        entry.newIntent(shadowOf(_application).getNextStartedActivity());
        result = lastMessage(DefaultReceiver);
        assertEquals("result", result.getString("Status"));
        assertEquals("SUCCESS", result.getString("ResultCode"));
        assertEquals(2, unityMessages().size());
    }

    @Test
    public void eachMistakeReachesUnityAsAnError() throws Exception {
        // Before initialize, pay reports to the default receiver.
        WechatPayBridge.pay(order("wxapp", "mch", "Sign=WXPay").toString());
        assertEquals("微信支付桥未初始化", lastMessage(DefaultReceiver).getString("Message"));

        // An empty merchant id, or a missing current activity, makes initialize fail; the activity
        // is put back before the call that succeeds.
        assertFalse(WechatPayBridge.initialize("wxapp", "", "", ""));
        final Activity game = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        assertFalse(WechatPayBridge.initialize("wxapp", "mch", "", ""));
        UnityPlayer.currentActivity = game;
        assertTrue(WechatPayBridge.initialize("wxapp", "mch", "", "Shop"));

        final JSONObject missingSign = order("wxapp", "mch", "Sign=WXPay");
        missingSign.remove("sign");
        // Each row pairs an order string with the expected message, breaking one check each:
        // empty, unparsable, app id, merchant, missing sign, a package value other than
        // Sign=WXPay, and finally a valid order with WeChat not installed.
        final String[][] mistakes = {
                {"", "微信沙箱支付参数为空"},
                {"{", "微信沙箱支付参数解析失败"},
                {order("other", "mch", "Sign=WXPay").toString(), "微信沙箱支付 AppId 不匹配"},
                {order("wxapp", "other", "Sign=WXPay").toString(), "微信沙箱支付商户号不匹配"},
                {missingSign.toString(), "微信沙箱支付参数不完整"},
                {order("wxapp", "mch", "prepay_id=1").toString(), "微信沙箱支付 package 参数不合法"},
                {order("wxapp", "mch", "Sign=WXPay").toString(), "未安装微信客户端"},
        };
        for (String[] mistake : mistakes) {
            WechatPayBridge.pay(mistake[0]);
            final JSONObject error = lastMessage("Shop OnWechatPayResult ");
            assertEquals(mistake[1], error.getString("Message"));
            assertEquals("error", error.getString("Status"));
            assertEquals("FAILED", error.getString("ResultCode"));
        }
        // None of the mistakes reached sendReq, so no activity was started.
        assertNull(shadowOf(_application).getNextStartedActivity());
    }

    @Test
    public void callbackAfterReleaseRebuildsTheApiFromStoredConfig() throws Exception {
        installWechat();
        WechatPayBridge.initialize("wxapp", "mch", "", "Shop");
        WechatPayBridge.pay(order("wxapp", "mch", "Sign=WXPay").toString());
        // Release comes while the answer still waits in the started intent.
        WechatPayBridge.release();

        // The callback still reports to Shop with merchant mch, so it works from stored config
        // rather than the released bridge.
        openCallbackActivity();
        final JSONObject result = lastMessage("Shop OnWechatPayResult ");
        assertEquals("CANCELLED", result.getString("ResultCode"));
        assertEquals("mch", result.getString("MerchantId"));

        // An intent that is not a pay response is reported, and the activity closes.
        final WechatPayEntryActivity entry = Robolectric.buildActivity(WechatPayEntryActivity.class).create().get();
        // Built with no extras, the intent has command type 0, so handleIntent returns false and
        // the bridge reports an error message.
        assertEquals("微信沙箱支付回调为空", lastMessage("Shop OnWechatPayResult ").getString("Message"));
        assertTrue(entry.isFinishing());
    }

    /**
     * Registers the package that isWXAppInstalled looks up.
     */
    private void installWechat() {
        final PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(_application.getPackageManager()).installPackage(wechat);
    }

    /**
     * Opens the activity that WeChat's stand-in started, as Android would.
     */
    private ActivityController<WechatPayEntryActivity> openCallbackActivity() {
        // The started intent must name WechatPayEntryActivity; create alone runs onCreate, which
        // already delivers the answer.
        final Intent started = shadowOf(_application).getNextStartedActivity();
        assertEquals(WechatPayEntryActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WechatPayEntryActivity.class, started).create();
    }

    /**
     * A complete order; packageValue varies to reach the package check, and orderId comes back as
     * extData in the raw result.
     */
    private static JSONObject order(String appId, String partnerId, String packageValue) throws Exception {
        return new JSONObject()
                .put("appId", appId)
                .put("partnerId", partnerId)
                .put("prepayId", "wx-prepay-1")
                .put("nonceStr", "nonce")
                .put("timeStamp", "1700000000")
                .put("sign", "signature")
                .put("packageValue", packageValue)
                .put("orderId", "order-1");
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).toList();
    }

    /**
     * Reads only the newest message without waiting, which suits the synchronous WeChat path.
     */
    private static JSONObject lastMessage(String receiverAndMethod) throws Exception {
        final List<String> messages = unityMessages();
        final String message = messages.get(messages.size() - 1);
        assertTrue(message, message.startsWith(receiverAndMethod));
        return new JSONObject(message.substring(receiverAndMethod.length()));
    }
}
