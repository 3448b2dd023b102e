/*
 * Supplies the pay-delegate steps for providers whose payment needs no preparation. The hooks
 * around order creation and the provider call do nothing. After the provider returns its
 * PayOrderInfo, that result is serialized to JSON and sent to the pay center's order-query path,
 * and the answer becomes the order the caller gets. The check and the error conversion go through
 * the helper inherited from AbsPayDelegate.
 */
package com.dc.angry.abstraction.abs.pay

import android.app.Activity
import com.alibaba.fastjson.JSON
import com.dc.angry.api.bean.pay.NativeProductInfo
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo
import com.dc.angry.api.interfaces.pay.IProductManager
import com.dc.angry.api.interfaces.pay.IQuickPayDelegate
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.base.global.constants.CONST_SERVER
import com.dc.angry.utils.common.MapUtils

/**
 * Quick pay: the order is created at the pay center, paid on the provider's side, whose result is a
 * PayOrderInfo, and then checked at the pay center, which answers the order as paid.
 */
abstract class AbsOrderQuickPayDelegate(productMgr: IProductManager) :
    AbsPayDelegate<PayOrderInfo>(productMgr), IQuickPayDelegate {

    /**
     * Nothing is checked or prepared around order creation or the provider call, so these three
     * hooks are empty; an override in a subclass stays open to further overriding.
     */
    override suspend fun beforeCreateOrder(
        activity: Activity,
        role: IPayService.Role,
        productInfo: NativeProductInfo,
        traceId: String
    ) {
    }

    override suspend fun afterCreateOrder(payCenterResponse: OrderIdWithExtra) {
    }

    override suspend fun beforePlatformPay(payCenterResponse: OrderIdWithExtra) {
    }

    /**
     * The provider's result is shown to the pay center as the receipt of the order.
     */
    override suspend fun afterPlatformPay(
        nativeProduct: NativeProductInfo,
        role: IPayService.Role,
        payCenterCreateOrderResponse: OrderIdWithExtra,
        platformRespond: PayOrderInfo,
        bigDataPayload: Map<String, Any?>?,
        traceId: String
    ): PayOrderInfo = try {
        // The order id comes from the pay center's create answer and the pay id from the config
        // product. The provider's result goes as the JSON receipt. The method's result is whatever
        // MapUtils.forTask yields from the helper's check task.
        MapUtils.forTask(
            mPayHelper.checkOrder(
                getServiceProvider(),
                getPayDimensionFlag(),
                payCenterCreateOrderResponse.order_id,
                nativeProduct.configPayId,
                "",
                JSON.toJSONString(platformRespond),
                CONST_SERVER.gwPath.H_PATH_QUERY_ORDER,
                productManager,
                role,
                bigDataPayload,
                traceId
            )
        )
    } catch (e: Throwable) {
        // Every failure, including one thrown by forTask, is converted by the helper before it
        // reaches the caller.
        throw mPayHelper.convertErrorForCheckOrder(e)
    }
}
