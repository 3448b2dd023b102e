/*
 * Registers a LogServiceImpl under two service types, ILogService and IDoMonitorService, and both
 * entries take their getter from one shared InstanceProvider. Each dependency finding names a
 * service type and a binder. Given the host object, the binder returns an action that writes the
 * found service into the matching LogServiceImpl field. The compress handler is the only lookup
 * with a path ("net") and an extra ("ZSTD"). The lifecycle hooks cast the host back to
 * LogServiceImpl. On load they read the "plugin_extra_log" config section as
 * LogServiceImpl.Config; on start and unload they forward to the service.
 */
package com.dc.angry.plugin_log;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDataProcessorService;
import com.dc.angry.api.service.internal.IDoMonitorService;
import com.dc.angry.api.service.internal.ILogService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_log$LogServiceImpl implements IGenProvider {

	@Override
	public ServiceProviderMetadata[] init() {
		// The constructor reference is wrapped here once, so both metadata entries below draw
		// their instance from this same provider.
		InstanceProvider<LogServiceImpl> instanceProvider = new InstanceProvider<>(LogServiceImpl::new);
		List<ServiceFindingMetadata> finding0 = new ArrayList<>();
		// Empty path and extra strings are passed through unchanged for the first four lookups.
		finding0.add(ServiceFindingMetadata.create("", IPackageService.class, "", o -> packageServiceBinder(o)));
		finding0.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
		finding0.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> deviceServiceBinder(o)));
		finding0.add(ServiceFindingMetadata.create("", IDataProcessorService.class, "", o -> dataProcessorServiceBinder(o)));
		finding0.add(ServiceFindingMetadata.create("net", ICompressHandler.class, "ZSTD", o -> compressHandlerBinder(o)));

		return new ServiceProviderMetadata[] {
			new ServiceProviderMetadata() {{
				this.path = "";
				this.serviceType = ILogService.class;
				this.extra = "";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				// The same list object is assigned to both entries, so a change made to it through
				// one entry is seen by the other.
				this.serviceFindings = finding0;
				this.onLoadAction = (o, manager) -> onLoad(o, manager);
				this.onStartAction = o -> onStart(o);
				this.onUnloadAction = o -> onUnload(o);
			}

			// The cast relies on serviceGetter handing back the LogServiceImpl built by the
			// provider; any other object throws ClassCastException.
			private static void onLoad(Object o, IConfigManager manager) {
				((LogServiceImpl) o).onServiceLoad(manager.read("plugin_extra_log", LogServiceImpl.Config.class));
			}

			private static void onStart(Object o) {
				((LogServiceImpl) o).onServiceStart();
			}

			private static void onUnload(Object o) {
				((LogServiceImpl) o).onServiceUnload();
			}
		

		},
		new ServiceProviderMetadata() {{
				this.path = "";
				this.serviceType = IDoMonitorService.class;
				this.extra = "";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = finding0;
				this.onLoadAction = (o, manager) -> onLoad(o, manager);
				this.onStartAction = o -> onStart(o);
				this.onUnloadAction = o -> onUnload(o);
			}

			private static void onLoad(Object o, IConfigManager manager) {
				((LogServiceImpl) o).onServiceLoad(manager.read("plugin_extra_log", LogServiceImpl.Config.class));
			}

			private static void onStart(Object o) {
				((LogServiceImpl) o).onServiceStart();
			}

			private static void onUnload(Object o) {
				((LogServiceImpl) o).onServiceUnload();
			}
		

		},
	};
	}

	/**
	 * The setters write directly into LogServiceImpl fields, so those fields must stay accessible
	 * from this package and keep these names.
	 */
	private static void setPackageService(Object host, IPackageService dep) {
		((LogServiceImpl) host).packageService = dep;
	}

	/**
	 * The binder captures the host now and delays the assignment until the framework passes in the
	 * found service.
	 */
	private static Action1<IPackageService> packageServiceBinder(Object host) {
		return service -> setPackageService(host, service);
	}

	private static void setAndroidService(Object host, IAndroidService dep) {
		((LogServiceImpl) host).androidService = dep;
	}

	private static Action1<IAndroidService> androidServiceBinder(Object host) {
		return service -> setAndroidService(host, service);
	}

	private static void setDeviceService(Object host, IDeviceService dep) {
		((LogServiceImpl) host).deviceService = dep;
	}

	private static Action1<IDeviceService> deviceServiceBinder(Object host) {
		return service -> setDeviceService(host, service);
	}

	private static void setDataProcessorService(Object host, IDataProcessorService dep) {
		((LogServiceImpl) host).dataProcessorService = dep;
	}

	private static Action1<IDataProcessorService> dataProcessorServiceBinder(Object host) {
		return service -> setDataProcessorService(host, service);
	}

	/**
	 * Receives whichever ICompressHandler matched the "net" path and "ZSTD" extra in the findings
	 * list.
	 */
	private static Action1<ICompressHandler> compressHandlerBinder(Object host) {
		return handler -> setCompressHandler(host, handler);
	}

	private static void setCompressHandler(Object host, ICompressHandler dep) {
		((LogServiceImpl) host).compressHandler = dep;
	}
}
