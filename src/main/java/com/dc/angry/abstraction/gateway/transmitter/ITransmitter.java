/*
 * Each transmitter serves one host:port. prepare yields its client of type T once usable, transmit
 * sends one request, and isConnected reports the line's current state.
 */
package com.dc.angry.abstraction.gateway.transmitter;

import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.base.task.ITask;

/**
 * One line to one host of a gateway: prepares its client of type T and sends requests over it.
 */
public interface ITransmitter<T> {
    String getHost();

    String getPort();

    /**
     * The requester calls this on every prepareTransmitter, even for a transmitter already in use.
     */
    ITask<T> prepare();

    ITask<IBaseGatewayService.GatewayRespondInfo> transmit(IBaseGatewayService.GatewayRequestInfo info);

    boolean isConnected();

    ProtocolType getProtocolType();
}
