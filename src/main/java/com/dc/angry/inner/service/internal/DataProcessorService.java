/*
 * Moves gateway payload bytes into and out of a chosen compression: GZIP runs in memory on the JDK
 * streams, ZSTD goes to the injected mZstdHandler, and every other type passes the bytes through
 * unchanged. onServiceLoad sets the type that getCompressType reports from the Config, while
 * compress and decompress take the type on each call, so callers pick it per payload.
 * getEncryptType always reports NONE_HANDLE.
 */
package com.dc.angry.inner.service.internal;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.internal.IDataProcessorService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dianchu.chaosgateway.MessageProtos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the gateways' payloads: none, GZIP, or ZSTD through the "ZSTD" compress handler. The
 * config's "data_processor" section names the compression the SDK sends with.
 */
@ServiceProvider(IDataProcessorService.class)
public class DataProcessorService implements IServiceLifecycle<DataProcessorService.Config>, IDataProcessorService {

    ICompressHandler mZstdHandler;
    /**
     * Stays NONE_COMPRESS unless the loaded config names a type.
     */
    private MessageProtos.CompressType compressType = MessageProtos.CompressType.NONE_COMPRESS;

    @Override
    public void onServiceLoad(Config config) {
        if (config != null && config.compressType != null) {
            // The name must match an enum constant exactly, e.g. "GZIP"; any other string makes
            // valueOf throw IllegalArgumentException during load.
            compressType = MessageProtos.CompressType.valueOf(config.compressType);
        }
    }

    @Override
    public void onServiceStart() {
    }

    @Override
    public void onServiceUnload() {
    }

    @Override
    public MessageProtos.CompressType getCompressType() {
        return compressType;
    }

    @Override
    public MessageProtos.DataHandleType getEncryptType() {
        return MessageProtos.DataHandleType.NONE_HANDLE;
    }

    @Override
    public byte[] compress(MessageProtos.CompressType type, byte[] raw) {
        switch (type) {
            case GZIP:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(raw);
                } catch (IOException e) {
                    // compress declares no checked exception, so an IO failure surfaces as
                    // UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
                // Read only after try-with-resources has closed the GZIP stream, because close
                // writes the remaining deflate data and the trailer; reading inside the block
                // would give a truncated member.
                return out.toByteArray();
            case ZSTD:
                return mZstdHandler.compress(raw);
            default:
                // NONE_COMPRESS and any other type return the same array, not a copy.
                return raw;
        }
    }

    @Override
    public byte[] decompress(MessageProtos.CompressType type, byte[] data) {
        switch (type) {
            case GZIP:
                try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    // Inflates the whole stream into memory; input that is corrupt or not GZIP
                    // raises an IOException, which is rethrown unchecked.
                    return gzip.readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            case ZSTD:
                return mZstdHandler.decompress(data);
            default:
                return data;
        }
    }

    public static class Config {
        private final String compressType;

        @JSONCreator
        public Config(@JSONField(name = "compress_type") String compressType) {
            this.compressType = compressType;
        }
    }
}
