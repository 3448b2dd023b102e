/*
 * Sends a GET or a POST through one OkHttp client owned by the instance. Every given header is
 * copied onto the request. The result is handed to the callback asynchronously, and the returned
 * Call can be used to cancel the request.
 */
package com.dc.angry.plugin_extra_http.client;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpCaller implements HttpCaller {

    /**
     * This client is reused for every request made through this instance, so its connection pool
     * and dispatcher threads are shared.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    public Call request(String url, Map<String, String> headers, String contentType, byte[] data, boolean isPost, Callback callback) {
        Request.Builder u = new Request.Builder().url(url);
        // headers must be non-null because it is iterated; addHeader keeps a repeated name as a
        // second value rather than replacing it.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            u.addHeader(e.getKey(), e.getValue());
        }

        // contentType and data are read only for POST; a GET ignores both.
        if (isPost) {
            RequestBody body = RequestBody.create(MediaType.parse(contentType), data);
            u.post(body);
        } else {
            u.get();
        }

        Request r = u.build();
        Call c = client.newCall(r);
        // enqueue returns immediately; the callback runs later on an OkHttp dispatcher thread, not
        // on the caller's thread.
        c.enqueue(callback);
        return c;
    }

}
