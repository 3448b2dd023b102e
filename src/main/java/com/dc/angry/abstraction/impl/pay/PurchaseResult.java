/*
 * A plain mutable holder with public fields and no checks; any field left unset stays null.
 */
package com.dc.angry.abstraction.impl.pay;

/**
 * A store purchase as the consume flow reads it: the provider's product id, the payload the order
 * was made with (the order id, or an older JSON payload), and the store's signature and receipt.
 */
public class PurchaseResult {
    public String payId;
    public String developerPayload;
    public String signature;
    public String receipt;
}
