/*
 * Shows the welcome layout and records the "Welcomed" flag in default shared preferences as soon
 * as the screen is created. Its one button starts MainActivity.
 */
package com.pa.common_base;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Welcome activity shouldnt be displayed again
        PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).edit().putBoolean("Welcomed", true).apply();

        findViewById(R.id.dummy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainAct = new Intent(WelcomeActivity.this, MainActivity.class);
                // This activity is not finished, so back from MainActivity returns here.
                startActivity(mainAct);
            }
        });
    }
}
