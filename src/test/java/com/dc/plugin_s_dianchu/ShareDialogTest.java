/*
 * Tests the "dianchu" share service. A share opens a ShareDialog whose RecyclerView lists QQ,
 * Qzone, DingTalk and Weibo in that order, each with an icon and a dark, opaque label. Clicking
 * Weibo starts the Weibo share activity with the link. After its RESULT_OK answer, closing the
 * dialog completes the task with "1".
 */
package com.dc.plugin_s_dianchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_dc_protocol.ProtocolServiceTest;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.plugin_s_dianchu.core.ShareDialog;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The share dialog lists the channels present, shares through the one picked, and ends with its result on close. */
public class ShareDialogTest extends SdkTestBase {

    @After
    public void uninstallWeibo() {
        // The installed flag is static, so it is reset to keep later tests from seeing Weibo as
        // present.
        WBAPIFactory.setWBAppInstalled(false);
    }

    @Test
    public void dialogListsTheChannelsAndAPickSharesThroughThatChannel() {
        LuaActivity activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        ProtocolServiceTest.agreedOnEarlierStart();
        // The Weibo entry in the expected list below depends on this flag being set before share
        // is called.
        WBAPIFactory.setWBAppInstalled(true);
        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = "link";
        info.title = "Jiaowowansuiye";
        info.desc = "Come and play";
        info.shareData = "https://127.0.0.1/play";
        String[] result = new String[1];
        Tasker.from(ServiceFinderProxy.findService(IShareService.class, "dianchu").share(info)).await(r -> result[0] = r);
        // Advances the main looper by a second so that the dialog is showing before ShadowDialog
        // is asked for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.s_dialog_close_iv)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.s_dialog_share_save)).getDrawable());
        RecyclerView list = dialog.findViewById(R.id.s_dialog_recycle_view);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            assertNotNull(((ImageView) item.findViewById(R.id.s_dialog_share_save)).getDrawable());
            TextView label = item.findViewById(R.id.s_dialog_share_save_tv);
            int color = label.getCurrentTextColor();
            // The label must be opaque with luminance under 0.3. For example, black (luminance 0)
            // and grey 0x808080 (about 0.22) pass, while white (1.0) fails.
            assertTrue("readable on white", Color.alpha(color) == 255 && Color.luminance(color) < 0.3f && label.getTextSize() > 0);
            labels.add(label.getText().toString());
        }
        assertEquals(Arrays.asList("QQ", "Qzone", "DingTalk", "Weibo"), labels);

        // The item is picked by its label's position, so the click still lands on Weibo whatever
        // the order.
        list.getChildAt(labels.indexOf("Weibo")).performClick();
        ShadowActivity.IntentForResult weibo = shadowOf(activity).getNextStartedActivityForResult();
        // The link goes out in the same wb_ extras as in WeiboShareTest, and the reply echoes the
        // transaction in the same way.
        assertEquals("https://127.0.0.1/play", weibo.intent.getStringExtra("wb_standin_link"));
        Intent answer = new Intent().putExtra("wb_standin_transaction", weibo.intent.getStringExtra("wb_standin_transaction"));
        shadowOf(activity).receiveResult(weibo.intent, Activity.RESULT_OK, answer);

        // result[0] is checked only after the close click, which ends the task with the Weibo
        // share's "1".
        dialog.findViewById(R.id.s_dialog_close_iv).performClick();
        assertEquals("1", result[0]);
    }
}
