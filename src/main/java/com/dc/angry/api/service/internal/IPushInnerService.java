/*
 * Declares internal push calls: connecting using cached data and handling incoming push messages.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.bean.gateway.PushMessage;

public interface IPushInnerService {

    void connectPushWithCache();

    void handlePushRespond(PushMessage pushMessage);
}
