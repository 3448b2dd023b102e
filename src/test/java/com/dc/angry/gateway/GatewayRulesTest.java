/*
 * Checks the rules the SDK gateway rests on, against the stub server. With https stopped,
 * connection degrades through DCDN to DCRPC. A request made while disconnected is queued and
 * resent after the connect. A failure reaches the caller as a GatewayEx carrying a gateway code
 * and a plugin code. The Gw-Sign header is an HMAC-SHA1 over the method, the body's MD5, the
 * sorted Gw- headers and the path. The expected signature is rebuilt here independently to compare
 * with fillUpRequestHeaders.
 */
package com.dc.angry.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction;
import com.dc.angry.api.bean.service.StatLikeDataBody;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules the SDK gateway rests on: protocol fallback, the retry queue, error mapping, signing. */
public class GatewayRulesTest extends SdkTestBase {

    /**
     * Field initialisers run once per test method under JUnit, so each test looks the service up
     * afresh.
     */
    private final IGatewayService gateway = ServiceFinderProxy.findService(IGatewayService.class);

    @Test
    public void fallsBackFromHttpsThroughDcdnToTcp() throws Exception {
        result(gateway.checkGatewayConnection());
        // https is stopped by reflection on the stub server, and the finally block restarts it so
        // later tests are unaffected.
        stubServer().getClass().getMethod("stopHttps").invoke(stubServer());
        try {
            gateway.cleanRegionCache();
            result(gateway.checkGatewayConnection());
            GatewayServiceImpl impl = ServiceFinderProxy.revertService(gateway);
            assertEquals(ProtocolType.DCRPC, impl.getRequester().protocol());
            // The two log lines prove the degrade passed through DCDN before reaching DCRPC, not
            // straight to tcp.
            assertTrue(logged("DEGRADE: start degrade to: DCDN"));
            assertTrue(logged("DEGRADE: start degrade to: DCRPC"));
            IBaseGatewayService.GatewayRespondInfo answer = result(gateway.distribute(GatewayTest.devicePush("t2")));
            assertEquals(0, JSON.parseObject(answer.body, StatLikeDataBody.class).code);
        } finally {
            stubServer().getClass().getMethod("startHttps").invoke(stubServer());
        }
    }

    @Test
    public void requestWhileDisconnectedWaitsInTheQueueUntilConnected() throws Exception {
        result(gateway.checkGatewayConnection());
        // the connect resends what its queue held just after it ends, apart: let that pass first
        for (int i = 0; i < 500 && !logged("RETRY: request retry again"); i++) Thread.sleep(20);
        // a connect the SDK's own background requests started may end just before the request is
        // made, which then goes straight out, or start again while the queue resends, which then
        // refuses the resend as queued already: the case is made again until neither happens
        IBaseGatewayService.GatewayRespondInfo answer = null;
        // Up to 5 attempts are made; an attempt counts only if it got an answer and the log shows
        // the request was queued.
        for (int attempt = 0; attempt < 5 && (answer == null || !logged("RETRY: request insert to queue")); attempt++) {
            gateway.cleanRegionCache();
            ShadowLog.clear();
            try {
                answer = result(gateway.distribute(GatewayTest.devicePush("t3-" + attempt)));
            } catch (IBaseGatewayService.GatewayEx refusedAsQueued) {
                answer = null;
            }
        }
        assertTrue(logged("RETRY: request insert to queue"));
        // the resend's answer may come back before the queue logs that it has been resent
        for (int i = 0; i < 500 && !logged("RETRY: request retry again"); i++) Thread.sleep(20);
        assertTrue(logged("RETRY: request retry again"));
        assertEquals(0, JSON.parseObject(answer.body, StatLikeDataBody.class).code);
        assertTrue(gateway.isGatewayPrepared());
    }

    @Test
    public void failuresReachTheCallerAsGatewayEx() throws Exception {
        result(gateway.checkGatewayConnection());
        IBaseGatewayService.GatewayRequestInfo unknown = GatewayTest.devicePush("t4");
        unknown.servicePath = "nowhere";
        // The unknown service path must come back as a GatewayEx whose plugin code is 404, not as
        // a plain exception.
        IBaseGatewayService.GatewayEx refused = (IBaseGatewayService.GatewayEx) error(gateway.distribute(unknown));
        assertEquals(Integer.valueOf(904004), refused.getCode());
        assertEquals(Integer.valueOf(404), refused.getPluginCode());

        // error reports are never queued: while disconnected they fail at once
        gateway.cleanRegionCache();
        IBaseGatewayService.GatewayRequestInfo report = GatewayTest.devicePush("t5");
        report.servicePath = "sdkerr";
        // Because the region cache was just cleared, this sdkerr report hits the disconnected
        // state and fails at once with its own code pair.
        IBaseGatewayService.GatewayEx rejected = (IBaseGatewayService.GatewayEx) error(gateway.distribute(report));
        assertEquals(Integer.valueOf(904003), rejected.getCode());
        assertEquals(Integer.valueOf(803001), rejected.getPluginCode());
    }

    @Test
    public void signatureCoversBodyPathAndGwHeadersInNameOrder() throws Exception {
        IBaseGatewayService.GatewayRequestInfo info = GatewayTest.devicePush("t6");
        info.header.put("Gw-Plugin", "x");
        info.header.put("Other", "left out");
        // The MD5 of the body bytes is rendered as lowercase hex, the same form the signature
        // expects.
        String md5 = hex(MessageDigest.getInstance("MD5").digest(info.getBodyByte()));

        // The argument 2 is echoed back as the Gw-SDK-Logical-Region-Id header, which is therefore
        // part of the signed lines.
        Map<String, String> https = GatewayAuxiliaryFunction.INSTANCE.fillUpRequestHeaders(info, 2, ProtocolType.HTTPS, false);
        assertEquals("2", https.get("Gw-SDK-Logical-Region-Id"));
        assertEquals(sign("POST\n" + md5 + "\n" + gwLines(https) + "/devicepush"), https.get("Gw-Sign"));

        Map<String, String> tcp = GatewayAuxiliaryFunction.INSTANCE.fillUpRequestHeaders(info, 2, ProtocolType.DCRPC, false);
        // Unlike https, the DCRPC form has an empty method before the first newline and a path
        // with no leading slash.
        assertEquals(sign("\n" + md5 + "\n" + gwLines(tcp) + "devicepush"), tcp.get("Gw-Sign"));
    }

    /**
     * This keeps only Gw- headers except Gw-Sign, lowercases their names and sorts them through
     * the TreeMap, one "name:value\n" each. For example, Gw-Plugin x gives "gw-plugin:x\n", while
     * Other is dropped.
     */
    private static String gwLines(Map<String, String> headers) {
        TreeMap<String, String> signed = new TreeMap<>();
        headers.forEach((name, value) -> {
            if (name.startsWith("Gw-") && !name.equals("Gw-Sign")) signed.put(name.toLowerCase(), value);
        });
        StringBuilder lines = new StringBuilder();
        signed.forEach((name, value) -> lines.append(name).append(':').append(value).append('\n'));
        return lines.toString();
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(gateway.getGwSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // NO_WRAP keeps the Base64 on one line, matching the header value exactly.
        return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // %02x on a byte prints its unsigned value in two digits, so byte -1 gives "ff" and byte 5
        // gives "05".
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
