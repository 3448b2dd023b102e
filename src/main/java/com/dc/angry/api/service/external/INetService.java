package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

/**
 * Plain HTTP calls.
 */
public interface INetService {

    ITask<HttpReturnInfo> httpGet(HttpRequestInfo request);

    class HttpRequestInfo {
        public String url;
    }

    class HttpReturnInfo {
        public String body;
    }
}
