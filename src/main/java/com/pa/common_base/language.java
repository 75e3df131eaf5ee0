/*
 * Lets the user choose the app language from a spinner and applies it through LocaleChanger. The
 * spinner shows SUPPORTED_LOCALE_STRINGS. On update, the selected position indexes
 * SUPPORTED_LOCALES, the locale is set and the activity is recreated. attachBaseContext wraps each
 * new context so the chosen locale takes effect. ButterKnife fills the spinner and wires the
 * update click.
 */
package com.pa.common_base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.franmontiel.localechanger.LocaleChanger;
import com.franmontiel.localechanger.utils.ActivityRecreationHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class language extends AppCompatActivity {

    /**
     * Must match SUPPORTED_LOCALE_STRINGS entry for entry, since the spinner position picked from
     * the labels indexes this list. Both lists hold 17 entries.
     */
    public static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(
            new Locale("en", "ENGLISH"),
            new Locale("ar", "ARABIC"),
            new Locale("bn", "BENGALI"),
            new Locale("fr", "FRENCH"),
            new Locale("de", "GERMAN"),
            new Locale("hi", "HINDI"),
            new Locale("id", "INDONESIAN"),
            new Locale("it", "ITALIAN"),
            new Locale("ja", "JAPANESE"),
            new Locale("pl", "POLISH"),
            new Locale("ru", "RUSSIAN"),
            new Locale("es", "SPANISH"),
            new Locale("tl", "TAGALOG"),
            new Locale("th", "THAI"),
            new Locale("tr", "TURKISH"),
            new Locale("uk", "UKRAINIAN"),
            new Locale("ur", "URDU")
    );
    public static final List<String> SUPPORTED_LOCALE_STRINGS = Arrays.asList("English", "Arabic", "Bengali",
            "French", "German", "Hindi", "Indonesian", "Italian", "Japanese", "Polish",
            "Russian", "Spanish", "Tagalog", "Thai", "Turkish", "Ukrainian", "Urdu");

    /**
     * Assigned by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.localeSpinner) Spinner localeSpinner;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored locale to every context this activity is built on, including after
        // recreation.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Must follow setContentView so the views exist when they are looked up.
        ButterKnife.bind(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                SUPPORTED_LOCALE_STRINGS);
        localeSpinner.setAdapter(adapter);
    }

    @Override protected void onResume() {
        super.onResume();
        ActivityRecreationHelper.onResume(this);
    }

    @Override protected void onDestroy() {
        ActivityRecreationHelper.onDestroy(this);
        super.onDestroy();
    }

    @OnClick(R.id.localeUpdate) void onUpdateLocaleClick() {
        // For example, choosing "French" at position 3 selects the fr locale.
        LocaleChanger.setLocale(SUPPORTED_LOCALES.get(localeSpinner.getSelectedItemPosition()));
        // Recreating the activity runs attachBaseContext again with the new locale.
        ActivityRecreationHelper.recreate(this, true);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleChanger.onConfigurationChanged();
    }
}
