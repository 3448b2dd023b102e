/*
 * init returns every registration of its implementation class as ServiceProviderMetadata, one per
 * type and extra.
 */
package com.dc.angry.base.apt.api;

import com.dc.angry.base.apt.meta.ServiceProviderMetadata;

/**
 * A generated Provider$... class: lists the services of one implementation class. The dispatcher
 * finds every one through META-INF/services.
 */
public interface IGenProvider {
    ServiceProviderMetadata[] init();
}
