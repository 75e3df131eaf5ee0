/*
 * Shows the static help and FAQ layout, with no state or logic of its own.
 */
package com.pa.common_base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class helpfaq extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpfaq);
    }
}
