/*
 * Runs a game login as an ITask. start either sends a guest quick login or opens the saved-account
 * screen, and finish, posted by exit, answers the pending await. The static fields carry state
 * across instances: recorded is set by onRecorded and consumed once in finish, while loginState
 * and showState track progress for other code. Only one await is pending at a time.
 */
package com.dc.angry.plugin_lp_dianchu.controller;

import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.floating.FloatBallWindow;
import com.dc.angry.plugin_lp_dianchu.floating.QuickLoginAccountFragment;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.request.AccountLoginRequest;
import com.dc.angry.plugin_lp_dianchu.response.QuickGameBean;

/**
 * The login flow: with no saved account a guest login by device id, else the saved-accounts
 * screen. A login that was recorded (DianchuCore.recordEvent) when the screens close gives the
 * game its account and shows the floating ball; closing without one cancels the login.
 */
public class LoginController {
    /** 0 idle, 1 logging in, 2 notice shown during login, 3 result given, 4 token refused. */
    public static int loginState;
    /** 0 ball not shown, 1 shown once, 2 shown before (placed without the snap). */
    public static int showState;
    /** Minutes between anti-addiction checks. */
    public static int interval = 5;
    /**
     * Static so that an account kept from any screen reaches the controller. It is cleared in
     * start and consumed in finish.
     */
    private static GameAccountBean recorded;
    /**
     * The game's pending await. It is set in start and cleared by finish or by the guest error
     * path.
     */
    private IAwait<GameAccountBean> await;

    public ITask<GameAccountBean> login() {
        // Nothing runs until the returned task is given its await. start then runs on the main
        // handler, as finish and the guest error path also do.
        return await -> DianchuSdk.getInstance().getMainHandler().post(() -> start(await));
    }

    /** The account a login just kept; the flow gives it to the game when it closes. */
    public static void onRecorded(GameAccountBean account) {
        recorded = account;
    }

    private void start(IAwait<GameAccountBean> await) {
        if (this.await != null) {
            // A second login while one is pending cancels the first, so no await is left
            // unanswered.
            this.await.onError(ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.create());
        }
        this.await = await;
        // Clears any account left from an earlier flow, so finish only sees one recorded during
        // this login.
        recorded = null;
        loginState = 1;
        // The DAO lists only accounts that are not deleted. An empty list means no saved account,
        // so the guest login starts at once without any screen.
        if (AppDatabase.getInstance().getAccountDao().getAccountByTimeSort().isEmpty()) {
            new AccountLoginRequest(new GuestCallback(), "page_001").quickLogin();
        } else {
            // The saved-account screen takes over from the loading indicator.
            DianchuSdk.getInstance().hideLoading();
            ProcessManager.getInstance().showDialog(new QuickLoginAccountFragment());
        }
    }

    /** The screens closed: the login ends with what was recorded, or is cancelled. */
    public void exit() {
        DianchuSdk.getInstance().getMainHandler().post(this::finish);
    }

    private void finish() {
        // Both fields are taken and cleared first, so a second or late exit finds no pending await
        // and returns without doing anything.
        IAwait<GameAccountBean> pending = await;
        GameAccountBean account = recorded;
        await = null;
        recorded = null;
        if (pending == null) {
            return;
        }
        DianchuSdk sdk = DianchuSdk.getInstance();
        sdk.hideLoading();
        // No recorded account means the screens closed without a login. The game gets
        // LOGIN_THIRD_CANCEL and loginState returns to 0.
        if (account == null) {
            loginState = 0;
            pending.onError(ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.create());
            return;
        }
        // The order is: answer the await, call notifyResult(0), show the floating ball, then
        // update the red point and run the optional addiction check.
        pending.onSuccess(account);
        sdk.notifyResult(0);
        FloatBallWindow.getInstance().show();
        // The first success turns 0 into 1; every later success turns 1 or 2 into 2.
        showState = showState == 0 ? 1 : 2;
        sdk.updateFloatRedPoint();
        // The anti-addiction check runs only when the Chinese mainland setting is on.
        if (sdk.isChineseMainland()) {
            sdk.checkAddictionStatus();
        }
    }

    private class GuestCallback implements ResultCallback<QuickGameBean> {
        @Override
        public void accessSuccess(ResponseBean<QuickGameBean> response) {
            QuickGameBean.DataEntity data = response.body.getData();
            // The guest account is recorded with an empty last argument, then exit closes the flow
            // the same way the screens do.
            DianchuSdk.getInstance().recordEvent(data.getUid(), data.getLonge_token(), data.getRefresh_token(),
                    data.getUserName(), response.body.loginType, data.getAccount(), "");
            exit();
        }

        @Override
        public void accessError(ErrorResponse error) {
            // Runs on the main handler, where start and finish also run.
            DianchuSdk.getInstance().getMainHandler().post(() -> {
                IAwait<GameAccountBean> pending = await;
                await = null;
                // Unlike finish, this path clears the await itself and reports LOGIN_UCENTER_ERROR
                // with the server's code and message instead of a cancel. recorded is left as it
                // is.
                loginState = 0;
                DianchuSdk.getInstance().hideLoading();
                if (pending != null) {
                    pending.onError(ILoginService.LoginExFactory.LOGIN_UCENTER_ERROR.create(null, error.code, error.msg));
                }
            });
        }
    }
}
