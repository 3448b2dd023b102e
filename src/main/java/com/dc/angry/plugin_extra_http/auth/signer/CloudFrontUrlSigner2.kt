/*
 * Creates a CloudFront canned-policy signed URL through the AWS SDK. The private key is copied
 * from the DER asset into a file, because the SDK signer reads the key from a File. The expiry is
 * now plus authTime seconds, authUrl is used as the distribution domain and authKey as the key
 * pair id, and the file is deleted once the URL is built.
 */
package com.dc.angry.plugin_extra_http.auth.signer

import com.amazonaws.services.cloudfront.CloudFrontUrlSigner
import com.amazonaws.services.cloudfront.util.SignerUtils
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.plugin_extra_http.NetService
import com.dc.angry.plugin_extra_http.auth.UrlSigner
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.log.Agl
import java.io.File

class CloudFrontUrlSigner2(var providerBean: NetService.Config.ProviderBean) : UrlSigner {
    companion object {
        const val DER_FILE_NAME = "aws-pk.der"
    }

    override fun signUrl(originPath: String): String {
        val domain = providerBean.authUrl
        val publicId = providerBean.authKey
        // The !! throws if no IAndroidService is registered.
        val androidServices = ServiceFinderProxy.findService(IAndroidService::class.java)!!
        val context = androidServices.application
        val inputStream = context.assets.open(DER_FILE_NAME)
        // 将私钥从 assets 复制到文件，供签名使用 (the app's private files, not shared storage)
        val finalFilePath = context.filesDir.absolutePath + "/temp.der"
        FileIOUtils.writeFileFromBytesByStream(finalFilePath, FileIOUtils.readInputStreamToBytes(inputStream))
        val current = System.currentTimeMillis()
        // authTime is in seconds. For example, 3600 adds 3,600,000 ms, and the 1000L keeps the
        // product a Long.
        val expTime = current + providerBean.authTime.toInt() * 1000L
        // Formatting to second precision and then parsing back drops the milliseconds. For
        // example, a time ending in .789 becomes the whole second before it.
        val expTimeStr = DateUtil.date(expTime, "yyyy-MM-dd'T'HH:mm:ssZ")
        Agl.lm("expTimeStr = $expTimeStr, current = $current, expTime = $expTime")
        val expTimeDate = DateUtil.parseIso3339Date(expTimeStr)
        val privateKeyFile = File(finalFilePath)
        Agl.d("processUrl exist = ${privateKeyFile.exists()}")
        // Protocol.http makes the signed URL use the http scheme.
        val signedUrl = CloudFrontUrlSigner.getSignedURLWithCannedPolicy(SignerUtils.Protocol.http,
            domain,privateKeyFile,originPath,publicId,expTimeDate)
        privateKeyFile.delete()
        return signedUrl
    }

}
