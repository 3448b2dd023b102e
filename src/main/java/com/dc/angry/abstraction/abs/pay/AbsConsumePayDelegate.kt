/*
 * Runs in-app purchases for stores whose purchases must be consumed after they are bought, with a
 * subclass supplying the store connection, purchase conversion, unconsumed-purchase query and
 * consume call. A pay call checks for a leftover purchase of the product and settles that one
 * instead of buying again. Otherwise it creates an order at the pay center, pays on the store,
 * checks the purchase with the pay center and then consumes it. Each flow connects to the store,
 * reads unconsumed purchases through one callback-to-coroutine bridge, and verifies each purchase
 * before consuming it. Purchases found after the first gateway connection are settled in the
 * background and held in a cache until a listener takes them.
 */
package com.dc.angry.abstraction.abs.pay

import android.app.Activity
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.impl.log.operator.BigDataPayEventDelegate
import com.dc.angry.abstraction.impl.log.operator.PayEventDelegate
import com.dc.angry.abstraction.impl.log.operator.TempOldEventDelegate
import com.dc.angry.abstraction.impl.pay.IabCommonResult
import com.dc.angry.abstraction.impl.pay.PurchaseResult
import com.dc.angry.abstraction.impl.pay.exception.PayQueryException
import com.dc.angry.api.bean.pay.NativeProductInfo
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra
import com.dc.angry.api.bean.service.pay.data.OrderInfo
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener
import com.dc.angry.api.interfaces.pay.IConsumePayDelegate
import com.dc.angry.api.interfaces.pay.IConsumeProductManager
import com.dc.angry.api.service.external.IPayService
import com.dc.angry.api.service.helper.IPayHelper
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.arch.action.Action2
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.global.constants.CONST_ERROR
import com.dc.angry.base.global.constants.CONST_SERVER
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.MapUtils
import com.dc.angry.utils.common.StringUtils
import com.dc.angry.utils.log.Agl
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Store-specific subclasses fill in the abstract methods. The suspending flows here call them from
 * coroutines on Dispatchers.Default or Dispatchers.IO, and each flow calls connectPlatform before
 * reading or consuming purchases.
 */
abstract class AbsConsumePayDelegate<T>(private val mProductMgr: IConsumeProductManager) :
    AbsPayDelegate<T>(mProductMgr), IConsumePayDelegate<T> {
    /**
     * Keeps auto-consumed orders until a listener is registered. It is keyed by orderId, so a
     * second result for the same order replaces the first; each placeholder "-1" is kept apart.
     */
    private val orderCache: HashMap<String, PayOrderInfo> = HashMap()
    /**
     * Receives settled background orders; while it is null, notifyConsumeChange only stores them
     * in orderCache.
     */
    private var autoConsumeListener: Action1<PayOrderInfo?>? = null

    /**
     * Passed to connectPlatform so the subclass knows which flow is connecting: autoConsume, pay,
     * checkUnconsumed, consumeOrder or queryOrders.
     */
    protected enum class PayStage {
        autoConsume, pay, checkUnconsumed, consumeOrder, queryOrders, pending
    }

    /**
     * Called before every store query or consume in this class; an exception thrown here ends the
     * calling flow.
     */
    protected abstract suspend fun connectPlatform(stage: PayStage)

    /**
     * Maps a store purchase to the fields read here: payId, developerPayload, signature and
     * receipt.
     */
    protected abstract fun convertPurchaseResult(purchase: T): PurchaseResult

    /**
     * Must call the callback with the result and a function giving a purchase's pay id;
     * queryUnconsumedOrders reads getObj() as the purchase list on success and uses the function
     * to filter by pay id.
     */
    protected abstract fun queryPlatformUnconsumedOrders(callback: Action2<IabCommonResult, Func1<T, String>>)

    /** Consumes the store purchase of the order, closing it on the store's side. */
    protected abstract suspend fun consumePlatformOrder(purchase: T, orderId: String)

    /** The pay center's path that checks this store's purchases. */
    protected abstract fun getCheckOrderHttpPath(): String

    override fun onPrepare() {
        super.onPrepare()
        // The monitor removes itself after its first onConnected, so background settling runs once
        // per onPrepare, after the gateway connects.
        mGatewayInnerService.registerGatewayMonitor(object : IGatewayNetworkChangeListener.DefaultGatewayTcpMonitor() {
            override fun onConnected() {
                autoConsumeOrders()
                mGatewayInnerService.unregisterGatewayMonitor(this)
            }
        })
    }

    override fun doPayAfterCheck(
        activity: Activity,
        clientProduct: IPayService.ClientProduct?,
        role: IPayService.Role?,
        payload: String?,
        bigDataPayload: Map<String, Any>?
    ): ITask<PayOrderInfo> {
        // One traceId ties together all event logs of this pay attempt.
        val traceId = UUID.randomUUID().toString()
        return Tasker.just {
            PayEventDelegate.logPayAfterCheckProcessStart(getServiceProvider(), clientProduct, role, traceId)
        }
            .taskMap<Unit> { checkBeforePay(clientProduct, role) }
            .map { mProductMgr.convertAsNativeProduct(clientProduct!!) }
            .hookMap<PayOrderInfo> { nativeProduct, await ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        // If the store still holds an unconsumed purchase of this product, it is
                        // checked and consumed, and that order is returned marked unconsumed. In
                        // that case no new order is created and no store payment starts.
                        if (MapUtils.forTask(checkUnconsumedOrder(clientProduct!!.productId))) {
                            // 存在未消耗订单时先补单消耗
                            val consumedOrderInfo = MapUtils.forTask(consumeOrder(clientProduct.productId, true))
                            consumedOrderInfo.setIsUnconsumed(true)
                            await.onSuccess(consumedOrderInfo)
                        } else {
                            // New-purchase path: beforeCreateOrder connects to the store and fails
                            // if a purchase is still unconsumed, then the order is created, paid
                            // on the store, checked and consumed in that order.
                            PayEventDelegate.logProcessStart(getServiceProvider(), nativeProduct, role, traceId)
                            TempOldEventDelegate.payStart(getServiceProvider(), getPayDimensionFlag(), role)
                            BigDataPayEventDelegate.payStart(bigDataPayload)

                            // 下单
                            beforeCreateOrder(activity, role!!, nativeProduct, traceId)
                            val createOrderResponse = try {
                                MapUtils.forTask(
                                    mPayHelper.createOrder(
                                        getServiceProvider(),
                                        nativeProduct,
                                        role,
                                        payload,
                                        getPayDimensionFlag(),
                                        generateChannelData(nativeProduct, role),
                                        mProductMgr,
                                        bigDataPayload,
                                        traceId
                                    )
                                )
                            } catch (e: Throwable) {
                                // Any create-order error is turned into a pay error by
                                // convertCreateOrderError before it leaves the coroutine.
                                throw convertCreateOrderError(e)
                            }
                            afterCreateOrder(createOrderResponse)

                            // The pay center order id is used in the purchase logs and
                            // afterPlatformPay passes it to checkOrderWithConsume.
                            val orderId = createOrderResponse.order_id

                            // 第三方平台支付
                            beforePlatformPay(createOrderResponse)
                            val platformResponse = try {
                                PayEventDelegate.logStartThirdPay(getServiceProvider(), orderId, traceId)
                                val response = platformPay(activity, role, nativeProduct, createOrderResponse)
                                PayEventDelegate.logThirdPaySuccess(getServiceProvider(), orderId, traceId)
                                TempOldEventDelegate.purchaseSuccess(getServiceProvider(), getPayDimensionFlag(), role, orderId)
                                BigDataPayEventDelegate.purchaseSuccess(orderId, bigDataPayload, getPayDimensionFlag())
                                response
                            } catch (e: Exception) {
                                // A user cancel is logged apart from other failures but is still
                                // thrown. An error that is not a PayEx becomes PAY_PURCHASE_ERROR.
                                if (e is IPayService.PayEx && e.code == CONST_ERROR.code_main.pay_platform_purchase_canceled) {
                                    PayEventDelegate.logThirdPayCanceled(getServiceProvider(), orderId, traceId)
                                    TempOldEventDelegate.purchaseCanceled(getServiceProvider(), getPayDimensionFlag(), role, orderId)
                                    BigDataPayEventDelegate.purchaseCanceled(orderId, bigDataPayload, getPayDimensionFlag())
                                } else {
                                    PayEventDelegate.logThirdPayFailed(getServiceProvider(), orderId, traceId, e.message)
                                    TempOldEventDelegate.purchaseFailed(getServiceProvider(), getPayDimensionFlag(), role, orderId, e)
                                    BigDataPayEventDelegate.purchaseFailed(orderId, e, bigDataPayload, getPayDimensionFlag())
                                }
                                throw if (e is IPayService.PayEx) e else IPayService.PayExFactory.PAY_PURCHASE_ERROR.create(e)
                            }
                            val payOrderInfo = afterPlatformPay(
                                nativeProduct,
                                role,
                                createOrderResponse,
                                platformResponse,
                                bigDataPayload,
                                traceId
                            )
                            await.onSuccess(payOrderInfo)
                        }
                    } catch (e: Throwable) {
                        // Every failure in the coroutine reaches the task through await.onError,
                        // so the hookMap step always completes.
                        await.onError(e)
                    }
                }
            }
            .map {
                PayEventDelegate.logProcessSuccess(getServiceProvider(), it.orderId, traceId)
                it
            }
            .doOnError {
                PayEventDelegate.logProcessFailed(getServiceProvider(), traceId, ExHandleUtils.exMsg(it))
                // Logs the failure and passes it on as a PayEx, wrapping any other error as
                // PAY_UNKNOWN.
                Tasker.error(if (it is IPayService.PayEx) it else IPayService.PayExFactory.PAY_UNKNOWN.create(it))
            }
            .toTask()
    }

    /**
     * Settles every unconsumed purchase the store reports, across all products, and hands each
     * result to notifyConsumeChange.
     */
    private fun autoConsumeOrders() {

        CoroutineScope(Dispatchers.Default).launch {

            try {
                connectPlatform(PayStage.autoConsume)

                val purchases = queryUnconsumedOrders(null)

                for (purchase in purchases) {
                    try {
                        val info =
                            mProductMgr.convertAsNativeProduct(convertPurchaseResult(purchase).payId)
                                ?: continue
                        val order = consumeOrderChecker(purchase, info)
                        notifyConsumeChange(order)
                    } catch (e: Throwable) {
                        // A failure on one purchase is logged and the loop moves on, so one bad
                        // purchase does not block the rest.
                        Agl.d(ExHandleUtils.exMsg(e))
                        continue
                    }
                }
            } catch (e: Throwable) {
                // Connect or query failures are only logged; nothing is delivered to the listener.
                Agl.d(ExHandleUtils.exMsg(e))
            }
        }
    }

    /**
     * Registering flushes any orders cached before this call. Both methods are synchronized, so
     * registration and caching do not interleave.
     */
    @Synchronized
    override fun registerAutoConsumeListener(autoConsumeListener: Action1<PayOrderInfo?>?) {
        this.autoConsumeListener = autoConsumeListener
        Agl.d(AUTO_CONSUME_CHANNEL_LOG + "registerAutoConsumeListener")
        // A null argument adds nothing and only delivers what is already cached.
        notifyConsumeChange(null)
    }

    @Synchronized
    override fun notifyConsumeChange(payOrderInfo: PayOrderInfo?) {
        if (payOrderInfo != null) {
            val orderId: String = payOrderInfo.orderId
            // Orders without an id come in as "-1" and get the key "-1#" plus the current cache
            // size, so they do not overwrite each other. For example, two of them in a row into an
            // empty cache are stored as "-1#0" and "-1#1".
            orderCache[if (orderId == "-1") "-1#${orderCache.size}" else orderId] = payOrderInfo
            Agl.d(AUTO_CONSUME_CHANNEL_LOG + payOrderInfo.orderId)
        }
        if (autoConsumeListener == null) {
            return
        }
        for (orderId in orderCache.keys) {
            autoConsumeListener?.call(orderCache[orderId])
        }
        // The cache is emptied once all entries are delivered, so each cached order reaches the
        // listener once.
        orderCache.clear()
    }

    /**
     * Gives the order id stored with a purchase. A JSON payload such as {"orderId":"123"} yields
     * "123", and JSON without that field yields "". A non-JSON payload is returned as it is, and a
     * null payload yields "".
     */
    private fun extractOrderIdFromPayload(purchaseUnconsumed: T): String {
        var payload: String? = convertPurchaseResult(purchaseUnconsumed).developerPayload
        if (StringUtils.isValidJson(payload)) {
            val payloadObj = JSON.parseObject(payload)
            payload = payloadObj.getString("orderId")
            if (payload != null) {
                return payload
            }
        } else if (payload != null) {
            return payload
        }
        return ""
    }

    /**
     * A JSON developer payload marks an older purchase, which is checked through checkOldOrder
     * with the placeholder id "-1". Any other payload is taken as the order id itself and checked
     * through checkOrder without a role or trace id.
     */
    protected suspend fun consumeOrderChecker(
        purchaseUnconsumed: T,
        productInfo: NativeProductInfo?
    ): PayOrderInfo {
        val payload = convertPurchaseResult(purchaseUnconsumed).developerPayload
        return if (StringUtils.isValidJson(payload)) {
            checkOldOrderWithConsume(purchaseUnconsumed, "-1", productInfo)
        } else {
            checkOrderWithConsume(payload, purchaseUnconsumed, null, null, "")
        }
    }

    private suspend fun checkOldOrderWithConsume(
        purchase: T, oid: String,
        productInfo: NativeProductInfo?
    ): PayOrderInfo {
        val purResult: PurchaseResult = convertPurchaseResult(purchase)
        return try {
            // The pay center verifies the purchase's signature and receipt before anything is
            // consumed.
            val orderInfo = MapUtils.forTask(
                mPayHelper.checkOldOrder(
                    purResult.signature,
                    purResult.receipt,
                    oid,
                    productInfo
                )
            )
            if (TextUtils.isEmpty(orderInfo.orderId)) orderInfo.orderId =
                "-1" // 消耗了无订单是正常的，orderId可能为空，简单复制一个无用值
            // Consumes only after a successful check. A failed check that is not PAY_ITEM_ABNORMAL
            // leaves the purchase unconsumed on the store, so a later query still finds it.
            consumePlatformOrder(purchase, oid)
            orderInfo
        } catch (e: IPayHelper.PayCenterException) {
            // 支付中心返回 2015 时仍消耗平台订单，再抛出异常
            if (e.code == CONST_SERVER.code.PAY_ITEM_ABNORMAL) {
                consumePlatformOrder(purchase, oid)
            }
            throw e
        }
    }

    /**
     * Verifies a store purchase with the pay center through this store's check path, then consumes
     * it; subclasses may override this.
     */
    protected open suspend fun checkOrderWithConsume(
        orderId: String,
        purchase: T,
        role: IPayService.Role?,
        bigDataPayload: Map<String, Any?>?,
        traceId: String?
    ): PayOrderInfo {
        val purResult: PurchaseResult = convertPurchaseResult(purchase)
        return try {
            val orderInfo = MapUtils.forTask(
                mPayHelper.checkOrder(
                    getServiceProvider(),
                    getPayDimensionFlag(),
                    orderId,
                    purResult.payId,
                    purResult.signature,
                    purResult.receipt,
                    getCheckOrderHttpPath(),
                    mProductMgr,
                    role,
                    bigDataPayload,
                    traceId
                )
            )
            // An empty orderId takes the checked order's id, or the placeholder "-1" without one,
            // so later steps never see an empty id.
            if (TextUtils.isEmpty(orderInfo.orderId)) orderInfo.orderId = if (TextUtils.isEmpty(orderId)) "-1" else orderId
            // Consuming comes after the check, so a check failure other than PAY_ITEM_ABNORMAL
            // leaves the purchase on the store for a later query.
            consumePlatformOrder(purchase, orderId)
            orderInfo
        } catch (e: IPayHelper.PayCenterException) {
            // 支付中心返回 2015 时仍消耗平台订单，再抛出异常
            if (e.code == CONST_SERVER.code.PAY_ITEM_ABNORMAL) {
                consumePlatformOrder(purchase, orderId)
            }
            throw e
        }
    }

    override suspend fun afterCreateOrder(payCenterResponse: OrderIdWithExtra) {
    }

    override suspend fun beforePlatformPay(payCenterResponse: OrderIdWithExtra) {
    }

    /**
     * Turns the callback query into a suspending call that resumes with the purchases or with the
     * error. A null payIds returns every purchase, and a list keeps only purchases whose pay id is
     * in it.
     */
    private suspend fun queryUnconsumedOrders(payIds: List<String>?): List<T> = suspendCoroutine { continuation ->
        CoroutineScope(Dispatchers.IO).launch {
            try {
                queryPlatformUnconsumedOrders { result, payIdOf ->
                    if (result.isSuccess()) {
                        @Suppress("UNCHECKED_CAST")
                        val purchases = (result.getObj() as? List<T>).orEmpty()
                        continuation.resume(
                            if (payIds == null) purchases
                            else purchases.filter { payIds.contains(payIdOf.call(it)) }
                        )
                    } else {
                        // A failed query becomes a PayQueryException carrying the store's code and
                        // user message, which callers copy into PAY_QUERY_UNCONSUMED_ERROR.
                        continuation.resumeWithException(
                            PayQueryException.create(result.getMessage()).code(result.getCode())
                                .userMessage(result.getUserMessage())
                        )
                    }
                }
            } catch (e: Throwable) {
                // An exception thrown by the subclass query itself also resumes the waiting
                // caller, so it never hangs on that path.
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Runs just before order creation and fails the purchase when the store cannot be reached or
     * when this product's pay id still has an unconsumed purchase.
     */
    override suspend fun beforeCreateOrder(
        activity: Activity,
        role: IPayService.Role,
        productInfo: NativeProductInfo,
        traceId: String
    ) {
        try {
            PayEventDelegate.logStartConnectThird(getServiceProvider(), traceId)
            connectPlatform(PayStage.pay)
        } catch (e: Exception) {
            PayEventDelegate.logConnectThirdFailed(getServiceProvider(), e.message, traceId)
            throw e
        }
        val purchases: List<T>
        try {
            PayEventDelegate.logStartQueryUnconsumedOrder(getServiceProvider(), traceId)
            purchases = queryUnconsumedOrders(arrayListOf(productInfo.configPayId))
        } catch (e: Throwable) {
            PayEventDelegate.logQueryUnconsumedOrderFailed(getServiceProvider(), traceId, e.message)
            // Only a PayQueryException supplies a code and user message; any other error passes
            // null for both.
            val queryEx = e as? PayQueryException
            throw IPayService.PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(
                e,
                queryEx?.code,
                queryEx?.userMessage
            )
        }
        if (!purchases.isEmpty()) {
            // Only the first matching purchase is used to log the existing order id before the
            // purchase is refused.
            val existOrderId = extractOrderIdFromPayload(purchases[0])
            PayEventDelegate.logExistUnconsumedOrder(getServiceProvider(), existOrderId, traceId)
            TempOldEventDelegate.orderUnconsumed(
                getServiceProvider(),
                getPayDimensionFlag(),
                role,
                existOrderId
            )
            throw IPayService.PayExFactory.PAY_PRODUCT_UNCONSUMED.create()
        }
    }

    /**
     * Checks and consumes the fresh purchase against the order id created for it, then fills gaps
     * in the result from the product configuration.
     */
    override suspend fun afterPlatformPay(
        nativeProduct: NativeProductInfo,
        role: IPayService.Role,
        payCenterCreateOrderResponse: OrderIdWithExtra,
        platformRespond: T,
        bigDataPayload: Map<String, Any?>?,
        traceId: String
    ): PayOrderInfo {
        return try {
            val oid: String = payCenterCreateOrderResponse.order_id
            val order =
                checkOrderWithConsume(oid, platformRespond, role, bigDataPayload, traceId)
            // If either the amount or the currency is missing, both are taken from the configured
            // product. For example, payAmount 0f with currency "USD" becomes configAmount with
            // configCurrency.
            if (order.payAmount == 0f || TextUtils.isEmpty(order.payCurrency)) {
                order.payAmount = nativeProduct.configAmount
                order.payCurrency = nativeProduct.configCurrency
            }
            if (TextUtils.isEmpty(order.orderId)) order.orderId = oid
            order
        } catch (e: Throwable) {
            // Any failure, including the PayCenterException rethrown after PAY_ITEM_ABNORMAL, is
            // passed through mPayHelper.convertErrorForCheckOrder.
            throw mPayHelper.convertErrorForCheckOrder(e)
        }
    }

    override fun checkUnconsumedOrder(productId: String?): ITask<Boolean> {
        // Login and product id are checked once when the task is built and again when it runs.
        if (!mUserService.isGameUserLogin) {
            return Tasker.error(IPayService.PayExFactory.PAY_NOT_LOGIN.create())
        }
        if (productId.isNullOrBlank()) {
            return Tasker.error(IPayService.PayExFactory.PAY_PARAM_ERROR.create(CONST_ERROR.code_sub.pay_product_id_nil))
        }
        return Tasker.just {
            if (!mUserService.isGameUserLogin) {
                throw IPayService.PayExFactory.PAY_NOT_LOGIN.create()
            }
            if (productId.isNullOrBlank()) {
                throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(CONST_ERROR.code_sub.pay_product_id_nil)
            }
            // Maps the client product id to its store pay id; an unknown product fails with
            // pay_product_id_not_found.
            mProductMgr.getProductPayId(productId)
                ?: throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(
                    null,
                    CONST_ERROR.code_sub.pay_product_id_not_found,
                    "传入的商品id：$productId"
                )
        }
            .hookMap<Boolean> { payId, await ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        PayEventDelegate.logStartCheckUnconsumedOrder(getServiceProvider(), productId)
                        connectPlatform(PayStage.checkUnconsumed)
                        val unconsumedOrders = try {
                            queryUnconsumedOrders(arrayListOf(payId))
                        } catch (e: Exception) {
                            val queryEx = e as? PayQueryException
                            throw IPayService.PayExFactory.PAY_QUERY_UNCONSUMED_ERROR.create(
                                e,
                                queryEx?.code,
                                queryEx?.userMessage
                            )
                        }
                        // True when at least one unconsumed purchase matches this pay id.
                        await.onSuccess(unconsumedOrders.isNotEmpty())
                    } catch (e: Exception) {
                        // Errors that are not a PayEx, including a failed connect, become
                        // PAY_UNKNOWN.
                        await.onError(e as? IPayService.PayEx ?: IPayService.PayExFactory.PAY_UNKNOWN.create(e))
                    }
                }
            }
            .map {
                PayEventDelegate.logCheckUnconsumedOrderSuccess(getServiceProvider(), productId)
                it
            }
            .doOnError {
                // Logs the failure and passes the same error on unchanged.
                PayEventDelegate.logCheckUnconsumedOrderFail(getServiceProvider(), productId)
                Tasker.error(it)
            }
            .toTask()
    }

    /**
     * Checks and consumes the pending store purchase of one client product and returns its order.
     * It fails with PAY_PARAM_ERROR when the product is unknown or has nothing unconsumed.
     */
    override fun consumeOrder(clientProductId: String?, isUnconsumed: Boolean): ITask<PayOrderInfo> {
        if (!mUserService.isGameUserLogin) {
            PayEventDelegate.logNotLogin(getServiceProvider(), "consumeOrder", clientProductId)
            return Tasker.error(IPayService.PayExFactory.PAY_NOT_LOGIN.create())
        }
        if (TextUtils.isEmpty(clientProductId)) {
            PayEventDelegate.logParamError(getServiceProvider(), "consumeOrder", clientProductId)
            return Tasker.error(IPayService.PayExFactory.PAY_PARAM_ERROR.create(CONST_ERROR.code_sub.pay_product_id_nil))
        }
        return ITask { await ->
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    connectPlatform(PayStage.consumeOrder)
                    val payId = mProductMgr.getProductPayId(clientProductId)
                        ?: throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(
                            null,
                            CONST_ERROR.code_sub.pay_product_id_not_found,
                            "传入的商品id：$clientProductId"
                        )
                    val unconsumedOrders = queryUnconsumedOrders(arrayListOf(payId))
                    if (unconsumedOrders.isEmpty()) {
                        throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(
                            null,
                            CONST_ERROR.code_sub.pay_product_id_not_found,
                            "订单不存在！请检查商品是否正确！"
                        )
                    }
                    val info = mProductMgr.convertAsNativeProduct(payId)
                    // Only the first unconsumed purchase of this pay id is settled per call.
                    val order = consumeOrderChecker(unconsumedOrders[0], info)
                    await.onSuccess(order)
                } catch (e: Throwable) {
                    await.onError(if (e is IPayService.PayEx) e else IPayService.PayExFactory.PAY_UNKNOWN.create(e))
                }
            }
        }
    }

    override fun generateChannelData(
        nativeProduct: NativeProductInfo,
        role: IPayService.Role
    ): JSONObject? {
        // By default no channel data is sent with createOrder.
        return null
    }

    /**
     * Lists pay center orders behind the store's current unconsumed purchases, using each
     * purchase's developer payload as the order id sent to the pay center.
     */
    override fun queryOrderInfoList(): ITask<List<OrderInfo>> {
        return Tasker.empty<Unit>()
            .hookMap<List<OrderInfo>> { _, await ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        connectPlatform(PayStage.queryOrders)
                        val purchases = queryUnconsumedOrders(null)
                        val orderIds = ArrayList<String>()

                        for (purchase in purchases) {
                            orderIds.add(convertPurchaseResult(purchase).developerPayload)
                        }

                        // With no unconsumed purchases it returns an empty list without calling
                        // the pay center.
                        if (orderIds.isEmpty()) {
                            await.onSuccess(ArrayList())
                            return@launch
                        }

                        val orderInfoList =
                            MapUtils.forTask(mPayHelper.queryOrderInfoList(getServiceProvider(), orderIds))

                        // 补充商品价格
                        for (orderInfo in orderInfoList) {
                            // Orders whose product has no remote product info keep the price the
                            // pay center returned.
                            mProductMgr.getRemoteProductByProductId(orderInfo.product_id)
                                ?.apply { orderInfo.price = this.price }
                        }

                        await.onSuccess(orderInfoList)
                    } catch (e: Throwable) {
                        // The error is reported to the task before it is logged; errors that are
                        // not a PayEx become PAY_UNKNOWN.
                        await.onError(if (e is IPayService.PayEx) e else IPayService.PayExFactory.PAY_UNKNOWN.create(e))
                        Agl.d(ExHandleUtils.exMsg(e))
                    }
                }
            }
            .toTask()
    }

    companion object {
        /**
         * Prefix for log lines about auto-consumed orders and listener registration.
         */
        private const val AUTO_CONSUME_CHANNEL_LOG = "autoConsumeOrder: "
    }
}
