/*
 * Stores the customer info as a JSON string in preferences under USER_ROLE_INFO and reads it back.
 * A blank uid is filled from the user service and a blank language from the package service. Only
 * one info is kept at a time, so caching it for one user overwrites another's.
 */
package com.dc.angry.inner.service.internal;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.internal.IGameInfoCacheService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.common.MapUtils;
import com.dc.angry.utils.sp.PreferKey;
import com.dc.angry.utils.sp.PreferManager;

/**
 * Keeps the customer info the game last gave, stored for the user it was given for; another
 * user's info is not handed out. An info without a language gets the engine language.
 */
@ServiceProvider(IGameInfoCacheService.class)
public class GameInfoCacheService implements IGameInfoCacheService {

    IPackageInnerService mPackageService;
    IUserService mUserService;

    @Override
    public ICustomerService.CustomerInfo getCachedCustomerInfo() {
        ICustomerService.CustomerInfo info = MapUtils.INSTANCE.convertJsonToObject(
                PreferManager.get(PreferKey.People.USER_ROLE_INFO, ""), ICustomerService.CustomerInfo.class);
        // Returns null when nothing is stored or the stored uid differs from the current user id;
        // e.g. info cached for user A is hidden once B is the current user.
        if (info == null || !info.uid.equals(mUserService.getUserId())) {
            return null;
        }
        return info;
    }

    @Override
    public void cacheCustomerInfo(ICustomerService.CustomerInfo info) {
        // An empty uid ties the info to whoever is the current user at cache time.
        if (TextUtils.isEmpty(info.uid)) {
            info.uid = mUserService.getUserId();
        }
        if (TextUtils.isEmpty(info.language)) {
            info.language = mPackageService.getEngineLanguage();
        }
        // Writes the whole info, replacing the earlier entry whatever its uid.
        PreferManager.set(PreferKey.People.USER_ROLE_INFO, JSON.toJSONString(info));
    }
}
