/*
 * Checks the service dispatcher's rules against ProbeProvider: found services are injected, and a
 * finding with no registered provider leaves null. A type registered under a group and name is
 * found only when both are given. One instance registered under two types is loaded and started
 * once.
 */
package com.dc.angry.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.dispatcher.ProbeProvider.IProbe;
import com.dc.angry.dispatcher.ProbeProvider.IProbeInner;
import com.dc.angry.dispatcher.ProbeProvider.Probe;
import com.dc.app.SdkTestBase;

import org.junit.Test;

import java.util.Collections;

/** The dispatcher's rules, on the Provider of ProbeProvider found through META-INF/services. */
public class DispatcherRulesTest extends SdkTestBase {

    @Test
    public void findingsAreInjectedAndAnAbsentOneIsNull() {
        Probe probe = ServiceFinderProxy.findService(IProbe.class).self();
        assertNotNull(probe.android);
        // Probe.missing starts as a no-op lambda, so null here shows the binder for the
        // unregistered Runnable ran and wrote null.
        assertNull(probe.missing);
        assertNotNull(probe.config);
    }

    @Test
    public void namedAndGroupedLookups() {
        IProbeInner inner = ServiceFinderProxy.findService("probe", IProbeInner.class, "named");
        assertSame(ServiceFinderProxy.findService(IProbe.class).self(), ServiceFinderProxy.revertService(inner));
        // The group alone or the name alone finds nothing; only the full group, type and name
        // triple in the line above resolves.
        assertNull(ServiceFinderProxy.findService("probe", IProbeInner.class));
        assertNull(ServiceFinderProxy.findService(IProbeInner.class, "named"));
        assertEquals(Collections.singletonList("named"),
                ServiceFinderProxy.getServiceDispatcher().getServiceContainerWithGroup("probe").getExtras(IProbeInner.class));
    }

    @Test
    public void oneInstanceUnderTwoTypesLoadsAndStartsOnce() {
        Probe probe = ServiceFinderProxy.findService(IProbe.class).self();
        // Both metadata entries point at the same singleton, yet the load hook ran only once.
        assertEquals(1, probe.loads);
        assertEquals(1, ServiceFinderProxy.findService("probe", IProbeInner.class, "named").starts());
    }
}
