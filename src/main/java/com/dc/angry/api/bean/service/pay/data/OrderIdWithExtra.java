/*
 * A plain holder; extra stays raw JSON text for whoever needs its fields to parse.
 */
package com.dc.angry.api.bean.service.pay.data;

/**
 * The pay center's answer to a created order: its id, and what the pay provider needs for it (a
 * JSON text; Alipay reads "order_info").
 */
public class OrderIdWithExtra {
    public String order_id;
    public String extra;
}
