/*
 * Adds consumption to the plain pay flow: a purchase stays open until consumeOrder closes it.
 * checkUnconsumedOrder asks whether a product still has an open one, queryOrderInfoList lists
 * orders, and consumptions reach the listener given to registerAutoConsumeListener.
 */
package com.dc.angry.api.interfaces.pay;

import android.app.Activity;

import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;

import java.util.List;
import java.util.Map;

/**
 * A pay delegate for stores whose purchases (of type T) stay open until consumed.
 */
public interface IConsumePayDelegate<T> extends IPayDelegate {
    /**
     * Takes the same arguments as IPayDelegate.doPay and completes with the same PayOrderInfo
     * type.
     */
    ITask<PayOrderInfo> doPayAfterCheck(Activity activity, IPayService.ClientProduct clientProduct, IPayService.Role role,
                                        String payload, Map<String, Object> bigDataPayload);

    void registerAutoConsumeListener(Action1<PayOrderInfo> autoConsumeListener);

    void notifyConsumeChange(PayOrderInfo payOrderInfo);

    /**
     * The task completes with a Boolean answer for a single product id.
     */
    ITask<Boolean> checkUnconsumedOrder(String productId);

    ITask<PayOrderInfo> consumeOrder(String productId, boolean isUnconsumed);

    ITask<List<OrderInfo>> queryOrderInfoList();
}
