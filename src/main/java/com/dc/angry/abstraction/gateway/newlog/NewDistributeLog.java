package com.dc.angry.abstraction.gateway.newlog;

import com.dc.angry.abstraction.gateway.bean.UserNetworkInfo;
import com.dc.angry.abstraction.gateway.bean.WiringInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Event names and payload classes for gateway reporting. The string constants name the events; the
 * nested classes are their payloads.
 */
public class NewDistributeLog {
    public static final String PingStatisticsLog = "PingStatisticsLog";
    public static final String ConnectGatewayLog = "ConnectGatewaySingleLog";
    public static final String DistributeStatisticsLog = "DistributeStatisticsLog";
    public static final String DistributeLog = "DistributeSingleLog";
    public static final String MissingPacketLog = "MissingPacketLog";
    public static final String GATEWAY_TYPE_SDK = "sdk";
    public static final String GATEWAY_TYPE_GAME = "game";

    /**
     * Null yields false. Any path containing "healthcheck" as a substring counts.
     */
    public static boolean isHealthCheck(String path) {
        return path == null ? false : path.contains("healthcheck");
    }


    public static class MissingPacket {
        public String gatewayType;
        public int type;
        public String message;
    }

    public static class PingStatisticLog {
        public String host;
        public String port;
        public String ip;
        public float avgTime;
        public float successRate;
        public float socketProportion;
        public int totalCount;                  // total ping count.
        public String error;
    }

    public static class DistributeLog {
        public String gatewayType;
        public WiringInfo wiringInfo;
        public long startTime;
        public long endTime;
        public String service;
        public int traceId;
        public boolean isRetried;
        public String error;
        public int associatedId;
    }
    /**
     * Aggregates many requests. The success and fail lists hold one entry per bucket combination,
     * each with a running count.
     */
    public static class DistributeStatisticsLog {
        public String gatewayType;
        public WiringInfo wiringInfo;
        public long startTime;
        public long endTime;
        public int totalCount;
        public int totalCountWithoutRetry;
        public int dirtyDataCount;
        public float avgTime;
        public float failAvgTime;
        public float successRate;
        public float successRateWithoutRetry;
        public List<SuccessInfo> successInfoMap = new ArrayList<>();
        public List<FailInfo> failInfoMap = new ArrayList<>();

        /**
         * 内部规则，转化存储原始成功/失败数据
         * @param isSuccess 是否是失败或成功
         * @param duration 请求时间 ms unit
         * @param length 收到消息的length
         * @param network wifi 4g
         */
        public void setInfoMap(boolean isSuccess, long duration, int length, String network) {
            // Durations are bucketed before counting so that similar requests merge into one
            // entry.
            setInfo(isSuccess, getTime(duration), length, network);
        }

        /**
         * Maps milliseconds to a lower-bound bucket in seconds: 0, 1, 3, 7, 20, 60 or 300. For
         * example, 2500 ms is below 3000 and gives 1, 45000 gives 20, and 400000 gives 300. Zero
         * or negative gives -1.
         */
        private int getTime(long duration) {
            if (duration <= 0) {
                return -1;
            }

            int[] range = {0, 1, 3, 7, 20, 60, 300};

            for (int i = 1; i < range.length; i++) {
                if (duration < range[i] * 1000) {
                    return range[i - 1];
                }
            }

            return range[range.length - 1];
        }

        private void setInfo(boolean isSuccess, int time, int length, String network) {
            if (isSuccess) {
                setCount(time, length, network);
            } else {
                setCount(time);
            }
        }

        private void setCount(int time) {
            // A linear scan is enough, since only eight time values exist: -1 plus the seven
            // buckets.
            for (FailInfo failInfo : failInfoMap) {
                if (failInfo.time == time) {
                    failInfo.count++;
                    return;
                }
            }
            failInfoMap.add(new FailInfo(time, 1));
        }

        /**
         * Success entries merge only when the time bucket, network and length bucket all match.
         * network is compared with equals on the stored entry.
         */
        private void setCount(int time, int length, String network) {
            length = getLength(length);
            for (SuccessInfo successInfo : successInfoMap) {
                if (successInfo.time == time && successInfo.network.equals(network) && successInfo.length == length) {
                    successInfo.count++;
                    return;
                }
            }
            successInfoMap.add(new SuccessInfo(time, network, length, 1));
        }

        /**
         * Byte counts map to lower bounds 0, 100, 500, 1000, 2000 or 10000. For example, 150 gives
         * 100, 999 gives 500 and 25000 gives 10000. Zero or negative gives -1.
         */
        private int getLength(int length) {
            if (length <= 0) {
                return -1;
            }

            int[] range = {0, 100, 500, 1000, 2000, 10000};

            for (int i = 1; i < range.length; i++) {
                if (length < range[i]) {
                    return range[i - 1];
                }
            }

            return range[range.length - 1];
        }
    }

    public static class SuccessInfo {
        public SuccessInfo(int time, String network, int length, int count) {
            this.time = time;
            this.network = network;
            this.length = length;
            this.count = count;
        }

        public int time;
        public String network;
        public int length;
        public int count;
    }

    public static class FailInfo {
        public FailInfo(int time, int count) {
            this.time = time;
            this.count = count;
        }

        public int time;
        public int count;
    }
    public static class ConnectGateway {
        public int type;
        public long endTime;
        public long startTime;
        public int traceId;
        public boolean isSuccess;
        public String stage;
        public String error;
        public UserNetworkInfo netInfo;
        public WiringInfo wiringInfo;
        public String gatewayType;
        public int regionId;
    }
    public static class PingLog {
        public String gatewayType;
        public long startTime;
        public long endTime;

        public String pingHost;                // ping host
        public long configPingTimeout;               // ping timeout 配置项
        public String pingPort;              // ping port
        public boolean nativePingIsSuccess;
        public int nativePingTTL;
        public long nativePingEndTime;
        public String nativePingErrMsg;
        public int nativePingTimeout;

        public String nativePingStartTime;

        public String javaPingErrMsg;
        public boolean javaPingIsSuccess;
        public int javaPingTTL;
        public long javaPingStartTime;
        public long javaPingEndTime;
        public int javaPingTimeout;

        // DNS相关
        public String pingDNSIp;
        public boolean dnsIsSuccess;
        public long pingDnsStartTime;
        public long pingDnsEndTime;

    }
}
