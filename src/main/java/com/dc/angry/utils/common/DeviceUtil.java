/*
 * Gathers device facts: the model, the real display size, a per-install UUID kept in the device
 * store, and the text of an asset; it also stores the game region in the default store.
 */
package com.dc.angry.utils.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import com.dc.angry.utils.sp.PreferKey;
import com.dc.angry.utils.sp.PreferManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device and package helpers.
 */
public class DeviceUtil {

    /**
     * Key of the UUID in the device store.
     */
    private static final String APP_UUID = "DCAppUUID";

    /**
     * The install's UUID as getUUID gives it; null until the app can be reached.
     */
    public static String appUUId = ExHandleUtils.xNullCall(DeviceUtil::getUUID);

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * A random UUID made on first use and kept in the device store.
     */
    public static synchronized String getUUID() {
        String uuid = PreferManager.useDevice().get(APP_UUID, "");
        // An empty stored value counts as missing, and synchronized keeps two first callers from
        // storing two different UUIDs.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferManager.useDevice().set(APP_UUID, uuid);
        }
        // Refreshes the static field, which stays null when its first computation failed on a
        // null.
        appUUId = uuid;
        return uuid;
    }

    /**
     * The full size of the activity's display in pixels, system bars included.
     */
    public static Point getScreenWidthAndHeightFormActivity(Activity activity) {
        Point point = new Point();
        // getRealSize counts the system bars, unlike getSize.
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static void putGameRegionId(int regionId) {
        PreferManager.useDefault().set(PreferKey.Network.GAME_REGION_ID, regionId);
    }

    /**
     * The text of an asset, or "" where there is none.
     */
    public static String readAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All the bytes are gathered before decoding, so a multi-byte UTF-8 character that is
            // split across two reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // A missing, unreadable or undecodable asset gives "", the same as an empty one.
            return "";
        }
    }
}
