/*
 * onSplashStop runs at once from onCreate, with no delay.
 */
package com.qk.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for QuickSDK's splash activity: it shows no splash and hands over to onSplashStop
 * once its onCreate is done.
 */
public abstract class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSplashStop();
    }

    public abstract void onSplashStop();
}
