// Stand-in for the Sobot customer-service SDK (com.sobot.chat): opening the chat records the Information
// (getLastOpened) and starts no screen.
package com.sobot.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sobot.chat.api.apiUtils.SobotBaseUrl;
import com.sobot.chat.api.enumtype.SobotChatTitleDisplayMode;
import com.sobot.chat.api.model.Information;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replies left for a user (leaveReply, for tests) are unread until that user opens the chat.
 */
public final class ZCSobotApi {

    /** Gets the replies left for a user's messages. */
    public interface ReplyCallback {
        void onResult(List<String> replies);
    }

    private static String sAppKey;
    private static String sLanguage;
    private static int sSwitchMarks;
    private static SobotChatTitleDisplayMode sTitleMode = SobotChatTitleDisplayMode.Default;
    private static Information sLastOpened;
    private static final Map<String, List<String>> sReplies = new HashMap<>();
    private static final Map<String, Integer> sUnread = new HashMap<>();

    private ZCSobotApi() {
    }

    public static synchronized void initSobotSDK(Context context, String appKey, String partnerId) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            Log.w("Sobot", "init without context or app key");
            return;
        }
        sAppKey = appKey;
    }

    public static synchronized void setInternationalLanguage(Context context, String language,
                                                             boolean isReDownloadConfig, boolean isShowTips) {
        sLanguage = language;
    }

    public static synchronized void setSwitchMarkStatus(int mark, boolean on) {
        sSwitchMarks = on ? (sSwitchMarks | mark) : (sSwitchMarks & ~mark);
    }

    public static synchronized void setChatTitleDisplayMode(Context context, SobotChatTitleDisplayMode mode,
                                                            String content, boolean isShowAvatar) {
        sTitleMode = mode == null ? SobotChatTitleDisplayMode.Default : mode;
    }

    /** Opens (records) the chat; only after initSobotSDK. The user's unread replies count as read. */
    public static synchronized void openZCChat(Context context, Information info) {
        if (sAppKey == null || context == null || info == null) {
            Log.w("Sobot", "chat not opened: " + (sAppKey == null ? "SDK not initialised" : "no context or info"));
            return;
        }
        sLastOpened = info;
        if (info.getPartnerid() != null) {
            sUnread.put(info.getPartnerid(), 0);
        }
        Log.i("Sobot", "chat opened: mode " + info.getService_mode() + ", app key " + info.getApp_key()
                + ", language " + sLanguage + ", marks " + sSwitchMarks + ", title " + sTitleMode
                + ", host " + SobotBaseUrl.getApi_Host());
    }

    public static synchronized int getUnReadMessage(Context context, String uid) {
        Integer count = sUnread.get(uid);
        return count == null ? 0 : count;
    }

    public static void getLastLeaveReplyMessage(Context context, String uid, ReplyCallback callback) {
        List<String> replies;
        synchronized (ZCSobotApi.class) {
            List<String> left = sReplies.get(uid);
            replies = left == null ? new ArrayList<>() : new ArrayList<>(left);
        }
        if (callback != null) {
            callback.onResult(replies);
        }
    }

    /** For tests: customer service leaves a reply for the user uid. */
    public static synchronized void leaveReply(String uid, String text) {
        List<String> left = sReplies.get(uid);
        if (left == null) {
            left = new ArrayList<>();
            sReplies.put(uid, left);
        }
        left.add(text);
        sUnread.put(uid, getUnReadMessage(null, uid) + 1);
    }

    /** The Information of the last chat opened, or null. */
    public static synchronized Information getLastOpened() {
        return sLastOpened;
    }
}
