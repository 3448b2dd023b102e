/*
 * A plain holder; the price is text and stays null until filled.
 */
package com.dc.angry.api.bean.pay;

/**
 * A product as the pay provider's store lists it, with its local price.
 */
public class RemoteProductItem {
    public String price;
}
