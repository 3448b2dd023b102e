/*
 * Shares links and local images to QQ or Qzone through the Tencent SDK, and reports the outcome as
 * an ITask<String>. The Config given to onServiceLoad supplies the app id that
 * createTencentIfNotExist needs, so loading must come before any share or lifecycle event. share
 * checks its input, pushes the task's await into mShareAwaitManager, then calls shareToQQ or
 * shareToQzone. The one IUiListener from getListener later reports success, error or cancel
 * through that same manager. Activity results with the two handled request codes are passed back
 * to the SDK with that listener, which is how the outcomes arrive.
 */
package com.dc.angry.plugin_l_qq

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.blankj.utilcode.util.FileUtils
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IShareService
import com.dc.angry.api.service.external.ISocialLoginService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.arch.manager.AbstractAwaitManager
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.BitmapUtils
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.time.SingleThread
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.File

@ServiceProvider(value = [IShareService::class], extra = "qq")
class QQShareService : IServiceLifecycle<QQShareService.Config>,
    IShareService {

    private var mTencent: Tencent? = null
    /**
     * Receives each pending share's await in share, and is settled by the listener callbacks or by
     * the early image errors in shareToQQ.
     */
    private val mShareAwaitManager: AbstractAwaitManager<String> = object : AbstractAwaitManager<String>() {}

    lateinit var mQQSocialLoginService: ISocialLoginService

    lateinit var mAndroidService: IAndroidService

    /**
     * Built lazily by getListener and then reused by every share and by activity-result
     * forwarding.
     */
    private var mListener: IUiListener? = null

    private lateinit var config: QQShareService.Config

    /**
     * Stores the config that createTencentIfNotExist reads; a share before this call fails on the
     * lateinit access.
     */
    override fun onServiceLoad(t: QQShareService.Config) {
        config = t
    }

    /**
     * The subscriptions only register handlers; the Tencent instance is created when protocol
     * agreement or activity creation fires, or else on the first share.
     */
    override fun onServiceStart() {
        //协议
        mAndroidService.lifeCycle.onAgreeProtocol.subscribe {
            createTencentIfNotExist()
            Tencent.setIsPermissionGranted(true)
        }
        //实例化
        mAndroidService.lifeCycle.onCreate.subscribe {
            createTencentIfNotExist()
        }
        // forward QQ / Qzone share results to the SDK
        mAndroidService.lifeCycle.onActivityResult.subscribe {
            // Only these two request codes are forwarded; any other activity result is ignored
            // here.
            when (it.item1) {
                10104, 10103 -> {
                    Tencent.onActivityResultData(
                        it.item1!!, it.item2!!, it.item3, getListener()
                    )
                }
            }
        }
    }

    override fun onServiceUnload() {

    }

    override fun share(shareInfo: IShareService.ShareInfo?): ITask<String> {
        // A null shareInfo, an empty shareData or a shareType other than link or image fails
        // before the SDK is touched.
        if (shareInfo == null
                || TextUtils.isEmpty(shareInfo.shareData)
                || shareInfo.shareType !in listOf("link", "image")) {
            return Tasker.error<String>(IShareService.ShareExFactory.SHARE_PARAM_ERROR.create())
        }

        // Ensures an instance exists even if neither lifecycle event has fired yet.
        createTencentIfNotExist()
        if (!mTencent?.isQQInstalled(mAndroidService.activity)!!) {
            return Tasker.error<String>(IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(code_sub.share_client_not_installed))
        }

        // The returned task completes only when mShareAwaitManager is given a result, so the share
        // methods must never return without the listener or an explicit withError settling it.
        return Tasker.empty<String>().hookMap<String> { _, await ->
            mShareAwaitManager.push(await)
            // Scene 0 goes to QQ; any other value goes to Qzone.
            if (shareInfo!!.shareScene == 0) {
                shareToQQ(shareInfo)
            } else {
                shareToQzone(shareInfo)
            }
        }.toTask()
    }

    /**
     * Creates the instance at most once; later calls keep the first one, so a changed config has
     * no effect after creation.
     */
    private fun createTencentIfNotExist() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(
                config.mAppId,
                mAndroidService.application,
                mAndroidService.packageName + ".fileprovider"
            )
        }
    }

    private fun shareToQQ(shareInfo: IShareService.ShareInfo) {
        val params = Bundle()
        params.putString("title", shareInfo.title)
        params.putString("summary", shareInfo.desc)
        params.putString("appName", mAndroidService.packageName)
        when(shareInfo.shareType){
            "link"  -> {
                // Only link shares to QQ get the default title when the caller's title is empty.
                if (TextUtils.isEmpty(shareInfo.title)) {
                    params.putString("title", "Share Link")
                }
                params.putInt("req_type", 1)
                params.putString("targetUrl", shareInfo.shareData)

                mTencent?.shareToQQ(
                    mAndroidService.activity,
                    params,
                    getListener()
                )
            }
            "image" -> {

                val imgFile = File(shareInfo.shareData)
                // A missing path or a directory settles the pending share with an error and makes
                // no SDK call.
                if (!imgFile.exists() || imgFile.isDirectory) {
                    mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(code_sub.share_file_not_exist))
                    return
                }

                Agl.d("QQSHARE_IMAGE length = ${imgFile.length()}")

                // For example, a 12 MB file (12582912 bytes) is rejected here, a 7 MB file is
                // shrunk below, and a 3 MB file is copied unchanged.
                if (imgFile.length() > SIZE_10M){
                    mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(code_sub.share_file_too_large))
                    return
                }

                // The working directory sits under the app's external files dir, so the image
                // handed to QQ comes from a path the app controls.
                val dc_qq = File(mAndroidService.context.getExternalFilesDir(null), QQ_DC_DIR)

                // Existing files are deleted so the directory holds only the image of the current
                // share.
                if (!dc_qq.exists()){
                    dc_qq.mkdirs()
                }else{
                    dc_qq.listFiles()?.forEach {
                        it.delete()
                    }
                }

                if (imgFile.length() > SIZE_5M){

                    Agl.d("QQSHARE_IMAGE SIZE_5M ")

                    // shrink large images before handing them to QQ
                    SingleThread.asyncWait(0L) {
                        // The decode, scale and write run inside SingleThread.asyncWait rather
                        // than inline in shareToQQ.
                        val dest = try {
                            var bitmap = BitmapFactory.decodeFile(shareInfo.shareData)

                            // Scales the bitmap toward the SIZE_5M byte target before re-encoding.
                            bitmap = BitmapUtils.scaleBimapToBytes(bitmap, SIZE_5M)

                            val file = File(dc_qq, imgFile.name)

                            Agl.d("QQSHARE_IMAGE resultFile = ${file.absolutePath} ")

                            // use closes the stream even if compress throws, and a throw lands in
                            // the catch below.
                            file.outputStream().use {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                            }

                            Agl.d("QQSHARE_IMAGE resultFile = ${file.absolutePath} ")

                            file.absolutePath
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Agl.d("QQSHARE_IMAGE error  = ${e.message} ")
                            // On any failure the original, unshrunk path is shared instead, so the
                            // share still goes ahead.
                            shareInfo.shareData
                        }

                        params.putInt("req_type", 5)
                        params.putString("imageLocalUrl", dest)

                        mTencent?.shareToQQ(
                            mAndroidService.activity,
                            params,
                            getListener()
                        )
                    }
                }else{
                    SingleThread.asyncWait(0L) {

                        val file = File(dc_qq, imgFile.name)

                        // Copies the file under its original name into dc_qq, replacing nothing
                        // because the directory was just emptied.
                        FileUtils.copy(imgFile, file)

                        params.putInt("req_type", 5)
                        params.putString("imageLocalUrl", file.absolutePath)

                        mTencent?.shareToQQ(
                            mAndroidService.activity,
                            params,
                            getListener()
                        )
                    }
                }
            }
        }
    }

    /**
     * Unlike shareToQQ, an empty title gets the default here for both link and image shares, and
     * images are passed by their original path with no size check or copy.
     */
    private fun shareToQzone(shareInfo: IShareService.ShareInfo) {
        val params = Bundle()
        params.putString("title", shareInfo.title)
        params.putString("summary", shareInfo.desc)
        params.putString("appName", mAndroidService.packageName)
        params.putInt("req_type", 5)
        params.putInt("cflag", 1)
        params.putInt("req_type", 3)

        if (TextUtils.isEmpty(shareInfo.title)) {
            params.putString("title", "Share Link")
        }

        when(shareInfo.shareType){
            "link" -> {
                params.putString("targetUrl", shareInfo.shareData)

                mTencent?.shareToQzone(
                    mAndroidService.activity,
                    params,
                    getListener()
                )
            }
            "image" -> {

                // The SDK receives the image as a one-element list holding the caller's path.
                val imageUrl = arrayListOf(shareInfo.shareData)
                params.putString("targetUrl", "https://www.publisher.example")
                params.putStringArrayList("imageUrl", imageUrl)

                mTencent?.publishToQzone(
                    mAndroidService.activity,
                    params,
                    getListener()
                )
            }
        }
    }


    private fun getListener(): IUiListener? {
        if (null == mListener) {
            mListener = object : IUiListener {
                override fun onComplete(response: Any?) {
                    Agl.d("QQShareService shareToQQ onComplete result = ${response}")
                    // A null response becomes the string "null" rather than an error.
                    mShareAwaitManager.withSuccess(response.toString())
                }

                override fun onError(error: UiError?) {
                    Agl.d("QQShareService shareToQQ onError code = ${error?.errorCode}, msg = ${error?.errorMessage}")
                    // Code and message may both be null when the SDK passes no UiError.
                    mShareAwaitManager.withError(
                        IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(
                            null,
                            error?.errorCode,
                            error?.errorMessage
                        ))
                }

                override fun onCancel() {
                    Agl.d("QQShareService shareToQQ onCancel.")
                    // Cancellation is reported as its own error kind, distinct from SDK errors.
                    mShareAwaitManager.withError(IShareService.ShareExFactory.SHARE_THIRD_CANCEL.create())
                }

                // Warnings are only logged and do not settle the pending share.
                override fun onWarning(code: Int) {
                    Agl.d("QQShareService shareToQQ onWarning code = ${code}")
                }
            }
        }
        return mListener
    }

    /**
     * Built from JSON, where the "app_id" key maps to mAppId.
     */
    class Config @JSONCreator constructor(
        @JSONField(name = "app_id")
        val mAppId: String
    )

    companion object {

        /**
         * Subfolder name under the external files dir used by the image path in shareToQQ.
         */
        const val QQ_DC_DIR = "dc_qq_share"

        /**
         * 10 * 1024 * 1024 = 10485760 bytes; larger images are rejected.
         */
        const val SIZE_10M = 10 * 1024 * 1024

        /**
         * 5 * 1024 * 1024 = 5242880 bytes; larger images are scaled, and smaller ones are copied
         * as they are.
         */
        const val SIZE_5M = 5 * 1024 * 1024
    }
}
