package com.dc.angry.api.service;

import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.utils.common.ExHandleUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * @desc:所有服务接口的统一查找入口
 */
public class ServiceFinderProxy {

    /**
     * Process-wide dispatcher that every findService overload reads, so setupServiceDispatcher
     * must run before the first lookup.
     */
    private static IDispatcherService dispatchService;

    public static IDispatcherService getServiceDispatcher() {
        return dispatchService;
    }

    public static void setupServiceDispatcher(IDispatcherService service) {
        dispatchService = service;
    }

    /**
     * 默认组，默认服务
     *
     * @param type 具体服务
     * @param <T>  服务类型
     * @return T
     */
    public static <T> T findService(final Class<T> type) {

        // An empty name asks for the default (unnamed) instance of the type in the default
        // container.
        return findService(type, "");
    }

    /**
     * 默认组,多实例服务
     * @param type 具体服务
     * @param name 服务别名
     * @param <T> 服务类型
     * @return T
     */
    public static <T> T findService(Class<T> type, String name) {

        return  ExHandleUtils.xNullCall(() -> getServiceDispatcher ().getDefaultServiceContainer().find(type,name));
    }

    /**
     * 内部组,默认服务
     *
     * @param group     分组
     * @param innerType 服务
     * @param <T>       类型
     * @return T
     */
    public static <T> T findService(final String group, final Class<T> innerType) {

        // An empty name asks for the default instance inside the given group.
        return findService(group, innerType, "");
    }

    /**
     * 内部组，多实例服务
     *
     * @param group     分组
     * @param innerType 服务类型
     * @param name      别名
     * @param <T>       类型
     * @return T
     */
    public static <T> T findService(final String group, final Class<T> innerType, final String name) {

        return ExHandleUtils.xNullCall(() -> getServiceDispatcher()
            .getServiceContainerWithGroup(group)
            .find(innerType, name));
    }

    /**
     * 还原代理
     *
     * @param proxy 代理实例
     * @param <T>   类型
     * @return T
     */
    public static <T> T revertService(final Object proxy) {

        // Any failure returns null after printing the stack trace, including a non-proxy argument,
        // a handler without a "base" field, or denied access.
        try {
            InvocationHandler handler = Proxy.getInvocationHandler(proxy);

            // getDeclaredField looks only at the handler's own class, not superclasses, so the
            // field must be declared there.
            Field baseField = handler.getClass().getDeclaredField("base");
            baseField.setAccessible(true);
            // The cast is unchecked, so a wrong T fails at the caller's assignment, not here.
            return (T) baseField.get(handler);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
