/*
 * Starts the SDK gateway against the stub server and checks the normal path. It connects over
 * https, lists regions "local-1" and "local-2", and picks the first with game region id "1", which
 * setGameRegionId can override. A device-push call succeeds. The devicePush helper builds the
 * request also used by GatewayRulesTest. A registered monitor records link events, so clearing the
 * region cache can be shown to end with a disconnect.
 */
package com.dc.angry.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.api.bean.service.StatLikeDataBody;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.app.SdkTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK gateway, from the start, against the stand-in server. */
public class GatewayTest extends SdkTestBase {

    /**
     * The token varies per test, so each request body can be told apart; the token is inserted
     * unescaped.
     */
    static IBaseGatewayService.GatewayRequestInfo devicePush(String token) {
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        info.servicePath = "devicepush";
        info.httpPath = "/device_push";
        info.setBody("{\"token\":\"" + token + "\",\"device_id\":\"d1\",\"role_id\":\"r1\"}");
        return info;
    }

    @Test
    public void connectsOverHttpsAndAnswersTheGamesCalls() throws Exception {
        IGatewayService gateway = ServiceFinderProxy.findService(IGatewayService.class);
        GatewayServiceImpl impl = ServiceFinderProxy.revertService(gateway);
        // A copy-on-write list lets monitor callbacks from other threads add entries while the
        // test reads them.
        List<String> heard = new CopyOnWriteArrayList<>();
        gateway.registerGatewayMonitor(new IGatewayNetworkChangeListener.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }
        });

        result(gateway.checkGatewayConnection());
        assertEquals(ProtocolType.HTTPS, impl.getRequester().protocol());
        assertEquals(Arrays.asList("local-1", "local-2"), result(gateway.getRegionList()));
        assertEquals("local-1", gateway.getCurrentRegion().regionName);
        assertEquals("1", impl.getGameRegionId());
        gateway.setGameRegionId("7");
        assertEquals("7", impl.getGameRegionId());

        IBaseGatewayService.GatewayRespondInfo answer = result(gateway.distribute(devicePush("t1")));
        assertEquals(0, JSON.parseObject(answer.body, StatLikeDataBody.class).code);

        gateway.cleanRegionCache();
        // Clearing the cache drops the current region and the prepared state, and the monitor must
        // hear connected first and disconnected last.
        assertNull(gateway.getCurrentRegion());
        assertFalse(gateway.isGatewayPrepared());
        assertEquals("connected", heard.get(0));
        assertEquals("disconnected", heard.get(heard.size() - 1));
    }
}
