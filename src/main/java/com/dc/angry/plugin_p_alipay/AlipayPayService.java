/*
 * Offers Alipay payment through a quick-pay delegate, registered under both IPayService and
 * ISocialPayService with extra "alipay". onServiceLoad only stores the parsed config.
 * onServiceStart then optionally switches the Alipay SDK to sandbox, wraps the product map in a
 * ProductMapManager, creates the delegate and calls onPrepare on it. Start needs load to have run
 * first, and getPayDelegate returns null until start has run.
 */
package com.dc.angry.plugin_p_alipay;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.alipay.sdk.app.EnvUtils;
import com.dc.angry.abstraction.abs.pay.AbsQuickSocialPayService;
import com.dc.angry.api.bean.pay.ProductItem;
import com.dc.angry.api.interfaces.pay.IPayDelegate;
import com.dc.angry.api.interfaces.pay.IQuickPayDelegate;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.ISocialPayService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.utils.log.Agl;

import java.util.Map;

@ServiceProviders({
        @ServiceProvider(value = IPayService.class, extra = "alipay"),
        @ServiceProvider(value = ISocialPayService.class, extra = "alipay")
})
public class AlipayPayService extends AbsQuickSocialPayService implements IServiceLifecycle<AlipayPayService.Config> {

    // fastjson builds this through the annotated constructor, mapping "enable_sand_box" and
    // "product_map" onto the final fields.
    static class Config {

        private final boolean enableSandBox;
        private final Map<String, ProductItem> productMap;

        @JSONCreator
        Config(@JSONField(name = "enable_sand_box") boolean enableSandBox,
               @JSONField(name = "product_map") Map<String, ProductItem> productMap) {
            this.enableSandBox = enableSandBox;
            this.productMap = productMap;
        }
    }

    private IQuickPayDelegate mPayDelegate;

    private Config config;

    @Override
    public IPayDelegate getPayDelegate() {
        // Null before onServiceStart; a later start replaces it with a new delegate.
        return mPayDelegate;
    }

    @Override
    public void onServiceLoad(Config config) {
        this.config = config;
    }

    @Override
    public void onServiceStart() {
        // Throws NullPointerException if onServiceLoad was not called or was given a null config.
        if (this.config.enableSandBox) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX); // 支付宝启用沙箱模式
            Agl.d("支付宝启用沙箱模式");
        }

        // The sandbox flag also goes to the delegate, so the delegate knows which environment the
        // SDK was set to.
        ProductMapManager productMapManager = new ProductMapManager(config.productMap);
        mPayDelegate = new AlipayQuickPayDelegate(productMapManager, config.enableSandBox);
        mPayDelegate.onPrepare();
    }

    @Override
    public void onServiceUnload() {

    }
}
