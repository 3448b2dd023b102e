/*
 * Maps the game's side of a product to the provider's side. onPrepare readies the mapping before
 * lookups, and convertAsNativeProduct turns a ClientProduct into the NativeProductInfo the
 * provider works with.
 */
package com.dc.angry.api.interfaces.pay;

import com.dc.angry.api.bean.pay.NativeProductInfo;
import com.dc.angry.api.bean.pay.RemoteProductItem;
import com.dc.angry.api.service.external.IPayService;

/**
 * The products a pay provider sells: the game's product ids mapped to the provider's.
 */
public interface IProductManager {
    void onPrepare();

    NativeProductInfo convertAsNativeProduct(IPayService.ClientProduct clientProduct);

    /** The provider's id of the game's product, or null where it is not sold. */
    String getProductPayId(String productId);

    /** The product as the provider's store lists it, or null where the store has none. */
    RemoteProductItem getRemoteProductByProductId(String productId);
}
