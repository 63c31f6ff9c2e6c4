/*
 * Walks one session as a device would: launcher, privacy dialog, main activity, then an Alipay and
 * a WeChat payment, and finally release of both bridges. Nothing is asserted; the messages Unity
 * received are printed so the run shows what C# would get. The Alipay part waits up to 5 s for two
 * answers, and the WeChat answer arrives when the started callback activity is opened.
 */
package com.xm.quicksdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evtenix.payment.AlipaySandboxBridge;
import com.evtenix.payment.WechatPayBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, which can't run here: starts the app from its launcher, agrees to the
 * privacy policy, calls both payment bridges as the game's C# scripts would, and prints every
 * message that Unity received. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application _application = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        final PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(_application.getPackageManager()).installPackage(wechat);

        // The launcher intent opens the splash; clicking Agree posts to the main looper, idle runs
        // it, and the splash then starts the main activity.
        final Activity splash = open(_application.getPackageManager().getLaunchIntentForPackage(_application.getPackageName()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        open(shadowOf(splash).getNextStartedActivity());

        AlipaySandboxBridge.initialize("sandbox-app-id", "sandbox-merchant", true, "");
        // No order is held, so order-2 may find order-1 finished or still running, and
        // completeOrder may find nothing left to free.
        AlipaySandboxBridge.pay("app_id=sandbox-app-id&biz_content=order-1", "order-1");
        AlipaySandboxBridge.pay("app_id=sandbox-app-id&biz_content=order-2", "order-2");
        AlipaySandboxBridge.completeOrder("order-1");
        // Both payments answer from the pay thread, each either with a result or as busy.
        final long deadline = System.currentTimeMillis() + 5000L;
        // The loop ends quietly at the deadline without failing.
        while (ShadowLog.getLogsForTag("UnitySendMessage").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }

        WechatPayBridge.initialize("wx-app-id", "wx-merchant", "https://game.example/wechat/", "");
        WechatPayBridge.pay("{\"appId\":\"wx-app-id\",\"partnerId\":\"wx-merchant\",\"prepayId\":\"wx-prepay-1\","
                + "\"nonceStr\":\"nonce\",\"timeStamp\":\"1700000000\",\"sign\":\"signature\","
                + "\"packageValue\":\"Sign=WXPay\",\"orderId\":\"order-3\"}");
        // Opening the started callback activity delivers the cancelled answer to Unity.
        open(shadowOf(_application).getNextStartedActivity());

        AlipaySandboxBridge.release();
        WechatPayBridge.release();
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("Unity received: " + message.msg);
        }
    }

    /**
     * Lets Android open the activity that an intent names.
     */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads whatever class the intent's component names; setup then runs that activity up to
        // resumed.
        final Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
