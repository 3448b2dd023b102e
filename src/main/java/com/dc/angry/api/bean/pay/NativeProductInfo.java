/*
 * A plain holder with public mutable fields; configAmount is a float and starts at 0.
 */
package com.dc.angry.api.bean.pay;

/**
 * A game product as the pay provider knows it: its name, price, currency and the provider's id.
 */
public class NativeProductInfo {
    public String productName;
    public float configAmount;
    public String configCurrency;
    public String configPayId;
}
