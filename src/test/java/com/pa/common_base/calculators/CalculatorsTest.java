/*
 * Drives the calculator screen's tab host under Robolectric: each test switches to a tab, runs the
 * main looper so that tab's fragment is attached, then inspects or clicks its views. Web-based
 * tabs are checked by the URL their WebView last loaded, and the native ND filter tab by the
 * result text it computes.
 */
package com.pa.common_base.calculators;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.pa.common_base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final CalcMainFrag activity = Robolectric.buildActivity(CalcMainFrag.class).setup().get();
    private final FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);

    private View showTab(int index) {
        tabs.setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment tags count from one, so tab index 0 is found under "tab1".
        return activity.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1)).getView();
    }

    @Test
    public void everyTabShowsItsCalculator() throws Exception {
        // A null entry marks a tab with no web page: index 3 is the ND filter and index 7 holds
        // the time-lapse button.
        String[] pages = {"regular", "ExposureCalculator", "hyperfocal", null, "DoFCalculator", "flashrange",
                "afov", null, "arc", "psc", "astroCalc", "codb"};
        for (int i = 0; i < pages.length; i++) {
            View tab = showTab(i);
            if (pages[i] != null) {
                WebView page = tab.findViewById(R.id.webview);
                assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
                // Opening the asset throws if the HTML file is absent, so the URL check cannot
                // pass on a name alone.
                activity.getAssets().open(pages[i] + ".html").close();
            }
        }
        showTab(7).findViewById(R.id.open_timelapse).performClick();
        assertEquals(TimeLapse.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ndFilterTabGivesTheLongerExposure() {
        View nd = showTab(3);
        Spinner shutter = nd.findViewById(R.id.normalShutterSpinner);
        Spinner filter = nd.findViewById(R.id.NDFilter);
        TextView result = nd.findViewById(R.id.calcResult);

        shutter.setSelection(0);   // 1/8000
        filter.setSelection(0);    // ND4
        nd.findViewById(R.id.btn_Cal).performClick();
        // ND4 makes the exposure four times longer: 1/8000 × 4 = 1/2000.
        assertEquals("1/2000", result.getText().toString());

        shutter.setSelection(33);  // 1/4
        nd.findViewById(R.id.btn_Cal).performClick();
        // 1/4 × 4 = 1 second, shown with one decimal place.
        assertEquals("1.0s", result.getText().toString());

        shutter.setSelection(54);  // 30 s
        filter.setSelection(8);
        assertEquals("30s ND1024 (10 stops)", shutter.getSelectedItem() + " " + filter.getSelectedItem());
        nd.findViewById(R.id.btn_Cal).performClick();
        // 30 s × 1024 = 30720 s, which is 8 h 32 min, shown as hours:minutes:seconds with a
        // leading space.
        assertEquals(" 8:32:00", result.getText().toString());
    }
}
