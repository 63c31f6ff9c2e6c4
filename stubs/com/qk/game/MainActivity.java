/*
 * doInit runs only when a subclass calls it; onCreate does not.
 */
package com.qk.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for QuickSDK's game activity, which extends Unity's player activity: it becomes
 * Unity's current activity, and doInit only logs, as no QuickSDK channel exists here.
 */
public class MainActivity extends Activity {
    private static final String LogTag = "QuickSdkMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    protected void doInit() {
        Log.i(LogTag, "QuickSDK initialised for " + getClass().getName());
    }
}
