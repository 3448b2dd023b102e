/*
 * Every public step names an event id and funnels into log. log builds an ordered map of provider,
 * dimension flag, role and order id, plus the error for a failure. It passes the map to
 * AKLogger.event with a fixed caller class and file, and with the int each step hands in as the
 * caller line. Unlike BigDataPayEventDelegate, a record is always produced here, because AKLogger
 * writes to Android's log before trying the log service.
 */
package com.dc.angry.abstraction.impl.log.operator;

import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.utils.common.ExHandleUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchase steps as the earlier log had them (type EventActionType.oldLog): pay provider, pay
 * dimension, role, order id and, for a failure, the error.
 */
public class TempOldEventDelegate {

    public static void payStart(String provider, String payDimensionFlag, IPayService.Role role) {
        log("pay_start", provider, payDimensionFlag, role, "", null, 17);
    }

    public static void purchaseSuccess(String provider, String payDimensionFlag, IPayService.Role role, String orderId) {
        log("purchase_success", provider, payDimensionFlag, role, orderId, null, 21);
    }

    public static void purchaseCanceled(String provider, String payDimensionFlag, IPayService.Role role, String orderId) {
        log("purchase_canceled", provider, payDimensionFlag, role, orderId, null, 25);
    }

    public static void purchaseFailed(String provider, String payDimensionFlag, IPayService.Role role, String orderId, Throwable e) {
        log("purchase_failed", provider, payDimensionFlag, role, orderId, e, 29);
    }

    public static void orderUnconsumed(String provider, String payDimensionFlag, IPayService.Role role, String orderId) {
        log("order_unconsumed", provider, payDimensionFlag, role, orderId, null, 33);
    }

    private static void log(String eventId, String provider, String payDimensionFlag, IPayService.Role role,
                            String orderId, Throwable e, int line) {
        // LinkedHashMap keeps the keys in the order they are put, so the JSON on Android's log
        // reads provider, pay_dimension_flag, role, order_id, then error when present.
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("provider", provider);
        extra.put("pay_dimension_flag", payDimensionFlag);
        // The role object itself goes in; fastjson serializes it when AKLogger renders the map for
        // Android's log.
        extra.put("role", role);
        extra.put("order_id", orderId);
        if (e != null) {
            extra.put("error", ExHandleUtils.exMsg(e));
        }
        // Because callerFile is non-null, AKLogger's Android line ends with the file name and the
        // passed int. For example, purchaseFailed's line ends "(TempOldEventDelegate.java:29)".
        AKLogger.event(EventActionType.oldLog, eventId, extra, "com.dc.angry.abstraction.impl.log.operator.TempOldEventDelegate", "TempOldEventDelegate.java", line);
    }
}
