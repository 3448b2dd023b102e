package com.dc.angry.inner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.app.SdkTestBase;

import org.junit.Test;

/** J4 and J6 end to end: the SDK initialises over the gateway; the account API reaches the user center behind it. */
public class AccountThroughGatewayTest extends SdkTestBase {

    @Test
    public void initialisesThenTokenLoginTakesOnlyTheRefreshTokenTheUserCenterGave() throws Exception {
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        assertTrue(ServiceFinderProxy.findService(IPackageInnerService.class).isInitialized());

        // a device login, as the account UI sends it
        IBaseGatewayService.GatewayRequestInfo login = new IBaseGatewayService.GatewayRequestInfo();
        login.servicePath = "usercenter-v4";
        login.httpPath = "usercenter/client/LoginDevice";
        login.setBody("{\"device_id\":\"device-1\",\"device_os\":\"android\"}");
        JSONObject user = JSON.parseObject(result(ServiceFinderProxy.findService(IGatewayService.class).distribute(login)).body).getJSONObject("data");
        IUserService users = ServiceFinderProxy.findService(IUserService.class);
        users.updateGameUserInfo(new ILoginService.UserInfo(user.getString("uid"), user.getString("token"), true, "usercenter-v4", user.getString("refresh_token")));

        IAccountService accounts = ServiceFinderProxy.findService(IAccountService.class);
        ILoginService.UserInfo renewed = result(accounts.tokenLogin());
        assertEquals(user.getString("uid"), renewed.getUid());
        assertNotEquals(user.getString("token"), renewed.getToken());

        // the refresh token it replaced no longer counts
        users.updateGameUserInfo(new ILoginService.UserInfo(user.getString("uid"), user.getString("token"), true, "usercenter-v4", user.getString("refresh_token")));
        IAccountService.AccountEx refused = (IAccountService.AccountEx) error(accounts.tokenLogin());
        assertEquals(Integer.valueOf(902003), refused.getCode());
        assertEquals(Integer.valueOf(341), refused.getPluginCode());
    }
}
