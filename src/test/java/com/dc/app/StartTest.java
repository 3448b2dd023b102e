/*
 * Checks that the SDK is already running when the test body starts: ServiceFinderProxy finds the
 * service and two log lines confirm it. Then LuaActivity's six lifecycle callbacks must reach the
 * IAndroidLifeCycleDispatcher's streams in order.
 */
package com.dc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dc.angry.api.interfaces.IAndroidLifeCycleDispatcher;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Application starts the SDK; LuaActivity forwards its lifecycle to the services. */
public class StartTest extends SdkTestBase {

    @Test
    public void applicationStartsSdkAndActivityForwardsLifecycle() {
        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        assertNotNull(android);
        assertTrue(logged("SDKInitOptimize SDK init end."));
        assertTrue(logged("LuaApplication.onApplicationCreate"));

        List<String> seen = new ArrayList<>();
        IAndroidLifeCycleDispatcher events = android.getLifeCycleDispatcher();
        // The subscriptions must come before the activity is built, or create would already have
        // fired unseen.
        events.getOnCreate().subscribe(bundle -> seen.add("create"));
        events.getOnStart().subscribe(() -> seen.add("start"));
        events.getOnResume().subscribe(() -> seen.add("resume"));
        events.getOnPause().subscribe(() -> seen.add("pause"));
        events.getOnStop().subscribe(() -> seen.add("stop"));
        events.getOnDestroy().subscribe(() -> seen.add("destroy"));

        ActivityController<LuaActivity> activity = Robolectric.buildActivity(LuaActivity.class).setup();
        // setup takes the activity through create, start and resume, after which the service must
        // report this very object as current.
        assertSame(activity.get(), android.getActivity());
        activity.pause().stop().destroy();

        // An exact list, so a doubled, missing or out-of-order event fails the test.
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "destroy"), seen);
    }
}
