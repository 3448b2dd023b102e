/*
 * Holds the logged-in state for a game account, a second "Longe" account and a guest, plus a
 * gateway token, and persists the two account records as JSON through PreferManager. The update
 * methods write both memory and cache. The getters return the in-memory record first and otherwise
 * parse the cache, but they never store the parsed result back, so the is...Login checks only
 * reflect records set through the update methods during this run. Setting a guest clears both
 * accounts, and logging into Longe clears the guest.
 */
package com.dc.angry.inner.service.internal;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.abs.exception.CrashLogAdditive;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProvider({IUserService.class})
public class UserService implements IUserService {

    //GameCenter 登录的用户信息
    private ILoginService.UserInfo mGameUserInfo;

    //国际化 登录的用户信息
    private ILoginService.UserInfo mLongeUserInfo;

    //管理系统gw_token
    private String mGWToken;

    // Read in updateGameUserInfo to decide whether the user's token also becomes the gateway
    // token, so it must be set before that method runs.
    ILoginHelper mLoginHelper;

    //游客登录 用户
    private UnregisterUserInfo mUnregisterUserInfo;

    //获取当前用户id, 游戏用户未登录时返回空串
    @Override
    public String getUserId() {
        // Checks only the in-memory record, so a user available only from the cache still yields
        // the empty string here.
        if (isGameUserLogin() == false) {
            return "";
        }
        return mGameUserInfo.getUid();
    }

    @Override
    public void updateGWToken(String gwToken) {
        // Null or empty tokens are ignored, leaving the previous token in place rather than
        // clearing it.
        if (TextUtils.isEmpty(gwToken) == false) {
            mGWToken = gwToken;
        }
    }

    @Override
    public String getGWToken() {
        return mGWToken;
    }

    @Override
    public ILoginService.UserInfo getGameUserInfo() {
        if (mGameUserInfo != null) {
            return mGameUserInfo;
        }

        //如果没有， 尝试取一次本地缓存
        String userInfoJson = PreferManager.get("login_user_info", "");
        // Without a JSON record, falls back to two legacy keys; both must be non-empty to build a
        // user.
        if (TextUtils.isEmpty(userInfoJson)) {
            String localToken = PreferManager.get("local_token", "");
            String type = PreferManager.get("login_type", "");
            if (!TextUtils.isEmpty(localToken) && !TextUtils.isEmpty(type)) {
                // The third argument is true only when the stored type is exactly "device"; type
                // and token are passed through unchanged.
                ILoginService.UserInfo userInfo = new ILoginService.UserInfo(null, null, "device".equals(type), type, localToken);
                // The legacy keys are removed once read, so this fallback works only once; a later
                // call with no JSON record returns null.
                PreferManager.remove("local_token", "");
                PreferManager.remove("login_type", "");
                return userInfo;
            } else {
                return null;
            }
        } else {
            try {
                return JSON.parseObject(userInfoJson, ILoginService.UserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                // A record that fails to parse is blanked, so later calls skip it and return null.
                PreferManager.set("login_user_info", "");
            }
        }

        return null;
    }

    @Override
    public void updateGameUserInfo(ILoginService.UserInfo userInfo) {
        if (userInfo == null) {
            return ;
        }
        mGameUserInfo = userInfo;
        //新版用户中心不更新全局gw_token
        if (!mLoginHelper.isV4UserCenter()) {
            updateGWToken(userInfo.getToken());//全局gwToken也用该token
        }

        // The user id is attached to crash logs, then the whole record is cached so
        // getGameUserInfo can restore it after a restart.
        CrashLogAdditive.getInstance().putParam("User id", userInfo.getUid());
        //缓存到本地
        PreferManager.set("login_user_info", JSON.toJSONString(userInfo));
    }


    @Override
    public String getLongeToken() {
        if (isLongeUserLogin()) {
            return mLongeUserInfo.getToken();
        }
        return null;
    }

    @Override
    public void updateLongeUserInfo(ILoginService.UserInfo userInfo) {
        if (userInfo == null) {
            return ;
        }
        // The guest is dropped after the account is set; passing null to updateUnregisterUserInfo
        // clears only the guest and leaves the accounts alone.
        mLongeUserInfo = userInfo;

        //登陆到国际化后，游客就不算当前用户了
        updateUnregisterUserInfo(null);
        //缓存到本地
        PreferManager.set("longe_login_user_info", JSON.toJSONString(userInfo));
    }

    @Override
    public ILoginService.UserInfo getLongeUserInfo() {
        if (mLongeUserInfo != null) {
            return mLongeUserInfo;
        }

        //如果没有， 尝试取一次本地缓存
        String userInfoJson = PreferManager.get("longe_login_user_info", "");
        if (TextUtils.isEmpty(userInfoJson) == false) {
            try {
                return JSON.parseObject(userInfoJson, ILoginService.UserInfo.class);
            } catch (Exception e) {
                PreferManager.set("longe_login_user_info", "");
                e.printStackTrace();
                return null;
            }
        } else {
            // With no cached Longe record, the game user is returned once as a migration from the
            // older format, and the flag is then set so later calls return null. That call to
            // getGameUserInfo may also consume the legacy token keys.
            boolean migrateFlag = PreferManager.get("migrate_user_from_v3_flag", false);
            if (migrateFlag == false) {
                //兼容3.0的迁移
                ILoginService.UserInfo gameUserInfo = getGameUserInfo();
                PreferManager.set("migrate_user_from_v3_flag", true);
                return gameUserInfo;
            }
        }

        return null;
    }

    @Override
    public boolean isLongeUserLogin() {
        return mLongeUserInfo != null;
    }

    @Override
    public boolean isGameUserLogin() {
        return mGameUserInfo != null;
    }

    @Override
    public void userLogout() {
        // Clears memory only; the cached records, the gateway token and any guest stay, so the
        // getters can still return the cached users.
        mGameUserInfo = null;
        mLongeUserInfo = null;
    }

    @Override
    public UnregisterUserInfo getUnregisterUserInfo() {
        return mUnregisterUserInfo;
    }

    @Override
    public boolean isCurrentUnregisterUser() {
        return mUnregisterUserInfo != null;
    }

    @Override
    public void updateUnregisterUserInfo(UnregisterUserInfo info) {
        // A non-null guest replaces both logged-in accounts; null just clears the guest and leaves
        // the accounts as they are.
        if (info != null) {
            mLongeUserInfo = null;
            mGameUserInfo = null;
        }
        mUnregisterUserInfo = info;
    }
}
