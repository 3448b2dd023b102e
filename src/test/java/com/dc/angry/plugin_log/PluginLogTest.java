/*
 * Checks that the event delegates, the big-data monitor, the OAID lookup, the crash handler, the
 * network tracker and the attribution services each write their records. The collector refuses for
 * the whole class, so records stay in the angry_event, angry_vital and big_data databases where
 * rows counts them. Only the first test lets uploads through for a while, and it refuses again
 * before it ends. Tests that need the user's agreement call agree first. The attribution test also
 * checks the state from before agreement.
 */
package com.dc.angry.plugin_log;

import static com.dc.angry.plugin_log.LogTests.agree;
import static com.dc.angry.plugin_log.LogTests.await;
import static com.dc.angry.plugin_log.LogTests.awaitRetried;
import static com.dc.angry.plugin_log.LogTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.angry.abstraction.impl.log.operator.AdEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.BigDataPayEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.InitEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.LaunchEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.LoginEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.PayEventDelegate;
import com.dc.angry.abstraction.impl.log.operator.TempOldEventDelegate;
import com.dc.angry.api.bean.log.NetworkLogInfo;
import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.ITrackingIO;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.app.SdkTestBase;
import com.reyun.tracking.sdk.Tracking;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.Collector;

/** Event delegates, big-data monitor, OAID, crash and network log, attribution. */
public class PluginLogTest extends SdkTestBase {

    /** The records, those of each app's start too, stay in their databases, where the test looks for them. */
    @BeforeClass
    public static void collectorRefuses() throws Exception {
        // Static class-level setup, so the refusal covers the app start of every test in this
        // class.
        LogTests.collector().refuse(true);
    }

    @AfterClass
    public static void collectorKeeps() throws Exception {
        // The collector is left keeping uploads for the test classes that run after this one.
        LogTests.collector().refuse(false);
    }

    /** SDK.init fires them before the log service can take them. */
    @Test
    public void theStartsEventsAreStoredThenUploadedOnceEach() throws Exception {
        // The init events are expected to carry the application object's hashCode as their
        // traceId.
        String trace = "\"traceId\":\"" + RuntimeEnvironment.getApplication().hashCode() + "\"";
        // Each % splits a pattern into parts that must appear in order. One launch_3000 row must
        // have duration 0, one init_2000 row must have duration 0 and one must carry the trace,
        // and one init_2001 row must carry the trace.
        await("the start's events", () -> rows("angry_event", "launch_3000%\"duration\":0") == 1
                && rows("angry_event", "init_2000%\"duration\":0") == 1 && rows("angry_event", "init_2000%" + trace) == 1
                && rows("angry_event", "init_2001%" + trace) == 1);
        // Exactly one row each in total, so no start event was stored twice.
        assertEquals(1, rows("angry_event", "launch_3000"));
        assertEquals(1, rows("angry_event", "init_2001"));

        Collector collector = LogTests.collector();
        // Uploads are allowed only inside this try. The finally block refuses again, so the later
        // tests still find their rows.
        collector.refuse(false);
        try {
            // All three start events must be deleted, and a kept post must hold init_2001 together
            // with the trace.
            awaitRetried("the start's events uploaded", () -> rows("angry_event", "launch_3000") + rows("angry_event", "init_2000") + rows("angry_event", "init_2001") == 0
                    && collector.posts().stream().anyMatch(post -> post.kept && post.body.toJSONString().contains("init_2001")
                    && post.body.toJSONString().contains(trace)));
        } finally {
            collector.refuse(true);
        }
    }

    @Test
    public void eachEventDelegateRecordsItsEvent() throws Exception {
        // Each delegate is called once with its own order and trace ids, so every resulting row
        // can be found by its id.
        InitEventDelegate.logGameInitSuccess();
        LaunchEventDelegate.INSTANCE.recordAppVisible(RuntimeEnvironment.getApplication());
        LoginEventDelegate.logLoginStart("guest", false);
        AdEventDelegate.logAdNoCached(2);
        PayEventDelegate.logStartThirdPay("alipay", "order-15", "trace-15");
        PayEventDelegate.logCreateOrderOtherReasonFailed("alipay", "no network", "trace-15b");
        PayEventDelegate.logExistUnconsumedOrder("alipay", "order-15c", "trace-15c");
        PayEventDelegate.logProcessFailed("alipay", "trace-15d", "pay cancelled");
        TempOldEventDelegate.purchaseSuccess("alipay", "default", new IPayService.Role(), "order-15");
        BigDataPayEventDelegate.purchaseSuccess("order-15", Collections.singletonMap("game", "delegates"), "default");

        await("the delegates' events", () -> rows("angry_event", "init_2011") >= 1 && rows("angry_event", "launch_3001") == 1
                && rows("angry_event", "login_start") == 1 && rows("angry_event", "ad_no_cached") == 1
                && rows("angry_event", "pay_1012") == 1 && rows("angry_event", "purchase_success") == 1
                && rows("big_data", "purchase_success") == 1);
        assertEquals(1, rows("angry_event", "\"trace_id\":\"trace-15\""));
        // These records are awaited on their own, so they may be written after the first set has
        // appeared.
        await("the failed order's event", () -> rows("angry_event", "\"trace_id\":\"trace-15b\"") == 1);
        assertEquals(1, rows("angry_event", "\"error\":\"no network\""));
        await("the unconsumed and failed pays' events", () -> rows("angry_event", "\"order_id\":\"order-15c\"") == 1
                && rows("angry_event", "\"trace_id\":\"trace-15d\"") == 1);
        assertEquals(1, rows("angry_event", "\"trace_id\":\"trace-15c\""));
        assertEquals(1, rows("angry_event", "\"error\":\"pay cancelled\""));
        assertEquals(1, rows("big_data", "\"game\":\"delegates\""));
    }

    @Test
    public void afterAgreementTheMonitorReportsClientOpenAndSendsCustomEvents() throws Exception {
        // The monitor reports client_open only after agreement, so agree comes before the custom
        // event.
        agree();
        Map<String, Object> data = new HashMap<>();
        data.put("step", "custom");
        ServiceFinderProxy.findService(IBigDataMonitorService.class).doMonitor("after_protocol", data);

        String deviceId = ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId();
        await("client open and the custom record", () -> rows("big_data", "client_open") == 1
                && rows("big_data", "\"step\":\"custom\"") == 1);
        assertEquals(1, rows("big_data", "\"msg_tag\":\"after_protocol\""));
        // Both records, client_open and the custom one, carry the device id, which makes 2.
        assertEquals(2, rows("big_data", "\"device_id\":\"" + deviceId + "\""));
    }

    @Test
    public void oaidComesFromTheMsaSdkAndIsKept() throws Exception {
        AtomicReference<String> oaid = new AtomicReference<>();
        // Only onSuccess is overridden. The AtomicReference carries the value to the polling
        // thread.
        ServiceFinderProxy.findService(IMsaMdidService.class).getMdidOaid().await(new com.dc.angry.base.task.Tasker.StubAwait<String>() {
            @Override
            public void onSuccess(String value) {
                oaid.set(value);
            }
        });
        await("the OAID", () -> oaid.get() != null);

        assertFalse(oaid.get().isEmpty());
        // The OAID is kept in PreferManager under oaid_key, with the same value that was returned.
        assertEquals(oaid.get(), PreferManager.get("oaid_key", ""));
    }

    @Test
    public void aJavaCrashReachesTheVitalLogAndTheTrackerRecordsABrokenCall() throws Exception {
        agree();
        // The installed default handler is called directly with a new, unstarted thread, so no
        // real thread dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("game"), new IllegalStateException("test crash"));
        await("the crash's vital record", () -> rows("angry_vital", "test crash") == 1);
        // The crash row is marked with vital_id java.
        assertEquals(1, rows("angry_vital", "\"vital_id\":\"java\""));

        INetworkLogDetector tracker = ServiceFinderProxy.findService(IBackendLogService.class).getNetworkDetector();
        NetworkLogInfo call = new NetworkLogInfo();
        call.req_host = "broken.host";
        call.req_port = "443";
        // A call that starts and ends with no response info in between is recorded as broken, and
        // the tracker then drops its entry.
        tracker.start("call-1", call);
        tracker.end("call-1");
        await("the broken call's event", () -> rows("angry_event", "type_network_broken") == 1 && rows("angry_event", "broken.host") == 1);
        assertNull(tracker.getLogInfo("call-1"));
    }

    @Test
    public void appsFlyerAndTrackingIoForwardAfterAgreement() throws Exception {
        IAppsFlyer appsFlyer = ServiceFinderProxy.findService(IAppsFlyer.class);
        // Before agreement the AppsFlyer id is empty.
        assertEquals("", appsFlyer.getAppsflyerId());

        agree();
        String deviceId = ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId();
        ServiceFinderProxy.findService(ITrackingIO.class).setEvent("tracked_event");

        assertFalse(appsFlyer.getAppsflyerId().isEmpty());
        // Tracking keeps the calls it received as text records, and the test expects an init, a
        // register with the device id, and the event.
        assertTrue(Tracking.getRecords().contains("init wsy_android_reyun,_default_,appList=false"));
        assertTrue(Tracking.getRecords().contains("register angry/" + deviceId));
        assertTrue(Tracking.getRecords().contains("event tracked_event"));
    }
}
