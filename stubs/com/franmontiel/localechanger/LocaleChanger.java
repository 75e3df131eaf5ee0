/*
 * Stand-in for com.franmontiel:LocaleChanger, which no registry here serves: only the members
 * the app calls. It keeps the chosen locale in the app's preferences, so it holds across launches,
 * and puts it in the configuration of the base context of the activities that ask for it.
 */
package com.franmontiel.localechanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleChanger {

    private static final String LOCALE = "locale";
    private static SharedPreferences prefs;

    /**
     * Needs configureBaseContext first, which sets prefs. Unlike the library, any locale is kept,
     * with no check against supported locales.
     */
    public static void setLocale(Locale newLocale) {
        prefs.edit().putString(LOCALE, newLocale.toLanguageTag()).apply();
        Locale.setDefault(newLocale);
    }

    public static Context configureBaseContext(Context base) {
        prefs = base.getSharedPreferences("LocaleChanger", Context.MODE_PRIVATE);
        Locale locale = locale();
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    public static void onConfigurationChanged() {
        Locale locale = locale();
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    private static Locale locale() {
        String tag = prefs.getString(LOCALE, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }
}
