/*
 * Checks sharing through the "qq" IShareService. The share helper fills a ShareInfo with a type,
 * data, scene and a fixed title, then waits for the task. A link and a small image file are shared
 * in both scene 0 and scene 1. The test then checks that the image was copied under the external
 * files directory, that a missing image file gives both an SDK code and a plugin code, and that an
 * unknown share type gives a parameter error.
 */
package com.dc.angry.plugin_l_qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.ex.DcEx;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** QQ and Qzone share through IShareService "qq". */
public class QQShareTest extends SdkTestBase {

    private Activity activity;
    private IShareService qq;

    @Before
    public void startGameWithQQ() {
        Tencent.setQQInstalled(true);
        activity = Robolectric.buildActivity(LuaActivity.class).setup().get();
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycleDispatcher().getOnAgreeProtocol().dispatch(true);
        qq = ServiceFinderProxy.findService(IShareService.class, "qq");
    }

    /**
     * Returns a finished TaskResult, so the caller reads either its value or its error.
     */
    private TaskResult<String> share(String type, String data, int scene) {
        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = type;
        info.shareData = data;
        info.shareScene = scene;
        info.title = "Angry";
        return TaskResult.finish(qq.share(info));
    }

    @Test
    public void qqAndQzoneShareALinkAndAnImageAndAMissingFileGivesItsError() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        // A few bytes are enough here: the checks look at the returned string and at the copied
        // file, not at the image content.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        for (int scene : new int[]{0, 1}) {
            // Each successful share, of either type and in either scene, answers with the same
            // JSON string.
            assertEquals("{\"ret\":0}", share("link", "https://game.example/invite", scene).value);
            assertEquals("{\"ret\":0}", share("image", image.getPath(), scene).value);
        }
        // Sharing an image leaves a copy under the dc_qq_share folder of the external files
        // directory, and the copy keeps the source file's name.
        assertTrue(new File(activity.getExternalFilesDir(null), "dc_qq_share/shot.png").isFile());

        // The same share with a path that does not exist fails. The error carries two codes: the
        // SDK code and the plugin's own code.
        DcEx missing = (DcEx) share("image", new File(activity.getCacheDir(), "none.png").getPath(), 0).error;
        assertEquals(Integer.valueOf(907002), missing.getCode());
        assertEquals(Integer.valueOf(812002), missing.getPluginCode());
    }

    @Test
    public void anUnknownShareTypeIsAParamError() {
        // "video" is neither "link" nor "image", so the share fails with a code and nothing is
        // sent.
        assertEquals(Integer.valueOf(907001), ((DcEx) share("video", "clip.mp4", 0).error).getCode());
    }
}
