/*
 * Implements the general gateway service: it loads network configs into the route manager, starts
 * event and network monitoring, migrates stored data and then connects on a worker thread.
 * Requests go through distribute, which counts them, sends them through the current
 * IGatewayRequester and maps failures to gateway exceptions. While no requester exists or a
 * connection is in progress, requests are parked in GatewayRequestRetryTool. GatewayConnectTool
 * hands a fresh requester to refreshRequester, which notifies monitors and replays the parked
 * requests, or reports failure through noticeConnectFailed. Region data comes from
 * RegionInfoManager, and a separate game region id string is kept in preferences.
 */
package com.dc.angry.gateway;

import android.text.TextUtils;

import com.dc.angry.abstraction.gateway.BaseGatewayService;
import com.dc.angry.abstraction.gateway.bean.GatewayRouteRegionData;
import com.dc.angry.abstraction.gateway.beeper.ISystemNetworkChangeListener;
import com.dc.angry.abstraction.gateway.beeper.SystemNetworkStatusDetector;
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException;
import com.dc.angry.abstraction.gateway.exception.NetworkUnavailableException;
import com.dc.angry.abstraction.gateway.manager.GatewayAuxiliaryFunction;
import com.dc.angry.abstraction.gateway.manager.GatewayErrorMapperManager;
import com.dc.angry.abstraction.gateway.newlog.DistributeLogProcessorDelegate;
import com.dc.angry.abstraction.gateway.newlog.NewDistributeLog;
import com.dc.angry.abstraction.gateway.requester.IGatewayRequester;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.abstraction.impl.log.operator.InitEventDelegate;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.gateway.region.GatewayRouteManager;
import com.dc.angry.gateway.region.RegionInfoManager;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.common.MapUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.sp.PreferManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Exposed under both the external and inner gateway interfaces so either lookup reaches this one
 * class.
 */
@ServiceProviders({
        @ServiceProvider(IGatewayService.class),
        @ServiceProvider(IGatewayInnerService.class),
})
public class GatewayServiceImpl extends BaseGatewayService implements IServiceLifecycle<BaseGatewayService.Config>, IGatewayService, IGatewayInnerService {

    @Override
    public void onServiceLoad(Config config) {
        // mConfig is kept for getGwKey and getGwSecret; the route manager receives the HTTPS, DCDN
        // and TCP network settings before start runs.
        mConfig = config;

        GatewayRouteManager.INSTANCE.updateHttpsConfig(mConfig.http_net_config);
        GatewayRouteManager.INSTANCE.updateDCDNConfig(mConfig.dcdn_net_config);
        GatewayRouteManager.INSTANCE.updateTcpConfig(mConfig.tcp_net_config);
    }

    @Override
    public void onServiceUnload() {

    }

    // Order matters: event handling and the system network monitor are set up before the connect
    // chain, so network changes during connection are already observed.
    @Override
    public void onServiceStart() {

        //启动事件管理
        dcEventManagerService.addEventAction();

        //启动网路监听
        SystemNetworkStatusDetector.getInstant().startMonitor();

        //监听网络状态切换
        registerNetworkStatusListener();

        //开始迁移数据，然后进行连接
        Tasker.empty()
                .runOnSubThread(UIHandler.INSTANCE.sub())
                .taskMap(o -> {
                    //进行数据迁移
                    return mMigrateDataHelper.migrateBaisicInfo();
                })
                .taskMap(aVoid -> {
                    //进行网关链接
                    return mConnectTool.connectGateway(true);
                })
                .await(new Tasker.StubAwait() {
                    @Override
                    public void onSuccess(Object it) {
                        // The connect task's result is cast to Unit, so a result of any other type
                        // raises ClassCastException here.
                        onInitSuccess((Unit) it);
                    }

                    public void onInitSuccess(Unit it) {
                        InitEventDelegate.logInitSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        InitEventDelegate.logInitFailed(e);
                    }

                });
    }

    //******************************* 【网关请求】 *******************************
    /**
     * 请求和参数转换
     * @param requestInfo 请求信息
     * @param convertClz 需要转换的参数
     */
    @Override
    public <T> ITask<Tuple2<IBaseGatewayService.GatewayRespondInfo, T>> distributeWithConvert(IBaseGatewayService.GatewayRequestInfo requestInfo, Class<T> convertClz) {
        // The response body is converted to convertClz through MapUtils and returned paired with
        // the raw response, so callers keep the headers.
        return Tasker.from(distribute(requestInfo))
                .map(responseInfo -> new Tuple2<>(responseInfo, MapUtils.INSTANCE.convertJsonToObject(responseInfo.body, convertClz)))
                .toTask();
    }

    //******************************* 【网络切换接管】 *******************************
    /**
     * 网络切换时的网关处理
     */
    private void registerNetworkStatusListener() {
        // Both callbacks act only once the package is initialized and a requester exists; a
        // disconnect tears down the transmitter, and a reconnect re-prepares it without waiting on
        // the result.
        SystemNetworkStatusDetector.getInstant().registerSystemNetworkListener(new ISystemNetworkChangeListener() {
            @Override
            public void onSystemNetworkDisconnect() {
                //已初始化成功
                if (mPackageInnerService.isInitialized()) {
                    //网关已预备好
                    if (isGatewayPrepared()) {
                        getRequester().destroyTransmitter();
                    }
                }
            }

            @Override
            public void onSystemNetworkConnected() {
                //已初始化成功
                if (mPackageInnerService.isInitialized()) {
                    //网关已预备好
                    if (isGatewayPrepared()) {
                        getRequester().prepareTransmitter().await(new Tasker.StubAwait());
                    }
                }
            }
        });
    }

    //******************************* 【网关监听】 *******************************
    /**
     * 用户注册网络变化监听
     */
    @Override
    public void registerGatewayMonitor(IGatewayNetworkChangeListener listener) {
        // A listener added while the gateway is already prepared and idle gets onConnected at
        // once, since no later connect event would reach it.
        monitorOperator.add(listener);
        if (isGatewayPrepared() && !mConnectTool.isConnecting()) {
            listener.onConnected();
        }
    }

    /**
     * 撤销网络变化监听
     */
    @Override
    public void unregisterGatewayMonitor(IGatewayNetworkChangeListener listener) {
        monitorOperator.remove(listener);
    }

    @Override
    public boolean isGatewayPrepared() {
        // Prepared simply means refreshRequester has installed a requester that releaseRequester
        // has not yet cleared.
        return mRequester != null;
    }

    @Override
    public int getLogicalRegionId() {
        return RegionInfoManager.instance.getCurrentRegionId();
    }

    @Override
    public boolean isGame() {
        return false;
    }

    //******************************* 【网关验证】 *******************************
    /**
     * 检查网关连接状态
     */
    @Override
    public ITask<Unit> checkGatewayConnection() {
        // Already prepared means no connect is attempted; otherwise connectGateway(true) runs and
        // its result becomes this task's result.
        if (isGatewayPrepared()) {
            return Tasker.success(Unit.INSTANCE);
        }

        return Tasker.from(mConnectTool.connectGateway(true)).toTask();
    }

    //******************************* 【网关请求】 *******************************
    /**
     * 网关请求
     * @param requestInfo 请求Rdp信息
     */
    @Override
    public ITask<IBaseGatewayService.GatewayRespondInfo> distribute(IBaseGatewayService.GatewayRequestInfo requestInfo) {
        // Total count is recorded before sending and success count only after the inner chain
        // succeeds; any error is mapped to a gateway exception. The inner call passes isRetry
        // false, so network-unavailable errors may be queued for retry.
        return Tasker.just(() -> {
                    //埋点
                    DistributeLogProcessorDelegate.sdkProcessor().statisticsTotalCountWithoutRetry(requestInfo);
                    return requestInfo;
                })
                .taskMap(rdpInfo -> distribute(rdpInfo, false))
                .map(rdpInfo -> {
                    //埋点
                    DistributeLogProcessorDelegate.sdkProcessor().statisticsSuccessCountWithoutRetry(requestInfo);
                    return rdpInfo;
                })
                .doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e)))
                .toTask();
    }

    ITask<IBaseGatewayService.GatewayRespondInfo> distribute(IBaseGatewayService.GatewayRequestInfo requestInfo, boolean isRetry) {
        // One log object follows the whole attempt, so start, success and failure entries belong
        // to the same request.
        NewDistributeLog.DistributeLog log = new NewDistributeLog.DistributeLog();
        return Tasker.from(() -> {
                    //埋点
                    DistributeLogProcessorDelegate.sdkProcessor().logStart(log, requestInfo, getRequester(), isRetry);

                    //如果无效的网关请求
                    if (requestInfo == null) {
                        // A null request fails with a parameter error and never reaches the
                        // requester or the retry queue.
                        IBaseGatewayService.GatewayEx exception = IBaseGatewayService.GatewayExFactory.GATEWAY_PARAM_ERROR.create();
                        DistributeLogProcessorDelegate.sdkProcessor().logFailed(log, null, getRequester(), isRetry, exception);
                        return Tasker.error(exception);
                    }

                    // With no requester, or a connect in progress, the request is parked in the
                    // retry queue instead of being sent, and later resumed by retryAll or failed
                    // by failAll.
                    if (!isGatewayPrepared() || mConnectTool.isConnecting()) {
                        return mRequesterRetryTool.enqueueRetry(requestInfo, null);
                    }

                    //真实请求
                    return getRequester().request(requestInfo);
                })
                .map(rdpInfo -> {
                    // A response that is not successful becomes an error unless the request is
                    // one-way, whose replies are not checked.
                    if (!GatewayAuxiliaryFunction.INSTANCE.isGatewayRespondSuccess(rdpInfo) && !requestInfo.isOneWay) {
                        throw GatewayErrorMapperManager.asGatewayRespondError(rdpInfo.header);
                    }

                    //埋点
                    DistributeLogProcessorDelegate.sdkProcessor().logSuccess(log, requestInfo, getRequester(), rdpInfo, isRetry);

                    return rdpInfo;
                })
                .doOnError(e -> {
                    //埋点
                    DistributeLogProcessorDelegate.sdkProcessor().logFailed(log, requestInfo, getRequester(), isRetry, e);

                    //如果不是重试中的请求且异常为 NetworkUnavailableException，则进入重试
                    if (!isRetry && e instanceof NetworkUnavailableException) {
                        AKLogger.warn("请求时发生网络不可达异常，错误信息【" + ExHandleUtils.exMsg(e) + "】",
                                "com.dc.angry.gateway.GatewayServiceImpl", "GatewayServiceImpl.java", 199);
                        return mRequesterRetryTool.enqueueRetry(requestInfo, (NetworkUnavailableException) e);
                    }
                    return Tasker.error(e);
                })
                .toTask();
    }


    //******************************* 【请求工具和配置】 *******************************
    private IGatewayRequester mRequester;

    // Both tools hold this service and call back into refreshRequester, noticeConnectFailed and
    // getRequester.
    private final GatewayRequestRetryTool mRequesterRetryTool = new GatewayRequestRetryTool(this);
    private final GatewayConnectTool mConnectTool = new GatewayConnectTool(this);

    /**
     * 清除大区缓存并释放当前请求器
     */
    @Override
    public void cleanRegionCache() {
        // Region data is cleared first, then the requester is released, so isGatewayPrepared is
        // false and new requests queue until a reconnect.
        RegionInfoManager.instance.removeRegionInfo();
        releaseRequester();
    }

    /**
     * 获取大区列表
     */
    @Override
    public ITask<List<String>> getRegionList() {
        // Route data is fetched with the flag false; missing or empty route lists give an empty
        // list, and regions with blank names are skipped.
        return Tasker.from(GatewayRouteManager.INSTANCE.getRouteData(false))
                .map(routeEntireData -> {
                    List<String> regions = new ArrayList<>();
                    List<GatewayRouteRegionData> routeItemDataList = routeEntireData.getRouteItemDataList();
                    if (routeItemDataList == null || routeItemDataList.isEmpty()) {
                        return regions;
                    }

                    for (GatewayRouteRegionData data : routeItemDataList) {
                        if (!TextUtils.isEmpty(data.getRegionName())) {
                            regions.add(data.getRegionName());
                        }
                    }

                    return regions;
                })
                .doOnError(e -> Tasker.error(GatewayErrorMapperManager.mapToGatewayException(e)))
                .toTask();
    }

    @Override
    public IBaseGatewayService.RegionInfo getCurrentRegion() {
        return RegionInfoManager.instance.getRegionInfo();
    }

    private String gameRegionId;

    /**
     * 设置大区id
     * @param regionId 大区id
     */
    @Override
    public void setGameRegionId(String regionId) {
        // Stored both in memory and in preferences so getGameRegionId survives a restart.
        gameRegionId = regionId;
        PreferManager.useDefault().set("game_region_id", regionId);
    }

    /**
     * 获取大区id
     */
    @Override
    public String getGameRegionId() {
        // Lookup order is field, then preferences, then the logical region id as text; with
        // nothing stored and no region saved the result is "-1".
        if (TextUtils.isEmpty(gameRegionId)) {
            gameRegionId = (String) PreferManager.useDefault().get("game_region_id", "");
        }
        if (TextUtils.isEmpty(gameRegionId)) {
            return "" + getLogicalRegionId();
        }
        return gameRegionId;
    }

    @Override
    public String getGwKey() {
        return mConfig.gw_key;
    }

    @Override
    public String getGwSecret() {
        return mConfig.gw_secret;
    }


    //******************************* 【ROUTE-SERVICE】 *******************************
    private synchronized void releaseRequester() {
        // Listeners hear disconnected before the old requester's listener is removed and its
        // transmitter destroyed; doing nothing when already null keeps repeated calls harmless.
        if (mRequester != null) {
            monitorOperator.disConnected();
            mRequester.removeGatewayConnectListener();
            mRequester.destroyTransmitter();
            mRequester = null;
        }
    }

    IGatewayRequester getRequester() {
        return mRequester;
    }

    // Synchronized with releaseRequester, so the old requester is torn down before the new one is
    // installed.
    synchronized void refreshRequester(IGatewayRequester newRequester) {
        //如果之前已经有一个了 则断开之前的链接
        releaseRequester();
        mRequester = newRequester;

        //添加大区状态切换监听，更新网络状态
        mRequester.registerGatewayConnectListener(new IGatewayNetworkChangeListener() {
            @Override
            public void onConnected() {
                monitorOperator.connected();
            }

            @Override
            public void onDisconnected() {
                monitorOperator.disConnected();
            }
        });

        //业务线的网络状态切换监听
        monitorOperator.connected();

        //启动排队队列
        UIHandler.INSTANCE.runOnSubThread(mRequesterRetryTool::retryAll);

    }

    // Fails every parked request with the connect error instead of leaving them waiting.
    void noticeConnectFailed(GatewayConnectException e) {
        mRequesterRetryTool.failAll(e);
    }

    void requestConnect() {
        // Guarded so a second connect is not started while one is running.
        if (!mConnectTool.isConnecting()) {
            mConnectTool.startConnect();
        }
    }
}
