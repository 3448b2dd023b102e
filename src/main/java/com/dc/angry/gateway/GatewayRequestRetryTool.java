/*
 * Parks gateway requests that could not be sent, keyed by request info, each together with its
 * caller's await. Whenever a request is added, it asks the gateway service to connect. retryAll
 * sends every parked request again and forwards each outcome to its await, while failAll errors
 * them all with one connection exception; both then empty the map. Every method that touches the
 * map does so while holding this object's monitor.
 */
package com.dc.angry.gateway;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException;
import com.dc.angry.abstraction.gateway.exception.NetworkUnavailableException;
import com.dc.angry.abstraction.gateway.exception.RetryFailedException;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.UIHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class GatewayRequestRetryTool {

    private final GatewayServiceImpl gatewayService;
    /**
     * One pending await per request; duplicates are found through the map's key equality on
     * GatewayRequestInfo.
     */
    private final Map<IBaseGatewayService.GatewayRequestInfo, IAwait<IBaseGatewayService.GatewayRespondInfo>> pendingRequests = new HashMap<>();

    GatewayRequestRetryTool(GatewayServiceImpl gatewayService) {
        this.gatewayService = gatewayService;
    }

    /**
     * A request already parked is refused at once. The error reuses the caller's
     * NetworkUnavailableException when one is given, so the caller sees the original cause rather
     * than a generic duplicate error.
     */
    synchronized ITask<IBaseGatewayService.GatewayRespondInfo> enqueueRetry(IBaseGatewayService.GatewayRequestInfo requestInfo, NetworkUnavailableException unavailable) {
        //check exist
        if (pendingRequests.containsKey(requestInfo) && pendingRequests.get(requestInfo) != null) {
            Throwable e = unavailable;
            if (e == null) {
                e = RetryFailedException.Companion.exist("插入重试队列前，在重试队列中检测到该请求已存在！");
            }
            AKLogger.warn("RETRY: insert to queue failed, exist another one already. info: " + JSON.toJSONString(requestInfo),
                    "com.dc.angry.gateway.GatewayRequestRetryTool", "GatewayRequestRetryTool.java", 45);
            return Tasker.error(e);
        } else {
            // Otherwise the insert is deferred into a task. addToQueue repeats the duplicate check
            // because the map may change between building the task and running it.
            return Tasker.empty()
                    .<IBaseGatewayService.GatewayRespondInfo>hookMap((value, await) -> insertAfterCheck(requestInfo, value, await))
                    .toTask();
        }
    }

    private void insertAfterCheck(IBaseGatewayService.GatewayRequestInfo requestInfo, Object value, IAwait<IBaseGatewayService.GatewayRespondInfo> await) {
        addToQueue(requestInfo, await);
    }

    synchronized void addToQueue(IBaseGatewayService.GatewayRequestInfo requestInfo, IAwait<IBaseGatewayService.GatewayRespondInfo> await) {
        // These two service paths are never queued for retry; their callers get a reject error at
        // once.
        if (requestInfo.servicePath.equals("adtrace.v2") || requestInfo.servicePath.equals("sdkerr")) {
            //erro information don't need retry
            await.onError(RetryFailedException.Companion.reject("错误日志及埋点接口被拒绝放入重试队列中！"));
        } else {
            //check exist
            if (pendingRequests.containsKey(requestInfo) && pendingRequests.get(requestInfo) != null) {
                await.onError(RetryFailedException.Companion.exist("插入重试队列时，在重试队列中检测到该请求已存在！"));
            } else {
                AKLogger.info("RETRY: request insert to queue", "com.dc.angry.gateway.GatewayRequestRetryTool",
                        "GatewayRequestRetryTool.java", 65);
                // The await stays parked until retryAll or failAll drains the map; nothing else
                // here removes an entry.
                pendingRequests.put(requestInfo, await);
                //request connect
                gatewayService.requestConnect();
            }
        }
    }

    synchronized void retryAll() {
        for (final Map.Entry<IBaseGatewayService.GatewayRequestInfo, IAwait<IBaseGatewayService.GatewayRespondInfo>> entry : pendingRequests.entrySet()) {
            if (entry.getValue() != null) {
                // Each parked request is sent again with true as the second argument. Its success
                // or error is forwarded to the await stored with it.
                gatewayService.distribute(entry.getKey(), true).await(new Tasker.StubAwait<IBaseGatewayService.GatewayRespondInfo>() {
                    @Override
                    public void onSuccess(IBaseGatewayService.GatewayRespondInfo result) {
                        entry.getValue().onSuccess(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        entry.getValue().onError(e);
                    }
                });
            }
            // The 20 ms pause runs after every entry while the monitor is held. With five parked
            // requests, enqueueRetry, addToQueue and failAll are blocked for roughly 100 ms.
            UIHandler.INSTANCE.sleep(20L);
        }
        AKLogger.info("RETRY: request retry again", "com.dc.angry.gateway.GatewayRequestRetryTool",
                "GatewayRequestRetryTool.java", 92);
        // Entries are cleared once every resend has been started, without waiting for any result.
        pendingRequests.clear();
    }

    /**
     * Null awaits are skipped. All entries are removed afterwards, so a failed request must be
     * queued again before it can be retried.
     */
    synchronized void failAll(GatewayConnectException exception) {
        Set<Map.Entry<IBaseGatewayService.GatewayRequestInfo, IAwait<IBaseGatewayService.GatewayRespondInfo>>> entrySet = pendingRequests.entrySet();
        for (Map.Entry<IBaseGatewayService.GatewayRequestInfo, IAwait<IBaseGatewayService.GatewayRespondInfo>> entry : entrySet) {
            if (entry.getValue() != null) {
                entry.getValue().onError(exception);
            }
        }
        AKLogger.warn("RETRY: request give up retry", "com.dc.angry.gateway.GatewayRequestRetryTool",
                "GatewayRequestRetryTool.java", 104);
        pendingRequests.clear();
    }

}
