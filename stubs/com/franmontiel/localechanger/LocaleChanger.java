/*
 * Stand-in for com.franmontiel:LocaleChanger, which no registry here serves: only the members
 * the app calls. It keeps the chosen locale and puts it in the configuration of the base
 * context of the activities that ask for it.
 */
package com.franmontiel.localechanger;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleChanger {

    private static Locale locale;

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
        Locale.setDefault(newLocale);
    }

    public static Context configureBaseContext(Context base) {
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    public static void onConfigurationChanged() {
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }
}
