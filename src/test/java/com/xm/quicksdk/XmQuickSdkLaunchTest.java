/*
 * Checks start-up as Android runs it: the launcher intent opens the splash, which asks for privacy
 * agreement unless it was already stored, and agreeing records it and starts the main activity
 * once. The flag is has_agreed in the quick_sdk_privacy preferences, and declining stores nothing
 * and starts nothing. A separate test checks that the main activity registers with Unity and logs
 * QuickSDK's init exactly once.
 */
package com.xm.quicksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app as Android does, from the manifest's launcher, and answers QuickSDK's privacy
 * dialog through its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class XmQuickSdkLaunchTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void agreeStoresTheAgreementAndStartsTheGameOnce() {
        final XmQuickSdkSplashActivity splash = launch();
        clickPrivacyButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(privacyPreferences().getBoolean("has_agreed", false));
        assertStartedMainActivity(splash);
        // getNextStartedActivity consumes each intent, so null after the first shows only one
        // start.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declineClosesTheSplashWithoutEnteringTheGame() {
        final XmQuickSdkSplashActivity splash = launch();
        clickPrivacyButton(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(privacyPreferences().getBoolean("has_agreed", false));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedAgreementSkipsTheDialog() {
        // commit writes at once, so launch already sees the stored agreement.
        privacyPreferences().edit().putBoolean("has_agreed", true).commit();
        final XmQuickSdkSplashActivity splash = launch();

        // Robolectric clears the latest dialog between tests, so null here shows the dialog was
        // skipped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStartedMainActivity(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityBecomesUnitysActivityAndInitialisesQuickSdk() {
        final XmQuickSdkMainActivity main = Robolectric.buildActivity(XmQuickSdkMainActivity.class).setup().get();

        assertSame(main, UnityPlayer.currentActivity);
        // One entry under this tag means doInit ran once.
        assertEquals(1, ShadowLog.getLogsForTag("QuickSdkMainActivity").size());
    }

    private XmQuickSdkSplashActivity launch() {
        // The manifest's launcher must resolve to the splash; create alone runs onCreate, which
        // decides whether the dialog is shown.
        final Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
        assertEquals(XmQuickSdkSplashActivity.class.getName(), launchIntent.getComponent().getClassName());
        return Robolectric.buildActivity(XmQuickSdkSplashActivity.class, launchIntent).create().get();
    }

    private static void clickPrivacyButton(int which) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // AlertDialog delivers a button click through a Handler message, so the main looper is
        // idled to run the callback before anything is checked.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStartedMainActivity(XmQuickSdkSplashActivity splash) {
        final Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(XmQuickSdkMainActivity.class.getName(), started.getComponent().getClassName());
    }

    private SharedPreferences privacyPreferences() {
        return _context.getSharedPreferences("quick_sdk_privacy", Context.MODE_PRIVATE);
    }
}
