/*
 * Implements push for the game by wrapping an IPushConnector and bridging its connection events to
 * a registered IPushListener and the gateway service. Connection state is tracked with
 * mControlledByNative: a successful connect request sets it, while explicit connect or disconnect
 * calls and foreground disconnects clear it. That flag decides whether a repeated onConnected is
 * suppressed and whether connectPushWithCache reconnects. Every stage logs a PushEventBean event,
 * and connect and disconnect events together measure how long a connection lasted. mAndroidService
 * and gameGatewayService are injected before use and are dereferenced without null checks.
 */
package com.dc.angry.plugin_push;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.bean.gateway.PushMessage;
import com.dc.angry.api.interfaces.gateway.IGatewayNetworkChangeListener;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.proxy.IPushListener;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_push.api.IPushConnector;
import com.dc.angry.plugin_push.api.IPushDataHandler;
import com.dc.angry.plugin_push.connector.PushConnectorImpl;
import com.dc.angry.utils.log.Agl;

import kotlin.Unit;

/** @see IPushService Push服务实现类 */
@ServiceProviders({
        @ServiceProvider(IPushService.class),
        @ServiceProvider(IPushInnerService.class)
})
public class PushService implements
        IServiceLifecycle<Object>, IPushService, IPushInnerService {

    // Static, so the counts are shared across all instances; PushEventBean reads them in its field
    // initializers.
    public static int onConnectedCount = 0;
    public static int onDisconnectedCount = 0;
    public static int initiativeDisconnectCount = 0;

    IAndroidService mAndroidService;

    /** gateway服务 */
    IGameGatewayService gameGatewayService;
    private final IPushConnector mPushConnector = new PushConnectorImpl();
    // True only after a connect request succeeds and until a foreground disconnect, connectPush or
    // disconnectPush clears it.
    private boolean mControlledByNative = false;
    private IGatewayNetworkChangeListener gatewayNetworkChangeListener;
    private String jwt;
    // Zero means no recorded connection; otherwise the startTime of the bean logged on the last
    // onConnected.
    private long connectSuccessTime;


    @Override
    public void onServiceLoad(Object o) { }

    @Override
    public void onServiceStart() {
        // Begins network monitoring and removes the monitor when the Android host is destroyed;
        // mAndroidService must already be injected.
        mPushConnector.monitorNetworkStatus();
        mAndroidService.getLifeCycle().getOnDestroy().subscribe(mPushConnector::removeMonitor);
    }

    @Override
    public void onServiceUnload() { }

    @Override
    public void registerPushListener(IPushListener b) {
        // Calling this again replaces the data monitor and registers a new network listener built
        // around the new b.
        mPushConnector.setPushDataMonitor(b::onRespond);

        gatewayNetworkChangeListener = new IGatewayNetworkChangeListener() {
            @Override
            public void onConnected() {
                Agl.i("--game PushService -- pushListener.onConnect");

                // Skips a duplicate connect notification while a successful connect request
                // already holds an open connection, so listeners, counters and logs see it once.
                if(mControlledByNative && mPushConnector.isPushConnected()) return;

                gameGatewayService.onConnected();
                b.onConnect();
                onConnectedCount++;

                // Built after the increment, so connectedTotal includes this connection.
                PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
                connectSuccessTime = pushEventBean.startTime;
                pushEventBean.connectionStatus = PushEventBean.PUSH_CONNECT_SUCCESS;
                AKLogger.event("android_push",
                        PushEventBean.GAME_PUSH_EVENT_LOG,
                        JSON.parseObject(JSON.toJSONString(pushEventBean)),
                        "com.dc.angry.plugin_push.PushService$1", "PushService.java", 77);
            }

            @Override
            public void onDisconnected() {
                onDisconnectedCount++;
                PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
                gameGatewayService.onDisconnected();
                // Example: connected bean startTime 1000 and this bean startTime 61000 give a
                // duration of 60000 ms; with no recorded connection the duration is -1.
                if(connectSuccessTime == 0){
                    pushEventBean.connectionDuration = -1L;
                }else {
                    pushEventBean.connectionDuration = pushEventBean.startTime - connectSuccessTime;
                }
                // Cleared so a second disconnect without a new connect logs -1 instead of reusing
                // the old start time.
                connectSuccessTime = 0L;
                pushEventBean.connectionStatus = PushEventBean.PUSH_DISCONNECTED;
                AKLogger.event("android_push",
                        PushEventBean.GAME_PUSH_EVENT_LOG,
                        JSON.parseObject(JSON.toJSONString(pushEventBean)),
                        "com.dc.angry.plugin_push.PushService$1", "PushService.java", 92);

                Agl.w("--game PushService -- pushListener.onDisconnected");
                // In the background the flag stays true and labels are kept, so
                // connectPushWithCache can reconnect later without the listener seeing a
                // disconnect.
                if (mAndroidService.isAppInBackgroundNow()) {
                    Agl.w("--game PushService -- pushListener.onDisconnected -- isAppInBackgroundNow");
                    return;
                }
                mControlledByNative = false;
                b.onDisconnect();
                mPushConnector.cleanLabels();
            }
        };
        mPushConnector.registerMonitor(gatewayNetworkChangeListener);
    }

    @Override
    public void connectPush(JSONObject engineData) {
        if(engineData != null) {
            // A missing or empty "Jwt" value becomes "", so later code can call jwt.isEmpty
            // without a null check.
            jwt = engineData.getString("Jwt");
            if(TextUtils.isEmpty(jwt)){
                jwt = "";
            }
            // A null engineData leaves the connector's earlier connect data in place but still clears jwt.
            mPushConnector.setEngineConnectData(engineData);
        }else{
            jwt = "";
        }
        // the token itself is not written to the log
        Agl.d("--game --PushService --connectPush()--- jwt:" + (jwt.isEmpty() ? "empty" : "<hidden>"));
        // Cleared before connecting, so the next onConnected is not suppressed by an earlier
        // session's flag.
        mControlledByNative = false;
        PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
        pushEventBean.isConnected = mPushConnector.isPushConnected();
        pushEventBean.connectionStatus = PushEventBean.PUSH_CONNECT_START;
        AKLogger.event("android_push",
                PushEventBean.GAME_PUSH_EVENT_LOG,
                JSON.parseObject(JSON.toJSONString(pushEventBean)),
                "com.dc.angry.plugin_push.PushService", "PushService.java", 123);
        connect();
    }

    private void connect(){
        Agl.d("--game --PushService --connect()---");
        // The result arrives asynchronously through the await callbacks below.
        mPushConnector.connect().await(new Tasker.StubAwait<Unit>() {
            @Override
            public void onSuccess(Unit unit) {
                // Marks the connection as requested by this service, which enables
                // duplicate-connect suppression and cached reconnects.
                mControlledByNative = true;
                PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
                pushEventBean.isConnected = mPushConnector.isPushConnected();
                pushEventBean.connectionStatus = PushEventBean.REQUEST_PUSH_PATH_SUCCESS;
                AKLogger.event("android_push",
                        PushEventBean.GAME_PUSH_EVENT_LOG,
                        JSON.parseObject(JSON.toJSONString(pushEventBean)),
                        "com.dc.angry.plugin_push.PushService$2", "PushService.java", 138);
                Agl.lm("--game --PushService --推送请求数据完成---");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
                // errorMsg keeps its default "" when the exception has no message.
                if(!TextUtils.isEmpty(e.getMessage())){
                    pushEventBean.errorMsg = e.getMessage();
                }
                pushEventBean.connectionStatus = PushEventBean.REQUEST_PUSH_PATH_ERROR;
                AKLogger.event("android_push",
                        PushEventBean.GAME_PUSH_EVENT_LOG,
                        JSON.parseObject(JSON.toJSONString(pushEventBean)),
                        "com.dc.angry.plugin_push.PushService$2", "PushService.java", 150);
                Agl.d("--game --PushService --推送请求异常--- "+e.getMessage());
            }
        });
    }




    @Override
    public void disconnectPush() {
        Agl.i("--game ---PushService--- mControlledByNative："+mControlledByNative);
        // Clearing the flag first stops connectPushWithCache from reconnecting after this explicit
        // disconnect.
        mControlledByNative = false;
        mPushConnector.disConnect();
    }

    @Override
    public void addPushLabel(String label) {
        mPushConnector.addPushLabel(label);
    }

    @Override
    public void removePushLabel(String label) {
        mPushConnector.removePushLabel(label);
    }

    @Override
    public void handlePushRespond(PushMessage message) {
        // The cast requires the connector to also implement IPushDataHandler; otherwise it throws
        // ClassCastException.
        Agl.i("--game --PushService-- handlePushRespond ");
        ((IPushDataHandler) mPushConnector).handlePushRespond(message);
    }

    @Override
    public void connectPushWithCache() {
        Agl.i("--game --PushService-- connectPushWithCache --isPushConnected: " + mPushConnector.isPushConnected() + " mControlledByNative : " + mControlledByNative);
        // Reconnects only when the link is down and the last connect request succeeded with no
        // explicit disconnect since, as after a background disconnect.
        if(!mPushConnector.isPushConnected() && mControlledByNative){
            PushEventBean pushEventBean = new PushEventBean(gameGatewayService,jwt);
            pushEventBean.connectionStatus = PushEventBean.PUSH_CONNECT_CONTINUE;
            AKLogger.event("android_push",
                    PushEventBean.GAME_PUSH_EVENT_LOG,
                    JSON.parseObject(JSON.toJSONString(pushEventBean)),
                    "com.dc.angry.plugin_push.PushService", "PushService.java", 188);
            connect();
        }
    }
}
