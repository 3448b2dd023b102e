/*
 * Runs QQ sign-in through the Tencent SDK and returns the result as an ITask of UidAndToken.
 * onServiceLoad stores the app id, and onServiceStart ties the SDK's permission flag and instance
 * creation to lifecycle events. login pushes an await into mLoginAwaitManager and then either
 * reuses a valid session or opens the SDK login. mLoginCallback settles that await, first waiting
 * up to 1500 ms for a nickname fetch. mLoginInfo and mTencent are shared by login, the callbacks,
 * getLoginInfo, logout and getTencent.
 */
package com.dc.angry.plugin_l_qq

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.interfaces.ISocialLifecycle
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.ISocialLoginService
import com.dc.angry.api.service.external.ISocialLoginService.SocialExFactory.SOCIAL_CANCEL
import com.dc.angry.api.service.external.ISocialLoginService.SocialExFactory.SOCIAL_ERROR
import com.dc.angry.api.service.helper.ILoginHelper
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDeviceInnerService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub
import com.dc.angry.base.arch.manager.AbstractAwaitManager
import com.dc.angry.base.proxy.IUserStateListener
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.time.SingleThread
import com.tencent.connect.UserInfo
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@ServiceProvider(ISocialLoginService::class, extra = "qq")
class QQSocialLoginService : ISocialLifecycle,
        IServiceLifecycle<QQSocialLoginService.Config>,
        ISocialLoginService,
        SocialLoginHooks {

    /**
     * Only onServiceLoad sets this, and createTencentIfNotExist reads mAppId from it, so loading
     * must come before creation or lateinit access throws.
     */
    private lateinit var config: Config

    override fun onServiceUnload() {
    }

    /**
     * Every UidAndToken built here gets this type, on both the new-login path and the
     * reused-session path.
     */
    private fun getLoginType(): String = if (mLoginHelper.isSocialLoginMode()) "152" else "534"

    /**
     * These three are lateinit and are read by start, login and the callbacks, so reading one
     * before it is assigned throws.
     */
    lateinit var mAndroidService: IAndroidService
    lateinit var mLoginHelper: ILoginHelper
    lateinit var mDeviceInnerService: IDeviceInnerService

    /**
     * Stays null until createTencentIfNotExist runs. logout and the login callback guard with safe
     * calls, but getTencent and the nickname path use !!.
     */
    private var mTencent: Tencent? = null

    /**
     * Holds the await pushed by each login call, which the callbacks then complete with
     * withSuccess or withError.
     */
    private val mLoginAwaitManager: AbstractAwaitManager<ISocialLoginService.UidAndToken> = LoginAwaitManager()
    /**
     * Set only on success paths. logout does not clear it.
     */
    private var mLoginInfo: ISocialLoginService.UidAndToken? = null

    override fun onServiceLoad(t: Config) {
        this.config = t
    }

    /**
     * Creates the instance at most once, but repeats the permission check on each call, so an
     * agreement made before the subscription fired is still applied.
     */
    private fun createTencentIfNotExist() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(config.mAppId, mAndroidService.getApplication())
        }

        if (mDeviceInnerService.isAgreeProtocol()) {
            Tencent.setIsPermissionGranted(true)
        }
    }

    /**
     * Both subscriptions are made here, so the agreement and create events only take effect once
     * the service has started.
     */
    override fun onServiceStart() {
        // grant the tencent sdk permission once the protocol is agreed
        mAndroidService.getLifeCycle()
                .getOnAgreeProtocol()
                .subscribe {
                    Tencent.setIsPermissionGranted(true)
                }

        // register createTencent when onCreate
        mAndroidService.getLifeCycle()
                .getOnCreate()
                .subscribe {
                    createTencentIfNotExist()
                }
    }

    private val mLoginCallback = object : IUiListener {
        override fun onComplete(response: Any?) {
            // The !is check also rejects null, so only a JSONObject reaches the else branch.
            if (response == null || response !is JSONObject) {
                mLoginAwaitManager.withError(
                        SOCIAL_ERROR.create(null, code_sub.login_result_error, "返回的结果为空或者数据不是合法的json格式！"))
            } else {
                // optString gives an empty string for a missing key, so absent fields yield empty
                // values instead of an exception.
                val openId = response.optString("openid")
                val accessToken = response.optString("access_token")
                val expiresIn = response.optString("expires_in")
                mLoginInfo = ISocialLoginService.UidAndToken(getLoginType(), openId, accessToken)
                // Storing the token and openid on the SDK lets the next login take the
                // isSessionValid branch.
                mTencent?.let {
                    it.setAccessToken(accessToken, expiresIn)
                    it.openId = openId
                }

                // Each response gets its own flag, and compareAndSet lets only the first of the
                // nickname and timer paths call withSuccess.
                val answered = AtomicBoolean(false)

                fun finishOnce() {
                    if (!answered.compareAndSet(false, true)) {
                        return
                    }
                    mLoginAwaitManager.withSuccess(mLoginInfo)
                }

                // fetch the nickname; its callback completes the login
                getQQUserNickname(mTencent!!.qqToken) { nickname ->
                    mTencent!!.qqToken.setNickName(nickname)
                    finishOnce()
                }
                // complete the login without the nickname if it has not arrived after 1500 ms
                SingleThread.asyncWait(1500L) {
                    finishOnce()
                }
            }
        }

        override fun onError(error: UiError?) {
            // Both fields are read with safe calls, so a null UiError still produces an error.
            mLoginAwaitManager.withError(
                    SOCIAL_ERROR.create(null, error?.errorCode, error?.errorMessage))
        }

        override fun onCancel() {
            mLoginAwaitManager.withError(SOCIAL_CANCEL.create())
        }

        // A warning fails the pending login before it is logged.
        override fun onWarning(code: Int) {
            mLoginAwaitManager.withError(SOCIAL_ERROR.create(code))
            AKLogger.info("qq login onWarning with code: $code")
        }

    }

    /**
     * The nickname request uses the current activity from mAndroidService, not the one passed to
     * login.
     */
    private fun getQQUserNickname(qqToken: QQToken, callback: (String) -> Unit) {
        UserInfo(mAndroidService.getActivity(), qqToken)
                .getUserInfo(UserInfoListener(callback))
    }

    override fun login(activity: Activity): ITask<ISocialLoginService.UidAndToken> {
        return Tasker.empty<Any>().hookMap<ISocialLoginService.UidAndToken> { _, await ->
            mLoginAwaitManager.push(await)

            createTencentIfNotExist()

            val tencent = mTencent
            // Fails the task if SDK creation left the instance null.
            if (null == tencent) {
                mLoginAwaitManager.withError(SOCIAL_ERROR.create(code_sub.login_third_init_failed))
                return@hookMap
            }
            /* 直接判断是否安装了qq */
            if (!tencent.isQQInstalled(activity)) {
                mLoginAwaitManager.withError(SOCIAL_ERROR.create(code_sub.login_client_not_installed))
                return@hookMap
            }

            // A valid session returns its stored openid and token straight away, with no SDK
            // screen and no nickname fetch.
            if (!tencent.isSessionValid) {
                tencent.login(activity, "get_simple_userinfo", mLoginCallback)
            } else {
                val loginType = getLoginType()
                val openId = tencent.openId
                val accessToken = tencent.accessToken
                val loginInfo = ISocialLoginService.UidAndToken(loginType, openId, accessToken)
                mLoginInfo = loginInfo
                mLoginAwaitManager.withSuccess(loginInfo)
            }
        }.toTask()
    }

    /**
     * Returns null until a login has succeeded in this service.
     */
    override fun getLoginInfo(): ISocialLoginService.UidAndToken? {
        return mLoginInfo
    }

    /**
     * Does nothing if the SDK was never created or the session is no longer valid.
     */
    override fun logout(activity: Activity) {
        mTencent?.let {
            if (it.isSessionValid) {
                it.logout(activity)
            }
        }

    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, respondCode: Int, data: Intent?) {
        // Only request code 11101 is forwarded to the SDK, with a null listener. All other codes
        // are ignored.
        when (requestCode) {
            11101 -> {
                Tencent.onActivityResultData(requestCode, respondCode, data, null)
            }
        }
    }

    /**
     * Throws if called before createTencentIfNotExist has made the instance.
     */
    override fun getTencent(): Tencent {
        return mTencent!!
    }

    /**
     * Always reports a non-tourist user.
     */
    override fun isTourist(): Boolean {
        return false
    }

    /**
     * The listener is not stored, and the returned action does nothing.
     */
    override fun registerUserStateListener(listener: IUserStateListener?): Action0 {
        return Action0 { }
    }

    private class LoginAwaitManager : AbstractAwaitManager<ISocialLoginService.UidAndToken>()

    // hands the nickname from the user info response to the callback
    private class UserInfoListener(private val callback: (String) -> Unit) : IUiListener {
        /**
         * A non-JSON response or a missing key gives an empty nickname.
         */
        override fun onComplete(response: Any?) {
            callback((response as? JSONObject)?.optString("nickname") ?: "")
        }

        /**
         * Error, cancel and warning leave the callback uncalled, so only the 1500 ms timer
         * finishes the login.
         */
        override fun onError(error: UiError?) {
        }

        override fun onCancel() {
        }

        override fun onWarning(code: Int) {
        }
    }

    /**
     * fastjson builds this from the "app_id" key through the annotated constructor.
     */
    class Config @JSONCreator constructor(@JSONField(name = "app_id") val mAppId: String)
}
