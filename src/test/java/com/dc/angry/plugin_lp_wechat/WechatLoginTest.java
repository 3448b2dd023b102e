package com.dc.angry.plugin_lp_wechat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.base.ex.DcEx;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J28: WeChat login through ISocialLoginService "weixin" and the app's WXEntryActivity. */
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
        DcEx error = (DcEx) TaskResult.finish(weixin.login(activity)).error;
        assertEquals(Integer.valueOf(998001), error.getCode());
        assertEquals(Integer.valueOf(808006), error.getPluginCode());
    }
}
