/*
 * Hands the Alipay product map, keyed by string, to AbsQuickProductManager unchanged.
 */
package com.dc.angry.plugin_p_alipay;

import com.dc.angry.abstraction.abs.pay.AbsQuickProductManager;
import com.dc.angry.api.bean.pay.ProductItem;

import java.util.Map;

public class ProductMapManager extends AbsQuickProductManager {

    public ProductMapManager(Map<String, ? extends ProductItem> productMap) {
        super(productMap);
    }
}
