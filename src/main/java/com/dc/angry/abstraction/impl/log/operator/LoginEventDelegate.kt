/*
 * Records the steps of one login attempt in a shared LoginInfo, whose loginProcess map gathers one
 * entry per step, keyed by the same id as the event. Every log call first adds its entry and then
 * sends the whole snapshot to AKLogger under "android_login", so each event carries every step
 * recorded so far. logLoginStart should come first, because it replaces LoginInfo and creates a
 * new trace id. logLoginSuccess and logLoginError empty the map after sending, and an
 * account-switch logLoginHelpStart empties it before adding its entry.
 */
package com.dc.angry.abstraction.impl.log.operator

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IDeviceService
import kotlin.jvm.JvmStatic

/**
 * Description: 静态类, 用于记录登录业务
 */
internal object LoginEventDelegate {

    /**
     * loginProcess is declared in the body rather than the constructor, so it is left out of the
     * data-class equals, hashCode and toString, but it is still serialized through its getter.
     */
    private data class LoginInfo(val loginType: String, val traceId: String, val isThirdLogin: Boolean) {
        val loginProcess: MutableMap<String, Any> = HashMap()
    }


    private data class MessageInfo(val messageInfo: String, val time: Long)

    private data class ErrInfo(
        val errMessage: String,
        val time: Long
    )

    /**
     * Placeholder used until logLoginStart runs; any step logged before that is sent with an empty
     * type and trace id.
     */
    private var loginInfo: LoginInfo =
        LoginInfo("", "", false)

    private var mDeviceService: IDeviceService? = null

    /**
     * Looks up the service on first use and caches it; a null lookup is not cached, so the lookup
     * is retried on the next call.
     */
    fun getDeviceService(): IDeviceService? {
        return mDeviceService
            ?: ServiceFinderProxy.findService(IDeviceService::class.java)
                .also { mDeviceService = it }
    }
    /**
     * 登录流程开始,清除登录上次错误日志
     */
    @JvmStatic
    fun logLoginStart(loginType: String, isThirdLogin: Boolean) {
        // The trace id is the device id and the current millis joined by "-", for example
        // "abc-5000"; if no device service is found, the template writes "null-5000".
        loginInfo = LoginInfo(loginType,
            "${getDeviceService()?.dcDeviceId}-${System.currentTimeMillis()}", isThirdLogin)
        loginInfo.loginProcess["login_start"] = getMessageInfo("登陆开始!")
        loggerEvent(loginInfo, "login_start")
    }

    /**
     * 第三方登录开始
     */
    @JvmStatic
    fun logLoginThirdStart() {
        loginInfo.loginProcess["login_third_start"] = getMessageInfo("第三方登陆开始!")
        loggerEvent(loginInfo, "login_third_start")
    }

    /**
     * 第三方平台登陆错误
     */
    @JvmStatic
    fun logLoginThirdError(errMessage: String) {
        loginInfo.loginProcess["login_third_error"] = ErrInfo(errMessage, System.currentTimeMillis())
        loggerEvent(loginInfo, "login_third_error")
    }

    /**
     * 第三方平台登陆成功
     */
    @JvmStatic
    fun logLoginThirdSuccess() {
        loginInfo.loginProcess["login_third_success"] = getMessageInfo("第三方登陆成功!")
        loggerEvent(loginInfo, "login_third_success")
    }

    /**
     * 用户中心开始验证
     */
    @JvmStatic
    fun logLoginHelpStart(isSwitch: Boolean) {
        // A normal check keeps the earlier steps, while an account switch drops them so the trace
        // shows only the new account's flow.
        if (!isSwitch) {
            loginInfo.loginProcess["login_helper_start"] = mapOf(
                "isSwitch" to isSwitch,
                "msg" to "用户中心验证开始"
            )
        } else {
            loginInfo.loginProcess.clear()
            loginInfo.loginProcess["login_helper_start"] = mapOf(
                "isSwitch" to isSwitch,
                "msg" to "切换账号,用户中心验证开始"
            )
        }

        loggerEvent(loginInfo, "login_helper_start")
    }

    @JvmStatic
    fun logLoginHelpSuccess(isSwitch: Boolean) {
        if (!isSwitch) {
            loginInfo.loginProcess["login_helper_success"] = mapOf(
                "isSwitch" to isSwitch,
                "msg" to "用户中心验证成功!"
            )
        } else {
            loginInfo.loginProcess["login_helper_success"] = mapOf(
                "isSwitch" to isSwitch,
                "msg" to "切换账号,用户中心验证成功!"
            )
        }
        loggerEvent(loginInfo, "login_helper_success")
    }

    /**
     * 实名认证开始
     */
    @JvmStatic
    fun logLoginAntiStart() {
        loginInfo.loginProcess["login_anti_start"] = getMessageInfo("实名认证开始!")
        loggerEvent(loginInfo, "login_anti_start")
    }

    /**
     * 实名认证成功
     */
    @JvmStatic
    fun logLoginAntiSuccess() {
        loginInfo.loginProcess["login_anti_success"] = getMessageInfo("实名认证成功!")
        loggerEvent(loginInfo, "login_anti_success")
    }

    /**
     * 实名认证失败
     */
    @JvmStatic
    fun logLoginAntiErr(throwable: Throwable) {
        // Unlike the other steps, this one stores a plain string, which is empty when the
        // throwable has no message.
        loginInfo.loginProcess["login_anti_err"] = (throwable.message ?: "")
        loggerEvent(loginInfo, "login_anti_err")
    }

    /**
     * 当次登录错误
     */
    @JvmStatic
    fun logLoginError(errMessage: String) {
        loginInfo.loginProcess["login_err"] = ErrInfo(errMessage, System.currentTimeMillis())
        loggerEvent(loginInfo, "login_err")
        // Emptied after sending so the next attempt starts fresh, but the type and trace id stay
        // until the next logLoginStart.
        loginInfo.loginProcess.clear()
    }

    /**
     * 当次登录成功
     */
    @JvmStatic
    fun logLoginSuccess() {
        loginInfo.loginProcess["login_success"] = getMessageInfo("登陆成功!")
        loggerEvent(loginInfo, "login_success")
        loginInfo.loginProcess.clear()
    }

    /**
     * 用户登录,切换账号
     */
    @JvmStatic
    fun logUserStateLoginListener(messageInfo: String) {
        // The map keeps this entry until a success, an error or an account switch empties it.
        loginInfo.loginProcess["login_userState_login"] = getMessageInfo("用户切换账号 $messageInfo!")
        loggerEvent(loginInfo, "login_userState_login")
    }

    /**
     * 用户登出
     */
    @JvmStatic
    fun logUserStateLogoutListener() {
        loginInfo.loginProcess["login_userState_logout"] = getMessageInfo("用户登出!")
        loggerEvent(loginInfo, "login_userState_logout")
    }

    private fun getMessageInfo(info: String): MessageInfo {
        return MessageInfo(info, System.currentTimeMillis())
    }

    private fun loggerEvent(info: LoginInfo, eventActionId: String) {
        // The data is round-tripped through a JSON string into a JSONObject for AKLogger, and this
        // runs on the caller's thread, not on a background thread as in the launch delegate.
        AKLogger.event("android_login", eventActionId, JSONObject.parseObject(JSON.toJSONString(info)))
    }
}
