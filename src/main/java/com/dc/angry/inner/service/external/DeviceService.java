/*
 * Answers questions about the device and app, mostly through the context and activity that the
 * injected IAndroidService supplies, plus the device preference store and utility helpers. The
 * device id is resolved lazily under the object lock: it is read from the store, or else made and
 * stored, but only once the agreement flag in that same store is true. The engine id, retail id
 * and client ip are volatile slots set from outside. The exit and memory-warning monitors are
 * single volatile slots that each register call replaces. mAndroidService must be bound before
 * onServiceStart or any call that needs the context.
 */
package com.dc.angry.inner.service.external;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.dc.angry.api.interfaces.IExitMonitor;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.utils.common.BarUtils;
import com.dc.angry.utils.common.OldSDKDeviceIdUtil;
import com.dc.angry.utils.sp.PreferKey;
import com.dc.angry.utils.sp.PreferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device as the SDK and the game see it: ids, system and app facts, the exit monitor and the
 * agreement flag.
 */
@ServiceProviders({@ServiceProvider(IDeviceService.class), @ServiceProvider(IDeviceInnerService.class)})
public class DeviceService implements IServiceLifecycle<Object>, IDeviceService, IDeviceInnerService {

    // Key of a boolean in the device preference store. setAgreeProtocol writes it, and
    // isAgreeProtocol reads it before getDcDeviceId will make a new id.
    private static final String AGREE_PROTOCOL = "DCAgreeProtocol";
    // Upper-case country codes, 31 entries. They are upper case because isGDPRPermissionRequired
    // upper-cases the locale country before calling contains.
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    // Written directly by the generated provider's binder, so it is package-visible.
    // onServiceStart and every context or activity call dereference it without a null check.
    IAndroidService mAndroidService;

    // Null or "" means unresolved, so the next getDcDeviceId tries again.
    private String mDeviceId;
    // True only when the id was already in the store. A freshly made id leaves it false for the
    // rest of the process.
    private boolean mDeviceIdFromCache;
    // The volatile slots are read and written without the lock that guards the device id. Each
    // starts as "", so the getters return "" until a setter runs.
    private volatile String mEngineDeviceId = "";
    private volatile String mVirtualRetailId = "";
    private volatile String mClientIp = "";
    private volatile Func0<Boolean> mExitMonitor;
    private volatile Action0 mMemoryWarningMonitor;

    @Override
    public void onServiceLoad(Object config) {

    }

    @Override
    public void onServiceStart() {
        // Every trim but the one for a hidden UI counts as a memory warning.
        mAndroidService.getLifeCycleDispatcher().getOnTrimMemory().subscribe(level -> {
            // The monitor is copied to a local first, so a concurrent
            // setMemoryWarningMonitor(null) cannot null it between the check and the call.
            Action0 monitor = mMemoryWarningMonitor;
            if (monitor != null && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                monitor.call();
            }
        });
    }

    @Override
    public void onServiceUnload() {

    }

    private Context context() {
        return mAndroidService.getContext();
    }

    /**
     * Read from the device store, or made once the protocol is agreed and stored; "" before that.
     */
    @Override
    public synchronized String getDcDeviceId() {
        // An id that is still empty, including a mocked "", is replaced by whatever the store
        // holds.
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = PreferManager.useDevice().get(PreferKey.Device.DEVICE_ID, "");
            mDeviceIdFromCache = !TextUtils.isEmpty(mDeviceId);
            // Without agreement nothing is made or stored and "" is returned. Later calls retry,
            // so an id appears on the first call after setAgreeProtocol(true).
            if (!mDeviceIdFromCache && isAgreeProtocol()) {
                Tuple2<String, String> idWithType = OldSDKDeviceIdUtil.getDeviceIdWithType(context());
                mDeviceId = idWithType.getItem1();
                // The id and its type are stored together, so later processes take the cache
                // branch and report isDeviceIdFromCache true.
                PreferManager.useDevice().set(PreferKey.Device.DEVICE_ID, mDeviceId);
                PreferManager.useDevice().set(PreferKey.Device.DEVICE_ID_TYPE, idWithType.getItem2());
            }
        }
        return mDeviceId;
    }

    @Override
    public synchronized void mockDeviceId(String mockDeviceId) {
        // This sets only the in-memory id. The store and mDeviceIdFromCache stay as they were, and
        // a null or "" mock lets the next call resolve again.
        mDeviceId = mockDeviceId;
    }

    @Override
    public synchronized boolean isDeviceIdFromCache() {
        // Called only to make sure a resolution was attempted before the flag is read. The lock is
        // re-entrant, so this nested synchronized call does not block.
        getDcDeviceId();
        return mDeviceIdFromCache;
    }

    @Override
    public String getEngineDeviceId() {
        return mEngineDeviceId;
    }

    @Override
    public void setEngineDeviceId(String engineDeviceId) {
        mEngineDeviceId = engineDeviceId;
    }

    @Override
    public String getAppsflyerId() {
        return "";
    }

    @Override
    public int isEmulator() {
        // The result is reported as 1 or 0 rather than a boolean, and the same holds for
        // isAndroidOnPC.
        return DeviceUtils.isEmulator() ? 1 : 0;
    }

    @Override
    public boolean isRoot() {
        return DeviceUtils.isDeviceRooted();
    }

    @Override
    public boolean isNotchScreen() {
        // Also false when there is no activity, the SDK level is below P, or the decor view has no
        // insets yet, because displayCutout returns null in each of these cases.
        return displayCutout() != null;
    }

    @Override
    public int isAndroidOnPC() {
        return context().getPackageManager().hasSystemFeature("android.hardware.type.pc") ? 1 : 0;
    }

    @Override
    public String getDeviceType() {
        return DeviceUtils.isTablet() ? "tablet" : "phone";
    }

    /**
     * The battery level in percent.
     */
    @Override
    public float getPower() {
        BatteryManager battery = (BatteryManager) context().getSystemService(Context.BATTERY_SERVICE);
        // The integer capacity is widened to float, so 57 becomes 57.0.
        return battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * In kHz, 0 where the system does not tell.
     */
    @Override
    public long getCPUMaxFrequency() {
        return readCpuFrequency("cpuinfo_max_freq");
    }

    @Override
    public long getCPUMinFrequency() {
        return readCpuFrequency("cpuinfo_min_freq");
    }

    // Reads only cpu0's sysfs entry. A missing or unreadable file, a null read (which throws on
    // trim) or a non-number all end in the catch and give 0.
    private static long readCpuFrequency(String name) {
        try {
            return Long.parseLong(FileIOUtils.readFile2String("/sys/devices/system/cpu/cpu0/cpufreq/" + name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True in the countries the GDPR covers (the EEA and the United Kingdom).
     */
    @Override
    public boolean isGDPRPermissionRequired() {
        // An empty locale country matches no entry, so the answer is false.
        return GDPR_COUNTRIES.contains(getDeviceCountryCode().toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean isChineseMainland() {
        // The comparison ignores case, so "cn" also counts.
        return "CN".equalsIgnoreCase(getDeviceCountryCode());
    }

    /**
     * The operator's MCC+MNC.
     */
    @Override
    public String getNetworkCode() {
        return ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    @Override
    public String getDeviceCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Language and country in lower case, e.g. "zh-tw", the form of the package's language names.
     */
    @Override
    public String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // With no country the result is the language alone, so "en" stays "en", while zh_TW
        // becomes "zh-tw".
        return (TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country).toLowerCase(Locale.ROOT);
    }

    @Override
    public String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceOs() {
        return "android";
    }

    /**
     * The NetworkType name, e.g. "NETWORK_WIFI".
     */
    @Override
    public String getNetworkType() {
        return NetworkUtils.getNetworkType().name();
    }

    /**
     * The client ip the gateway last reported.
     */
    @Override
    public String getIpAddress() {
        return mClientIp;
    }

    @Override
    public void updateClientIp(String clientIp) {
        // Volatile, so a getIpAddress call on another thread sees the latest value.
        mClientIp = clientIp;
    }

    @Override
    public String getMacAddress() {
        return OldSDKDeviceIdUtil.getMac();
    }

    @Override
    public String getIMEI() {
        return PhoneUtils.getIMEI();
    }

    @Override
    public String getIMSI() {
        return PhoneUtils.getIMSI();
    }

    @Override
    public String getAndroidId() {
        return DeviceUtils.getAndroidID();
    }

    @Override
    public String getVirtualRetailId() {
        return mVirtualRetailId;
    }

    @Override
    public void setVirtualRetailId(String retailId) {
        mVirtualRetailId = retailId;
    }

    @Override
    public String getClientVersion() {
        return AppUtils.getAppVersionName();
    }

    @Override
    public String getPackageName() {
        return context().getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        return context().getPackageResourcePath();
    }

    /**
     * Asks nothing of the user: the callback gets whether all are granted already.
     */
    @Override
    public void requestPermission(List<String> permissions, Action1<Boolean> callback) {
        // The callback runs synchronously on the caller's thread, before this method returns.
        callback.call(isPermissionGranted(permissions));
    }

    @Override
    public boolean isPermissionGranted(List<String> permissions) {
        // An empty list means true. The first permission that is not granted stops the loop with
        // false.
        for (String permission : permissions) {
            if (context().checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device's memory in bytes.
     */
    @Override
    public long getTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }

    @Override
    public boolean isStorageEnough(long targetRemainedBytes) {
        // Measures the bytes of the data partition that the app can use. Equality counts as
        // enough.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() >= targetRemainedBytes;
    }

    /**
     * This process's memory in MB: its proportional share and its private part.
     */
    @Override
    public DcMemory getCurrentMemory() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        DcMemory memory = new DcMemory();
        // Debug.MemoryInfo reports in kB, so 51200 kB of PSS becomes 50.0 MB.
        memory.totalMemory = info.getTotalPss() / 1024f;
        // The private part is dirty plus clean. For example, 30720 + 2048 kB gives 32.0 MB.
        memory.uniqueMemory = (info.getTotalPrivateDirty() + info.getTotalPrivateClean()) / 1024f;
        return memory;
    }

    @Override
    public void setMemoryWarningMonitor(Action0 action) {
        mMemoryWarningMonitor = action;
    }

    @Override
    public SafeRectArea getSafeRectArea() {
        DisplayCutout cutout = displayCutout();
        if (cutout == null) {
            // With no cutout information, all four insets are zero.
            return new SafeRectArea(0, 0, 0, 0);
        }
        return new SafeRectArea(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight(), cutout.getSafeInsetTop(), cutout.getSafeInsetBottom());
    }

    private DisplayCutout displayCutout() {
        Activity activity = mAndroidService.getActivity();
        // DisplayCutout exists only from Android P on, so older systems and a missing activity
        // both yield null.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // The root insets are null until the decor view is attached.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    @Override
    public void copyClipboard(String text) {
        ClipboardUtils.copyText(text);
    }

    @Override
    public String pasteClipboard() {
        CharSequence text = ClipboardUtils.getText();
        // An empty or unreadable clipboard gives "" rather than null.
        return text == null ? "" : text.toString();
    }

    @Override
    public void relaunchApplication() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK lets the launch start from a context that is not an activity. CLEAR_TASK drops
        // the existing task, so the app restarts from its launcher activity before exit finishes
        // the current one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context().startActivity(intent);
        exit();
    }

    /**
     * Copies the image into the pictures of the media store.
     */
    @Override
    public ITask<Void> saveImageToPhoto(String imagePath) {
        // The returned task is this lambda, so the copy runs only when the task is awaited. Every
        // path reports exactly one onError or onSuccess and then returns.
        return await -> {
            File file = new File(imagePath);
            // A missing path, or one that names a directory, fails with FileNotFoundException
            // before the media store is touched.
            if (!file.isFile()) {
                await.onError(new FileNotFoundException(imagePath));
                return;
            }
            ContentResolver resolver = context().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            try {
                // Any exception from insert, open, read or write becomes the task's error instead
                // of escaping.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // The whole file is read into memory and written in one go. Try-with-resources
                    // closes the stream before onSuccess is reported.
                    out.write(FileIOUtils.readFile2BytesByStream(file));
                }
            } catch (Exception e) {
                await.onError(e);
                return;
            }
            await.onSuccess(null);
        };
    }

    @Override
    public void hideBar() {
        Activity activity = mAndroidService.getActivity();
        if (activity != null) {
            // View changes must run on the UI thread, so the call is posted there. With no
            // activity, nothing happens.
            activity.runOnUiThread(() -> BarUtils.setNavBarVisibility(activity, false));
        }
    }

    @Override
    public void exit() {
        Activity activity = mAndroidService.getActivity();
        if (activity != null) {
            // Only the current activity is finished, and with no activity nothing happens.
            // relaunchApplication depends on this after starting the new task.
            activity.finish();
        }
    }

    /**
     * "" where no OAID service is registered.
     */
    @Override
    public void getOaid(Action1<String> callback) {
        // The service is looked up on every call, so one registered after this service started is
        // still found.
        IMsaMdidService msaMdidService = ServiceFinderProxy.findService(IMsaMdidService.class);
        if (msaMdidService == null) {
            callback.call("");
            return;
        }
        msaMdidService.getMdidOaid().await(new IAwait<String>() {
            @Override
            public void onSuccess(String oaid) {
                // Null results and errors both become "", so the callback never gets null. It runs
                // on whichever thread completes the task.
                callback.call(oaid == null ? "" : oaid);
            }

            @Override
            public void onError(Throwable e) {
                callback.call("");
            }
        });
    }

    /**
     * No registered service gives the AAID, so this is "".
     */
    @Override
    public void getAaid(Action1<String> callback) {
        callback.call("");
    }

    /**
     * No registered service gives AppsFlyer's pre-install value, so this is "".
     */
    @Override
    public void getAfPreInstalled(Action1<String> callback) {
        callback.call("");
    }

    @Override
    public void registerExitMonitor(IExitMonitor monitor) {
        // Adapts IExitMonitor to Func0. Either registration replaces the previous monitor, so at
        // most one is held.
        mExitMonitor = monitor::careAboutExit;
    }

    @Override
    public void registerExitMonitor(Func0<Boolean> monitor) {
        mExitMonitor = monitor;
    }

    @Override
    public void unregisterExitMonitor() {
        mExitMonitor = null;
    }

    @Override
    public boolean careAboutExit() {
        Func0<Boolean> monitor = mExitMonitor;
        // A null answer from the monitor counts as false, and so does having no monitor.
        return monitor != null && Boolean.TRUE.equals(monitor.call());
    }

    @Override
    public boolean provideExitUI() {
        // True whenever any monitor is registered, whatever that monitor would answer.
        return mExitMonitor != null;
    }

    @Override
    public void setAgreeProtocol(boolean agree) {
        // This stores only the flag. The id is made later, on the next getDcDeviceId that finds
        // none.
        PreferManager.useDevice().set(AGREE_PROTOCOL, agree);
    }

    @Override
    public boolean isAgreeProtocol() {
        // Defaults to false if the flag has never been set.
        return PreferManager.useDevice().get(AGREE_PROTOCOL, false);
    }
}
