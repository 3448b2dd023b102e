/*
 * Routes the app's logging calls into four loggers (system, event, vital and big-data) and
 * schedules their upload. The calls must come in order: onServiceLoad stores the config, then
 * onServiceStart waits for the application-create signal, builds every logger in initContext, and
 * flushes them all ten seconds later through one send listener. The level, event and vital methods
 * turn the caller into "Cls(File:line)" and pass it to the matching logger. Calling them before
 * initContext has run hits uninitialized lateinit fields. A big-data monitor listener registered
 * early is held until the big-data logger exists.
 */
package com.dc.angry.plugin_log

import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField
import com.dc.angry.api.interfaces.ICompressHandler
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.api.service.internal.IDataProcessorService
import com.dc.angry.api.service.internal.IDoMonitorService
import com.dc.angry.api.service.internal.ILogService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.base.apt.ano.ServiceProviders
import com.dc.angry.base.task.ITask
import com.dc.angry.plugin_log.api.ISendListener
import com.dc.angry.plugin_log.api.logger.IBigDataLogger
import com.dc.angry.plugin_log.api.logger.IEventLogger
import com.dc.angry.plugin_log.api.logger.ISystemLogger
import com.dc.angry.plugin_log.api.logger.IVitalLogger
import com.dc.angry.plugin_log.log.repository.EventLogRepository
import com.dc.angry.plugin_log.log.LogUploader
import com.dc.angry.plugin_log.log.logger.BigDataLogger
import com.dc.angry.plugin_log.log.logger.EventLogger
import com.dc.angry.plugin_log.log.logger.SystemLogger
import com.dc.angry.plugin_log.log.logger.VitalLogger
import com.dc.angry.utils.common.AppUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl

@ServiceProviders(
    ServiceProvider(ILogService::class),
    ServiceProvider(IDoMonitorService::class)
)
class LogServiceImpl : IServiceLifecycle<LogServiceImpl.Config>, IDoMonitorService, ILogService {

    /**
     * Read from JSON; isTest is passed to every LogUploader and to VitalLogger.
     */
    data class Config @JSONCreator constructor(@JSONField(name = "is_test") val isTest: Boolean)

    /**
     * Only one pending listener is kept: a second registration before init replaces the first, and
     * the field is not cleared after notification.
     */
    private var bigDataMonitorListener: IDoMonitorService.MonitorServiceListener? = null
    private var bigDataLoggerIsInit: Boolean = false
    private lateinit var bigDataLogger: IBigDataLogger
    private lateinit var eventLogger: IEventLogger
    private lateinit var vitalLogger: IVitalLogger
    private lateinit var systemLogger: ISystemLogger

    private lateinit var sendListener: ISendListener
    private lateinit var config: Config
    lateinit var androidService: IAndroidService
    lateinit var deviceService: IDeviceService
    lateinit var packageService: IPackageService
    lateinit var compressHandler: ICompressHandler
    lateinit var dataProcessorService: IDataProcessorService

    /**
     * Runs only in debug builds of the app, as debug does; info and above always log to logcat and
     * to the system logger.
     */
    override fun trace(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        if (AppUtils.isAppDebug()) {
            val callerInfo = getCallerInfo(callerCls, callerFile, callerLine)
            Agl.d("angry_log_trace: info = $info, callerInfo = $callerInfo")
            systemLogger.log(ISystemLogger.LogLevel.TRACE, info, callerInfo)
        }
    }

    override fun debug(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        if (AppUtils.isAppDebug()) {
            Agl.d("angry_log_debug: info = $info, callerInfo = ${getCallerInfo(callerCls, callerFile, callerLine)}")
            systemLogger.log(ISystemLogger.LogLevel.DEBUG, info, getCallerInfo(callerCls, callerFile, callerLine))
        }
    }

    override fun info(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        Agl.i("angry_log_info: info = $info, callerInfo = ${getCallerInfo(callerCls, callerFile, callerLine)}")
        systemLogger.log(ISystemLogger.LogLevel.INFO, info, getCallerInfo(callerCls, callerFile, callerLine))
    }


    override fun warn(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        Agl.w("angry_log_warn: info = $info, callerInfo = ${getCallerInfo(callerCls, callerFile, callerLine)}")
        systemLogger.log(ISystemLogger.LogLevel.WARN, info, getCallerInfo(callerCls, callerFile, callerLine))
    }


    override fun error(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        Agl.e("angry_log_error: info = $info, callerInfo = ${getCallerInfo(callerCls, callerFile, callerLine)}")
        systemLogger.log(ISystemLogger.LogLevel.ERROR, info, getCallerInfo(callerCls, callerFile, callerLine))
    }

    override fun fatal(info: String, callerCls: String?, callerFile: String?, callerLine: Int) {
        Agl.e("angry_log_fatal: info = $info, callerInfo = ${getCallerInfo(callerCls, callerFile, callerLine)}")
        systemLogger.log(ISystemLogger.LogLevel.FATAL, info, getCallerInfo(callerCls, callerFile, callerLine))
    }

    override fun event(eventType: String, eventId: String, extra: Map<String, Any>?, callerCls: String?, callerFile: String?, callerLine: Int) {
        val eventCaller = getCallerInfo(callerCls, callerFile, callerLine)
        Agl.d("angry_event: eventType = $eventType , eventId = $eventId , extra = $extra, eventCaller = $eventCaller")
        eventLogger.log(eventType, eventId, eventCaller, extra)
    }

    override fun event(eventType: String, eventId: String, extra: ILogService.EventBean?, callerCls: String?, callerFile: String?, callerLine: Int) {
        val eventCaller = getCallerInfo(callerCls, callerFile, callerLine)
        Agl.d("angry_event: eventType = $eventType , eventId = $eventId , extra = $extra, eventCaller = $eventCaller")
        eventLogger.log(eventType, eventId, eventCaller, extra)
    }

    override fun vital(vitalType: String, vitalId: String, extra: Map<String, Any?>, callerCls: String?, callerFile: String?, callerLine: Int) {
        val eventCaller = getCallerInfo(callerCls, callerFile, callerLine)
        Agl.d("angry_vital: vitalType = $vitalType , vitalId = $vitalId , extra = $extra, eventCaller = $eventCaller")
        vitalLogger.logVital(vitalType, vitalId, extra, eventCaller)
    }

    /**
     * Builds a fresh uploader on each call instead of reusing one of the loggers' uploaders.
     */
    override fun sendDcMonitor(httpPath: String, extra: Map<String, *>): ITask<Boolean> {
        Agl.d("sendDcMonitor: httpPath = $httpPath ,  extra = $extra")
        return LogUploader<Any>(config.isTest).upload(httpPath, extra)
    }

    override fun doMonitor(extra: Any) {
        bigDataLogger.log(extra)
    }

    override fun registerBigDataLogger(monitor: IDoMonitorService.MonitorServiceListener) {
        // Already initialized: notify right away instead of keeping the listener
        if (bigDataLoggerIsInit) {
            monitor.init(true)
        } else {
            bigDataMonitorListener = monitor
        }
    }

    /**
     * Example: ("Foo", "Foo.kt", 42) gives "Foo(Foo.kt:42)". If either name is null or empty the
     * result is null, whatever the line number.
     */
    private fun getCallerInfo(callerCls: String?, callerFile: String?, callerLine: Int): String? {
        return if (callerCls.isNullOrEmpty() || callerFile.isNullOrEmpty())
            null
        else
            "$callerCls($callerFile:$callerLine)"
    }

    /**
     * Must run after onServiceLoad and after androidService is set, because every logger reads
     * config.isTest and the repositories need the Android context. Each logger gets an uploader
     * and a repository factory keyed by message tag before onStart.
     */
    private fun initContext() {
        val eventLogger = EventLogger().apply {
            uploader = LogUploader(config.isTest)
            repositoryFunc = { msgTag: String ->
                EventLogRepository(msgTag, androidService.context, EventLogger.EventLogBean::class.java)
            }
            onStart()
        }
        this.eventLogger = eventLogger

        val systemLogger = SystemLogger().apply {
            uploader = LogUploader(config.isTest)
            repositoryFunc = SystemLogTagMapper
            onStart()
        }
        this.systemLogger = systemLogger

        val bigDataLogger = BigDataLogger().apply {
            uploader = LogUploader(config.isTest, true)
            repositoryFunc = { it: String ->
                EventLogRepository(it, androidService.context, Any::class.java)
            }
            onStart()
        }
        this.bigDataLogger = bigDataLogger
        Agl.d("bigDataMonitor isInit is true!")
        // The flag is set only after bigDataLogger is assigned, so a listener notified below can
        // call doMonitor safely.
        bigDataLoggerIsInit = true
        bigDataMonitorListener?.init(true)

        vitalLogger = VitalLogger(androidService.context, config.isTest)

        // Flushes in a fixed order: system, event, vital, then big-data. The cast relies on
        // vitalLogger being the VitalLogger built just above.
        sendListener = ISendListener {
            systemLogger.send()
            eventLogger.send()
            (vitalLogger as VitalLogger).send()
            bigDataLogger.send()
        }
    }

    override fun onServiceStart() {
        // Logger setup waits for the application-create signal, not for service start itself.
        androidService.lifeCycle.onApplicationCreate.subscribe {
            initContext()
            // If one logger's send throws, the loggers after it are skipped for this flush; the
            // throwable is only printed.
            UIHandler.postDelay({
                try {
                    sendListener.send()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }, 10 * 1000L)
        }
    }

    /**
     * Both initContext and sendDcMonitor read this config, so it must be stored before either
     * runs.
     */
    override fun onServiceLoad(config: Config) {
        this.config = config
    }

    override fun onServiceUnload() {
    }
}
