/*
 * Sets up the DCDN variant of the HTTP transmitter. It hands out one OkHttp client transmitter and
 * toggles the heartbeat around transmissions when a non-game gateway service is set.
 */
package com.dc.angry.abstraction.gateway.transmitter

import com.dc.angry.abstraction.gateway.bean.ProtocolType
import com.dc.angry.abstraction.gateway.requester.ok_http.IOkHttpClientTransmitter
import com.dc.angry.abstraction.gateway.requester.ok_http.OkHttpClientTransmitter

/**
 * 连接
 */
internal class DCDNTransmitter(dcdnHost: String, dcdnPort: String, timeout: Int) : AbsHttpTransmitter(dcdnHost, dcdnPort) {

    /**
     * Created once per instance from the protocol type and the timeout, so every getOkHttpClient
     * call returns the same object.
     */
    private val transmitter = OkHttpClientTransmitter.getOkHttpClientTransmitter(protocolType, timeout)

    override fun getOkHttpClient(): IOkHttpClientTransmitter = transmitter

    /**
     * With no gateway service set, or with a game service, neither this method nor transmitStart
     * touches the heartbeat.
     */
    override fun interruptStart() {
        if(mGatewayService != null && !(mGatewayService!!.isGame)){
            getOkHttpHeartBeat().start()
        }
    }

    override fun transmitStart() {
        if(mGatewayService != null && !(mGatewayService!!.isGame)){
            getOkHttpHeartBeat().interrupt()
        }
    }

    override fun getProtocolType(): ProtocolType = ProtocolType.DCDN

}
