/*
 * Registers one PushService object with the service framework under two service types,
 * IPushService and IPushInnerService, and describes how the framework wires it up. Both entries
 * share one InstanceProvider and one list of dependency findings. Each finding pairs a required
 * service type with a factory that takes the PushService object and returns an action; when the
 * framework supplies the dependency, the action stores it in the matching package-visible field.
 * The lifecycle callbacks cast the framework's Object back to PushService and forward load, start
 * and unload to it.
 */
package com.dc.angry.plugin_push;

import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/** 此类由 APT 自动生成, **禁止**手动修改 */
public class Provider$com$dc$angry$plugin_push$PushService implements IGenProvider {
    public ServiceProviderMetadata[] init() {
        // Both serviceGetter lambdas below call getSingleTon on this one ip, so both service types
        // resolve through the same provider built from PushService::new.
        InstanceProvider ip = new InstanceProvider<>(PushService::new);
        
        // One list object is assigned as serviceFindings in both entries, so either entry's
        // findings inject into the same fields.
        List findings =  new ArrayList<>();
        // Each lambda receives the PushService object and returns the Action1 that later assigns
        // the found dependency to it.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> bindAndroidService(o)));
        findings.add(ServiceFindingMetadata.create("", IGameGatewayService.class, "", o -> bindGameGatewayService(o)));

        // The two entries differ only in serviceType; every other field and helper is the same.
        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {{
                    path = "";
                    serviceType = IPushService.class;
                    extra = "";
                    serviceGetter = () -> ip.getSingleTon();
                    initialType = InitialType.JUST;
                    serviceFindings = findings;
                    // Reads configuration as a plain Object before handing it to onServiceLoad, so
                    // no typed config class is required.
                    onLoadAction = (o, manager) -> callOnServiceLoad(o, manager);
                    onStartAction = o -> callOnServiceStart(o);
                    onUnloadAction = o -> callOnServiceUnload(o);
                }
                // The cast throws ClassCastException if the framework passes anything other than
                // the PushService from ip.
                private void callOnServiceLoad(Object o, IConfigManager manager) {
                    ((PushService) o).onServiceLoad(manager.read("", Object.class));
                }

                private void callOnServiceStart(Object o) {
                    ((PushService) o).onServiceStart();
                }

                private void callOnServiceUnload(Object o) {
                    ((PushService) o).onServiceUnload();
                }
            },
                new ServiceProviderMetadata() {{
                    path = "";
                    serviceType = IPushInnerService.class;
                    extra = "";
                    serviceGetter = () -> ip.getSingleTon();
                    initialType = InitialType.JUST;
                    serviceFindings = findings;
                    onLoadAction = (o, manager) -> callOnServiceLoad(o, manager);
                    onStartAction = o -> callOnServiceStart(o);
                    onUnloadAction = o -> callOnServiceUnload(o);
                }
                private void callOnServiceLoad(Object o, IConfigManager manager) {
                    ((PushService) o).onServiceLoad(manager.read("", Object.class));
                }

                private void callOnServiceStart(Object o) {
                    ((PushService) o).onServiceStart();
                }

                private void callOnServiceUnload(Object o) {
                    ((PushService) o).onServiceUnload();
                }
            }
        };
    }

    /**
     * Writes straight into the package-private field, which only works because this class shares
     * PushService's package.
     */
    private static void setAndroidService(Object o, IAndroidService mAndroidService) {
        ((PushService)o).mAndroidService = mAndroidService;
    }

    /**
     * Returns a deferred setter: o is fixed now, and the dependency obj arrives later when the
     * action runs; a non-IAndroidService obj fails the cast then.
     */
    private static Action1 bindAndroidService(Object o) {
        return obj -> setAndroidService(o, (IAndroidService) obj);
    }

    private static Action1 bindGameGatewayService(Object o) {
        return obj -> setGameGatewayService(o, (IGameGatewayService) obj);
    }

    private static void setGameGatewayService(Object o, IGameGatewayService gameGatewayService) {
        ((PushService)o).gameGatewayService = gameGatewayService;
    }
}
