/*
 * Connects the JPush SDK to the service framework as the device push service. JPush is initialised
 * from the Android context only after the app lifecycle reports that the protocol was agreed.
 * getDeviceToken wraps the SDK's registration ID in an ITask. Both service fields are written from
 * outside by the matching Provider class's static setters.
 */
package com.dc.angry.plugin_push_jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;

@ServiceProvider(IDevicePushService.class)
public class JPushDevicePush implements IServiceLifecycle<Object>, IDevicePushService {

    IAndroidService androidService;
    IDeviceService deviceService;

    @Override
    public void onServiceStart() {
        // Init runs inside the subscriber, once for each emission of the agree-protocol event, not
        // when the service starts.
        androidService.getLifeCycle().getOnAgreeProtocol().subscribe(mock -> {
            Agl.i("Sensitive information JPushDevicePush getOnAgreeProtocol()  mock = %s", mock);
            initJPUsh(androidService.getContext());
        });
    }

    private void initJPUsh(Context context) {
        JPushInterface.init(context);
        JPushInterface.setDebugMode(false);
    }

    @Override
    public ITask<String> getDeviceToken() {
        // The registration ID is read inside hookMap, and any exception from getRegistrationID
        // goes to await.onError, so the caller sees a failed task rather than a thrown exception.
        return Tasker.empty().hookMap((Object o, IAwait<String> await) -> {
            try {
                await.onSuccess(JPushInterface.getRegistrationID(
                        androidService.getContext()
                ));
            } catch (Exception ex) {
                await.onError(ex);
            }
        }).toTask();
    }

    @Override
    public void onServiceLoad(Object o) {

    }

    @Override
    public void onServiceUnload() {

    }


}
