/*
 * Checks preconditions in a fixed order before paying: a logged-in game account, no unfinished
 * orders, then a pay service found under the first name from getSocialPayServices. Each failed
 * check returns an already-failed task with its own PayExFactory error. Only when all checks pass
 * does the caller get the service's pay or payAfterCheckUnconsumedOrder task.
 */
package com.dc.angry.plugin_lp_dianchu.controller;

import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.floating.NoPayOrderFragment;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;

import java.util.List;
import java.util.Map;

/**
 * Pays through the pay service of the registered social pay services (the first one); the game
 * account must be logged in, and an unfinished order (to be checked) is shown instead of paying.
 */
public class PayController {

    public ITask<PayOrderInfo> pay(IPayService.ClientProduct product, IPayService.Role role, String serverId,
                                   Map<String, Object> socialConfig, boolean resume) {
        DianchuSdk sdk = DianchuSdk.getInstance();
        if (sdk.getGameAccount() == null) {
            return Tasker.error(IPayService.PayExFactory.PAY_NOT_LOGIN.create());
        }
        // Unfinished orders block the payment. NoPayOrderFragment is posted to the main handler,
        // while the caller gets PAY_PRODUCT_UNCONSUMED at once.
        if (!sdk.queryOrders().isEmpty()) {
            sdk.getMainHandler().post(() -> ProcessManager.getInstance().showDialog(new NoPayOrderFragment()));
            return Tasker.error(IPayService.PayExFactory.PAY_PRODUCT_UNCONSUMED.create());
        }
        List<String> names = sdk.getSocialPayServices();
        // An empty name list and a name with no registered service both end as
        // PAY_CONNECT_PLATFORM_FAILED.
        IPayService service = names.isEmpty() ? null : ServiceFinderProxy.findService(IPayService.class, names.get(0));
        if (service == null) {
            return Tasker.error(IPayService.PayExFactory.PAY_CONNECT_PLATFORM_FAILED.create());
        }
        // resume picks the path that pays after checking unconsumed orders; the arguments are
        // passed through unchanged either way.
        return resume ? service.payAfterCheckUnconsumedOrder(product, role, serverId, socialConfig)
                : service.pay(product, role, serverId, socialConfig);
    }
}
