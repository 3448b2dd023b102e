/*
 * Sends gateway requests over an HTTPS client and infers reachability from their outcomes, since
 * there is no lasting link to watch. Each transmit and each heartbeat result feeds reached, which
 * flips the connected flag and tells the status listener only on a change. Subclasses decide what
 * interruptStart and transmitStart do with the nested heartbeat, whose single runnable is
 * scheduled and cancelled on the shared SingleThread.
 */
package com.dc.angry.abstraction.gateway.transmitter;

import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.exception.HttpRequestException;
import com.dc.angry.abstraction.gateway.requester.ok_http.IOkHttpClientTransmitter;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.time.SingleThread;

/**
 * An HTTPS line to one host. HTTPS holds no link, so the line counts as connected while its
 * requests reach the host. Each request pauses the heartbeat (transmitStart) and, when done, the
 * transmitter goes idle (interrupt, interruptStart): while a gateway service uses it, an idle line
 * sends a health check now and then to learn whether the host still answers.
 */
public abstract class AbsHttpTransmitter extends AbsTransmitter<IOkHttpClientTransmitter> {
    /**
     * 15 seconds, counted from the latest start, before a health check is sent.
     */
    private static final long HEARTBEAT_INTERVAL = 15 * 1000;

    /**
     * The gateway service the line serves, set by the requester that took it; null on a line
     * that only probed a route.
     */
    public volatile IBaseGatewayService mGatewayService;
    private final OkHttpHeartBeat heartBeat = new OkHttpHeartBeat();
    /**
     * Starts false, so the first answered request reports onConnected.
     */
    private volatile boolean connected;

    public AbsHttpTransmitter(String host, String port) {
        super(host, port);
    }

    public abstract IOkHttpClientTransmitter getOkHttpClient();

    /**
     * The line went idle.
     */
    public abstract void interruptStart();

    /**
     * A request starts on the line.
     */
    public abstract void transmitStart();

    @Override
    public abstract ProtocolType getProtocolType();

    public OkHttpHeartBeat getOkHttpHeartBeat() {
        return heartBeat;
    }

    @Override
    public ITask<IOkHttpClientTransmitter> prepare() {
        // There is nothing to open: preparing just yields the client.
        return Tasker.success(getOkHttpClient());
    }

    @Override
    public ITask<IBaseGatewayService.GatewayRespondInfo> transmit(IBaseGatewayService.GatewayRequestInfo info) {
        return Tasker.from(() -> {
                    // Runs when the task starts, before the request is issued.
                    transmitStart();
                    return getOkHttpClient().request(getHost(), getPort(), info);
                })
                .map(respond -> {
                    // Any answer counts as reaching the host; the line then goes idle again.
                    reached(true);
                    interrupt();
                    return respond;
                })
                .doOnError(e -> {
                    // Only a transport failure marks the host unreachable. Any other error still
                    // shows the host answered, for example an error code from the gateway. The
                    // original error is passed on unchanged.
                    reached(!isTransportFailure(e));
                    interrupt();
                    return Tasker.error(e);
                })
                .toTask();
    }

    /**
     * Ends the line's current use: it goes idle.
     */
    public void interrupt() {
        // Delegates to the subclass; the requester calls this when it takes the line, so the line
        // begins idle.
        interruptStart();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    private static boolean isTransportFailure(Throwable e) {
        // Only an HttpRequestException carrying the https-request-failed sub code counts.
        return e instanceof HttpRequestException
                && ((HttpRequestException) e).getCode() == CONST_ERROR.code_sub.gateway_https_request_failed;
    }

    private void reached(boolean reached) {
        // The listener hears only of changes: two answered requests in a row give one onConnected.
        if (connected == reached) return;
        connected = reached;
        ITransmitterStatusListener listener = getTransmitterStatusListener();
        if (listener == null) return;
        if (reached) listener.onConnected(this);
        else listener.onDisconnected(this);
    }

    /**
     * Sends a health check after a quiet interval; a transmit in between puts it off.
     */
    public class OkHttpHeartBeat {
        /**
         * One fixed runnable, so cancel removes exactly what start queued.
         */
        private final Runnable beat = this::beat;

        public void start() {
            // Cancelling first keeps at most one beat pending, and a repeated start restarts the
            // 15 s wait.
            SingleThread.INSTANCE.cancel(beat);
            SingleThread.INSTANCE.asyncWait(HEARTBEAT_INTERVAL, beat);
        }

        public void interrupt() {
            SingleThread.INSTANCE.cancel(beat);
        }

        private void beat() {
            IBaseGatewayService.GatewayRequestInfo healthCheck = new IBaseGatewayService.GatewayRequestInfo();
            // The probe carries only the service path healthcheck, with no body or headers.
            healthCheck.servicePath = "healthcheck";
            getOkHttpClient().request(getHost(), getPort(), healthCheck).await(new Tasker.StubAwait<IBaseGatewayService.GatewayRespondInfo>() {
                @Override
                public void onSuccess(IBaseGatewayService.GatewayRespondInfo respond) {
                    // Same rule as transmit: an answer, or any error that is not a transport
                    // failure, keeps the host reached, and the line goes idle again either way.
                    reached(true);
                    interruptStart();
                }

                @Override
                public void onError(Throwable e) {
                    reached(!isTransportFailure(e));
                    interruptStart();
                }
            });
        }
    }
}
