/*
 * Both values are set at construction but stay public and mutable. The price is kept as text, not
 * as a number.
 */
package com.dc.angry.api.bean.pay;

/**
 * A product's price in the store's local currency.
 */
public class ProductLocalizePrice {
    public String productId;
    public String price;

    public ProductLocalizePrice(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }
}
