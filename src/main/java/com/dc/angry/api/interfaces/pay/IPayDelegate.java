/*
 * One provider's payment path: onPrepare readies the delegate, and doPay runs one payment and
 * completes its task with a PayOrderInfo. getProductManager supplies the mapping from the game's
 * products to the provider's.
 */
package com.dc.angry.api.interfaces.pay;

import android.app.Activity;

import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.task.ITask;

import java.util.Map;

/**
 * Pays through one pay provider: order at the pay center, pay on the provider's side.
 */
public interface IPayDelegate {
    void onPrepare();

    ITask<PayOrderInfo> doPay(Activity activity, IPayService.ClientProduct clientProduct, IPayService.Role role,
                              String payload, Map<String, Object> bigDataPayload);

    IProductManager getProductManager();

    /** The provider's tag the pay center knows, e.g. "alipay". */
    String getServiceProvider();

    String getPayDimensionFlag();
}
