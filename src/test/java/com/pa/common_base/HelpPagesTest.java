/*
 * Starts each help screen under Robolectric and checks that its help_text view holds an expected
 * phrase.
 */
package com.pa.common_base;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pa.common_base.inventorychecklist.inventoryChecklistHelp;
import com.pa.common_base.lightMeter.lightmeterHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    private static String helpText(Class<? extends Activity> page) {
        // setup() runs create, start and resume, so the text is already set when it is read; every
        // page passed in must contain a TextView with this id.
        Activity activity = Robolectric.buildActivity(page).setup().get();
        return ((TextView) activity.findViewById(R.id.help_text)).getText().toString();
    }

    @Test
    public void helpPagesShowTheirText() {
        assertTrue(helpText(helpfaq.class).contains("setup wizard"));
        assertTrue(helpText(inventoryChecklistHelp.class).contains("checklist"));
        assertTrue(helpText(lightmeterHelp.class).contains("light sensor"));
    }
}
