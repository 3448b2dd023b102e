// Stand-in for the JPush client SDK (cn.jpush.android.service): the service the app subclasses so JPush
// can run in its process; binds to nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; JPush's service returns its binder.
        return null;
    }
}
