/*
 * Turns raw bytes into compressed bytes and back; decompress takes what compress produced.
 */
package com.dc.angry.api.interfaces;

/**
 * One way of compressing data (group "net", named by its method, e.g. "ZSTD").
 */
public interface ICompressHandler {
    byte[] compress(byte[] raw);

    byte[] decompress(byte[] compressed);
}
