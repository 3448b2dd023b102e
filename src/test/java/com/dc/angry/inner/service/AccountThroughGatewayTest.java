/*
 * Drives the SDK end to end, from a real initialisation through account calls. Each test
 * initialises through IPackageService, then signs in as a device guest with guestLogin, which
 * sends a raw gateway request to the user center and stores the reply as the game user in
 * IUserService. That stored user (uid, token, refresh token) is the state the IAccountService
 * calls read, so guestLogin must run before them. Failures are checked as
 * IAccountService.AccountEx through an outer code and, where one is given, a plugin code. Every
 * captcha is requested with getCaptchaFromEmail before the call that passes sentTo for the same
 * address.
 */
package com.dc.angry.inner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** End to end: the SDK initialises over the gateway; the account API reaches the user center behind it. */
public class AccountThroughGatewayTest extends SdkTestBase {

    @Test
    public void initialisesThenTokenLoginTakesOnlyTheRefreshTokenTheUserCenterGave() throws Exception {
        // The gateway requests below go out only after initializeSDK has finished, and the next
        // assertion confirms the package is initialised.
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        assertTrue(ServiceFinderProxy.findService(IPackageInnerService.class).isInitialized());

        // Storing the guest as game user here is what gives tokenLogin a refresh token to renew.
        JSONObject user = guestLogin("device-1");
        IUserService users = ServiceFinderProxy.findService(IUserService.class);

        IAccountService accounts = ServiceFinderProxy.findService(IAccountService.class);
        // The renewed user keeps the uid but carries a different token, which shows a refresh took
        // place rather than a reuse of the stored token.
        ILoginService.UserInfo renewed = result(accounts.tokenLogin());
        assertEquals(user.getString("uid"), renewed.getUid());
        assertNotEquals(user.getString("token"), renewed.getToken());

        // the refresh token it replaced no longer counts
        users.updateGameUserInfo(new ILoginService.UserInfo(user.getString("uid"), user.getString("token"), true, "usercenter-v4", user.getString("refresh_token")));
        // Restoring the first login's user puts back the refresh token that the successful
        // tokenLogin already spent, so this second tokenLogin must be refused with 902003 and
        // plugin code 341.
        IAccountService.AccountEx refused = (IAccountService.AccountEx) error(accounts.tokenLogin());
        assertEquals(Integer.valueOf(902003), refused.getCode());
        assertEquals(Integer.valueOf(341), refused.getPluginCode());
    }

    @Test
    public void anEmailBoundByCaptchaListsForItsDeviceAndLogsInWithThePasswordItsResetSet() throws Exception {
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        // The agreement is set before the device id is read; the same id later keys the list of
        // bound emails.
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        String device = ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId();
        String uid = guestLogin(device).getString("uid");
        IAccountService accounts = ServiceFinderProxy.findService(IAccountService.class);
        String email = "player@example.com";

        // The captcha's second argument is kept the same between request and use: the bind uses
        // the code requested with 1, and the reset uses the code requested with 2, which it passes
        // again as its last argument.
        result(accounts.getCaptchaFromEmail(email, 1));
        // A wrong captcha is refused with 902010 and plugin code 404, and the email stays unbound,
        // as the check after it shows.
        IAccountService.AccountEx wrong = (IAccountService.AccountEx) error(accounts.accountBindEmail(email, "wrong"));
        assertEquals(Integer.valueOf(902010), wrong.getCode());
        assertEquals(Integer.valueOf(404), wrong.getPluginCode());
        assertFalse(result(accounts.checkEmailIsBind(email)));
        // Binding attaches the email to the signed-in guest, so the device's email list then holds
        // exactly that one address.
        result(accounts.accountBindEmail(email, sentTo(email)));
        assertTrue(result(accounts.checkEmailIsBind(email)));
        assertEquals(Collections.singletonList(email), result(accounts.getEmailListByDeviceId(device)));

        result(accounts.getCaptchaFromEmail(email, 2));
        // After the reset only the new password logs in, and it yields the guest's uid; any other
        // password is refused with 902002.
        result(accounts.resetPasswordByEmail(email, sentTo(email), "new-secret", 2));
        assertEquals(uid, result(accounts.emailLogin(email, "new-secret")).getUid());
        assertEquals(Integer.valueOf(902002), ((IAccountService.AccountEx) error(accounts.emailLogin(email, "another"))).getCode());
        // queryUserInfo reports the user that emailLogin left signed in, which is still the guest.
        assertEquals(uid, result(accounts.queryUserInfo()).uid);
    }

    @Test
    public void anEmailRegisteredByCaptchaLogsInAndMovesToANewEmailByItsCaptchaAndThePassword() throws Exception {
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        String device = ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId();
        String guest = guestLogin(device).getString("uid");
        IAccountService accounts = ServiceFinderProxy.findService(IAccountService.class);
        String old = "old@example.com";
        String next = "new@example.com";

        result(accounts.getCaptchaFromEmail(old, 1));
        // Registering creates a user of its own, so its uid differs from the guest's, and the same
        // email and password then log in to it.
        String uid = result(accounts.registerAccountFromEmail(old, sentTo(old), "pw-1", "android", device)).getUid();
        assertNotEquals(guest, uid);
        assertEquals(uid, result(accounts.emailLogin(old, "pw-1")).getUid());

        // Moving the email takes two captchas in order: one on the old address, checked by
        // checkOldMailCaptcha, then one on the new address, used by changeBindEmail.
        result(accounts.getCaptchaFromEmail(old, 3));
        result(accounts.checkOldMailCaptcha(old, sentTo(old)));
        result(accounts.getCaptchaFromEmail(next, 4));
        // A wrong password is refused with 902012 even though the captcha is correct, so the right
        // password is required as well.
        assertEquals(Integer.valueOf(902012), ((IAccountService.AccountEx) error(accounts.changeBindEmail(old, next, sentTo(next), "pw-2"))).getCode());
        result(accounts.changeBindEmail(old, next, sentTo(next), "pw-1"));
        // After the move only the new address counts as bound.
        assertTrue(result(accounts.checkEmailIsBind(next)));
        assertFalse(result(accounts.checkEmailIsBind(old)));
    }

    @Test
    public void bindingQQSignsInOnQQSoThatAQQLoginGivesTheGuest() throws Exception {
        // Tencent's switches decide the QQ sign-in's outcome: QQ is installed and, for now, the
        // user does not cancel.
        Tencent.setQQInstalled(true);
        Tencent.setUserCancels(false);
        // This test builds the activity and dispatches the agreement through the life-cycle
        // dispatcher before initialising, which the email tests do not.
        Robolectric.buildActivity(LuaActivity.class).setup();
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        String uid = guestLogin(ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId()).getString("uid");
        IAccountService accounts = ServiceFinderProxy.findService(IAccountService.class);

        // An unknown platform name is refused with 902006.
        assertEquals(Integer.valueOf(902006), ((IAccountService.AccountEx) error(accounts.bind("myspace"))).getCode());
        Tencent.setUserCancels(true);
        // When the user cancels the QQ sign-in, the bind fails with 902008 and the binding list
        // stays empty.
        assertEquals(Integer.valueOf(902008), ((IAccountService.AccountEx) TaskResult.finish(accounts.bind("qq")).error).getCode());
        assertEquals(Collections.emptyList(), result(accounts.getBindingList()));

        Tencent.setUserCancels(false);
        // done with a null error means the bind finished successfully; the binding list then holds
        // the single entry "534".
        TaskResult<?> bound = TaskResult.finish(accounts.bind("qq"));
        assertTrue(bound.done && bound.error == null);
        assertEquals(Collections.singletonList("534"), result(accounts.getBindingList()));
        // Once QQ is bound, the login service registered under "qq" signs in as the guest's uid.
        assertEquals(uid, TaskResult.finish(ServiceFinderProxy.findService(ILoginService.class, "qq").login()).value.getUid());
    }

    /** A device login, as the account UI sends it: the user center's user becomes the game's. */
    private static JSONObject guestLogin(String device) throws Exception {
        // The request is built the way the account UI sends it: the usercenter-v4 service path,
        // the LoginDevice HTTP path, and a JSON body with the device id and "android".
        IBaseGatewayService.GatewayRequestInfo login = new IBaseGatewayService.GatewayRequestInfo();
        login.servicePath = "usercenter-v4";
        login.httpPath = "usercenter/client/LoginDevice";
        login.setBody("{\"device_id\":\"" + device + "\",\"device_os\":\"android\"}");
        // The reply body's "data" object carries uid, token and refresh_token.
        JSONObject user = JSON.parseObject(result(ServiceFinderProxy.findService(IGatewayService.class).distribute(login)).body).getJSONObject("data");
        // The user is stored as a guest (true), with usercenter-v4 as the fourth argument and the
        // refresh token last, the same shape tokenLogin reads back.
        ServiceFinderProxy.findService(IUserService.class).updateGameUserInfo(new ILoginService.UserInfo(user.getString("uid"),
                user.getString("token"), true, "usercenter-v4", user.getString("refresh_token")));
        return user;
    }
}
