/*
 * Static helpers shared by the log tests. await polls a condition every 50 ms for up to 20 s and
 * idles Robolectric's main looper between polls. awaitRetried also moves that looper's clock one
 * second per round, so delayed work posted there comes due. rows counts the rows of a tag's
 * LogDatabase whose content matches a LIKE pattern. agree plays the protocol agreement,
 * newProcessForFileLogger resets TaiHangLog's init flag by reflection, and collector starts the
 * Collector with a TLS context built from a PKCS12 key store.
 */
package com.dc.angry.plugin_log;

import static org.junit.Assert.fail;

import android.database.Cursor;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.plugin_log.db.LogDatabase;
import com.dc.ee.mtaihang.TaiHangLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.Collector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** What the log tests share: waiting on the SDK's threads, its log databases, the collector's TLS. */
final class LogTests {

    /** Waits (20 s at most) for the condition, running what the SDK posted to the main thread. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 0);
    }

    /** As await, with the main thread's clock a second further each round: delayed retries come. */
    static void awaitRetried(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 1);
    }

    private static void await(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        // fail throws an AssertionError, which ends the loop once the 20 s deadline has passed
        // with the condition still false.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
            // With 0 only the tasks already due run. With 1 the clock gains a second each round,
            // so a retry set a minute ahead comes due after about 60 rounds, about 3 s of real
            // time at 50 ms per round, well within the deadline.
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /** The rows of a log database (tag: angry_event, angry_vital, big_data) whose content holds text. */
    static int rows(String tag, String text) {
        LogDatabase db = LogDatabase.getInstance(RuntimeEnvironment.getApplication(), tag);
        try (Cursor cursor = db.getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM log_table WHERE content LIKE ?", new Object[]{"%" + text + "%"})) {
            // COUNT(*) always yields exactly one row, even when nothing matches.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            // The instance is closed after every count, even when the query throws.
            db.close();
        }
    }

    /** The user agrees to the protocol, as the agreement dialog reports it. */
    static void agree() {
        // Both the stored flag and the lifecycle event are set, just as the agreement dialog would
        // set them.
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
    }

    /** The native file logger loads once a process; each test's app is a new process with its own cache. */
    static void newProcessForFileLogger() throws Exception {
        Field initOk = TaiHangLog.class.getDeclaredField("initOk");
        initOk.setAccessible(true);
        // Clearing the flag makes the next use of the logger initialise again.
        initOk.setBoolean(TaiHangLog.getInstance(), false);
    }

    /** The log collector of the stand-in server (started here where the server has not). */
    static Collector collector() throws Exception {
        return Collector.start(serverSsl(), true);
    }

    /** The stand-in server's TLS, with the certificate the build made. */
    private static SSLContext serverSsl() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The path is relative to the working directory, so the tests have to run from the module
        // folder after the build has made the file.
        try (InputStream in = new FileInputStream("target/stub-server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        // under Robolectric Conscrypt is (from a test's start on) the first security provider, and
        // the JDK's TLS server then fails its handshakes
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        // Passing null for the trust managers and for the random source leaves both at their
        // defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private LogTests() {
    }
}
