// Stand-in for the game's file host and CDN (what INetService downloads from), on loopback over plain HTTP:
// /echo answers what it was sent, /files/<name> is a file, /cdn/<name> the same file behind the URL signing of
// the CDNs in the section "plugin_extra_http" of src/main/assets/angry_sdk_config.json (Aliyun type A,
// CloudFront canned policy with the key pair of assets/aws-pk.der, UCloud), each checked as that CDN would.
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileHandler implements HttpHandler {

    private final JSONObject providers;
    private final PublicKey cloudFrontKey;
    private final Set<String> down = Collections.synchronizedSet(new HashSet<>());
    /** The CDN (aliyun, aws, ucloud) of each /cdn/ request served, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();

    /**
     * section: the "plugin_extra_http" config section; privateKeyDer: the CloudFront key pair's private key
     * (PKCS#8 DER), whose public half checks the signatures.
     */
    public FileHandler(JSONObject section, String privateKeyDer) throws Exception {
        providers = section.getJSONObject("providers");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(privateKeyDer))));
        cloudFrontKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    /** The content of /files/name and /cdn/name: the name, line after line, 4000 times. */
    public static byte[] contentOf(String name) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            text.append(name).append(' ').append(i).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Takes the CDNs named (aliyun, aws, ucloud) down: their signed requests get 503; none named, all up. */
    public void setDown(String... cdns) {
        down.clear();
        Collections.addAll(down, cdns);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().toString();
            int mark = raw.indexOf('?');
            String rawPath = mark < 0 ? raw : raw.substring(0, mark);
            String query = mark < 0 ? null : raw.substring(mark + 1);
            String path = rawPath.replaceAll("/{2,}", "/");
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/echo")) {
                JSONObject echo = new JSONObject(new LinkedHashMap<>());
                echo.put("method", exchange.getRequestMethod());
                echo.put("query", query);
                echo.put("content_type", exchange.getRequestHeaders().getFirst("Content-Type"));
                echo.put("body", new String(body, StandardCharsets.UTF_8));
                exchange.getResponseHeaders().add("X-Echo-Method", exchange.getRequestMethod());
                answer(exchange, 200, echo.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                answer(exchange, 200, contentOf(path.substring("/files/".length())));
            } else if (path.startsWith("/cdn/")) {
                String cdn = signer(exchange, rawPath, path, query);
                if (cdn == null) {
                    answer(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8));
                } else if (down.contains(cdn)) {
                    answer(exchange, 503, (cdn + " is down").getBytes(StandardCharsets.UTF_8));
                } else {
                    served.add(cdn);
                    answer(exchange, 200, contentOf(path.substring("/cdn/".length())));
                }
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The CDN whose valid, unexpired signature the request carries, or null. */
    private String signer(HttpExchange exchange, String rawPath, String path, String query) throws Exception {
        if (query == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> params = params(query);
        String authKey = params.get("auth_key");
        if (authKey != null) {
            // Aliyun type A: auth_key=<expiry>-0-0-md5(<path>-<expiry>-0-0-<key>)
            String[] parts = authKey.split("-", 4);
            String expected = md5(path + "-" + parts[0] + "-0-0-" + key("aliyun"));
            return parts.length == 4 && Long.parseLong(parts[0]) > now && parts[3].equalsIgnoreCase(expected)
                    ? "aliyun" : null;
        }
        if (params.containsKey("Signature")) {
            // CloudFront canned policy over the URL as requested
            long expires = Long.parseLong(params.get("Expires"));
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + rawPath;
            String policy = "{\"Statement\":[{\"Resource\":\"" + url
                    + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
            Signature sha1 = Signature.getInstance("SHA1withRSA");
            sha1.initVerify(cloudFrontKey);
            sha1.update(policy.getBytes(StandardCharsets.UTF_8));
            byte[] signature = Base64.getDecoder().decode(
                    params.get("Signature").replace('-', '+').replace('_', '=').replace('~', '/'));
            return expires > now && key("aws").equals(params.get("Key-Pair-Id")) && sha1.verify(signature)
                    ? "aws" : null;
        }
        // UCloud type A: ?<md5(<key><path after cdn_url><time>)[8, 24)>.&t=<time>
        int dot = query.indexOf(".&t=");
        if (dot == 16) {
            String time = query.substring(dot + 4);
            String base = new java.net.URL(providers.getJSONObject("ucloud").getString("cdn_url")).getPath();
            String expected = md5(key("ucloud") + path.substring(base.length()) + time).substring(8, 24);
            return Long.parseLong(time) > now && query.substring(0, dot).equalsIgnoreCase(expected) ? "ucloud" : null;
        }
        return null;
    }

    private String key(String cdn) {
        return providers.getJSONObject(cdn).getString("auth_key");
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
