/*
 * Runs WeChat social login for the service registered under "weixin". login pushes the caller's
 * await into mLoginAwaitManager, checks that the WeChat app is installed, makes a per-request
 * state value, registers a listener and sends an auth request. A success callback whose state
 * matches becomes mLoginInfo; then a nickname fetch races a 1500 ms timer, and whichever finishes
 * first reports success once. Failures, cancels and a state mismatch are reported to the same
 * manager as errors. The third-party API is resolved lazily from mThirdService, which must be set
 * before login runs.
 */
package com.dc.angry.plugin_lp_wechat.login

import android.app.Activity
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.INetService
import com.dc.angry.api.service.external.ISocialLoginService
import com.dc.angry.api.service.external.ISocialLoginService.SocialExFactory.SOCIAL_CANCEL
import com.dc.angry.api.service.external.ISocialLoginService.SocialExFactory.SOCIAL_ERROR
import com.dc.angry.api.service.helper.ILoginHelper
import com.dc.angry.api.service.internal.IThirdSdkService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.manager.AbstractAwaitManager
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub
import com.dc.angry.base.proxy.IUserStateListener
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_lp_wechat.core.LoginListener
import com.dc.angry.plugin_lp_wechat.core.WechatThirdApi
import com.dc.angry.utils.common.EncryptUtils
import com.dc.angry.utils.time.SingleThread
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

@ServiceProvider(
    value = [ISocialLoginService::class],
    extra = "weixin"
)
class WechatSocialLoginService : ISocialLoginService {
    private var mThirdApi: WechatThirdApi? = null
    lateinit var mLoginHelper: ILoginHelper
    lateinit var mThirdService: IThirdSdkService
    /**
     * Each login call pushes its await here, and the listener reports the result through
     * withSuccess or withError; LoginAwaitManager defines makeException as a cancel error.
     */
    val mLoginAwaitManager: AbstractAwaitManager<ISocialLoginService.UidAndToken> = LoginAwaitManager()
    /**
     * Holds the most recent accepted login and is what getLoginInfo returns; it is assigned only
     * after the returned state matches the sent one.
     */
    var mLoginInfo: ISocialLoginService.UidAndToken? = null
    override fun isTourist(): Boolean = false
    override fun login(activity: Activity): ITask<ISocialLoginService.UidAndToken> {
        return Tasker.empty<Any>()
            .hookMap<ISocialLoginService.UidAndToken> { _, await ->
                mLoginAwaitManager.push(await)
                // The check runs after push, so this error goes to the current login's await; the
                // early return means no listener is registered and no request is sent.
                if (!getThirdApi().wxApi.isWXAppInstalled) {
                    mLoginAwaitManager.withError(
                        SOCIAL_ERROR.create(
                            code_sub.login_client_not_installed
                        )
                    )
                    return@hookMap
                }
                // The MD5 of "wechat", the app id and the current milliseconds, so two requests
                // made in different milliseconds get different values; it goes into SendAuth.Req
                // and is compared in onSuccess.
                val state =
                    EncryptUtils.encryptMD5ToString("wechat${getThirdApi().appId}${System.currentTimeMillis()}")
                // The chosen string is stored as the first field of UidAndToken.
                val loginType = if (mLoginHelper.isSocialLoginMode) "132" else "535"
                getThirdApi().registerLoginListener(object : LoginListener {
                    override fun onSuccess(result: JSONObject) {
                        val uid = result.optString("openid")
                        val accessToken = result.optString("access_token")
                        val returnedState = result.optString("state")
                        // On a mismatch mLoginInfo keeps its previous value and no nickname fetch
                        // starts.
                        if (returnedState != state) {
                            mLoginAwaitManager.withError(
                                SOCIAL_ERROR.create(null, -1, "state mismatch")
                            )
                            return
                        }
                        mLoginInfo =
                            ISocialLoginService.UidAndToken(loginType, uid, accessToken)
                        val answered = AtomicBoolean(false)
                        //尽力在1500ms内拿nickname
                        getWechatUserNickname(accessToken, uid) {
                            // Whichever of the nickname callback and the 1500 ms timeout runs
                            // first sets answered and completes the login. The later one returns, so
                            // withSuccess is called once.
                            if (!answered.compareAndSet(false, true)) return@getWechatUserNickname
                            // The nickname is written into userEmail; it is the empty string when
                            // the fetch or its parsing failed.
                            mLoginInfo?.userInfo?.userEmail = it
                            mLoginAwaitManager.withSuccess(mLoginInfo)
                        }
                        SingleThread.asyncWait(1500L) {
                            if (!answered.compareAndSet(false, true)) return@asyncWait
                            mLoginAwaitManager.withSuccess(mLoginInfo)
                        }
                    }

                    override fun onFailure(e: Throwable?, code: Int, msg: String?) {
                        // Code -4 is reported as a cancel carrying that code; any other code
                        // becomes an error carrying e, code and msg.
                        if (code == -4) {
                            mLoginAwaitManager.withError(SOCIAL_CANCEL.create(code))
                        } else {
                            mLoginAwaitManager.withError(SOCIAL_ERROR.create(e, code, msg))
                        }
                    }

                    override fun onCancel(code: Int) {
                        mLoginAwaitManager.withError(SOCIAL_CANCEL.create(code))
                    }
                })
                getThirdApi().wxApi.sendReq(SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    this.state = state
                })
            }.toTask()
    }

    /**
     * Builds the userinfo URL from the access token and openid. If no INetService is found,
     * success("") runs at once, so the nickname callback wins the race and login completes without
     * waiting for the timer.
     */
    private fun getWechatUserNickname(accessToken: String, openId: String, success: (String) -> Unit) {
        // https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
        val url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId)
        val netService = ServiceFinderProxy
            .findService(INetService::class.java)
        if (netService == null) {
            success("")
            return
        }
        val requestInfo = INetService.HttpRequestInfo()
        requestInfo.url = url
        netService.httpGet(requestInfo).await(NicknameAwait(success))
    }

    /**
     * Every path calls the callback once: the parsed nickname on success, or "" when parsing
     * throws or the request errors.
     */
    private class NicknameAwait(val callback: (String) -> Unit) : Tasker.StubAwait<INetService.HttpReturnInfo>() {
        override fun onSuccess(t: INetService.HttpReturnInfo) {
            parseNickname(t)
        }

        fun parseNickname(t: INetService.HttpReturnInfo) {
            try {
                // A body that is not JSON throws and falls through to the empty string; a JSON
                // body without "nickname" gives "" through optString.
                val json = JSONObject(t.body)
                callback(json.optString("nickname", ""))
            } catch (e: Throwable) {
                e.printStackTrace()
                callback("")
            }
        }

        override fun onError(e: Throwable?) {
            e?.printStackTrace()
            callback("")
        }

    }


    override fun getLoginInfo(): ISocialLoginService.UidAndToken? {
        return mLoginInfo
    }

    /**
     * Resolved on first use and cached; this needs mThirdService to be assigned, since reading an
     * unset lateinit throws, and the cast throws if the reverted service is not a WechatThirdApi.
     */
    private fun getThirdApi(): WechatThirdApi {
        if(mThirdApi ==null){
            mThirdApi = ServiceFinderProxy.revertService(mThirdService) as WechatThirdApi
        }
        return mThirdApi!!
    }

    override fun logout(activity: Activity) {
    }

    override fun registerUserStateListener(listener: IUserStateListener): Action0 {
        // unregister
        return Action0 {
        }
    }

    /**
     * Only overrides makeException, returning a cancel error with the login_await_not_exhaust
     * sub-code.
     */
    class LoginAwaitManager : AbstractAwaitManager<ISocialLoginService.UidAndToken>() {
        override fun makeException(): Throwable {
            return SOCIAL_CANCEL.create(code_sub.login_await_not_exhaust)
        }
    }



}
