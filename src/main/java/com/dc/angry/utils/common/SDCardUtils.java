/*
 * Tells whether external storage is mounted and gives its root path, passing both calls to blankj
 * utilcode's SDCardUtils.
 */
package com.dc.angry.utils.common;

/**
 * The external storage (blankj utilcode underneath).
 */
public class SDCardUtils {

    public static boolean isSDCardEnableByEnvironment() {
        return com.blankj.utilcode.util.SDCardUtils.isSDCardEnableByEnvironment();
    }

    public static String getSDCardPathByEnvironment() {
        return com.blankj.utilcode.util.SDCardUtils.getSDCardPathByEnvironment();
    }
}
