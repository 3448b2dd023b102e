/*
 * Turns the game's product ids into native products from a fixed map built from config. The
 * amount, currency and pay id come from the mapped item, and the display name comes from the
 * game's request. Nothing has to be fetched, so onPrepare is empty and no remote product is ever
 * returned.
 */
package com.dc.angry.abstraction.abs.pay;

import com.dc.angry.api.bean.pay.NativeProductInfo;
import com.dc.angry.api.bean.pay.ProductItem;
import com.dc.angry.api.bean.pay.RemoteProductItem;
import com.dc.angry.api.interfaces.pay.IProductManager;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.global.constants.CONST_ERROR;

import java.util.Collections;
import java.util.Map;

/**
 * The products of a quick-pay provider, from the config's product map (game product id -> item).
 * The provider keeps no product list of its own, so there are no remote products.
 */
public abstract class AbsQuickProductManager implements IProductManager {

    private final Map<String, ? extends ProductItem> mProductMap;

    public AbsQuickProductManager(Map<String, ? extends ProductItem> productMap) {
        // A null map becomes an empty one, so lookups never meet null; with an empty map every
        // product id fails as not found.
        mProductMap = productMap == null ? Collections.emptyMap() : productMap;
    }

    @Override
    public void onPrepare() {
    }

    /**
     * A product not in the map fails with PAY_PARAM_ERROR, inner code 809002 (product id not found).
     */
    @Override
    public NativeProductInfo convertAsNativeProduct(IPayService.ClientProduct clientProduct) {
        // Example: with a map of "gem_60" to an item, the id "gem_60" yields that item's amount,
        // currency and pay id under the client's product name, while "gem_61" throws.
        ProductItem item = mProductMap.get(clientProduct.productId);
        if (item == null) {
            throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(null, CONST_ERROR.code_sub.pay_product_id_not_found, "传入的商品id：" + clientProduct.productId);
        }
        NativeProductInfo info = new NativeProductInfo();
        info.productName = clientProduct.productName;
        info.configAmount = item.amount;
        info.configCurrency = item.currency;
        info.configPayId = item.pay_id;
        return info;
    }

    @Override
    public String getProductPayId(String productId) {
        ProductItem item = mProductMap.get(productId);
        // Unlike convertAsNativeProduct, a missing id gives null instead of an error.
        return item == null ? null : item.pay_id;
    }

    @Override
    public RemoteProductItem getRemoteProductByProductId(String productId) {
        // Always null, so callers that look for store prices find none here.
        return null;
    }
}
