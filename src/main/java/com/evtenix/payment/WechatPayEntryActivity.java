/*
 * Receives WeChat's payment callback intent and hands it to an IWXAPI from
 * WechatPayBridge.createApiForCallback. The response is forwarded to
 * WechatPayBridge.onPayResponse, and the activity then closes without animation. If no API can be
 * built, the intent is null or the SDK does not handle it, Unity gets an error payload instead.
 */
package com.evtenix.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public final class WechatPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so getIntent returns the newest callback intent when the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        finishSafely();
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPayBridge.onPayResponse(resp);
        finishSafely();
    }

    private void handleIntent(Intent intent) {
        final IWXAPI wxApi = WechatPayBridge.createApiForCallback(this);
        if (wxApi == null || intent == null || !wxApi.handleIntent(intent, this)) {
            WechatPayBridge.onPayResponse(null);
            finishSafely();
        }
    }

    private void finishSafely() {
        finish();
        overridePendingTransition(0, 0);
    }
}
