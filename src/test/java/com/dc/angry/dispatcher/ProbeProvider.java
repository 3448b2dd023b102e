/*
 * Test provider written in the same shape as the generated ones: one InstanceProvider and one
 * findings list are shared by two metadata entries. The entries are IProbe with no group and
 * IProbeInner in group "probe" named "named". Its hooks count loads and starts on the shared Probe
 * and store the config it reads. This lets DispatcherRulesTest observe injection, lookup by group
 * and name, and single initialisation.
 */
package com.dc.angry.dispatcher;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A Provider in the generated style for the dispatcher's tests: one Probe under two types, the
 * second in group "probe" named "named"; it finds IAndroidService and an unregistered Runnable.
 */
public class ProbeProvider implements IGenProvider {

    public interface IProbe {
        Probe self();
    }

    public interface IProbeInner {
        int starts();
    }

    public static class Probe implements IProbe, IProbeInner {
        public IAndroidService android;
        /**
         * The non-null default lets the test tell an injected null apart from a binder that never
         * ran.
         */
        public Runnable missing = () -> { };
        public Object config;
        int loads;
        int starts;

        @Override
        public Probe self() {
            return this;
        }

        @Override
        public int starts() {
            return starts;
        }
    }

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<Probe> ip = new InstanceProvider<>(Probe::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The curried lambda takes the instance, then the found service; s is assigned directly to
        // the typed field.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> s -> ((Probe) o).android = s));
        findings.add(ServiceFindingMetadata.create("", Runnable.class, "", o -> s -> ((Probe) o).missing = s));
        // Passing the same ip and findings to both entries is what makes the dispatcher see one
        // instance under two types.
        return new ServiceProviderMetadata[]{entry(ip, findings, "", IProbe.class, ""),
                entry(ip, findings, "probe", IProbeInner.class, "named")};
    }

    /**
     * The group becomes the metadata path and the name becomes the extra, matching how
     * DispatcherRulesTest looks IProbeInner up.
     */
    private static ServiceProviderMetadata entry(InstanceProvider<Probe> ip, List<ServiceFindingMetadata> findings,
                                                 String group, Class<?> type, String name) {
        return new ServiceProviderMetadata() {
            {
                path = group;
                serviceType = type;
                extra = name;
                serviceGetter = ip::getSingleTon;
                initialType = InitialType.JUST;
                serviceFindings = findings;
                // Counting here, instead of only storing the config, is what lets the test prove
                // the load ran once across both entries.
                onLoadAction = (o, manager) -> {
                    ((Probe) o).loads++;
                    ((Probe) o).config = manager.read("", Object.class);
                };
                onStartAction = o -> ((Probe) o).starts++;
                onUnloadAction = o -> { };
            }
        };
    }
}
