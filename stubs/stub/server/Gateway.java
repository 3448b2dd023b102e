// Stand-in for the SDK gateway's server side (part of the stand-in server, see StubServer): checks
// the key and the signature of each request the way GatewayAuxiliaryFunction signs it, and answers
// it by its service path: approute (the route to this server's own ports), healthcheck,
// usercenter-v4 and usercenter (UserCenter), transcenter (PayCenter), devicepush, echo (what was
// asked, by which protocol and region); the push acts of a long link (Gw-Plugin, see Push); any
// other path gets the gateway's Gw-Code 404. Bodies come and go compressed as the request's
// Gw-Compress-Type says (none, GZIP or ZSTD).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Gateway {
    private static final String[] REGIONS = {"local-1", "local-2"};

    private final String gwKey;
    private final String gwSecret;
    private final int httpsPort;
    private final int tcpPort;
    private final int wsPort;
    final Push push = new Push();
    final UserCenter userCenter = new UserCenter();
    private final PayCenter payCenter = new PayCenter();
    private final Map<String, String> devicePushTokens = new ConcurrentHashMap<>();
    private final Documents documents;

    /** wsPort 0: no WebSocket in the route. */
    Gateway(String gwKey, String gwSecret, int httpsPort, int tcpPort, int wsPort, Documents documents) {
        this.wsPort = wsPort;
        this.documents = documents;
        this.gwKey = gwKey;
        this.gwSecret = gwSecret == null || gwSecret.isEmpty() ? "unknown" : gwSecret;
        this.httpsPort = httpsPort;
        this.tcpPort = tcpPort;
    }

    /**
     * A request as it came: over "HTTPS", "DCRPC" (the TCP link) or "WEBSOCKET", header names in
     * lower case; a long link's request names its link.
     */
    static final class Call {
        final String protocol;
        final String servicePath;
        final String httpPath;
        final Map<String, String> headers;
        final byte[] rawBody;
        final String clientIp;
        final String localHost;
        Push.Link link;

        Call(String protocol, String servicePath, String httpPath, Map<String, String> headers, byte[] rawBody, String clientIp, String localHost) {
            this.protocol = protocol;
            this.servicePath = servicePath;
            this.httpPath = httpPath;
            this.headers = headers;
            this.rawBody = rawBody;
            this.clientIp = clientIp;
            this.localHost = localHost;
        }
    }

    static final class Answer {
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
    }

    boolean knowsKey(String key) {
        return gwKey.equals(key);
    }

    Answer handle(Call call) {
        if ("healthcheck".equals(call.servicePath)) {
            return answer(call, "1", "ok", null);
        }
        String compress = call.headers.getOrDefault("gw-compress-type", "NONE_COMPRESS").toUpperCase(Locale.US);
        byte[] body;
        try {
            body = "GZIP".equals(compress) ? gunzip(call.rawBody)
                    : "ZSTD".equals(compress) ? Zstd.decompress(call.rawBody, (int) Zstd.decompressedSize(call.rawBody)) : call.rawBody;
        } catch (IOException | RuntimeException e) {
            return answer(call, "400", "body is not " + compress, null);
        }
        if (!knowsKey(call.headers.get("gw-key"))) {
            return answer(call, "401", "unknown Gw-Key", null);
        }
        if (!sign(call, body).equals(call.headers.get("gw-sign"))) {
            return answer(call, "403", "Gw-Sign does not match", null);
        }
        JSONObject request = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        JSONObject result;
        switch (call.headers.containsKey("gw-plugin") ? "push" : call.servicePath) {
            case "push":
                result = push.handle(call, request);
                break;
            case "echo":
                result = new JSONObject(true);
                result.put("protocol", call.protocol);
                result.put("region", call.headers.get("logical-region-id"));
                result.put("path", call.httpPath);
                result.put("request", request);
                break;
            case "approute":
                result = route(call);
                break;
            case "usercenter-v4":
            case "usercenter":
                result = userCenter.handle(call.httpPath, request);
                break;
            case "dc-update":
                result = documents.handle(call.httpPath, request);
                break;
            case "transcenter":
                result = payCenter.handle(call.httpPath, request);
                break;
            case "devicepush":
                result = "device_push".equals(call.httpPath) ? devicePush(request) : null;
                break;
            default:
                result = null;
        }
        if (result == null) {
            return answer(call, "404", "no service at " + call.servicePath + "/" + call.httpPath, null);
        }
        return answer(call, "1", "ok", result);
    }

    /**
     * The signature as GatewayAuxiliaryFunction makes it: HMAC-SHA1 with the gw secret over
     * "POST\n" + md5(body) + "\n" + each signed Gw- header as "name:value\n" by name + "/" +
     * service path ("POST" and "/" left out on the TCP link). The signed Gw- headers are all but
     * Gw-Sign and Gw-Compress-Type (set after signing); an empty Gw-Storage is signed but not sent.
     */
    private String sign(Call call, byte[] body) {
        boolean tcp = "DCRPC".equals(call.protocol);
        TreeMap<String, String> signed = new TreeMap<>();
        call.headers.forEach((name, value) -> {
            if (name.startsWith("gw-") && !name.equals("gw-sign") && !name.equals("gw-compress-type")) signed.put(name, value);
        });
        signed.putIfAbsent("gw-storage", "");
        StringBuilder text = new StringBuilder(tcp ? "" : "POST").append('\n').append(md5(body)).append('\n');
        signed.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        text.append(tcp ? "" : "/").append(call.servicePath);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(gwSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The regions, each reached at the address the request came to, on this server's HTTPS port
     * (HTTPS and DCDN), TCP port (DCRPC) and WebSocket port, if it has one. The region to use is the one whose id the request
     * names in its logical region header, else the first.
     */
    private JSONObject route(Call call) {
        String wanted = call.headers.getOrDefault("gw-sdk-logical-region-id", call.headers.get("logical-region-id"));
        JSONArray regions = new JSONArray();
        String region = REGIONS[0];
        for (int i = 0; i < REGIONS.length; i++) {
            JSONArray sources = new JSONArray();
            sources.add(source(call.localHost, httpsPort, "HTTPS"));
            sources.add(source(call.localHost, httpsPort, "DCDN"));
            sources.add(source(call.localHost, tcpPort, "DCRPC"));
            if (wsPort > 0) sources.add(source(call.localHost, wsPort, "WEBSOCKET"));
            JSONObject data = new JSONObject(true);
            data.put("Region", REGIONS[i]);
            data.put("LogicalRegionId", i + 1);
            data.put("Sources", sources);
            regions.add(data);
            if (String.valueOf(i + 1).equals(wanted)) region = REGIONS[i];
        }
        JSONObject data = new JSONObject(true);
        data.put("RegionRouteData", regions);
        data.put("Region", region);
        data.put("Guide", "");
        JSONObject result = new JSONObject(true);
        result.put("Code", 0);
        result.put("Msg", "ok");
        result.put("Data", data);
        return result;
    }

    private static JSONObject source(String host, int port, String protocol) {
        JSONObject source = new JSONObject(true);
        source.put("Host", new JSONArray(java.util.Collections.singletonList(host)));
        source.put("Port", String.valueOf(port));
        source.put("Protocol", protocol);
        return source;
    }

    /**
     * Registers a device's push token for a role: {"code": 0} once token, device and role are
     * given, {"code": 1} naming what is missing otherwise.
     */
    private JSONObject devicePush(JSONObject request) {
        JSONObject result = new JSONObject(true);
        for (String field : new String[]{"token", "device_id", "role_id"}) {
            if (request.getString(field) == null || request.getString(field).isEmpty()) {
                result.put("code", 1);
                result.put("msg", field + " missing");
                return result;
            }
        }
        String previous = devicePushTokens.put(request.getString("device_id") + "/" + request.getString("role_id"), request.getString("token"));
        result.put("code", 0);
        result.put("msg", previous == null ? "registered" : "token replaced");
        return result;
    }

    private static Answer answer(Call call, String code, String info, JSONObject result) {
        Answer answer = new Answer();
        answer.headers.put("Gw-Code", code);
        answer.headers.put("Gw-Info", info);
        answer.headers.put("Client-Ip", call.clientIp);
        String compress = result == null ? "NONE" : call.headers.getOrDefault("gw-compress-type", "NONE").toUpperCase(Locale.US);
        answer.headers.put("Gw-Compress-Type", compress.equals("GZIP") || compress.equals("ZSTD") ? compress : "NONE");
        if (result != null) {
            byte[] body = result.toJSONString().getBytes(StandardCharsets.UTF_8);
            answer.body = compress.equals("GZIP") ? gzip(body) : compress.equals("ZSTD") ? Zstd.compress(body) : body;
        }
        return answer;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
