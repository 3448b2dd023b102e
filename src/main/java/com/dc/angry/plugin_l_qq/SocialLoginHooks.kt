/*
 * Implementers expose the Tencent object behind a QQ login through this one method.
 */
package com.dc.angry.plugin_l_qq

import com.tencent.tauth.Tencent

/**
 * Gives the QQ plugin's other services the Tencent instance of the QQ login.
 */
interface SocialLoginHooks {
    fun getTencent(): Tencent
}
