/*
 * Describes the zstd compress handler to the service loader. Under path "net" it offers a
 * ZstdCompressHandler as the ICompressHandler with the extra "ZSTD". The handler is built by its
 * no-argument constructor and handed out through the InstanceProvider's getSingleTon.
 */
package com.dc.angryframework.zstdwrap;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers ZstdCompressHandler as the ICompressHandler named "ZSTD" in group "net".
 */
public class Provider$com$dc$angryframework$zstdwrap$ZstdCompressHandler implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // The provider is made once per init call and wraps the constructor reference.
        InstanceProvider<ZstdCompressHandler> ip = new InstanceProvider<>(ZstdCompressHandler::new);
        // The handler looks up no other services, so the list stays empty.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "net";
                        this.serviceType = ICompressHandler.class;
                        this.extra = "ZSTD";
                        this.serviceGetter = ip::getSingleTon;
                        this.initialType = InitialType.JUST;
                        this.serviceFindings = findings;
                        // The load, start and unload hooks go to the empty methods below, so the
                        // handler needs no setup or teardown.
                        this.onLoadAction = (o, manager) -> loadService(o, manager);
                        this.onStartAction = o -> startService(o);
                        this.onUnloadAction = o -> unloadService(o);
                    }
                }
        };
    }

    private static void loadService(Object o, IConfigManager manager) {
    }

    private static void startService(Object o) {
    }

    private static void unloadService(Object o) {
    }
}
