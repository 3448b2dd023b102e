/*
 * Runs one in-app purchase as a fixed pipeline. It logs the start, checks login and the arguments,
 * and converts the client product into the provider's native product. It then creates an order at
 * the pay center and runs the platform payment. Subclasses fill in the platform steps through the
 * abstract hooks, and the platform's raw result type T goes from platformPay to afterPlatformPay,
 * which turns it into the final PayOrderInfo. The services are lateinit and are only set by
 * onPrepare, so onPrepare must run before doPay. Every failure reaches the caller as an
 * IPayService.PayEx.
 */
package com.dc.angry.abstraction.abs.pay

import android.app.Activity
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.InjectSer
import com.dc.angry.abstraction.InjectUtil
import com.dc.angry.abstraction.impl.log.operator.BigDataPayEventDelegate
import com.dc.angry.abstraction.impl.log.operator.PayEventDelegate
import com.dc.angry.abstraction.impl.log.operator.TempOldEventDelegate
import com.dc.angry.api.bean.pay.NativeProductInfo
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo
import com.dc.angry.api.interfaces.pay.IPayDelegate
import com.dc.angry.api.interfaces.pay.IProductManager
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.api.service.helper.IPayHelper
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IGatewayInnerService
import com.dc.angry.api.service.internal.IPackageInnerService
import com.dc.angry.api.service.internal.IUserService
import com.dc.angry.base.global.constants.CONST_ERROR
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.MapUtils
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class AbsPayDelegate<T>(private val mProductMgr: IProductManager) :
    IPayDelegate {

    /**
     * These services are filled by InjectUtil.inject in onPrepare; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    @InjectSer(IPayHelper::class, path = "helper/pay")
    lateinit var mPayHelper: IPayHelper

    @InjectSer(IUserService::class)
    lateinit var mUserService: IUserService

    @InjectSer(IPackageInnerService::class)
    lateinit var mPackageInnerService: IPackageInnerService

    @InjectSer(IGatewayInnerService::class)
    lateinit var mGatewayInnerService: IGatewayInnerService

    @InjectSer(IAndroidService::class)
    lateinit var mAndroidService: IAndroidService

    override fun onPrepare() {
        // Injection comes first because the product manager's preparation and every later pay step
        // rely on the injected services.
        InjectUtil.inject(this)
        mProductMgr.onPrepare()
    }

    override fun doPay(
        activity: Activity,
        clientProduct: IPayService.ClientProduct?,
        role: IPayService.Role?,
        payload: String?,
        bigDataPayload: Map<String, Any?>?
    ): ITask<PayOrderInfo> {
        // One random id per doPay call is passed to every log event and to createOrder and the
        // hooks, so all records of one purchase can be tied together.
        val traceId = UUID.randomUUID().toString()
        // The start events are logged before any validation, so a purchase rejected by
        // checkBeforePay still has a logged start.
        return Tasker.just {
            PayEventDelegate.logProcessStart(getServiceProvider(), clientProduct, role, traceId)
            TempOldEventDelegate.payStart(getServiceProvider(), getPayDimensionFlag(), role)
            BigDataPayEventDelegate.payStart(bigDataPayload)
        }
            .taskMap { checkBeforePay(clientProduct, role) }
            //转化成提供商能接受的产品数据
            .map { mProductMgr.convertAsNativeProduct(clientProduct!!) }
            .hookMap<PayOrderInfo> { productInfo, await ->
                CoroutineScope(Dispatchers.Default).launch {
                    // The non-null assertions on clientProduct and role in this chain depend on
                    // checkBeforePay having already failed the chain for null values. Any
                    // throwable from the hooks or the helpers is caught below and handed to
                    // await.onError, so the coroutine on Dispatchers.Default hands its outcome
                    // back to the task chain.
                    try {
                        // create the order at the pay center
                        beforeCreateOrder(activity, role!!, productInfo, traceId)
                        // MapUtils.forTask returns the result of the create-order task or throws.
                        // Any throwable is passed through convertCreateOrderError so that a
                        // subclass can remap pay-center errors before the outer catch sees them.
                        val payCenterCreateOrderResponse = try {
                            MapUtils.forTask(
                                mPayHelper.createOrder(
                                    getServiceProvider(),
                                    productInfo,
                                    role,
                                    payload,
                                    getPayDimensionFlag(),
                                    generateChannelData(productInfo, role),
                                    mProductMgr,
                                    bigDataPayload,
                                    traceId
                                )
                            )
                        } catch (e: Throwable) {
                            throw convertCreateOrderError(e)
                        }
                        afterCreateOrder(payCenterCreateOrderResponse)

                        // This order id labels every third-party pay event that follows.
                        val orderId = payCenterCreateOrderResponse.order_id
                        // pay through the third-party platform
                        beforePlatformPay(payCenterCreateOrderResponse)
                        // The success events are logged inside apply, so they record only a
                        // platformPay that returned. afterPlatformPay runs after this try block,
                        // so its failures skip the third-pay failure logging and go straight to
                        // the outer catch.
                        val payOrderInfo = try {
                            PayEventDelegate.logStartThirdPay(getServiceProvider(), orderId, traceId)
                            platformPay(activity, role, productInfo, payCenterCreateOrderResponse).apply {
                                PayEventDelegate.logThirdPaySuccess(getServiceProvider(), orderId, traceId)
                                TempOldEventDelegate.purchaseSuccess(getServiceProvider(), getPayDimensionFlag(), role, orderId)
                                BigDataPayEventDelegate.purchaseSuccess(orderId, bigDataPayload, getPayDimensionFlag())
                            }
                        } catch (e: Exception) {
                            // 906011: purchase canceled on the platform
                            if (e is IPayService.PayEx && e.code == CONST_ERROR.code_main.pay_platform_purchase_canceled) {
                                // A PayEx with the pay_platform_purchase_canceled code is logged
                                // as a cancel rather than a failure, but it is still rethrown
                                // below, so the task ends in an error either way.
                                PayEventDelegate.logThirdPayCanceled(getServiceProvider(), orderId, traceId)
                                TempOldEventDelegate.purchaseCanceled(getServiceProvider(), getPayDimensionFlag(), role, orderId)
                                BigDataPayEventDelegate.purchaseCanceled(orderId, bigDataPayload, getPayDimensionFlag())
                            } else {
                                // Any other exception, PayEx or not, is logged as a third-party
                                // failure with its message.
                                PayEventDelegate.logThirdPayFailed(
                                    getServiceProvider(),
                                    orderId,
                                    traceId,
                                    e.message
                                )
                                TempOldEventDelegate.purchaseFailed(getServiceProvider(), getPayDimensionFlag(), role, orderId, e)
                                BigDataPayEventDelegate.purchaseFailed(orderId, e, bigDataPayload, getPayDimensionFlag())
                            }
                            // A PayEx keeps its own code. Anything else is wrapped as
                            // PAY_PURCHASE_ERROR with the original exception passed to create.
                            throw if (e is IPayService.PayEx) e
                            else IPayService.PayExFactory.PAY_PURCHASE_ERROR.create(e)
                        }.let {
                            afterPlatformPay(
                                productInfo,
                                role,
                                payCenterCreateOrderResponse,
                                it,
                                bigDataPayload,
                                traceId
                            )
                        }
                        // The result is delivered only after afterPlatformPay has produced the
                        // PayOrderInfo.
                        await.onSuccess(payOrderInfo)
                    } catch (e: Throwable) {
                        await.onError(e)
                    }
                }
            }
            .map {
                // The process-success event uses the order id from the final PayOrderInfo, not the
                // id from the pay center response.
                PayEventDelegate.logProcessSuccess(getServiceProvider(), it.orderId, traceId)
                it
            }
            .doOnError {
                // Every error in the chain, including validation errors, is logged as a process
                // failure with the same traceId. A PayEx passes through unchanged, and anything
                // else becomes PAY_UNKNOWN.
                PayEventDelegate.logProcessFailed(getServiceProvider(), traceId, ExHandleUtils.exMsg(it))
                return@doOnError Tasker.error(
                    if (it is IPayService.PayEx) it
                    else IPayService.PayExFactory.PAY_UNKNOWN.create(it)
                )
            }
            .toTask()
    }

    /**
     * Supplies provider-specific JSON that createOrder sends with the order. Returning null is
     * allowed by the signature.
     */
    protected abstract fun generateChannelData(
        nativeProduct: NativeProductInfo,
        role: IPayService.Role
    ): JSONObject?

    protected abstract suspend fun beforeCreateOrder(
        activity: Activity,
        role: IPayService.Role,
        productInfo: NativeProductInfo,
        traceId: String
    )

    protected abstract suspend fun afterCreateOrder(payCenterResponse: OrderIdWithExtra)

    protected abstract suspend fun beforePlatformPay(payCenterResponse: OrderIdWithExtra)

    /**
     * Turns the platform's raw result into the PayOrderInfo that becomes the task's success value.
     */
    protected abstract suspend fun afterPlatformPay(
        nativeProduct: NativeProductInfo,
        role: IPayService.Role,
        payCenterCreateOrderResponse: OrderIdWithExtra,
        platformRespond: T,
        bigDataPayload: Map<String, Any?>?,
        traceId: String
    ): PayOrderInfo

    /**
     * 真正的支付流程
     */
    protected abstract suspend fun platformPay(
        activity: Activity,
        role: IPayService.Role?,
        nativeProduct: NativeProductInfo,
        payCenterResponse: OrderIdWithExtra
    ): T

    /**
     * By default, create-order errors are mapped by the pay helper. Override this to map them
     * differently.
     */
    protected open fun convertCreateOrderError(e: Throwable): Throwable = mPayHelper.convertErrorForCreateOrder(e)

    /**
     * Returns a failed task instead of throwing, so the taskMap in doPay stops the chain before
     * any product conversion or order creation.
     */
    protected fun checkBeforePay(
        clientProduct: IPayService.ClientProduct?,
        role: IPayService.Role?
    ): ITask<Unit> {
        // Login is checked before the arguments, so a logged-out call reports PAY_NOT_LOGIN even
        // when its arguments are also invalid.
        if (!mUserService.isGameUserLogin) {
            PayEventDelegate.logNotLogin(getServiceProvider(), "pay", clientProduct, role)
            return Tasker.error(IPayService.PayExFactory.PAY_NOT_LOGIN.create())
        }
        // Because && binds tighter than ||, the role fields are checked only when isNewPayApi is
        // false. For example, a role with an empty roleName passes under the new API but fails
        // under the old one. Under either API, a null role or an empty productId fails.
        return if (checkProductInvalid(clientProduct) || role == null
            || !mPayHelper.isNewPayApi() && checkRoleInfoInvalid(role)
        ) {
            // Both inputs are serialized into the error message, so the failed task carries the
            // exact product and role that were rejected.
            val clientProductInfo = "product info: ${JSON.toJSONString(clientProduct)}"
            val clientRoleInfo = "role info: ${JSON.toJSONString(role)}"
            PayEventDelegate.logParamError(getServiceProvider(), "pay", clientProduct, role)
            Tasker.error(
                IPayService.PayExFactory.PAY_PARAM_ERROR.create(
                    null,
                    CONST_ERROR.code_sub.pay_args_illegal,
                    "${clientProductInfo} || ${clientRoleInfo}"
                )
            )
        } else Tasker.success(Unit)
    }

    override fun getProductManager(): IProductManager {
        return mProductMgr
    }

    /**
     * The product is invalid when it is null or its productId is null or empty.
     */
    private fun checkProductInvalid(info: IPayService.ClientProduct?) =
        info == null || TextUtils.isEmpty(info.productId)

    /**
     * The role is invalid when any one of roleId, roleName or serverId is null or empty.
     */
    private fun checkRoleInfoInvalid(info: IPayService.Role?) = info == null
            || TextUtils.isEmpty(info.roleId)
            || TextUtils.isEmpty(info.roleName)
            || TextUtils.isEmpty(info.serverId)
}
