/*
 * Fills one ConnectGateway log record over the course of a connect. logStart stamps the start
 * time, a trace id and the network state. Then one of logSuccess or logFailed stamps the end time
 * and the outcome and sends the record as a ConnectGatewayLog event. The same record object is
 * passed through, so the start fields appear in the event that is sent.
 */
package com.dc.angry.abstraction.gateway.newlog;

import com.dc.angry.abstraction.gateway.bean.RouteWiringData;
import com.dc.angry.abstraction.gateway.bean.UserNetworkInfo;
import com.dc.angry.abstraction.gateway.bean.WiringInfo;
import com.dc.angry.abstraction.gateway.beeper.SystemNetworkStatusDetector;
import com.dc.angry.abstraction.gateway.manager.GatewayErrorMapperManager;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.gateway.util.AngrtLogUtilKt;

import java.util.Set;

/**
 * Logs each gateway connect: when it started, on which network, and how it ended (on success,
 * over which line; the transmitter's own connect time is not logged apart).
 */
public class ConnectGatewayLogProcessor {

    public static void logStart(NewDistributeLog.ConnectGateway log, String gatewayType) {
        log.gatewayType = gatewayType;
        log.startTime = System.currentTimeMillis();
        // Taken from the record object itself, so a record keeps one id from its start to its end.
        log.traceId = log.hashCode();
        UserNetworkInfo netInfo = new UserNetworkInfo();
        // The network is read only at the start; a change during the connect is not recorded.
        netInfo.available = SystemNetworkStatusDetector.getInstant().isNetworkAvailable();
        netInfo.type = SystemNetworkStatusDetector.getInstant().getNetworkType();
        log.netInfo = netInfo;
    }

    public static void logSuccess(NewDistributeLog.ConnectGateway log, IGatewayRequester requester, Long connectTime, String stage) {
        log.endTime = System.currentTimeMillis();
        log.isSuccess = true;
        log.stage = stage;
        log.regionId = requester.getRegionId();
        WiringInfo wiringInfo = new WiringInfo();
        RouteWiringData wiring = requester.getInUseRouteWiringData();
        // A requester with no chosen wiring logs a null host and port but still logs its protocol.
        if (wiring != null) {
            wiringInfo.setHost(wiring.getHost());
            wiringInfo.setPort(wiring.getPort());
        }
        wiringInfo.setProtocolType(requester.protocol());
        log.wiringInfo = wiringInfo;
        AngrtLogUtilKt.angryLogEvent(NewDistributeLog.ConnectGatewayLog, log);
    }

    /**
     * Unlike logSuccess, the region id comes from the caller and not from a requester.
     */
    public static void logFailed(NewDistributeLog.ConnectGateway log, Throwable e, Set<String> errors, String stage, int regionId) {
        log.endTime = System.currentTimeMillis();
        log.isSuccess = false;
        log.stage = stage;
        log.regionId = regionId;
        // Example: an error e with the set {a, b} gives the formatted e followed by a and b on
        // separate lines, in the set's own iteration order; a null set leaves only e.
        StringBuilder error = new StringBuilder(GatewayErrorMapperManager.formatErrorMessage(e));
        if (errors != null) {
            for (String each : errors) {
                error.append("\n").append(each);
            }
        }
        log.error = error.toString();
        AngrtLogUtilKt.angryLogEvent(NewDistributeLog.ConnectGatewayLog, log);
    }
}
