/*
 * Drives QQ login end to end under Robolectric. Each test builds a LuaActivity, dispatches the
 * protocol agreement and looks up the "qq" social login service. The first test logs in through
 * that service, initialises the package SDK, logs in through the game-level "qq" ILoginService,
 * and then makes Tencent report a user cancel so that both layers return their error codes. The
 * second test steps the main looper and the system clock by hand so that a first login ends by
 * timeout, then checks that a later login gets its own token.
 */
package com.dc.angry.plugin_l_qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.ex.DcEx;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** QQ login through ISocialLoginService "qq" and ILoginService "qq". */
public class QQLoginTest extends SdkTestBase {

    private Activity activity;
    private ISocialLoginService qq;

    @Before
    public void startGameWithQQ() {
        // These are static settings on the Tencent class, so they are set again here and do not
        // depend on whatever an earlier test left behind.
        Tencent.setQQInstalled(true);
        Tencent.setUserCancels(false);
        activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        // Dispatching true here plays the user accepting the protocol, before any service is
        // looked up or used.
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
        qq = ServiceFinderProxy.findService(ISocialLoginService.class, "qq");
    }

    @Test
    public void qqLoginGivesTheQQUserAndACancelGivesTheCancelError() throws Exception {
        // The social layer returns a type code, a uid and a token, and the test requires all three
        // to be present.
        ISocialLoginService.UidAndToken user = TaskResult.finish(qq.login(activity)).value;
        assertEquals("534", user.typeCode);
        assertFalse(user.uid.isEmpty());
        assertFalse(user.token.isEmpty());

        // The package SDK is initialised before the game-level login is called.
        result(ServiceFinderProxy.findService(IPackageService.class).initializeSDK());
        ILoginService login = ServiceFinderProxy.findService(ILoginService.class, "qq");
        ILoginService.UserInfo player = TaskResult.finish(login.login()).value;
        assertEquals("qq", player.getServiceProvider());
        assertFalse(player.getToken().isEmpty());
        // After login, the player's uid is also the uid of the current game user held by
        // IUserService.
        assertEquals(player.getUid(), ServiceFinderProxy.findService(IUserService.class).getGameUserInfo().getUid());

        // Logout comes first, and then the user is set to cancel. The social login and the game
        // login must then both fail, each with its own code: the game layer does not pass the
        // social code through.
        login.logout();
        Tencent.setUserCancels(true);
        assertEquals(Integer.valueOf(998002), ((DcEx) TaskResult.finish(qq.login(activity)).error).getCode());
        assertEquals(Integer.valueOf(901002), ((DcEx) TaskResult.finish(login.login()).error).getCode());
    }

    @Test
    public void aNicknameAfterTheTimeoutDoesNotAnswerTheNextLogin() throws Exception {
        // Draining what setup already posted means the runOneTask below runs only the task the
        // login posts.
        shadowOf(Looper.getMainLooper()).idle();
        TaskResult<ISocialLoginService.UidAndToken> first = TaskResult.start(qq.login(activity));
        // Exactly one main-thread task runs. The clock then moves 1600 ms, which the test relies
        // on to carry the login past its wait, so that the first task ends without a later answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
        // This polls the real clock, up to 5 s in 20 ms steps, because the first result may arrive
        // off the test thread.
        long end = System.currentTimeMillis() + 5000;
        while (!first.done && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(first.done);

        qq.logout(activity);
        TaskResult<ISocialLoginService.UidAndToken> second = TaskResult.finish(qq.login(activity));
        // An answer that comes late for the first login must not complete the second login. The
        // second login's token has to differ from the first and must be the one now stored as the
        // login info.
        assertNotEquals(first.value.token, second.value.token);
        assertEquals(qq.getLoginInfo().token, second.value.token);
    }
}
