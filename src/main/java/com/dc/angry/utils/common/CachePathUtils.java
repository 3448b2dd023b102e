/*
 * Builds file-system paths for the app's own files, for named cache folders (pictures, logs, log
 * cache, crash logs, hotfix, downloads) and for a company root on the SD card, taking the context
 * from Utils.getApp(). Every named cache folder goes through getCacheDirPath, which picks the
 * external cache when write permission is granted and an external cache directory exists, falls
 * back to the internal cache otherwise, removes a plain file sitting at that path and creates the
 * directories. Directory paths returned here end with a separator, so callers append file names
 * directly.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class CachePathUtils {
    public static final String DC_ROOT = "DCANGRY";

    private static final String DC_PICTURE_ROOT = "Picture";
    private static final String DC_LOG_ROOT = "Log";
    /**
     * Nesting under Log places the log cache at Log/Cache inside whichever cache root is picked.
     */
    private static final String DC_LOG_CACHE_ROOT = DC_LOG_ROOT + File.separator + "Cache";
    private static final String DC_XCRASH_ROOT = "XCrash";
    private static final String DC_HOTFIX_ROOT = "Hotfix";
    private static final String DC_DOWNLOAD_ROOT = "Download";

    /**
     * Throwing here also blocks instantiation by reflection.
     */
    private CachePathUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 上下文，直接从 Utils 拿
     */
    private static Context getContext() {
        return Utils.getApp();
    }

    public static String getInternalFilePath() {
        return getContext().getFilesDir().getAbsolutePath() + File.separator;
    }

    public static String getInternalCachePath(String name) {
        return getContext().getCacheDir().getAbsolutePath() + File.separator + name + File.separator;
    }

    public static String getExternalCachePath() {
        // An empty string signals that the external cache is unusable; getCacheDirPath tests for
        // it with TextUtils.isEmpty.
        if (!SDCardUtils.isSDCardEnableByEnvironment() || !PermissionUtils.isGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "";
        }
        File extCache = getContext().getExternalCacheDir();
        if (null != extCache) {
            return extCache.getAbsolutePath() + File.separator;
        }
        return "";
    }

    public static String getCompanyRoot() {
        String sdcardRoot = SDCardUtils.getSDCardPathByEnvironment();
        String companyPath = sdcardRoot + DC_ROOT + File.separator;
        // The mkdirs result is not checked, so the path is returned whether or not creation
        // succeeded.
        new File(companyPath).mkdirs();
        return companyPath;
    }

    public static String getHotfixDirPath() {
        return getCacheDirPath(DC_HOTFIX_ROOT);
    }

    public static String getHotfixFilePath(String fileName) {
        return getHotfixDirPath() + fileName;
    }

    public static String getLogDirPath() {
        return getCacheDirPath(DC_LOG_ROOT);
    }

    public static String getLogCacheDirPath() {
        return getCacheDirPath(DC_LOG_CACHE_ROOT);
    }

    public static String getCrashLogDirPath() {
        return getCacheDirPath(DC_XCRASH_ROOT);
    }

    public static String getPicCacheDirPath() {
        return getCacheDirPath(DC_PICTURE_ROOT);
    }

    public static String getPicCacheFilePath(String fileName) {
        return getPicCacheDirPath() + fileName;
    }

    public static String getDownloadDirPath() {
        return getCacheDirPath(DC_DOWNLOAD_ROOT);
    }

    private static String getCacheDirPath(String name) {
        // Without external write permission, or with no external cache dir, the directory goes
        // into the internal cache.
        boolean useInternal = !PermissionUtils.isGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || TextUtils.isEmpty(getExternalCachePath());
        return getCacheDirPath(name, useInternal);
    }

    public static String getCacheDirPath(String name, boolean useInternal) {
        // E.g. "Log" internal gives <cacheDir>/Log/ and external gives <extCache>/Log/. Called
        // directly with useInternal false while the external cache is unusable, the prefix is
        // empty and the result is the relative "Log/".
        String cachePath = useInternal ? getInternalCachePath(name) : getExternalCachePath() + name + File.separator;
        File root = new File(cachePath);
        // A plain file at the path would block mkdirs, so it is deleted first.
        if (root.exists() && root.isFile()) {
            root.delete();
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return cachePath;
    }

    public static String getDownloadFilePath(String url) {
        return getDownloadFilePath(url, false);
    }

    public static String getDownloadFilePath(String url, boolean temp) {
        if (temp) {
            // E.g. url "a.apk" with temp true gives <Download>/a.apk.temp; the url is used as the
            // file name unchanged.
            url = url+".temp";
        }
        return getDownloadDirPath() + url;
    }

    public static String getUrlFromRes(int resId) {
        // Produces an android.resource URI from the package name and the numeric resource id.
        return "android.resource://"+Utils.getApp().getPackageName() + "/" +resId;
    }

}
