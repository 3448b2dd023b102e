/*
 * Declares device and environment queries: emulator, root, notch-screen and PC checks, plus
 * hardware, network, locale and identifier getters. It also covers memory and storage, permission
 * requests, the clipboard, the safe screen area, and app control such as relaunch and exit. The
 * OAID, AAID and preinstall lookups, like the permission request, return through callbacks instead
 * of values. SafeRectArea and DcMemory are plain public-field holders for results.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.api.ano.Hide;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IDeviceService {

    int isEmulator();

    boolean isRoot();

    boolean isNotchScreen();

    int isAndroidOnPC();

    String getDeviceType();

    float getPower();

    long getCPUMaxFrequency();

    long getCPUMinFrequency();

    boolean isGDPRPermissionRequired();

    boolean isChineseMainland();

    String getNetworkCode();

    String getDeviceCountryCode();

    String getDeviceLanguage();

    String getDeviceLanguageCode();

    String getOsVersion();

    String getDeviceOs();

    String getNetworkType();

    String getIpAddress();

    String getMacAddress();

    String getIMEI();

    String getIMSI();

    String getAndroidId();

    String getVirtualRetailId();

    String getClientVersion();

    String getPackageName();

    String getPackageResourcePath();


    /**
     * The result arrives through the callback rather than as a return value, so calling code must
     * continue inside the Action1.
     */
    void requestPermission(List<String> permissions, Action1<Boolean> callback);

    boolean isPermissionGranted(List<String> permissions);

    long getTotalMemory();

    boolean isStorageEnough(long targetRemainedBytes);

    DcMemory getCurrentMemory();

    void setMemoryWarningMonitor(Action0 action);

    SafeRectArea getSafeRectArea();

    void copyClipboard(String text);

    String pasteClipboard();

    void mockDeviceId(String mockDeviceId);

    String getDcDeviceId();

    String getAppsflyerId();

    @Hide
    @Deprecated
    String getEngineDeviceId();

    @Hide
    @Deprecated
    void setEngineDeviceId(String engineDeviceId);

    void relaunchApplication();

    ITask<Void> saveImageToPhoto(String imagePath);

    void hideBar();

    void exit();

    void getOaid(Action1<String> callback);

    void getAaid(Action1<String> callback);

    void getAfPreInstalled(Action1<String> callback);

    class SafeRectArea {

        public int left;

        public int right;

        public int top;

        public int bottom;

        /**
         * The parameter order is left, right, top, bottom, not left, top, right, bottom, so a call
         * such as new SafeRectArea(0, 1080, 40, 2300) sets right to 1080 and top to 40.
         */
        public SafeRectArea(int left, int right, int top, int bottom) {

            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Both floats default to 0 until an implementation fills them.
     */
    class DcMemory {

        public float totalMemory;
        public float uniqueMemory;
    }
}
