/*
 * Robolectric tests of the "weibo" share service. A share started through ServiceFinderProxy must
 * open an activity for result whose wb_ extras carry the text, the image bytes, the link or the
 * thumbnail. The task completes with "1" once that activity returns RESULT_OK with the same
 * transaction extra. A second test expects the share to fail with codes 907002 and 812006 when the
 * protocol was never agreed, even though the app is marked installed.
 */
package com.dc.angry.plugin_s_weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_dc_protocol.ProtocolServiceTest;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** An image share reaches the Weibo app (stand-in) with its text and image, and Weibo's answer comes back; a link share, with its thumbnail. */
public class WeiboShareTest extends SdkTestBase {

    @After
    public void uninstallWeibo() {
        // WBAPIFactory's installed flag is static and outlives the test, so it is reset here to
        // keep the next test from seeing the app as present.
        WBAPIFactory.setWBAppInstalled(false);
    }

    @Test
    public void imageShareReachesWeiboAndItsAnswerComesBack() throws Exception {
        LuaActivity activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        // The share is only let through after this call; the second test leaves it out and gets
        // the not-installed error instead.
        ProtocolServiceTest.agreedOnEarlierStart();
        WBAPIFactory.setWBAppInstalled(true);

        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = "image";
        info.desc = "I made 120 points";
        info.shareData = image(activity);
        String[] result = new String[1];
        // result is a one-slot array because a lambda can only write through an effectively final
        // holder; the slot is filled only when the task succeeds.
        Tasker.from(ServiceFinderProxy.findService(IShareService.class, "weibo").share(info)).await(r -> result[0] = r);

        ShadowActivity.IntentForResult weibo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("I made 120 points", weibo.intent.getStringExtra("wb_standin_text"));
        byte[] jpeg = weibo.intent.getByteArrayExtra("wb_standin_image");
        assertTrue(jpeg.length > 0);

        // The reply copies the outgoing intent's transaction extra, which is the only thing it
        // carries besides RESULT_OK.
        Intent answer = new Intent().putExtra("wb_standin_transaction", weibo.intent.getStringExtra("wb_standin_transaction"));
        shadowOf(activity).receiveResult(weibo.intent, Activity.RESULT_OK, answer);
        // The service reports a completed share as the string "1".
        assertEquals("1", result[0]);

        // a link goes with the app's icon as its thumbnail
        info.shareType = "link";
        info.shareData = "http://127.0.0.1/shared-link";
        // The same info object is reused, so desc is still set; only the type and the data change.
        Tasker.from(ServiceFinderProxy.findService(IShareService.class, "weibo").share(info)).await(r -> result[0] = r);
        Intent link = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("http://127.0.0.1/shared-link", link.getStringExtra("wb_standin_link"));
        // The thumbnail must be non-empty although shareData holds only the URL, so the service
        // supplies those bytes itself.
        assertTrue(link.getByteArrayExtra("wb_standin_thumb").length > 0);
    }

    @Test
    public void shareBeforeTheProtocolIsAgreedFailsAsNotInstalled() {
        Robolectric.buildActivity(LuaActivity.class).setup();
        WBAPIFactory.setWBAppInstalled(true);

        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = "link";
        info.shareData = "http://127.0.0.1/shared-link";
        // TaskResult.finish pumps the main looper for at most 5 s. If the task has not ended by
        // then, error is null and getCode throws NullPointerException.
        DcEx error = (DcEx) TaskResult.finish(ServiceFinderProxy.findService(IShareService.class, "weibo").share(info)).error;
        assertEquals(Integer.valueOf(907002), error.getCode());
        assertEquals(Integer.valueOf(812006), error.getPluginCode());
    }

    /**
     * Writes a 64x48 solid blue PNG into the activity's cache dir and returns its absolute path,
     * which is what shareData holds for an image share. The test above only checks that the jpeg
     * bytes sent on are non-empty.
     */
    static String image(Activity activity) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
