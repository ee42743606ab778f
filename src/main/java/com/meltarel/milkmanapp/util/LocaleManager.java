package com.meltarel.milkmanapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Keeps the chosen language in its own preferences file, because App creates it in
 * attachBaseContext, before Utils and SharePrefs exist.
 */
public class LocaleManager {

    private static final String PREFS_NAME = "locale_prefs";
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * commit() rather than apply(): callers may restart the process right after.
     */
    public void persistLanguage(String language) {
        prefs.edit().putString(KEY_LANGUAGE, language).commit();
    }

    /**
     * Saves the language and applies it to the context's resources. From N on the returned
     * context carries the new configuration; below N it is the given context.
     */
    public Context setNewLocale(Context context, String language) {
        persistLanguage(language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.createConfigurationContext(config);
        }
        return context;
    }
}
