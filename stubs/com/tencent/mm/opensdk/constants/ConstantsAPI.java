/*
 * One constant tags pay requests and responses alike.
 */
package com.tencent.mm.opensdk.constants;

/**
 * Stand-in for WeChat OpenSDK's command types; only the pay command is used.
 */
public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
