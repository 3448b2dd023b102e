/*
 * Supplies the device OAID as an asynchronous task by trying three sources in turn: the in-memory
 * value, the value saved in preferences, and the MSA MdidSdkHelper SDK. The lookup runs on a
 * UIHandler sub thread. A 3-second timeout on handler and the SDK callback race through an
 * AtomicBoolean, so the await is answered once. A non-empty SDK id that passes the dirty-id check
 * is kept and persisted under OAID_KEY, and a dirty id is turned into "". Errors in the task
 * become "". The framework injects androidService, and the lifecycle methods do nothing.
 */
package com.dc.angry.plugin_midid_oaid.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.StringUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.util.concurrent.atomic.AtomicBoolean;

@ServiceProvider(IMsaMdidService.class)
public class MsaMdidService implements IServiceLifecycle<Object>, IMsaMdidService {

    public static final String OAID_KEY = "oaid_key";

    IAndroidService androidService;

    /**
     * Built on the looper of the thread that creates the service, so the timeout runnable runs
     * there and not on the lookup thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    /**
     * Volatile because the SDK callback writes it and later task threads read it.
     */
    private volatile String mOaid;

    @Override
    public ITask<String> getMdidOaid() {
        // Any failure in the chain is replaced by a successful empty string, so callers never see
        // an error, only "".
        return Tasker.<String>empty()
                .runOnSubThread(UIHandler.INSTANCE.sub())
                .<String>hookMap((empty, await) -> this.getOaid(await))
                .doOnError(err -> Tasker.success(""))
                .toTask();
    }

    private void getOaid(IAwait<String> await) {
        if (!TextUtils.isEmpty(mOaid)) {
            Agl.d("MsaMdidService oaid:  %s", mOaid);
            await.onSuccess(mOaid);
            return;
        }
        // An absent preference gives "", which falls through to the SDK query below.
        mOaid = PreferManager.get(OAID_KEY, "");
        if (!TextUtils.isEmpty(mOaid)) {
            Agl.d("MsaMdidService oaid:  %s", mOaid);
            await.onSuccess(mOaid);
            return;
        }
        // Whichever of the timeout and the SDK callback comes first answers the await
        AtomicBoolean answered = new AtomicBoolean();
        // If the SDK has not answered within 3000 ms, the caller gets "". A later SDK result is
        // then ignored entirely and is not persisted.
        handler.postDelayed(() -> {
            if (!answered.compareAndSet(false, true)) return;
            Agl.d("MsaMdidService oaid:  %s", mOaid);
            await.onSuccess("");
        }, 3000);
        try {
            // The SDK calls back on its own schedule; the compareAndSet makes a callback that
            // arrives after the timeout a no-op.
            MdidSdkHelper.InitSdk(androidService.getApplication(), true, (haveCallback, idSupplier) -> {
                if (!answered.compareAndSet(false, true)) return;
                mOaid = idSupplier.getOAID();
                if (!TextUtils.isEmpty(mOaid)) {
                    // A dirty id is cleared and never saved, so the next call queries the SDK
                    // again instead of reusing it.
                    boolean isDirtyId = StringUtils.isDirtyDeviceId(mOaid);
                    if (isDirtyId) mOaid = "";
                    else {
                        PreferManager.set(OAID_KEY, mOaid);
                    }
                }
                Agl.d("MsaMdidService oaid:  %s", mOaid);
                // getOAID may return null, which is mapped to "" so the await always gets a
                // non-null string.
                await.onSuccess(mOaid == null ? "" : mOaid);
            });
        } catch (Exception e) {
            // If InitSdk throws before the timeout fires, the caller gets "" at once; the pending
            // timeout then finds the flag set and does nothing.
            if (!answered.compareAndSet(false, true)) return;
            await.onSuccess("");
        }
    }

    @Override
    public void onServiceLoad(Object o) {

    }

    @Override
    public void onServiceStart() {

    }

    @Override
    public void onServiceUnload() {

    }

}
