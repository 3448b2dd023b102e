/*
 * Signs a path according to providerBean.authType, returning an empty string for any type the when
 * does not list. For type A, authUrl and the path are joined and split into scheme, host, path and
 * query. The path, an expiry timestamp and authKey are MD5-hashed, and auth_key is appended as a
 * query parameter.
 */
package com.dc.angry.plugin_extra_http.auth.signer

import com.dc.angry.plugin_extra_http.NetService
import com.dc.angry.plugin_extra_http.auth.UrlSigner
import com.dc.angry.utils.common.EncryptUtils
import java.util.regex.Pattern

class AuthKeyUrlSigner(var providerBean: NetService.Config.ProviderBean) : UrlSigner {

    companion object {
        // 从地址中提取协议、域名、路径和参数的正则表达式
        const val AUTH_URL_PATTERN = "^(http://|https://)?([^/?]+)(/[^?]*)?(\\?.*)?\$"
    }

    override fun signUrl(originPath: String): String {
        return when (providerBean.authType) {
            "A" -> signWithExpiry(originPath)
            "B" -> signTypeB(originPath)
            "C" -> signTypeC(originPath)
            else -> ""
        }
    }

    private fun signWithExpiry(originPath: String): String {
        val pattern = Pattern.compile(AUTH_URL_PATTERN)
        val matcher = pattern.matcher(providerBean.authUrl + originPath)
        var protocol = ""
        var domain = ""
        var path: String = ""
        var params: String? = null


        // If nothing matches, the parts stay empty and params stays null, so the result is only
        // ?auth_key=....
        if (matcher.find()) {
            protocol = matcher.group(1)         // 获取协议部分
            domain = matcher.group(2)          // 获取域名部分
            path = matcher.group(3)            // 获取路径部分
            params = matcher.group(4)          // 获取参数部分


        }
        // The expiry is in epoch seconds. For example, now 1700000000 with an authTime of 600
        // gives 1700000600.
        val timestamp = System.currentTimeMillis() / 1000 + providerBean.authTime!!.toInt()
        // Only the path part, not the host or query, goes into the hashed string. The two literal
        // 0 fields are repeated unchanged in sign.
        val str = "${path}-${timestamp}-0-0-${providerBean.authKey}"
        val sign = "${timestamp}-0-0-" + EncryptUtils.encryptMD5ToString(str)
        // params already begins with ?, so the key is joined with &.
        return if (params != null) {
            "${protocol}${domain}${path}${params}&auth_key=$sign"
        } else {
            "${protocol}${domain}${path}?auth_key=$sign"
        }
    }

    private fun signTypeB(originPath: String): String {
        return ""
    }

    private fun signTypeC(originPath: String): String {
        return ""
    }


}
