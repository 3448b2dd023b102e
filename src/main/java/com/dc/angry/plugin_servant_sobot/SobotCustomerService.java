/*
 * Implements the customer-service interface on top of the Sobot chat SDK. Dependencies arrive
 * through fields set by the generated provider, and the config through onServiceLoad.
 * onServiceStart subscribes to two app lifecycle events: protocol agreement initialises the SDK
 * with the first app key, and creation optionally switches the API host and parses the
 * sobot_config.json asset into a language-to-locale table. showCustomerService turns a customer
 * info into an SDK Information object, picking app key and locale by language, and opens the chat.
 * onServiceLoad must therefore run before start, and the creation event must have fired before a
 * chat is shown.
 */
package com.dc.angry.plugin_servant_sobot;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGameInfoCacheService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.log.Agl;
import com.sobot.chat.ZCSobotApi;
import com.sobot.chat.api.apiUtils.SobotBaseUrl;
import com.sobot.chat.api.enumtype.SobotChatTitleDisplayMode;
import com.sobot.chat.api.model.Information;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServiceProvider(ICustomerService.class)
public class SobotCustomerService implements IServiceLifecycle<SobotCustomerService.Config>, ICustomerService {

    IAndroidService androidService;
    IDeviceService  deviceService;

    /**
     * Set in onServiceLoad and read by start and every show path; it stays null until load has
     * run.
     */
    private Config config;

    IPackageInnerService innerService;
    IPackageInnerService mPackageInnerService;

    IGameInfoCacheService mGameInfoCacheService;

    /**
     * Maps a language code to the SDK locale string; null until the creation event handler has
     * parsed the asset.
     */
    JSONObject config_sobot;

    @Override
    public void onServiceLoad(Config c) {
        config = c;
    }

    @Override
    public void onServiceStart() {
        // This only subscribes; SDK initialisation happens later, when the protocol-agreement
        // event emits.
        androidService.getLifeCycle()
                .getOnAgreeProtocol()
                .subscribe(v -> {
                    Agl.d("ZCSabotApi getOnAgreeProtocol " + v);
                    // Initialisation always uses the first app_keys entry, so an empty app_keys
                    // list throws IndexOutOfBoundsException here.
                    ZCSobotApi.initSobotSDK(androidService.getApplication(), config.appKeys.get(0).get("app_key"), "");
                });
        androidService.getLifeCycle().getOnCreate().subscribe( v -> {
            // Only domainType 1 changes the host; any other value keeps the SDK's own default.
            if (config.domainType == 1 ) {
                SobotBaseUrl.setApi_Host("https://www.soboten.com");
            }

            String configStr = DeviceUtil.readAssets(androidService.getApplication(), "sobot_config.json");
            config_sobot = JSONObject.parseObject(configStr);
        });
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public void showFAQs(ICustomerService.CustomerInfo info, Map<String, Object> params) {

    }

    @Override
    public void showFAQ(CustomerInfo info, Map<String, Object> params) {
        // showFAQ passes type 1 (service mode 3) and showStaffWindow passes type 2 (service mode
        // 4).
        showCustomerService(1,info, params);
    }

    @Override
    public void showStaffWindow(CustomerInfo info, Map<String, Object> params) {
        showCustomerService(2,info, params);
    }

    @Override
    public void showCustomerService(int type, CustomerInfo info, Map<String, Object> params) {
        // A null info falls back to the cached one, and any non-null info, including one taken
        // from the cache, is cached again for later calls.
        if (info == null) {
            info = mGameInfoCacheService.getCachedCustomerInfo();
        }

        if (info == null) {
            // A newly created empty info is not cached.
            info = new CustomerInfo();
        } else {
            mGameInfoCacheService.cacheCustomerInfo(info);
        }

        Information sobotInfo = new Information();

        // Type 1 gives mode 3, type 2 gives mode 4, and anything else, e.g. 0, gives -1.
        if (type == 1) {
            sobotInfo.setService_mode(3);
        } else if(type == 2) {
            sobotInfo.setService_mode(4);
        } else {
            sobotInfo.setService_mode(-1);
        }

        if(!TextUtils.isEmpty(info.uid)) {
            sobotInfo.setPartnerid(info.uid);
        }

        if(!TextUtils.isEmpty(info.roleName)) {
            sobotInfo.setUser_nick(info.roleName);
        }

        if (TextUtils.isEmpty(info.language)) {
            // This writes into the caller's (or the cached) info object, so the filled language
            // stays on it.
            info.language = mPackageInnerService.getEngineLanguage();
        }

        // Starts from the first entry's key; the loop swaps in the first entry whose "language"
        // matches. With [{en,A},{ja,B}], language "ja" gives B and "fr" falls back to A.
        String app_key = config.appKeys.get(0).get("app_key");
        for (Map<String, String> item: config.appKeys) {
            if (info.language.equals(item.get("language"))) {
                app_key = item.get("app_key");
                break;
            }
        }

        sobotInfo.setApp_key(app_key);
        sobotInfo.setUser_label(info.language);
        sobotInfo.setRobot_alias(info.language);

        // fastjson's getString returns null for a language missing from the table, so the locale
        // is then null.
        String locale = config_sobot.getString(info.language);
        sobotInfo.setLocale(locale);
        ZCSobotApi.setInternationalLanguage(androidService.getApplication(), locale, true,false);

        // Empty or "0" means no VIP; e.g. vip "3" sets isVip "1" and level "3".
        if(!TextUtils.isEmpty(info.vip) && !info.vip.equals("0")) {
            sobotInfo.setIsVip("1");
            sobotInfo.setVip_level(info.vip);
        } else {
            sobotInfo.setIsVip("0");
        }

        // Only non-empty fields are added, each under a fixed label key.
        Map<String,String> customerInfos = new HashMap<>();

        if(!TextUtils.isEmpty(info.uid)){
            customerInfos.put("UID",info.uid);
        }
        if(!TextUtils.isEmpty(info.roleName)){
            customerInfos.put("角色名称",info.roleName);
        }
        if(!TextUtils.isEmpty(info.roleId)){
            customerInfos.put("角色id",info.roleId);
        }
        if(!TextUtils.isEmpty(info.serverId)){
            customerInfos.put("区服id",info.serverId);
        }
        if(!TextUtils.isEmpty(info.serverName)){
            customerInfos.put("区服名称",info.serverName);
        }
        if(!TextUtils.isEmpty(info.recharge)){
            customerInfos.put("充值总额",info.recharge);
        }
        if(!TextUtils.isEmpty(info.showId)){
            customerInfos.put("显示id",info.showId);
        }
        sobotInfo.setParams(customerInfos);
        //隐藏左上角返回按钮点击后弹出的对话框 true 表示隐藏，默认显示
        sobotInfo.setShowLeftBackPop(true);
        //隐藏人工客服满意度评价  true表示隐藏，默认显示
        sobotInfo.setShowSatisfaction(true);

        ZCSobotApi.setSwitchMarkStatus(2, false);
        ZCSobotApi.setSwitchMarkStatus(8, true);
        // Flag 16 is only switched on here; when the option is false this method leaves it as it
        // was.
        if (config.isShowPermissionTips ) {
            ZCSobotApi.setSwitchMarkStatus(16, true);
        }

        //默认设置标题显示模式
        ZCSobotApi.setChatTitleDisplayMode(androidService.getApplication(), SobotChatTitleDisplayMode.Default,"",true);

        ZCSobotApi.openZCChat(androidService.getApplication(), sobotInfo);
    }

    @Override
    public boolean isWindowShowing(){
        return false;
    }

    @Override
    public ITask<Integer> getUnreadMsgCount(ICustomerService.CustomerInfo info) {
        // Reads the count synchronously and wraps it in an already-completed task; info must not
        // be null.
        return Tasker.success(ZCSobotApi.getUnReadMessage(androidService.getContext(), info.uid));
    }

    @Override
    public ITask<Integer> getReplyMessageCount(String uid) {
        // Starts from an empty task and completes it from the SDK callback; a null or empty reply
        // list yields 0, otherwise its size.
        return Tasker.empty().<Integer>hookMap((v, downstream) -> {
            ZCSobotApi.getLastLeaveReplyMessage(androidService.getActivity(), uid, list -> {
                int size = 0;
                if (list != null && list.size() > 0) {
                    size = list.size();
                }
                downstream.onSuccess(size);
            });
        }).toTask();
    }

    static class Config {
        @JSONCreator
        Config(@JSONField(name = "app_keys") List<Map<String,String>> appKeys,
               @JSONField(name = "domainType") int domainType,
               @JSONField(name = "isShowPermissionTips") boolean isShowPermissionTips) {
            this.appKeys = appKeys;
            this.domainType = domainType;
            this.isShowPermissionTips = isShowPermissionTips;
        }

        private final List<Map<String,String>> appKeys;
        private final int domainType;
        private final boolean isShowPermissionTips;
    }
}
