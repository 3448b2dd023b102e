/*
 * Adds no methods; it only redeclares onPrepare from IPayDelegate, marking the non-consuming kind.
 */
package com.dc.angry.api.interfaces.pay;

/**
 * A pay delegate whose payments end with the payment: nothing stays open to consume.
 */
public interface IQuickPayDelegate extends IPayDelegate {
    @Override
    void onPrepare();
}
