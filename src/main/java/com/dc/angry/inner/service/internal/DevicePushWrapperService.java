/*
 * Registers the device's push token with the backend each time a role event fires. For each event
 * it fetches the token asynchronously. It skips the request when the token or role id is empty, or
 * when the token-plus-role-id pair matches the one stored under devicePushToken in the events
 * preferences. Otherwise it posts a JSON body to the devicepush gateway service. Only a reply that
 * parses as a successful StatLikeDataBody stores the new pair, so failed registrations are tried
 * again on the next role event. The injected fields are package-private so the provider in this
 * package can assign them.
 */
package com.dc.angry.inner.service.internal;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.bean.service.StatLikeDataBody;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IDevicePushWrapperService;
import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.MapUtils;
import com.dc.angry.utils.sp.PreferManager;

/**
 * Wraper设备推送服务
 */
@ServiceProvider(IDevicePushWrapperService.class)
public class DevicePushWrapperService implements IServiceLifecycle<Object>, IDevicePushWrapperService {

    /**
     * May be null; the role listener checks it and does nothing in that case.
     */
    IDevicePushService mDevicePushService;

    IGatewayService mGatewayService;

    IPackageService mPackagerService;

    IUserService mUserService;

    IDeviceService mDeviceService;

    IGatewayInnerService mGatewayInnerService;

    IPackageInnerService mPackageInnerService;

    IEventInnerService mEventInnerService;

    @Override
    public void onServiceLoad(Object config) { }

    @Override
    public void onServiceStart() {

        // The event type is not checked, so every role event can trigger a registration attempt.
        mEventInnerService.addRoleEventListener((eventType, role) -> {

            if (mDevicePushService == null) return;

            Tasker.from(mDevicePushService.getDeviceToken())
                    .await(token -> {
                        AKLogger.info("device push get token success, token: " + token,
                                "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                                "DevicePushWrapperService.java", 70);
                        // For token abc and role id 42 this is abc42, the value compared against
                        // and later stored in preferences.
                        String deviceToken = makeDeviceTokenWithRoleId(token, role.roleId);
                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(role.roleId)) return;

                        // Only one pair is stored, so switching from role 42 to role 7 and back to
                        // 42 sends three registrations.
                        String lastDeviceToken = PreferManager.useEvents().get("devicePushToken", "");
                        if(deviceToken.equals(lastDeviceToken)) {
                            AKLogger.warn("device push failed!, token already send!",
                                    "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                                    "DevicePushWrapperService.java", 76);
                            return;
                        }

                        final JSONObject params = new JSONObject();
                        params.put("act_id", 1435);
                        params.put("role_id", role.roleId);
                        params.put("server_id", role.serverId);
                        params.put("cert_key", mPackageInnerService.getPackageName());
                        params.put("retail_id", mPackagerService.getRetailId());
                        params.put("app_id", mGatewayInnerService.getGameRegionId());
                        params.put("lang", mPackageInnerService.getEngineLanguage());
                        params.put("u_id", mUserService.getUserId());
                        params.put("extra", "");
                        params.put("token", token);
                        params.put("device_id", mDeviceService.getDcDeviceId());

                        // The double-brace block is an anonymous subclass of GatewayRequestInfo
                        // whose initializer sets the route and the body.
                        Tasker.from(
                                mGatewayService.distribute(new IBaseGatewayService.GatewayRequestInfo() {{
                                    servicePath = "devicepush";
                                    httpPath = "/device_push";
                                    setBody(params.toJSONString());
                                }})
                        ).await(info -> {
                            AKLogger.info("device push register success!",
                                    "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                                    "DevicePushWrapperService.java", 104);
                            // A null result takes the failure branch, the same as an unsuccessful
                            // one.
                            StatLikeDataBody statBody = MapUtils.INSTANCE.convertJsonToObject(info.body, StatLikeDataBody.class);

                            if (statBody != null && statBody.isSuccess()) {
                                // The pair is rebuilt from the same token and role id, so it
                                // equals the deviceToken computed above.
                                PreferManager.useEvents().set("devicePushToken", makeDeviceTokenWithRoleId(token, role.roleId));
                            } else {
                                AKLogger.info("device push register failed, info: " + JSON.toJSONString(info),
                                        "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                                        "DevicePushWrapperService.java", 109);
                            }

                        }, e -> {
                            // A request error is only logged; nothing is stored, so the next role
                            // event tries again.
                            AKLogger.info("device push register failed, message: " + e.getMessage(),
                                    "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                                    "DevicePushWrapperService.java", 113);
                        });
                    }, e -> AKLogger.warn("device push get token failed, message: " + Log.getStackTraceString(e),
                            "com.dc.angry.inner.service.internal.DevicePushWrapperService",
                            "DevicePushWrapperService.java", 117));
        });
    }

    /**
     * Builds the key that records which token was last registered for which role.
     */
    private String makeDeviceTokenWithRoleId(String token, String roleId) {
        return token + roleId;
    }

    @Override
    public void onServiceUnload() {

    }
}
