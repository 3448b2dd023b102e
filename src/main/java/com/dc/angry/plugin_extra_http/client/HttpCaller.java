/*
 * Declares an asynchronous HTTP request: the Call comes back at once and its outcome is delivered
 * to the given OkHttp callback.
 */
package com.dc.angry.plugin_extra_http.client;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface HttpCaller {

    Call request(
        String url,
        Map<String, String> headers,
        String contentType,
        byte[] data,
        boolean isPost,
        Callback callback
    );
}
