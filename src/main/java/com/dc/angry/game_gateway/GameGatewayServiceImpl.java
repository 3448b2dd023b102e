/*
 * Runs the game-server gateway. It keeps at most one requester per protocol in a static ordered
 * map, opens connections by trying requester classes in turn, and sends each request through a
 * connected requester. Only one connect attempt may run at a time, guarded by
 * isPreparingRequester. Callers that arrive during an attempt either fail or wait in
 * mGatewayConnectListenerSet for its result. Requests made while nothing is connected, or that hit
 * an unreachable network, go into mDistributeRetryMap. They are replayed when refreshRequester
 * stores a new requester, or failed together when the connect gives up. onServiceLoad must run
 * before onServiceStart, because the config it stores is read later by distribute and the key
 * getters.
 */
package com.dc.angry.game_gateway;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException;
import com.dc.angry.abstraction.gateway.BaseGatewayService;
import com.dc.angry.abstraction.gateway.bean.GatewayRouteEntireData;
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData;
import com.dc.angry.abstraction.gateway.bean.ProtocolType;
import com.dc.angry.abstraction.gateway.bean.RouteWiringData;
import com.dc.angry.abstraction.gateway.beeper.ISystemNetworkChangeListener;
import com.dc.angry.abstraction.gateway.beeper.SystemNetworkStatusDetector;
import com.dc.angry.abstraction.gateway.exception.ConnectingIdentifyException;
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException;
import com.dc.angry.abstraction.gateway.exception.NetworkUnavailableException;
import com.dc.angry.abstraction.gateway.exception.RetryFailedException;
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction;
import com.dc.angry.abstraction.gateway.manager.GatewayErrorMapperManager;
import com.dc.angry.abstraction.gateway.newlog.ConnectGatewayLogProcessor;
import com.dc.angry.abstraction.gateway.newlog.DistributeLogProcessorDelegate;
import com.dc.angry.abstraction.gateway.newlog.NewDistributeLog;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.abstraction.impl.log.operator.InitEventDelegate;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.internal.IGameGatewayInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.arch.manager.DefaultAwaitManager;
import com.dc.angry.base.arch.manager.IAwaitManager;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.game_gateway.config.RegionInfoManager;
import com.dc.angry.game_gateway.config.GameRouteManager;
import com.dc.angry.game_gateway.requester.DcdnRequester;
import com.dc.angry.game_gateway.requester.HttpsRequester;
import com.dc.angry.game_gateway.requester.TcpRequester;
import com.dc.angry.game_gateway.requester.WebSocketRequester;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.common.MapUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.time.SingleThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

/**
 * 游戏服网关实现类
 */
@ServiceProviders({@ServiceProvider(IGameGatewayService.class), @ServiceProvider(IGameGatewayInnerService.class)})
public class GameGatewayServiceImpl extends BaseGatewayService implements IServiceLifecycle<BaseGatewayService.Config>, IGameGatewayService, IGameGatewayInnerService {

    // Connect reasons written into the connect log trace by prepareConnectGateway. Each caller
    // passes its own value: service start, checkGatewayConnection, the retry queue, a failed
    // keep-alive, and chooseRegion.
    private static final int GATEWAY_INIT = 1;
    private static final int INITIALIZE_SDK_WITH_MIGRATE = 2;
    private static final int REQUEST_RETRY_QUEUE = 3;
    private static final int KEEP_ALIVE = 4;
    private static final int CHOOSE_REGION = 5;

    // The first four values are keys of mRequesterMap and name protocols. The long-connection and
    // push values never become keys. They only steer requester selection in distribute,
    // getAvailableRequester and the degrade search.
    public static final String TCP_REQUESTER_TYPE = "tcp_requester_type";
    public static final String HTTPS_REQUESTER_TYPE = "https_requester_type";
    public static final String DCDN_REQUESTER_TYPE = "dcdn_requester_type";
    public static final String WEBSOCKET_REQUESTER_TYPE = "websocket_requester_type";
    public static final String LONG_CONNECTION_REQUESTER_TYPE = "long_connection_requester_type";
    public static final String PUSH_REQUESTER_TYPE = "push_requester_type";

    // Copied into every DistributeLog that distribute creates. noticeRetryQueueTryAgain resets it
    // to 0 after a replay.
    private int associatedId;

    // 按requester类型保存请求器，遍历顺序即优先级
    public static final Map<String, IGatewayRequester> mRequesterMap = new LinkedHashMap<>();

    // Key of the requester that carries the push connection. It is "" until a long-connection
    // distribute succeeds, and it is reset to "" by pushDisconnected. It is volatile because it is
    // written in response callbacks and read by push calls on other threads.
    private volatile String mProtocolName = "";

    static {
        // Pre-inserting every key with a null value fixes the LinkedHashMap iteration order (tcp,
        // https, dcdn, websocket) before any requester exists. Later puts on an existing key keep
        // that order. getAvailableRequester and isGatewayPrepared both depend on this order.
        mRequesterMap.put(TCP_REQUESTER_TYPE, null);
        mRequesterMap.put(HTTPS_REQUESTER_TYPE, null);
        mRequesterMap.put(DCDN_REQUESTER_TYPE, null);
        mRequesterMap.put(WEBSOCKET_REQUESTER_TYPE, null);
    }

    // Nothing is torn down here. Requesters and the network monitor stay active after unload.
    @Override
    public void onServiceUnload() {
    }

    @Override
    public void onServiceLoad(Config config) {

        // The four protocol configs are handed to GameRouteManager here, before onServiceStart
        // asks it for requesters.
        mConfig = config;
        GameRouteManager.INSTANCE.updateTcpConfig(mConfig.tcp_net_config);
        GameRouteManager.INSTANCE.updateWsConfig(mConfig.ws_net_config);
        GameRouteManager.INSTANCE.updateHttpsConfig(mConfig.http_net_config);
        GameRouteManager.INSTANCE.updateDCDNConfig(mConfig.dcdn_net_config);
    }

    @Override
    public void onServiceStart() {
        // The health checker is initialised before the connect task starts, because
        // initLinkKeepAlive reads its instance when the connect succeeds. The connect passes
        // canFallIn true, so if another attempt is already running, startup waits for that
        // attempt's result instead of failing.
        dcEventManagerService.addEventAction();
        SystemNetworkStatusDetector.getInstant().startMonitor();
        registerNetworkStatusListener();
        // 初始化健康检查工具
        GatewayHealthChecker.init(this);
        // 启动SDK时发起网关连接
        Tasker.empty().runOnSubThread(UIHandler.INSTANCE.sub()).taskMap(o-> prepareConnectGateway(GATEWAY_INIT, null, true, ""))
                .await(new Tasker.StubAwait() {
                    @Override
                    public void onSuccess(Object o) {
                        // Keep-alive starts only after a successful first connect. On failure the
                        // error is just logged, and no keep-alive or retry is scheduled here.
                        InitEventDelegate.logGameInitSuccess();
                        initLinkKeepAlive();
                    }

                    @Override
                    public void onError(Throwable e) {
                        InitEventDelegate.logGameInitFailed(e);
                    }
                });
    }

    // Does nothing when the health checker instance is null. Otherwise it resets route selection
    // when no connected https requester is stored, then starts tcp keep-alive whatever the https
    // state.
    private void initLinkKeepAlive() {
        // https请求器未连接时，启动https保活
        GatewayHealthChecker instance = GatewayHealthChecker.Companion.getInstance();
        if (instance != null) {
            IGatewayRequester requester = getAvailableRequester(HTTPS_REQUESTER_TYPE);
            if (requester == null || !requester.isConnectState()) {
                Agl.i("--game distribute start request 开始 https保活");
                instance.resetRouteSelection();
            }
            // tcp保活：探测tcp链接，断开时重建
            instance.startKeepAlive(TCP_REQUESTER_TYPE);
        }
    }

    @Override
    public <T> ITask<Tuple2<GatewayRespondInfo, T>> distributeWithConvert(GatewayRequestInfo info, Class<T> valueClass) {
        // The conversion runs only on success, so distribute errors reach the caller unchanged.
        // The tuple holds both the raw respond info and its body JSON converted to valueClass.
        return Tasker.from(distribute(info)).map(gatewayRespondInfo -> new Tuple2<>(gatewayRespondInfo, MapUtils.INSTANCE.convertJsonToObject(gatewayRespondInfo.body, valueClass))).toTask();
    }

    /**
     * 注册系统级别的网络状态监听器
     */
    private void registerNetworkStatusListener() {
        // Both callbacks act only after the package service reports it is initialised, and both
        // skip the dcdn and websocket entries. So only tcp and https transmitters are torn down on
        // loss and re-prepared on return. The requesters stay in the map in both cases.
        SystemNetworkStatusDetector.getInstant().registerSystemNetworkListener(new ISystemNetworkChangeListener() {
            @Override
            public void onSystemNetworkDisconnect() {
                if (mPackageInnerService.isInitialized()) {
                    Map<String, IGatewayRequester> requesterMap = getAllRequester();
                    for (String key : requesterMap.keySet()) {
                        if (DCDN_REQUESTER_TYPE.equals(key) || WEBSOCKET_REQUESTER_TYPE.equals(key)) {
                            continue;
                        }
                        IGatewayRequester iGatewayRequester = requesterMap.get(key);
                        if (iGatewayRequester != null) {
                            iGatewayRequester.destroyTransmitter();
                        }
                    }
                }
            }

            @Override
            public void onSystemNetworkConnected() {
                if (mPackageInnerService.isInitialized()) {
                    Map<String, IGatewayRequester> requesterMap = getAllRequester();
                    for (String key : requesterMap.keySet()) {
                        if (DCDN_REQUESTER_TYPE.equals(key) || WEBSOCKET_REQUESTER_TYPE.equals(key)) {
                            continue;
                        }
                        IGatewayRequester iGatewayRequester = requesterMap.get(key);
                        if (iGatewayRequester != null) {
                            // An empty StubAwait starts the prepare task and discards both its
                            // result and any error.
                            iGatewayRequester.prepareTransmitter().await(new Tasker.StubAwait<>());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void registerGatewayMonitor(IGatewayNetworkChangeListener networkChangeListener) {
        // A listener registered while a requester is connected and no connect is running gets
        // onConnected right away. Otherwise it only hears about later changes.
        monitorOperator.add(networkChangeListener);
        if (isGatewayPrepared() && !isPreparingRequester.get()) {
            networkChangeListener.onConnected();
        }
    }

    @Override
    public void unregisterGatewayMonitor(IGatewayNetworkChangeListener networkChangeListener) {
        monitorOperator.remove(networkChangeListener);
    }

    @Override
    public boolean isGatewayPrepared() {

        // Returns true as soon as any stored requester reports it is connected. An all-null map
        // gives false.
        for (String key : mRequesterMap.keySet()) {
            // 任意请求器是否已经连接
            IGatewayRequester iGatewayRequester = mRequesterMap.get(key);
            if (iGatewayRequester != null && iGatewayRequester.isConnectState()) {
                return true;
            }
        }
        return false;

    }

    // 获取逻辑regionid
    @Override
    public int getLogicalRegionId() {
        return RegionInfoManager.instance.getCurrentRegionId();
    }

    // 等待网关连接结果的监听集合
    protected final Set<IAwait<Unit>> mGatewayConnectListenerSet = new HashSet<>();

    // Set under this object's monitor by prepareConnectGateway and cleared when that attempt
    // succeeds or fails for a reason other than ConnectingIdentifyException.
    // insertToRequestRetryQueue reads it to avoid starting a second attempt.
    // insertToGatewayConnectionQueue reads it to decide whether to queue a waiter.
    private final AtomicBoolean isPreparingRequester = new AtomicBoolean(false);

    // Maps each queued request to the await of the caller waiting for it. A request counts as
    // already queued when an equal wrapper is a key with a non-null value. Every access is inside
    // a synchronized method of this object.
    private final Map<GatewayRequestInfoWrapper, IAwait<GatewayRespondInfo>> mDistributeRetryMap = new HashMap<>();

    // Runs on a sub thread after refreshRequester. Each entry is sent again with formRetry true,
    // so a requester that is still disconnected fails at once with userNetworkUnreachable instead
    // of re-queuing. The outcome goes to the original caller's await. The whole loop, including
    // the 20 ms pauses, holds this object's monitor, so queue inserts wait until it ends.
    private synchronized void noticeRetryQueueTryAgain() {

        for (Map.Entry<GatewayRequestInfoWrapper, IAwait<GatewayRespondInfo>> entry : mDistributeRetryMap.entrySet()) {
            if (entry.getValue() != null) {
                distribute(entry.getKey(), true, false).await(new Tasker.StubAwait<GatewayRespondInfo>() {
                    @Override
                    public void onSuccess(GatewayRespondInfo value) {
                        entry.getValue().onSuccess(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        entry.getValue().onError(e);
                    }
                });
            }
            // 每个重试请求之间间隔20毫秒
            UIHandler.INSTANCE.sleep(20);
        }

        associatedId = 0;  //  清空

        AKLogger.info("RETRY: request retry again", "com.dc.angry.game_gateway.GameGatewayServiceImpl",
                "GameGatewayServiceImpl.java", 257);
        // Entries are dropped once every replay has been dispatched. Their outcomes arrive later
        // through the callbacks above.
        mDistributeRetryMap.clear();
    }

    // Called when a connect attempt fails. Every waiting caller receives the same exception, and
    // the queue is emptied, so none of those requests is tried again.
    private synchronized void noticeRequestRetryQueueGiveUp(
            final Throwable e) {

        for (Map.Entry<GatewayRequestInfoWrapper, IAwait<GatewayRespondInfo>> entry : mDistributeRetryMap.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().onError(e);
            }
        }
        AKLogger.warn("RETRY: request give up retry", "com.dc.angry.game_gateway.GameGatewayServiceImpl",
                "GameGatewayServiceImpl.java", 269);
        mDistributeRetryMap.clear();
    }

    /**
     * 根据 requesterType 从 region 中出一条路线来
     * 游戏服统一使用此方法选择路由
     *
     * @param requesterType 指定的requester
     * @return 路线
     */

    private ITask<Tuple3<IGatewayRequester, Long, String>> findRequesterWithRequesterType(String regionName, final Set<String> errors, String requesterType) {
        // Only an empty type or the long-connection type uses the degrade search below. Any other
        // type goes to the two-argument overload, which tries a single class. regionName is null
        // for ordinary connects. errors may be null; distributeTo passes null.
        Agl.lm("--game findRequesterWithRequesterType　requesterType：" + requesterType);
        if (TextUtils.isEmpty(requesterType) || LONG_CONNECTION_REQUESTER_TYPE.equals(requesterType)) {
            Class<? extends IGatewayRequester>[] requesterRouteQueue = getRequesterClass(requesterType);

            final AtomicInteger serializableRouteIndex = new AtomicInteger(0);
            // 从当前可用的requester所在位置开始尝试
            IGatewayRequester availableRequester = getAvailableRequester();

            // The search starts at the queue position of the class returned by
            // getAvailableRequester(), matched by class name. When that returns null, or a class
            // not in the queue, the index stays 0 and tcp goes first.
            if (availableRequester != null) {
                for (int i = 0; i < requesterRouteQueue.length; i++) {
                    if (availableRequester.getClass().getName().equals(requesterRouteQueue[i].getName())) {
                        serializableRouteIndex.set(i);
                        break;
                    }
                }
            }
            return Tasker.just(() -> {
                // The index is read inside the lambda, so each new attempt after retryWhen
                // advances it tries the next class in the queue.
                Class<? extends IGatewayRequester> currentRequesterClass = requesterRouteQueue[serializableRouteIndex.get()];
                AKLogger.info("--GAME_DEGRADE: requester class: " + currentRequesterClass.getName() + "protocolQueue size: " + requesterRouteQueue.length + " index: " + serializableRouteIndex.get(),
                        "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 299);
                return currentRequesterClass;
            }).<Tuple3<IGatewayRequester, Long, String>>hookMap((currentRequesterClass, await) -> {
                // The await manager makes delivery one-shot: the timeout and the real result
                // compete, and whichever arrives first completes the await. The 10-second timer is
                // armed only for TcpRequester. When it fires, a degrade error enters retryWhen
                // like any other failure and moves the search to the next class.
                final IAwaitManager awaitManager = new DefaultAwaitManager<>();
                awaitManager.offer(await);
                Runnable timeOutTask = () -> {
                    awaitManager.withError(GatewayConnectException.Companion.degradeGateway("降级到tcp网关时，总连接等待超过10s！"));
                };
                if (currentRequesterClass == TcpRequester.class) {
                    SingleThread.INSTANCE.asyncWait(10000, timeOutTask);
                }
                Tasker.from(GameRouteManager.INSTANCE.getRequester(currentRequesterClass, regionName, true))
                        .taskMap(requester -> {
                            // 根据requester类型确定协议名
                            String protocolName = "";
                            // Maps the class back to its mRequesterMap key. This key becomes item3
                            // of the tuple, and refreshRequester stores the new requester under
                            // it.
                            if (currentRequesterClass == TcpRequester.class) {
                                protocolName = TCP_REQUESTER_TYPE;
                            } else if (currentRequesterClass == HttpsRequester.class) {
                                protocolName = HTTPS_REQUESTER_TYPE;
                            } else if (currentRequesterClass == DcdnRequester.class) {
                                protocolName = DCDN_REQUESTER_TYPE;
                            } else if (currentRequesterClass == WebSocketRequester.class) {
                                protocolName = WEBSOCKET_REQUESTER_TYPE;
                            }
                            String finalProtocolName = protocolName;
                            // Item2 is taken from the second item of prepareTransmitter's result
                            // and is passed on to the connect success log.
                            return Tasker.from(requester.prepareTransmitter()).map(requesterRespondInfo -> new Tuple3<>(requester, requesterRespondInfo.getItem2(), finalProtocolName)).toTask();
                        }).await(new Tasker.StubAwait<Tuple3<IGatewayRequester, Long, String>>() {
                    @Override
                    public void onSuccess(Tuple3<IGatewayRequester, Long, String> value) {
                        // 已超时则释放这次建立的连接
                        if (awaitManager.isEmpty()) {
                            value.getItem1().destroyTransmitter();
                            return;
                        }
                        SingleThread.INSTANCE.cancel(timeOutTask);
                        awaitManager.withSuccess(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        SingleThread.INSTANCE.cancel(timeOutTask);
                        awaitManager.withError(e);
                    }
                });
            }).retryWhen((t, retryCount) -> {
                // Each failure advances the index. Example with the full queue starting at 0: tcp
                // fails → 1 websocket, → 2 https, → 3 dcdn. A dcdn failure makes the index 4,
                // which equals the length, so the error goes to the caller, provided retryCount is
                // above zero. The long-connection queue gives up after websocket in the same way.
                if (serializableRouteIndex.addAndGet(1) >= requesterRouteQueue.length && retryCount > 0) {
                    // 所有协议都已尝试过，不再降级
                    AKLogger.info("--GAME_DEGRADE: stop GAME_DEGRADE to: , retry count: " + retryCount,
                            "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 354);
                    return Tasker.error(t);
                } else {
                    AKLogger.info("--GAME_DEGRADE: start GAME_DEGRADE to: ", "com.dc.angry.game_gateway.GameGatewayServiceImpl",
                            "GameGatewayServiceImpl.java", 357);
                    // 收集错误信息
                    if (errors != null) {
                        // Messages are collected only for failures that lead to another attempt.
                        // The final error is passed to the caller instead. Suppressed errors
                        // inside an AbsBusinessCodeException are added one by one, skipping nulls.
                        errors.add(GatewayErrorMapperManager.formatErrorMessage(t));
                        if (t instanceof AbsBusinessCodeException) {
                            for (Throwable error : ((AbsBusinessCodeException) t).takeSuppressedErrors()) {
                                if (error != null) {
                                    errors.add(GatewayErrorMapperManager.formatErrorMessage(error));
                                }
                            }
                        }
                    }
                    // 进入降级路线
                    return Tasker.success(Unit.INSTANCE);
                }
            }).toTask();
        }

        return findRequesterWithRequesterType(regionName, requesterType);
    }

    // Unlike the map's priority order, the connect queue order is tcp, websocket, https
    // (HttpsRequester), then dcdn (DcdnRequester). A long-connection request tries only tcp and
    // websocket.
    private Class<? extends IGatewayRequester>[] getRequesterClass(String requesterType) {
        // Any type other than long-connection, including the empty string, gets the full
        // four-class queue. A new array is built on every call.
        Class<? extends IGatewayRequester>[] requesterRouteQueue;
        if (!LONG_CONNECTION_REQUESTER_TYPE.equals(requesterType)) {
            requesterRouteQueue = new Class[]{TcpRequester.class, WebSocketRequester.class, HttpsRequester.class, DcdnRequester.class};
        } else {
            requesterRouteQueue = new Class[]{TcpRequester.class, WebSocketRequester.class};
        }
        return requesterRouteQueue;
    }

    /**
     * 按指定的requester类型获取路线
     *
     * @param requesterType 指定的requester
     * @return 路线数据
     */

    private ITask<Tuple3<IGatewayRequester, Long, String>> findRequesterWithRequesterType(String regionName, String requesterType) {
        // Connects exactly one class with no degrade and no timeout. The type string is copied
        // into item3, so refreshRequester stores the result under whatever key the caller passed.
        // A type other than https, dcdn or websocket connects a TcpRequester.
        AKLogger.info("--GAME_DEGRADE: current protocol: " + requesterType, "com.dc.angry.game_gateway.GameGatewayServiceImpl",
                "GameGatewayServiceImpl.java", 392);

        return Tasker.just(() -> {
            Class<? extends IGatewayRequester> currentRequesterClass = TcpRequester.class;
            if (HTTPS_REQUESTER_TYPE.equals(requesterType)) {
                currentRequesterClass = HttpsRequester.class;
            } else if (DCDN_REQUESTER_TYPE.equals(requesterType)) {
                currentRequesterClass = DcdnRequester.class;
            } else if (WEBSOCKET_REQUESTER_TYPE.equals(requesterType)) {
                currentRequesterClass = WebSocketRequester.class;
            }
            AKLogger.info("--GAME_DEGRADE: requester class: " + currentRequesterClass.getName(),
                    "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 403);
            return currentRequesterClass;
        }).<Tuple3<IGatewayRequester, Long, String>>hookMap((currentRequesterClass, await) -> {
            final IAwaitManager awaitManager = new DefaultAwaitManager<>();
            awaitManager.offer(await);
            Tasker.from(GameRouteManager.INSTANCE.getRequester(currentRequesterClass, regionName, true))
                    .taskMap(requester -> {
                        return Tasker.from(requester.prepareTransmitter())
                                .map(requesterRespondInfo -> new Tuple3<>(requester, requesterRespondInfo.getItem2(), requesterType)).toTask();
                    }).await(new Tasker.StubAwait<Tuple3<IGatewayRequester, Long, String>>() {
                @Override
                public void onSuccess(Tuple3<IGatewayRequester, Long, String> value) {
                    awaitManager.withSuccess(value);
                }

                @Override
                public void onError(Throwable e) {
                    awaitManager.withError(e);
                }
            });
        }).toTask();
    }

    // Returns success at once when any requester is connected. Otherwise it starts a connect that
    // may join an attempt already in progress.
    @Override
    public ITask<Unit> checkGatewayConnection() {
        // 检查网关连接情况
        if (isGatewayPrepared()) {
            return Tasker.success(Unit.INSTANCE);
        }
        return Tasker.from(prepareConnectGateway(INITIALIZE_SDK_WITH_MIGRATE, null, true, "")).toTask();
    }

    /**
     * 主动连接网关
     *
     * @param requestInfo .
     */
    private void prepareConnectGatewayWithoutResult(final GatewayRequestInfo requestInfo, String requesterType) {
        // Fire-and-forget. With canFallIn false, a connect that is already running makes this call
        // fail, and StubAwait discards that failure. The queued request is still replayed when the
        // running attempt succeeds.
        prepareConnectGateway(REQUEST_RETRY_QUEUE, requestInfo, false, requesterType).await(new Tasker.StubAwait<>());
    }

    // Steps: claim the single connect slot, mark requesters disconnected, search for a new
    // requester, then store it and wake waiters. Any failure is either turned into waiting on the
    // running attempt or spread to the retry queue and the waiters. Only the claim step throws
    // ConnectingIdentifyException, and it does so before touching the flag. A losing caller
    // therefore never clears the flag owned by the attempt in progress.
    private ITask<Unit> prepareConnectGateway(int type, final GatewayRequestInfo requestInfo, boolean canFallIn, String requesterType) {
        Agl.lm("--game  prepareConnectGateway requesterType:" + requesterType);
        final NewDistributeLog.ConnectGateway logTrace = new NewDistributeLog.ConnectGateway();
        logTrace.type = type;
        if (requestInfo != null) {
            // The request hash links this connect log to the distribute logs of the request that
            // triggered it.
            logTrace.traceId = requestInfo.hashCode();
        }
        // Filled from retryWhen callbacks and read by logFailed. The copy-on-write set can be read
        // while other threads add to it, and identical messages collapse into one.
        final Set<String> suppressedErrors = new CopyOnWriteArraySet<>();
        return Tasker.just(() -> {
            // The check and the set happen together under this object's monitor, so two callers
            // can never both see false and both claim the attempt.
            synchronized (this) {
                if (isPreparingRequester.get()) {
                    throw new ConnectingIdentifyException();
                }
                isPreparingRequester.set(true);
            }
            ConnectGatewayLogProcessor.logStart(logTrace, "game");
            return Unit.INSTANCE;
        }).taskMap(aVoid -> {
            // With a named type, only that requester is marked disconnected. Without a type, every
            // stored requester is marked before the search begins.
            if (!TextUtils.isEmpty(requesterType)) {
                IGatewayRequester requester = mRequesterMap.get(requesterType);
                if (requester != null) {
                    // 指定重新连接之前先断开当前链接
                    requester.setConnectState(false);
                }
                return findRequesterWithRequesterType(null, suppressedErrors, requesterType);
            }
            for (String key : mRequesterMap.keySet()) {//遍历所有类型，重新连接之前先断开当前链接
                IGatewayRequester requester = mRequesterMap.get(key);
                if (requester != null) {
                    requester.setConnectState(false);
                }
            }
            return findRequesterWithRequesterType(null, suppressedErrors, requesterType);
        }).map(requester -> {
            // The flag is cleared after the new requester is stored and before waiters are told.
            // insertToGatewayConnectionQueue reads this flag to choose between queuing a waiter
            // and answering it at once, so a caller in between finds the requester connected.
            refreshRequester(requester.getItem1(), requester.getItem3());
            isPreparingRequester.set(false);
            noticeGatewayConnectionQueueSuccess();
            ConnectGatewayLogProcessor.logSuccess(logTrace, requester.getItem1(), requester.getItem2(), GameRouteManager.INSTANCE.getRouteStage().name());
            return Unit.INSTANCE;
        }).doOnError(e -> {
            // The running attempt owns the flag. Callers allowed to fall in wait for its outcome;
            // the others fail with failedWhenQueue.
            if (e instanceof ConnectingIdentifyException) {
                if (!canFallIn) {
                    return Tasker.error(GatewayConnectException.Companion.failedWhenQueue("网关连接时，刚好有其他连接请求已经在进行中！"));
                } else {
                    return insertToGatewayConnectionQueue();
                }
            } else {
                // The flag is released before the notifications, so a waiter that reacts by
                // reconnecting can claim a new attempt. Errors that are not already
                // GatewayConnectException are wrapped as unknown.
                isPreparingRequester.set(false);
                GatewayConnectException ee = !(e instanceof GatewayConnectException) ? GatewayConnectException.Companion.unknown(e) : (GatewayConnectException) e;
                // Queued requests are failed first, then the connection waiters. Both sets are
                // emptied, so nothing from this attempt is replayed later.
                noticeRequestRetryQueueGiveUp(ee);
                noticeGatewayConnectionQueueFailed(ee);
                ConnectGatewayLogProcessor.logFailed(logTrace, e, suppressedErrors, GameRouteManager.INSTANCE.getRouteStage().name(), RegionInfoManager.instance.getCurrentRegionId());

                return Tasker.error(ee);
            }
        }).toTask();
    }

    private void noticeGatewayConnectionQueueSuccess() {
        // gatewayConnectionLock is the same lock insertToGatewayConnectionQueue takes. A waiter is
        // either added before this loop runs, and so is notified, or it runs afterwards, sees the
        // cleared flag and gets the current state.
        synchronized (gatewayConnectionLock) {
            for (IAwait<Unit> await : mGatewayConnectListenerSet) { // 通知等待做分发的队列去做网关请求
                await.onSuccess(Unit.INSTANCE);
            }
            AKLogger.info("CONNECTION: GAME网关连接监听被告知成功了...",
                    "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 534);
            mGatewayConnectListenerSet.clear();
        }
    }

    // Mirrors the success notifier. Every waiter gets the same failure, and the set is cleared so
    // later attempts start with no waiters.
    private void noticeGatewayConnectionQueueFailed(final Throwable ee) {
        synchronized (gatewayConnectionLock) {
            for (IAwait<Unit> await : mGatewayConnectListenerSet) {
                await.onError(ee);
            }
            AKLogger.info("CONNECTION: GAME网关连接监听被告知失败了...",
                    "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 545);
            mGatewayConnectListenerSet.clear();
        }
    }

    // There are three outcomes under the lock: queue the await while an attempt is running,
    // succeed at once if a requester is connected, or fail if the attempt has already finished
    // without one.
    private ITask<Unit> insertToGatewayConnectionQueue() {
        return Tasker.empty().<Unit>hookMap((aVoid, await) -> {
            synchronized (gatewayConnectionLock) {
                // 正在连接网关时插入等待队列，否则直接返回当前连接结果
                if (isPreparingRequester.get()) {
                    AKLogger.info("CONNECTION: 网关连接监听被插入等待队列中...",
                            "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 556);
                    mGatewayConnectListenerSet.add(await);  // 插入等待队列
                } else if (isGatewayPrepared()) {
                    await.onSuccess(Unit.INSTANCE);
                } else {
                    await.onError(GatewayConnectException.Companion.failedWhenQueue("插入网关连接监听队列时，网关通知连接失败了！"));
                }
            }
        }).toTask();
    }

    // Keep-alive probes and the two log/tracking service paths are never queued; they fail with
    // reject. servicePath must be non-null here. A newly queued request starts a connect for its
    // own requester type only when no attempt is running. Otherwise it waits for the running
    // attempt's replay or give-up.
    private synchronized void insertToRequestRetryQueue(GatewayRequestInfoWrapper requestInfoWrapper, IAwait<GatewayRespondInfo> await, boolean isKeepAlive) {
        if (requestInfoWrapper.info.servicePath.equals("adtrace.v2") || requestInfoWrapper.info.servicePath.equals("sdkerr") || isKeepAlive) {
            await.onError(RetryFailedException.Companion.reject("错误日志及埋点接口被拒绝放入重试队列中！"));
        } else {
            // A key whose value is null counts as a free slot and is overwritten.
            if (!mDistributeRetryMap.containsKey(requestInfoWrapper) || mDistributeRetryMap.get(requestInfoWrapper) == null) {
                AKLogger.info("RETRY: request insert to queue", "com.dc.angry.game_gateway.GameGatewayServiceImpl",
                        "GameGatewayServiceImpl.java", 579);
                mDistributeRetryMap.put(requestInfoWrapper, await);
                if (!isPreparingRequester.get()) {
                    prepareConnectGatewayWithoutResult(requestInfoWrapper.info, requestInfoWrapper.requesterType);
                }
            } else {
                await.onError(RetryFailedException.Companion.exist("插入重试队列时，在重试队列中检测到该请求已存在！"));
            }
        }
    }

    // The duplicate check runs here and again inside insertToRequestRetryQueue, because the
    // hookMap lambda runs only when the returned task is awaited. The caller's task completes only
    // when the queued request is replayed or given up. For a duplicate, the network error the
    // caller passed is returned in preference to the generic exist error.
    private synchronized ITask<GatewayRespondInfo> checkBeforeToRequestRetryQueue(GatewayRequestInfoWrapper requestInfoWrapper,
                                                                                  final NetworkUnavailableException e, boolean isKeepAlive) {
        Agl.lm("--game  checkBeforeToRetryQueue requesterType:" + requestInfoWrapper.requesterType);
        if (!mDistributeRetryMap.containsKey(requestInfoWrapper) || mDistributeRetryMap.get(requestInfoWrapper) == null) {
            return Tasker.empty().<GatewayRespondInfo>hookMap((aVoid, await) -> insertToRequestRetryQueue(requestInfoWrapper, await, isKeepAlive)).toTask();
        }
        final AbsBusinessCodeException ee = e == null ? RetryFailedException.Companion.exist("插入重试队列前，在重试队列中检测到该请求已存在！") : e;
        AKLogger.warn("RETRY: insert to queue failed, exist another one already. info: " + JSON.toJSONString(requestInfoWrapper.info),
                "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 606);
        return Tasker.error(ee);
    }

    // The requester is chosen once, before the task runs, so logging and the request always use
    // the same instance. Push uses the requester stored under mProtocolName. Long-connection
    // prefers websocket, then tcp. Any other type goes through getAvailableRequester.
    private ITask<GatewayRespondInfo> distribute(final GatewayRequestInfoWrapper requestInfoWrapper, final boolean formRetry, final boolean isKeepAlive) {
        String requesterType = requestInfoWrapper.requesterType;
        Agl.lm("game distribute start request..." + "requesterType: " + requesterType + "formRetry: " + formRetry + " -- ");
        // 开始请求拉取数据
        final NewDistributeLog.DistributeLog logTrace = new NewDistributeLog.DistributeLog();
        logTrace.associatedId = associatedId;
        IGatewayRequester iGatewayRequester;
        if (PUSH_REQUESTER_TYPE.equals(requesterType)) {
            // 主动推送走这里
            iGatewayRequester = mRequesterMap.get(mProtocolName);
        } else if (LONG_CONNECTION_REQUESTER_TYPE.equals(requesterType)) {
            iGatewayRequester = getAvailableLongRequester();
        } else {
            iGatewayRequester = getAvailableRequester(requesterType);
        }
        return Tasker.from(() -> {
            DistributeLogProcessorDelegate.gameProcessor().logStart(logTrace, requestInfoWrapper.info, iGatewayRequester, formRetry);
            // 参数异常，按道理来说不应该走进这个区域
            if (requestInfoWrapper.info == null) {
                GatewayEx ee = IBaseGatewayService.GatewayExFactory.GATEWAY_PARAM_ERROR.create();
                DistributeLogProcessorDelegate.gameProcessor().logFailed(logTrace, null, iGatewayRequester, formRetry, ee);
                return Tasker.error(ee);
            }
            // When nothing is connected, push calls and replays fail at once. Ordinary calls are
            // queued, and a connect is triggered.
            if (iGatewayRequester == null || !iGatewayRequester.isConnectState()) { // 判断网关未连接
                if (PUSH_REQUESTER_TYPE.equals(requesterType) || formRetry) {
                    GatewayConnectException ee = GatewayConnectException.Companion.userNetworkUnreachable("用户当前无可用线路");
                    DistributeLogProcessorDelegate.gameProcessor().logFailed(logTrace, requestInfoWrapper.info, iGatewayRequester, formRetry, ee);
                    return Tasker.error(ee);
                }
                // 网关未连接那么先放入重试队列中
                return checkBeforeToRequestRetryQueue(requestInfoWrapper, null, isKeepAlive);
            }
            return iGatewayRequester.request(requestInfoWrapper.info);   // 已经确认网关连接，可以发起请求
        }).map(gatewayRespondInfo -> {
            // Keep-alive responses skip both the push bookkeeping and the gateway status check.
            if (isKeepAlive) {
                DistributeLogProcessorDelegate.gameProcessor().logSuccess(logTrace, requestInfoWrapper.info, iGatewayRequester, gatewayRespondInfo, formRetry);
                return gatewayRespondInfo; // 保活直接返回就好了，不需要解协议。
            }
            if (LONG_CONNECTION_REQUESTER_TYPE.equals(requesterType) && iGatewayRequester != null) {
                // After a long-connection request succeeds, the push key is chosen from the
                // protocol: DCRPC maps to the tcp key, and any other protocol to the websocket
                // key. The first assignment is always replaced by one of the two branches.
                mProtocolName = iGatewayRequester.protocol().name();
                if (ProtocolType.DCRPC.name().equals(iGatewayRequester.protocol().name())) {
                    mProtocolName = TCP_REQUESTER_TYPE;
                } else {
                    mProtocolName = WEBSOCKET_REQUESTER_TYPE;
                }
                Agl.i("--game 推送连中。。distribute。protocol:" + iGatewayRequester.protocol().name());
                Agl.i("--game 推送连中。。distribute。requester hashcode:" + iGatewayRequester.hashCode());
            }
            // A failed status on a request that is not one-way is thrown here. It then passes
            // through doOnError and reaches the caller as a GatewayEx built from the response
            // headers.
            if (!GatewayAuxiliaryFunction.INSTANCE.isGatewayRespondSuccess(gatewayRespondInfo) && !requestInfoWrapper.info.isOneWay) {
                throw asGatewayRespondError(gatewayRespondInfo.header);
            }
            DistributeLogProcessorDelegate.gameProcessor().logSuccess(logTrace, requestInfoWrapper.info, iGatewayRequester, gatewayRespondInfo, formRetry);
            return gatewayRespondInfo;
        }).doOnError(e -> {
            DistributeLogProcessorDelegate.gameProcessor().logFailed(logTrace, requestInfoWrapper.info, iGatewayRequester, formRetry, e);
            // A failed keep-alive probe reconnects the same requester type without joining a
            // running attempt. If the reconnect works, the probe resolves with an empty
            // GatewayRespondInfo; if it fails, with the reconnect error.
            if (isKeepAlive) {
                Agl.w("game distribute start request..." + "requesterType: error, " + requesterType + " formRetry: "
                        + formRetry + "--");
                return Tasker.empty().<GatewayRespondInfo>hookMap((aVoid, await) ->
                        prepareConnectGateway(KEEP_ALIVE, null, false, requesterType).await(new Tasker.StubAwait<Unit>() {
                            @Override
                            public void onSuccess(Unit unit) {
                                await.onSuccess(new GatewayRespondInfo());
                            }

                            @Override
                            public void onError(Throwable e) {
                                await.onError(e);
                            }
                        })).toTask();
            }
            if (PUSH_REQUESTER_TYPE.equals(requesterType)) {
                return Tasker.error(e);
            }
            // Only first attempts that fail with NetworkUnavailableException, and only when
            // enable_game_retry is set, are queued. Replays, push calls and every other error go
            // straight back to the caller.
            if (!formRetry && e instanceof NetworkUnavailableException && mConfig.enable_game_retry) {
                AKLogger.warn("请求时发生网络不可达异常，错误信息【" + ExHandleUtils.exMsg(e) + "】",
                        "com.dc.angry.game_gateway.GameGatewayServiceImpl", "GameGatewayServiceImpl.java", 701);
                // 网络不可达时放入重试队列
                return checkBeforeToRequestRetryQueue(requestInfoWrapper, (NetworkUnavailableException) e, false);
            }
            Agl.e("--game distribute start request..." + "requesterType: error, " + requesterType + " formRetry: " + formRetry + "--");
            return Tasker.error(e);   // 其他异常直接抛出
        }).taskMap(httpRespondInfo -> {
            Agl.lm("--game distribute start request..." + "requesterType: success, " + requesterType + " formRetry: "
                    + formRetry + "--");
            return Tasker.success(httpRespondInfo);
        }).toTask();
    }

    // Headers are read ignoring case. Example: Gw-Code "5001", Trace-Id "t1" and Gw-Info "busy"
    // give code 5001 and message "[t1]busy". The code string is converted with ConvertUtils.s2i.
    private GatewayEx asGatewayRespondError(final Map<String, String> headerMap) {
        String gwCode = GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(headerMap, "Gw-Code");
        String gwInfo = "[" + GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(headerMap, "Trace-Id") + "]"
                + GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(headerMap, "Gw-Info");
        return IBaseGatewayService.GatewayExFactory.GATEWAY_RESPOND_ERROR.create(null, ConvertUtils.s2i(gwCode), gwInfo);
    }

    /**
     * 获取一个可使用的请求器，可能返回空，请自行判断
     *
     * @param requesterType 请求器类型
     * @return null or 请求器
     */
    private synchronized IGatewayRequester getAvailableRequester(String requesterType) {
        // A named type returns its map entry exactly as stored, whether connected, disconnected or
        // null. Only the empty type searches for a connected one.
        if (LONG_CONNECTION_REQUESTER_TYPE.equals(requesterType)) {
            return getAvailableLongRequester();
        }
        // 未指定requester类型时，选择一个有效的提供使用
        if (TextUtils.isEmpty(requesterType)) {
            return getAvailableRequester();
        }
        return mRequesterMap.get(requesterType);
    }

    @Override
    public ITask<GatewayRespondInfo> distribute(final GatewayRequestInfo requestInfo) {
        // The empty type lets distribute pick the first connected requester in map priority order.
        return distributeForType(requestInfo, "");
    }

    // Each call is counted once here, before and after the inner distribute. Replays from the
    // retry queue call the inner method directly, so they do not add to these counts. Errors are
    // mapped by GatewayErrorMapperManager before reaching the caller.
    private ITask<GatewayRespondInfo> distributeForType(final GatewayRequestInfo requestInfo, String requesterType) {
        Agl.lm("game distribute start request..." + "requesterType: into method ");
        // 包装请求信息和指定的requester类型
        GatewayRequestInfoWrapper requestInfoWrapper = new GatewayRequestInfoWrapper(requestInfo, requesterType);
        // 默认从网关通道中去拉取数据
        return
                Tasker.just(() -> {
                    DistributeLogProcessorDelegate.gameProcessor().statisticsTotalCountWithoutRetry(requestInfo);
                    return requestInfo;
                }).taskMap(info -> distribute(requestInfoWrapper, false, false))
                        .map(httpRespondInfo -> {
                            DistributeLogProcessorDelegate.gameProcessor().statisticsSuccessCountWithoutRetry(requestInfo);
                            return httpRespondInfo;
                        }).doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e)))
                        .toTask();
    }

    @Override
    public ITask<GatewayRespondInfo> distributeKeepAlive(GatewayRequestInfo requestInfo, String serviceName) {
        // An https requester tied to another region is released and its entry nulled. The probe
        // then finds no requester, is rejected by the retry queue as keep-alive, and in
        // distribute's error path starts a KEEP_ALIVE reconnect of https. The current region name
        // must be non-null here.
        GatewayRequestInfoWrapper requestInfoWrapper = new GatewayRequestInfoWrapper(requestInfo, serviceName);
        Map<String, IGatewayRequester> requesterMap = GameGatewayServiceImpl.mRequesterMap;
        IGatewayRequester requester = requesterMap.get(serviceName);
        if (requester != null) {
            // https请求器的region与当前region不一致时，释放原有链接
            if (HTTPS_REQUESTER_TYPE.equals(serviceName) && !getCurrentRegion().regionName.equals(requester.getRegionName())) {
                releaseRequester(requester);
                requesterMap.put(serviceName, null);
            }
        }
        return distribute(requestInfoWrapper, false, true); // 启动保活

    }

    @Override
    public ITask<GatewayRespondInfo> distributePushConnection(GatewayRequestInfo requestInfo) {
        // Uses the long-connection selection. On success distribute records the push key in
        // mProtocolName. When nothing is connected, the request is queued like an ordinary call.
        GatewayRequestInfoWrapper requestInfoWrapper = new GatewayRequestInfoWrapper(requestInfo, LONG_CONNECTION_REQUESTER_TYPE);

        return distribute(requestInfoWrapper, false, false); // 建立推送长连接

    }

    @Override
    public ITask<GatewayRespondInfo> distributePushRequest(GatewayRequestInfo requestInfo) {
        // Sent on the requester stored under mProtocolName. If that requester is missing or
        // disconnected the call fails at once, and its errors are never queued.
        GatewayRequestInfoWrapper requestInfoWrapper = new GatewayRequestInfoWrapper(requestInfo, PUSH_REQUESTER_TYPE);
        return distribute(requestInfoWrapper, false, false); // 走推送链接发起请求
    }

    @Override
    public ITask<GatewayRespondInfo> distributeAppointRequesterType(GatewayRequestInfo requestInfo, String requesterType) {
        // The named type is looked up directly, with no fallback to other requesters. If it is not
        // connected, the request is queued and a connect for that type alone is started.
        return distributeForType(requestInfo, requesterType);
    }

    @Override
    public ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo requestInfo, final String regionName) {
        // Opens a separate connection to the named region using the same degrade search, including
        // the tcp timeout. It touches neither mRequesterMap, the connect flag nor the retry queue.
        // The transmitter is destroyed after the request on both success and failure.
        Agl.d("--game tcp distributeTo...regionName: " + regionName);
        if (requestInfo == null || TextUtils.isEmpty(regionName)) {
            return Tasker.error(IBaseGatewayService.GatewayExFactory.GATEWAY_PARAM_ERROR.create());
        }

        return Tasker.from(() -> findRequesterWithRequesterType(regionName, null, ""))
                .taskMap(requester -> Tasker.from(requester.getItem1().request(requestInfo)).map(gatewayRespondInfo -> {
                    // 请求完成后，直接主动释放掉连接
                    requester.getItem1().destroyTransmitter();
                    return gatewayRespondInfo;
                }).doOnError(e -> {
                    // 请求失败后，直接主动释放掉连接
                    requester.getItem1().destroyTransmitter();
                    return Tasker.error(e);
                }).toTask())
                .map(gatewayRespondInfo -> {
                    if (!GatewayAuxiliaryFunction.INSTANCE.isGatewayRespondSuccess(gatewayRespondInfo) && !requestInfo.isOneWay) {
                        throw asGatewayRespondError(gatewayRespondInfo.header);
                    }
                    return gatewayRespondInfo;
                }).doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e)))
                .toTask();
    }

    @Override
    public ITask<List<String>> getRegionList() {
        // 获取当前路由信息， 区域名称列表
        return Tasker.from(GameRouteManager.INSTANCE.getRouteData(true)).map(gatewayRouteEntireData -> {
            List<String> regionList = new ArrayList<>();
            List<GatewayRouteRegionData> regionDataList = gatewayRouteEntireData.getRouteItemDataList();
            if (regionDataList != null && !regionDataList.isEmpty()) {
                for (GatewayRouteRegionData regionData : regionDataList) {
                    if (!TextUtils.isEmpty(regionData.getRegionName())) {
                        regionList.add(regionData.getRegionName());
                    }
                }
            }
            return regionList;
        }).doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e))).toTask();
    }

    @Override
    public ITask<AngryVoid> chooseRegion(String regionName) {
        Agl.d("--game chooseRegion region： " + regionName);
        if (TextUtils.isEmpty(regionName)) {
            return Tasker.error(IBaseGatewayService.GatewayExFactory.GATEWAY_PARAM_ERROR.create());
        }

        IGatewayRequester requester = getAvailableRequester();
        if (requester != null) {
            Agl.d("--game chooseRegion requesterProtocol：%s; requesterRegionName: %s;", requester.protocol().name(), requester.getRegionName());
        }

        if (requester != null && requester.isConnectState() && requester.getRegionName().equals(regionName)) {
            return Tasker.success(AngryVoid.instance);
        }

        return Tasker.from(GameRouteManager.INSTANCE.getRouteData(true)).map(gatewayRouteEntireData -> {
            List<GatewayRouteRegionData> regionDataList = gatewayRouteEntireData.getRouteItemDataList();
            for (GatewayRouteRegionData gatewayRouteRegionData : regionDataList) {
                if (gatewayRouteRegionData.getRegionName().equals(regionName)) {// 模式为完全匹配
                    // 存储region信息
                    RegionInfoManager.instance.saveRegionInfo(new RegionInfo(gatewayRouteRegionData.getRegionName(), gatewayRouteRegionData.getRegionId()));
                    Agl.d("--game 重新选择region :%s 成功", regionName);
                    // 释放所有请求器
                    releaseAllRequester();
                    return Unit.INSTANCE;
                }
            }
            throw GatewayConnectException.Companion.regionNotFound("region info mismatch, choose region is: " + regionName + ", route data is: " + MapUtils.INSTANCE.toJsonString(gatewayRouteEntireData));
        }).taskMap(o -> prepareConnectGateway(CHOOSE_REGION, null, true, "")).map(o -> AngryVoid.instance)
                .doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e))).toTask();
    }

    /**
     * 获取一个可使用的请求器
     * @return 一个可使用的请求器
     */
    private IGatewayRequester getAvailableRequester() {
        // Returns the first connected requester in map order. Example: tcp null and https
        // connected gives https. When none is connected, the loop ends on the websocket entry and
        // returns it, null or disconnected, so callers must check isConnectState.
        IGatewayRequester iGatewayRequester = null;
        for (String key : mRequesterMap.keySet()) {// 遍历顺序即优先级
            // 任意请求器是否已经连接
            iGatewayRequester = mRequesterMap.get(key);
            if (iGatewayRequester != null && iGatewayRequester.isConnectState()) {
                break;
            }
        }
        return iGatewayRequester;
    }

    // Tries websocket first, then tcp. When neither is connected, the tcp entry is returned as
    // stored, possibly null or disconnected, and distribute then queues the request.
    private IGatewayRequester getAvailableLongRequester() {
        Map<String, IGatewayRequester> requesterMap = GameGatewayServiceImpl.mRequesterMap;
        // 长链接特殊处理，优先websocket
        IGatewayRequester requester = requesterMap.get(WEBSOCKET_REQUESTER_TYPE);
        if (requester != null && requester.isConnectState()) {
            return requester;
        }
        requester = requesterMap.get(TCP_REQUESTER_TYPE);
        if (requester != null && requester.isConnectState()) {
            return requester;
        }

        return requesterMap.get(TCP_REQUESTER_TYPE);
    }

    // Releasing the https key also resets the health checker's route selection. The map entry is
    // left in place; releaseAllRequester nulls it afterwards.
    private void releaseRequester(String requestKey) {
        if (HTTPS_REQUESTER_TYPE.equals(requestKey)) {
            GatewayHealthChecker.Companion.getInstance().resetRouteSelection();
        }
        releaseRequester(mRequesterMap.get(requestKey));
    }

    // Removing the connect listener stops this requester's onDisconnected callback from nulling a
    // map entry that may already hold a newer requester.
    private synchronized void releaseRequester(IGatewayRequester iGatewayRequester) {
        Agl.d("--game 清空单个请求器数据 指定requester");
        if (iGatewayRequester != null) {
            iGatewayRequester.setConnectState(false);
            iGatewayRequester.destroyTransmitter();
            iGatewayRequester.removeGatewayConnectListener();
        }
    }

    // Health checker messages are cancelled first. Putting null on an existing key while iterating
    // keySet changes no structure in a LinkedHashMap, so the loop can null each entry as it goes.
    private synchronized void releaseAllRequester() {
        Agl.i("--game 清空所有请求器数据");
        GatewayHealthChecker.Companion.getInstance().cancelAllMessages();
        for (String key : mRequesterMap.keySet()) { // 遍历所有类型，释放所有请求器
            releaseRequester(key);
            mRequesterMap.put(key, null);
        }
    }

    // Returns the live static map itself, so callers see and affect the shared state.
    private Map<String, IGatewayRequester> getAllRequester() {
        return mRequesterMap;
    }

    /**
     * 刷新请求器
     *
     * @param requestKey 请求器类型
     */
    private synchronized void refreshRequester(IGatewayRequester iGatewayRequester,
                                               String requestKey) {
        Map<String, IGatewayRequester> requesterMap = GameGatewayServiceImpl.mRequesterMap;
        IGatewayRequester oldIGatewayRequester = requesterMap.get(requestKey);
        Agl.d("--game gateway refreshRequester requestKey " + requestKey);
        releaseRequester(oldIGatewayRequester);

        iGatewayRequester.setConnectState(true);
        // https路线连接成功后添加到保活模块中。
        RouteWiringData routeWiringData = iGatewayRequester.getInUseRouteWiringData();
        // Only https routes with known route data are handed to the health checker, tagged with
        // the requester's region.
        if (HTTPS_REQUESTER_TYPE.equals(requestKey) && routeWiringData != null) {
            GatewayHealthChecker.Companion.getInstance().checkHttpsRoute(routeWiringData.getHost(), routeWiringData.getPort(), iGatewayRequester.getRegionName());
        }

        requesterMap.put(requestKey, iGatewayRequester);

        iGatewayRequester.registerGatewayConnectListener(new IGatewayNetworkChangeListener() {
            @Override
            public void onConnected() {
                Agl.d("--game request refreshRequester -- onConnected  " + requestKey);
                monitorOperator.connected();
            }

            @Override
            public void onDisconnected() {
                Agl.w("--game request refreshRequester -- onDisconnected  " + requestKey);
                // A disconnect removes the requester from the map. isGatewayPrepared and the
                // selection methods then stop offering it until a new connect stores one.
                mRequesterMap.put(requestKey, null);
                monitorOperator.disConnected();
            }
        });
        monitorOperator.connected();
        UIHandler.INSTANCE.runOnSubThread(this::noticeRetryQueueTryAgain);// 通知重试队列发起请求
    }

    @Override
    public void cleanRegionCache() {
        Agl.lm("--game cleanRegionCache");
        // 1、清除本地region数据
        RegionInfoManager.instance.removeRegionInfo();
        // 2、释放所有请求器，断开连接
        releaseAllRequester();
    }

    @Override
    public RegionInfo getCurrentRegion() {
        return RegionInfoManager.instance.getRegionInfo();
    }

    @Override
    public RequesterInfo getPushRequestInfo() {
        RequesterInfo requesterInfo = new RequesterInfo();
        IGatewayRequester pushRequester = null;
        if (!TextUtils.isEmpty(mProtocolName)) {
            pushRequester = mRequesterMap.get(mProtocolName);
        }

        if (pushRequester != null && pushRequester.getInUseRouteWiringData() != null) {
            RouteWiringData routeWiringData = pushRequester.getInUseRouteWiringData();
            requesterInfo.host = routeWiringData.getHost();
            requesterInfo.port = routeWiringData.getPort();
            requesterInfo.requestHashCode = pushRequester.hashCode();
            requesterInfo.requestType = pushRequester.protocol().name();
        }
        return requesterInfo;
    }


    // Only push keep-alive is cancelled. The requester itself is released separately, through
    // pushDisconnected.
    @Override
    public void onDisconnected() {
        Agl.w("--game 推送已断开。。。:" + mProtocolName);
        GatewayHealthChecker instance = GatewayHealthChecker.Companion.getInstance();
        if (instance != null) {
            instance.cancelPushKeepAlive();
        }
    }

    // The pending tcp retry is always cancelled. Push keep-alive starts only when the push
    // connection runs over the tcp key.
    @Override
    public void onConnected() {
        Agl.i("--game 推送连接成功。。。:" + mProtocolName);
        GatewayHealthChecker instance = GatewayHealthChecker.Companion.getInstance();
        if (instance != null) {
            instance.cancelTcpRetry();
            if (TCP_REQUESTER_TYPE.equals(mProtocolName)) {
                instance.startPushKeepAlive();
            }
        }
    }

    @Override
    public String getGwKey() {
        // Read from the config stored by onServiceLoad, so this is valid only after the service
        // has loaded.
        return mConfig.gw_key;
    }

    @Override
    public String getGwSecret() {
        return mConfig.gw_secret;
    }

    @Override
    public boolean isGame() {
        return true;
    }

    @Override
    public void pushDisconnected() {
        // Releases the push requester and clears the key. Afterwards pushKeepLive finds no
        // requester under "" and fails, and a second call releases nothing.
        releaseRequester(mProtocolName);
        mProtocolName = "";
    }

    @Override
    public ITask<GatewayRespondInfo> pushKeepLive(GatewayRequestInfo requestInfo) {
        // Only a missing push requester is caught here. The request goes out without a
        // connect-state check, a gateway status check or logging, and errors pass through
        // unmapped.
        IGatewayRequester pushRequester = mRequesterMap.get(mProtocolName);
        if (pushRequester == null) {
            return Tasker.error(GatewayConnectException.Companion.userNetworkUnreachable("推送链接不存在"));
        }
        return Tasker.from(() -> {
            return pushRequester.request(requestInfo);
        }).map(gatewayRespondInfo -> {
            return gatewayRespondInfo;
        }).doOnError(e -> {
            return Tasker.error(e);
        }).taskMap(o -> {
            return Tasker.success(o);
        }).toTask();
    }
}
