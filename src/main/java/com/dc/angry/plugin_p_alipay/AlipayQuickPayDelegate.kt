/*
 * Bridges the Alipay SDK into the order-based quick-pay flow. It supplies channel metadata, the
 * provider name "alipay" and a dimension flag for the order, and platformPay hands the order
 * string from the pay center's response to the SDK. platformPay then maps the SDK's result status
 * to a PayOrderInfo or a pay exception, resuming the suspended caller exactly once per branch.
 */
package com.dc.angry.plugin_p_alipay

import android.app.Activity
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.dc.angry.abstraction.abs.pay.AbsOrderQuickPayDelegate
import com.dc.angry.api.bean.pay.NativeProductInfo
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo
import com.dc.angry.api.interfaces.pay.IProductManager
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.common.MapUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AlipayQuickPayDelegate(
    productMgr: IProductManager,
    private val enableSandBox: Boolean
) : AbsOrderQuickPayDelegate(productMgr) {

    override fun generateChannelData(nativeProduct: NativeProductInfo, role: IPayService.Role): JSONObject {
        val metaData = JSONObject()
        metaData["goods_name"] = nativeProduct.productName
        // The same sandbox flag is also passed into the PayOrderInfo built on success.
        if (enableSandBox) {
            metaData["debug"] = "1"
        }

        return metaData
    }

    override fun getServiceProvider(): String {
        return "alipay"
    }

    override fun getPayDimensionFlag(): String {
        return "1"
    }

    override suspend fun platformPay(
        activity: Activity, role: IPayService.Role?, nativeProduct: NativeProductInfo,
        payCenterResponse: OrderIdWithExtra
    ): PayOrderInfo = MapUtils.suspendWithTryCatch { susCoroutine: Continuation<PayOrderInfo> ->
        val payV2 = PayTask(activity).payV2(
                JSONObject.parseObject(payCenterResponse.extra).getString("order_info"),
                true
        )

        // The cast throws if the SDK result has no string resultStatus.
        val resultStatus = payV2["resultStatus"] as String
        // "9000" is a completed payment, "6001" a payment cancelled by the user
        when {
            TextUtils.equals(resultStatus, "9000") -> {
                with(payCenterResponse) {
                    susCoroutine.resume(PayOrderInfo(order_id, enableSandBox).apply {
                        // Currency and amount come from the product's configuration, not from the
                        // SDK result.
                        payCurrency = nativeProduct.configCurrency
                        payAmount = nativeProduct.configAmount
                    })
                }
            }
            TextUtils.equals(resultStatus, "6001") -> {
                susCoroutine.resumeWithException(IPayService.PayExFactory.PAY_PURCHASE_CANCELED.create())
            }
            else -> {
                // Any other status is reported with the whole result map as the message and the
                // status as a numeric code.
                val extraMsg = JSON.toJSONString(payV2)
                susCoroutine.resumeWithException(
                        IPayService.PayExFactory.PAY_PURCHASE_ERROR.create(null, ConvertUtils.s2i(resultStatus), extraMsg)
                )
            }
        }
    }
}
