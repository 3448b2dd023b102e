/*
 * Only type A signs a path. The expiry is epoch seconds plus authTime, authKey + path + expiry is
 * MD5-hashed, and the URL becomes authUrl + path + ?value.&t=expiry. Any other type gives an empty
 * string.
 */
package com.dc.angry.plugin_extra_http.auth.signer

import com.dc.angry.plugin_extra_http.NetService
import com.dc.angry.plugin_extra_http.auth.UrlSigner
import com.dc.angry.utils.common.EncryptUtils

class Md5UrlSigner(var providerBean: NetService.Config.ProviderBean) : UrlSigner {

    override fun signUrl(originPath: String): String {
        return when (providerBean.authType) {
            "A" -> signWithMd5(originPath)
            else -> ""
        }
    }

    private fun signWithMd5(originPath: String): String {
        val time = System.currentTimeMillis() / 1000 + providerBean.authTime!!
        val hashValue = EncryptUtils.encryptMD5ToString(providerBean.authKey + originPath + time)
        // Keeps 16 hex characters, indexes 8 to 23, of the 32-character digest.
        var authValue = hashValue.substring(8, 24)
        return "${providerBean.authUrl}${originPath}?${authValue}.&t=${time}"
    }
}
