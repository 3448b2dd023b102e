/*
 * The contract a gateway uses to send requests through one region: prepare or tear down the
 * transmitter, send a request, and follow the link state through one registered listener and a
 * settable flag.
 */
package com.dc.angry.abstraction.gateway.requester;

import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.bean.RouteWiringData;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.ITask;

/**
 * Sends a gateway's requests in one protocol to one region: picks the region's fastest host,
 * signs each request and reads the gateway's answer headers.
 */
public interface IGatewayRequester {
    ProtocolType protocol();

    /**
     * The transmitter in use (picked or connected first where needed) and how long that took (ms).
     */
    ITask<Tuple2<?, Long>> prepareTransmitter();

    void destroyTransmitter();

    ITask<IBaseGatewayService.GatewayRespondInfo> request(IBaseGatewayService.GatewayRequestInfo info);

    void registerGatewayConnectListener(IGatewayNetworkChangeListener listener);

    void removeGatewayConnectListener();

    boolean isConnectState();

    /**
     * Lets callers overwrite the flag that prepares and transmitter callbacks otherwise keep.
     */
    void setConnectState(boolean connectState);

    /**
     * May be null; the statistics processor checks for null before reading a host and port from
     * it.
     */
    RouteWiringData getInUseRouteWiringData();

    /**
     * The region name and id come from the region data the requester was built with.
     */
    String getRegionName();

    int getRegionId();
}
