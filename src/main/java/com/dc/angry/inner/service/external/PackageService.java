/*
 * Implements both the public and inner package services: it loads package and environment
 * settings, keeps the retail id, app key, payload, language and log environment, and builds the
 * initialization task chain. onServiceLoad must run before the getters that read config, and
 * onServiceStart lists bundled language folders on a sub-thread for language suggestion.
 * Initialization starts with a gateway connection check, then an optional game gateway check, then
 * each registered external task, and, for the migrate variants, a cache migration step. Success
 * sets the initialized flag, and any failure is logged and turned into a package init error. Event
 * payloads are filled from the device, user and package services only when the environment flag
 * allows it.
 */
package com.dc.angry.inner.service.external;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;
import com.blankj.utilcode.util.DeviceUtils;
import com.dc.angry.abstraction.FieldBridge;
import com.dc.angry.abstraction.abs.exception.IGatewayConnectException;
import com.dc.angry.abstraction.compat.OldSDKCompatUtil;
import com.dc.angry.abstraction.impl.log.operator.InitEventDelegate;
import com.dc.angry.api.ano.Hide;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICustomerInnerService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.api.service.internal.IGameGatewayInnerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

@ServiceProviders({@ServiceProvider(IPackageService.class), @ServiceProvider(IPackageInnerService.class)})
public class PackageService implements IServiceLifecycle<PackageService.Config>, IPackageService,
        IPackageInnerService {

    // Set only through setGDPRPermission, where a null permission counts as not permitted.
    private boolean isGDPREnable = false;


    // Becomes true only when an init chain reaches its success step; it is never reset here.
    private boolean isInitialized = false;

    // Volatile because a language set on one thread must be seen by getEngineLanguage on another;
    // it holds either the set value or the value last read from device preferences.
    private volatile String mEngineLanguage;


    // Filled on a sub-thread in onServiceStart and read by getSuggestLanguage on any thread; the
    // copy-on-write list lets those reads run without locking.
    private final List<String> mPackageLangList = new CopyOnWriteArrayList<>();

    private String mRetailId;

    private String mAppKey;


    private Config config;





    private String mLogEnv;


    // Until onServiceLoad replaces it, the payload getter yields null; after that it reads the
    // configured payload lazily, until setPayload fixes a specific value.
    private Func0<String> getPayloadFunc = () -> null;
    // Starts at the failure sentinel, so the first getScreenOrientation call reads the config
    // asset, and a failed read leaves it there to be retried.
    private int screenOrientation = GET_SCREEN_ORIENTATION_FAILED;
    // Tasks registered with addInitializeChain; only chains built after a registration include
    // that task.
    private final List<ITask<Void>> externalInitChains = new ArrayList<>();

    //Start InnerService
    IDispatcherService dispatcherService;
    IMigrateDataHelper mCacheHelper;
    IDeviceService mDeviceService;
    IDeviceInnerService mDeviceInnerService;
    IPackageService mPackageService;
    IUserService mUserService;
    IGatewayInnerService mGateWayInnerService;
    IGameGatewayInnerService mGameGateWayInnerService;
    IAndroidService mAndroidService;

    @Override
    public void onServiceStart() {

        // Lists the folder names under the "lang" asset directory without blocking the caller;
        // until this finishes, getSuggestLanguage sees an empty list and answers "en".
        UIHandler.INSTANCE.runOnSubThread(() -> {
            try {
                String[] strings = Utils.getApp().getAssets().list("lang");
                mPackageLangList.addAll(Arrays.asList(strings));
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        // Defers the old-data compatibility step until the application-create event fires, since
        // it needs the Android context.
        mAndroidService
                .getLifeCycle()
                .getOnApplicationCreate()
                .subscribe(() -> OldSDKCompatUtil.compatWsyLonge9JSONData(this.mAndroidService.getContext()));


    }

    @Override
    public void onServiceLoad(Config config) {
        // Stored config is later read by isAddHeaderPayload, getLogEnv and the migration step, so
        // those calls need this method to have run.
        this.config = config;
        getPayloadFunc = () -> this.config.packageConfig.payload;

        PackageConfig packageConfig = config.packageConfig;
        //retailId
        if (!TextUtils.isEmpty(packageConfig.mUserDefinedRetailId)) {
            this.mRetailId = packageConfig.mUserDefinedRetailId;
        } else {
            this.mRetailId = packageConfig.mRetailId;
        }
        //appKey
        this.mAppKey = packageConfig.mAppKey;

        //兼容处理
        OldSDKCompatUtil.checkIfShouldCompatRetailId(this.config.packageConfig.mRetailId, this);

        // Called after mAppKey is set, because the key is passed on here.
        OldSDKCompatUtil.checkIfShouldCompatOldWayDeviceId(mAppKey);

    }


    @Override
    public void onServiceUnload() {

    }

    private List<String> getProviders(Class<?> clazz) {
        // With no dispatcher or no default container, an empty list is returned instead of
        // failing.
        if (dispatcherService == null || dispatcherService.getDefaultServiceContainer() == null) {
            return new ArrayList<>();
        }
        return dispatcherService.getDefaultServiceContainer().getExtras(clazz);

    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public List<String> getServiceProviders(String serviceName) {
        // The external service name is mapped to an interface class; unknown names give an empty
        // list.
        Class<?> aClass = ExternalApiMapper.get(serviceName);
        if (aClass == null) {
            return new ArrayList<>();
        }
        return getProviders(aClass);
    }

    @Override
    public Boolean isServiceExists(String tag, String serviceName) {
        // An empty tag or a null name answers false at once, without a lookup.
        if (TextUtils.isEmpty(tag) || serviceName == null) {
            return false;
        }

        Class<?> aClass = ExternalApiMapper.get(tag);
        if (aClass == null) {
            return false;
        }

        return ServiceFinderProxy.findService(aClass, serviceName) != null;

    }

    @Override
    public ITask<AngryVoid> initializeSDKWithMigrate2(String cacheKey, String deviceId) {
        // The engine device id is stored before the chain is built, so its steps can use it.
        mDeviceService.setEngineDeviceId(deviceId);
        return initializeSDKWithMigrate(cacheKey);
    }

    @Override
    public ITask<AngryVoid> initializeSDKWithMigrate(String cacheKey) {
        // The migrate flag picks the migrate set of event names, and the migrate step runs after
        // all external tasks.
        return new PackageService.InitChain(true)
                .appendExternalInitChains()
                .addMigrateStep(cacheKey)
                .build();
    }

    @Override
    public ITask<AngryVoid> initializeSDK() {
        return new PackageService.InitChain(false)
                .appendExternalInitChains()
                .build();

    }

    @Override
    public void addInitializeChain(ITask<Void> chain) {
        externalInitChains.add(chain);
    }

    @Override
    public String getPackageName() {
        return mAndroidService.getPackageName();
    }


    @Override
    public void setEngineLanguage(String language) {
        // Empty input is ignored, so an existing language stays in effect.
        if (TextUtils.isEmpty(language)) {
            return;
        }

        // Persisted in device preferences so later getEngineLanguage calls can recover it when the
        // field is empty.
        PreferManager.useDevice().set("engineLanguage", language);
        this.mEngineLanguage = language;

        // The customer service is optional; when it is present it is told about the new language.
        ICustomerInnerService service = ServiceFinderProxy.findService(ICustomerInnerService.class);
        if (service != null) {
            service.updateLanguage(language);
        }
    }

    @Override
    public void setGDPRPermission(Boolean permit) {
        isGDPREnable = Boolean.TRUE.equals(permit);
    }

    @Hide
    @Override
    public Boolean isGDPREnabled() {
        return isGDPREnable;
    }

    @Hide
    @Override
    public String getEngineLanguage() {
        // Falls back to device preferences when the field is empty; when the stored value is empty
        // too, the suggestion is returned but not cached, so the next call reads preferences
        // again.
        if (TextUtils.isEmpty(mEngineLanguage)) {
            mEngineLanguage = PreferManager
                    .useDevice()
                    .get("engineLanguage", "");
            //说明这个字段并不存在，直接返回推荐语言
            if (TextUtils.isEmpty(mEngineLanguage)) {
                return getSuggestLanguage();
            }
        }

        return mEngineLanguage;
    }

    @Override
    public int getScreenOrientation() {
        // Reads common_config.json once; "isLandscape" true gives 2, false gives 1. A missing
        // file, bad JSON or missing key (the Boolean unboxes to null) goes to the catch and keeps
        // the sentinel.
        if (screenOrientation == GET_SCREEN_ORIENTATION_FAILED) {
            try {
                String content = DeviceUtil.readAssets(mAndroidService.getApplication(), "common_config.json");
                JSONObject jsonObject = JSONObject.parseObject(content, Feature.OrderedField);
                screenOrientation = jsonObject.getBoolean("isLandscape") ? 2 : 1;
            } catch (Exception e) {
                screenOrientation = GET_SCREEN_ORIENTATION_FAILED;
                return screenOrientation;
            }
        }
        return screenOrientation;
    }

    @Override
    public void setPayload(String payload) {
        getPayloadFunc = () -> payload;
    }

    @Override
    public String getRetailId() {
        // An empty or missing retail id is reported as "-1".
        if (TextUtils.isEmpty(mRetailId))
            return "-1";
        return mRetailId;
    }

    @Override
    public String getAppKey() {
        // Appends the sub-channel id at most once: with key "abc" and sub-channel "7" the stored
        // key becomes "abc_7", and since it now contains "_" later calls leave it as it is; a key
        // that already contains "_" is never extended.
        if (!TextUtils.isEmpty(FieldBridge.mSubChannelId) && this.mAppKey != null && !(this.mAppKey.contains("_"))) {
            this.mAppKey = this.mAppKey + "_" + FieldBridge.mSubChannelId;
        }
        return mAppKey;
    }

    @Override
    public void updateAppKeyWithRetailId(String appKey,String retailId) {
        // Each value is replaced only when it is non-empty, so one can be updated without the
        // other.
        if(!TextUtils.isEmpty(appKey)){
            this.mAppKey = appKey;
        }
        if(!TextUtils.isEmpty(retailId)){
            this.mRetailId = retailId;
        }
        Agl.d("compat >> compat appkey : %s, retail id: %s", appKey,retailId);

    }


    @Override
    public boolean provideExitUI() {
        return mDeviceInnerService.provideExitUI();
    }

    private class InitChain {
        private final String successEventName;
        private final String errorEventName;
        private final long startTime;
        private Tasker<?> taskChain;

        /**
         * Records the start time for the duration logged on success or error, and logs the start
         * event tagged with this chain's hash code.
         */
        InitChain(boolean hasMigrate) {
            startTime = System.currentTimeMillis();
            String startEventName = hasMigrate ? "init_2008" : "init_2005";
            successEventName = hasMigrate ? "init_2009" : "init_2006";
            errorEventName = hasMigrate ? "init_2010" : "init_2007";
            InitEventDelegate.logClientInvokeEvent(startEventName, 0, "" + hashCode());
            // The chain always begins with the gateway connection check, and the game gateway
            // check follows only after that succeeds.
            taskChain = Tasker.from(mGateWayInnerService.checkGatewayConnection())
                    .taskMap(this::connectGameGateway);
        }

        //连接game gateway
        private ITask connectGameGateway(Unit unit) {
            // The game gateway service is optional; without it this step passes the previous
            // result through as a success.
            if(null != mGameGateWayInnerService){
                return mGameGateWayInnerService.checkGatewayConnection();
            } else {
                return Tasker.success(unit);
            }
        }



        InitChain appendExternalInitChains() {
            // Each registered task is chained in registration order and runs only after the
            // previous step succeeds.
            for (ITask<Void> chain : externalInitChains) {
                this.taskChain = this.taskChain.taskMap(unit -> passThrough(chain, unit));
            }
            return this;
        }

        /**
         * Ignores the previous step's result and hands back the registered task as the next step.
         */
        private ITask passThrough(ITask task, Object unit) {
            return task;
        }

        private ITask migrateCacheStep(String cacheKey, Object unit) {
            // Migrates cached data for the given key, passing the configured channel flag, so
            // config must already be loaded.
            return mCacheHelper.migrateCache(cacheKey, config.packageConfig.isChannel);
        }

        InitChain addMigrateStep(String cacheKey) {
            this.taskChain = this.taskChain.taskMap(unit -> migrateCacheStep(cacheKey, unit));
            return this;
        }

        ITask<AngryVoid> build() {
            // Success marks the service initialized; any error from any step goes to
            // handleInitError.
            return taskChain
                    .map(this::markInitialized)
                    .doOnError(this::handleInitError)
                    .toTask();
        }

        private AngryVoid markInitialized(Object unit) {
            isInitialized = true;
            InitEventDelegate.logClientInvokeEvent(successEventName, System.currentTimeMillis() - startTime, "" + hashCode());
            return AngryVoid.instance;
        }

        private ITask handleInitError(Throwable error) {
            // Every failure is logged with the elapsed time before it is classified.
            InitEventDelegate.logClientErrorEvent(error, errorEventName, System.currentTimeMillis() - startTime, "" + hashCode());

            // Errors that are already package exceptions pass through unchanged, so they are not
            // wrapped twice.
            if (error instanceof IPackageInnerService.PackageEx) {
                return Tasker.error(error);
            }

            // Migration failures keep their own code and user message inside the package init
            // error.
            if (error instanceof IMigrateDataHelper.MigrateDataException) {
                return Tasker.error(
                        IPackageInnerService.PackageExFactory.PACKAGE_INIT_FAILED.create(
                                error,
                                ((IMigrateDataHelper.MigrateDataException) error).getCode(),
                                ((IMigrateDataHelper.MigrateDataException) error).getUserMessage()
                        )
                );
            }

            // Gateway connection failures get the gateway sub-code and keep the original message.
            if (error instanceof IGatewayConnectException) {
                return Tasker.error(
                        IPackageInnerService.PackageExFactory.PACKAGE_INIT_FAILED
                                .create(
                                        error,
                                        CONST_ERROR.code_sub.init_gateway_connect_failed,
                                        error.getMessage()
                                )
                );
            }

            // Any other error becomes a package init error with the unknown sub-code.
            return Tasker.error(
                    IPackageInnerService.PackageExFactory.PACKAGE_INIT_FAILED
                            .create(
                                    error,
                                    CONST_ERROR.code_sub.init_unknown_error,
                                    error.getMessage()
                            )
            );
        }
    }

    private String getSuggestLanguage() {
        // With no bundled languages listed yet, "en" is returned without checking the device.
        if (mPackageLangList.size() == 0) {
            return "en";
        }
        String localString = Locale.getDefault().getLanguage().toLowerCase();
        String deviceLanguage = mDeviceService.getDeviceLanguage();
        // The device service's language wins over the locale; for example, with "fr" and "de" both
        // bundled, a device language of "fr" gives "fr" even when the locale is "de".
        if (mPackageLangList.contains(deviceLanguage)) return deviceLanguage;
        if (mPackageLangList.contains(localString)) return localString;
        // An unbundled Chinese locale such as "zh" falls back to "zh-tw".
        if (localString.startsWith("zh")) {
            return "zh-tw";
        }
        return "en";
    }

    @Override
    public String getPayload() {
        return getPayloadFunc.call();
    }

    @Override
    public boolean isDebug() {
        return AppUtils.isAppDebug();
    }

    @Override
    public boolean isAddHeaderPayload() {
        return this.config.environmentConfig.isEventPayload;
    }

    @Override
    public Map<String, Object> fillEventPayload(Map<String, Object> payLoad) {
        // When the payload flag is off, the input is returned as it is, even when it is null.
        if (!isAddHeaderPayload()) {
            return payLoad;
        }

        if (payLoad == null) {
            // A null map is replaced by a new one; an existing map is changed in place, and
            // entries with these keys are overwritten.
            payLoad = new HashMap<>();
        }

        payLoad.put("user_id", mUserService.getUserId());
        payLoad.put("device_id", mDeviceService.getDcDeviceId());
        payLoad.put("app_key", mPackageService.getAppKey());
        payLoad.put("virtual_retail_id", mDeviceService.getVirtualRetailId());
        payLoad.put("network_type", mDeviceService.getNetworkType());
        payLoad.put("network_operator", mDeviceService.getNetworkCode());
        payLoad.put("device_model", DeviceUtil.getModel());
        payLoad.put("device_os", mDeviceService.getDeviceOs());
        payLoad.put("device_os_version", mDeviceService.getOsVersion());
        payLoad.put("client_version", mDeviceService.getClientVersion());
        payLoad.put("is_emulator", mDeviceService.isEmulator());
        // The root check is stored as 1 or 0 rather than a boolean.
        payLoad.put("is_root", DeviceUtils.isDeviceRooted() ? 1 : 0);
        payLoad.put("log_env", getLogEnv());

        return payLoad;
    }

    @Override
    public void setLogEnv(String env) {
        // Nothing is stored when the env is empty or event payloads are disabled.
        if (TextUtils.isEmpty(env) || !isAddHeaderPayload()) {
            return;
        }

        PreferManager.useDefault().set("log_env", env);
        mLogEnv = env;
    }

    @Override
    public String getLogEnv() {
        // Null means event payloads are disabled; otherwise the order is the in-memory value, then
        // the stored preference, then the configured environment.
        if (!isAddHeaderPayload()) {
            return null;
        }

        if (TextUtils.isEmpty(mLogEnv)) {
            return PreferManager.useDefault().get("log_env", this.config.environmentConfig.environment);
        }

        return mLogEnv;
    }

    @Override
    public String getSdkVersion() {
        return "3.2.5-rc.68";
    }

    @Override
    public boolean isShowProtocolOversea() {
        return false;
    }


    // Environment settings deserialized by fastjson; the payload flag gates fillEventPayload,
    // setLogEnv and getLogEnv, and environment is the default log env.
    static class EnvironmentConfig {
        private final boolean isEventPayload;
        private final String environment;

        @JSONCreator
        EnvironmentConfig(@JSONField(name = "is_event_payload") boolean isEventPayload, @JSONField(name = "environment") String environment) {
            this.isEventPayload = isEventPayload;
            this.environment = environment;
        }
    }

    // Package settings deserialized by fastjson through the annotated constructor; onServiceLoad
    // prefers the backup retail id over the regular one.
    static class PackageConfig {

        private final String mRetailId;
        private final String mAppKey;
        private final String payload;
        private final String mUserDefinedRetailId;
        private final boolean isChannel;

        @JSONCreator
        PackageConfig(@JSONField(name = "@retail_id") String retailId, @JSONField(name = "@app_key") String appKey, @JSONField(name = "@app_secret") String appSecret, @JSONField(name = "backup_retail_id") String userDefinedRetailId,
                      @JSONField(name = "payload") String payload, @JSONField(name = "is_channel") boolean isChannel) {
            this.mRetailId = retailId;
            this.mAppKey = appKey;
            this.payload = payload;
            this.mUserDefinedRetailId = userDefinedRetailId;
            this.isChannel = isChannel;
        }
    }

    // Root of the service configuration passed to onServiceLoad; it holds the package settings and
    // the environment settings.
    static class Config {
        private final PackageConfig packageConfig;
        private final EnvironmentConfig environmentConfig;


        @JSONCreator
        Config(@JSONField(name = "package") PackageConfig packageConfig, @JSONField(name = "is_event_payload") EnvironmentConfig environmentConfig) {
            this.packageConfig = packageConfig;
            this.environmentConfig = environmentConfig;
        }
    }

}
