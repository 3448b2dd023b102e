/*
 * Drives IProtocolService dialogs under Robolectric. showHomePage shows the agreement dialog,
 * whose agree and reject views are found by tag; agreeing stores the choice in preferences and in
 * the device service. On a later start after an agreement, no dialog appears and the answer is
 * accepted at once. Agreement events are gathered by subscribing to the life cycle, and the main
 * looper is idled after each call so that posted dialog work and callbacks run before the
 * assertions. The document tests poll until a WebView dialog appears, because the address arrives
 * asynchronously.
 */
package com.dc.angry.plugin_dc_protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IProtocolService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The agreement on the first start, remembered, and dispatched again on later starts. */
public class ProtocolServiceTest extends SdkTestBase {

    @Test
    public void agreeingOnTheFirstStartIsRememberedAndDispatchedOnTheNextStart() throws Exception {
        // Subscribing before the activity is set up means no event fired during start-up is
        // missed.
        List<Boolean> agreed = agreeEvents();
        Robolectric.buildActivity(LuaActivity.class).setup();
        IProtocolService.ProtocolShowResult[] shown = showHomePage();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog alone fires no agreement event.
        assertTrue(agreed.isEmpty());

        // Clicking agree completes the show with isAccept, emits one event with value false, and
        // marks the device as agreed.
        dialog.getWindow().getDecorView().findViewWithTag("agree").performClick();
        assertTrue(shown[0].isAccept);
        assertEquals(Collections.singletonList(false), agreed);
        assertTrue(ServiceFinderProxy.findService(IDeviceInnerService.class).isAgreeProtocol());

        // The restart keeps the stored agreement, so a fresh subscription is needed for the new
        // services.
        restartApp();
        List<Boolean> agreedAgain = agreeEvents();
        Robolectric.buildActivity(LuaActivity.class).setup();
        // The dialog count taken before the call proves that the second start shows no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shown = showHomePage();
        assertTrue(shown[0].isAccept);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(Collections.singletonList(false), agreedAgain);
    }

    /** Refusing is not remembered and starts nothing: the next call asks again. */
    @Test
    public void refusingIsNotRemembered() {
        List<Boolean> agreed = agreeEvents();
        Robolectric.buildActivity(LuaActivity.class).setup();
        IProtocolService.ProtocolShowResult[] shown = showHomePage();
        // Rejecting completes the show with isAccept false, fires no event, and leaves the device
        // not agreed.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("reject").performClick();
        assertNotNull(shown[0]);
        assertFalse(shown[0].isAccept);
        assertTrue(agreed.isEmpty());
        assertFalse(ServiceFinderProxy.findService(IDeviceInnerService.class).isAgreeProtocol());

        Dialog first = ShadowDialog.getLatestDialog();
        showHomePage();
        // Because the refusal was not stored, the next showHomePage opens a new dialog rather than
        // reusing the first.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A document shows at the address the document service gives, and again from the store once unchanged. */
    @Test
    public void aDocumentShowsAtTheAddressTheServiceGives() throws Exception {
        Robolectric.buildActivity(LuaActivity.class).setup();
        IProtocolService protocol = ServiceFinderProxy.findService(IProtocolService.class);
        // The address is fetched asynchronously, so shownDocument polls for the dialog instead of
        // reading it at once.
        protocol.showPrivacyPolicy();
        Dialog first = shownDocument(null);
        String url = shadowOf((WebView) first.getWindow().getDecorView().findViewWithTag("content")).getLastLoadedUrl();
        // The page loads from the local file host on port 28480 under /files/, with
        // "-privacy_policy-" in its name.
        assertTrue(url, url.startsWith("http://127.0.0.1:28480/files/") && url.contains("-privacy_policy-"));

        protocol.showPrivacyPolicy();
        // Passing the first dialog makes the poll wait for a new one, whose URL must equal the
        // first.
        Dialog again = shownDocument(first);
        assertEquals(url, shadowOf((WebView) again.getWindow().getDecorView().findViewWithTag("content")).getLastLoadedUrl());
    }

    /**
     * Polls up to 500 times with 20 ms pauses, about ten seconds, idling the main looper each
     * round. It returns the latest dialog that differs from before and holds a WebView tagged
     * "content".
     */
    private static Dialog shownDocument(Dialog before) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.getWindow().getDecorView().findViewWithTag("content") instanceof WebView) {
                return latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no document shown");
    }

    /** The state a start after an earlier agreement finds: the game's showHomePage then starts the waiting services. */
    public static void agreedOnEarlierStart() {
        // Setting both the preference and the device flag reproduces what the first agreement
        // leaves behind; showHomePage then runs the later-start path.
        PreferManager.set(ProtocolService.IS_AGREE_TO_THE_AGREEMENT, true);
        ServiceFinderProxy.findService(IDeviceInnerService.class).setAgreeProtocol(true);
        showHomePage();
    }

    private static IProtocolService.ProtocolShowResult[] showHomePage() {
        IProtocolService.ProtocolShowResult[] shown = new IProtocolService.ProtocolShowResult[1];
        // The result is written into the array by the await callback, and idling the looper
        // afterwards lets the dialog appear before the method returns.
        Tasker.from(ServiceFinderProxy.findService(IProtocolService.class).showHomePage()).await(r -> shown[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private static List<Boolean> agreeEvents() {
        List<Boolean> agreed = new ArrayList<>();
        // Each agreement value is appended in the order it is emitted.
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycle().getOnAgreeProtocol().subscribe(agreed::add);
        return agreed;
    }
}
