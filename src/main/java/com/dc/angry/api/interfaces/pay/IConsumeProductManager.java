package com.dc.angry.api.interfaces.pay;

import com.dc.angry.api.bean.pay.NativeProductInfo;

/**
 * The products of a store whose purchases stay open until consumed; a purchase names its product
 * by the provider's id.
 */
public interface IConsumeProductManager extends IProductManager {
    /** The product of the provider's id, or null where the game sells none under it. */
    NativeProductInfo convertAsNativeProduct(String payId);
}
