/*
 * Reads and parses the asset once in the constructor and serves sections from the fastjson tree. A
 * missing or empty asset becomes an empty document, so every key except "" then reads as null.
 */
package com.dc.angry.dispatcher;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.utils.common.DeviceUtil;

/**
 * The SDK's config: the JSON document in the assets, each service's section read by its key.
 */
class JsonConfigManager implements IConfigManager {
    static final String CONFIG_ASSET = "angry_sdk_config.json";

    private final JSONObject document;

    JsonConfigManager(Context context) {
        String text = DeviceUtil.readAssets(context, CONFIG_ASSET);
        JSONObject parsed = text == null || text.isEmpty() ? null : JSON.parseObject(text, Feature.OrderedField);
        document = parsed == null ? new JSONObject() : parsed;
    }

    @Override
    public <T> T read(String key, Class<T> type) {
        JSONObject section = key == null || key.isEmpty() ? document : document.getJSONObject(key);
        // Each read serializes the section again and parses it into type, so every call returns a
        // new object. OrderedField keeps the keys in document order.
        return section == null ? null : JSON.parseObject(section.toJSONString(), type, Feature.OrderedField);
    }
}
