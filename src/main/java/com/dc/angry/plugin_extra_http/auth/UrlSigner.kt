/*
 * Turns a request path into a full URL carrying an access signature.
 */
package com.dc.angry.plugin_extra_http.auth

interface UrlSigner {
    fun signUrl(originPath: String): String
}
