// Stand-in for the SDK's servers, on loopback: the gateway over HTTPS and over the TCP long link,
// with the services behind it (route, user center, device push, health check; see Gateway), the
// game gateway (section "plugin_gateway_game_tcp": its own HTTPS and TCP ports and WSS /websocket,
// with the push acts of its long links, see Push and WebSocketLink), and WeChat's open API
// (WeChatApi) on port 443 for the name api.weixin.qq.com; run alone and in the
// start, also the log collector (Collector) and the file host and CDN (FileHandler, plain HTTP on
// the port of plugin_extra_http's cdn_url), which tests start for themselves. Its
// ports, gw key and secret are those of the section "plugin_gateway_tcp" of
// src/main/assets/angry_sdk_config.json; its certificate is the self-signed one the build makes in
// target/stub-server.p12. Run it: mvn -B -q compile exec:java -Dexec.mainClass=stub.server.StubServer
// (the tests and the start run it inside their JVM).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dianchu.chaosgateway.MessageProtos;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String PASSWORD = "changeit";
    private static StubServer running;

    private final JSONObject config;
    private final Gateway gateway;
    private final int httpsPort;
    private final int tcpPort;
    private final Gateway gameGateway;
    private final JSONObject game;
    private final Map<String, Closeable> gamePorts = new HashMap<>();
    private final SSLContext ssl;
    private HttpsServer https;
    private Closeable tcp;

    private StubServer(JSONObject config) throws Exception {
        this.config = config;
        JSONObject section = config.getJSONObject("plugin_gateway_tcp");
        httpsPort = Integer.parseInt(section.getJSONObject("http_net_config").getString("port"));
        tcpPort = Integer.parseInt(section.getJSONObject("tcp_net_config").getString("port"));
        Documents documents = new Documents(config.getJSONObject("plugin_extra_http").getJSONObject("providers").getJSONObject("aliyun").getString("cdn_url"));
        gateway = new Gateway(section.getString("gw_key"), section.getString("gw_secret"), httpsPort, tcpPort, 0, documents);
        game = config.getJSONObject("plugin_gateway_game_tcp");
        gameGateway = new Gateway(game.getString("gw_key"), game.getString("gw_secret"), port(game, "http_net_config"),
                port(game, "tcp_net_config"), port(game, "websocket_net_config"), documents);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(keys.getKeyManagers(), null, null);
    }

    private static int port(JSONObject section, String config) {
        return Integer.parseInt(section.getJSONObject(config).getString("port"));
    }

    /**
     * Conscrypt where the JVM has it: under Robolectric, Conscrypt is (or soon becomes) the first
     * security provider, and the JDK's TLS server then fails to set up its EC parameters. The
     * JDK's TLS otherwise.
     */
    private static Provider tlsProvider() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) return conscrypt;
        try {
            return (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return SSLContext.getDefault().getProvider();
        }
    }

    /**
     * Starts the server once per JVM (later calls give the running one). While another program
     * holds the ports (another test run on this machine), it waits for them, up to 10 minutes.
     */
    public static synchronized StubServer start() {
        for (int wait = 0; running == null; wait++) {
            try {
                String path = System.getProperty("stub.config", "src/main/assets/angry_sdk_config.json");
                JSONObject config = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                StubServer server = new StubServer(config);
                HttpsServer weChat = server.startHost(443, "/sns/", new WeChatApi(config.getJSONObject("plugin_lp_wechat")));
                try {
                    server.startHttps();
                    try {
                        server.startTcp();
                        for (String protocol : new String[]{"https", "tcp", "websocket"}) server.startGame(protocol);
                    } catch (IOException e) {
                        server.stopHttps();
                        if (server.tcp != null) server.tcp.close();
                        for (String protocol : new String[]{"https", "tcp", "websocket"}) server.stopGame(protocol);
                        throw e;
                    }
                } catch (IOException e) {
                    weChat.stop(0);
                    throw e;
                }
                running = server;
            } catch (BindException e) {
                if (wait == 600) throw new IllegalStateException("the stand-in server's ports stay taken", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        StubServer server = start();
        try {
            server.startHosts();
        } catch (Exception e) {
            throw new IllegalStateException("the collector or the file host did not start", e);
        }
        System.out.println("stand-in server: gateway https://127.0.0.1:" + server.httpsPort + ", tcp 127.0.0.1:" + server.tcpPort
                + "; game gateway " + server.game.toJSONString());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The log collector, on the ports of the config's collector URLs, and the file host and CDN.
     */
    public void startHosts() throws Exception {
        JSONObject log = config.getJSONObject("plugin_extra_log");
        Collector.start(ssl, log != null && log.getBooleanValue("is_test"));
        JSONObject files = config.getJSONObject("plugin_extra_http");
        URL cdn = new URL(files.getJSONObject("providers").getJSONObject("aliyun").getString("cdn_url"));
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), cdn.getPort()), 20);
        host.createContext("/", new FileHandler(files, "src/main/assets/aws-pk.der"));
        host.setExecutor(Executors.newCachedThreadPool(daemon("stub-files")));
        host.start();
    }

    /**
     * The captcha the user center sent last to a phone number or email address, or null.
     */
    public String sentTo(String address) {
        return gateway.userCenter.sentTo(address);
    }

    /**
     * Opens the HTTPS port (again).
     */
    public synchronized void startHttps() throws IOException {
        if (https != null) return;
        https = httpsServer(httpsPort, gateway);
    }

    private HttpsServer httpsServer(int port, Gateway gateway) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
        server.createContext("/", exchange -> serveHttps(exchange, gateway));
        server.start();
        return server;
    }

    /**
     * Opens the game gateway's port for "https", "tcp" or "websocket" (again).
     */
    public synchronized void startGame(String protocol) throws IOException {
        if (gamePorts.containsKey(protocol)) return;
        if ("https".equals(protocol)) {
            HttpsServer server = httpsServer(port(game, "http_net_config"), gameGateway);
            gamePorts.put(protocol, () -> server.stop(0));
        } else if ("tcp".equals(protocol)) {
            gamePorts.put(protocol, listen(new ServerSocket(), port(game, "tcp_net_config"), socket -> serveTcp(socket, gameGateway)));
        } else {
            gamePorts.put(protocol, listen(ssl.getServerSocketFactory().createServerSocket(), port(game, "websocket_net_config"), this::serveWebSocket));
        }
    }

    /**
     * Closes the game gateway's port for "https", "tcp" or "websocket", with its open links.
     */
    public synchronized void stopGame(String protocol) {
        Closeable port = gamePorts.remove(protocol);
        try {
            if (port != null) port.close();
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Pushes info (a JSON object) to each game client's connected push link (holding label,
     * unless null); gives how many it reached.
     */
    public int push(String label, String info) {
        return gameGateway.push.push(label, info);
    }

    /**
     * A vendor's host that the hosts file (-Djdk.net.hosts.file) points here, on its own HTTPS port.
     */
    private HttpsServer startHost(int port, String path, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpsServer host = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        host.setHttpsConfigurator(new HttpsConfigurator(ssl));
        host.setExecutor(Executors.newCachedThreadPool(daemon("stub-host-" + port)));
        host.createContext(path, handler);
        host.start();
        return host;
    }

    /**
     * Closes the HTTPS port, with its open connections: the port no longer answers.
     */
    public synchronized void stopHttps() {
        if (https == null) return;
        https.stop(0);
        https = null;
    }

    private void serveHttps(HttpExchange exchange, Gateway gateway) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceFirst("^/+", "").split("/", 2);
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            byte[] body = exchange.getRequestBody().readAllBytes();
            Gateway.Answer answer = gateway.handle(new Gateway.Call("HTTPS", path[0], path.length > 1 ? path[1] : "", headers, body,
                    exchange.getRemoteAddress().getAddress().getHostAddress(), exchange.getLocalAddress().getAddress().getHostAddress()));
            answer.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head || answer.body.length == 0 ? -1 : answer.body.length);
            if (!head && answer.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void startTcp() throws IOException {
        tcp = listen(new ServerSocket(), tcpPort, socket -> serveTcp(socket, gateway));
    }

    /**
     * Serves each link the server accepts on its own thread; closing the result closes the port
     * and its open links.
     */
    private static Closeable listen(ServerSocket server, int port, java.util.function.Consumer<Socket> serve) throws IOException {
        Set<Socket> links = ConcurrentHashMap.newKeySet();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        daemon("stub-listen-" + port).newThread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    links.add(socket);
                    daemon("stub-link-" + port).newThread(() -> {
                        serve.accept(socket);
                        links.remove(socket);
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return () -> {
            server.close();
            for (Socket link : links) link.close();
        };
    }

    /**
     * A long link: frames of a mark byte 0xD2, a 4-byte length and a MessageProtos.Message. The
     * client greets with its keys first (Gw-Plugin "handshake"); a Gw-Heartbeat message is
     * answered at once; every other message is a request, answered under its id unless one-way.
     */
    private void serveTcp(Socket socket, Gateway gateway) {
        try (Socket link = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            Push.Link pushLink = message -> write(out, message);
            boolean greeted = false;
            while (true) {
                if (in.readUnsignedByte() != 0xD2) return;
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                MessageProtos.Message message = MessageProtos.Message.parseFrom(frame);
                Map<String, String> headers = new HashMap<>();
                message.getMetadataMap().forEach((name, value) -> headers.put(name.toLowerCase(), value));
                Map<String, String> reply = new HashMap<>();
                byte[] body = new byte[0];
                if (headers.containsKey("gw-heartbeat")) {
                    reply.put("Gw-Heartbeat", "pong");
                } else if ("handshake".equals(headers.get("gw-plugin"))) {
                    greeted = gateway.knowsKey(headers.get("gw-key"));
                    reply.put("Gw-Code", greeted ? "1" : "401");
                    reply.put("Gw-Info", greeted ? "welcome" : "unknown Gw-Key");
                } else if (!greeted) {
                    return;
                } else {
                    Gateway.Answer answer = gateway.handle(call("DCRPC", message, headers, link, pushLink));
                    if (message.getIsOneway()) continue;
                    reply.putAll(answer.headers);
                    body = answer.body;
                }
                write(out, MessageProtos.Message.newBuilder().setId(message.getId()).putAllMetadata(reply)
                        .setBody(ByteString.copyFrom(body)).build().toByteArray());
                if (!greeted) return;
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private static void write(DataOutputStream out, byte[] message) throws IOException {
        synchronized (out) {
            out.writeByte(0xD2);
            out.writeInt(message.length);
            out.write(message);
            out.flush();
        }
    }

    private static Gateway.Call call(String protocol, MessageProtos.Message message, Map<String, String> headers, Socket socket, Push.Link link) {
        Gateway.Call call = new Gateway.Call(protocol, message.getServicePath(), headers.getOrDefault("http-path", "").replaceFirst("^/+", ""),
                headers, message.getBody().toByteArray(), socket.getInetAddress().getHostAddress(), socket.getLocalAddress().getHostAddress());
        call.link = link;
        return call;
    }

    /**
     * The game gateway's WSS /websocket: each binary message a 0xD2 frame of a request, answered
     * under its id unless one-way; no greeting (each request carries its key and signature).
     */
    private void serveWebSocket(Socket socket) {
        try (Socket link = socket) {
            WebSocketLink ws = WebSocketLink.accept(link);
            for (byte[] frame = ws == null ? null : ws.read(); frame != null; frame = ws.read()) {
                if (frame.length < 5 || (frame[0] & 0xFF) != 0xD2) return;
                MessageProtos.Message message = MessageProtos.Message.parseFrom(java.util.Arrays.copyOfRange(frame, 5, frame.length));
                Map<String, String> headers = new HashMap<>();
                message.getMetadataMap().forEach((name, value) -> headers.put(name.toLowerCase(), value));
                headers.put("gw-compress-type", message.getCompress() == MessageProtos.CompressType.NONE_COMPRESS ? "NONE" : message.getCompress().name());
                Gateway.Answer answer = gameGateway.handle(call("WEBSOCKET", message, headers, link, ws));
                if (message.getIsOneway()) continue;
                String compress = answer.headers.get("Gw-Compress-Type");
                ws.send(MessageProtos.Message.newBuilder().setId(message.getId()).putAllMetadata(answer.headers)
                        .setCompress("NONE".equals(compress) ? MessageProtos.CompressType.NONE_COMPRESS : MessageProtos.CompressType.valueOf(compress))
                        .setBody(ByteString.copyFrom(answer.body)).build().toByteArray());
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
