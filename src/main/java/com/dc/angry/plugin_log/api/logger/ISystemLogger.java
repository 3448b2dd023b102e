/*
 * Declares one logging call that takes a severity, a tag and a message; the levels rank from TRACE
 * up to FATAL in declaration order.
 */
package com.dc.angry.plugin_log.api.logger;

public interface ISystemLogger {

    enum LogLevel {
        /**
         * 轨迹信息
         */
        TRACE,
        /**
         * 调试信息
         */
        DEBUG,
        /**
         * 常规运行信息
         */
        INFO,
        /**
         * 警告信息
         */
        WARN,
        /**
         * 错误
         */
        ERROR,
        /**
         * 致命错误
         */
        FATAL
    }

    void log(LogLevel level, String tag, String msg);

}
