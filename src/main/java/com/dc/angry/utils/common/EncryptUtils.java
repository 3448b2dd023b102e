/*
 * Gives MD5 digests as hex text and HMAC-SHA1 MACs as raw bytes, passing every call to blankj
 * utilcode's EncryptUtils.
 */
package com.dc.angry.utils.common;

/**
 * Digests and MACs, by Blankj's EncryptUtils.
 */
public class EncryptUtils {

    /**
     * The MD5 of the text as upper-case hex.
     */
    public static String encryptMD5ToString(String data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(data);
    }

    /**
     * The MD5 of the data as upper-case hex.
     */
    public static String encryptMD5ToString(byte[] data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(data);
    }

    /**
     * The raw 20-byte HMAC-SHA1 of data under key, not hex.
     */
    public static byte[] encryptHmacSHA1(byte[] data, byte[] key) {
        return com.blankj.utilcode.util.EncryptUtils.encryptHmacSHA1(data, key);
    }
}
