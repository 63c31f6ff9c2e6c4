/*
 * Drives AlipaySandboxBridge from the test thread and checks the JSON that reaches Unity, which
 * the bridge posts from a pay thread to the UI thread. PayTask's hooks hold back one order
 * string's answer, so a payment can stay running while the test pays again, frees the slot or
 * releases the bridge. Each test first releases the static bridge and builds the main activity,
 * because pay needs Unity's current activity, and afterwards every held order is let go. Messages
 * are read from the UnitySendMessage log tag and awaited by polling while the main looper is
 * idled.
 */
package com.evtenix.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;
import com.xm.quicksdk.XmQuickSdkMainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Pays through the bridge with the game's main activity current, as Unity's C# does, and reads
 * what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipaySandboxBridgeTest {
    /**
     * Receiver and method used when initialize got an empty receiver name, with the trailing space
     * that comes before the JSON; a name such as Shop replaces the receiver part.
     */
    private static final String DefaultReceiver = "AlipaySandboxResultReceiver OnAlipaySandboxResult ";

    @Before
    public void startGame() {
        // Bridge state is static, so a slot or sandbox choice left by an earlier test is cleared
        // before the activity is built.
        AlipaySandboxBridge.release();
        // setup runs create, start and resume; the main activity makes itself Unity's current
        // activity, which pay reads.
        Robolectric.buildActivity(XmQuickSdkMainActivity.class).setup();
    }

    @After
    public void leaveNoPaymentRunning() {
        // Releasing every order a test may hold wakes any pay thread still blocked in payV2 and
        // empties PayTask's static hold set; releasing an order that was never held only notifies.
        for (String order : new String[] {"order=A", "order=B", "order=C"}) {
            PayTask.releaseAnswer(order);
        }
    }

    @Test
    public void payRunsOffTheCallingThreadAndSendsTheAnswer() throws Exception {
        assertTrue(AlipaySandboxBridge.initialize("app", "merchant", true, ""));
        assertTrue(EnvUtils.isSandBox());
        // Holding order=A keeps the pay thread inside payV2, so an empty message list right after
        // pay shows that pay returned before any answer existed.
        PayTask.holdAnswer("order=A");
        AlipaySandboxBridge.pay("order=A", "A");
        assertEquals(0, unityMessages().size());

        // Once released, payV2 answers 6001, which arrives with status result, isSandbox as the
        // string true and the orderId that pay was given.
        PayTask.releaseAnswer("order=A");
        final JSONObject result = awaitMessage(1, DefaultReceiver);
        assertEquals("result", result.getString("status"));
        assertEquals("6001", result.getString("resultStatus"));
        assertFalse(result.getString("memo").isEmpty());
        assertEquals("", result.getString("result"));
        assertEquals("true", result.getString("isSandbox"));
        assertEquals("A", result.getString("orderId"));

        // The finished payment freed the slot.
        awaitBridgeLog("pay state cleared, orderId=A", 1);
        // order=B is not held, so it answers at once with 6001 rather than the busy error.
        AlipaySandboxBridge.pay("order=B", "B");
        assertEquals("6001", awaitMessage(2, DefaultReceiver).getString("resultStatus"));
    }

    @Test
    public void initializeNeedsAnAppIdAndMistakesComeBackAsErrors() throws Exception {
        // An empty app id makes initialize return false; the second call, with receiver Shop and
        // no sandbox, succeeds and leaves EnvUtils online.
        assertFalse(AlipaySandboxBridge.initialize("", "merchant", true, "Shop"));
        assertTrue(AlipaySandboxBridge.initialize("app", "merchant", false, "Shop"));
        assertFalse(EnvUtils.isSandBox());

        // An empty order string still yields an error carrying the given orderId, sent to the Shop
        // receiver.
        AlipaySandboxBridge.pay("", "A");
        JSONObject error = awaitMessage(1, "Shop OnAlipaySandboxResult ");
        assertEquals("error", error.getString("status"));
        assertEquals("支付宝沙箱订单串为空", error.getString("message"));
        assertEquals("A", error.getString("orderId"));

        // With no current activity, the one-argument pay reports an error whose orderId is empty;
        // the next test's setup builds the activity again.
        UnityPlayer.currentActivity = null;
        AlipaySandboxBridge.pay("order=A");
        error = awaitMessage(2, "Shop OnAlipaySandboxResult ");
        assertEquals("Unity 当前 Activity 不存在", error.getString("message"));
        assertEquals("", error.getString("orderId"));
    }

    @Test
    public void onePaymentAtATimeAndStaleFinishesKeepNewerPayments() throws Exception {
        AlipaySandboxBridge.initialize("app", "merchant", true, "");
        PayTask.holdAnswer("order=A");
        PayTask.holdAnswer("order=B");
        PayTask.holdAnswer("order=C");
        AlipaySandboxBridge.pay("order=A", "A");
        // A is still running, so B is refused with the busy message, which is message 1.
        AlipaySandboxBridge.pay("order=B", "B");
        assertEquals("已有支付宝沙箱支付请求处理中", awaitMessage(1, DefaultReceiver).getString("message"));

        // completeOrder frees the slot only for the id that holds it: B gives false, while A gives
        // true even though A's pay thread is still blocked.
        assertFalse(AlipaySandboxBridge.completeOrder("B"));
        assertTrue(AlipaySandboxBridge.completeOrder("A"));
        // A retry of the same id is not freed when the first run finishes.
        AlipaySandboxBridge.pay("order=B", "A");
        // When the first A run finishes, the slot belongs to the retry, so the bridge logs an
        // ignored clear and C is refused as busy.
        PayTask.releaseAnswer("order=A");
        assertEquals("result", awaitMessage(2, DefaultReceiver).getString("status"));
        awaitBridgeLog("pay state clear ignored", 1);
        AlipaySandboxBridge.pay("order=C", "C");
        assertEquals("已有支付宝沙箱支付请求处理中", awaitMessage(3, DefaultReceiver).getString("message"));

        // release frees the slot and resets the config; the retry finishing later keeps the slot.
        AlipaySandboxBridge.release();
        AlipaySandboxBridge.pay("order=C", "A");
        // Releasing order=B ends the retry started before release; it must not clear the slot now
        // held by the newer run, giving the second ignored clear and the busy answer in message 5.
        PayTask.releaseAnswer("order=B");
        assertEquals("result", awaitMessage(4, DefaultReceiver).getString("status"));
        awaitBridgeLog("pay state clear ignored", 2);
        AlipaySandboxBridge.pay("order=A", "");
        final JSONObject busy = awaitMessage(5, DefaultReceiver);
        assertEquals("已有支付宝沙箱支付请求处理中", busy.getString("message"));
        // isSandbox false shows that release reset the sandbox choice made by initialize.
        assertEquals("false", busy.getString("isSandbox"));

        // Empty order ids match each other.
        assertTrue(AlipaySandboxBridge.completeOrder("A"));
        // completeOrder(A) freed the run on order=C, whose id is A; a new run with an empty id
        // takes the slot and completeOrder(null) frees it, so null counts as empty.
        PayTask.holdAnswer("order=A");
        AlipaySandboxBridge.pay("order=A", "");
        assertTrue(AlipaySandboxBridge.completeOrder(null));
        // Both runs finish after their slots were freed, giving messages 6 and 7 and two more
        // ignored clears, four in all.
        PayTask.releaseAnswer("order=A");
        PayTask.releaseAnswer("order=C");
        awaitMessage(7, DefaultReceiver);
        awaitBridgeLog("pay state clear ignored", 4);
    }

    /**
     * Each entry holds receiver, method and JSON, separated by spaces.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).toList();
    }

    /**
     * Waits for the count-th message, which the pay thread posts to the UI thread, and returns its
     * JSON after checking where it went.
     */
    private static JSONObject awaitMessage(int count, String receiverAndMethod) throws Exception {
        await(() -> unityMessages().size() >= count);
        final List<String> messages = unityMessages();
        // Exactly count messages must exist, so an extra busy or error answer fails the test
        // instead of passing unseen.
        assertEquals(count, messages.size());
        final String message = messages.get(count - 1);
        assertTrue(message, message.startsWith(receiverAndMethod));
        return new JSONObject(message.substring(receiverAndMethod.length()));
    }

    /**
     * The pay thread frees or keeps the slot just after it posts the answer, so a check of the
     * slot waits for the bridge's own word on it.
     */
    private static void awaitBridgeLog(String prefix, long count) throws Exception {
        await(() -> ShadowLog.getLogsForTag("AlipaySandboxBridge").stream()
                .filter(log -> log.msg.startsWith(prefix)).count() >= count);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 5 s; each pass idles the main looper so answers posted by
        // the pay thread are delivered, and the final assert fails the test once the deadline
        // passes.
        final long deadline = System.currentTimeMillis() + 5000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(condition.getAsBoolean());
    }
}
