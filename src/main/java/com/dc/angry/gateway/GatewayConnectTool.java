/*
 * Runs a gateway connection attempt that only one caller can own at a time, and picks a requester
 * by trying protocols in turn until one prepares its transmitter. connectGateway claims the shared
 * connecting flag and runs connectWithDegrade, starting from the current requester's protocol. On
 * success it installs the new requester on the gateway service; on failure it reports a
 * GatewayConnectException to the service. A caller that collides with a running attempt can, with
 * waitFail set, park an await in pendingAwaits, and the success or failure path drains that set
 * under the same monitor. The flag must be cleared on both paths, or markConnecting refuses every
 * later attempt.
 */
package com.dc.angry.gateway;

import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.exception.ConnectingIdentifyException;
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException;
import com.dc.angry.abstraction.gateway.manager.GatewayErrorMapperManager;
import com.dc.angry.abstraction.gateway.newlog.ConnectGatewayLogProcessor;
import com.dc.angry.abstraction.gateway.newlog.NewDistributeLog;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.base.arch.manager.DefaultAwaitManager;
import com.dc.angry.base.arch.manager.IAwaitManager;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.gateway.region.GatewayRouteManager;
import com.dc.angry.gateway.region.RegionInfoManager;
import com.dc.angry.gateway.requester.DcdnRequester;
import com.dc.angry.gateway.requester.HttpsRequester;
import com.dc.angry.gateway.requester.TcpGatewayRequester;
import com.dc.angry.utils.time.SingleThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

class GatewayConnectTool {

    private final GatewayServiceImpl gatewayService;
    /**
     * Awaits of callers waiting on an attempt that is already running. It is read and written only
     * while holding this object's monitor, and it is emptied after each notification.
     */
    private final Set<IAwait<Unit>> pendingAwaits = new HashSet<>();
    /**
     * Set to true only in markConnecting. It goes back to false in onConnectSuccess or in the
     * non-collision branch of onConnectError.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Protocols that have a requester class. The key set is also what nextProtocol cycles through,
     * so a protocol missing here is never tried during degrading.
     */
    private final Map<ProtocolType, Class<? extends IGatewayRequester>> requesterClasses = new HashMap<ProtocolType, Class<? extends IGatewayRequester>>() {
        {
            put(ProtocolType.DCRPC, TcpGatewayRequester.class);
            put(ProtocolType.HTTPS, HttpsRequester.class);
            put(ProtocolType.DCDN, DcdnRequester.class);
        }
    };

    GatewayConnectTool(GatewayServiceImpl gatewayService) {
        this.gatewayService = gatewayService;
    }

    boolean isConnecting() {
        return connecting.get();
    }

    /**
     * Gives a task that settles when the attempt already in progress ends; used when a caller
     * collided with that attempt and asked to wait.
     */
    private ITask<Unit> waitForConnection() {
        return Tasker.empty()
                .hookMap(this::enqueueConnectListener)
                .toTask();
    }

    /**
     * The check and the add happen under the monitor that notifyConnectSuccess and
     * notifyConnectFailure also hold, so an await either lands in the set before it is drained or
     * finds connecting already cleared. In the second case the attempt has finished, and the
     * gateway service's prepared state decides at once between success and failure.
     */
    private void enqueueConnectListener(Object value, IAwait<Unit> await) {
        synchronized (this) {
            if (connecting.get()) {
                AKLogger.info("CONNECTION: 网关连接监听被插入等待队列中...",
                        "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 61);
                pendingAwaits.add(await);
            } else {
                if (gatewayService.isGatewayPrepared()) {
                    await.onSuccess(Unit.INSTANCE);
                } else {
                    await.onError(GatewayConnectException.Companion.failedWhenQueue("插入网关连接监听队列时，网关通知连接失败了！"));
                }
            }
        }
    }

    private synchronized void notifyConnectSuccess() {
        for (IAwait<Unit> await : pendingAwaits) {
            await.onSuccess(Unit.INSTANCE);
        }
        AKLogger.info("CONNECTION: 网关连接监听被告知成功了...",
                "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 79);
        pendingAwaits.clear();
    }

    private synchronized void notifyConnectFailure(GatewayConnectException connectException) {
        for (IAwait<Unit> connectListener : pendingAwaits) {
            connectListener.onError(connectException);
        }
        AKLogger.info("CONNECTION: 网关连接监听被告知失败了...",
                "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 88);
        pendingAwaits.clear();
    }

    /**
     * Fire-and-forget start. Because waitFail is false, a collision with a running attempt just
     * fails with failedWhenQueue, and the stub await drops the result.
     */
    void startConnect() {
        connectGateway(false).await(new Tasker.StubAwait<>());
    }

    /**
     * waitFail decides what a caller that collides with a running attempt gets: true waits for
     * that attempt's outcome, and false gets an immediate error.
     */
    ITask<Unit> connectGateway(boolean waitFail) {
        NewDistributeLog.ConnectGateway connectLog = new NewDistributeLog.ConnectGateway();
        // Collects one formatted message for each protocol step that failed and led to another
        // try. It is passed to the failure log.
        Set<String> connectErrors = new CopyOnWriteArraySet<>();
        return Tasker.just(() -> markConnecting(connectLog))
                .taskMap(unit -> prepareRequester(connectErrors, unit))
                .map(info -> onConnectSuccess(connectLog, info))
                .doOnError(e -> onConnectError(waitFail, connectLog, connectErrors, e))
                .toTask();
    }

    /**
     * Test-and-set under the monitor, so two concurrent callers cannot both claim the attempt. The
     * loser throws ConnectingIdentifyException, which onConnectError treats as a collision and
     * leaves the flag alone.
     */
    private Unit markConnecting(NewDistributeLog.ConnectGateway connectLog) {
        synchronized (this) {
            if (connecting.get()) {
                throw new ConnectingIdentifyException();
            } else {
                connecting.set(true);
            }
        }
        ConnectGatewayLogProcessor.logStart(connectLog, "sdk");
        return Unit.INSTANCE;
    }

    private ITask<Tuple2<IGatewayRequester, Long>> prepareRequester(Set<String> errors, Unit unit) {
        return connectWithDegrade(gatewayService.getRequester(), errors);
    }

    private Unit onConnectSuccess(NewDistributeLog.ConnectGateway connectLog, Tuple2<IGatewayRequester, Long> info) {
        // Cleared before notifying, so that listeners arriving after the drain are answered
        // directly from the prepared state instead of being queued.
        connecting.set(false);
        gatewayService.refreshRequester(info.getItem1());
        notifyConnectSuccess();
        ConnectGatewayLogProcessor.logSuccess(connectLog, info.getItem1(), info.getItem2(), GatewayRouteManager.INSTANCE.getRouteStage().name());
        return Unit.INSTANCE;
    }

    private ITask onConnectError(boolean waitFail, NewDistributeLog.ConnectGateway connectLog, Set<String> errors, Throwable e) {
        // The collision exception came from markConnecting, so this call never owned the attempt
        // and must not touch the flag or the queued listeners.
        if (e instanceof ConnectingIdentifyException) {
            if (waitFail) {
                return waitForConnection();
            } else {
                return Tasker.error(GatewayConnectException.Companion.failedWhenQueue("网关连接时，刚好有其他连接请求已经在进行中！"));
            }
        } else {
            // Any other failure means this call owned the attempt. It releases the flag, turns the
            // error into a GatewayConnectException and fails every queued listener with it.
            connecting.set(false);
            GatewayConnectException connectException;
            if (e instanceof GatewayConnectException) {
                connectException = (GatewayConnectException) e;
            } else {
                connectException = GatewayConnectException.Companion.unknown(e);
            }
            gatewayService.noticeConnectFailed(connectException);
            notifyConnectFailure(connectException);
            ConnectGatewayLogProcessor.logFailed(connectLog, e, errors, GatewayRouteManager.INSTANCE.getRouteStage().name(), RegionInfoManager.instance.getCurrentRegionId());
            return Tasker.error(connectException);
        }
    }

    // tries the current protocol, then degrades through the other supported protocols until one connects
    ITask<Tuple2<IGatewayRequester, Long>> connectWithDegrade(IGatewayRequester oldGateway, Set<String> errors) {
        // With no existing requester the cycle starts at HTTPS; otherwise it starts at the old
        // requester's protocol. That start is also the point where degrading stops.
        ProtocolType baseType;
        if (oldGateway != null) {
            baseType = oldGateway.protocol();
        } else {
            baseType = ProtocolType.HTTPS;
        }
        // A one-element array so the lambdas can share a mutable protocol: degradeRetry writes the
        // next protocol here and resolveRequesterClass reads it.
        ProtocolType[] currentType = {baseType};
        AKLogger.info("DEGRADE: current protocol: " + currentType[0].name(),
                "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 175);
        ProtocolType finalBaseType = baseType;
        return Tasker.just(() -> resolveRequesterClass(currentType))
                .hookMap(this::createRequester)
                .retryWhen((throwable, retryCount) -> degradeRetry(currentType, finalBaseType, errors, throwable, retryCount))
                .toTask();
    }

    private Class<? extends IGatewayRequester> resolveRequesterClass(ProtocolType[] currentType) {
        Class<? extends IGatewayRequester> requesterClass = requesterClassOf(currentType[0]);
        AKLogger.info("DEGRADE: requester class: " + requesterClass.getSimpleName(),
                "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 179);
        return requesterClass;
    }

    /**
     * Settles the await with the new requester paired with the Long that comes with its
     * transmitter. The await is held by an await manager so that either the 10 second timeout or
     * the real result can settle it.
     */
    private void createRequester(Class<? extends IGatewayRequester> requesterClass, IAwait<Tuple2<IGatewayRequester, Long>> await) {
        IAwaitManager<Tuple2<IGatewayRequester, Long>> awaitManager = new DefaultAwaitManager<>();
        awaitManager.offer(await);
        Runnable timeoutTask = () -> failOnTimeout(awaitManager);
        // Only the TCP requester gets the 10 second cap; the other protocols wait on getRequester
        // and prepareTransmitter without a timeout here.
        if (requesterClass == TcpGatewayRequester.class) {
            SingleThread.INSTANCE.asyncWait(10000L, timeoutTask);
        }
        Tasker.from(GatewayRouteManager.INSTANCE.getRequester(requesterClass, null, false))
                .taskMap(GatewayConnectTool::prepareTransmitter)
                .await(new Tasker.StubAwait<Tuple2<IGatewayRequester, Long>>() {
                    @Override
                    public void onSuccess(Tuple2<IGatewayRequester, Long> result) {
                        // If the manager no longer holds an await, nobody will receive this
                        // connection, so its transmitter is destroyed rather than left open.
                        if (awaitManager.isEmpty()) {
                            result.getItem1().destroyTransmitter();
                        } else {
                            SingleThread.INSTANCE.cancel(timeoutTask);
                            awaitManager.withSuccess(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        SingleThread.INSTANCE.cancel(timeoutTask);
                        awaitManager.withError(e);
                    }
                });
    }

    private static void failOnTimeout(IAwaitManager<Tuple2<IGatewayRequester, Long>> awaitManager) {
        GatewayConnectException timeoutException = GatewayConnectException.Companion.degradeGateway("降级到tcp网关时，总连接等待超过10s！");
        awaitManager.withError(timeoutException);
    }

    private static ITask<Tuple2<IGatewayRequester, Long>> prepareTransmitter(IGatewayRequester requester) {
        return Tasker.from(requester.prepareTransmitter())
                .map(transmitterInfo -> pairWithTransmitter(requester, transmitterInfo))
                .toTask();
    }

    /**
     * Keeps only the Long from the transmitter's result and pairs it with the requester that
     * produced it; onConnectSuccess logs both.
     */
    private static Tuple2<IGatewayRequester, Long> pairWithTransmitter(IGatewayRequester requester, Tuple2<?, Long> transmitterInfo) {
        return new Tuple2<>(requester, transmitterInfo.getItem2());
    }

    /**
     * Moves to the next supported protocol and decides whether to try again. Degrading stops with
     * the current error once the cycle is back at the starting protocol and retryCount is above
     * zero. For example, starting at HTTPS with the three mapped protocols, each failure moves one
     * step in enum order until HTTPS comes up again, so each protocol is tried once.
     */
    private ITask degradeRetry(ProtocolType[] currentType, ProtocolType baseType, Set<String> errors, Throwable throwable, Integer retryCount) {
        currentType[0] = nextProtocol(currentType[0]);
        if (currentType[0] == baseType && retryCount > 0) {
            AKLogger.info("DEGRADE: stop degrade to: " + currentType[0].name() + ", retry count: " + retryCount,
                    "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 225);
            return Tasker.error(throwable);
        } else {
            AKLogger.info("DEGRADE: start degrade to: " + currentType[0].name(),
                    "com.dc.angry.gateway.GatewayConnectTool", "GatewayConnectTool.java", 228);

            // Messages are recorded only for steps that lead to another try; the error that ends
            // degrading is not added to this set.
            if (errors != null) {
                errors.add(GatewayErrorMapperManager.formatErrorMessage(throwable));
                if (throwable instanceof AbsBusinessCodeException) {
                    // Suppressed errors carried by a business-code exception are recorded too,
                    // with null entries skipped.
                    Throwable[] suppressedErrors = ((AbsBusinessCodeException) throwable).takeSuppressedErrors();
                    for (Throwable suppressedError : suppressedErrors) {
                        if (suppressedError != null) {
                            errors.add(GatewayErrorMapperManager.formatErrorMessage(suppressedError));
                        }
                    }
                }
            }

            return Tasker.success(Unit.INSTANCE);
        }
    }

    /**
     * Walks the enum in ordinal order, wrapping with modulo, until it reaches a protocol with a
     * requester class. With n enum values, ordinal n-1 wraps to (n-1+1) % n = 0. The loop ends
     * because requesterClasses is non-empty.
     */
    private ProtocolType nextProtocol(ProtocolType currentType) {
        do {
            currentType = ProtocolType.values()[(currentType.ordinal() + 1) % ProtocolType.values().length];
        } while (!requesterClasses.keySet().contains(currentType));

        return currentType;
    }

    private Class<? extends IGatewayRequester> requesterClassOf(ProtocolType protocol) {
        return requesterClasses.get(protocol);
    }

}
