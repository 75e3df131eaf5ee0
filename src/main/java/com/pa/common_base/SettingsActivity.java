package com.pa.common_base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings page of the main menu.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes go to the default shared preferences, which AppSettings reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
