/*
 * Holds a paid order's id and sandbox flag from construction, and gets amount, currency and the
 * unconsumed flag later through setters. The id may be replaced, but the sandbox flag is final.
 * Fields never set read as null, 0 or false, so an order counts as new rather than unconsumed
 * until setIsUnconsumed(true).
 */
package com.dc.angry.api.bean.service.pay.data;

/**
 * A paid order, as the pay service gives it.
 */
public class PayOrderInfo {
    private String orderId;
    private final boolean sandbox;
    private float payAmount;
    private String payCurrency;
    private boolean isUnconsumed;

    public PayOrderInfo(String orderId, boolean sandbox) {
        this.orderId = orderId;
        this.sandbox = sandbox;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public float getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(float payAmount) {
        this.payAmount = payAmount;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    /** Whether this order was an earlier, unconsumed purchase handed back instead of a new one. */
    public boolean isUnconsumed() {
        return isUnconsumed;
    }

    public void setIsUnconsumed(boolean isUnconsumed) {
        this.isUnconsumed = isUnconsumed;
    }
}
