/*
 * Declares a simpler gateway: distribute with the same two string-named @Aops handlers as the game
 * gateway, a setter for the game region id, region listing, the current region and region cache
 * clearing.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.api.aop.ano.Aops;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IGatewayService extends IBaseGatewayService {

    @Aops({@Aop(extra = "distribute", useString = "com.dc.angry.inner.aop.handler.LogAsyncHandler"),
            @Aop(extra = "distribute", useString = "com.dc.angry.log.view.aop.DebugNetController")})
    ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request);

    void setGameRegionId(String regionId);

    ITask<List<String>> getRegionList();

    RegionInfo getCurrentRegion();

    void cleanRegionCache();
}
