package com.dc.angry.abstraction.gateway.newlog;

import com.dc.angry.abstraction.gateway.bean.RouteWiringData;
import com.dc.angry.abstraction.gateway.bean.WiringInfo;
import com.dc.angry.abstraction.gateway.manager.GatewayErrorMapperManager;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.gateway.util.AngrtLogUtilKt;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.utils.common.PathUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills DistributeLog entries for one gateway type and forwards them to the statistics processor.
 * It also uploads single failure logs within fixed limits, and skips paths containing
 * "healthcheck".
 */
public class DistributeLogProcessor {
    private final String mGatewayType;
    private final DistributeStatisticsLogProcessor mStatisticsLogProcessor;
    /**
     * Upload caps for failure logs: 30 per service and 500 in total per instance. Nothing in this
     * class resets the counts.
     */
    private static final int S_LIMIT_SERVER_SEND_COUNT = 30;
    private static final int S_LIMIT_TOTAL_SEND_COUNT = 500;
    private final Map<String, Integer> sBlacklistServer = new HashMap<>();
    private int totalSendCount = 0;

    public DistributeLogProcessor(String gatewayType) {
        this.mGatewayType = gatewayType;
        mStatisticsLogProcessor = new DistributeStatisticsLogProcessor(gatewayType);
    }

    public void logStart(final NewDistributeLog.DistributeLog log, IBaseGatewayService.GatewayRequestInfo info, IGatewayRequester requester, boolean isRetried) {
        // info may be null here. Only a non-null health-check request is skipped.
        if (info != null && NewDistributeLog.isHealthCheck(info.servicePath)) return;

        log.gatewayType = mGatewayType;
        log.startTime = System.currentTimeMillis();
        mStatisticsLogProcessor.statisticsStart(log, requester, isRetried);
    }

    public void logSuccess(final NewDistributeLog.DistributeLog log, IBaseGatewayService.GatewayRequestInfo info, IGatewayRequester requester, IBaseGatewayService.GatewayRespondInfo respondInfo, boolean isRetried) {
        if (NewDistributeLog.isHealthCheck(info.servicePath)) return;

        log.endTime = System.currentTimeMillis();
        log.isRetried = isRetried;
        log.service = PathUtils.formatHttpRoute(info.servicePath, info.httpPath);
        WiringInfo wiringInfo = new WiringInfo();
        // wiringInfo stays empty when there is no requester or no route in use.
        if (requester != null && requester.getInUseRouteWiringData() != null) {
            RouteWiringData routeWiringData = requester.getInUseRouteWiringData();
            wiringInfo.setHost(routeWiringData.getHost());
            wiringInfo.setPort(routeWiringData.getPort());
            wiringInfo.setProtocolType(requester.protocol());
        }
        log.wiringInfo = wiringInfo;
        log.traceId = info.hashCode();

        mStatisticsLogProcessor.setSuccessInfoMap(log, respondInfo);
        mStatisticsLogProcessor.statisticsEnd(log, requester, true, isRetried);
    }

    public void logFailed(final NewDistributeLog.DistributeLog log, IBaseGatewayService.GatewayRequestInfo info, IGatewayRequester requester, boolean isRetried, final Throwable e) {
        if (info != null && NewDistributeLog.isHealthCheck(info.servicePath)) return;

        log.endTime = System.currentTimeMillis();
        log.isRetried = isRetried;
        WiringInfo wiringInfo = new WiringInfo();
        if (requester != null && requester.getInUseRouteWiringData() != null) {
            RouteWiringData routeWiringData = requester.getInUseRouteWiringData();
            wiringInfo.setHost(routeWiringData.getHost());
            wiringInfo.setPort(routeWiringData.getPort());
            wiringInfo.setProtocolType(requester.protocol());
        }
        log.wiringInfo = wiringInfo;
        if (info != null) {
            log.service = PathUtils.formatHttpRoute(info.servicePath, info.httpPath);
            log.traceId = info.hashCode();
        }
        log.error = GatewayErrorMapperManager.formatErrorMessage(e);
        // Failures with no known service share the "unknown" key and its single cap of 30.
        final String serviceKey = log.service == null ? "unknown" : log.service;
        Integer serverErrorCount = sBlacklistServer.get(serviceKey);
        if (serverErrorCount == null) serverErrorCount = 0;
        // 单个服务和总量都限制上报次数
        if (serverErrorCount < S_LIMIT_SERVER_SEND_COUNT && totalSendCount < S_LIMIT_TOTAL_SEND_COUNT) {
            serverErrorCount++;
            totalSendCount++;
            sBlacklistServer.put(serviceKey, serverErrorCount);
            AngrtLogUtilKt.angryLogEvent(NewDistributeLog.DistributeLog, log);
        }

        // Runs for every failure, including those over the upload caps.
        mStatisticsLogProcessor.setFailInfoMap(log);
        mStatisticsLogProcessor.statisticsEnd(log, requester, false, isRetried);
    }

    public void statisticsTotalCountWithoutRetry(IBaseGatewayService.GatewayRequestInfo info) {
       if (info != null && NewDistributeLog.isHealthCheck(info.servicePath)) return;


       mStatisticsLogProcessor.statisticsTotalCountWithoutRetry();
    }

    public void statisticsSuccessCountWithoutRetry(IBaseGatewayService.GatewayRequestInfo info) {
        if (info != null && NewDistributeLog.isHealthCheck(info.servicePath)) return;

        mStatisticsLogProcessor.statisticsSuccessCountWithoutRetry();
    }
}
