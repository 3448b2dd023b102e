/*
 * Checks SDK.getService. It hands out a java.lang.reflect.Proxy for IAndroidService whose context
 * has the app's package, and ServiceFinderProxy.revertService unwraps that proxy to an
 * AndroidService instance. An unknown name or an unregistered interface gives null.
 */
package com.dc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.facade.SDK;

import org.junit.Test;

import java.lang.reflect.Proxy;

/** The game's lookups. */
public class ServiceLookupTest extends SdkTestBase {

    @Test
    public void gameFindsServicesAndRevertsProxies() {
        // The empty name selects the registration that exists; "other" below has none.
        IAndroidService android = SDK.Companion.getInstance().getService(IAndroidService.class, "");
        assertTrue(Proxy.isProxyClass(android.getClass()));
        assertEquals("com.wang.jiaowowansuiye", android.getContext().getPackageName());

        Object instance = ServiceFinderProxy.revertService(android);
        assertEquals("com.dc.angry.inner.service.internal.AndroidService", instance.getClass().getName());

        assertNull(SDK.Companion.getInstance().getService(IAndroidService.class, "other"));
        assertNull(SDK.Companion.getInstance().getService(Runnable.class, ""));
    }
}
