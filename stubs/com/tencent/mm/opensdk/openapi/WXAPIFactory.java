/*
 * Every WechatApi shares one pending answer code, set by answerNextPayWith and reset to
 * user-cancelled by each sent request.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for WeChat OpenSDK and the WeChat app behind it, a billing service that only WeChat's
 * signed app can answer. A sent PayReq is answered at once, as WeChat would, by starting the
 * request's callback activity with the pay response; the answer is unpaid (user cancelled)
 * unless a test has set the next one.
 */
public final class WXAPIFactory {
    private static final String WechatPackageName = "com.tencent.mm";
    private static final String CommandTypeKey = "wxapi_command_type";
    private static final String ErrCodeKey = "wxapi_err_code";
    private static final String PrepayIdKey = "wxapi_prepay_id";
    private static final String ExtDataKey = "wxapi_ext_data";

    private static volatile int sNextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    /**
     * appId and checkSignature are ignored here, unlike WeChat OpenSDK's factory.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WechatApi(context);
    }

    /**
     * For tests only: the next pay answer carries this code, later ones are unpaid again.
     */
    public static void answerNextPayWith(int errCode) {
        sNextPayErrCode = errCode;
    }

    private static final class WechatApi implements IWXAPI {
        private Context _context;
        private boolean _isRegistered;

        WechatApi(Context context) {
            _context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            _isRegistered = _context != null && appId != null && appId.length() > 0;
            return _isRegistered;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                _context.getPackageManager().getPackageInfo(WechatPackageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException exception) {
                return false;
            }
        }

        /**
         * Refused when detached, unregistered, or not a valid pay request with a callback.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (_context == null || !_isRegistered || !(req instanceof PayReq) || !req.checkArgs()) {
                return false;
            }

            final PayReq payReq = (PayReq) req;
            if (payReq.options == null || payReq.options.callbackClassName == null) {
                return false;
            }

            // The answer goes straight to the callback activity, in extras under these keys, where
            // WeChat OpenSDK hands the request to the WeChat app.
            final Intent intent = new Intent()
                    .setClassName(_context, payReq.options.callbackClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(CommandTypeKey, payReq.getType())
                    .putExtra(ErrCodeKey, sNextPayErrCode)
                    .putExtra(PrepayIdKey, payReq.prepayId)
                    .putExtra(ExtDataKey, payReq.extData);
            sNextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            _context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent.getIntExtra(CommandTypeKey, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }

            final PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(ErrCodeKey, BaseResp.ErrCode.ERR_USER_CANCEL);
            resp.prepayId = intent.getStringExtra(PrepayIdKey);
            resp.extData = intent.getStringExtra(ExtDataKey);
            handler.onResp(resp);
            return true;
        }

        @Override
        public void detach() {
            _context = null;
        }
    }
}
