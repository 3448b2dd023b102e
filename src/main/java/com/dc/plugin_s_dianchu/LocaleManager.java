/*
 * Makes the SDK's resources follow a chosen language before the share dialog opens or a string is
 * read. Each request stores the language and activity in the singleton's fields and posts a check
 * message to a main-thread handler. The handler compares the activity's current locale with the
 * stored language. If they differ, it reapplies the locale and re-posts itself every 32 ms, until
 * they match or the attempt count reaches 5. Then it clears the activity and runs the queued
 * action. toLocale maps language tags to Locales, and setLocaleConfig and applyLocale push the
 * result into resources.
 */
package com.dc.plugin_s_dianchu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;
import com.dc.plugin_s_dianchu.core.ShareDialog;
import com.dc.plugin_s_dianchu.core.ShareListener;

import java.util.List;
import java.util.Locale;

/**
 * 处理SDK语言跟随
 */
public class LocaleManager {
    /**
     * What code of the check message: arg1 carries the attempt number and obj the Action0 to run
     * once the locale matches.
     */
    private static final int MESSAGE_LANGUAGE_CHECK = 19;
    private static LocaleManager instance;
    /**
     * Activity whose resources are checked and updated. Each request overwrites it and the handler
     * clears it when a chain ends, so a later applyLanguage falls back to the application context.
     */
    private Activity activity;
    /**
     * Target tag such as "zh-cn" or "en-US"; null or empty means there is no language to follow.
     */
    private String language;
    private int screenOrientation;
    /**
     * Bound to the main looper, so checks and the final actions run on the UI thread whichever
     * thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_LANGUAGE_CHECK == msg.what) { // 切换语言的消息循环
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = LocaleList.getDefault().get(0);
                }else {
                    locale = Locale.getDefault();
                }
                if (null != activity) {
                    locale = activity.getResources().getConfiguration().locale; // 因为上面获取的是系统设置语言不一定等于app语言
                }
                String country = locale.getCountry();
                String language = locale.getLanguage();
                // For example, Locale zh_CN gives "zh-CN", while a locale with no country gives
                // just "en".
                if (!TextUtils.isEmpty(country)) {
                    language = language + "-" + country;
                }
                // Only the locale side is lowercased, so the stored language matches only if it is
                // lowercase. For example, "zh-CN" becomes "zh-cn", which contains "zh" and
                // "zh-cn". With no language set there is nothing to wait for.
                boolean matchLang = TextUtils.isEmpty(getLanguage()) || language.toLowerCase().contains(getLanguage());
                int times = msg.arg1;
                // Attempts run from arg1 up to 5. showShareDialog starts at 1, allowing four
                // reapplies about 32 ms apart; requestString starts at 2, allowing three. At 5 the
                // action runs even if the locale still differs.
                if (!matchLang && times < 5) {
                    // Drops this request's other pending check, so each request queues one retry
                    // chain; another request's chain keeps running.
                    removeMessages(msg.what, msg.obj);
                    Message ms = mHandler.obtainMessage();
                    ms.what = msg.what;
                    ms.obj = msg.obj;
                    ms.arg1 = times + 1;
                    // Reapplies the locale so the next check, 32 ms later, can see it.
                    applyLanguage();
                    sendMessageDelayed(ms, 32);
                }else {
                    activity = null;
                    if (msg.obj instanceof Action0) {
                        ((Action0) msg.obj).call();
                    }
                }
            }
        }
    };

    private LocaleManager() {

    }

    /**
     * Lazily creates the single shared instance on first call; all the state above lives in it.
     */
    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    /**
     * dataList must be non-null here because its size is logged before the dialog is built; the
     * dialog opens only after the language check finishes.
     */
    public void showShareDialog(final Activity activity, final List<String> dataList, final String filePath, String language, int screenOrientation, final ShareListener listener) {
        setLanguage(language);
        this.activity = activity;
        this.screenOrientation = screenOrientation;
        Message ms = mHandler.obtainMessage();
        ms.what = MESSAGE_LANGUAGE_CHECK;
        ms.arg1 = 1; // 用arg1 来存储循环次数
        Agl.i("AggregateShareSDK dataList size: %d", dataList.size());
        ms.obj = (Action0) () -> openShareDialog(activity, dataList, filePath, screenOrientation, listener);
        mHandler.sendMessage(ms);
    }

    private static void openShareDialog(Activity activity, List dataList, String filePath, int screenOrientation, ShareListener listener) {
        new ShareDialog(activity, dataList, filePath, screenOrientation, listener).show();
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Does nothing when no language is set. Otherwise it updates the held activity and the app, or
     * only the application context when no activity is held.
     */
    public void applyLanguage() {
        if (TextUtils.isEmpty(getLanguage())) {
            return;
        }
        if (null != activity) {
            applyLocale(activity);
        }else {
            Locale locale = toLocale(getLanguage());
            Context applicationContext = Utils.getApp();
            setLocaleConfig(applicationContext, locale);
        }
    }

    /**
     * Sets no language, so it follows whatever setLanguage stored last; the string is read from
     * the activity's resources once the check chain ends.
     */
    public void requestString(final Activity activity, final int resId, final Action1<String> call) {
        this.activity = activity;
        Message ms = mHandler.obtainMessage();
        ms.what = MESSAGE_LANGUAGE_CHECK;
        ms.arg1 = 2; // 用arg1 来存储循环次数
        ms.obj = (Action0) () -> passString(call, activity, resId);
        mHandler.sendMessage(ms);
    }

    private static void passString(final Action1<String> call, final Activity activity, final int resId) {
        call.call(activity.getResources().getString(resId));
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Pushes the locale into the application resources first, then into this context's own
     * resources, which for an activity are separate from the application's.
     */
    public void applyLocale(Context context) {
        Locale locale = toLocale(getLanguage());
        setLocaleConfig(context, locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context.createConfigurationContext(config);
        }else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * Edits the application resources' configuration object in place. On Android N and later it
     * also replaces the process-wide default LocaleList, which the handler reads when no activity
     * is held.
     */
    public void setLocaleConfig(Context mContext, Locale locale) {
        Context newContext = mContext.getApplicationContext();
        Resources resources = newContext.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            mContext.getApplicationContext().createConfigurationContext(config);
        }
        resources.updateConfiguration(config, dm);

    }

    /**
     * language must not be null, because split runs before the emptiness check.
     */
    public Locale toLocale(String language) {
        String[] attr;
        // Traditional Chinese tags are checked first, in any case, so the zh prefix rule below
        // does not catch them; "ZH-TW" gives Locale.TRADITIONAL_CHINESE.
        if ("zh-hk".equalsIgnoreCase(language)
                || "zh-tw".equalsIgnoreCase(language)
                || "tw".equalsIgnoreCase(language)
                || "hk".equalsIgnoreCase(language)
        ) {
            return Locale.TRADITIONAL_CHINESE;
        }

        attr = language.split("-");

        Locale result;
        // Empty input falls back to the system's first locale.
        if (TextUtils.isEmpty(language) || null == attr || attr.length <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = LocaleList.getDefault().get(0);
            }else {
                result = Locale.getDefault();
            }
        } else {
            // Any other tag starting with zh, such as "zh-cn" or "zh-sg", becomes simplified
            // Chinese.
            if (language.toLowerCase().startsWith("zh")) {
                result = Locale.SIMPLIFIED_CHINESE;
            } else if ("ids".equals(attr[0]) || "in".equals(attr[0])) {
                result = new Locale("id");
            } else if ("jp".equals(attr[0])) {
                result = new Locale("ja");
            } else if ("kr".equals(attr[0])) {
                result = new Locale("ko");
            } else {
                // Generic split: "en" gives language en, "en-US" gives en with country US, and
                // "sr-Latn-RS" gives sr with country RS and variant Latn; parts past the third are
                // ignored. The alias codes above match only lowercase first parts, so "JP" lands
                // here as language jp.
                if (attr.length == 1) {
                    result = new Locale(attr[0], "");
                } else if (attr.length == 2) {
                    result = new Locale(attr[0], attr[1]);
                } else {
                    result = new Locale(attr[0], attr[2], attr[1]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the orientation stored by the last showShareDialog call.
     */
    public int getScreenOrientation() {
        return screenOrientation;
    }
}
