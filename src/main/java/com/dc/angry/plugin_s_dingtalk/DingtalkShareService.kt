/*
 * Shares a web link or a local image to the DingTalk client and turns the client's asynchronous
 * reply into a task result that callers of share receive. share pushes the caller's await onto
 * mShareAwaitManager, then checks the request and the client's state. On any failure it completes
 * that await at once with an error; otherwise it sends a request through iddShareApi. onResp later
 * completes the same await from the client's result code. iddShareApi is only created when the
 * host lifecycle's onCreate fires after onServiceStart, so share depends on that having happened
 * first.
 */
package com.dc.angry.plugin_s_dingtalk

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler
import com.android.dingtalk.share.ddsharemodule.IDDShareApi
import com.android.dingtalk.share.ddsharemodule.message.BaseReq
import com.android.dingtalk.share.ddsharemodule.message.BaseResp
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IShareService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.arch.manager.AbstractAwaitManager
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.FileIOUtils
import java.io.File
import java.util.Locale

/**
 * @Function： 钉钉分享
 */
@ServiceProvider(IShareService::class, extra = "dingtalk")
class DingtalkShareService : IDDAPIEventHandler, IServiceLifecycle<Any>,
    IShareService {

    companion object {
        /**
         * Upper bound for the image file size in bytes, 10 × 1024 × 1024 = 10,485,760; a file of
         * exactly that size still passes because the check uses a strict greater-than.
         */
        const val IMAGE_MAX_BYTES = 10 * 1024 * 1024
    }

    lateinit var mAndroidService: IAndroidService
    private lateinit var iddShareApi: IDDShareApi

    /**
     * Holds the pending await of the current share call so that onResp, which runs later, can
     * complete it with withSuccess or withError; makeException supplies the error carrying code
     * share_await_not_exhaust.
     */
    private val mShareAwaitManager = object : AbstractAwaitManager<String>() {
        override fun makeException(): Throwable {
            return IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(code_sub.share_await_not_exhaust)
        }
    }

    /**
     * Only sends the request; the outcome arrives through onResp, so nothing completes the await
     * here.
     */
    private fun shareLink(url: String, title: String?, desc: String?) {
        val webPageObject = DDWebpageMessage()
        webPageObject.mUrl = url
        val message = DDMediaMessage(webPageObject)
        message.mTitle = title
        message.mContent = desc
        val req = SendMessageToDD.Req()
        req.mMediaMessage = message
        iddShareApi.sendReq(req)
    }

    /**
     * Each rejection completes the await immediately and returns before anything is sent to the
     * client.
     */
    private fun shareLocalImage(path: String) {
        val file = File(path)
        if (!file.exists() || !file.isFile) {
            mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_PARAM_ERROR.create(code_sub.share_file_not_exist))
            return
        }
        if (file.length() > IMAGE_MAX_BYTES) {
            mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_PARAM_ERROR.create(code_sub.share_file_too_large))
            return
        }
        // A null result means the image bytes could not be produced, which is reported as
        // SHARE_UNKNOWN rather than as a parameter error.
        val bitmapBytes = FileIOUtils.decodeBitmapBytesFromPath(path, 200)
        if (bitmapBytes == null) {
            mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_UNKNOWN.create())
            return
        }
        //初始化一个DDImageMessage并填充图片的数据
        val mediaMessage = DDMediaMessage(DDImageMessage(bitmapBytes))
        val req = SendMessageToDD.Req()
        req.mMediaMessage = mediaMessage
        iddShareApi.sendReq(req)
    }

    /**
     * Resolves through the await pushed in hookMap: synchronously on validation or client errors,
     * or later via onResp once a request is sent.
     */
    override fun share(shareInfo: IShareService.ShareInfo?): ITask<String> {
        return Tasker.empty<Unit>()
            .hookMap<String> { _, await ->
                mShareAwaitManager.push(await)
                // Lowercasing with Locale.ROOT makes "LINK" or "Image" match. A null shareInfo or
                // shareType gives null here and falls to the parameter error below.
                val shareType = shareInfo?.shareType?.lowercase(Locale.ROOT)
                if (shareType == "link" || shareType == "image") {
                    val data = shareInfo?.shareData
                    // After this check data is known to be a non-blank String, so it can be passed
                    // straight to shareLink or shareLocalImage.
                    if (data.isNullOrBlank()) {
                        mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_PARAM_ERROR.create())
                        return@hookMap
                    }
                    // Installation is checked before API support, so a missing client reports
                    // share_client_not_installed and never share_client_not_supported.
                    if (!iddShareApi.isDDAppInstalled) {
                        mShareAwaitManager.withError(
                            IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(
                                code_sub.share_client_not_installed
                            )
                        )
                    } else if (!iddShareApi.isDDSupportAPI) {
                        mShareAwaitManager.withError(
                            IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(
                                code_sub.share_client_not_supported
                            )
                        )
                    } else {
                        if (shareType == "link") {
                            shareLink(data, shareInfo?.title, shareInfo?.desc)
                        } else {
                            shareLocalImage(data)
                        }
                    }
                } else {
                    mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_PARAM_ERROR.create())
                }
            }
            .doOnError {
                // Errors that are already ShareEx pass through unchanged; any other throwable is
                // wrapped as SHARE_UNKNOWN with the original as its argument.
                if (it is IShareService.ShareEx)
                    Tasker.error(it)
                else
                    Tasker.error(IShareService.ShareExFactory.SHARE_UNKNOWN.create(it))
            }
            .toTask()
    }


    override fun onServiceStart() {
        // The API object needs the host activity, so creation is deferred to the onCreate event
        // and uses the app key from resources.
        mAndroidService.lifeCycle.onCreate.subscribe {
            iddShareApi = DDShareApiFactory.createDDShareApi(
                mAndroidService.activity,
                mAndroidService.activity.resources.getString(R.string.dingtalk_app_key),
                true
            )
        }
    }

    override fun onServiceLoad(extra: Any?) {
    }

    override fun onServiceUnload() {
    }

    override fun onReq(req: BaseReq?) {
    }


    /**
     * Code 0 succeeds with an empty string and -2 maps to cancel. A null resp matches neither
     * value, so it reaches the else branch and produces a SHARE_THIRD_ERROR with a null code and
     * message.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp?.mErrCode) {
            0 -> {
                mShareAwaitManager.withSuccess("")
            }
            -2 -> {
                mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_THIRD_CANCEL.create())
            }
            else -> {
                mShareAwaitManager.withError(
                    IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(
                        null,
                        resp?.mErrCode,
                        resp?.mErrStr
                    )
                )
            }
        }
    }

}
