/*
 * Holds the single, process-wide SDK object that the rest of the plugin reaches through
 * getInstance(), and that must be created through init() before any other use. The constructor
 * builds a main-thread handler and a background handler whose messages go to DianchuCore. init()
 * then queues device-id cleanup and core initialization on the background thread, in that order.
 * Login and pay calls record a behavior event and hand off to their controllers. A
 * LifecycleAdapter passes the host activity's events on to a static listener list. Services,
 * device ids, the game account and a locale-adjusted Resources copy are looked up lazily and kept
 * in fields.
 */
package com.dc.angry.plugin_lp_dianchu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDcMonitor;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IProtocolService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.plugin_lp_dianchu.floating.LoadingDialog;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.language.LanguageConfig;
import com.dc.angry.plugin_lp_dianchu.language.LocaleUtil;
import com.dc.angry.plugin_lp_dianchu.comm.GameCallback;
import com.dc.angry.plugin_lp_dianchu.comm.LifecycleListener;
import com.dc.angry.plugin_lp_dianchu.comm.FailureCallback;
import com.dc.angry.plugin_lp_dianchu.comm.LifecycleAdapter;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.core.DianchuThirdSdkService;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.controller.DataCollector;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.controller.PayController;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.response.AddicationBean;
import com.dc.angry.plugin_lp_dianchu.response.UserNriclinfoBean;
import com.dc.angry.utils.common.StringUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.angry.utils.time.SingleThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class DianchuSdk {

    /**
     * Static flag that onDestroy sets and onResume clears; showLoadingDialog reads it to decide
     * whether the cached dialog still belongs to a live activity.
     */
    public static boolean gameActivityDestroyed = false;
    private String publisher = "";
    private String gameId = "";

    private String extra = "";
    private String loginAccount;
    private String maskedAccount = "";
    private String accountType = "";

    public String getAccountType() {
        return this.accountType;
    }

    public String getLoginAccount() {
        return this.loginAccount;
    }

    public String getMaskedAccount() {
        return this.maskedAccount;
    }

    /**
     * When accountType is "100" and the account is 11 characters long, the middle four characters
     * are masked: "12345678901" becomes "123" + "****" + "8901". Any other account is stored
     * unmasked. With type "100", loginAccount must not be null, because length() is called on it.
     */
    public void setAccount(String loginAccount, String accountType) {
        this.loginAccount = loginAccount;
        this.accountType = accountType;
        if ("100".equals(accountType) && loginAccount.length() == 11) {
            this.maskedAccount = loginAccount.substring(0, 3) + "****" + loginAccount.substring(7, 11);
        } else {
            this.maskedAccount = loginAccount;
        }
    }

    private boolean dataReady;
    private AddicationBean.DataEntity addicationData;
    private List<OrderInfo> orderInfos;
    private IDcMonitor dcMonitor;
    /**
     * Pending completion that the next onResume fires once and then clears, so a login flow can
     * wait until the game activity returns to the foreground.
     */
    IAwait<Void> loginAwait;
    /**
     * Taken from the activity in onCreate, unlike orientation, which is fixed by the constructor
     * argument.
     */
    private int requestedOrientation;
    private List<String> socialLoginServices;
    private List<String> socialPayServices;
    private ICustomerService customerService;
    private IPackageInnerService packageInnerService;
    private GameCallback gameCallback;

    public boolean loginStarted;
    private final DataCollector dataCollector;
    private final Application application;
    private final IAndroidService androidService;
    private final LoginController loginController;
    private final PayController payController;
    private final int orientation;
    private LoadingDialog loadingDialog;
    private final IProtocolService protocolService;
    /**
     * Static, so the stack and the listener list are shared by every instance and outlive it.
     */
    private static final Stack<Activity> activityStack = new Stack<Activity>();
    private static final List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    private static Handler mainHandler;
    private static Handler backgroundHandler;
    /**
     * Set only through the callback that DianchuCore.initialize invokes, so initialize() can run
     * the core step again until that callback has fired.
     */
    private volatile boolean initialized = false;
    public Resources mResources;
    private final boolean verifyOrder;
    private final boolean chineseMainland;
    private final boolean userSilentLogin;
    private final boolean accountCancellationFunction;
    private IGatewayService gatewayService;
    private final boolean isNeedLongeLogin;
    private final boolean isWsyApp;
    private IDeviceService mDeviceService;
    private IMsaMdidService msaMdidService;

    /**
     * Bridges the host activity's lifecycle to the SDK: most callbacks go on to every listener
     * registered through addLifecycleListener, and some also update SDK state first.
     */
    private final LifecycleListener lifecycleListener = new LifecycleAdapter() {
        @Override
        public void onCreate(Activity activity) {
            requestedOrientation = activity.getRequestedOrientation();
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onCreate(activity);
            }
        }

        @Override
        public void attachBaseContext(Context baseContext) {
            LocaleUtil.updateContext(baseContext);
        }

        @Override
        public void refreshLocale() {
            LocaleUtil.updateContext(androidService.getActivity().getBaseContext());
        }

        @Override
        public void onStart() {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onStart();
            }

        }

        @Override
        public void onResume() {
            Agl.i("dianchuSDK>>>: Gameactivity onResume");

            // Clearing the destroyed flag here lets the cached loading dialog be reused once the
            // activity is back.
            gameActivityDestroyed = false;
            LocaleUtil.updateContext(androidService.getActivity().getBaseContext());
            // The locale is applied again on every resume, so a language changed while paused
            // takes effect in the SDK's resources.
            loadSettings();
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onResume();
            }
            // Completes the pending login await at most once; clearing it stops a later resume
            // from signalling the same await again.
            IAwait<Void> await = getInstance().getLoginAwait();
            if (await != null) {
                await.onSuccess(null);
                getInstance().setLoginAwait(null);
            }
        }

        @Override
        public void onActivityForResult(int requestCode, int resultCode, Intent data) {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onActivityForResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onPause() {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onPause();
            }
        }

        @Override
        public void onStop() {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onStop();
            }
        }

        @Override
        public void onDestroy() {
            Agl.i("dianchuSDK>>>: Gameactivity onDestory");
            gameActivityDestroyed = true;
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onDestroy();
            }
            // Teardown order matters: listeners are told first, then queued main-thread messages
            // are dropped and the dialog tied to the dying activity is dismissed and released.
            ProcessManager.getInstance().exit();
            mainHandler.removeCallbacksAndMessages(null);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // A behavior event still open when the activity dies is closed with its own behavior
            // id, so it is not left without an end.
            if (!TextUtils.isEmpty(BehaviorTools.currentEvent)) {
                BehaviorBean bean = new BehaviorBean();
                bean.behavior_id = "behavior_0098";
                BehaviorTools.endCurrent(bean);
            }

        }

    };
    private UserNriclinfoBean.DataEntity userNricInfo;

    public boolean isNeedLongeLogin() {
        return isNeedLongeLogin;
    }

    public GameCallback getGameCallback() {
        return gameCallback;
    }

    public String getPublisher() {
        return publisher;
    }

    public boolean isUserSilentLogin() {
        return userSilentLogin;
    }

    public boolean isWsyApp() {
        return isWsyApp;
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void exit() {
        loginController.exit();
        ProcessManager.getInstance().exit();
    }

    public AddicationBean.DataEntity getAddicationData() {
        return addicationData;
    }

    public void setAddicationData(AddicationBean.DataEntity addicationData) {
        this.addicationData = addicationData;
    }

    public IGatewayService getGatewayService() {
        // Each lazy getter caches the service only once the lookup returns non-null, so a missing
        // service is looked up again on the next call.
        if (gatewayService == null) {
            gatewayService = ServiceFinderProxy.findService(IGatewayService.class);
        }
        return gatewayService;
    }

    public IMsaMdidService getMsaMdidService() {
        if (msaMdidService == null) {
            msaMdidService = ServiceFinderProxy.findService(IMsaMdidService.class);
        }
        return msaMdidService;
    }

    /**
     * An empty value counts as a cache miss, so while the stored id is empty, each call reads
     * preferences again; only a non-empty id is served from the map after the first read.
     */
    public String getSofterDeviceId() {
        String deviceId = getCachedValue("dianchu_softer_device_id", String.class);
        if (!TextUtils.isEmpty(deviceId)) {return deviceId;}
        deviceId = PreferManager.useDevice().get("dianchu_softer_device_id", "");
        cache.put("dianchu_softer_device_id", deviceId);
        return deviceId;
    }

    public String getDeviceLoginId() {
        String deviceLoginId = getCachedValue("dianchu_device_login_id", String.class);
        if (!TextUtils.isEmpty(deviceLoginId)) {return deviceLoginId;}
        deviceLoginId = PreferManager.useDevice().get("dianchu_device_login_id", "");
        cache.put("dianchu_device_login_id", deviceLoginId);
        return deviceLoginId;
    }

    /**
     * Unchecked cast of the map entry; type is not used at runtime, so a wrong type shows up only
     * where the caller uses the value.
     */
    private <T> T getCachedValue(String key, Class<T> type) {
        return (T) cache.get(key);
    }

    public IPackageInnerService getPackageInnerService() {
        if (packageInnerService == null) {
            packageInnerService = ServiceFinderProxy.findService(IPackageInnerService.class);
        }
        return packageInnerService;
    }

    public UserNriclinfoBean.DataEntity getUserNricInfo() {
        return userNricInfo;
    }

    public void setUserNricInfo(UserNriclinfoBean.DataEntity userNricInfo) {
        this.userNricInfo = userNricInfo;
    }

    public IDcMonitor getDcMonitor() {
        if (dcMonitor == null) {
            dcMonitor = ServiceFinderProxy.findService(IDcMonitor.class);
        }
        return dcMonitor;
    }

    public DianchuSdk(
            IAndroidService androidService,
            boolean chineseMainland,
            DianchuThirdSdkService.Config config,
            int orientation,
            IGatewayService gatewayService,
            IProtocolService protocolService
    ) {
        // The database is given the application before anything else, because cleanDirtyDeviceId
        // and getGameAccount later use AppDatabase.getInstance().
        this.application = androidService.getApplication();
        AppDatabase.initApplication(this.application);
        this.androidService = androidService;
        this.chineseMainland = chineseMainland;
        this.userSilentLogin = config.userSilentLogin;
        this.accountCancellationFunction = config.accountCancellationFunction;
        this.gatewayService = gatewayService;
        this.orientation = orientation;
        this.verifyOrder = config.verifyOrder;
        this.protocolService = protocolService;
        // With no protocol service, publisher and gameId keep their empty-string defaults.
        if(protocolService != null){
            publisher = protocolService.getPublisher();
            gameId = protocolService.getGameId();
        }
        this.isNeedLongeLogin = config.isNeedLongeLogin ;
        this.isWsyApp = config.isWsyApp;
        this.loginController = new LoginController();
        this.dataCollector = new DataCollector();
        this.payController = new PayController();
        // Both handlers are static fields but are assigned here, so they exist only after the
        // first constructor call; getMainHandler, showLoading and the like depend on init() having
        // run.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DianchuCore.handleMessage(msg);
            }
        };
        // The background handler runs on SingleThread's looper, so tasks posted to it run one at a
        // time in the order posted.
        backgroundHandler = new Handler(SingleThread.INSTANCE.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DianchuCore.handleBackgroundMessage(msg);
            }
        };
        Log.i("dianchuSDK>>>: ", "DianchuSDK init success ...");
    }

    public static volatile DianchuSdk instance;
    private final Map<String, Object> cache = new HashMap<>();

    /**
     * Only the first call builds the instance; later calls ignore their arguments but still call
     * startup, so both background tasks are queued again each time.
     */
    public static void init(
            IAndroidService androidService,
            boolean chineseMainland,
            DianchuThirdSdkService.Config config,
            int orientation,
            IGatewayService gatewayService,
            IProtocolService protocolService
    ) {
        if (instance == null) {
            instance = new DianchuSdk(
                    androidService,
                    chineseMainland,
                    config,
                    orientation,
                    gatewayService,
                    protocolService
            );
        }
        DianchuSdk.startup(instance);
    }

    private static void startup(DianchuSdk instance) {
        // Posted before initialize on the same single-thread looper, so stale device data is
        // removed before core initialization begins.
        backgroundHandler.post(() -> DianchuSdk.cleanDirtyDeviceId(instance));
        backgroundHandler.post(instance::initialize);
    }

    /**
     * Builds the Resources copy off the main thread first. Then, if the stored soft device id is
     * non-empty and StringUtils marks it as dirty, it deletes the stored accounts of type "-2" and
     * blanks the id.
     */
    private static void cleanDirtyDeviceId(DianchuSdk sdk) {
        sdk.initResources();
        String deviceId = PreferManager.useDevice().get("dianchu_softer_device_id", "");
        if (!TextUtils.isEmpty(deviceId) && StringUtils.isDirtyDeviceId(deviceId)) {
            AppDatabase.getInstance().getAccountDao().deleteAccountByaccountType("-2");
            PreferManager.useDevice().set("dianchu_softer_device_id", "");
        }
    }

    /**
     * Throws IllegalStateException until init() has created the instance.
     */
    public static DianchuSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("dianchusdk not init...");
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }


    public PayController getPayController() {
        return payController;
    }

    public void fetchRegisterDeviceId(Action1<String> callback) {
        Log.i("dianchuSDK>>>: ", "getRegisterDeviceId start");
        DianchuCore.getRegisterDeviceId(callback);
    }

    /**
     * Makes a separate Resources from the application's assets, display metrics and a copy of its
     * configuration. setLocale can then change this object's locale while the application's own
     * Resources stays as it is. Synchronized with a null check, so callers that race in
     * getResources create only one copy.
     */
    private synchronized void initResources() {
        if (mResources == null) {
            AssetManager assetManager = application.getAssets();
            Resources resources = application.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            mResources = new Resources(assetManager, resources.getDisplayMetrics(),
                    configuration);
        }
    }

    public void loadSettings() {
        setLocale(LanguageConfig.getLocale());
    }


    /**
     * Works on a copy of the current configuration. setLocale is used from API 17 on, and older
     * releases set the locale field directly. The result is written back into the SDK's own
     * Resources.
     */
    public void setLocale(Locale locale) {

        Configuration configuration = new Configuration(getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

    }

    public Application getApplication() {
        return application;
    }

    public Activity getActivity() {
        return androidService.getActivity();
    }

    public boolean isAccountCancellationFunction() {
        return accountCancellationFunction;
    }

    /**
     * The first call builds the resources, applies the configured language and updates the
     * application's locale. Later calls return the cached object unchanged.
     */
    public Resources getResources() {
        if (mResources == null) {
            initResources();
            loadSettings();
            LocaleUtil.updateApplication(application);
        }
        return mResources;
    }

    /**
     * The short overload passes empty strings for verId and ext1.
     */
    public synchronized void recordEvent(String service, String event, String code, String msg, String timeCost) {
        recordEvent(service, event, code, msg, timeCost, "", "");
    }

    public synchronized void recordEvent(String service, String event, String code, String msg, String timeCost, String verId, String ext1) {
        DianchuCore.recordEvent(service, event, code, msg, timeCost, verId, ext1);
    }


    /**
     * Only the success path is handled here: the result goes to success, and the ResponseCallback
     * built with failure is left to route errors.
     */
    public void verifyAccount(GameAccountBean account, Action1<ResultBean> success, FailureCallback failure) {
        DianchuCore.verifyAccount(account)
                .await(new ResponseCallback<ResultBean>(failure) {
                    @Override
                    public void onResponse(ResultBean result) {
                        success.call(result);
                    }
                });

    }


    public boolean isChineseMainland() {
        return chineseMainland;
    }



    public void checkAddictionStatus() {
        Agl.i("dianchuSDK>>>: getUserAddicationStatus :Get whether the user can play and play time");
        DianchuCore.checkAddictionStatus();
    }

    public void updateFloatRedPoint() {
        Agl.i("dianchuSDK>>>: updataFloatRedPoint:  Update the little red dots on the float ball");
        DianchuCore.updateFloatRedPoint();
    }

    public void showActivityMessage(String url, Activity activity) {
        DianchuCore.showActivityMessage(url, activity);
    }

    /**
     * Same as requestApi with the host fixed to "usercenter-v4".
     */
    public ITask<ResultBean> requestUserCenter(Map<String, Object> params, String url) {
        return this.requestApi(params, url, "usercenter-v4");
    }

    public ITask<ResultBean> requestApi(Map<String, Object> params, String url, String host) {
        return DianchuCore.requestApi(params, url, host);
    }

    public void setGameCallback(GameCallback gameCallback) {
        this.gameCallback = gameCallback;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public void clearMainMessages() {
        mainHandler.removeCallbacksAndMessages(null);
    }


    /**
     * The same list instance is kept and passed to collectServices on each call, together with the
     * service key.
     */
    public List<String> getSocialLoginServices() {
        if (socialLoginServices == null) {
            socialLoginServices = new ArrayList<>();
        }
        return DianchuCore.collectServices(socialLoginServices, "SocialLoginService");
    }

    public List<String> getSocialPayServices() {
        if (socialPayServices == null) {
            socialPayServices = new ArrayList<>();
        }
        return DianchuCore.collectServices(socialPayServices, "SocialPayService");
    }

    public static void addLifecycleListener(LifecycleListener lifecycleListener) {
        lifecycleListeners.add(lifecycleListener);
    }

    public static void removeLifecycleListener(LifecycleListener lifecycleListener) {
        lifecycleListeners.remove(lifecycleListener);
    }

    public LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * Shows the loading dialog and opens the "login" behavior event before delegating.
     * loginStarted is set here and is not cleared anywhere in this class.
     */
    public ITask<GameAccountBean> login() {
        showLoading();
        Agl.i("dianchuSDK>>>: start login ...");
        BehaviorTools.currentEvent = "login";
        BehaviorTools.startWithId("", "behavior_0000");
        loginStarted = true;
        return loginController.login();
    }

    /**
     * Opens the "pay" behavior event and passes every argument, including the resume flag, on to
     * PayController.
     */
    public ITask<PayOrderInfo> pay(
            IPayService.ClientProduct product,
            IPayService.Role role,
            String serverId,
            Map<String, Object> socialConfig,
            boolean resume) {
        Agl.i("dianchuSDK>>>: start pay..");
        BehaviorTools.currentEvent = "pay";
        BehaviorTools.startWithId("", "behavior_0001");
        return payController.pay(product, role, serverId, socialConfig, resume);
    }

    public DataCollector getDataCollector() {
        return dataCollector;
    }

    /**
     * Resolves the resource id through getString, so the text follows the SDK's locale and not the
     * application's.
     */
    public void showToast(int msgId) {
        showToast(getString(msgId));
    }

    public void showToast(String msgId) {
        DianchuCore.showToast(msgId, application);
    }

    public void showMessage(String title, String msg) {
        DianchuCore.showMessage(title, msg, application);
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Returns an empty list in mainland mode, or when order verification is off in the config.
     * Only otherwise are orders queried from the core.
     */
    public List<OrderInfo> queryOrders() {
        if (isChineseMainland()) {
            return new ArrayList<>();
        }
        if (!getInstance().isVerifyOrder()) {
            return new ArrayList<>();
        }
        return DianchuCore.queryOrders();
    }

    /**
     * Caches the customer service once a lookup finds it. When none is found the call does nothing
     * and the next call looks it up again.
     */
    public void showFaq() {
        if (customerService != null) {
            customerService.showFAQ(null, null);
            return;
        }
        customerService = ServiceFinderProxy.findService(ICustomerService.class);
        if (customerService != null) {
            customerService.showFAQ(null, null);
        }
    }

    /**
     * Hides the view only when no customer service can be found. A successful lookup here is not
     * cached, so every call while the field is null does a new lookup.
     */
    public void hideIfNoService(View v) {
        if (customerService != null) {
            return;
        }
        if (ServiceFinderProxy.findService(ICustomerService.class) == null) {
            v.setVisibility(View.GONE);
        }
    }

    public String getGameId() {
        return gameId;
    }

    public void setOrderInfos(List<OrderInfo> orderInfos) {
        this.orderInfos = orderInfos;
    }

    public List<OrderInfo> getOrderInfos() {
        return this.orderInfos;
    }

    /**
     * The dialog is always created and shown on the main thread through the handler, whatever
     * thread calls this.
     */
    public void showLoading() {
        mainHandler.post(this::showLoadingDialog);
    }

    private void showLoadingDialog() {
        // A new dialog is built when none is cached, or when the game activity was destroyed,
        // since the cached one was made from the old activity.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(androidService.getActivity());
        }
        if (gameActivityDestroyed) {
            loadingDialog = new LoadingDialog(androidService.getActivity());
        }
        loadingDialog.show();

    }

    /**
     * In mainland mode, pending main-handler messages with what codes 3 and 6 are removed before
     * the result is posted. The dispatch itself always runs later on the main thread.
     */
    public void notifyResult(int type) {
        if (chineseMainland) {
            DianchuSdk.getInstance().getMainHandler().removeMessages(3);
            DianchuSdk.getInstance().getMainHandler().removeMessages(6);
        }
        getMainHandler().post(() -> dispatchResult(type));
    }

    /**
     * The callback and the data report both run only when a game callback is set.
     * LoginController.loginState is set to 3 in either case.
     */
    private void dispatchResult(int type) {
        if (gameCallback != null) {
            gameCallback.onResult(type);
            this.dataCollector.report();
        }
        LoginController.loginState = 3;
    }

    public void hideLoading() {
        mainHandler.post(this::dismissLoading);
    }

    /**
     * The dialog reference is released only when it was showing. A dialog that exists but is
     * hidden stays cached for showLoadingDialog to show again.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public String getString(int resId) {
        return DianchuCore.getString(resId);
    }

    public String[] getStringArray(int resId) {
        return DianchuCore.getStringArray(resId);
    }

    /**
     * The weak reference lets the view be collected before the posted task runs; the task then
     * does nothing.
     */
    public void setTextAsync(WeakReference<TextView> textView, int resId) {
        mainHandler.post(() -> setTextView(textView, resId));
    }

    private void setTextView(WeakReference textView, int resId) {
        TextView tv = (TextView) textView.get();
        if (tv != null) tv.setText(getString(resId));
    }

    /**
     * Synchronized so that concurrent calls reach the initialized check one at a time. Calls made
     * before the core has invoked markInitialized still go through to DianchuCore.initialize.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        DianchuCore.initialize(this::markInitialized);
    }

    private void markInitialized() {
        initialized = true;

    }

    public void flushLogs() {
        DianchuCore.flushLogs();
    }

    /**
     * Returns an empty string when no device service can be found.
     */
    public String getDcDeviceId() {
        if (getDeviceService() == null) {
            return "";
        }
        return getDeviceService().getDcDeviceId();
    }

    protected IDeviceService getDeviceService() {
        if (mDeviceService == null) {
            mDeviceService = ServiceFinderProxy.findService(IDeviceService.class);
        }
        return mDeviceService;
    }

    public boolean isVerifyOrder() {
        return verifyOrder;
    }

    /**
     * func0 runs on a worker thread and its result is delivered to action1 on the main thread. An
     * exception in func0 means action1 is never called.
     */
    public <T> void runAsync(Func0<T> func0, Action1<T> action1) {
        UIHandler.INSTANCE.runOnSubThread(() -> {
            T value = func0.call();
            mainHandler.post(() -> {
                action1.call(value);
            });
        });
    }

    public void setLoginAwait(IAwait<Void> instance) {
        this.loginAwait = instance;
    }

    public IAwait<Void> getLoginAwait() {
        return this.loginAwait;
    }

    private GameAccountBean gameAccount;

    public void setGameAccount(GameAccountBean account) {
        this.gameAccount = account;
    }

    /**
     * Falls back to the database's current account the first time. If that returns null, the
     * database is queried again on the next call.
     */
    public GameAccountBean getGameAccount() {
        if (gameAccount == null) {
            gameAccount = AppDatabase.getInstance().getAccountDao().getCurrentAccount();
        }
        return gameAccount;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    /**
     * Returns an empty string when the package inner service cannot be found.
     */
    public String getEngineLanguage() {
        IPackageInnerService service = getPackageInnerService();
        if (service == null) {
            return "";
        }
        return service.getEngineLanguage();
    }

    public IProtocolService getProtocolService() {
        return protocolService;
    }
}
