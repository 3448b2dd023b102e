// Stand-in for the MSA device-identifier SDK (com.bun.miitmdid.interfaces): gives the identifiers.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    /**
     * Only the OAID here; the MSA SDK's supplier also gives VAID and AAID.
     */
    String getOAID();
}
