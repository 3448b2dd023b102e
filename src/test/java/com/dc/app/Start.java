package com.dc.app;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): Robolectric plays Android, the host here. It creates the manifest's
 * LuaApplication (which starts the SDK), then takes LuaActivity through create, start and
 * resume, and prints what the SDK logged, step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The stand-in server, up before the Application starts the SDK. */
    @BeforeClass
    public static void startServer() throws Exception {
        SdkTestBase.stubServer();
    }

    @Test
    public void start() {
        print("Application created");
        ActivityController<LuaActivity> activity = Robolectric.buildActivity(LuaActivity.class).create();
        print("LuaActivity created");
        activity.start();
        print("LuaActivity started");
        activity.resume();
        print("LuaActivity resumed");
        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        System.out.println("== current activity: " + android.getActivity());
    }

    private static void print(String step) {
        System.out.println("== " + step);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("   " + item.tag + ": " + item.msg);
        }
        ShadowLog.clear();
    }
}
