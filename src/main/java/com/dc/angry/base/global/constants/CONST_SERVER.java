/*
 * Holds gateway constants: service names and request paths, header names, two gateway result
 * codes, and string id tables for distribution channels and social platforms. Every value is a
 * constant field of an interface, so it is public static final and inlined into callers at compile
 * time; changing one requires recompiling the code that uses it.
 */
package com.dc.angry.base.global.constants;

public interface CONST_SERVER {
    /**
     * S_ entries are single-segment service names. H_ entries are paths, mostly relative with no
     * leading slash, such as "usercenter/client/FastLogin".
     */
    interface gwPath {
        String S_PATH_UCENTER = "usercenter";
        String S_PATH_UCENTER_V4 = "usercenter-v4";
        String S_PATH_OLD_PCENTER = "transcenter";
        String S_PATH_APP_ROUTE = "approute";
        String S_PATH_DEVICE_PUSH = "devicepush";
        String S_PATH_ERR_AGENT = "sdkerr";
        String S_PATH_HEALTH_CHECK = "healthcheck";
        String S_PATH_ADTRACE = "adtrace.v2";
        String S_PATH_TRANSLATION = "translation";
        String S_PATH_3PART_CENTER = "thirdpartcenter";

        /**
         * This is the only S_ value in camelCase; string comparisons on it are case-sensitive.
         */
        String S_PATH_THIRD_PART_TOKEN = "thirdpartcenterToken";

        String H_PATH_LOGINV4_QUICK_LOGIN = "usercenter/client/FastLogin";
        String H_PATH_LOGINV4_CHANNEL = "usercenter/client/ThirdLogin";
        String H_PATH_LOGINV4_DEVICE = "usercenter/client/LoginDevice";
        String H_PATH_LOGINV4_BIND = "usercenter/client/SocialBind";
        String H_PATH_LOGINV4_SOCIAL = "usercenter/client/SocialLogin";
        String H_PATH_LOGINV4_GET_BIND_LIST = "usercenter/client/SocialListThirdAccount";
        String H_PATH_PROXYTRANS = "translation/ProxyTrans";

        String H_PATH_SEND_DETAIL_AUTH = "usercenter/client/SendRetailAuth";

        String H_PATH_OLD_PCENTER_ORDER = "sync";

        String H_PATH_GET_ROUTE_BOTH = "GetRegionRouteWithProtocol2";
        String H_PATH_GET_ROUTE_TCP_ONLY = "GetRegionRoute";

        String H_PATH_SYNC_MYCARD = "sync/MyCard";
        String H_PATH_SYNC_GOOGLE = "sync/SyncGoogle";
        /**
         * Each _PAYLOAD sync path sits under sync/ordersys/, while its plain variant sits directly
         * under sync/; for example, sync/SyncGoogle versus sync/ordersys/Google.
         * H_PATH_CREATE_ORDER_PAYLOAD likewise differs from H_PATH_CREATE_ORDER.
         */
        String H_PATH_SYNC_GOOGLE_PAYLOAD = "sync/ordersys/Google";
        String H_PATH_SYNC_HUAWEI = "sync/HuaWei";
        String H_PATH_SYNC_HUAWEI_PAYLOAD = "sync/ordersys/HuaWei";
        String H_PATH_SYNC_TEST = "sync/SyncTest";
        String H_PATH_SYNC_NOWGG = "sync/nowgg";

        String H_PATH_SYNC_BAZAAR = "sync/Bazaar";
        String H_PATH_SYNC_SAMSUNG_ORIN = "sync/SamsungOrin";
        String H_PATH_SYNC_FLEXION = "sync/Flexion";
        String H_PATH_SYNC_TENCENT = "sync/Tencent";

        String H_PATH_CREATE_ORDER = "order/CreateOrder";
        String H_PATH_CREATE_ORDER_PAYLOAD = "order/Create";
        String H_PATH_UPDATE_ORDER = "sync/UpdateSp";

        String H_PATH_QUERY_ORDER = "order/QueryOrder";


        /**
         * Unlike the other H_ paths, this one and H_PATH_DEVICE_PUSH begin with "/".
         */
        String H_PATH_SYNC_HONOR_PAYLOAD = "/sync/Honor";

        String H_PATH_DEVICE_PUSH = "/device_push";
    }

    /**
     * Header names. HTTP treats header names case-insensitively, but a Java map keyed by these
     * strings does not.
     */
    interface gwHeader {
        String GW_APP_KEY = "App-Key";
        String GW_KEY = "Gw-Key";
        String GW_SIGN = "Gw-Sign";

        String GW_SDK_REGION_ID = "Gw-SDK-Logical-Region-Id";

        String GW_REQUEST_TS = "X-Request-Ts";

        String GW_REGION_ID = "Logical-Region-Id";

        String GW_S_PUB = "Gw-Spub";
        String GW_C_PUB = "Gw-Cpub";

        String GW_PLUGIN = "Gw-Plugin";
        String GW_HEARTBEAT = "Gw-Heartbeat";

        String GW_INFO = "Gw-Info";
        String GW_CODE = "Gw-Code";
        String GW_TOKEN = "Gw-Token";
        String GW_NONCE = "Gw-Nonce";

        String GW_RETAIL_ID = "Retail-Id";
        String GW_TRACE_ID = "Trace-Id";
        String GW_CLIENT_IP = "Client-Ip";
        String GW_HTTP_PATH = "Http-Path";

        String GW_COMPRESS_TYPE = "Gw-Compress-Type";
        String GW_DATA_HANDLE_TYPE = "Gw-Datahandle-Type";

        String GW_ONE_WAY = "Gw-Oneway";


        String GW_STORAGE = "Gw-Storage";

        String SDK_BZS_VERSION = "SDK-Version";

        String SDK_OS_TYPE = "SDK-OS-TYPE";

        String EVENT_PAYLOAD = "Event-Payload";



    }

    /**
     * Four-digit gateway codes in a separate range from the six-digit CONST_ERROR codes: 2015 is
     * not 906015.
     */
    interface code {
        int PAY_ORDER_PENDING = 2025;
        int PAY_ITEM_ABNORMAL = 2015;
    }

    /**
     * Channel ids are strings in 100 and the 5xx range, compared with equals. They are declared
     * out of numeric order, with gaps such as 521, 522 and 524.
     */
    interface channeTypeId {
        String dianchu = "100";

        String xiaomi = "502";

        String soha = "503";

        String cmge = "504";

        String bytedance = "505";

        String lenovo = "506";

        String vivo = "507";

        String huawei = "508";

        String xiaomi_oversea = "509";

        String oppo = "510";

        String meizu = "511";

        String meitu = "512";

        String _360 = "513";

        String vkontakte = "514";

        String kuaikan = "515";

        String google = "516";

        String uc = "517";

        String huawei_oversea = "518";

        String tencent = "519";

        String twitter = "520";

        /**
         * Facebook's 501 is the lowest 5xx id, though it is listed after 520.
         */
        String facebook = "501";

        String samsung = "525";

        String baidu = "523";

        String xinrong = "530";

        String tanwan = "529";

        String migu = "531";

        String cmge_union = "532";

        String qq = "534";

        String wechat = "535";

        String nowgg = "537";

        String honor = "538";

        String bilibili = "539";

        String taptap = "540";
    }

    /**
     * Social-platform ids in the 1xx range. The same platform name maps to different values here
     * and in channeTypeId; for example, google is "105" here and "516" there, so the two tables
     * are not interchangeable.
     */
    interface socialTypeId {
        String google = "105";

        String meizu = "115";

        String facebook = "101";

        String huawei = "106";

        String gamecenter = "104";

        String xiaomi = "110";

        String twitter = "102";

        String samsung = "111";

        String meitu = "114";

        String migu = "145";

        String xinrong = "144";

        String tanwan = "143";

        String huawei_oversea = "136";

        String soha = "135";

        String vkontakte = "103";

        String ap = "121";

        String tencent = "116";

        String wechat = "132";

        String naver = "131";

        String razer = "133";

        String bytedance = "130";

        String aliyun = "128";

        String _360 = "119";

        String lenovo = "107";

        String baidu = "112";

        String uc = "120";

        String cmge = "134";

        String cmge_union = "147";

        String qq = "152";

        /**
         * google_pgs is a second Google entry with its own id, 149.
         */
        String google_pgs = "149";

        String honor = "155";

        String bilibili = "157";

        String xiaomi_oversea = "118";

        String downjoy = "108";

        String oppo = "109";

        String kuaikan = "117";

        String taptap = "159";
    }
}
