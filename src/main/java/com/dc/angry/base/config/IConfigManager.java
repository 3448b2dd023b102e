package com.dc.angry.base.config;

/**
 * Reads the object under key of the SDK's config document as type; key "" is the whole document.
 */
public interface IConfigManager {
    <T> T read(String key, Class<T> type);
}
