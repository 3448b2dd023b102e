// Stand-in for the SDK's servers, on loopback: the gateway over HTTPS and over the TCP long link,
// with the services behind it (route, user center, device push, health check; see Gateway). Its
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String PASSWORD = "changeit";
    private static StubServer running;

    private final Gateway gateway;
    private final int httpsPort;
    private final int tcpPort;
    private final SSLContext ssl;
    private HttpsServer https;

    private StubServer(JSONObject config) throws Exception {
        JSONObject section = config.getJSONObject("plugin_gateway_tcp");
        httpsPort = Integer.parseInt(section.getJSONObject("http_net_config").getString("port"));
        tcpPort = Integer.parseInt(section.getJSONObject("tcp_net_config").getString("port"));
        gateway = new Gateway(section.getString("gw_key"), section.getString("gw_secret"), httpsPort, tcpPort);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(keys.getKeyManagers(), null, null);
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
                StubServer server = new StubServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
                server.startHttps();
                try {
                    server.startTcp();
                } catch (IOException e) {
                    server.stopHttps();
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
        System.out.println("stand-in server: gateway https://127.0.0.1:" + server.httpsPort + ", tcp 127.0.0.1:" + server.tcpPort);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
        https.createContext("/", this::serveHttps);
        https.start();
    }

    /**
     * Closes the HTTPS port, with its open connections: the port no longer answers.
     */
    public synchronized void stopHttps() {
        if (https == null) return;
        https.stop(0);
        https = null;
    }

    private void serveHttps(HttpExchange exchange) throws IOException {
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
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort), 50);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        daemon("stub-tcp").newThread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon("stub-tcp-link").newThread(() -> serveTcp(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /**
     * A long link: frames of a mark byte 0xD2, a 4-byte length and a MessageProtos.Message. The
     * client greets with its keys first (Gw-Plugin "handshake"); a Gw-Heartbeat message is
     * answered at once; every other message is a request, answered under its id unless one-way.
     */
    private void serveTcp(Socket socket) {
        try (Socket link = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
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
                    Gateway.Answer answer = gateway.handle(new Gateway.Call("DCRPC", message.getServicePath(),
                            headers.getOrDefault("http-path", "").replaceFirst("^/+", ""), headers, message.getBody().toByteArray(),
                            link.getInetAddress().getHostAddress(), link.getLocalAddress().getHostAddress()));
                    if (message.getIsOneway()) continue;
                    reply.putAll(answer.headers);
                    body = answer.body;
                }
                byte[] payload = MessageProtos.Message.newBuilder().setId(message.getId()).putAllMetadata(reply)
                        .setBody(ByteString.copyFrom(body)).build().toByteArray();
                out.writeByte(0xD2);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
                if (!greeted) return;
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
