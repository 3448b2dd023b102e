/*
 * Tests the push long link and device push registration. push() calls a "push" method, found by
 * reflection, on the object stubServer() returns; the test expects 1 while a link listens and 0
 * once it is disconnected. Listener callbacks arrive on other threads, so they go into a
 * BlockingQueue read with timeouts. The JPush test first agrees to the protocol, then reads the
 * registration id. Two role events must store the token once and then log "token already send",
 * and an opened notification must launch LuaActivity.
 */
package com.dc.angry.plugin_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.base.proxy.IPushListener;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/** The push long link, the JPush token and the device push registration, from the start. */
public class PushServiceTest extends SdkTestBase {

    static int push(String label, String info) throws Exception {
        Object server = stubServer();
        // A null label means a push with no label; a label string reaches only links that added
        // that label.
        return (int) server.getClass().getMethod("push", String.class, String.class).invoke(server, label, info);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries, 50 ms apart (about 10 s), then one last check, so a timeout fails as an
        // assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    /** The next pushed message (a connect may be heard twice: from the ack and the request's end). */
    static String nextMessage(BlockingQueue<String> heard) throws InterruptedException {
        // A null from a timeout is returned as is; each "connect" is skipped by recursion.
        String next = heard.poll(20, TimeUnit.SECONDS);
        return "connect".equals(next) ? nextMessage(heard) : next;
    }

    @Test
    public void pushedMessagesReachTheListenerAcrossDisconnectAndReconnect() throws Exception {
        // The game gateway connection is checked and settled before the push link uses it.
        result(ServiceFinderProxy.findService(IGameGatewayService.class).checkGatewayConnection());
        gameGatewaySettled();
        IPushService push = ServiceFinderProxy.findService(IPushService.class);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        push.registerPushListener(new IPushListener() {
            @Override
            public void onConnect() {
                heard.add("connect");
            }

            @Override
            public void onDisconnect() {
                heard.add("disconnect");
            }

            @Override
            public void onRespond(String json) {
                heard.add(json);
            }
        });
        JSONObject engine = new JSONObject();
        engine.put("Jwt", "jwt-1");
        push.connectPush(engine);
        // The first event after connectPush with the Jwt must be the connect, within 20 s.
        assertEquals("connect", heard.poll(20, TimeUnit.SECONDS));
        assertEquals(1, push(null, "{\"mail\":\"hello\"}"));
        assertEquals("hello", JSON.parseObject(nextMessage(heard)).getString("mail"));

        push.disconnectPush();
        // The disconnect takes effect later, so the test polls until a push reaches no link.
        waitFor(() -> push(null, "{\"mail\":\"gone\"}") == 0);
        // Drops the disconnect and any late events so the next connect is read first.
        heard.clear();

        push.connectPush(engine);
        assertEquals("connect", heard.poll(20, TimeUnit.SECONDS));
        push.addPushLabel("guild");
        // The label takes effect later; the test polls until a "guild" push reaches one link.
        waitFor(() -> push("guild", "{\"mail\":\"to the guild\"}") == 1);
        assertEquals("to the guild", JSON.parseObject(nextMessage(heard)).getString("mail"));
    }

    @Test
    public void jpushGivesItsRegistrationIdAfterInitAndTheTokenIsRegisteredOncePerRole() throws Exception {
        IDevicePushService devicePush = ServiceFinderProxy.findService(IDevicePushService.class);
        // Setting agreement and dispatching onAgreeProtocol comes before asking for the token,
        // which the test expects to be 19 characters.
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
        String token = result(devicePush.getDeviceToken());
        assertEquals(19, token.length());

        IPayService.Role role = new IPayService.Role();
        role.roleId = "r1";
        role.serverId = "s1";
        IEventInnerService events = ServiceFinderProxy.findService(IEventInnerService.class);
        // Role event 1 stores the token joined with the roleId, here token + "r1", under
        // "devicePushToken".
        events.dispatchRoleEvent(1, role);
        waitFor(() -> (token + "r1").equals(PreferManager.useEvents().get("devicePushToken", "")));
        // The same role a second time is expected only to log "token already send".
        events.dispatchRoleEvent(1, role);
        waitFor(() -> logged("token already send"));

        // JPush runs the app's service, and a notification the user opened brings the game up
        Application app = RuntimeEnvironment.getApplication();
        // The app's manifest must declare a service for this action in its own package.
        assertNotNull(app.getPackageManager().resolveService(new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName()), 0));
        // The opened-notification broadcast is handled on the main looper, so it is idled before
        // reading the started activity.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(LuaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
