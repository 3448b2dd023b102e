/*
 * Registers TrackingIO with the service framework as one ServiceProviderMetadata that exposes it
 * as ITrackingIO. The TrackingIO instance comes from an InstanceProvider, and the metadata lists
 * two dependency findings. Each finding carries a binder: given the instance, it returns a
 * callback that writes the found IAndroidService or IDeviceService into TrackingIO's
 * package-private field. On load, the config manager reads the "plugin_m_tracking" entry as
 * TrackingIO.Config and passes it to onServiceLoad. Start and unload forward to onServiceStart and
 * onServiceUnload. Every callback casts its Object argument to TrackingIO, so a different object
 * would fail with ClassCastException.
 */
package com.dc.tracking;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ITrackingIO;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$tracking$TrackingIO implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // The constructor reference is only stored here, so no TrackingIO is built until ip is
        // asked for an instance.
        InstanceProvider<TrackingIO> ip = new InstanceProvider<>(TrackingIO::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The lambda defers binding: the framework supplies the target object later and gets back
        // an Action1 that sets the field when the found service arrives.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = ITrackingIO.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        // The config is read from the manager at load time, not when this metadata
                        // is built.
                        this.onLoadAction = (o, manager) -> applyConfig(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }

                    private void applyConfig(Object o, IConfigManager manager) {
                        ((TrackingIO) o).onServiceLoad(manager.read("plugin_m_tracking", TrackingIO.Config.class));
                    }

                    private void startService(Object o) {
                        ((TrackingIO) o).onServiceStart();
                    }

                    private void unloadService(Object o) {
                        ((TrackingIO) o).onServiceUnload();
                    }
                }
        };
    }

    private static void setAndroidService(Object o, IAndroidService androidService) {
        ((TrackingIO) o).androidService = androidService;
    }

    /**
     * The returned action captures o, and the cast of service happens only when the action runs,
     * so a service of the wrong type fails then and not at registration.
     */
    private static Action1 androidServiceBinder(Object o) {
        return service -> setAndroidService(o, (IAndroidService) service);
    }

    private static Action1 deviceServiceBinder(Object o) {
        return service -> setDeviceService(o, (IDeviceService) service);
    }

    private static void setDeviceService(Object o, IDeviceService deviceService) {
        ((TrackingIO) o).deviceService = deviceService;
    }
}
