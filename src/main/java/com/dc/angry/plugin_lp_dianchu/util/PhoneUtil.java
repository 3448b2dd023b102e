package com.dc.angry.plugin_lp_dianchu.util;

/**
 * Mainland mobile numbers: 11 digits beginning with 1.
 */
public class PhoneUtil {
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
