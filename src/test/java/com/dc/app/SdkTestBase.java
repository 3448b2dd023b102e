/*
 * Base class for the SDK tests. It starts the shared StubServer once per class. After each test it
 * waits for the game gateway to settle, then clears the SDK's static instance map, the service
 * dispatcher, the background looper, DianchuSdk's instance, the gateway health checker and the
 * gateway requesters, so the next test's Application builds a fresh SDK. Its helpers turn an ITask
 * into a blocking result or error, read captchas from the server, restart the SDK over stored
 * state and search Robolectric's captured log.
 */
package com.dc.app;

import android.util.SparseArray;

import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.facade.SDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric starts the manifest's LuaApplication before each test, and so the SDK. The SDK is
 * one per process, so each test drops it afterwards for the next test's Application to start anew.
 * The stand-in server is started before the first Application (once for all tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        stubServer();
    }

    /**
     * The stand-in server, one per JVM: Robolectric loads the test classes once per sandbox (each
     * test @Config its own), so the server's class is taken from the JVM's own class loader.
     */
    protected static Object stubServer() throws Exception {
        // start() is looked up and invoked on every call, including from sentTo, which then calls
        // sentTo on the object returned here.
        return ClassLoader.getSystemClassLoader().loadClass("stub.server.StubServer").getMethod("start").invoke(null);
    }

    @After
    public void dropSdk() throws Exception {
        // This wait must come before the statics below are cleared.
        gameGatewaySettled();
        // The field is read with get(null), so it is static; clearing the SparseArray drops every
        // SDK instance it holds.
        java.lang.reflect.Field field = SDK.class.getDeclaredField("sdkInstanceMap");
        field.setAccessible(true);
        ((SparseArray<?>) field.get(null)).clear();
        com.dc.angry.api.service.ServiceFinderProxy.setupServiceDispatcher(null);
        // the SDK's background work (DianchuSdk's initialize) ends before its instance goes
        org.robolectric.Shadows.shadowOf(com.dc.angry.utils.time.SingleThread.INSTANCE.getLooper()).idle();
        // Nulled only after the looper has idled, so the initialize that runs there still finds
        // its instance.
        com.dc.angry.plugin_lp_dianchu.DianchuSdk.instance = null;
        // the game gateway's links and health checker are static: they go with the SDK
        com.dc.angry.game_gateway.GatewayHealthChecker checker = com.dc.angry.game_gateway.GatewayHealthChecker.Companion.getInstance();
        // Pending messages are cancelled before the instance field is nulled, because after that
        // nothing here can reach the checker.
        if (checker != null) checker.cancelAllMessages();
        field = com.dc.angry.game_gateway.GatewayHealthChecker.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        // replaceAll keeps the keys but maps every requester to null after detaching its listener
        // and destroying its transmitter; the null checks cover entries that an earlier test
        // already nulled.
        com.dc.angry.game_gateway.GameGatewayServiceImpl.mRequesterMap.replaceAll((type, requester) -> {
            if (requester != null) requester.removeGatewayConnectListener();
            if (requester != null) requester.destroyTransmitter();
            return null;
        });
    }

    /**
     * Waits (up to 10 s) for the game gateway's start to settle: its connect, the retry pass after
     * it and the tcp keep-alive's round. Each SDK starts one, and one left running would reach the
     * static links of the next test's SDK.
     */
    protected static void gameGatewaySettled() throws Exception {
        // Polls every 25 ms for at most 400 rounds (10 s). It stops early once the log shows
        // init_2012, or shows init_2011 together with the retry line and either tcp requester
        // outcome. It returns normally even if none of these appears.
        for (int i = 0; i < 400 && !logged("android_init/init_2012") && !(logged("android_init/init_2011")
                && logged("request retry again (GameGatewayServiceImpl") && (logged("tcp 重新获取请求器 success") || logged("tcp 重新获取请求器 error"))); i++) {
            Thread.sleep(25);
        }
    }

    /** The captcha the stand-in user center sent last to a phone or email address, or null. */
    protected static String sentTo(String address) {
        try {
            Object server = stubServer();
            // Any reflection failure becomes an AssertionError, so callers need no throws clause.
            return (String) server.getClass().getMethod("sentTo", String.class).invoke(server, address);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app started again: a new SDK over what the last one stored. */
    protected static void restartApp() throws Exception {
        // The anonymous subclass exists only because the class is abstract; dropSdk then runs just
        // as it does after a test.
        new SdkTestBase() { }.dropSdk();
        LuaApplication app = (LuaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // init and then onApplicationCreate, both on the Application object that Robolectric
        // already created.
        SDK.Companion.getInstance().init(app);
        SDK.Companion.getInstance().onApplicationCreate();
    }

    /** The task's result (waits up to 60 s); its error is thrown. */
    protected static <T> T result(ITask<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The task may call back on any thread, and the future carries the outcome to this one.
        // This thread then blocks in get, so a task whose answer needs the main looper pumped
        // times out here; TaskResult covers that case.
        task.await(new Tasker.StubAwait<T>() {
            @Override
            public void onSuccess(T t) {
                result.complete(t);
            }

            @Override
            public void onError(Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped so callers see the task's own exception; a cause
            // that is an Error stays wrapped. A timeout throws TimeoutException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The task's error, which must come. */
    protected static Throwable error(ITask<?> task) throws Exception {
        try {
            result(task);
        } catch (Exception e) {
            return e;
        }
        // This throw sits outside the try, so a success is reported rather than returned; a
        // TimeoutException from result is returned as the error.
        throw new AssertionError("the task succeeded");
    }

    /**
     * Scans every captured log message for the substring and returns true on the first hit; a null
     * message is skipped.
     */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
