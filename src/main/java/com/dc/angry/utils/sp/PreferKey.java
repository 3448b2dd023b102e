/*
 * Defines the string keys, grouped by area into nested interfaces, that the rest of the program
 * can reference as constants such as PreferKey.People.TOKEN; no logic runs here. Interface fields
 * are implicitly public static final, so each is a compile-time constant. Renaming a constant
 * leaves its string unchanged, while editing the string changes the key itself.
 */
package com.dc.angry.utils.sp;

public class PreferKey {

    public interface People {
        String MIGRATE_USER_FROM_V3 = "migrate_user_from_v3_flag";
        /**
         * Distinct from Network.GAME_REGION_ID: the two constants share a name but hold different
         * strings, so they are separate keys.
         */
        String GAME_REGION_ID = "game_region_id";
        String TOKEN = "local_token";
        String LASTED_LOGIN_USER_INFO = "login_user_info";
        String LASTED_LONGE_LOGIN_USER_INFO = "longe_login_user_info";
        String USER_FAQ_INFO = "user_faq_info";
        String USER_ROLE_INFO = "user_role_info";
        // 登陆方式保存
        String LOGIN_TYPE = "login_type";
    }

    public interface Network {
        String CACHE_GATEWAY_INFO = "cacheGatewayInfo";

        String GETWAY_UUID = "getWayUUID";

        String GAME_REGION_ID = "dcGameRegionId";

        String GAME_REGION_NAME = "dcGameRegionName";

        String REGION_NAME = "dcRegionName";
    }

    public interface Device {

        String DEVICE_ID = "DCDeviceId";

        String DEVICE_ENGINE_LANG = "engineLanguage";
        String DEVICE_MAC_ADDRESS = "DCMacAddress";
        String DEVICE_IMEI = "DCIMEI";
        String DEVICE_ANDROID_ID = "DCAndroidId";
        String DEVICE_ID_FROM_CACHE = "DCDeviceIdFromCache";
        String DEVICE_ID_TYPE = "DCDeviceIdType";
        String DEVICE_IS_EMULATOR = "DCIsEmulator";
    }


    public interface Log {

        String NETWORK_CONTEXT_DATA = "network_context_data";

        String LOG_ENV = "log_env";

    }

    public interface Monitor {
        String IS_ACTIVITY = "isactivity";
        String IS_ACTIVITY_TIMESTAMP = "timeStamp";

        String DEVICE_PUSH_TOKEN = "devicePushToken";

        /**
         * UNSEND_EVENTS and UNSENT_EVENTS_FLAG hold different strings and are two separate keys.
         */
        String UNSEND_EVENTS = "unsend_events";
        String UNSENT_EVENTS_FLAG = "unsent_events_flag";
    }

    public interface Pay {
        String PRICE_DIRTY_DATUM = "price_dirty_datum";
    }
}
