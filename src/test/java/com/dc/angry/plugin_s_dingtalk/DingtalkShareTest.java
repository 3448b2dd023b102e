/*
 * Shares a link through the "dingtalk" IShareService with a DingTalk package installed in the
 * package manager. The test checks the intent sent out, builds a success response and delivers it
 * through DDShareActivity, then expects that activity to finish and the share to end with "". The
 * Config applies ShadowDingTalkSignature and instruments the share module's plugin package.
 */
package com.dc.angry.plugin_s_dingtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.base.task.Tasker;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.wang.jiaowowansuiye.ddshare.DDShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A link share is sent to DingTalk (installed), and its answer through DDShareActivity ends the share. */
@Config(shadows = ShadowDingTalkSignature.class, instrumentedPackages = "com.android.dingtalk.share.ddsharemodule.plugin")
public class DingtalkShareTest extends SdkTestBase {

    @Test
    public void linkShareIsSentToDingTalkAndItsAnswerComesBackThroughTheCallbackActivity() {
        // Installed before the share so that the package manager reports DingTalk when the share
        // runs.
        installDingTalk();
        LuaActivity activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = "link";
        info.title = "Jiaowowansuiye";
        info.desc = "Come and play";
        info.shareData = "https://127.0.0.1/play";
        String[] result = new String[1];
        // await writes the share's result into the array, which the last assertion reads.
        Tasker.from(ServiceFinderProxy.findService(IShareService.class, "dingtalk").share(info)).await(r -> result[0] = r);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The outgoing intent must use the "dingtalk" scheme, name this app's package and carry
        // the link URL somewhere in its extras.
        assertEquals("dingtalk", sent.getData().getScheme());
        assertEquals(activity.getPackageName(), sent.getStringExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME"));
        assertTrue(sent.getExtras().toString().contains("https://127.0.0.1/play"));

        SendMessageToDD.Resp resp = new SendMessageToDD.Resp();
        // Error code 0 is the answer for which the test expects the share to end with "".
        resp.mErrCode = 0;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // The callback names the DingTalk package as sender, with command type 1, beside the
        // response's own bundle.
        Intent callback = new Intent(RuntimeEnvironment.getApplication(), DDShareActivity.class).putExtras(answer)
                .putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", ShadowDingTalkSignature.DINGTALK)
                .putExtra("android.intent.ding.EXTRA_COMMAND_TYPE", 1);
        DDShareActivity ddShare = Robolectric.buildActivity(DDShareActivity.class, callback).create().get();
        assertTrue(ddShare.isFinishing());
        assertEquals("", result[0]);
    }

    private static void installDingTalk() {
        PackageInfo dingTalk = new PackageInfo();
        dingTalk.packageName = ShadowDingTalkSignature.DINGTALK;
        dingTalk.applicationInfo = new ApplicationInfo();
        dingTalk.applicationInfo.packageName = ShadowDingTalkSignature.DINGTALK;
        dingTalk.applicationInfo.metaData = new Bundle();
        // The share-SDK metadata int the installed package carries, read from
        // applicationInfo.metaData.
        dingTalk.applicationInfo.metaData.putInt("android.intent.ding.SHARE_SDK_KEY", 20200101);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(dingTalk);
    }
}
