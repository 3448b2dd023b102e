// Stand-in for the MSA device-identifier SDK (com.bun.miitmdid.interfaces): gets the identifiers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
