/*
 * One shared instance shows a non-cancelable two-button dialog whose choice goes to the callback.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for QuickSDK's entry point, a channel and sign-in SDK that is not served: it shows
 * the privacy dialog as a plain AlertDialog whose buttons answer the callback.
 */
public final class Sdk {
    private static final Sdk Instance = new Sdk();

    private Sdk() {
    }

    public static Sdk getInstance() {
        return Instance;
    }

    /**
     * Agree calls onSuccess and decline calls onFailed; the dialog can't be dismissed otherwise.
     */
    public void showPrivace(Activity activity, BaseCallBack callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Privacy policy")
                .setMessage("Agree to the privacy policy to enter the game.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> callback.onSuccess())
                .setNegativeButton("Decline", (dialog, which) -> callback.onFailed())
                .show();
    }
}
