/*
 * Gathers the gateway helpers that request and response handling share: compression through the
 * data-processor service, host parsing, case-insensitive header reads, and building signed request
 * headers. Services are found lazily through ServiceFinderProxy and cached in nullable fields, so
 * the object needs no setup call before use. Responses go through dumpRespondHeaders, which stores
 * the token, the client IP and a per-gateway Gw-Storage value. fillUpRequestHeaders reads these
 * back into the next request and ends by signing the Gw- headers, body and service path with
 * HMAC-SHA1. The isGame flag picks the game gateway service or the main one for keys, secrets and
 * storage throughout.
 */
package com.dc.angry.abstraction.gateway.manager

import android.text.TextUtils
import android.util.Base64
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IDataProcessorService
import com.dc.angry.api.service.internal.IDeviceInnerService
import com.dc.angry.api.service.internal.IGameGatewayInnerService
import com.dc.angry.api.service.internal.IGatewayInnerService
import com.dc.angry.api.service.internal.IPackageInnerService
import com.dc.angry.api.service.internal.IUserService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.EncryptUtils
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos
import java.util.Locale

/**
 * 辅助功能集合（压缩，解压缩 ，数据处理）
 */
object GatewayAuxiliaryFunction {

    /**
     * Caches filled on first use by the private getters at the end of the object; null means not
     * yet found.
     */
    private var mGatewayInnerService: IGatewayInnerService? = null
    private var mGameGatewayInnerService: IGameGatewayInnerService? = null
    private var mDataProcessorService: IDataProcessorService? = null
    private var mUserService: IUserService? = null
    private var mPackageService: IPackageService? = null
    private var mPackageInnerService: IPackageInnerService? = null
    private var mDeviceInnerService: IDeviceInnerService? = null

    const val mUrlSchema = "https://"

    /**
     * Last Gw-Storage value received from the main gateway (this field) and from the game gateway
     * (next field); each is sent back as the Gw-Storage header of later requests to the same kind
     * of gateway.
     */
    private var mGwStorage: String = ""
    private var mGameGwStorage: String = ""

    /**
     * 获取当前protobuf的压缩类型
     */
    fun currentCompressType(): MessageProtos.CompressType {
        // Read again on every call, so compress and decompress use whatever type the service
        // reports at that moment; if the type changes between the two calls, they use different
        // types.
        return dataProcessorService.compressType
    }

    /**
     * 将二进制数据解压缩
     */
    fun decompress(raw: ByteArray): ByteArray {
        return dataProcessorService.decompress(currentCompressType(), raw)
    }

    /**
     * 将二进制数据压缩
     */
    fun compress(raw: ByteArray): ByteArray {
        return dataProcessorService.compress(currentCompressType(), raw)
    }

    /**
     * 获取APPKEY
     */
    fun getAppKey(): String {
        return packageService.getAppKey()
    }

    /**
     * 获取与网关握手的key
     */
    fun getGatewayKey(isGame: Boolean): String {
        return if (isGame) {
            // Uses !!, so with isGame true a missing game gateway service throws
            // NullPointerException instead of returning a key.
            gameGatewayInnerService!!.gwKey
        } else {
            gatewayInnerService.gwKey
        }
    }


    /**
     * 判断resp是否成功
     */
    fun isGatewayRespondSuccess(info: IBaseGatewayService.GatewayRespondInfo): Boolean {
        val head = info.header
        // A missing Gw-Code header yields null, which counts as failure; only the exact string "1"
        // is success, while the header name may be in any case.
        return "1" == readValueFromMapIgnoreCase(head, "Gw-Code")
    }


    /**
     * 去掉网址前面的https://
     */
    fun stripHostSchema(host: String): String {
        return if (host.startsWith(mUrlSchema))
            host.replace(mUrlSchema, "")
        else
            host
    }

    /**
     * 分出带端口的网址
     * return [0]:域名或者ip [1]:port
     */
    fun splitHostIfWithPort(host: String, defaultPort: String): Tuple2<String, String> {
        // Example with default "443": "host:8080" gives (host, 8080); "host:" gives (host, 443)
        // because the port part is empty; "a:b:c" splits into three parts and gives (a, 443).
        return if (host.contains(":")) {
            val list = host.split(Regex(":"))
            if (list.size != 2 || TextUtils.isEmpty(list[1])) {
                Tuple2(list[0], defaultPort)
            } else {
                Tuple2(list[0], list[1])
            }
        } else {
            Tuple2(host, defaultPort)
        }
    }


    /**
     * 忽略大小写，从Map里读取数据
     */
    fun readValueFromMapIgnoreCase(map: Map<String, String>, key: String): String? {
        // Returns the first match in the map's iteration order, so when keys differ only by case
        // that order decides which value wins; returns null when no key matches.
        return map.entries.firstOrNull { it.key.equals(key, true) }?.value
    }


    /**
     * 读取返回头的数据
     */
    fun dumpRespondHeaders(respondHead: Map<String, String>, isGame: Boolean) {
        //gw-token
        readValueFromMapIgnoreCase(respondHead, "Gw-Token")?.let {
            // Each header is applied only when present, so a response without it keeps the earlier
            // token, storage value or client IP.
            userService.updateGWToken(it)
        }

        //gw-storage
        readValueFromMapIgnoreCase(respondHead, "Gw-Storage")?.let {
            if (mGwStorage != it) {
                Agl.i("${it.javaClass.simpleName}gw-storage has changed : gw-storage $it")
            }
            // Stores into the slot for the gateway kind that sent the response;
            // fillUpRequestHeaders reads the same slot back for the next request of that kind.
            if (isGame) {
                mGameGwStorage = it
            } else {
                mGwStorage = it
            }
        }

        //client-ip
        readValueFromMapIgnoreCase(respondHead, "Client-Ip")?.let {
            deviceInnerService.updateClientIp(it)
        }
    }


    /**
     * 生成请求核心信息
     */
    fun generateRegionRouteRequestInfo(protocolType: ProtocolType, isGame: Boolean):
            IBaseGatewayService.GatewayRequestInfo {
        // regionId is passed as null, so only the game gateway's logicalRegionId or the stored
        // gameRegionId can set Logical-Region-Id on this route request.
        val requestInfo = IBaseGatewayService.GatewayRequestInfo()
        //初始化
        requestInfo.servicePath = "approute"
        requestInfo.httpPath = "GetRegionRouteWithProtocol2"
        // The body must be set before the headers are filled, because the signature hashes
        // info.bodyByte.
        requestInfo.setBody(JSONObject().toJSONString())
        //填充
        requestInfo.header.putAll(
            fillUpRequestHeaders(requestInfo, null, protocolType, isGame)
        )
        return requestInfo
    }


    /**
     * 填充请求信息中的header部分
     */
    fun fillUpRequestHeaders(
        info: IBaseGatewayService.GatewayRequestInfo,
        regionId: Int?,
        protocolType: ProtocolType,
        isGame: Boolean
    ): Map<String, String> {
        // The caller's non-empty headers are copied first, and the fixed keys set afterwards
        // overwrite any caller value with the same name. The result is returned for the caller to
        // merge, not written into info.
        val headers = HashMap<String, String>()

        //初始化请求header
        for ((key, value) in info.header) {
            if (value.isNullOrEmpty()) continue
            headers[key] = value
        }

        //gw-token
        if (!TextUtils.isEmpty(userService.getGWToken())) {
            // Added only when userService holds a non-empty token; its name starts with Gw-, so it
            // is also covered by the signature.
            headers["Gw-Token"] = userService.getGWToken()
        }

        //[key/nonce/version/os]
        headers["Gw-Key"] = getGatewayKey(isGame)
        // The nonce has the form "<timestamp>@<device UUID>".
        headers["Gw-Nonce"] = "${DateUtil.timestamp(false)}@${DeviceUtil.getUUID()}"
        headers["SDK-Version"] = packageService.getSdkVersion()
        headers["SDK-OS-TYPE"] = "android";

        //logicalRegionId
        if (isGame) {
            //游戏网关使用
            if (regionId != null) {
                headers["Logical-Region-Id"] = regionId.toString()
            }
        } else {
            //主网关使用
            if (regionId != null) {
                headers["Gw-SDK-Logical-Region-Id"] = regionId.toString()
            }
            // Precedence for the main gateway is as follows: first, the game gateway's
            // logicalRegionId when it is set and not -1; else the caller's regionId when
            // gameRegionId is empty; else gameRegionId. Example: logicalRegionId -1, gameRegionId
            // "12", regionId 3 gives Logical-Region-Id "12" and Gw-SDK-Logical-Region-Id "3".
            val logicalRegionId = gameGatewayInnerService?.logicalRegionId
            if (logicalRegionId != null && logicalRegionId != -1) {
                headers["Logical-Region-Id"] = logicalRegionId.toString()
            } else if (TextUtils.isEmpty(gatewayInnerService.gameRegionId)) {
                //主网关和游戏网关未连接，以主网关选择区服为准
                if (regionId != null) {
                    headers["Logical-Region-Id"] = regionId.toString()
                }
            } else {
                headers["Logical-Region-Id"] = gatewayInnerService.gameRegionId
            }
        }

        //[retailId appKey]
        headers["Retail-Id"] = packageService.getRetailId()
        headers["App-Key"] = packageService.getAppKey()
        headers["X-Request-Ts"] = System.currentTimeMillis().toString()


        //[gwStorage eventPayload]
        if (isGame) {
            // Set before signing, so the stored storage value is covered by Gw-Sign.
            headers["Gw-Storage"] = mGameGwStorage
        } else {
            headers["Gw-Storage"] = mGwStorage
            if (packageInnerService.isAddHeaderPayload()) {
                // A caller-supplied Event-Payload wins over the filled default, and either way it
                // is escaped to ASCII. Its name does not start with Gw-, so it is not signed.
                val payload =
                        headers["Event-Payload"]
                            ?: JSON.toJSONString(packageInnerService.fillEventPayload(null))
                headers["Event-Payload"] = str2Ascii(payload)
            }
        }
        val body = info.bodyByte
        val path = info.servicePath
        // Signing comes last, after every other header is in place; Gw-Sign itself is not yet in
        // the map while the signature is built.
        headers["Gw-Sign"] = generateSignature(body, headers, path, protocolType, isGame)
        return headers
    }

    /**
     * str转成asciiString
     */
    private fun str2Ascii(str: String): String {
        val sb = StringBuilder()
        for (char in str) {
            if (char.code <= 127) {
                sb.append(char)
            } else {
                sb.append("\\u")
                val code = String.format("%04x", char.code)
                sb.append(code)
            }
        }
        return sb.toString()
    }


    /**
     * 创建签名
     */
    private fun generateSignature(
        body: ByteArray,
        headers: Map<String, String>,
        servicePath: String,
        protocolType: ProtocolType,
        isGame: Boolean
    ): String {
        // The signed text is built in this order: "POST" (empty for DCRPC), a newline, the
        // lowercase hex MD5 of the body, a newline, each Gw- header as name:value plus newline
        // with names lowercased and sorted, then "/" (skipped for DCRPC) and the servicePath. E.g.
        // HTTP with only Gw-Key k and path p gives "POST\n<md5>\ngw-key:k\n/p".
        val stringBuilder = StringBuilder()

        if (protocolType != ProtocolType.DCRPC) {
            stringBuilder.append("POST")
        }
        stringBuilder.append("\n")
        stringBuilder.append(EncryptUtils.encryptMD5ToString(body).toLowerCase(Locale.US) + "\n")
        val headKeyList = mutableListOf<String>()
        val headKMap = mutableMapOf<String, String>()

        headers.forEach { (name, value) ->
            if (name.startsWith("Gw-", true)) {
                // Names are lowercased so the sort order and the signed text do not depend on the
                // header's original case.
                val lowerStr = name.lowercase()
                headKeyList.add(lowerStr)
                headKMap[lowerStr] = value
            }
        }
        headKeyList.sort()

        headKeyList.forEach {
            stringBuilder.append((it + ":" + headKMap[it] + "\n"))
        }

        if (protocolType != ProtocolType.DCRPC) {
            stringBuilder.append("/")
        }

        stringBuilder.append(servicePath)

        // The secret is picked per gateway kind; with isGame true, !! throws if the game service
        // is absent. A null or empty secret is replaced by the literal "unknown".
        var gwSecret: String? = if (isGame) {
            gameGatewayInnerService!!.gwSecret
        } else {
            gatewayInnerService.gwSecret
        }
        var data = stringBuilder.toString()
        if (gwSecret.isNullOrEmpty()) gwSecret = "unknown"
        if (TextUtils.isEmpty(data)) {
            data = "unknown"
        }

        val signature =
                EncryptUtils.encryptHmacSHA1(data.toByteArray(), gwSecret.toByteArray())
        // The HMAC-SHA1 bytes are Base64-encoded with NO_WRAP so the signature fits on a single
        // header line.
        return String(Base64.encode(signature, Base64.NO_WRAP), Charsets.UTF_8)
    }


    /**
     * 以下是依赖解耦
     */


    private val gameGatewayInnerService: IGameGatewayInnerService?
        get() {
            // Unlike the other getters, this one may return null, and a failed lookup is tried
            // again on the next access.
            if (mGameGatewayInnerService == null) {
                mGameGatewayInnerService =
                        ServiceFinderProxy.findService(IGameGatewayInnerService::class.java)
            }
            return mGameGatewayInnerService
        }

    private val gatewayInnerService: IGatewayInnerService
        get() {
            // Looks the service up once and caches it; if the lookup returns null, !! throws
            // NullPointerException. The getters below follow the same pattern.
            if (mGatewayInnerService == null) {
                mGatewayInnerService =
                        ServiceFinderProxy.findService(IGatewayInnerService::class.java)
            }
            return mGatewayInnerService!!
        }

    private val dataProcessorService: IDataProcessorService
        get() {
            if (mDataProcessorService == null) {
                mDataProcessorService =
                        ServiceFinderProxy.findService(IDataProcessorService::class.java)
            }
            return mDataProcessorService!!
        }

    private val userService: IUserService
        get() {
            if (mUserService == null) {
                mUserService = ServiceFinderProxy.findService(IUserService::class.java)
            }
            return mUserService!!
        }

    private val packageService: IPackageService
        get() {
            if (mPackageService == null) {
                mPackageService = ServiceFinderProxy.findService(IPackageService::class.java)
            }
            return mPackageService!!
        }

    private val packageInnerService: IPackageInnerService
        get() {
            if (mPackageInnerService == null) {
                mPackageInnerService =
                        ServiceFinderProxy.findService(IPackageInnerService::class.java)
            }
            return mPackageInnerService!!
        }


    private val deviceInnerService: IDeviceInnerService
        get() {
            if (mDeviceInnerService == null) {
                mDeviceInnerService =
                        ServiceFinderProxy.findService(IDeviceInnerService::class.java)
            }
            return mDeviceInnerService!!
        }

}
