/*
 * Exercises the time-lapse screen by typing into its fields, clicking its buttons and reading
 * toasts and output text, while Robolectric's main looper is advanced by hand to run the shooting
 * timer. One test checks how the video calculation counts empty fields. The other checks the
 * interval-versus-shutter check, then a countdown that is started, paused, reset and restarted.
 */
package com.pa.common_base.calculators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pa.common_base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeLapseTest {

    private final TimeLapse activity = Robolectric.buildActivity(TimeLapse.class).setup().get();

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
    }

    private String text(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    @Test
    public void videoCalculationFindsTheEmptyField() {
        type(R.id.num1, ".");  // a lone decimal point is no number yet
        click(R.id.calc1Button);
        // The lone "." counts as empty, so all three fields are reported.
        assertEquals("There are 3 empty fields.", ShadowToast.getTextOfLatestToast());

        type(R.id.num1, "2");
        click(R.id.calc1Button);
        assertEquals("There are 2 empty fields.", ShadowToast.getTextOfLatestToast());

        type(R.id.num2, "25");
        click(R.id.calc1Button);
        // With only one field left empty, the calculation runs instead of warning.
        assertEquals("Frames in video: 3000.00", text(R.id.output1));
    }

    @Test
    public void intervalAndTimer() {
        type(R.id.num4, "10");
        type(R.id.num5, "1");
        click(R.id.calc2Button);  // shutter speed 30 s: longer than the 6 s interval
        assertEquals("The interval is shorter than the shutter speed.", ShadowToast.getTextOfLatestToast());
        // The start button stays disabled while the interval is shorter than the shutter speed.
        assertFalse(activity.findViewById(R.id.startStopButton).isEnabled());

        ((Spinner) activity.findViewById(R.id.aSpinner)).setSelection(21);  // 1/4
        // With 1/4 s selected, the exposure fits inside the 6 s interval, so the calculation
        // succeeds.
        click(R.id.calc2Button);
        assertEquals("Interval between shots: 6.00 sec", text(R.id.output2));

        click(R.id.startStopButton);
        ShadowLooper.idleMainLooper(6500, TimeUnit.MILLISECONDS);
        // After 6.5 s one interval has passed; the figures fit ten shots over 60 s, leaving 54 s
        // and nine shots.
        assertEquals("Time left: 0:00:54, shots left: 9", text(R.id.output2));
        click(R.id.startStopButton);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        // The second click pauses the countdown, so five more seconds change nothing.
        assertEquals("Time left: 0:00:54, shots left: 9", text(R.id.output2));

        click(R.id.resetButton);
        click(R.id.startStopButton);
        // After the reset the countdown starts over, and 70 s is longer than its whole 60 s run,
        // so both counts reach zero.
        ShadowLooper.idleMainLooper(70000, TimeUnit.MILLISECONDS);
        assertEquals("Time left: 0:00:00, shots left: 0", text(R.id.output2));
    }
}
