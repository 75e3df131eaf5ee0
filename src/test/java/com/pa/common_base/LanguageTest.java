/*
 * Checks that choosing French and pressing update recreates the language screen with French as its
 * first locale.
 */
package com.pa.common_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void choosingALanguageRecreatesTheScreenInIt() {
        ActivityController<language> controller = Robolectric.buildActivity(language.class).setup();
        language screen = controller.get();
        Spinner spinner = screen.findViewById(R.id.localeSpinner);
        // Spinner positions follow SUPPORTED_LOCALE_STRINGS, so French's index in that list
        // selects it.
        spinner.setSelection(language.SUPPORTED_LOCALE_STRINGS.indexOf("French"));

        screen.findViewById(R.id.localeUpdate).performClick();
        // Runs the queued main-thread work, which is where the recreation happens.
        ShadowLooper.idleMainLooper();

        language recreated = controller.get();
        // controller.get() now returns the new instance, and a different object proves the screen
        // was recreated.
        assertNotSame(screen, recreated);
        assertEquals("fr", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
