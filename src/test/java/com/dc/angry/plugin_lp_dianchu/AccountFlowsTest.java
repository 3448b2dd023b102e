/*
 * Drives the account plugin's UI and request classes under Robolectric. Dialogs are shown through
 * ProcessManager and their views are clicked, and request classes answer through ResultCallback.
 * Each test opens a LuaActivity with QQ reported installed and the agreement given. After each
 * test ProcessManager exits, the looper idles and LoginController.loginState goes back to 0.
 * finish waits on an ITask and turns an error into an AssertionError. Results captures one
 * request's answer and can be reset for the next request, and records counts behavior_summary
 * lines in ShadowLog.
 */
package com.dc.angry.plugin_lp_dianchu;

import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.assertReadable;
import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.idle;
import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.idleFor;
import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.text;
import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.toast;
import static com.dc.angry.plugin_lp_dianchu.AccountUiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.bean.SocialLoginBean;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.floating.AccountLoginDialog;
import com.dc.angry.plugin_lp_dianchu.floating.ForgetPasswordDialog;
import com.dc.angry.plugin_lp_dianchu.floating.NoPayOrderFragment;
import com.dc.angry.plugin_lp_dianchu.floating.QuickLoginAccountFragment;
import com.dc.angry.plugin_lp_dianchu.floating.QuickLoginDialog;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.request.AccountCancelRequest;
import com.dc.angry.plugin_lp_dianchu.request.AccountLoginRequest;
import com.dc.angry.plugin_lp_dianchu.request.AccountTypeRequest;
import com.dc.angry.plugin_lp_dianchu.request.AgreementRequest;
import com.dc.angry.plugin_lp_dianchu.request.EmailPasswordRequest;
import com.dc.angry.plugin_lp_dianchu.response.UserAgreementBean;
import com.dc.angry.plugin_lp_dianchu.ui.UserCenterActivity;
import com.dc.angry.plugin_lp_dianchu.widget.EditerIconView;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** The account plugin's flows against the stand-in server: login and the side flows. */
public class AccountFlowsTest extends SdkTestBase {
    /**
     * This number serves as the account name in the phone and email flows.
     */
    private static final String PHONE = "13800138000";
    private LuaActivity activity;

    @Before
    public void openGameAfterAgreement() {
        Tencent.setQQInstalled(true);
        Tencent.setUserCancels(false);
        activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        agree();
    }

    @After
    public void closeUi() {
        ProcessManager.getInstance().exit();
        idle();
        // loginState is static and outlives the test, so it is reset here for the next test.
        LoginController.loginState = 0;
    }

    private static void agree() {
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
    }

    @Test
    public void guestLoginThenTheSavedAccountThenTheChoosersQqLogin() throws Exception {
        // No clicks are made here, so the first login has to finish without any UI. It returns the
        // account that then becomes getGameAccount.
        GameAccountBean guest = finish(DianchuSdk.getInstance().login());
        assertEquals(guest.getUid(), DianchuSdk.getInstance().getGameAccount().getUid());
        // Exiting and idling close the UI, so the next login starts with no dialog left open.
        ProcessManager.getInstance().exit();
        idle();

        TaskResult<GameAccountBean> saved = TaskResult.start(DianchuSdk.getInstance().login());
        // The wait holds until the dialog shows and its account_info has been filled in, not just
        // until it exists.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof QuickLoginAccountFragment
                && !text(ShadowDialog.getLatestDialog(), R.id.account_info).isEmpty());
        // The saved account is shown as DC followed by its uid from the third character on.
        assertEquals("DC" + guest.getUid().substring(2), text(ShadowDialog.getLatestDialog(), R.id.account_info));
        ShadowDialog.getLatestDialog().findViewById(R.id.frag_quickly_login_tv).performClick();
        waitFor(() -> saved.done);
        assertEquals(guest.getUid(), saved.value.getUid());
        ProcessManager.getInstance().exit();
        idle();

        TaskResult<GameAccountBean> social = TaskResult.start(DianchuSdk.getInstance().login());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof QuickLoginAccountFragment);
        Dialog accounts = ShadowDialog.getLatestDialog();
        // Opening the account list and deleting the only saved account leads to the
        // QuickLoginDialog chooser.
        accounts.findViewById(R.id.frag_quickly_login_account).performClick();
        idle();
        RecyclerView list = accounts.findViewById(R.id.frag_cehck_account_rv);
        list.getChildAt(0).findViewById(R.id.item_account_delete).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof QuickLoginDialog);
        RecyclerView grid = chooser.findViewById(R.id.dialog_domestic_quickly_rv);
        // Only the grid entry labelled QQ is clicked. If no entry matches, nothing is clicked and
        // the wait below runs out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("QQ".equals(((TextView) grid.getChildAt(i).findViewById(R.id.item_social_name)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        waitFor(() -> social.done);
        assertNotNull(String.valueOf(social.error), social.value);
        assertTrue(!guest.getUid().equals(social.value.getUid()));
        // This is the same type that socialLogin is given for QQ further down.
        assertEquals("152", social.value.getType());
    }

    @Test
    public void forgottenPasswordByPhoneFromTheLoginScreen() throws Exception {
        ProcessManager.getInstance().showDialog(new AccountLoginDialog(0));
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.account_login_name)).setText(PHONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.account_login_forget).performClick();
        idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen instanceof ForgetPasswordDialog);
        assertReadable(screen, R.id.frag_forget_psw_phone, R.id.frag_forget_psw_code, R.id.frag_forget_new_psw,
                R.id.frag_forget_tv, R.id.comm_back);
        EditerIconView code = screen.findViewById(R.id.frag_forget_psw_code);
        EditerIconView password = screen.findViewById(R.id.frag_forget_new_psw);
        // The code field's right view is the button that sends the captcha and shows the
        // countdown.
        TextView send = (TextView) code.getRightTv();
        assertReadable(code, R.id.editer_right);

        send.performClick();
        waitFor(() -> sentTo(PHONE) != null);
        // The countdown starts at 60s, and one second of idle time brings it to 59s.
        waitFor(() -> "60s".equals(send.getText().toString()));
        idleFor(1000);
        assertEquals("59s", send.getText().toString());
        String captcha = sentTo(PHONE);

        // The code typed differs from the captcha that was sent: 000001 when the captcha is
        // 000000, otherwise 000000. This makes the code certainly wrong.
        code.setEditText(captcha.equals("000000") ? "000001" : "000000");
        password.setEditText("newpass1");
        screen.findViewById(R.id.frag_forget_tv).performClick();
        waitFor(() -> "Wrong verification code.".equals(toast()));

        // A 5-character password is rejected before any request. The toast is there at once, with
        // no wait, and the number of ResetPassword records does not change.
        int resets = records("usercenter/dcsdk/ResetPassword");
        code.setEditText(captcha);
        password.setEditText("12345");
        screen.findViewById(R.id.frag_forget_tv).performClick();
        assertEquals("Please set a password of 6 to 20 characters.", toast());
        assertEquals(resets, records("usercenter/dcsdk/ResetPassword"));

        password.setEditText("newpass1");
        screen.findViewById(R.id.frag_forget_tv).performClick();
        // A successful reset closes the screen and logs a behavior_0200 record.
        waitFor(() -> !screen.isShowing());
        assertTrue(records("behavior_0200") > 0);

        // A fresh login with the new password must make the phone number the current account.
        ProcessManager.getInstance().showDialog(new AccountLoginDialog(0));
        idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.account_login_name)).setText(PHONE);
        ((EditText) login.findViewById(R.id.account_login_password)).setText("newpass1");
        login.findViewById(R.id.account_login_submit).performClick();
        waitFor(() -> DianchuSdk.getInstance().getGameAccount() != null);
        assertEquals(PHONE, DianchuSdk.getInstance().getGameAccount().getAccount());
    }

    @Test
    public void emailResetAccountTypeAgreementAndWithdrawnDeletions() throws Exception {
        Results<Object> phone = new Results<>();
        new com.dc.angry.plugin_lp_dianchu.request.ResetPasswordPresenter(phone).getCaptcha(PHONE);
        waitFor(() -> phone.done);
        // reset() clears the same Results, so the next waitFor sees only the new answer.
        new com.dc.angry.plugin_lp_dianchu.request.ResetPasswordPresenter(phone.reset()).forceResetPassword(PHONE, "first11", sentTo(PHONE));
        waitFor(() -> phone.done);
        assertNotNull(phone.success);

        Results<Object> mail = new Results<>();
        // The account is set before the email requests, and the type given here is the one checked
        // further down.
        DianchuSdk.getInstance().setAccount(PHONE, "100");
        new EmailPasswordRequest(cast(mail)).getCaptchaForEmail("me@example.com");
        waitFor(() -> mail.done);
        assertEquals(101, mail.success.flag);
        new EmailPasswordRequest(cast(mail.reset())).resetPasswordByEmail(PHONE, sentTo("me@example.com"), "second22", "me@example.com");
        waitFor(() -> mail.done);
        assertNotNull(mail.success);

        Results<String> type = new Results<>();
        new AccountTypeRequest(type).checkAccountType(PHONE);
        waitFor(() -> type.done);
        // The test expects the 100 given to setAccount above, and an empty type for an unknown
        // account.
        assertTrue(type.success.body, type.success.body.contains("\"account_type\":\"100\""));
        new AccountTypeRequest(type.reset()).checkAccountType("nobody");
        waitFor(() -> type.done);
        assertTrue(type.success.body, type.success.body.contains("\"account_type\":\"\""));

        Results<UserAgreementBean> agreement = new Results<>();
        new AgreementRequest(agreement).getAgreement("en", "privacy_policy", "0");
        waitFor(() -> agreement.done);
        assertTrue(agreement.success.body.data.content.endsWith("-privacy_policy-en.html"));
        new AgreementRequest(agreement.reset()).getAgreement("en", "user_agreement", "1");
        waitFor(() -> agreement.done);
        // Asking with version 1 gives flag 3, while version 0 returned the content itself.
        assertEquals(3, agreement.success.flag);
        new AgreementRequest(agreement.reset()).getAgreement("en", "no_such_document", "0");
        waitFor(() -> agreement.done);
        assertEquals(404, agreement.error.code);
        assertEquals("no document of type no_such_document", agreement.error.msg);

        GameAccountBean guest = finish(DianchuSdk.getInstance().login());
        // The guest is unregistered first. cancelAccount(0) then withdraws that deletion, and the
        // same uid stays the current account.
        unregister(guest);
        Results<Object> byDevice = new Results<>();
        new AccountCancelRequest(cast(byDevice)).cancelAccount(0);
        waitFor(() -> byDevice.done);
        assertNotNull(byDevice.error == null ? "" : byDevice.error.msg, byDevice.success);
        assertEquals(guest.getUid(), DianchuSdk.getInstance().getGameAccount().getUid());

        ISocialLoginService qq = ServiceFinderProxy.findService(ISocialLoginService.class, "qq");
        SocialLoginBean bean = new SocialLoginBean();
        bean.loginType = "152";
        Results<Object> social = new Results<>();
        new AccountLoginRequest(cast(social), "page_030").socialLogin(bean, qq);
        // Answers with flag 4 are waited past. Only a later answer counts.
        waitFor(() -> social.done && social.success.flag != 4);
        String qqUid = ((com.dc.angry.plugin_lp_dianchu.response.QuickGameBean) social.success.body).getData().getUid();
        // Recording the QQ uid and token makes that account the one getGameAccount returns, so it
        // is the one unregistered next.
        DianchuCore.recordEvent(qqUid, ((com.dc.angry.plugin_lp_dianchu.response.QuickGameBean) social.success.body).getData().getLonge_token(), "", "", "152", "", "");
        unregister(DianchuSdk.getInstance().getGameAccount());
        Results<Object> bySocial = new Results<>();
        new AccountCancelRequest(cast(bySocial)).cancelAccountBySocial(qq, "page_030");
        waitFor(() -> bySocial.done);
        assertNotNull(bySocial.success);
        // Withdrawing through QQ makes the QQ account current again and logs a
        // GameCancelCancellationBySocial record.
        assertEquals(qqUid, DianchuSdk.getInstance().getGameAccount().getUid());
        assertTrue(records("GameCancelCancellationBySocial") > 0);
    }

    @Test
    public void theUnfinishedOrderNoticeOpensTheOrdersOfTheUserCenter() {
        ProcessManager.getInstance().showDialog(new NoPayOrderFragment());
        idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertReadable(notice, R.id.frag_order_content_tv, R.id.frag_order_comfire);
        // Confirming the notice starts UserCenterActivity on page 22 and dismisses the notice.
        notice.findViewById(R.id.frag_order_comfire).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(22, started.getIntExtra(UserCenterActivity.EXTRA_PAGE, 0));
        assertTrue(!notice.isShowing());
    }

    private static void unregister(GameAccountBean account) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", account.getUid());
        params.put("token", account.getLonge_token());
        // The account's uid and token are sent to the usercenter/client/Unregister path, and the
        // request must succeed.
        TaskResult<ResultBean> done = TaskResult.start(DianchuSdk.getInstance().requestUserCenter(params, "usercenter/client/Unregister"));
        waitFor(() -> done.done);
        assertNotNull(String.valueOf(done.error), done.value);
    }

    private static <T> T finish(ITask<T> task) throws Exception {
        TaskResult<T> result = TaskResult.start(task);
        waitFor(() -> result.done);
        // An error fails the test with that error as the message, so callers get a plain value.
        if (result.error != null) throw new AssertionError(result.error);
        return result.value;
    }

    /** The behaviour records (through AKLogger) that name text. */
    private static int records(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A line counts only if it is a behavior_summary line that also names the text.
            if (item.msg != null && item.msg.contains("behavior_summary") && item.msg.contains(text)) count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResultCallback<T> cast(Results<?> results) {
        return (ResultCallback<T>) results;
    }

    /** A request's last answer. */
    private static final class Results<T> implements ResultCallback<T> {
        /**
         * The fields are volatile because an answer may arrive on another thread while waitFor
         * polls them.
         */
        volatile boolean done;
        volatile ResponseBean<T> success;
        volatile ErrorResponse error;

        /**
         * The fields are cleared before reuse, so done cannot report the previous answer.
         */
        Results<T> reset() {
            done = false;
            success = null;
            error = null;
            return this;
        }

        @Override
        public void accessSuccess(ResponseBean<T> response) {
            // success is set before done, so a poller that sees done also sees the answer.
            success = response;
            done = true;
        }

        @Override
        public void accessError(ErrorResponse e) {
            error = e;
            done = true;
        }
    }
}
