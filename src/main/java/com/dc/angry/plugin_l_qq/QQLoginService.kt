/*
 * Plugs QQ into the shared third-party login flow by registering under ILoginService with extra
 * "qq" and returning fixed sender and provider strings.
 */
package com.dc.angry.plugin_l_qq

import com.dc.angry.abstraction.impl.login.BaseThirdLoginService
import com.dc.angry.api.service.external.ILoginService
import com.dc.angry.api.service.external.ISocialLoginService
import com.dc.angry.base.apt.ano.ServiceProvider

@ServiceProvider(value = [ILoginService::class], extra = "qq")
class QQLoginService : BaseThirdLoginService() {

    /**
     * Must be assigned before getSocialLoginService is called, or the lateinit read throws.
     */
    lateinit var mQQSocialLoginService: ISocialLoginService

    override fun getSocialLoginService(): ISocialLoginService = mQQSocialLoginService

    override fun getSender(): String = "QQ"

    override fun getServiceProvider(): String = "qq"
}
