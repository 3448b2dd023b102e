/*
 * Connects the game gateway from start-up and checks each protocol answers the echo service of the
 * stub server. It also provides the echo, protocolOf and connected helpers used by
 * GameGatewayRulesTest. By default tcp (DCRPC) carries calls in region "local-1". A call sent to
 * another region leaves the current region unchanged, and https and websocket can still be chosen
 * per call.
 */
package com.dc.angry.game_gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.app.SdkTestBase;

import org.junit.Test;

/** The game gateway, from the start, against the stand-in server. */
public class GameGatewayTest extends SdkTestBase {

    /**
     * For example, echo("a") posts {"text":"a"} to service "echo" at "/say". The text is inserted
     * unescaped, so it must not contain quotes.
     */
    static IBaseGatewayService.GatewayRequestInfo echo(String text) {
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        info.servicePath = "echo";
        info.httpPath = "/say";
        info.setBody("{\"text\":\"" + text + "\"}");
        return info;
    }

    /** The answer's protocol, after checking the server got the request. */
    static String protocolOf(IBaseGatewayService.GatewayRespondInfo answer, String text) {
        JSONObject body = JSON.parseObject(answer.body);
        // The answer must carry back the request text, so a response to another request fails here
        // before the protocol is read.
        assertEquals(text, body.getJSONObject("request").getString("text"));
        return body.getString("protocol");
    }

    static IGatewayRequester connected(String type) {
        IGatewayRequester requester = GameGatewayServiceImpl.mRequesterMap.get(type);
        // A requester that exists but has dropped counts as not connected, so callers can assert
        // null for either case.
        return requester != null && requester.isConnectState() ? requester : null;
    }

    @Test
    public void connectsAndAnswersTheGamesCalls() throws Exception {
        IGameGatewayService gateway = ServiceFinderProxy.findService(IGameGatewayService.class);
        result(gateway.checkGatewayConnection());
        // Settling first makes the region and tcp requester checks below see the finished start-up
        // state.
        gameGatewaySettled();
        assertEquals(ProtocolType.DCRPC, connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE).protocol());
        assertEquals("local-1", gateway.getCurrentRegion().regionName);

        assertEquals("DCRPC", protocolOf(result(gateway.distribute(echo("a"))), "a"));

        IBaseGatewayService.GatewayRespondInfo other = result(gateway.distributeTo(echo("b"), "local-2"));
        // The stub server reports which region served the call; "2" comes back for "local-2".
        assertEquals("2", JSON.parseObject(other.body).getString("region"));
        assertEquals("local-1", gateway.getCurrentRegion().regionName);

        assertEquals("HTTPS", protocolOf(result(gateway.distributeAppointRequesterType(echo("c"), GameGatewayServiceImpl.HTTPS_REQUESTER_TYPE)), "c"));
        assertEquals("WEBSOCKET", protocolOf(result(gateway.distributeAppointRequesterType(echo("d"), GameGatewayServiceImpl.WEBSOCKET_REQUESTER_TYPE)), "d"));
        assertTrue(gateway.isGatewayPrepared());
    }
}
