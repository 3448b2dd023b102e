/*
 * Keeps one client for a TCP link to its host and moves the link through IDLE, CONNECTING,
 * CONNECTED and DISCONNECT. prepare reuses a live client and rejects a second caller while a
 * connect runs. Otherwise it pings the host through the given function, then connects a fresh
 * client from getNClient. transmit prepares first, so a dropped link reconnects on the next
 * request; it turns the request into a Message and the reply back into a response, and logs both
 * through the subclass. The client's close callback and shutdown move the state to DISCONNECT.
 */
package com.dc.angry.abstraction.gateway.transmitter;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.gateway.bean.ConnectState;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.exception.SocketException;
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction;
import com.dc.angry.abstraction.gateway.manager.IConnectStateManager;
import com.dc.angry.abstraction.gateway.newlog.NewDistributeLog;
import com.dc.angry.abstraction.gateway.ping.PingResult;
import com.dc.angry.abstraction.gateway.util.AngrtLogUtilKt;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IDataProcessorService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.sdk_client.adapter.Message;
import com.dc.angry.sdk_client.callback.IMissingPacketHandler;
import com.dc.angry.sdk_client.client.INClient;
import com.dianchu.chaosgateway.MessageProtos;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A TCP long link (DCRPC) to one host: pings the host, connects a client the subclass builds, and
 * sends requests over it with the same headers and compression as HTTPS; the service path goes as
 * the message's, the http path as the Http-Path header.
 */
public abstract class BaseTcpTransmitter extends AbsTransmitter<INClient> implements IConnectStateManager {
    /**
     * The client of the latest connect attempt; connectClient replaces it, and onClientClosed
     * ignores a close from any earlier client.
     */
    protected INClient mNClient;
    /**
     * Set by a heartbeat ticker; releases what the last heartbeat armed. Run on shutdown.
     */
    protected Function0<Unit> heartbeatRelease;
    /**
     * Only whether the returned task fails matters: its PingResult is never read.
     */
    private final Function1<? super Tuple2<String, String>, ? extends ITask<PingResult>> doPing;
    /**
     * Starts IDLE; changed only through updateState.
     */
    private volatile ConnectState connectState = ConnectState.IDLE;
    /**
     * Set by shutdown and cleared when a new connect begins.
     */
    private volatile boolean connectionShutdown;

    public BaseTcpTransmitter(String host, String port, Function1<? super Tuple2<String, String>, ? extends ITask<PingResult>> doPing) {
        super(host, port);
        this.doPing = doPing;
    }

    public abstract INClient getNClient();

    public abstract void responseLogcat(JSONObject jo);

    public abstract void requestLogcat(JSONObject jo);

    public INClient getMNClient() {
        return mNClient;
    }

    public boolean isConnectionShutdown() {
        return connectionShutdown;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.DCRPC;
    }

    @Override
    public boolean isConnected() {
        // All three must hold: the state says connected, a client exists, and the client itself
        // reports connected.
        return connectState == ConnectState.CONNECTED && mNClient != null && mNClient.isConnected();
    }

    @Override
    public ITask<INClient> prepare() {
        return Tasker.from(() -> {
            // The check and the move to CONNECTING happen under the lock, so two concurrent
            // prepares cannot both start a connect; the ping and the connect run outside the lock.
            synchronized (this) {
                if (isConnected()) {
                    return Tasker.success(mNClient);
                }
                // A second caller fails at once with a preparing error rather than waiting for the
                // connect in progress.
                if (connectState == ConnectState.CONNECTING) {
                    return Tasker.error(SocketException.Companion.preparing("tcp 连接中..."));
                }
                // A leftover client from an earlier link is closed before another one is made.
                if (mNClient != null) {
                    mNClient.close();
                }
                // A new attempt clears an earlier shutdown.
                connectionShutdown = false;
                updateState(ConnectState.CONNECTING);
            }
            // The ping's outcome only has to complete; a failed ping task stops the connect and
            // falls into the error branch below.
            return Tasker.from(doPing.invoke(new Tuple2<>(getHost(), getPort())))
                    .taskMap(ping -> connectClient())
                    .doOnError(e -> {
                        // Any failure of the ping or the connect leaves the state DISCONNECT, so
                        // the next prepare tries again. Errors that are not socket errors are
                        // wrapped as a disconnect naming host:port.
                        updateState(ConnectState.DISCONNECT);
                        return Tasker.error(e instanceof SocketException ? e
                                : SocketException.Companion.disconnect("tcp connect to " + getHost() + ":" + getPort() + " failed: " + e));
                    })
                    .toTask();
        }).toTask();
    }

    private ITask<INClient> connectClient() {
        INClient client = getNClient();
        // Stored before connecting, so onClientClosed and isConnected refer to this client.
        mNClient = client;
        return Tasker.from(client.connect(closed -> {
                    onClientClosed(closed);
                    return Unit.INSTANCE;
                }))
                .map(connected -> {
                    // The listener hears of the connect only after the state already says
                    // CONNECTED.
                    updateState(ConnectState.CONNECTED);
                    ITransmitterStatusListener listener = getTransmitterStatusListener();
                    if (listener != null) listener.onConnected(this);
                    return connected;
                })
                .toTask();
    }

    private void onClientClosed(INClient client) {
        // Ignores closes from a replaced client and closes while not CONNECTED, such as after
        // shutdown or during a failed connect. Only one disconnect reaches the listener per
        // connected link.
        if (client != mNClient || connectState != ConnectState.CONNECTED) return;
        updateState(ConnectState.DISCONNECT);
        ITransmitterStatusListener listener = getTransmitterStatusListener();
        if (listener != null) listener.onDisconnected(this);
    }

    @Override
    public ITask<IBaseGatewayService.GatewayRespondInfo> transmit(IBaseGatewayService.GatewayRequestInfo info) {
        // Every request goes through prepare first, so a dropped link is reconnected before
        // sending; any error is mapped by asSocketException.
        return Tasker.from(prepare())
                .taskMap(client -> client.request(toMessage(info)))
                .map(this::toRespond)
                .doOnError(e -> Tasker.error(asSocketException(e)))
                .toTask();
    }

    private Message toMessage(IBaseGatewayService.GatewayRequestInfo info) {
        // A missing body is sent as an empty JSON object.
        byte[] body = info.getBodyByte() == null ? "{}".getBytes(StandardCharsets.UTF_8) : info.getBodyByte();
        Map<String, String> header = new HashMap<>();
        for (Map.Entry<String, String> entry : info.header.entrySet()) {
            // Headers with null or empty values are dropped.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) header.put(entry.getKey(), entry.getValue());
        }
        // The http path travels as a header, because the message only carries the service path.
        if (info.httpPath != null) header.put("Http-Path", info.httpPath);
        // Every body is compressed, and the type header is set only after that succeeds. If
        // compress throws, the body goes uncompressed with no type header.
        try {
            byte[] compressed = GatewayAuxiliaryFunction.INSTANCE.compress(body);
            header.put("Gw-Compress-Type", GatewayAuxiliaryFunction.INSTANCE.currentCompressType().name());
            body = compressed;
        } catch (Exception e) {
            header.remove("Gw-Compress-Type");
        }
        // true keeps the keys in the order they are put; the log shows the final headers but the
        // uncompressed body.
        JSONObject log = new JSONObject(true);
        log.put("host", getHost() + ":" + getPort());
        log.put("servicePath", info.servicePath);
        log.put("header", header);
        log.put("body", info.getBody());
        requestLogcat(log);
        // A null service path is sent as an empty one.
        return new Message(header, body, info.servicePath == null ? "" : info.servicePath, info.isOneWay);
    }

    private IBaseGatewayService.GatewayRespondInfo toRespond(Message message) {
        IBaseGatewayService.GatewayRespondInfo respond = new IBaseGatewayService.GatewayRespondInfo();
        respond.header.putAll(message.getHeader());
        // An empty reply body skips decompression and leaves respond.body unset.
        if (message.getBody().length > 0) {
            String type = GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(respond.header, "Gw-Compress-Type");
            // The header key is looked up ignoring case, and its value is matched ignoring case
            // too. Anything other than GZIP or ZSTD, including no header at all, means no
            // compression.
            MessageProtos.CompressType compressType = "GZIP".equalsIgnoreCase(type) ? MessageProtos.CompressType.GZIP
                    : "ZSTD".equalsIgnoreCase(type) ? MessageProtos.CompressType.ZSTD : MessageProtos.CompressType.NONE_COMPRESS;
            IDataProcessorService processor = ServiceFinderProxy.findService(IDataProcessorService.class);
            // The decompressed bytes are read as UTF-8.
            respond.body = new String(processor.decompress(compressType, message.getBody()), StandardCharsets.UTF_8);
        }
        JSONObject log = new JSONObject(true);
        log.put("host", getHost() + ":" + getPort());
        log.put("header", respond.header);
        log.put("body", respond.body);
        responseLogcat(log);
        return respond;
    }

    private Throwable asSocketException(Throwable e) {
        // Socket errors pass through, a socket timeout becomes a request timeout, other I/O errors
        // become a disconnect, and anything else is returned as is. SocketTimeoutException is an
        // IOException, so its check must come first.
        if (e instanceof SocketException) return e;
        if (e instanceof SocketTimeoutException) return SocketException.Companion.requestTimeout("tcp request timed out: " + e.getMessage());
        if (e instanceof java.io.IOException) return SocketException.Companion.disconnect("tcp link broke: " + e.getMessage());
        return e;
    }

    @Override
    public void shutdown() {
        // The flag and the state are set before the client is closed, so the close callback sees
        // DISCONNECT and does not notify the listener.
        connectionShutdown = true;
        updateState(ConnectState.DISCONNECT);
        // Runs the release only if a heartbeat ticker has set one.
        if (heartbeatRelease != null) heartbeatRelease.invoke();
        if (mNClient != null) mNClient.close();
    }

    @Override
    public void updateState(ConnectState state) {
        // A plain write with no transition check; prepare relies on its own lock for the move to
        // CONNECTING.
        connectState = state;
    }

    @Override
    public ConnectState getConnectState() {
        return connectState;
    }

    public IPushInnerService getPushInnerService() {
        return ServiceFinderProxy.findService(IPushInnerService.class);
    }

    /**
     * Logs an answer that came after its request had stopped waiting.
     */
    public static class MissingPacketMonitor implements IMissingPacketHandler {
        @Override
        public void missing(INClient client, int id, Message message) {
            NewDistributeLog.MissingPacket missing = new NewDistributeLog.MissingPacket();
            // The client's packet id is stored as the log's type, and the message is described by
            // its service path and headers, without its body.
            missing.type = id;
            missing.message = message.getServicePath() + " " + message.getHeader();
            AngrtLogUtilKt.angryLogEvent(NewDistributeLog.MissingPacketLog, missing);
        }
    }
}
