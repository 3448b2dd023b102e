/*
 * Receives the Weibo SDK init result for its owning WeiboShareService. Success is only logged,
 * while failure becomes a SHARE_THIRD_ERROR handed to the owner's await manager.
 */
package com.dc.angry.plugin_s_weibo;

import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.utils.log.Agl;
import com.sina.weibo.sdk.openapi.SdkListener;

class WeiboInitListener implements SdkListener {

    final WeiboShareService owner;

    WeiboInitListener(WeiboShareService service) {
        owner = service;
    }

    @Override
    public void onInitSuccess() {
        Agl.d("weibo onInitSuccess");
    }

    @Override
    public void onInitFailure(Exception e) {
        Agl.d("weibo onInitFailure %s", e.getMessage());
        // The exception is kept as the cause, and its message is used as the error text.
        owner.mShareAwaitManager.withError(
                IShareService.ShareExFactory.SHARE_THIRD_ERROR.create(
                        e, null, e.getMessage()));
    }
}
