/*
 * Declares the payment contract. pay and payAfterCheckUnconsumedOrder take the same product, role,
 * default coin number and extra-parameter map, return a task yielding PayOrderInfo, and carry
 * identical Aop handler lists. Further members cover localized prices, an auto-consume listener,
 * consuming an order by id, change notification and an unconsumed-order check. Payment failures
 * come from PayExFactory, whose enum constants pair a CONST_ERROR.code_main code with a
 * description and produce PayEx. PayEx's constructor is private, so the factory is the way PayEx
 * is created.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.api.aop.ano.Aops;
import com.dc.angry.api.bean.pay.ProductLocalizePrice;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.List;
import java.util.Map;

public interface IPayService {
    /**
     * The Aops container holds more than one Aop on the same method, with SyncMethodHandler listed
     * first and LogViewHandler second.
     */
    @Aops({
            @Aop(useString = "com.dc.angry.inner.aop.handler.SyncMethodHandler"),
            @Aop(useString = "com.dc.angry.inner.aop.handler.LogViewHandler"),
    })
    ITask<PayOrderInfo> pay(ClientProduct clientProduct, Role role, String defaultCoinNum, Map<String, Object> extParams);

    @Aops({
            @Aop(useString = "com.dc.angry.inner.aop.handler.SyncMethodHandler"),
            @Aop(useString = "com.dc.angry.inner.aop.handler.LogViewHandler"),
    })
    ITask<PayOrderInfo> payAfterCheckUnconsumedOrder(ClientProduct clientProduct, Role role, String defaultCoinNumber, Map<String, Object> extParams);

    List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIdList);

    void registerAutoConsumeListener(Action1<PayOrderInfo> action);

    ITask<PayOrderInfo> consumeOrder(String orderId);

    void notifyConsumeChange(PayOrderInfo order);

    ITask<Boolean> checkUnconsumedOrder(String productId);

    /**
     * The public mutable fields start as "" rather than null, so any field left unset reads as an
     * empty string.
     */
    class ClientProduct {
        public String productId = "";
        public String productName = "";
    }

    /**
     * All seven fields default to "", so a Role built without setting roleLevel or serverId still
     * carries empty strings there.
     */
    class Role {
        public String roleId = "";
        public String roleName = "";
        public String roleLevel = "";
        public String roleVipLevel = "";
        public String showId = "";
        public String serverId = "";
        public String serverName = "";
    }

    class PayEx extends DcEx {
        private PayEx(String message, int errorCode, Throwable innerException, Integer innerCode, String innerMessage) {
            super(message, errorCode, innerException, innerCode, innerMessage);
        }
    }

    enum PayExFactory implements IExFactory<PayEx> {
        PAY_NOT_LOGIN(CONST_ERROR.code_main.pay_not_login, "调用支付相关接口时，用户还未登录"),
        PAY_PARAM_ERROR(CONST_ERROR.code_main.pay_param_error, "调用接口时，传参存在问题"),
        PAY_CONNECT_PLATFORM_FAILED(CONST_ERROR.code_main.pay_connect_platform_failed, "无法连接第三方平台"),
        PAY_QUERY_UNCONSUMED_ERROR(CONST_ERROR.code_main.pay_query_unconsumed_failed, "SDK调用第三平台的查询未消耗订单接口时，发生了异常"),
        PAY_PRODUCT_UNCONSUMED(CONST_ERROR.code_main.pay_product_unconsumed, "检测到该商品存在未消耗订单"),
        PAY_CREATE_PCENTER_LIMITED(CONST_ERROR.code_main.pay_create_order_user_limit, "未成年人创建订单时，支付中心返回了金额超出限额的错误"),
        PAY_CREATE_PCENTER_ERROR(CONST_ERROR.code_main.pay_create_order_pcenter_error, "SDK向支付中心发起创建订单时，支付中心返回了失败的结果"),
        PAY_CREATE_TOKEN_ERROR(CONST_ERROR.code_main.pay_create_order_token_error, "创建订单时，网关返回了Token异常的错误"),
        PAY_CREATE_GATEWAY_ERROR(CONST_ERROR.code_main.pay_create_order_gateway_error, "创建订单时，网关请求出现了异常"),
        PAY_PURCHASE_ERROR(CONST_ERROR.code_main.pay_platform_purchase_error, "SDK调用第三方支付接口进行支付时，发生了异常"),
        PAY_PURCHASE_CANCELED(CONST_ERROR.code_main.pay_platform_purchase_canceled, "SDK调用第三方支付接口进行支付时，用户取消了支付操作"),
        PAY_CHECK_PCENTER_ERROR(CONST_ERROR.code_main.pay_check_order_pcenter_error, "SDK向支付中心发起验证订单时，支付中心返回了失败的结果"),
        PAY_CHECK_TOKEN_ERROR(CONST_ERROR.code_main.pay_check_order_token_error, "验证订单时，网关返回了Token异常的错误"),
        PAY_CHECK_GATEWAY_ERROR(CONST_ERROR.code_main.pay_check_order_gateway_error, "验证订单时，SDK向网关发起请求，网络出现了异常"),
        /**
         * This description and PAY_CHECK_PURCHASE_PENDING's refer to specific payment-center
         * results named in their own message text.
         */
        PAY_CHECK_PRODUCT_ABNORMAL(CONST_ERROR.code_main.pay_check_product_abnormal, "验证订单时，支付中心返回2015错误，该错误说明该笔订单是异常单"),
        PAY_UNCONSUMED_CHECK_PCENTER_ERROR(CONST_ERROR.code_main.pay_unconsumed_pcenter_error, "未消耗订单，验证订单时，支付中心返回了失败的结果"),
        PAY_CHECK_PURCHASE_PENDING(CONST_ERROR.code_main.pay_check_purchase_pending, "验证订单时，支付中心返回2025错误，说明该订单是未付款的Pending状态"),

        PAY_UNKNOWN(CONST_ERROR.code_main.pay_unknown_error, "SDK发生了未知异常");

        private final int code;
        private final String message;

        PayExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * This is the single place a PayEx is built; the enum constant always supplies the outer
         * code and message.
         */
        @Override
        public PayEx create(Throwable ex, Integer innerCode, String innerMessage) {
            return new PayEx(message, code, ex, innerCode, innerMessage);
        }

        @Override
        public PayEx create(Throwable ex) {
            // Unlike LoginExFactory, this passes null as the inner message, so a PayEx from this
            // overload keeps only its cause, with no extracted sub message.
            return create(ex, null, null);
        }

        /**
         * Passes only the inner code; the cause and the inner message are null.
         */
        public PayEx create(Integer innerCode) {
            return create(null, innerCode, null);
        }

        @Override
        public PayEx create() {
            // The cast picks create(Throwable) over create(Integer). Trace: create() calls
            // create(null), which calls create(null, null, null), giving new PayEx(message, code,
            // null, null, null).
            return create((Throwable) null);
        }
    }
}
