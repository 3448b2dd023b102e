/*
 * Shows the privacy policy and user agreement through AgreementSdk, records the user's consent in
 * preferences, and keeps a local database copy of each document in step with the gateway.
 * showHomePage reads the stored consent flag and starts two background version checks through
 * updateAgreementFlag. If consent is missing, it opens the home dialog, whose listener saves the
 * choice, dispatches onAgreeProtocol and reports to the monitor service. Each document request
 * goes requestProtocol, then getProtocolFromServer (gateway call and database insert), then
 * showProtocolToType, which reads the stored row back by language plus doc type. onServiceLoad
 * must supply config before onServiceStart's callback runs, since that callback force-unwraps it.
 */
package com.dc.angry.plugin_dc_protocol

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IBigDataMonitorService
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.IProtocolService
import com.dc.angry.api.service.external.IProtocolService.ProtocolShowResult
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDeviceInnerService
import com.dc.angry.api.service.internal.IPackageInnerService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_dc_protocol.bean.ProtocolBean
import com.dc.angry.plugin_dc_protocol.bean.UserAgreementBean
import com.dc.angry.plugin_dc_protocol.db.AppDatabase
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.common.Utils
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.sp.PreferManager
import com.dc.plugin_protocol.AgreementSdk
import com.dc.plugin_protocol.action.IPrivacyListener
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Locale

@ServiceProvider(IProtocolService::class)
class ProtocolService : IServiceLifecycle<ProtocolService.Config>, IProtocolService {
    /**
     * Set only by onServiceLoad. getGameId and getPublisher return an empty string while it is
     * null, but the onApplicationCreate callback in onServiceStart unwraps it with !!.
     */
    private var config: Config? = null
    /**
     * Privacy policy text from the last fetch in this process. showHomePage clears it;
     * addProtocolToDatabase and showProtocolToType fill it. The home dialog's link handler reuses
     * it to skip a new request when it is non-empty.
     */
    private var privacyPolicyContent = ""
    /**
     * User agreement text from the last fetch. Unlike the privacy text, only addProtocolToDatabase
     * fills it.
     */
    private var userAgreementContent = ""

    /**
     * These properties are lateinit, so they must be assigned before any method here uses them;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mAndroidService: IAndroidService

    lateinit var mGatewayService: IGatewayService

    /**
     * Supplies engineLanguage for SDK init, the consent language and the language getter.
     * mPackageInnerService supplies it for setLanguage and the update comparison.
     */
    lateinit var mInnerService: IPackageInnerService

    lateinit var mPackageInnerService: IPackageInnerService

    lateinit var mDeviceInnerService: IDeviceInnerService

    lateinit var mBigDataMonitorService: IBigDataMonitorService

    /**
     * 配置类
     */
    class Config @JSONCreator constructor(@JSONField(name = "publisher") val publisher: String,
                                          @JSONField(name = "game") val game: String,
                                          @JSONField(name = "is_hide_reject_btn") val isHideRejectBtn: Boolean)

    override fun onServiceLoad(config: Config) {
        this.config = config
    }

    /**
     * 得到首页
     */
    override fun showHomePage(): ITask<ProtocolShowResult> {
        AgreementSdk.getInstance().setLanguage(mPackageInnerService.engineLanguage)
        privacyPolicyContent = ""
        userAgreementContent = ""
        val isAgree: Boolean = PreferManager.get(IS_AGREE_TO_THE_AGREEMENT, false) //首次默认为 false
        //已经同意过 这里直接返回结果
        if (isAgree) {
            val result = ProtocolShowResult()
            result.isAccept = true
            result.versionFlag = 2
            // Runs even when the user already agreed, so cached documents and update flags are
            // refreshed on every call. The services waiting for the agreement start on this launch too.
            updateAgreementFlag()
            mAndroidService.lifeCycleDispatcher.onAgreeProtocol.dispatch(false)
            return Tasker.success(result)
        }
        // agree() is the only code here that writes this count, and it writes 1. A count above
        // zero therefore means consent was given earlier, while reaching this line means the
        // consent flag now reads false. That case opens the dialog in update mode with versionFlag
        // 1; a first-time user gets versionFlag 2.
        val agreeCount: Int = PreferManager.get(AGREE_TO_THE_AGREEMENT_COUNT, 0)
        val isAgreementUpdate: Boolean
        val result = ProtocolShowResult()
        result.versionFlag = 2
        updateAgreementFlag()
        if (agreeCount > 0) {
            isAgreementUpdate = true
            result.versionFlag = 1
        } else {
            isAgreementUpdate = false
        }
        // hookMap hands its await to the dialog listener. The task therefore completes only when
        // the user agrees or refuses and the listener calls onSuccess.
        return Tasker.just(result).hookMap {
            result: ProtocolShowResult?, await: IAwait<ProtocolShowResult> -> showHomePage(result!!, await, isAgreementUpdate)
        }.toTask()
    }

    /**
     * 显示用户协议
     */
    override fun showUserAgreement() {
        // Passes the current activity in a WeakReference; the true argument selects the
        // translucent SDK calls in showProtocolToType.
        showProtocolToType(USER_AGREEMENT, WeakReference(mAndroidService.activity), true)
    }

    /**
     * 显示隐私政策
     */
    override fun showPrivacyPolicy() {
        showProtocolToType(PRIVACY_POLICY, WeakReference(mAndroidService.activity), true)
    }

    override fun showUserAgreementFormActivity(activity: Activity) {
        showProtocolToType(USER_AGREEMENT, WeakReference(activity), true)
    }

    override fun showPrivacyPolicyFormActivity(activity: Activity) {
        showProtocolToType(PRIVACY_POLICY, WeakReference(activity), true)
    }

    /**
     * false routes showProtocolToType to the NoTranslucent variants of the SDK display calls.
     */
    override fun showUserAgreementNoTranslucent(activity: Activity) {
        showProtocolToType(USER_AGREEMENT, WeakReference(activity), false)
    }

    override fun showPrivacyPolicyNoTranslucent(activity: Activity) {
        showProtocolToType(PRIVACY_POLICY, WeakReference(activity), false)
    }

    /**
     * 获取OpenBidding对话框点击结果
     */
    override fun showOpenBidding(): ITask<ProtocolShowResult> {
        AgreementSdk.getInstance().setLanguage(mPackageInnerService.engineLanguage)
        // The task completes only from agree or refuse. The privacy link opens the policy through
        // the full fetch path without completing it.
        return Tasker.just(ProtocolShowResult()).hookMap { result: ProtocolShowResult, await: IAwait<ProtocolShowResult> ->
            AgreementSdk.getInstance().showOpenBidding(WeakReference(mAndroidService.activity), object : IPrivacyListener {
                override fun agree() {
                    result.isAccept = true
                    await.onSuccess(result)
                }

                override fun showUserAgreement() {}
                override fun showPrivacyPolicy() {
                    showProtocolToType(PRIVACY_POLICY)
                }

                override fun refuse() {
                    result.isAccept = false
                    await.onSuccess(result)
                }
            })
        }.toTask()
    }

    /**
     * 获取游戏id
     */
    override fun getGameId(): String {
        // Yields an empty string when config is unset or its game is empty.
        return if (config != null) {
            if (TextUtils.isEmpty(config!!.game)) {
                ""
            } else {
                config!!.game
            }
        } else {
            ""
        }
    }

    /**
     * 获取发行商id
     */
    override fun getPublisher(): String {
        return if (config != null) {
            if (TextUtils.isEmpty(config!!.publisher)) {
                ""
            } else {
                config!!.publisher
            }
        } else {
            ""
        }
    }

    override fun onServiceUnload() {}
    override fun onServiceStart() {
        // Database and SDK setup wait until onApplicationCreate fires. The SDK receives the engine
        // language, logo, mainland flag and the config's hide-reject option.
        mAndroidService.lifeCycle.onApplicationCreate.subscribe {
            AppDatabase.getInstance(Utils.getApp())
            AgreementSdk.init(Utils.getApp(), mInnerService.engineLanguage, R.drawable.protocol_logo, mDeviceInnerService.isChineseMainland, config!!.isHideRejectBtn)
        }
    }

    /**
     * 显示隐私政策和用户协议首页
     */
    private fun showHomePage(result: ProtocolShowResult, await: IAwait<ProtocolShowResult>, isProtocolUpdate: Boolean) {

        //上传大数据监控的信息
        val params = HashMap<String, Any>()
        // params is shared by the agree and refuse branches and is filled just before each monitor
        // report.
        AgreementSdk.getInstance().showHomePage(WeakReference(mAndroidService.activity), isProtocolUpdate, object : IPrivacyListener {
            override fun agree() {
                Agl.i("Sensitive information ProtocolService showHomePage() click agree isAgree = true")

                // Consent is persisted here. The flag makes later showHomePage calls skip the
                // dialog. The saved language is the baseline for the update check in
                // getProtocolFromServer. A count of 1 puts any later dialog into update mode.
                mDeviceInnerService.setAgreeProtocol(true)

                //保存是否同意隐私协议信息
                PreferManager.set(IS_AGREE_TO_THE_AGREEMENT, true)
                PreferManager.set(AGREE_PROTOCOL_LANGUAGE, mInnerService.engineLanguage)
                PreferManager.set(AGREE_TO_THE_AGREEMENT_COUNT, 1)
                // 当前为 StartupActivity 时，等到 onCreate 再分发同意协议事件
                if (mAndroidService.activity == null || mAndroidService.activity.javaClass.simpleName != "StartupActivity") {
                    mAndroidService.lifeCycleDispatcher.onAgreeProtocol.dispatch(false)
                } else {
                    mAndroidService.lifeCycle.onCreate.subscribe { bundle: Bundle? ->
                        mAndroidService.lifeCycleDispatcher.onAgreeProtocol.dispatch(false)
                    }
                }
                result.isAccept = true
                //大数据用户点击同意
                val uuid = DeviceUtil.getUUID()
                // The monitor event is always "after_protocol"; reason "1" marks agreement and "2"
                // marks refusal.
                params["uuid"] = uuid!!
                params["reason"] = "1"
                mBigDataMonitorService.doMonitor("after_protocol", params)
                await.onSuccess(result)
            }

            override fun refuse() {
                Agl.i("Sensitive information ProtocolService showHomePage() click refuse isAgree = false")

                // Refusal saves nothing, so the next showHomePage shows the dialog again. The task
                // completes before the monitor report, while agree reports first.
                result.isAccept = false
                await.onSuccess(result)
                //大数据用户点击拒绝
                val uuid = DeviceUtil.getUUID()
                params["uuid"] = uuid!!
                params["reason"] = "2"
                mBigDataMonitorService.doMonitor("after_protocol", params)
            }

            override fun showUserAgreement() {
                // Reuses text cached by a fetch in this process. When the cache is empty it falls
                // back to the full request path, which calls the gateway and reads the database.
                if (TextUtils.isEmpty(userAgreementContent)) {
                    showProtocolToType(USER_AGREEMENT)
                } else {
                    AgreementSdk.getInstance().showUserAgreement(WeakReference(mAndroidService.activity), userAgreementContent)
                }
            }

            override fun showPrivacyPolicy() {
                if (TextUtils.isEmpty(privacyPolicyContent)) {
                    showProtocolToType(PRIVACY_POLICY)
                } else {
                    AgreementSdk.getInstance().showPrivacyPolicy(WeakReference(mAndroidService.activity), privacyPolicyContent)
                }
            }
        })
    }

    /**
     * 根据类型展示协议
     *
     * @param docType 文档类型
     */
    private fun showProtocolToType(docType: String, activityWrf: WeakReference<Activity?>, isTranslucent: Boolean) {
        // requestProtocol fetches and stores the document, then this block runs on the main
        // thread. It reads the row keyed by protocolBean.language + docType, for example "en" +
        // "privacy_policy" gives "enprivacy_policy". When the server reports no update, nothing is
        // inserted, but a previously stored row is still found and shown. With no row, the bean's
        // errorInfo is shown as a toast.
        AgreementSdk.getInstance().setLanguage(mPackageInnerService.engineLanguage)
        requestProtocol(docType)
                .runOnMainThread(UIHandler.main())
                .taskMap { protocolBean: ProtocolBean ->
                    val gameProtocol = AppDatabase.getInstance().agreementDao.getAgreementByLanguage(protocolBean.language + docType)
                    if (gameProtocol != null) {
                        if (PRIVACY_POLICY == docType) {
                            // Only the privacy text is cached on this path; the user agreement
                            // text is shown but not kept.
                            privacyPolicyContent = gameProtocol.content!!
                            if (isTranslucent)
                                AgreementSdk.getInstance().showPrivacyPolicy(activityWrf, gameProtocol.content)
                            else
                                AgreementSdk.getInstance().showPrivacyPolicyNoTranslucent(activityWrf, gameProtocol.content)
                        } else {
                            if (isTranslucent)
                                AgreementSdk.getInstance().showUserAgreement(activityWrf, gameProtocol.content)
                            else
                                AgreementSdk.getInstance().showUserAgreementNoTranslucent(activityWrf, gameProtocol.content)
                        }
                    } else {
                        Toast.makeText(mAndroidService.activity, protocolBean.errorInfo, Toast.LENGTH_SHORT).show()
                    }
                    // The resulting row or null is not used by callers of this method.
                    Tasker.success(gameProtocol)
                }
                .await()
    }

    private fun showProtocolToType(docType: String) {
        showProtocolToType(docType, WeakReference(mAndroidService.activity), true)
    }

    /**
     * 请求协议
     *
     * @param docType 文档类型
     */
    private fun requestProtocol(docType: String): Tasker<ProtocolBean> {
        // The language is resolved once, before the task runs, so the database lookup and the
        // request use the same value.
        val language = language
        return Tasker.empty<Any>().taskMap {
            val gameProtocol = AppDatabase.getInstance().agreementDao.getAgreementByLanguage(language + docType)
            // With no stored copy the request carries an empty version. Otherwise it carries the
            // stored version so the server can tell whether a newer one exists.
            if (gameProtocol == null) {
                getProtocolFromServer(language, docType, "")
            } else {
                val version = gameProtocol.version
                getProtocolFromServer(language, docType, version!!)
            }
        }
    }

    /**
     * 从我们服务器获取到更新数据
     *
     * @param language 文档语言
     * @param version  文档版本
     * @param docType  文档类型
     * @return 返回ITask
     */
    private fun getProtocolFromServer(language: String, docType: String, version: String): ITask<ProtocolBean> {
        // publisher and game are null in the body when config has not been loaded.
        val jsonObject = JSONObject()
        jsonObject["language_code"] = language
        jsonObject["version"] = version
        jsonObject["doc_type"] = docType
        jsonObject["publisher"] = config?.publisher
        jsonObject["game"] = config?.game
        val requestInfo = IBaseGatewayService.GatewayRequestInfo()
        requestInfo.servicePath = "dc-update"
        requestInfo.httpPath = "sdk/GetDocumentUrl"
        requestInfo.setBody(jsonObject.toJSONString())

        val task = Tasker.from(mGatewayService.distribute(requestInfo))
                .taskMap<ProtocolBean> { respondInfo: IBaseGatewayService.GatewayRespondInfo ->
                    val responseBody = JSON.parseObject(respondInfo.body)
                    //网络请求的msg
                    val errorInfo = responseBody.getString("info")
                    val responseCode = responseBody.getInteger("code")
                    // Code 0 means success: the body is parsed again into UserAgreementBean, then
                    // the data is stored and its content cached.
                    if (responseCode != null && responseCode == REQUEST_SUCCESS) {
                        val agreementData = JSON.parseObject(respondInfo.body, UserAgreementBean::class.java)
                        val bean = addProtocolToDatabase(agreementData.data, language, docType)
                        //版本更新判断逻辑
                        if (!TextUtils.isEmpty(version) && version != agreementData.data?.new_version) {
                            val agreeProtocolLanguage: String? = PreferManager.get(AGREE_PROTOCOL_LANGUAGE, mPackageInnerService.engineLanguage)
                            if (mPackageInnerService.engineLanguage == agreeProtocolLanguage) {
                                bean.isUpdateFlag = true
                            } else {
                                PreferManager.set(AGREE_PROTOCOL_LANGUAGE, mPackageInnerService.engineLanguage)
                            }
                        }
                        return@taskMap Tasker.success(bean)
                    } else if (responseCode != null && responseCode == PRIVACY_NOT_UPDATE_RESPONSE_CODE) {
                        val protocolBean = ProtocolBean()
                        protocolBean.errorInfo = PROTOCOL_NOT_NEED_UPDATE
                        protocolBean.language = language
                        return@taskMap Tasker.success(protocolBean)
                    } else {
                        val protocolBean = ProtocolBean()
                        protocolBean.errorInfo = errorInfo
                        protocolBean.language = language
                        return@taskMap Tasker.success(protocolBean)
                    }
                }
                .doOnError { throwable: Throwable? ->
                    val bean = ProtocolBean()
                    bean.language = language
                    var errorMsg = mAndroidService.activity.resources.getString(R.string.protocol_third_server_error)
                    if (throwable is IBaseGatewayService.GatewayEx) {
                        errorMsg += "(" + throwable.code + "," + throwable.pluginCode + ")"
                    }
                    bean.errorInfo = errorMsg
                    Tasker.success(bean)
                }
                .toTask()
        return task
    }

    /**
     * 数据存入数据库
     */
    private fun addProtocolToDatabase(agreementData: UserAgreementBean.DataEntity?, language: String, docType: String): ProtocolBean {
        // With null data this returns an empty bean and nothing is inserted or cached. Otherwise
        // the row's languageAndCode key is language+docType, matching the lookups in
        // requestProtocol and showProtocolToType.
        val protocolBean = ProtocolBean()
        if (agreementData != null) {
            protocolBean.setLanguageAndCode(language + docType)
            protocolBean.language = language
            protocolBean.content = agreementData.content
            protocolBean.setDocType(docType)
            protocolBean.version = agreementData.new_version
            if (PRIVACY_POLICY == docType) {
                privacyPolicyContent = agreementData.content!!
            } else {
                userAgreementContent = agreementData.content!!
            }
            AppDatabase.getInstance().agreementDao.insert(protocolBean)
        }
        return protocolBean
    }

    /**
     * 获取语言
     *
     * @return language
     */
    private val language: String
        /**
         * Prefers engineLanguage. When that is empty, it uses the first system locale (LocaleList
         * on N and later) and formats it as "language-COUNTRY", such as "zh-CN", or just "en" when
         * the country is empty.
         */
        private get() {
            var language = mInnerService.engineLanguage
            if (TextUtils.isEmpty(language)) {
                //默认语言
                val local = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val localeList = LocaleList.getDefault()
                    localeList[0]
                } else {
                    Locale.getDefault()
                }
                val builder = StringBuilder(local.language)
                if (!TextUtils.isEmpty(local.country)) {
                    builder.append("-")
                    builder.append(local.country)
                }
                language = builder.toString()
            }
            // Turns a null result into "" so the !! below cannot throw.
            if (TextUtils.isEmpty(language)) {
                language = ""
            }
            return language!!
        }

    /**
     * 检测更新用户协议和隐私政策
     */
    private fun updateAgreementFlag() {
        // Both document checks run on separate background threads and finish independently. Each
        // stores the latest document and sends its isUpdateFlag to the main-looper handler.
        UIHandler.runOnSubThread {
            requestProtocol(USER_AGREEMENT).await { result: ProtocolBean ->
                handler.sendMessage(handler.obtainMessage().apply { obj = result.isUpdateFlag })
            }
        }
        UIHandler.runOnSubThread {
            requestProtocol(PRIVACY_POLICY).await { result: ProtocolBean ->
                handler.sendMessage(handler.obtainMessage().apply { obj = result.isUpdateFlag })
            }
        }
    }

    private val handler: Handler = object : Handler(Looper.getMainLooper()) {}

    companion object {
        /**
         * Server response codes compared in getProtocolFromServer: 0 is success, 207 takes the
         * not-updated branch.
         */
        const val REQUEST_SUCCESS = 0

        const val PRIVACY_NOT_UPDATE_RESPONSE_CODE = 207
        const val GET_AGREEMENT_PATH = "sdk/GetDocumentUrl"
        const val GET_AGREEMENT_SERVER = "dc-update"

        /**
         * 请求返回信息
         */
        const val PROTOCOL_NOT_NEED_UPDATE = "protocol_not_need_update"
        /**
         * Preference keys for the consent state written in agree() and read in showHomePage and
         * getProtocolFromServer; the doc type strings also form part of database keys.
         */
        public const val AGREE_PROTOCOL_LANGUAGE = "agree_protocol_language"
         const val PRIVACY_POLICY = "privacy_policy"
         const val USER_AGREEMENT = "user_agreement"
         const val IS_AGREE_TO_THE_AGREEMENT = "is_agree_to_the_agreement"
        const val AGREE_TO_THE_AGREEMENT_COUNT = "gree_to_the_agreement_count"
    }
}
