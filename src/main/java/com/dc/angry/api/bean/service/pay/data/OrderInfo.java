package com.dc.angry.api.bean.service.pay.data;

/**
 * An order of the pay center: its product and price.
 */
public class OrderInfo {
    public String product_id;
    public String price;
}
