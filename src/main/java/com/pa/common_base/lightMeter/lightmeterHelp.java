/*
 * Activity that only displays the light meter help layout; lmHelpButton in LightMeterMain opens
 * it.
 */
package com.pa.common_base.lightMeter;

import android.app.Activity;
import android.os.Bundle;

import com.pa.common_base.R;

public class lightmeterHelp extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightmeter_help);
    }
}
