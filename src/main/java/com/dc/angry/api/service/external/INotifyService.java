/*
 * Declares a keyed event channel. notify publishes an event key, a sender name and a JSONObject
 * payload. observe registers an Action3 callback over those same three types and returns a String
 * id, and remove takes a String id. The constants give the event keys and, in Sender, the sender
 * names that callers pass as the first two arguments.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.action.Action3;

public interface INotifyService {
    /**
     * These two values carry a KEY_ prefix and sit apart from the event keys listed under the
     * notify comment below.
     */
    String KEY_ONLINETIME = "online_time";
    String KEY_LEFTTIME = "left_time";

    //notify: key
    String APP_KEY_EVENT = "app_key_event";

    /**
     * Each event key's value is its constant name in lower case. For example, DEVICE_LOGIN_START
     * is "device_login_start", so listeners compare incoming keys against these values.
     */
    String DEVICE_LOGIN_START = "device_login_start";
    String DEVICE_LOGIN_END = "device_login_end";
    String SOCIAL_LOGIN_START = "social_login_start";
    String SOCIAL_LOGIN_END = "social_login_end";

    /**
     * Payment events share the pay_ prefix. Purchase outcomes are split into start, success,
     * failed and cancel, with separate keys for order creation and order checking.
     */
    String PAY_PURCHASE_START = "pay_purchase_start";
    String PAY_PURCHASE_SUCCESS = "pay_purchase_success";
    String PAY_PURCHASE_FAILED = "pay_purchase_failed";
    String PAY_PURCHASE_CANCEL = "pay_purchase_cancel";
    String PAY_CREATEORDER_FAILED = "pay_createorder_failed";
    String PAY_CHECKORDER_SUCCESS = "pay_checkorder_success";
    String PAY_CHECKORDER_FAILED = "pay_checkorder_failed";
    String PAY_ORDER_UNCONSUMEORDER = "pay_order_unconsumeorder";

    String REGION_GET_START = "region_get_start";
    String REGION_GET_END = "region_get_end";

    String ANTI_ADDICTION_TIME = "anti_addiction_time";
    String ANTI_ADDICTION_CONFIRM = "anti_addiction_confirm";

    /**
     * Most values equal the constant name, but GOOGLE_PGS is "PGS" and WECHAT is "WEIXIN".
     * Comparisons must use these constants' values, not the field names.
     */
    interface Sender {
        String BAZAAR = "BAZAAR";
        String BILIBILI = "BILIBILI";
        String CMGE = "CMGE";
        String CMGE_UNION = "CMGE_UNION";
        String DC = "DC";
        String DEVICE = "DEVICE";
        String FACEBOOK = "FACEBOOK";
        String FLEXION = "FLEXION";
        String GOOGLE = "GOOGLE";
        String GOOGLE_PGS = "PGS";
        String HONOR = "HONOR";
        String HUAWEI = "HUAWEI";
        String HUAWEI_HOME = "HUAWEI_HOME";
        String KUAIKAN = "KUAIKAN";
        String LENOVO = "LENOVO";
        String MEITU = "MEITU";
        String MEIZU = "MEIZU";
        String MI = "MI";
        String MIGU = "MIGU";
        String MI_OVERSEA = "MI_OVERSEA";
        String NOWGG = "NOWGG";
        String ONESTORE = "ONESTORE";
        String OPPO = "OPPO";
        String QH360 = "QH360";
        String QQ = "QQ";
        String SAMSUNG = "SAMSUNG";
        String TANWAN = "TANWAN";
        String TAPTAP = "TAPTAP";
        String TENCENT = "TENCENT";
        String TOUTIAO = "TOUTIAO";
        String TWITTER = "TWITTER";
        String UC = "UC";
        String VIVO = "VIVO";
        String VKONTAKTE = "VKONTAKTE";
        String WECHAT = "WEIXIN";
        String XINRONG = "XINRONG";
    }

    /**
     * The argument order key, sender, data is the same as the type parameters of observe's Action3
     * callback.
     */
    void notify(String key, String sender, JSONObject data);

    /**
     * The returned String has the same type as remove's parameter.
     */
    String observe(Action3<String, String, JSONObject> callback);

    void remove(String aopId);
}
