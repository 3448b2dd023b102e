/*
 * Sends a value to AKLogger as an android_net event after turning it into a JSON object.
 */
package com.dc.angry.abstraction.gateway.util

import com.alibaba.fastjson.JSON
import com.dc.angry.abstraction.impl.log.AKLogger

public fun angryLogEvent(type: String, value: Any, callerCls: String?, callerFile: String?, callerLine: Int) {
    val event = "android_net"
    // The value is serialized to a JSON string and parsed back, so its fields reach the logger as
    // a JSON object.
    val data = JSON.parseObject(JSON.toJSONString(value))
    AKLogger.event(event, type, data, callerCls, callerFile, callerLine)
}

public fun angryLogEvent(type: String, value: Any) {
    val event = "android_net"
    val data = JSON.parseObject(JSON.toJSONString(value))
    // This overload reports a fixed caller class, file and line rather than those of the real
    // caller.
    AKLogger.event(event, type, data, "com.dc.angry.abstraction.gateway.util.AngrtLogUtilKt", "AngrtLogUtil.kt", 20)
}
