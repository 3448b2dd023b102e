/*
 * Builds the plugin's Locale from the engine's language tag, using the device default when the tag
 * is null or empty.
 */
package com.dc.angry.plugin_lp_dianchu.language;

import android.text.TextUtils;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;

import java.util.Locale;

/**
 * The plugin's language: the game engine's ("en", "zh-tw", ...), else the device's.
 */
public class LanguageConfig {
    public static Locale getLocale() {
        String language = DianchuSdk.getInstance().getEngineLanguage();
        if (TextUtils.isEmpty(language)) {
            return Locale.getDefault();
        }
        // "zh-tw" splits into ["zh", "tw"] and becomes Locale("zh", "TW"); "en" gives
        // Locale("en"); with three parts, such as "zh-Hant-TW", only the first two are used.
        // Locale.US keeps the uppercasing independent of the device's language rules.
        String[] parts = language.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(parts[0]);
    }
}
