/*
 * Gates the move from the splash screen to XmQuickSdkMainActivity on a privacy agreement flag
 * stored in SharedPreferences. When the splash stops and the flag is saved, the main activity
 * starts at once. Otherwise the SDK's privacy dialog is shown. Acceptance saves the flag and
 * continues, while refusal finishes the splash activity without starting anything.
 */
package com.xm.quicksdk;

import android.content.Intent;
import android.content.SharedPreferences;

import com.qk.game.SplashActivity;
import com.quicksdk.BaseCallBack;
import com.quicksdk.Sdk;

public final class XmQuickSdkSplashActivity extends SplashActivity {
    private static final String PrivacyPreferencesName = "quick_sdk_privacy";
    private static final String PrivacyAgreementKey = "has_agreed";
    /**
     * Set on the first start so repeated calls launch the main activity only once.
     */
    private boolean _isStartingMainActivity;

    @Override
    public void onSplashStop() {
        if (hasAgreedToPrivacyPolicy()) {
            startMainActivity();
            return;
        }

        showPrivacyDialog();
    }

    private boolean hasAgreedToPrivacyPolicy() {
        SharedPreferences preferences = getSharedPreferences(PrivacyPreferencesName, MODE_PRIVATE);
        return preferences.getBoolean(PrivacyAgreementKey, false);
    }

    private void showPrivacyDialog() {
        Sdk.getInstance().showPrivace(this, new BaseCallBack() {
            @Override
            public void onSuccess(Object... args) {
                savePrivacyAgreement();
                startMainActivity();
            }

            @Override
            public void onFailed(Object... args) {
                finish();
            }
        });
    }

    private void savePrivacyAgreement() {
        getSharedPreferences(PrivacyPreferencesName, MODE_PRIVATE)
                .edit()
                .putBoolean(PrivacyAgreementKey, true)
                .apply();
    }

    private void startMainActivity() {
        if (_isStartingMainActivity) {
            return;
        }

        _isStartingMainActivity = true;
        Intent intent = new Intent(this, XmQuickSdkMainActivity.class);
        startActivity(intent);
        // Finished so going back does not return to the splash screen.
        finish();
    }
}
