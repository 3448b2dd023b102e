/*
 * Exercises the game gateway's failure paths against the stub server. Stopping the tcp and then
 * the websocket port must move the connection down to websocket and then https. A WebSocket
 * message must be framed as a mark byte, a length and the payload. Choosing a region after links
 * drop must reconnect. The keep-alive must notice a lost tcp link and rebuild it once the port is
 * back. Ports are toggled on the stub server by reflection, and readiness is judged through the
 * shared helpers of GameGatewayTest.
 */
package com.dc.angry.game_gateway;

import static com.dc.angry.game_gateway.GameGatewayTest.connected;
import static com.dc.angry.game_gateway.GameGatewayTest.echo;
import static com.dc.angry.game_gateway.GameGatewayTest.protocolOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.game_gateway.transmitter.WebsocketTransmitter;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

/** The game gateway's rules: protocol fallback, the WebSocket frame, the tcp keep-alive. */
public class GameGatewayRulesTest extends SdkTestBase {

    /**
     * For example, action "stop" and protocol "tcp" call stopGame("tcp") on the stub server by
     * reflection.
     */
    static void port(String action, String protocol) throws Exception {
        Object server = stubServer();
        server.getClass().getMethod(action + "Game", String.class).invoke(server, protocol);
    }

    /** Waits for the start's tcp keep-alive probe to end: its next round is then due. */
    static void keepAliveStarted() throws Exception {
        // mHandler is private, so reflection is needed to see whether a retry message is queued.
        java.lang.reflect.Field field = GatewayHealthChecker.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) field.get(GatewayHealthChecker.Companion.getInstance());
        // The wait polls every 50 ms for up to 200 rounds, about 10 s, before asserting.
        for (int i = 0; i < 200 && !handler.hasMessages(GatewayHealthChecker.MSG_TCP_RETRY); i++) Thread.sleep(50);
        assertTrue(handler.hasMessages(GatewayHealthChecker.MSG_TCP_RETRY));
    }

    @Test
    public void fallsBackFromTcpToWebSocketToHttpsWhenThePortBeforeDoesNotAnswer() throws Exception {
        IGameGatewayService gateway = ServiceFinderProxy.findService(IGameGatewayService.class);
        result(gateway.checkGatewayConnection());
        // Waiting for the keep-alive first keeps its start-up probe from racing with the port
        // changes below.
        keepAliveStarted();
        try {
            port("stop", "tcp");
            // Clearing the region cache makes the next check connect again instead of reusing the
            // current link.
            gateway.cleanRegionCache();
            result(gateway.checkGatewayConnection());
            // connected returns null both when no requester exists and when one exists but is
            // disconnected.
            assertNull(connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE));
            assertEquals(ProtocolType.WEBSOCKET, connected(GameGatewayServiceImpl.WEBSOCKET_REQUESTER_TYPE).protocol());
            assertEquals("WEBSOCKET", protocolOf(result(gateway.distribute(echo("w"))), "w"));

            port("stop", "websocket");
            gateway.cleanRegionCache();
            result(gateway.checkGatewayConnection());
            assertNull(connected(GameGatewayServiceImpl.WEBSOCKET_REQUESTER_TYPE));
            assertEquals(ProtocolType.HTTPS, connected(GameGatewayServiceImpl.HTTPS_REQUESTER_TYPE).protocol());
            assertEquals("HTTPS", protocolOf(result(gateway.distribute(echo("h"))), "h"));
        } finally {
            port("start", "tcp");
            port("start", "websocket");
        }
    }

    @Test
    public void aWebSocketFrameIsTheMarkTheLengthThenTheMessage() {
        ByteString[] sent = new ByteString[1];
        WebSocket socket = new WebSocket() {
            public Request request() {
                return null;
            }

            public long queueSize() {
                return 0;
            }

            public boolean send(String text) {
                return false;
            }

            public boolean send(ByteString bytes) {
                sent[0] = bytes;
                return true;
            }

            public boolean close(int code, String reason) {
                return false;
            }

            public void cancel() {
            }
        };
        // The stub socket only records binary sends; the final argument 1 is passed as given.
        new WebsocketTransmitter("127.0.0.1", "1").sendMessage(socket, new byte[]{7, 8, 9}, 1);
        // The expected frame is 0xD2, then the payload length 3 as four big-endian bytes, then the
        // payload 7, 8, 9.
        assertArrayEquals(new byte[]{(byte) 0xD2, 0, 0, 0, 3, 7, 8, 9}, sent[0].toByteArray());
    }

    @Test
    public void choosingTheRegionOfDroppedLinksConnectsAgain() throws Exception {
        IGameGatewayService gateway = ServiceFinderProxy.findService(IGameGatewayService.class);
        result(gateway.checkGatewayConnection());
        gameGatewaySettled();
        // These two calls make sure https and websocket requesters exist, so every link is dropped
        // below, not only tcp.
        result(gateway.distributeAppointRequesterType(echo("e"), GameGatewayServiceImpl.HTTPS_REQUESTER_TYPE));
        result(gateway.distributeAppointRequesterType(echo("f"), GameGatewayServiceImpl.WEBSOCKET_REQUESTER_TYPE));
        GameGatewayServiceImpl.mRequesterMap.values().forEach(requester -> {
            // Marking each requester disconnected simulates dropped links without closing sockets;
            // null entries are skipped.
            if (requester != null) requester.setConnectState(false);
        });

        result(gateway.chooseRegion("local-1"));
        assertTrue(gateway.isGatewayPrepared());
    }

    @Test
    public void aLostTcpLinkIsNoticedAndRebuiltByTheKeepAlive() throws Exception {
        result(ServiceFinderProxy.findService(IGameGatewayService.class).checkGatewayConnection());
        assertNotNull(connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE));
        keepAliveStarted();
        port("stop", "tcp");
        // The test waits up to 100 rounds of 50 ms, about 5 s, for the lost tcp link to be
        // noticed.
        for (int i = 0; i < 100 && connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE) != null; i++) Thread.sleep(50);
        assertNull(connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE));
        port("start", "tcp");
        for (int i = 0; i < 8 && connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE) == null; i++) {
            // Idling the main looper by 60 s fires delayed keep-alive retries at once. The 1.5 s
            // sleep gives the real socket connect time, for up to 8 rounds.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            Thread.sleep(1500);
        }
        assertNotNull(connected(GameGatewayServiceImpl.TCP_REQUESTER_TYPE));
    }
}
