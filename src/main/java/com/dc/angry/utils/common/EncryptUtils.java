package com.dc.angry.utils.common;

/**
 * Digests, by Blankj's EncryptUtils.
 */
public class EncryptUtils {

    /**
     * The MD5 of the text as upper-case hex.
     */
    public static String encryptMD5ToString(String data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(data);
    }
}
