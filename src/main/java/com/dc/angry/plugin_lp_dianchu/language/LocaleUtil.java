/*
 * Applies LanguageConfig's Locale to a context's Resources by copying the current Configuration,
 * setting the locale on the copy and writing it back. Only that Resources object changes, so views
 * that are already inflated keep their text until they are loaded again.
 */
package com.dc.angry.plugin_lp_dianchu.language;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Puts the plugin's language into a context's resources.
 */
public class LocaleUtil {
    public static void updateContext(Context context) {
        Resources resources = context.getResources();
        // A copy is edited so the live Configuration is not changed halfway before
        // updateConfiguration applies the whole set.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(LanguageConfig.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void updateApplication(Application application) {
        // An Application is a Context, so this is exactly updateContext on the application's own
        // Resources.
        updateContext(application);
    }
}
