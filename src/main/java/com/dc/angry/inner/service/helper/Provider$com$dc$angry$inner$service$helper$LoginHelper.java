/*
 * Describes LoginHelper to the service framework as a single ServiceProviderMetadata entry. Its
 * getter is a method reference into the InstanceProvider built from LoginHelper's constructor. The
 * three lifecycle actions cast the object they receive back to LoginHelper and forward to its
 * matching hook.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers LoginHelper as the ILoginHelper; it reads the "login" section.
 */
public class Provider$com$dc$angry$inner$service$helper$LoginHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<LoginHelper> ip = new InstanceProvider<>(LoginHelper::new);
        // Left empty because LoginHelper has no fields for other services to be bound into.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        // Registered with an empty path, unlike the pay helper's "helper/pay".
                        this.path = "";
                        this.serviceType = ILoginHelper.class;
                        this.extra = "";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }
                }
        };
    }

    /**
     * The login section is read as LoginHelper.Config and passed on; a null result leaves
     * LoginHelper's defaults in place.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((LoginHelper) o).onServiceLoad(manager.read("login", LoginHelper.Config.class));
    }

    private static void startService(Object o) {
        ((LoginHelper) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((LoginHelper) o).onServiceUnload();
    }
}
