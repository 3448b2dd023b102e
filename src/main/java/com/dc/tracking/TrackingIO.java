/*
 * Adapts ITrackingIO calls to the static Tracking SDK. onServiceLoad stores the app key and
 * channel id from Config. onServiceStart subscribes to the protocol-agreement event: on each
 * agreement it initializes the SDK with those values, with app-list collection disabled. On the
 * first agreement recorded in preferences it also registers an account id. It also ties SDK exit
 * to the destroy event. The remaining methods forward straight to Tracking.
 */
package com.dc.tracking;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ITrackingIO;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;
import com.reyun.tracking.sdk.Tracking;

@ServiceProvider(ITrackingIO.class)
public class TrackingIO implements IServiceLifecycle<TrackingIO.Config>, ITrackingIO {

    /**
     * Package-private so the generated provider in this package can inject them; both are
     * dereferenced in onServiceStart, so they must be set before it runs.
     */
    IAndroidService androidService;
    IDeviceService deviceService;
    /**
     * Stays empty until onServiceLoad copies the config values; config itself must be non-null
     * there.
     */
    private String appKey = "";
    private String channelId = "";

    @Override

    public void onServiceLoad(Config config) {
        appKey = config.appKey;
        channelId = config.channelId;
    }

    @Override
    public void onServiceStart() {
        androidService.getLifeCycle().getOnAgreeProtocol().subscribe(agreed -> {
            Tracking.setEnableAppList(false);
            Tracking.initWithKeyAndChannelId(androidService.getApplication(), appKey, channelId);
            // A stored false (the default when the key is absent) means account registration has
            // not yet been done on this install.
            boolean first_open_app = PreferManager.get("trackingio/is_first_open", false);
            if (!first_open_app) {
                // The flag is written before registering, so later agreement events skip this
                // branch even though initialization above repeats each time.
                PreferManager.set("trackingio/is_first_open", true);
                Agl.i("Sensitive information TrackingIO getOnAgreeProtocol()  mock = %s", agreed);

                // A device id of "abc" registers the account id "angry/abc".
                Tracking.setRegisterWithAccountID("angry/" + deviceService.getDcDeviceId());
            }
        });
        androidService.getLifeCycle().getOnDestroy().subscribe(Tracking::exitSdk);
    }


    @Override
    public void setLoginWithAccountID(String name) {
        Tracking.setLoginSuccessBusiness(name);
    }


    @Override
    public void setPayment(String productID, String productName, String currencyType, float currencyAmount) {
        Tracking.setPayment(productID, productName, currencyType, currencyAmount);
    }

    @Override
    public void setEvent(String event) {
        Tracking.setEvent(event);
    }

    @Override
    public void onAdShow(String adUnit, String id) {
        Tracking.setAdShow(adUnit, id, "1");
    }

    @Override
    public void onAdClick(String adUnit, String id) {
        Tracking.setAdClick(adUnit, id);
    }

    @Override
    public String getDeviceId() {
        return Tracking.getDeviceId();
    }

    @Override
    public void onServiceUnload() {

    }

    /**
     * Immutable holder that fastjson builds through the annotated constructor, mapping the JSON
     * keys appKey and channelId to the fields.
     */
    static class Config {
        public final String appKey;
        public final String channelId;


        @JSONCreator
        Config(@JSONField(name = "appKey") String appKey,
               @JSONField(name = "channelId") String channelId
        ) {
            this.appKey = appKey;
            this.channelId = channelId;
        }
    }
}
