/*
 * Compresses and decompresses byte arrays with Zstandard through zstd-jni.
 */
package com.dc.angryframework.zstdwrap;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.github.luben.zstd.Zstd;

/**
 * Zstandard compression (zstd-jni), the "ZSTD" compress handler of group "net".
 */
@ServiceProvider(value = ICompressHandler.class, extra = "ZSTD")
public class ZstdCompressHandler implements ICompressHandler {

    @Override
    public byte[] compress(byte[] raw) {
        return Zstd.compress(raw);
    }

    @Override
    public byte[] decompress(byte[] compressed) {
        // The output size comes from the frame header and is cast to int, so the whole result is
        // made as one array.
        return Zstd.decompress(compressed, (int) Zstd.decompressedSize(compressed));
    }
}
