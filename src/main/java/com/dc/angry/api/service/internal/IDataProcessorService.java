/*
 * compress and decompress take the MessageProtos.CompressType as an argument, so data can be
 * handled with a type other than the one getCompressType reports for sending.
 */
package com.dc.angry.api.service.internal;

import com.dianchu.chaosgateway.MessageProtos;

/**
 * Compresses and decompresses the gateways' payloads.
 */
public interface IDataProcessorService {
    /** The compression the SDK sends with. */
    MessageProtos.CompressType getCompressType();

    /** The data handling (encryption) the SDK sends with. */
    MessageProtos.DataHandleType getEncryptType();

    byte[] compress(MessageProtos.CompressType type, byte[] raw);

    byte[] decompress(MessageProtos.CompressType type, byte[] data);
}
