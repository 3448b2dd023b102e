/*
 * Provides the account service by handing every operation to one operator that is picked when the
 * service starts. onServiceStart asks the login helper whether the V4 user center is in use and
 * builds either the V4 or the V3 operator, then calls inject on it. Each interface method forwards
 * its arguments unchanged and returns the operator's task as is. Because of this, every account
 * call depends on onServiceStart having run first, and load and unload add no behaviour of their
 * own.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.bean.service.login.UserInfoData;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.task.ITask;
import com.dc.angry.inner.service.helper.account.AccountOperator;
import com.dc.angry.inner.service.helper.account.AccountOperatorV3;
import com.dc.angry.inner.service.helper.account.AccountOperatorV4;

import java.util.List;

/**
 * Registers this class as the provider behind IAccountService.
 */
@ServiceProvider(IAccountService.class)
class AccountService implements IServiceLifecycle<Object>, IAccountService {
    IAndroidService mAndroidService;

    IUserService mUserService;
    IDeviceService mDeviceService;

    ILoginHelper mLoginHelper;

    /**
     * Stays null until onServiceStart runs, so any account call made earlier fails with a
     * NullPointerException.
     */
    private AccountOperator mAccountOperator;

    @Override
    public void onServiceStart() {
        // mLoginHelper must already be set here. The version check runs once per start, so a later
        // change in user center does not swap the operator until start runs again.
        if (mLoginHelper.isV4UserCenter()) {
            mAccountOperator = new AccountOperatorV4();
        } else {
            mAccountOperator = new AccountOperatorV3();
        }

        // inject runs before any call is forwarded, so the operator's setup is complete by the
        // time the first request arrives.
        mAccountOperator.inject();
    }

    @Override
    public ITask<ILoginService.UserInfo> tokenLogin() {
        // Results pass straight through with no wrapping, retry or error mapping in this class.
        return mAccountOperator.tokenLogin();
    }

    @Override
    public ITask<ILoginService.UserInfo> refreshUserToken() {
        return mAccountOperator.refreshUserToken();
    }

    @Override
    public ITask<AngryVoid> getCaptchaFromEmail(String email, int purpose) {
        return mAccountOperator.getCaptchaFromEmail(email, purpose);
    }

    @Override
    public ITask<ILoginService.UserInfo> registerAccountFromEmail(String email, String captcha, String password, String platform, String deviceId) {
        // The arguments go to the operator in the same order they arrive, so the two interfaces
        // must keep matching signatures.
        return mAccountOperator.registerAccountFromEmail(email, captcha, password, platform, deviceId);
    }

    @Override
    public ITask<ILoginService.UserInfo> emailLogin(String email, String password) {
        return mAccountOperator.emailLogin(email, password);
    }

    @Override
    public ITask<AngryVoid> accountBindEmail(String email, String captcha) {
        return mAccountOperator.accountBindEmail(email, captcha);
    }

    @Override
    public ITask<AngryVoid> changeBindEmail(String oldEmail, String newEmail, String captcha, String password) {
        return mAccountOperator.changeBindEmail(oldEmail, newEmail, captcha, password);
    }

    @Override
    public ITask<AngryVoid> resetPasswordByEmail(String email, String captcha, String newPassword, int captchaPurpose) {
        return mAccountOperator.resetPasswordByEmail(email, captcha, newPassword, captchaPurpose);
    }

    @Override
    public ITask<List<String>> getEmailListByDeviceId(String deviceId) {
        return mAccountOperator.getEmailListByDeviceId(deviceId);
    }

    @Override
    public ITask<Boolean> checkEmailIsBind(String email) {
        return mAccountOperator.checkEmailIsBind(email);
    }

    @Override
    public ITask<AngryVoid> checkOldMailCaptcha(String oldEmail, String oldCaptcha) {
        return mAccountOperator.checkOldMailCaptcha(oldEmail, oldCaptcha);
    }

    @Override
    public ITask<UserInfoData> queryUserInfo() {
        return mAccountOperator.queryUserInfo();
    }

    @Override
    public ITask<AngryVoid> bind(String bindingId) {
        return mAccountOperator.bind(bindingId);
    }

    @Override
    public ITask<List<String>> getBindingList() {
        return mAccountOperator.getBindingList();
    }

    @Override
    public ITask<AngryVoid> unregisterAccount() {
        return mAccountOperator.unregisterAccount();
    }

    @Override
    public ITask<AngryVoid> revokeUnregisterAccount() {
        return mAccountOperator.revokeUnregisterAccount();
    }

    /**
     * Loading does nothing, and the operator is created in onServiceStart instead.
     */
    @Override
    public void onServiceLoad(Object data) {

    }

    /**
     * Unloading does nothing, and the operator is kept rather than cleared.
     */
    @Override
    public void onServiceUnload() {

    }
}
