/*
 * Checks WeChat login through the "weixin" ISocialLoginService. When WXAPIFactory reports the app
 * missing, login fails at once with a DcEx carrying fixed codes. When the app is present, login
 * starts an activity; that intent is replayed into WXEntryActivity as the answer, and the login
 * ends with a typed uid and token. Replaying the same old answer while a second login waits must
 * be refused.
 */
package com.dc.angry.plugin_lp_wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.base.ex.DcEx;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wang.jiaowowansuiye.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat login through ISocialLoginService "weixin" and the app's WXEntryActivity. */
public class WechatLoginTest extends SdkTestBase {

    private Activity activity;
    private ISocialLoginService weixin;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        weixin = ServiceFinderProxy.findService(ISocialLoginService.class, "weixin");
    }

    @Test
    public void wechatMissingGivesItsError() {
        WXAPIFactory.setWXAppInstalled(false);
        // finish blocks until the task ends and returns its error, cast here to DcEx.
        DcEx error = (DcEx) TaskResult.finish(weixin.login(activity)).error;
        assertEquals(Integer.valueOf(998001), error.getCode());
        assertEquals(Integer.valueOf(808006), error.getPluginCode());
    }

    @Test
    public void theCallbackTradesTheCodeForTheTokenAndAnAnswerForAnotherStateIsRefused() {
        WXAPIFactory.setWXAppInstalled(true);
        // start returns while the login waits, so the test can deliver the answer itself.
        TaskResult<ISocialLoginService.UidAndToken> login = TaskResult.start(weixin.login(activity));
        // The intent the login sent out is reused as the answer WXEntryActivity receives.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        ISocialLoginService.UidAndToken user = login.waitDone().value;
        assertEquals("535", user.typeCode);
        assertFalse(user.uid.isEmpty());
        assertFalse(user.token.isEmpty());

        // the first request's answer, come again while a second login waits
        login = TaskResult.start(weixin.login(activity));
        // Drops the second login's outgoing intent and delivers the first one's answer, whose
        // state belongs to the earlier request.
        shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        DcEx refused = (DcEx) login.waitDone().error;
        assertEquals(Integer.valueOf(998001), refused.getCode());
        assertEquals(Integer.valueOf(-1), refused.getPluginCode());
    }
}
