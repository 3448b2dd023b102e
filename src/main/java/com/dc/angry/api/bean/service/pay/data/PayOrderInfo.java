package com.dc.angry.api.bean.service.pay.data;

/**
 * A paid order, as the pay service gives it.
 */
public class PayOrderInfo {
}
