/*
 * registerPushListener sets who hears the server's pushes, connectPush and disconnectPush open and
 * close the link, and labels are added or removed one string at a time.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.proxy.IPushListener;

/**
 * The game's push long link over the game gateway: connect with the engine's data, labels, and a
 * listener for what the server pushes.
 */
public interface IPushService {

    void registerPushListener(IPushListener listener);

    void connectPush(JSONObject engineData);

    void disconnectPush();

    void addPushLabel(String label);

    void removePushLabel(String label);
}
