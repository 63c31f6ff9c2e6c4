/*
 * Subclasses give the command type and check their own fields.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for WeChat OpenSDK's request base: a request names its command and checks itself.
 */
public abstract class BaseReq {
    public abstract int getType();

    public abstract boolean checkArgs();
}
