/*
 * Opens the number and time picker dialogs, sets values in their pickers, presses the positive
 * button, and checks the values handed to the callback.
 */
package com.pa.common_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

import com.pa.common_base.widget.timepicker.NumberPickerDialog;
import com.pa.common_base.widget.timepicker.STimePicker;
import com.pa.common_base.widget.timepicker.STimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numberPickerSetHandsBackTheChosenNumber() {
        // A one-element array lets the lambda write the result.
        final int[] chosen = {0};
        // 5 is the starting number; the picker is set to 42 below, and only 42 must come back.
        NumberPickerDialog dialog = new NumberPickerDialog(context, (view, number) -> chosen[0] = number, 5);
        dialog.show();
        assertEquals(context.getString(R.string.set_number), String.valueOf(shadowOf(dialog).getTitle()));
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(42);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-thread work queued by the click before the result is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(42, chosen[0]);
    }

    @Test
    public void timePickerSetHandsBackHoursMinutesAndSeconds() {
        final int[] chosen = new int[3];
        // Starts at 1:02:03 in 24-hour view; only the time set by updateTime, 4:25:59, must reach
        // the callback.
        STimePickerDialog dialog = new STimePickerDialog(context, (view, h, m, s) -> {
            chosen[0] = h;
            chosen[1] = m;
            chosen[2] = s;
        }, 1, 2, 3, true);
        dialog.show();
        // Called after show, so it replaces the initial values shown in the pickers.
        dialog.updateTime(4, 25, 59);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new int[]{4, 25, 59}, chosen);
    }
}
