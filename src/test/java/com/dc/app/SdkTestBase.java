package com.dc.app;

import android.util.SparseArray;

import com.dc.angry.facade.SDK;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric starts the manifest's LuaApplication before each test, and so the SDK. The SDK is
 * one per process, so each test drops it afterwards for the next test's Application to start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    @After
    public void dropSdk() throws Exception {
        java.lang.reflect.Field field = SDK.class.getDeclaredField("sdkInstanceMap");
        field.setAccessible(true);
        ((SparseArray<?>) field.get(null)).clear();
        // the SDK's background work (DianchuSdk's initialize) ends before its instance goes
        org.robolectric.Shadows.shadowOf(com.dc.angry.utils.time.SingleThread.INSTANCE.getLooper()).idle();
        com.dc.angry.plugin_lp_dianchu.DianchuSdk.instance = null;
    }

    /** The app started again: a new SDK over what the last one stored. */
    protected static void restartApp() throws Exception {
        new SdkTestBase() { }.dropSdk();
        LuaApplication app = (LuaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        SDK.Companion.getInstance().init(app);
        SDK.Companion.getInstance().onApplicationCreate();
    }

    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
