/*
 * Each public step maps to a fixed message tag and funnels into monitor. monitor looks up the
 * big-data monitor service on every call, builds a fresh map from the game's payload, and adds the
 * order and error fields before handing the map over. payStart has no order, so its record carries
 * only the payload.
 */
package com.dc.angry.abstraction.impl.log.operator;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.utils.common.ExHandleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchase steps as big-data monitor records: the game's big-data payload with the step's
 * order id, pay dimension and, for a failure, the error. Nothing is sent where no big-data
 * monitor is registered.
 */
public class BigDataPayEventDelegate {

    public static void payStart(Map<String, Object> payload) {
        monitor("pay_start", payload, null, null, null);
    }

    public static void purchaseSuccess(String orderId, Map<String, Object> payload, String payDimensionFlag) {
        monitor("purchase_success", payload, orderId, payDimensionFlag, null);
    }

    public static void purchaseCanceled(String orderId, Map<String, Object> payload, String payDimensionFlag) {
        monitor("purchase_canceled", payload, orderId, payDimensionFlag, null);
    }

    public static void purchaseFailed(String orderId, Throwable e, Map<String, Object> payload, String payDimensionFlag) {
        monitor("purchase_failed", payload, orderId, payDimensionFlag, e);
    }

    private static void monitor(String msgTag, Map<String, Object> payload, String orderId, String payDimensionFlag, Throwable e) {
        IBigDataMonitorService monitor = ServiceFinderProxy.findService(IBigDataMonitorService.class);
        if (monitor == null) {
            return;
        }
        // A copy, so the fields added below never change the caller's payload map. A null payload
        // yields an empty map.
        Map<String, Object> data = payload == null ? new HashMap<>() : new HashMap<>(payload);
        // The dimension flag rides on the order id and is added only when an order id is given.
        // Example: purchaseSuccess("o1", {level: 3}, "d") sends purchase_success with {level: 3,
        // order_id: o1, pay_dimension_flag: d}.
        if (orderId != null) {
            data.put("order_id", orderId);
            data.put("pay_dimension_flag", payDimensionFlag);
        }
        if (e != null) {
            // The error goes in as text from ExHandleUtils.exMsg, and only purchaseFailed passes
            // one.
            data.put("error", ExHandleUtils.exMsg(e));
        }
        monitor.doMonitor(msgTag, data);
    }
}
