/*
 * A plain holder; the price is kept as text, not parsed.
 */
package com.dc.angry.api.bean.service.pay.data;

/**
 * An order as the pay center lists it.
 */
public class OrderInfo {
    public String order_id;
    public String product_id;
    public String price;
}
