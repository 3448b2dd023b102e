/*
 * Implements the pay service for providers where a payment is finished once the delegate's doPay
 * ends, so the unconsumed-order side has nothing to do. The unconsumed list is always empty, the
 * check always answers false, consuming always fails and the consume listeners are ignored. Every
 * pay entry point, with or without an activity and with or without the unconsumed check, ends in
 * the subclass's delegate. The calls without an activity take the current one from IAndroidService
 * at call time.
 */
package com.dc.angry.abstraction.abs.pay;

import android.app.Activity;

import com.dc.angry.api.bean.pay.ProductLocalizePrice;
import com.dc.angry.api.bean.pay.RemoteProductItem;
import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.interfaces.pay.IPayDelegate;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialPayService;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A pay service over a quick-pay delegate: a payment ends with the payment, so no order is left
 * unconsumed. The game's calls without an activity pay on the current one.
 */
public abstract class AbsQuickSocialPayService implements ISocialPayService {

    /**
     * Called again on every use, so the subclass decides whether one delegate is reused.
     */
    public abstract IPayDelegate getPayDelegate();

    @Override
    public ITask<PayOrderInfo> pay(ClientProduct clientProduct, Role role, String payload, Map<String, Object> extParams) {
        // The activity is looked up when pay is called, not when the service is built.
        return pay(ServiceFinderProxy.findService(IAndroidService.class).getActivity(), clientProduct, role, payload, extParams);
    }

    @Override
    public ITask<PayOrderInfo> payAfterCheckUnconsumedOrder(ClientProduct clientProduct, Role role, String payload, Map<String, Object> extParams) {
        // With no unconsumed orders to look for, this is the same as plain pay; the overload with
        // an activity below works the same way.
        return pay(clientProduct, role, payload, extParams);
    }

    @Override
    public ITask<PayOrderInfo> pay(Activity activity, ClientProduct clientProduct, Role role, String payload, Map<String, Object> extraPayload) {
        return getPayDelegate().doPay(activity, clientProduct, role, payload, extraPayload);
    }

    @Override
    public ITask<PayOrderInfo> payAfterCheckUnconsumedOrder(Activity activity, ClientProduct clientProduct, Role role, String payload, Map<String, Object> extraPayload) {
        return pay(activity, clientProduct, role, payload, extraPayload);
    }

    @Override
    public ITask<List<OrderInfo>> getUnconsumedOrdersInfo() {
        // A new list on each call, so a caller may change it.
        return Tasker.success(new ArrayList<>());
    }

    /**
     * The store prices of the products the provider's store lists; products it does not list are
     * left out.
     */
    @Override
    public List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIdList) {
        List<ProductLocalizePrice> prices = new ArrayList<>();
        // A null id list throws NullPointerException here, and an empty list gives an empty
        // result.
        for (String productId : productIdList) {
            // The lookup goes through the delegate's own product manager; when that manager is an
            // AbsQuickProductManager every lookup returns null, and the result is empty.
            RemoteProductItem item = getPayDelegate().getProductManager().getRemoteProductByProductId(productId);
            if (item != null) {
                prices.add(new ProductLocalizePrice(productId, item.price));
            }
        }
        // The result keeps the order of the input ids, minus the ids with no remote product.
        return prices;
    }

    @Override
    public void registerAutoConsumeListener(Action1<PayOrderInfo> action) {
    }

    @Override
    public ITask<PayOrderInfo> consumeOrder(String orderId) {
        // No order is ever pending, so every id fails with PAY_PARAM_ERROR, sub code 809002, and
        // the order id in the message.
        return Tasker.error(PayExFactory.PAY_PARAM_ERROR.create(null, 809002, "no unconsumed order: " + orderId));
    }

    @Override
    public void notifyConsumeChange(PayOrderInfo order) {
    }

    @Override
    public ITask<Boolean> checkUnconsumedOrder(String productId) {
        // Always false, whatever the product id, so no pending order is ever reported.
        return Tasker.success(false);
    }
}
