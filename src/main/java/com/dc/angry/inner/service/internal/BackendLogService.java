/*
 * Collects crash and ANR reports through the xCrash library and forwards them, together with
 * network and interaction events, to AKLogger. On start it configures xCrash and uploads and
 * deletes any tombstones left from earlier runs on a background thread. It defers XCrash.init
 * until the lifecycle's agree-protocol event fires. Each crash or ANR file is read into a log
 * bean, turned into a JSONObject and sent as a vital log, then the file is deleted; crash files
 * also trigger the registered crash callbacks. Other events go out as event logs under one shared
 * category.
 */
package com.dc.angry.inner.service.internal;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileIOUtils;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.bean.log.AnrLogInfo;
import com.dc.angry.api.bean.log.CrashLogInfo;
import com.dc.angry.api.bean.log.InteractionLogInfo;
import com.dc.angry.api.bean.log.NetworkContextLogInfo;
import com.dc.angry.api.bean.log.NetworkLogInfo;
import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.inner.netlog.NetworkLogTracker;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.UIHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import xcrash.TombstoneManager;
import xcrash.XCrash;

@ServiceProvider(IBackendLogService.class)
public class BackendLogService implements IServiceLifecycle<Object>, IBackendLogService {

    /**
     * This is a HashSet, so a callback registered twice runs once, and run order is not tied to
     * registration order.
     */
    private final Set<Action0> crashCallbackList = new HashSet<>();

    private final INetworkLogDetector mNetworkLogDetector;

    public BackendLogService() {
        mNetworkLogDetector = new NetworkLogTracker();
    }

    /**
     * Must be set before onServiceStart, which subscribes through its lifecycle.
     */
    IAndroidService mAndroidService;

    @Override
    public void onServiceLoad(Object config) {

    }

    @Override
    public void onServiceStart() {

        XCrash.InitParameters parameters = new XCrash.InitParameters();
        parameters.setAppVersion("3.2.5-rc.68");
        parameters.setLogDir(CachePathUtils.getLogDirPath());

        //java settings
        parameters.setJavaLogcatMainLines(200);
        parameters.setJavaDumpFds(false);
        parameters.setJavaDumpNetworkInfo(false);
        parameters.setJavaDumpAllThreads(false);
        // The emergency flag is ignored; the Java crash file goes through the same send path,
        // tagged java.
        parameters.setJavaCallback((log_path, emergency) -> sendCrashLogFile(log_path, CrashLogInfo.CrashType.java));

        //native settings
        parameters.setNativeLogcatMainLines(200);
        parameters.setNativeDumpElfHash(false);
        parameters.setNativeDumpFds(false);
        parameters.setNativeDumpMap(false);
        parameters.setNativeDumpNetwork(false);
        parameters.setNativeDumpAllThreads(false);
        parameters.setNativeCallback((log_path, emergency) -> sendCrashLogFile(log_path, CrashLogInfo.CrashType.so));

        //anr settings
        parameters.setAnrLogcatMainLines(200);
        parameters.setAnrDumpFds(false);
        parameters.setAnrDumpNetwork(false);
        parameters.setAnrCallback((log_path, emergency) -> sendAnrLogFile(log_path));

        //send and clear historical tombstones
        UIHandler.INSTANCE.runOnSubThread(() -> {
            // The tombstone list is taken before the 3-second pause, so files xCrash writes after
            // this point are not part of this pass. The pause and the 1-second gap per file run on
            // the sub thread, not the caller's.
            File[] old_tombstones = TombstoneManager.getAllTombstones();

            SystemClock.sleep(3000);

            // Files that match none of the three kinds are not sent, but they are still deleted
            // below.
            for (File tombstone : old_tombstones) {
                if (TombstoneManager.isJavaCrash(tombstone)) {
                    sendCrashLogFile(tombstone, CrashLogInfo.CrashType.java);
                } else if (TombstoneManager.isNativeCrash(tombstone)) {
                    sendCrashLogFile(tombstone, CrashLogInfo.CrashType.so);
                } else if (TombstoneManager.isAnr(tombstone)) {
                    sendAnrLogFile(tombstone);
                }

                SystemClock.sleep(1000);
                TombstoneManager.deleteTombstone(tombstone);
            }
        });

        // xCrash starts catching crashes only once the agree-protocol event is emitted. The
        // parameters built above are captured by this lambda.
        mAndroidService.getLifeCycle().getOnAgreeProtocol().subscribe(unused -> {
            XCrash.init(mAndroidService.getApplication(), parameters);
        });
    }

    private void sendCrashLogFile(String log_path, CrashLogInfo.CrashType crash_type) {
        sendCrashLogFile(new File(log_path), crash_type);
    }

    /**
     * Any failure while reading, logging or deleting is printed and swallowed, so this never
     * throws back into the xCrash callback.
     */
    private void sendCrashLogFile(File tombstoneFile, CrashLogInfo.CrashType crashType) {
        try {
            CrashLogInfo crashLog = new CrashLogInfo();
            crashLog.crash_type = crashType;
            crashLog.stack_msg = FileIOUtils.readFile2String(tombstoneFile);

            dumpCrash(crashLog);
            noticeCrashCallback();

            SystemClock.sleep(1500);
            TombstoneManager.deleteTombstone(tombstoneFile);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void noticeCrashCallback() {
        // One try wraps the whole loop, so a callback that throws also stops the callbacks not yet
        // reached.
        try {
            for(Action0 cb : crashCallbackList) {
                cb.call();
            }
        } catch (Throwable t) {
            // errors thrown by crash callbacks are ignored
        }
    }

    private void sendAnrLogFile(String log_path) {
        sendAnrLogFile(new File(log_path));
    }

    private void sendAnrLogFile(File tombstoneFile) {
        try {
            AnrLogInfo anrLogInfo = new AnrLogInfo();
            anrLogInfo.stack_msg = FileIOUtils.readFile2String(tombstoneFile);
            dumpAnr(anrLogInfo);

            SystemClock.sleep(1500);
            TombstoneManager.deleteTombstone(tombstoneFile);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public void dumpAnr(AnrLogInfo anrLogInfo) {
        delegateLogToVital("vital_type_anr", "anr", anrLogInfo);
    }

    @Override
    public void dumpCrash(CrashLogInfo crashLog) {
        // The event name is the crash type's enum name: java for Java crashes and so for native
        // ones.
        delegateLogToVital("vital_type_crash", crashLog.crash_type.name(), crashLog);
    }

    @Override
    public void dumpNetworkBroken(NetworkLogInfo info) {
        delegateLogToEvent("type_network_broken", info);
    }

    @Override
    public void dumpNetworkContext(NetworkContextLogInfo networkContextLogInfo) {
        delegateLogToEvent("type_network_context", networkContextLogInfo);
    }

    @Override
    public void dumpInteraction(InteractionLogInfo interactionLogInfo) {
        delegateLogToEvent("type_interaction", interactionLogInfo);
    }

    @Override
    public INetworkLogDetector getNetworkDetector() {
        return mNetworkLogDetector;
    }

    @Override
    public void registerCrashCallback(Action0 callback) {
        crashCallbackList.add(callback);
    }

    private void delegateLogToEvent(String event_name, Object info) {

        // Serialising to a JSON string and parsing it back turns the bean's fields into a
        // JSONObject map for AKLogger.
        JSONObject event_info = JSON.parseObject(JSON.toJSONString(info));
        AKLogger.event("android_old_log", event_name, event_info,
                "com.dc.angry.inner.service.internal.BackendLogService", "BackendLogService.java", 188);
    }

    private void delegateLogToVital(String vital_name, String event, Object crashInfo) {

        JSONObject crash_info = JSON.parseObject(JSON.toJSONString(crashInfo));
        AKLogger.vital(vital_name , event, crash_info);
    }
}
