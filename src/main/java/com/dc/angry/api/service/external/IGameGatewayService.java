/*
 * Declares game gateway traffic on top of IBaseGatewayService. It maps GatewayRequestInfo to
 * GatewayRespondInfo tasks through plain, targeted, push, keep-alive and requester-typed
 * distribution, and adds connect and disconnect callbacks plus region choice, listing and cache
 * clearing. Four distribute methods carry @Aops naming the same two handler classes by string with
 * extra "distribute"; pushKeepLive, distributeTo and distributeAppointRequesterType carry none.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.api.aop.ano.Aops;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IGameGatewayService extends IBaseGatewayService {

    /**
     * The handler classes are named by string, not by class literal, so renaming or moving them
     * still compiles and the strings must be kept in step by hand.
     */
    @Aops({@Aop(extra = "distribute", useString = "com.dc.angry.inner.aop.handler.LogAsyncHandler"),
            @Aop(extra = "distribute", useString = "com.dc.angry.log.view.aop.DebugNetController")})
    ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request);

    void onConnected();

    void onDisconnected();

    ITask<GatewayRespondInfo> pushKeepLive(GatewayRequestInfo request);

    ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo request, String target);

    ITask<AngryVoid> chooseRegion(String region);

    ITask<List<String>> getRegionList();

    RegionInfo getCurrentRegion();

    @Aops({@Aop(extra = "distribute", useString = "com.dc.angry.inner.aop.handler.LogAsyncHandler"),
            @Aop(extra = "distribute", useString = "com.dc.angry.log.view.aop.DebugNetController")})
    ITask<GatewayRespondInfo> distributePushRequest(GatewayRequestInfo request);

    @Aops({@Aop(extra = "distribute", useString = "com.dc.angry.inner.aop.handler.LogAsyncHandler"),
            @Aop(extra = "distribute", useString = "com.dc.angry.log.view.aop.DebugNetController")})
    ITask<GatewayRespondInfo> distributeKeepAlive(GatewayRequestInfo request, String requesterType);

    @Aops({@Aop(extra = "distribute", useString = "com.dc.angry.inner.aop.handler.LogAsyncHandler"),
            @Aop(extra = "distribute", useString = "com.dc.angry.log.view.aop.DebugNetController")})
    ITask<GatewayRespondInfo> distributePushConnection(GatewayRequestInfo request);

    ITask<GatewayRespondInfo> distributeAppointRequesterType(GatewayRequestInfo request, String requesterType);

    RequesterInfo getPushRequestInfo();

    void pushDisconnected();

    void cleanRegionCache();
}
