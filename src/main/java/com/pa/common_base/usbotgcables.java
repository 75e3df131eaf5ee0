/*
 * Shows the activity_usbotgcables layout and adds no behaviour of its own.
 */
package com.pa.common_base;

import android.app.Activity;
import android.os.Bundle;

public class usbotgcables extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbotgcables);
    }
}
