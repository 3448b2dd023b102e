/*
 * Collects per-request figures into one statistics record for a gateway type. Once enough requests
 * have ended, it derives averages and rates, logs the record and starts a new one. A request is
 * expected to call statisticsStart, then setSuccessInfoMap or setFailInfoMap, then statisticsEnd;
 * the without-retry counters are bumped by their own calls. Every non-private method is
 * synchronized on the processor, so the record and the running sums change together, and report
 * and reset run inside statisticsEnd's lock.
 */
package com.dc.angry.abstraction.gateway.newlog;

import com.dc.angry.abstraction.gateway.bean.RouteWiringData;
import com.dc.angry.abstraction.gateway.bean.WiringInfo;
import com.dc.angry.abstraction.gateway.beeper.SystemNetworkStatusDetector;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.gateway.util.AngrtLogUtilKt;
import com.dc.angry.api.gateway.IBaseGatewayService;

/**
 * Sums up a gateway's requests: counts, success rates and times, bucketed by time, size and
 * network. The sum is logged and started anew every REPORT_COUNT finished requests.
 */
class DistributeStatisticsLogProcessor {
    private static final int REPORT_COUNT = 50;

    private final String gatewayType;
    /**
     * reset assigns a fresh record rather than clearing this one, so a record handed to the log
     * event is never written to again here.
     */
    private NewDistributeLog.DistributeStatisticsLog statistics;
    private int successCount;
    private int successCountWithoutRetry;
    private long successTime;
    private long failTime;

    DistributeStatisticsLogProcessor(String gatewayType) {
        this.gatewayType = gatewayType;
        // Must run before any other call, since every method writes to the record it creates.
        reset();
    }

    synchronized void statisticsStart(NewDistributeLog.DistributeLog log, IGatewayRequester requester, boolean isRetried) {
        // Only the first request of a batch sets the start time; zero means nothing has started
        // since the last reset.
        if (statistics.startTime == 0) statistics.startTime = log.startTime;
    }

    synchronized void setSuccessInfoMap(NewDistributeLog.DistributeLog log, IBaseGatewayService.GatewayRespondInfo respondInfo) {
        // A missing answer or body counts as length zero.
        int length = respondInfo == null || respondInfo.body == null ? 0 : respondInfo.body.length();
        statistics.setInfoMap(true, log.endTime - log.startTime, length, SystemNetworkStatusDetector.getInstant().getNetworkType());
    }

    synchronized void setFailInfoMap(NewDistributeLog.DistributeLog log) {
        statistics.setInfoMap(false, log.endTime - log.startTime, 0, SystemNetworkStatusDetector.getInstant().getNetworkType());
    }

    synchronized void statisticsEnd(NewDistributeLog.DistributeLog log, IGatewayRequester requester, boolean success, boolean retried) {
        // The count grows only when a request ends, not when it starts.
        statistics.totalCount++;
        statistics.endTime = log.endTime;
        if (success) {
            successCount++;
            successTime += log.endTime - log.startTime;
        } else {
            failTime += log.endTime - log.startTime;
        }
        // The last ended request that has a route in use decides the wiring info reported for the
        // whole batch.
        if (requester != null && requester.getInUseRouteWiringData() != null) {
            RouteWiringData wiring = requester.getInUseRouteWiringData();
            WiringInfo wiringInfo = new WiringInfo();
            wiringInfo.setHost(wiring.getHost());
            wiringInfo.setPort(wiring.getPort());
            wiringInfo.setProtocolType(requester.protocol());
            statistics.wiringInfo = wiringInfo;
        }
        // With REPORT_COUNT at 50, the 50th ended request reports and resets, so the 51st lands in
        // a new record.
        if (statistics.totalCount >= REPORT_COUNT) {
            report();
        }
    }

    synchronized void statisticsTotalCountWithoutRetry() {
        statistics.totalCountWithoutRetry++;
    }

    synchronized void statisticsSuccessCountWithoutRetry() {
        successCountWithoutRetry++;
    }

    private void report() {
        // Failures are not counted directly; they are every ended request that was not a success.
        int failCount = statistics.totalCount - successCount;
        // Averages are taken over successes and failures separately. For example, 40 successes
        // totalling 8000 ms give avgTime 200, and no successes give 0.
        statistics.avgTime = successCount == 0 ? 0 : (float) successTime / successCount;
        statistics.failAvgTime = failCount == 0 ? 0 : (float) failTime / failCount;
        // totalCount is at least REPORT_COUNT here, so no zero guard is needed; 45 successes out
        // of 50 give 0.9.
        statistics.successRate = (float) successCount / statistics.totalCount;
        // The without-retry rate uses its own pair of counters and is 0 when none were counted.
        statistics.successRateWithoutRetry = statistics.totalCountWithoutRetry == 0 ? 0
                : (float) successCountWithoutRetry / statistics.totalCountWithoutRetry;
        AngrtLogUtilKt.angryLogEvent(NewDistributeLog.DistributeStatisticsLog, statistics);
        reset();
    }

    private void reset() {
        statistics = new NewDistributeLog.DistributeStatisticsLog();
        statistics.gatewayType = gatewayType;
        successCount = 0;
        successCountWithoutRetry = 0;
        successTime = 0;
        failTime = 0;
    }
}
