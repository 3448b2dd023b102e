package com.dc.angry.plugin_dc_protocol;

import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;

import java.util.ArrayList;

/**
 * Stands for issue 6's BigDataMonitorService (plugin_m_dc_refactor) until that is on main, so that
 * ProtocolService's agree and refuse can report; the real one, registered after it, replaces it.
 * Remove this (and its line in src/test/resources/META-INF/services) once the real one is built.
 */
public class BigDataMonitorPlaceholder implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        IBigDataMonitorService placeholder = (tag, extra) -> { };
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {
                path = "";
                serviceType = IBigDataMonitorService.class;
                extra = "";
                serviceGetter = () -> placeholder;
                initialType = InitialType.JUST;
                serviceFindings = new ArrayList<>();
            }
        }};
    }
}
