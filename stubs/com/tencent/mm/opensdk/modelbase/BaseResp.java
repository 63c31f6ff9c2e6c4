/*
 * Only two codes exist here; WeChat OpenSDK's ErrCode also has others.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for WeChat OpenSDK's response base, with the fields and codes that callers read.
 */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();
}
