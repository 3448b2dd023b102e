/*
 * Stateless string helpers: blank checks, a JSON validity test through fastjson, formatting only
 * when arguments are given, full-width to half-width conversion, replacement of some Chinese
 * punctuation, a toString that never throws, and detection of junk device ids.
 */
package com.dc.angry.utils.common;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 字符串是否为空或NULL,所有空白字符都认为空
     */
    public static boolean isEmpty(String str) {
        // trim removes only characters up to U+0020, so a string holding the full-width space
        // U+3000 is not treated as empty.
        return null == str || str.trim().length() == 0;
    }

    /**
     * @notice 判断是否是Json字符串
     */
    public static boolean isValidJson(String src) {
        boolean result = false;
        try {
            // Null or empty text parses to null without throwing, and is no JSON.
            result = JSONObject.parseObject(src) != null;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * 安全格式字符串 只有大于0个参数才尝试格式化
     */
    public static String formatSafely(String formatStr, Object... args) {
        // Without arguments formatStr is returned untouched, so a literal such as "100%" is never
        // parsed as a format.
        return args != null && args.length > 0 ? String.format(formatStr, args) : formatStr;
    }

    /**
     * 全角转换为半角
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000 becomes an ASCII space, and U+FF01–U+FF5E shift down by 65248 to ASCII
            // 33–126, e.g. 'Ａ' (65313) becomes 'A' (65).
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * 过滤一些中文括号等字符
     */
    public static String stringFilter(String input) {
        // These characters carry no regex meaning, so replaceAll acts as a literal replace; a null
        // input throws NullPointerException.
        input = input.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");//替换中文标号
        String regex = "[『』]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        return m.replaceAll("").trim();
    }

    /**
     * 调用对象的toString方法，减少try和catch代码量
     */
    public static String safeToString(Object object) {
        try {
            // Catching Throwable also covers a null object, which yields "".
            return object.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 效验传过来的imei是否为脏数据
     */
    @SuppressWarnings("all")
    public static boolean isDirtyDeviceId(String imei) {
        // A null argument is not caught here and throws at the replace below.
        if ("null".equals(imei)) {
            return true;
        }
        imei = imei.replace("-", "");
        // Nothing left (empty, or only dashes) is dirty too.
        if (imei.isEmpty()) {
            return true;
        }
        // Counts characters equal to the first one; the id is dirty when all match, e.g.
        // "1111-1111" becomes "11111111", count 8 equals length 8, so true, while "1234" gives
        // count 1, so false.
        char[] array = imei.toCharArray();
        char temp = array[0];
        int count = 0;
        for (char c : array) {
            if (temp == c) {
                count++;
            }
        }
        return count == array.length ? true : false;
    }
}
