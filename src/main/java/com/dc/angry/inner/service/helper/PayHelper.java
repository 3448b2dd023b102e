/*
 * Builds pay-center requests that create, check and list orders, and maps pay-center errors onto
 * IPayService.PayEx kinds. Every call starts its body from withUser, which reads the current game
 * user. It sends the body through request, which unwraps the answer to its data object or throws
 * PayCenterException. createOrder and the full checkOrder log start, success and each kind of
 * failure through PayEventDelegate. The gateway and user services arrive through package-private
 * fields set by the provider's binders, and the pay API switch comes from the pay config at load.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.abstraction.impl.log.operator.PayEventDelegate;
import com.dc.angry.api.bean.pay.NativeProductInfo;
import com.dc.angry.api.bean.pay.RemoteProductItem;
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra;
import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.interfaces.pay.IProductManager;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.global.constants.CONST_SERVER;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.ExHandleUtils;

import java.util.List;
import java.util.Map;

/**
 * The pay center, reached through the SDK gateway (service "transcenter"). It answers
 * {"code": 0, "msg": ..., "data": {...}}; another code is its error, a PayCenterException.
 * Creating and checking an order are logged under the pay's trace id.
 */
@ServiceProvider(IPayHelper.class)
public class PayHelper implements IServiceLifecycle<PayHelper.Config>, IPayHelper {

    /**
     * Set by the provider's binder; request calls distribute on it.
     */
    IGatewayService mGatewayService;

    /**
     * Set by the provider's binder; withUser reads the current game user from it for every body.
     */
    IUserService mUserService;

    /**
     * Stays the default until onServiceLoad gets a non-null Config, so createOrder uses the plain
     * create-order path.
     */
    private Config config = new Config(false);

    @Override
    public void onServiceLoad(Config config) {
        if (config != null) {
            this.config = config;
        }
    }

    @Override
    public void onServiceStart() {
    }

    @Override
    public void onServiceUnload() {
    }

    @Override
    public boolean isNewPayApi() {
        return config.isNewPayApi;
    }

    /**
     * Called as (service provider, product, role, payload, pay dimension flag, channel data,
     * product manager, big-data payload, trace id).
     */
    @Override
    public ITask<OrderIdWithExtra> createOrder(String serviceProvider, NativeProductInfo product, IPayService.Role role,
                                               String payload, String payDimensionFlag, JSONObject channelData,
                                               IProductManager productManager, Map<String, Object> bigDataPayload, String traceId) {
        // uid, token, sp, pay_dimension, role and big_data come from withUser; the product fields
        // below use its configured values.
        JSONObject body = withUser(serviceProvider, payDimensionFlag, role, bigDataPayload);
        body.put("product_id", product.configPayId);
        body.put("product_name", product.productName);
        body.put("amount", product.configAmount);
        body.put("currency", product.configCurrency);
        body.put("payload", payload);
        body.put("channel_data", channelData);
        // The pay config's switch picks the endpoint: is_new_pay_api true uses the payload
        // create-order path, false the plain one.
        String path = isNewPayApi() ? CONST_SERVER.gwPath.H_PATH_CREATE_ORDER_PAYLOAD : CONST_SERVER.gwPath.H_PATH_CREATE_ORDER;
        PayEventDelegate.logStartCreateOrder(serviceProvider, role, traceId);
        // A code other than 0 from the pay center reaches doOnError as a PayCenterException;
        // gateway or parse failures arrive as whatever they threw.
        return Tasker.from(request(path, body, traceId))
                .map(data -> {
                    // fastjson maps the data object onto OrderIdWithExtra, and its order_id is
                    // what the success event records.
                    OrderIdWithExtra order = data.toJavaObject(OrderIdWithExtra.class);
                    PayEventDelegate.logCreateOrderSuccess(serviceProvider, order.order_id, traceId);
                    return order;
                })
                .doOnError(e -> {
                    PayCenterException center = e instanceof PayCenterException ? (PayCenterException) e : null;
                    // Anti-addiction refusals are told apart by their code and logged with the pay
                    // center's extra field instead of a message.
                    if (center != null && PayCenterException.isAntiAuthFailed(center.getCode())) {
                        PayEventDelegate.logCreateOrderAuthFailed(serviceProvider, "", center.getExtra(), traceId);
                    } else if (center != null) {
                        PayEventDelegate.logCreateOrderPayCenterFailed(serviceProvider, center.getCode(), center.getUserMessage(), traceId);
                    } else {
                        PayEventDelegate.logCreateOrderOtherReasonFailed(serviceProvider, ExHandleUtils.exMsg(e), traceId);
                    }
                    // Logging does not stop the error: the same throwable goes on as the failure,
                    // and convertErrorForCreateOrder is the method that turns it into a PayEx.
                    return Tasker.error(e);
                })
                .toTask();
    }

    /**
     * Shown with the purchase's product, store and receipt, the pay center checks the order at the
     * given path (the deprecated overload below).
     */
    @Override
    public ITask<PayOrderInfo> checkOrder(String orderId, String cpIdentifier, String userId, String sdkPlatformType,
                                          JSONObject clientExtra, String channelAppBillingCfg, IProductManager productManager,
                                          IPayService.Role role, Map<String, Object> extraPayloadForGateway, String platformPurchaseRespond) {
        // Maps onto the full overload: sdkPlatformType becomes the service provider, cpIdentifier
        // the pay id and platformPurchaseRespond the receipt, with an empty pay dimension,
        // signature and trace id. Because the trace id is empty, request adds no trace header.
        return checkOrder(sdkPlatformType, "", orderId, cpIdentifier, "", platformPurchaseRespond,
                CONST_SERVER.gwPath.H_PATH_QUERY_ORDER, productManager, role, extraPayloadForGateway, "");
    }

    /**
     * Called as (service provider, pay dimension flag, order id, pay id, signature, receipt, http
     * path, product manager, role, big-data payload, trace id).
     */
    @Override
    public ITask<PayOrderInfo> checkOrder(String serviceProvider, String payDimensionFlag, String orderId, String payId,
                                          String signature, String receipt, String httpPath, IProductManager productManager,
                                          IPayService.Role role, Map<String, Object> bigDataPayload, String traceId) {
        // order_id, product_id, signature and receipt are added to the withUser body; the caller
        // chooses the endpoint through httpPath.
        JSONObject body = withUser(serviceProvider, payDimensionFlag, role, bigDataPayload);
        body.put("order_id", orderId);
        body.put("product_id", payId);
        body.put("signature", signature);
        body.put("receipt", receipt);
        PayEventDelegate.logStartCheckOrder(serviceProvider, orderId, traceId);
        return Tasker.from(request(httpPath, body, traceId))
                .map(data -> {
                    PayOrderInfo order = toPayOrderInfo(data);
                    PayEventDelegate.logCheckOrderSuccess(serviceProvider, orderId, traceId, order.isSandbox());
                    return order;
                })
                .doOnError(e -> {
                    // Unlike createOrder, check failures have no anti-addiction branch: every
                    // PayCenterException is logged with its code, its message and the order id.
                    if (e instanceof PayCenterException) {
                        PayCenterException center = (PayCenterException) e;
                        PayEventDelegate.logCheckOrderPayCenterFailed(serviceProvider, center.getCode(), center.getUserMessage(), orderId, traceId);
                    } else {
                        PayEventDelegate.logCheckOrderOtherReasonFailed(serviceProvider, orderId, traceId, ExHandleUtils.exMsg(e));
                    }
                    return Tasker.error(e);
                })
                .toTask();
    }

    /**
     * Called as (signature, receipt, order id, product) for purchases of the older JSON payload.
     */
    @Override
    public ITask<PayOrderInfo> checkOldOrder(String signature, String receipt, String orderId, NativeProductInfo product) {
        // The provider, dimension, role and big-data payload are null here, and fastjson leaves
        // null values out when it serializes, so the old endpoint gets uid, token and only those
        // order fields that are not null.
        JSONObject body = withUser(null, null, null, null);
        body.put("order_id", orderId);
        // A null product sends no product_id instead of failing.
        body.put("product_id", product == null ? null : product.configPayId);
        body.put("signature", signature);
        body.put("receipt", receipt);
        // This older path has no trace id and logs no events.
        return Tasker.from(request(CONST_SERVER.gwPath.H_PATH_OLD_PCENTER_ORDER, body, null)).map(PayHelper::toPayOrderInfo).toTask();
    }

    /**
     * Called as (service provider, order ids).
     */
    @Override
    public ITask<List<OrderInfo>> queryOrderInfoList(String serviceProvider, List<String> orderIdList) {
        JSONObject body = withUser(serviceProvider, null, null, null);
        // The id list is serialized as a JSON array.
        body.put("order_ids", orderIdList);
        // The answer's orders array is mapped element by element onto OrderInfo.
        return Tasker.from(request(CONST_SERVER.gwPath.H_PATH_QUERY_ORDER, body, null))
                .map(data -> data.getJSONArray("orders").toJavaList(OrderInfo.class)).toTask();
    }

    /**
     * An anti-addiction refusal becomes PAY_CREATE_PCENTER_LIMITED, another pay center error
     * PAY_CREATE_PCENTER_ERROR, and a failure on the way PAY_CREATE_GATEWAY_ERROR.
     */
    @Override
    public Throwable convertErrorForCreateOrder(Throwable throwable) {
        // An error that is already a PayEx passes through unchanged, so converting it twice gives
        // the same result.
        if (throwable instanceof IPayService.PayEx) {
            return throwable;
        }
        if (throwable instanceof PayCenterException) {
            PayCenterException e = (PayCenterException) throwable;
            // Both pay-center kinds keep the original exception as their cause, along with its
            // code and user message; an anti-addiction code, for example, yields
            // PAY_CREATE_PCENTER_LIMITED carrying that code.
            return (PayCenterException.isAntiAuthFailed(e.getCode()) ? IPayService.PayExFactory.PAY_CREATE_PCENTER_LIMITED
                    : IPayService.PayExFactory.PAY_CREATE_PCENTER_ERROR).create(e, e.getCode(), e.getUserMessage());
        }
        // Anything else, such as a gateway failure or an unreadable answer, is wrapped as a
        // gateway error.
        return IPayService.PayExFactory.PAY_CREATE_GATEWAY_ERROR.create(throwable);
    }

    /**
     * Pay center codes 2015 (abnormal order) and 2025 (payment pending) have their own errors.
     */
    @Override
    public Throwable convertErrorForCheckOrder(Throwable throwable) {
        if (throwable instanceof IPayService.PayEx) {
            return throwable;
        }
        if (throwable instanceof PayCenterException) {
            PayCenterException e = (PayCenterException) throwable;
            // Codes other than these two fall back to PAY_CHECK_PCENTER_ERROR; all three kinds
            // keep the code and the user message.
            IPayService.PayExFactory factory = e.getCode() == CONST_SERVER.code.PAY_ITEM_ABNORMAL ? IPayService.PayExFactory.PAY_CHECK_PRODUCT_ABNORMAL
                    : e.getCode() == CONST_SERVER.code.PAY_ORDER_PENDING ? IPayService.PayExFactory.PAY_CHECK_PURCHASE_PENDING
                    : IPayService.PayExFactory.PAY_CHECK_PCENTER_ERROR;
            return factory.create(e, e.getCode(), e.getUserMessage());
        }
        // Failures that are not from the pay center become PAY_CHECK_GATEWAY_ERROR, with the
        // original as their cause.
        return IPayService.PayExFactory.PAY_CHECK_GATEWAY_ERROR.create(throwable);
    }

    @Override
    public void sendLocalizationPriceDirtyDatum(String retailId, Map<String, RemoteProductItem> productItem) {
        // Nothing is sent anywhere: the retail id and the product map, serialized by fastjson, go
        // to a warning log.
        AKLogger.warn("localization price dirty datum of retail " + retailId + ": " + JSON.toJSONString(productItem));
    }

    /**
     * Builds a fresh body on each call with the current game user's credentials; when no user is
     * signed in, uid and token are empty strings rather than absent.
     */
    private JSONObject withUser(String serviceProvider, String payDimensionFlag, IPayService.Role role, Map<String, Object> bigDataPayload) {
        JSONObject body = new JSONObject();
        ILoginService.UserInfo user = mUserService.getGameUserInfo();
        body.put("uid", user == null ? "" : user.getUid());
        body.put("token", user == null ? "" : user.getToken());
        // Null arguments are stored as null and left out of the serialized body.
        body.put("sp", serviceProvider);
        body.put("pay_dimension", payDimensionFlag);
        body.put("role", role);
        body.put("big_data", bigDataPayload);
        return body;
    }

    private ITask<JSONObject> request(String httpPath, JSONObject body, String traceId) {
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        // Every pay-center call goes to the same gateway service path; only httpPath varies.
        info.servicePath = CONST_SERVER.gwPath.S_PATH_OLD_PCENTER;
        info.httpPath = httpPath;
        // A null or empty trace id sends no header, which is why checkOldOrder and
        // queryOrderInfoList go untraced.
        if (!TextUtils.isEmpty(traceId)) {
            info.header.put(CONST_SERVER.gwHeader.GW_TRACE_ID, traceId);
        }
        info.setBody(body.toJSONString());
        return Tasker.from(mGatewayService.distribute(info))
                .map(respond -> {
                    JSONObject answer = JSON.parseObject(respond.body);
                    // getIntValue reads a missing code as 0, so an answer with no code counts as
                    // success.
                    int code = answer.getIntValue("code");
                    if (code != 0) {
                        // msg and extra are kept on the exception; extra is what the
                        // anti-addiction log in createOrder reports.
                        throw new PayCenterException(code, answer.getString("msg"), answer.getString("extra"));
                    }
                    JSONObject data = answer.getJSONObject("data");
                    // An answer without data gives an empty object, so every map step above
                    // receives non-null data.
                    return data == null ? new JSONObject() : data;
                })
                .toTask();
    }

    private static PayOrderInfo toPayOrderInfo(JSONObject data) {
        // fastjson's primitive getters read a missing sandbox as false and a missing pay_amount as
        // 0.
        PayOrderInfo order = new PayOrderInfo(data.getString("order_id"), data.getBooleanValue("sandbox"));
        order.setPayAmount(data.getFloatValue("pay_amount"));
        order.setPayCurrency(data.getString("pay_currency"));
        return order;
    }

    /**
     * Parsed from the pay section by fastjson through the annotated constructor, from the JSON key
     * is_new_pay_api.
     */
    public static class Config {
        private final boolean isNewPayApi;

        @JSONCreator
        public Config(@JSONField(name = "is_new_pay_api") boolean isNewPayApi) {
            this.isNewPayApi = isNewPayApi;
        }
    }
}
