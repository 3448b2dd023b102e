/*
 * Takes one call per request: host and port are passed separately each time, and the answer
 * arrives later as a task.
 */
package com.dc.angry.abstraction.gateway.requester.ok_http

import com.dc.angry.api.gateway.IBaseGatewayService
import com.dc.angry.base.task.ITask

/**
 * Sends a gateway request as an HTTPS POST to url:port.
 */
interface IOkHttpClientTransmitter {
    fun request(url: String, port: String, requestInfo: IBaseGatewayService.GatewayRequestInfo): ITask<IBaseGatewayService.GatewayRespondInfo>
}
