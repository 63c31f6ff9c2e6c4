/*
 * Starts online; volatile, so a pay thread reads setEnv's latest choice.
 */
package com.alipay.sdk.app;

/**
 * Stand-in for Alipay's environment switch; it keeps the process-wide choice of gateway.
 */
public final class EnvUtils {
    public enum EnvEnum {
        SANDBOX,
        ONLINE
    }

    private static volatile EnvEnum sEnv = EnvEnum.ONLINE;

    private EnvUtils() {
    }

    public static void setEnv(EnvEnum env) {
        sEnv = env;
    }

    public static boolean isSandBox() {
        return sEnv == EnvEnum.SANDBOX;
    }
}
