/*
 * Copies values that an older SDK left in the default PreferManager store into their current
 * stores, then deletes the old entries, so each value moves once and later calls find nothing to
 * move. Both tasks do their work inside Tasker.from and succeed when there is nothing to move. The
 * only failure is cached user JSON that fastjson cannot parse.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.sp.PreferKey;
import com.dc.angry.utils.sp.PreferManager;

/**
 * Moves what an older SDK kept in the default store into this SDK's stores: the device id (basic
 * info) and the logged-in user the game names by its cache key.
 */
@ServiceProvider(IMigrateDataHelper.class)
public class MigrateDataHelper implements IMigrateDataHelper {

    @Override
    public ITask<Void> migrateCache(String cacheKey, boolean isChannel) {
        return Tasker.<Void>from(await -> {
            // A null or empty cacheKey is not looked up and counts as no cached user.
            String cached = TextUtils.isEmpty(cacheKey) ? "" : PreferManager.get(cacheKey, "");
            if (!TextUtils.isEmpty(cached)) {
                ILoginService.UserInfo user;
                try {
                    user = JSON.parseObject(cached, ILoginService.UserInfo.class);
                } catch (RuntimeException e) {
                    // The unreadable entry is left in the store, so a later call reads it again.
                    await.onError(new MigrateDataException(CONST_ERROR.code_sub.init_json_io_error, "cache " + cacheKey + " unreadable", e));
                    return;
                }
                ServiceFinderProxy.findService(IUserService.class).updateGameUserInfo(user);
                // Deleted only after IUserService has taken the user.
                PreferManager.remove(cacheKey, "");
            }
            await.onSuccess(null);
        }).toTask();
    }

    @Override
    public ITask<Void> migrateBaisicInfo() {
        return Tasker.<Void>from(await -> {
            String oldDeviceId = PreferManager.get(PreferKey.Device.DEVICE_ID, "");
            if (!TextUtils.isEmpty(oldDeviceId)) {
                // A device id already in the device store wins; the old one is dropped without
                // overwriting it.
                if (TextUtils.isEmpty(PreferManager.useDevice().get(PreferKey.Device.DEVICE_ID, ""))) {
                    PreferManager.useDevice().set(PreferKey.Device.DEVICE_ID, oldDeviceId);
                }
                PreferManager.remove(PreferKey.Device.DEVICE_ID, "");
            }
            await.onSuccess(null);
        }).toTask();
    }
}
