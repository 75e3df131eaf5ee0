/*
 * Checks the light meter screen by feeding a single light-sensor reading through Robolectric's
 * sensor manager and reading the text it shows. With the switch on, the ISO and f-stop pickers
 * give a shutter speed. With it off, the ISO and shutter pickers give an aperture.
 */
package com.pa.common_base.lightMeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.pa.common_base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightMeterTest {

    private LightMeterMain meter;
    private ShadowSensorManager sensors;
    /**
     * A light sensor that the shadow sensor manager can register and deliver events for.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    private String measure(float lux) {
        meter.findViewById(R.id.button1).performClick();
        // The reading is sent after the measure button is clicked, in that order.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{lux}).build());
        // Five seconds of looper time let any delayed work that posts the result run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return ((TextView) meter.findViewById(R.id.results)).getText().toString();
    }

    @Test
    public void lightReadingGivesShutterOrAperture() {
        ActivityController<LightMeterMain> controller = Robolectric.buildActivity(LightMeterMain.class);
        sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        // Added before setup() runs the activity's lifecycle, so the sensor already exists when
        // the activity is created.
        sensors.addSensor(light);
        meter = controller.setup().get();

        ((NumberPicker) meter.findViewById(R.id.ISO)).setValue(0);     // ISO 100
        ((NumberPicker) meter.findViewById(R.id.FStop)).setValue(4);   // f/4
        ((Switch) meter.findViewById(R.id.switch1)).setChecked(true);
        // t = N^2 * 250 / (lux * ISO) = 16 * 250 / (2500 * 100) = 1/62.5
        assertEquals("Shutter Speed: 1/62.5", measure(2500));

        ((NumberPicker) meter.findViewById(R.id.Shutter)).setValue(5); // 1/250
        ((Switch) meter.findViewById(R.id.switch1)).setChecked(false);
        // N = sqrt(lux * ISO / 250 * t) = sqrt(1000 / 250) = 2
        assertEquals("Aputure: 2", measure(2500));
        // After a reading, the button offers another measurement.
        assertEquals("Calculate Again?", ((TextView) meter.findViewById(R.id.button1)).getText().toString());
    }
}
