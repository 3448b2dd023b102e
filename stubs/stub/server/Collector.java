// Stand-in for the log collector (part of the stand-in server, see README): answers POST
// /adtrace.v2/client_event_multiple on loopback, on the port of each collector URL the SDK's
// LogUploader posts to (LogUrls: UAT when the config's plugin_extra_log.is_test is set, else the
// main ones). It keeps every post it receives (the body as JSON, zstd bodies unpacked) and answers
// {"status": 0} for a log batch or monitor record it kept, 1 while a test has it refuse, 2 for
// anything else. Its certificate must name the collector hosts, which the hosts file points here.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.plugin_log.log.LogUrls;
import com.github.luben.zstd.Zstd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public final class Collector implements HttpHandler {
    public static final String PATH = "/adtrace.v2/" + LogUrls.EVENT_PATH;

    /** One post as received: its body and whether it was kept. */
    public static final class Post {
        public final JSONObject body;
        public final boolean kept;

        Post(JSONObject body, boolean kept) {
            this.body = body;
            this.kept = kept;
        }
    }

    private static Collector running;

    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private volatile boolean refusing;

    /**
     * Listens on the ports of the collector URLs the SDK posts to under the config's is_test; once
     * a JVM (later calls give the running one).
     */
    public static synchronized Collector start(SSLContext ssl, boolean isTest) throws IOException {
        if (running != null) {
            return running;
        }
        Set<Integer> ports = new TreeSet<>();
        for (String url : isTest ? LogUrls.INSTANCE.getUatUrls() : LogUrls.INSTANCE.getMainUrls()) {
            URL parsed = new URL(url);
            ports.add(parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort());
        }
        Collector collector = new Collector();
        for (int port : ports) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext(PATH, collector);
            server.start();
        }
        running = collector;
        return collector;
    }

    /** While set, every post is answered as refused (and not kept). */
    public void refuse(boolean refuse) {
        refusing = refuse;
    }

    public List<Post> posts() {
        return new ArrayList<>(posts);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("zstd".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = Zstd.decompress(body, (int) Zstd.decompressedSize(body));
            }
            JSONObject request = "POST".equals(exchange.getRequestMethod())
                    ? JSON.parseObject(new String(body, StandardCharsets.UTF_8)) : null;
            JSONObject answer = new JSONObject();
            if (request == null || !(request.containsKey("data_array") || request.containsKey("http_path"))) {
                answer.put("status", 2);
                answer.put("info", "not a log batch or monitor record");
            } else if (refusing) {
                answer.put("status", 1);
                answer.put("info", "refused");
            } else if (request.containsKey("data_array")) {
                answer.put("status", 0);
                answer.put("info", "kept " + request.getJSONArray("data_array").size() + " records of " + request.getString("msg_tag"));
            } else {
                answer.put("status", 0);
                answer.put("info", "kept monitor record for " + request.getString("http_path"));
            }
            if (request != null) {
                posts.add(new Post(request, answer.getIntValue("status") == 0));
            }
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
