package com.dc.angry.api.bean.pay;

/**
 * A product's price in the store's local currency.
 */
public class ProductLocalizePrice {
}
