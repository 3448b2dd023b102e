/*
 * Checks the core services one at a time, each found through ServiceFinderProxy. The exit monitor
 * decides whether the back key finishes the activity. Package values come from the config and
 * language assets, the game user outlives restartApp while the gateway token does not, and the
 * customer cache answers only for the user it was stored under. Payloads round-trip through every
 * compression type, and tokenLogin with no saved user is refused.
 */
package com.dc.angry.inner.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IDataProcessorService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IGameInfoCacheService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.task.Tasker;
import com.dc.app.LuaActivity;
import com.dianchu.chaosgateway.MessageProtos;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The core services: back key, package info, user store, customer cache. */
public class CoreServicesTest extends SdkTestBase {

    @Test
    public void backKeyIsConsumedAndNotifiedOnlyWhenTheGameCaresAboutExit() {
        List<String> keys = new ArrayList<>();
        // The observer records only the key of each notification, so the list shows which events
        // fired and how many.
        ServiceFinderProxy.findService(INotifyService.class).observe((key, sender, data) -> keys.add(key));
        ActivityController<LuaActivity> activity = Robolectric.buildActivity(LuaActivity.class).setup();

        // While a monitor answering true is registered, the back key is consumed: exactly one
        // APP_KEY_EVENT fires and the activity keeps running.
        ServiceFinderProxy.findService(IDeviceInnerService.class).registerExitMonitor(() -> true);
        activity.get().onBackPressed();
        assertEquals(List.of(INotifyService.APP_KEY_EVENT), keys);
        assertFalse(activity.get().isFinishing());

        // With the monitor removed, the back key takes its default path: no further event fires
        // (the size stays 1) and the activity finishes.
        ServiceFinderProxy.findService(IDeviceInnerService.class).unregisterExitMonitor();
        activity.get().onBackPressed();
        assertEquals(1, keys.size());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void packageInfoComesFromTheConfigAndTheLanguageAssets() {
        IPackageService pkg = ServiceFinderProxy.findService(IPackageService.class);
        // The app key and retail id come from the packaged config.
        assertEquals("wsy_android", pkg.getAppKey());
        assertEquals("1001", pkg.getRetailId());
        IPackageInnerService inner = ServiceFinderProxy.findService(IPackageInnerService.class);
        // Passing null switches GDPR off just as false would, so isGDPREnabled is true only after
        // true.
        pkg.setGDPRPermission(true);
        assertTrue(inner.isGDPREnabled());
        pkg.setGDPRPermission(null);
        assertFalse(inner.isGDPREnabled());
        // The engine language reads "en" until setEngineLanguage replaces it.
        assertEquals("en", inner.getEngineLanguage());
        pkg.setEngineLanguage("zh-tw");
        assertEquals("zh-tw", inner.getEngineLanguage());
    }

    @Test
    public void gameUserSurvivesARestartWhileGuestAndTokenLiveInMemory() throws Exception {
        IUserService users = ServiceFinderProxy.findService(IUserService.class);
        // The user is stored as a non-guest along with refresh token r1, and the gateway token is
        // held separately.
        users.updateGameUserInfo(new ILoginService.UserInfo("u1", "t1", false, "usercenter-v4", "r1"));
        users.updateGWToken("gw1");
        assertEquals("gw1", users.getGWToken());
        assertEquals("u1", users.getUserId());

        // After the restart the saved user's refresh token is still there, but the gateway token
        // is null and getUserId gives "", so those two are not restored from storage.
        restartApp();
        users = ServiceFinderProxy.findService(IUserService.class);
        assertEquals("r1", users.getGameUserInfo().getRefreshToken());
        assertNull(users.getGWToken());
        assertEquals("", users.getUserId());
    }

    @Test
    public void customerInfoIsCachedForItsUserOnly() {
        IUserService users = ServiceFinderProxy.findService(IUserService.class);
        users.updateGameUserInfo(new ILoginService.UserInfo("u1", "t1", false, "usercenter-v4", "r1"));
        IGameInfoCacheService cache = ServiceFinderProxy.findService(IGameInfoCacheService.class);
        ICustomerService.CustomerInfo info = new ICustomerService.CustomerInfo();
        info.roleName = "knight";
        // The cache fills in language "en" although info never set it, matching the engine
        // language default.
        cache.cacheCustomerInfo(info);
        assertEquals("knight", cache.getCachedCustomerInfo().roleName);
        assertEquals("en", cache.getCachedCustomerInfo().language);

        // Switching the game user to u2 makes the cache answer null, because the info was cached
        // for u1.
        users.updateGameUserInfo(new ILoginService.UserInfo("u2", "t2", false, "usercenter-v4", "r2"));
        assertNull(cache.getCachedCustomerInfo());
    }

    @Test
    public void payloadsRoundTripThroughEachCompression() {
        IDataProcessorService processor = ServiceFinderProxy.findService(IDataProcessorService.class);
        byte[] raw = "hello gateway hello gateway hello gateway".getBytes();
        // Each CompressType must decompress back to the original bytes; the repeated text keeps
        // the input compressible.
        for (MessageProtos.CompressType type : MessageProtos.CompressType.values()) {
            byte[] packed = processor.compress(type, raw);
            assertArrayEquals(raw, processor.decompress(type, packed));
        }
        // GZIP is the type the processor reports by default.
        assertEquals(MessageProtos.CompressType.GZIP, processor.getCompressType());
    }

    @Test
    public void tokenLoginWithoutASavedUserIsRefused() {
        // The one-element array lets the anonymous callback hand the error out. The assertion
        // right after await relies on the refusal arriving before await returns.
        Throwable[] error = new Throwable[1];
        ServiceFinderProxy.findService(IAccountService.class).tokenLogin().await(new Tasker.StubAwait<ILoginService.UserInfo>() {
            @Override
            public void onError(Throwable e) {
                error[0] = e;
            }
        });
        // With no user saved, the refusal is an AccountEx carrying 902003, the same code as a
        // spent refresh token.
        assertEquals(Integer.valueOf(902003), ((IAccountService.AccountEx) error[0]).getCode());
    }
}
