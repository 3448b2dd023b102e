/*
 * Declares one asynchronous lookup of the device push token, delivered through an ITask.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

public interface IDevicePushService {

    ITask<String> getDeviceToken();
}
