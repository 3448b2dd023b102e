// Stand-in for the JPush client SDK (cn.jpush.android): push registration. After init the app has a
// registration id derived from its package (the same on every start); before init it is "".
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JPushInterface {

    private static final Map<String, String> sRegistrationIds = new ConcurrentHashMap<>();
    private static volatile boolean sDebug = false;

    private JPushInterface() {
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        String pkg = context.getPackageName();
        String id = sRegistrationIds.computeIfAbsent(pkg, JPushInterface::registrationIdOf);
        if (sDebug) {
            Log.d("JPush", "registered " + pkg + " as " + id);
        }
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static String getRegistrationID(Context context) {
        if (context == null) {
            return "";
        }
        String id = sRegistrationIds.get(context.getPackageName());
        return id == null ? "" : id;
    }

    /**
     * The id here is derived locally from a SHA-1 of the package name; JPush's SDK gets its
     * registration id from its servers.
     */
    private static String registrationIdOf(String pkg) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(("jpush:" + pkg).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 19);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
