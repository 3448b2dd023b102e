/*
 * Receives the host app's Application and Activity callbacks, starts the service layer and
 * forwards each callback to the lifecycle dispatcher of the found IAndroidService. init registers
 * a DispatcherServiceImpl with ServiceFinderProxy, loads and starts services, then creates the
 * classes listed in an asset file. androidService is set during init, so every forwarding method
 * that checks it does nothing until init has run. Instances are kept one per process id, and init
 * timing is logged relative to the first logged step.
 */
package com.dc.angry.facade

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import com.alibaba.fastjson.JSONObject
import com.dc.angry.abstraction.abs.exception.CrashLogAdditive
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.abstraction.impl.log.operator.InitEventDelegate
import com.dc.angry.abstraction.impl.log.operator.LaunchEventDelegate
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.INotifyService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDeviceInnerService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.arch.tuple.Tuple3
import com.dc.angry.dispatcher.DispatcherServiceImpl
import com.dc.angry.utils.common.BarUtils
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.ProcessUtils
import com.dc.angry.utils.common.Utils
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.sp.PreferManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class SDK {

    /**
     * Set to true only as the last step of init, so a repeat call returns early only once a
     * previous init has finished.
     */
    private val isInitialized = AtomicBoolean(false)
    private var androidService: IAndroidService? = null

    companion object {

        // one SDK instance per process
        private val sdkInstanceMap: SparseArray<SDK> = SparseArray()

        /**
         * The first lookup runs without the lock, so the common case of an existing instance takes
         * no synchronization.
         */
        fun getInstance(): SDK {
            var instance: SDK? = sdkInstanceMap.get(Process.myPid())
            if (instance == null) {
                synchronized(SDK::class.java) {
                    // Checked again under the lock, so that racing callers share one instance.
                    instance = sdkInstanceMap.get(Process.myPid())
                    if (instance == null) {
                        instance = SDK()
                        sdkInstanceMap.put(Process.myPid(), instance)
                    }
                }
            }
            // Safe to assert here because the instance was either found or created and stored
            // under the lock.
            return instance!!
        }
    }

    private var _deviceInnerService: IDeviceInnerService? = null
    /**
     * Looked up lazily on first access and cached afterwards; if the lookup yields null, the !!
     * throws and nothing is cached.
     */
    private val deviceInnerService: IDeviceInnerService
        get() {
            if (_deviceInnerService == null) {
                    _deviceInnerService = ServiceFinderProxy.findService(IDeviceInnerService::class.java)
                }
            return _deviceInnerService!!
        }

    private var _notifyService: INotifyService? = null
    private val notifyService: INotifyService
        get() {
            if (_notifyService == null) {
                _notifyService = ServiceFinderProxy.findService(INotifyService::class.java)
            }
            return _notifyService!!
        }

    /**
     * The order matters: the dispatcher must be registered before services load, services must
     * load before IAndroidService can be found, and user modules are created only after services
     * have started.
     */
    fun init(context: Application) {
        if (isInitialized.get()) {
            return
        }
        //埋点---app开始启动
        LaunchEventDelegate.recordAppLaunch(context)
        InitEventDelegate.logInitStart(context.hashCode().toString())

        AKLogger.info("SDKInitOptimize SDK init start.")

        Utils.init(context)
        ProcessUtils.compatWebView()
        Log.d("SDK-B-Z-S: ", "CURRENT PROCESS: " + context.packageName)

        getInstance().logInitEdge("START")

        val dispatcherService = DispatcherServiceImpl()
        // Registered before onLoad so that services loading now can already find one another
        // through ServiceFinderProxy.
        ServiceFinderProxy.setupServiceDispatcher(dispatcherService)
        getInstance().logInit("ON-LOAD SERVICES START")
        dispatcherService.onLoad(context)
        getInstance().logInit("ON-LOAD SERVICES END")
        // From this point the lifecycle forwarding methods stop being no-ops.
        androidService = ServiceFinderProxy.findService(IAndroidService::class.java)!!
        getInstance().logInit("ON-START SERVICES START")
        dispatcherService.onServiceStart()
        loadUserModules(context)
        getInstance().logInit("ON-START SERVICES END")
        CrashLogAdditive.getInstance().inject()

        AKLogger.info("SDKInitOptimize SDK init end.")

        InitEventDelegate.logInitBaseEnd()

        isInitialized.set(true)
    }

    /**
     * Zero means no step has been logged yet; the first logInit or logInitEdge call stores the
     * start time.
     */
    private var init_timestamp_record: Long = 0
    private var last_step_timestamp_record: Long = 0
    private var last_step_tag: String = ""
    /**
     * The first call records the start, and later calls report time since that start. For example,
     * a start at 1000 and a later step at 1350 logs total: 350ms.
     */
    private fun logInit(tag: String) {
        if (init_timestamp_record == 0L) {
            init_timestamp_record = System.currentTimeMillis()
            last_step_timestamp_record = System.currentTimeMillis()
            last_step_tag = tag
            AKLogger.info(
                    "SDK INIT >> $tag ... timestamp: $init_timestamp_record ... "
            )
        } else {
            val total = System.currentTimeMillis() - init_timestamp_record
            AKLogger.info("SDK INIT >> $tag ... timestamp: ${System.currentTimeMillis()} ... total: ${total}ms ... ")
        }
        last_step_timestamp_record = System.currentTimeMillis()
        last_step_tag = tag
    }

    private fun logInitEdge(tag: String) {
        if (init_timestamp_record == 0L) {
            init_timestamp_record = System.currentTimeMillis()
            last_step_timestamp_record = System.currentTimeMillis()
            last_step_tag = tag
            AKLogger.info(
                "SDK INIT >> $tag ... timestamp: $init_timestamp_record ... "
            )
        } else {
            val total = System.currentTimeMillis() - init_timestamp_record
            AKLogger.info("SDK INIT >> $tag ... timestamp: ${System.currentTimeMillis()} ... total: ${total}ms ... ")
        }
        last_step_timestamp_record = System.currentTimeMillis()
        last_step_tag = tag
    }

    // instantiates every class listed line by line in assets/services/IThirdSdkService
    private fun loadUserModules(context: Context) {
        try {
            // A null or empty asset ends the method quietly, so apps without the file load no user
            // modules.
            val serviceDefines = DeviceUtil.readAssets(context, "services/IThirdSdkService")
            if (TextUtils.isEmpty(serviceDefines)) {
                return
            }
            val defines = serviceDefines.split("\n")
            for (line: String in defines) {
                // Each line is tried on its own, so a bad or blank line is logged and skipped
                // while the remaining lines are still loaded.
                try {
                    // A null class loader skips the line rather than failing.
                    val clazzType = this::class.java.classLoader?.loadClass(line) ?: continue
                    // The created object is not kept, so only what its no-arg constructor does has
                    // any effect.
                    clazzType.newInstance()
                } catch (e: Exception) {
                    e.printStackTrace()
                    AKLogger.error("userModule=> create class $line failed, error: ${e.message}")
                    continue
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            AKLogger.error("userModule=> read content error: ${e.message}")
        }
    }

    /**
     * Delegates to ServiceFinderProxy, with extra passed along to choose among implementations of
     * the same type.
     */
    fun <T> getService(type: Class<T>, extra: String): T? {
        return ServiceFinderProxy.findService(type, extra)
    }

    /**
     * The visible event is posted to the decor view, so it is recorded only after the queued work
     * on the main thread, not during onCreate itself. This method also logs the END edge that
     * closes the init timing.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        androidService?.let {
            it.initActivity(activity)
            activity.window.decorView.post {
                //埋点---首页可操作
                LaunchEventDelegate.recordAppVisible(it.application)
            }

            getInstance().logInit("ON-CREATE ACTIVITY START")
            it.lifeCycleDispatcher.onCreate.dispatch(savedInstanceState)
            getInstance().logInit("ON-CREATE ACTIVITY END")

            getInstance().logInitEdge("END")
        }
    }

    /**
     * The locale preferences are written before dispatch, so handlers run by this dispatch can
     * read the current values.
     */
    fun onApplicationCreate() {
        androidService?.let {
            setSystemLocal()
            AKLogger.info("SDKInitOptimize ${Utils.getApp()::class.java.name}.onApplicationCreate")
            it.lifeCycleDispatcher.onApplicationCreate.dispatch()
        }
    }

    /**
     * 内存回收
     */
    fun onTrimMemory(level: Int) {
        androidService?.let {
            AKLogger.info("SDKInitOptimize ${Utils.getApp()::class.java.simpleName}.onApplicationCreate")
            it.lifeCycleDispatcher.onTrimMemory.dispatch(level)
        }
    }

    fun onResume() {
        androidService?.let {
            // The init-finish event is logged on each resume before handlers run, and afterwards
            // the navigation bar of the service's activity is hidden.
            InitEventDelegate.logInitFinish()
            it.lifeCycleDispatcher.onResume.dispatch()
            BarUtils.setNavBarVisibility(it.activity, false)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        androidService?.let {
            it.lifeCycleDispatcher.onActivityResult.dispatch(Tuple3(requestCode, resultCode, data))
        }
    }

    fun onApplicationConfigurationChanged(newConfig: Configuration) {
        // The locale is refreshed even before init, because this call does not depend on
        // androidService.
        setSystemLocal()
        androidService?.let {
            it.lifeCycleDispatcher.onApplicationConfigurationChanged.dispatch(newConfig)
        }
    }

    fun onDestroy() {
        androidService?.let {
            it.lifeCycleDispatcher.onDestroy.dispatch()
        }
    }

    fun onPause() {
        androidService?.let {
            it.lifeCycleDispatcher.onPause.dispatch()
        }
    }

    fun onStart() {
        androidService?.let {
            it.lifeCycleDispatcher.onStart.dispatch()
        }
    }

    fun onStop() {
        androidService?.let {
            it.lifeCycleDispatcher.onStop.dispatch()
        }
    }

    fun onNewIntent(intent: Intent?) {
        androidService?.let {
            it.lifeCycleDispatcher.onNewIntent.dispatch(intent)
        }
    }

    fun onRestart() {
        androidService?.let {
            it.lifeCycleDispatcher.onRestart.dispatch()
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent) {
        androidService?.let {
            it.lifeCycleDispatcher.onKeyDown.dispatch(Tuple2(keyCode, event))
        }
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent) {
        androidService?.let {
            it.lifeCycleDispatcher.onKeyUp.dispatch(Tuple2(keyCode, event))
        }
    }

    /**
     * Returns true only when init has run and careAboutExit reports true, after sending an
     * app_key_event notification with an empty JSON object. Otherwise it returns false without
     * touching either lazily found service.
     */
    fun onBackPressed(): Boolean {
        var result: Boolean = false
        if (androidService != null && deviceInnerService.careAboutExit()) {
            result = true
            notifyService.notify("app_key_event", "", JSONObject())
        }
        return result
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        androidService?.let {
            it.lifeCycleDispatcher.onConfigurationChanged.dispatch(newConfig)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        androidService?.let {
            it.lifeCycleDispatcher.onSaveInstanceState.dispatch(outState)
        }
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        androidService?.let {
            it.lifeCycleDispatcher.onWindowFocusChanged.dispatch(hasFocus)
        }
    }

    /**
     * Stores the combined tag plus its two parts. On API 24 and above the first entry of the
     * default LocaleList is used. For language en and country US it stores en-US, and with an
     * empty country it stores just en.
     */
    private fun setSystemLocal() {
        val local = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }
        var lan = local.language
        val country = local.country
        if (!TextUtils.isEmpty(country)) {
            lan += "-$country"
        }
        PreferManager.set("dc_system_local", lan)
        PreferManager.set("dc_system_country", local.country)
        PreferManager.set("dc_system_lan", local.language)


        Agl.d("dc_system_local: $lan")
        Agl.d("dc_system_country: ${local.country}")
        Agl.d("dc_system_lan: ${local.language}")
    }
}
