/*
 * Short-lived activity for DingTalk share callbacks: it finds the "dingtalk" IShareService and
 * unwraps it into the DingTalk event handler. It builds the share API with the key from the
 * dingtalk_app_key string resource and hands it the launching intent, then closes.
 */
package com.wang.jiaowowansuiye.ddshare;

import android.app.Activity;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;

public class DDShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            IShareService service = ServiceFinderProxy.findService(IShareService.class, "dingtalk");
            // The cast needs the underlying service to implement IDDAPIEventHandler; a mismatch
            // throws and is caught below.
            IDDAPIEventHandler eventHandler = (IDDAPIEventHandler) ServiceFinderProxy.revertService(service);
            DDShareApiFactory.createDDShareApi(
                    this,
                    getResources().getString(
                            getResources().getIdentifier("dingtalk_app_key", "string", getPackageName())),
                    false).handleIntent(getIntent(), eventHandler);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs on success and failure alike, so the activity never stays open.
        finish();

    }
}
