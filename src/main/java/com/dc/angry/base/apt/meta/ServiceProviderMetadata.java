/*
 * A plain holder whose fields are protected and have no setters, so only subclasses or this
 * package fill them. Getters read them back; path and extra read as "" even when set to null, and
 * initialType starts as JUST.
 */
package com.dc.angry.base.apt.meta;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;

import java.util.List;

/**
 * One registration: the instance behind serviceGetter stands under (path, serviceType, extra).
 * The actions get the raw instance, never a proxy.
 */
public class ServiceProviderMetadata {
    protected String path = "";
    protected Class<?> serviceType;
    protected String extra = "";
    /**
     * A supplier: the instance is obtained when it is called, not stored in this object.
     */
    protected Func0<Object> serviceGetter;
    protected InitialType initialType = InitialType.JUST;
    /**
     * No initializer, so this is null until set, and getServiceFindings returns it as held.
     */
    protected List<? extends ServiceFindingMetadata> serviceFindings;
    /**
     * onLoadAction receives the instance and an IConfigManager; onStartAction and onUnloadAction
     * receive only the instance.
     */
    protected Action2<Object, IConfigManager> onLoadAction;
    protected Action1<Object> onStartAction;
    protected Action1<Object> onUnloadAction;

    public String getPath() {
        return path == null ? "" : path;
    }

    public Class<?> getServiceType() {
        return serviceType;
    }

    public String getExtra() {
        return extra == null ? "" : extra;
    }

    public Func0<Object> getServiceGetter() {
        return serviceGetter;
    }

    public List<? extends ServiceFindingMetadata> getServiceFindings() {
        return serviceFindings;
    }

    public Action2<Object, IConfigManager> getOnLoadAction() {
        return onLoadAction;
    }

    public Action1<Object> getOnStartAction() {
        return onStartAction;
    }
}
