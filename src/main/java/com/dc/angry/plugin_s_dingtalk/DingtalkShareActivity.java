/*
 * Short-lived activity that passes its incoming intent to the DingTalk share SDK, with the
 * registered dingtalk share service as the handler, and then closes itself.
 */
package com.dc.angry.plugin_s_dingtalk;

import android.app.Activity;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;

public class DingtalkShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The service is looked up by type and the dingtalk extra, then unwrapped to the
            // concrete DingtalkShareService so it can be passed to handleIntent.
            DingtalkShareService service = ServiceFinderProxy.revertService(
                    ServiceFinderProxy.findService(IShareService.class, "dingtalk")
            );
            IDDShareApi mIDDShareApi = DDShareApiFactory.createDDShareApi(
                    this, getResources().getString(R.string.dingtalk_app_key), false
            );
            mIDDShareApi.handleIntent(getIntent(), service);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // finish runs after the try block, so the activity closes whether or not handling
        // succeeded.
        finish();
    }
}
