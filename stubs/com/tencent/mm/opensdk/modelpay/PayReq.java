/*
 * checkArgs here only tests the seven fields for presence, ignoring signType, extData and options.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for WeChat OpenSDK's pay request: the order's fields, and the activity that WeChat
 * opens with the answer.
 */
public class PayReq extends BaseReq {
    public static class Options {
        public String callbackClassName;
    }

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String signType;
    public String extData;
    public Options options;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    /**
     * Every field that WeChat needs to find and verify the order must be present.
     */
    @Override
    public boolean checkArgs() {
        return isPresent(appId) && isPresent(partnerId) && isPresent(prepayId) && isPresent(nonceStr)
                && isPresent(timeStamp) && isPresent(packageValue) && isPresent(sign);
    }

    private static boolean isPresent(String value) {
        return value != null && value.length() > 0;
    }
}
