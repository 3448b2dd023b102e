/*
 * Extends the external pay service with activity-bound purchase calls, a plain one and one named
 * to run after an unconsumed-order check, both taking a client product, role, origin order id and
 * extra payload, plus a query returning unconsumed orders.
 */
package com.dc.angry.api.service.internal;

import android.app.Activity;

import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.task.ITask;

import java.util.List;
import java.util.Map;

public interface ISocialPayService extends IPayService {

    ITask<PayOrderInfo> pay(Activity activity, ClientProduct clientProduct, Role role, String originOrderId, Map<String, Object> extraPayload);

    ITask<PayOrderInfo> payAfterCheckUnconsumedOrder(Activity activity, ClientProduct clientProduct, Role role, String originOrderId, Map<String, Object> extraPayload);

    ITask<List<OrderInfo>> getUnconsumedOrdersInfo();

}
