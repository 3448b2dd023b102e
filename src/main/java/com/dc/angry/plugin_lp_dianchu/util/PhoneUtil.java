/*
 * Checks a mobile number by delegating entirely to blankj RegexUtils.isMobileSimple.
 */
package com.dc.angry.plugin_lp_dianchu.util;

import com.blankj.utilcode.util.RegexUtils;

/**
 * Mainland mobile numbers: 11 digits beginning with 1.
 */
public class PhoneUtil {
    public static boolean isPhoneNumber(String phone) {
        return RegexUtils.isMobileSimple(phone);
    }
}
