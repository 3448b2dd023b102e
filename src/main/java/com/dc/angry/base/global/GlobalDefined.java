/*
 * Holds mutable static flags shared across the process. The flag stays 0 until some code sets it.
 */
package com.dc.angry.base.global;

/**
 * Process-wide flags.
 */
public class GlobalDefined {
    public static class code {
        /** 1 once WeChat has called back into the app. */
        public static int INTOWEIXINPAYUIFLAG = 0;
    }
}
