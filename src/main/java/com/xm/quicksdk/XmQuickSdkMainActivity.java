/*
 * Main game activity that runs the inherited doInit step right after the base onCreate.
 */
package com.xm.quicksdk;

import android.os.Bundle;

import com.qk.game.MainActivity;

public final class XmQuickSdkMainActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doInit();
    }
}
