/*
 * Resolves a tag to a service interface by joining a fixed package prefix to the class name found
 * in a static table, then loading that class by reflection. The table is filled once in the static
 * initializer and is private, so after class initialization it is only read.
 */
package com.dc.angry.base.global;

import java.util.HashMap;
import java.util.Map;

/**
 * The game names a service by a tag; this maps the tag to the service's interface.
 */
public class ExternalApiMapper {
    private static final String EXTERNAL = "com.dc.angry.api.service.external.";
    private static final Map<String, String> TAGS = new HashMap<>();

    static {
        TAGS.put("account", "IAccountService");
        TAGS.put("ad", "IAdService");
        TAGS.put("ad_manager", "IAdManagerService");
        TAGS.put("channel", "IChannelService");
        TAGS.put("customer", "ICustomerService");
        TAGS.put("device", "IDeviceService");
        TAGS.put("device_push", "IDevicePushService");
        TAGS.put("game_gateway", "IGameGatewayService");
        TAGS.put("gateway", "IGatewayService");
        TAGS.put("login", "ILoginService");
        TAGS.put("msa_mdid", "IMsaMdidService");
        TAGS.put("net", "INetService");
        TAGS.put("notify", "INotifyService");
        TAGS.put("package", "IPackageService");
        TAGS.put("pay", "IPayService");
        TAGS.put("protocol", "IProtocolService");
        TAGS.put("push", "IPushService");
        TAGS.put("share", "IShareService");
        TAGS.put("social_login", "ISocialLoginService");
        TAGS.put("splash", "ISplashService");
        // The value for tracking does not follow the I…Service pattern of the others. It is used
        // exactly as written.
        TAGS.put("tracking", "ITrackingIO");
    }

    /**
     * The interface of the tag, or null for an unknown tag.
     */
    public static Class<?> get(String tag) {
        // A null or unlisted tag returns null before any class loading is attempted.
        String name = tag == null ? null : TAGS.get(tag);
        if (name == null) {
            return null;
        }
        try {
            // Example: "pay" loads com.dc.angry.api.service.external.IPayService. Class.forName
            // also initializes the class it loads.
            return Class.forName(EXTERNAL + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
