// Stand-in for the Alipay SDK (com.alipay.sdk.app): which Alipay environment pays (online or sandbox).
package com.alipay.sdk.app;

public final class EnvUtils {

    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static volatile EnvEnum sEnv = EnvEnum.ONLINE;

    private EnvUtils() {
    }

    public static void setEnv(EnvEnum env) {
        sEnv = env == null ? EnvEnum.ONLINE : env;
    }

    /** For tests: whether setEnv switched to the sandbox. */
    public static boolean isSandBox() {
        return sEnv == EnvEnum.SANDBOX;
    }
}
