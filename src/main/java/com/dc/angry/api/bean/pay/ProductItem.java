/*
 * A plain holder with public snake_case fields; amount is a float and starts at 0.
 */
package com.dc.angry.api.bean.pay;

/**
 * A product of the config's product map: the pay provider's id for it, its price and currency.
 */
public class ProductItem {
    public String pay_id;
    public float amount;
    public String currency;
}
