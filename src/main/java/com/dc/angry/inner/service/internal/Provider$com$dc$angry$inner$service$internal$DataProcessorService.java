/*
 * Tells the service framework how to build DataProcessorService, inject its ZSTD handler and feed
 * it configuration. The finding looks up an ICompressHandler by group and name, and its binder
 * stores the result in mZstdHandler, which compress and decompress use for the ZSTD case. Loading
 * reads the "data_processor" section into DataProcessorService.Config, whose compress_type key
 * sets the default compression. Start and unload forward to the service's empty lifecycle methods.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.internal.IDataProcessorService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers DataProcessorService as the IDataProcessorService; it finds the "ZSTD" compress handler of group "net" and reads the "data_processor" section.
 */
public class Provider$com$dc$angry$inner$service$internal$DataProcessorService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<DataProcessorService> ip = new InstanceProvider<>(DataProcessorService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // mZstdHandler is written only through this binder.
        findings.add(ServiceFindingMetadata.create("net", ICompressHandler.class, "ZSTD", o -> zstdHandlerBinder(o)));
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        this.path = "";
                        this.serviceType = IDataProcessorService.class;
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
     * The section is read as a Config; a null result keeps NONE_COMPRESS, because onServiceLoad
     * checks for null.
     */
    private static void loadService(Object o, IConfigManager manager) {
        ((DataProcessorService) o).onServiceLoad(manager.read("data_processor", DataProcessorService.Config.class));
    }

    private static void startService(Object o) {
        ((DataProcessorService) o).onServiceStart();
    }

    private static void unloadService(Object o) {
        ((DataProcessorService) o).onServiceUnload();
    }

    private static Action1 zstdHandlerBinder(Object o) {
        // Casts the found service to ICompressHandler, so a finding that yields another type
        // throws ClassCastException.
        return service -> ((DataProcessorService) o).mZstdHandler = (ICompressHandler) service;
    }
}
