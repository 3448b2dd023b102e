/*
 * Records each stage of the in-app payment flow, and of the separate flow that retries unconsumed
 * orders, as events under EventActionType.pay. Each public method chooses an id from
 * EventActionId.pay, builds a Chinese description and calls AKLogger.event with a payload. For
 * most methods that payload comes from the asPayLog/asPayLogWithError overloads, which all end in
 * the six-argument asPayLogWithError; that method fills a PayLogContext and parses its log string
 * into a map. The class keeps no state, and passing the same traceId to successive calls links
 * their events together.
 */
package com.dc.angry.abstraction.impl.log.operator;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.abstraction.impl.log.bean.PayLogContext;
import com.dc.angry.api.bean.pay.NativeProductInfo;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.ILogService;

import java.util.Map;

public class PayEventDelegate {
    /**
     * 参数错误，调用者
     */
    public static void logParamError(String tag, String id, Object... args) {
        // For example, tag "Pay", id "create" and args (1, "a") give "Pay[参数错误，调用阶段：create]", a
        // newline, then "params: [1,"a"]". With no args, the JSON part is "[]".
        String message = tag + "[参数错误，调用阶段：" + id + "]" + '\n' + "params: " + JSON.toJSONString(args);
        // Unlike the flow methods, this sends an EventBean that wraps the plain message rather
        // than a PayLogContext map, so no traceId or orderId field is recorded. Every event call
        // in the class passes the same class-name and file-name literals.
        AKLogger.event(EventActionType.pay, EventActionId.pay.param_error, new ILogService.EventBean(message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 15);
    }

    /**
     * 用户未登录，调用者
     */
    public static void logNotLogin(String tag, String id, Object... args) {
        // Same message format as logParamError, only with different wording and the not_login id.
        String message = tag + "[用户未登录！调用阶段：" + id + "]" + '\n' + "params: " + JSON.toJSONString(args);
        AKLogger.event(EventActionType.pay, EventActionId.pay.not_login, new ILogService.EventBean(message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 20);
    }

    /**
     * 开始整个支付流程
     */
    public static void logProcessStart(String tag, IPayService.ClientProduct product, IPayService.Role role, String traceId) {
        // The product and role are serialised to JSON inside the description. The three-argument
        // asPayLog leaves orderId empty because no order exists yet.
        AKLogger.event(EventActionType.pay, EventActionId.pay.pay_process_start, asPayLog(tag, "开始支付，商品信息：" + JSON.toJSONString(product) + ", 角色信息：" + JSON.toJSONString(role), traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 27);
    }

    /**
     * Records exactly the same id and description as the ClientProduct overload of
     * logProcessStart; only the trailing integer literal differs.
     */
    public static void logPayAfterCheckProcessStart(String tag, IPayService.ClientProduct product, IPayService.Role role, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.pay_process_start, asPayLog(tag, "开始支付，商品信息：" + JSON.toJSONString(product) + ", 角色信息：" + JSON.toJSONString(role), traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 34);
    }

    /**
     * 开始整个支付流程
     */
    public static void logProcessStart(String tag, NativeProductInfo product, IPayService.Role role, String traceId) {
        // Overload for NativeProductInfo. Its event is identical in id and wording to the
        // ClientProduct variant.
        AKLogger.event(EventActionType.pay, EventActionId.pay.pay_process_start, asPayLog(tag, "开始支付，商品信息：" + JSON.toJSONString(product) + ", 角色信息：" + JSON.toJSONString(role), traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 41);
    }

    /**
     * 未安装对应的客户端
     */
    public static void logClientNotInstall(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.client_not_install, asPayLog(tag, "支付失败：未安装对应的客户端!", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 46);
    }

    /**
     * 开始连接第三方平台
     */
    public static void logStartConnectThird(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_connect_third, asPayLog(tag, "开始连接第三方平台！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 51);
    }

    /**
     * 连接第三方平台失败
     */
    public static void logConnectThirdFailed(String tag, String error, String traceId) {
        // Parameters arrive as (tag, error, traceId), while logQueryUnconsumedOrderFailed takes
        // (tag, traceId, error). Every argument is a String, so a swap still compiles, which is
        // why they are reordered here to match asPayLogWithError's (traceId, error).
        AKLogger.event(EventActionType.pay, EventActionId.pay.connect_third_failed, asPayLogWithError(tag, "连接第三方平台失败！", traceId, error), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 56);
    }

    /**
     * 开始查询未消耗订单
     */
    public static void logStartQueryUnconsumedOrder(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_query_unconsumed_order, asPayLog(tag, "开始查询未消耗订单！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 61);
    }

    /**
     * This method and the two that follow it record the start, success and failure of the
     * unconsumed-order check. They carry only a traceId, with no orderId and no error text.
     */
    public static void logStartCheckUnconsumedOrder(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_check_unconsumed_order, asPayLog(tag, "开始检查未消耗订单！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 66);
    }

    public static void logCheckUnconsumedOrderSuccess(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.check_unconsumed_order_success, asPayLog(tag, "检查未消耗订单成功！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 71);
    }

    public static void logCheckUnconsumedOrderFail(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.check_unconsumed_order_fail, asPayLog(tag, "检查未消耗订单失败！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 76);
    }

    /**
     * 查询未消耗订单失败
     */
    public static void logQueryUnconsumedOrderFailed(String tag, String traceId, String error) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.query_unconsumed_order_failed, asPayLogWithError(tag, "查询未消耗订单失败！", traceId, error), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 81);
    }

    /**
     * 发现存在未消耗订单
     */
    public static void logExistUnconsumedOrder(String tag, String orderId, String traceId) {
        // The four-argument asPayLog takes orderId as its third argument and sets the error to an
        // empty string.
        AKLogger.event(EventActionType.pay, EventActionId.pay.exist_unconsumed_order, asPayLog(tag, "支付失败：存在未消耗订单！", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 86);
    }

    /**
     * 开始创建订单
     */
    public static void logStartCreateOrder(String tag, IPayService.Role role, String traceId) {
        // The role is serialised as JSON into the description. No order id exists at this point.
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_create_order, asPayLog(tag, "开始创建订单, 角色信息：" + JSON.toJSONString(role), traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 91);
    }

    /**
     * 创建订单成功
     */
    public static void logCreateOrderSuccess(String tag, String orderId, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.create_order_success, asPayLog(tag, "创建订单成功!", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 96);
    }

    /**
     * 创建订单失败，认证失败
     */
    public static void logCreateOrderAuthFailed(String tag, String orderId, String extra, String traceId) {
        // This is the only create-order failure that records an orderId; the extra value is
        // prefixed with "extra信息：" in the error field.
        AKLogger.event(EventActionType.pay, EventActionId.pay.create_order_failed, asPayLogWithError(tag, "创建订单出现防沉迷异常！", orderId, traceId, "extra信息：" + extra), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 101);
    }

    /**
     * 创建订单失败，支付中心返回失败
     */
    public static void logCreateOrderPayCenterFailed(String tag, int code, String message, String traceId) {
        // Code 5 with message "busy" gives the error "错误码：5\n支付中心信息：busy". orderId stays empty
        // because the four-argument overload is used.
        AKLogger.event(EventActionType.pay, EventActionId.pay.create_order_failed, asPayLogWithError(tag, "创建订单支付中心返回失败！", traceId, "错误码：" + code + "\n支付中心信息：" + message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 106);
    }

    /**
     * 创建订单，其他失败
     */
    public static void logCreateOrderOtherReasonFailed(String tag, String message, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.create_order_failed, asPayLogWithError(tag, "创建订单其他原因失败！", traceId, message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 111);
    }

    /**
     * 开始调用第三方支付
     */
    public static void logStartThirdPay(String tag, String orderId, String traceId) {
        // From here until the order is verified, each event carries the order id that was returned
        // by creation.
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_third_pay, asPayLog(tag, "开始调用第三方支付", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 116);
    }

    /**
     * 调用第三方支付成功
     */
    public static void logThirdPaySuccess(String tag, String orderId, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.third_pay_success, asPayLog(tag, "第三方支付成功", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 121);
    }

    /**
     * 调用第三方支付取消
     */
    public static void logThirdPayCanceled(String tag, String orderId, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.third_pay_canceled, asPayLog(tag, "第三方支付取消", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 126);
    }

    /**
     * 调用第三方支付失败
     */
    public static void logThirdPayFailed(String tag, String orderId, String traceId, String error) {
        // error is the last parameter here but the third one in logQueryUnconsumedOrderFailed, so
        // keep calls aligned with each signature.
        AKLogger.event(EventActionType.pay, EventActionId.pay.third_pay_failed, asPayLogWithError(tag, "第三方支付失败！", orderId, traceId, error), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 131);
    }

    /**
     * 开始验证订单
     */
    public static void logStartCheckOrder(String tag, String orderId, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_check_order, asPayLog(tag, "开始验证订单", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 136);
    }

    /**
     * 验证订单成功
     */
    public static void logCheckOrderSuccess(String tag, String orderId, String traceId,boolean sandBoxPayStatue) {
        // No other public method in this class passes a sandbox flag. All the rest reach the final
        // builder with false.
        AKLogger.event(EventActionType.pay, EventActionId.pay.check_order_success, asPayLog(tag, "验证订单成功", orderId, traceId,sandBoxPayStatue), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 141);
    }

    /**
     * 验证订单失败，支付中心
     */
    public static void logCheckOrderPayCenterFailed(String tag, int code, String message, String orderId, String traceId) {
        // Uses the same two-line error format as logCreateOrderPayCenterFailed, but also records
        // orderId.
        AKLogger.event(EventActionType.pay, EventActionId.pay.check_order_failed, asPayLogWithError(tag, "验证订单支付中心返回失败！", orderId, traceId, "错误码：" + code + "\n支付中心信息：" + message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 146);
    }

    /**
     * 验证订单失败，其他原因
     */
    public static void logCheckOrderOtherReasonFailed(String tag, String orderId, String traceId, String message) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.check_order_failed, asPayLogWithError(tag, "验证订单其他原因导致失败！", orderId, traceId, message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 151);
    }

    /**
     * 开始消耗订单
     */
    public static void logStartConsumeOrder(String tag, String traceId) {
        // The consume events record only traceId, because the consume methods take no order id.
        AKLogger.event(EventActionType.pay, EventActionId.pay.start_consume_third_order, asPayLog(tag, "开始消耗订单", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 156);
    }

    /**
     * 消耗订单成功
     */
    public static void logConsumeOrderSuccess(String tag, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.consume_third_order_success, asPayLog(tag, "消耗订单成功", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 161);
    }

    /**
     * 消耗订单失败
     */
    public static void logConsumeOrderFailed(String tag, String traceId, String message) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.consume_third_order_failed, asPayLogWithError(tag, "消耗订单失败！", traceId, message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 166);
    }

    /**
     * 开始整个“未消流程”，重新消耗订单
     */
    public static void logStartConsumeProcess(String tag, String product, Object object) {
        // Recovery-flow methods take an object instead of a traceId and derive the trace from it
        // with generateTraceId. The product string is appended to the description as it is.
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_process_start, asPayLog(tag, "未消耗订单流程，开始尝试重新消耗，商品信息：" + product, generateTraceId(object)), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 171);
    }

    /**
     * 开始尝试查询未消耗订单
     */
    public static void logConsumeStartQueryUnconsumedOrder(String tag, Object object) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_start_query_unconsumed_order, asPayLog(tag, "未消耗订单流程，开始查询未消耗订单", generateTraceId(object)), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 176);
    }

    /**
     * 查询未消耗订单失败
     */
    public static void logConsumeQueryUnconsumedOrderFailed(String tag, Object object, String error) {
        // The error text goes into the error field, and orderId stays empty.
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_query_unconsumed_order_failed, asPayLogWithError(tag, "未消耗订单流程，查询未消耗订单失败！", generateTraceId(object), error), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 181);
    }

    /**
     * 本地不存在未消耗订单
     */
    public static void logConsumeNotExistUnconsumedOrder(String tag, Object object) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_not_exist_unconsumed_order, asPayLog(tag, "未消耗订单流程，不存在未消耗订单", generateTraceId(object)), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 186);
    }

    /**
     * 整个“未消流程”成功
     */
    public static void logConsumeProcessSuccess(String tag, String orderId, Object object) {
        // Of the six recovery-flow methods, this is the only one that records an orderId.
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_process_success, asPayLog(tag, "未消耗订单总流程成功", orderId, generateTraceId(object)), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 191);
    }

    /**
     * 整个“未消流程”失败
     */
    public static void logConsumeProcessFailed(String tag, Object object, String error) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.consumed_process_failed, asPayLogWithError(tag, "未消耗订单总流程失败！", generateTraceId(object), error), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 196);
    }

    /**
     * 支付总流程成功
     */
    public static void logProcessSuccess(String tag, String orderId, String traceId) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.pay_process_success, asPayLog(tag, "支付总流程成功", orderId, traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 201);
    }

    /**
     * 支付总流程失败
     */
    public static void logProcessFailed(String tag, String traceId, String message) {
        AKLogger.event(EventActionType.pay, EventActionId.pay.pay_process_failed, asPayLogWithError(tag, "支付总流程失败！", traceId, message), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 206);
    }

    /**
     * 非应用内购买收到支付成功通知！
     */
    public static void logOutAppPaySuccess(String tag, String traceId) {
        // Logged under its own id, third_pay_outapp_success, rather than third_pay_success.
        AKLogger.event(EventActionType.pay, EventActionId.pay.third_pay_outapp_success, asPayLog(tag, "非应用内购买收到支付成功通知！", traceId), "com.dc.angry.abstraction.impl.log.operator.PayEventDelegate", "PayEventDelegate.java", 211);
    }

    /**
     * Returns "" for null. Otherwise it returns the decimal hashCode, so 42 gives "42" and -7
     * gives "-7". Separate objects with equal hash codes produce the same id, and an object's
     * default identity hash stays the same for its lifetime.
     */
    private static String generateTraceId(Object object) {
        if (object == null) {
            return "";
        }
        return "" + object.hashCode();
    }

    /**
     * Here the third argument is orderId, while in the four-argument asPayLogWithError it is
     * traceId. Both overloads take only Strings, so mixing them up still compiles.
     */
    private static Map<String, ?> asPayLog(String tag, String desc, String orderId, String traceId) {
        return asPayLogWithError(tag, desc, orderId, traceId, "");
    }

    /**
     * Only logCheckOrderSuccess reaches this overload. The error stays empty and the flag is
     * passed through.
     */
    private static Map<String, ?> asPayLog(String tag, String desc, String orderId, String traceId,boolean sandBoxPayStatue) {
        return asPayLogWithError(tag, desc, orderId, traceId, "",sandBoxPayStatue);
    }

    /**
     * Fills an empty orderId, then delegates to the four-argument asPayLog.
     */
    private static Map<String, ?> asPayLog(String tag, String desc, String traceId) {
        return asPayLog(tag, desc, "", traceId);
    }

    /**
     * Fills an empty orderId before adding the error.
     */
    private static Map<String, ?> asPayLogWithError(String tag, String desc, String traceId, String error) {
        return asPayLogWithError(tag, desc, "", traceId, error);
    }

    /**
     * Sets the sandbox status to false for every caller that does not supply it.
     */
    private static Map<String, ?> asPayLogWithError(String tag, String desc, String orderId, String traceId, String error) {
        return asPayLogWithError(tag,desc,orderId,traceId,error,false);
    }

    private static Map<String, ?> asPayLogWithError(String tag, String desc, String orderId, String traceId, String error,boolean sandBoxPayStatue) {
        // Every payload overload ends here, so any new field added to PayLogContext only needs to
        // be set in this method.
        PayLogContext context = new PayLogContext(tag);
        context.setOrderId(orderId);
        context.setError(error);
        context.setTraceId(traceId);
        context.setSandBosPayStatue(sandBoxPayStatue);
        // fastjson's JSON.parseObject turns the string from asLog back into a JSONObject, which is
        // a Map<String, Object>, so AKLogger.event receives structured fields rather than text.
        return JSON.parseObject(context.asLog(desc));
    }
}
