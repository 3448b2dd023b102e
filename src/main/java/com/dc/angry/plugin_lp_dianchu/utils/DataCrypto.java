/*
 * Encrypts a string into a single Base64 text that carries its own IV, so the receiver needs only
 * the shared key to decrypt it. The output's length depends only on the input's byte length,
 * rounded up to whole 16-byte blocks.
 */
package com.dc.angry.plugin_lp_dianchu.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the user center must not see in clear on the way (an account name, an email):
 * AES-128/CBC/PKCS5 with the key the user center shares, a random IV put before the cipher text,
 * the whole in Base64 (no line breaks).
 */
public class DataCrypto {
    /**
     * AES accepts only a 16-, 24- or 32-byte key; any other length makes init throw, which ends up
     * as IllegalStateException.
     */
    private static final byte[] KEY = "dc-usercenter-v4".getBytes(StandardCharsets.UTF_8);

    public static String encryptData(String data) {
        // null yields an empty string without encrypting; an empty but non-null string is still
        // encrypted.
        if (data == null) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            // A new random IV on each call means equal inputs never give equal outputs.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            // PKCS5 always pads: an 11-byte phone becomes 16 bytes, so the output is 32 bytes and
            // 44 Base64 characters, while a 16-byte input gains a whole block, giving 48 bytes and
            // 64 characters.
            byte[] secret = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + secret.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(secret, 0, out, iv.length, secret.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers get either a string or an
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
