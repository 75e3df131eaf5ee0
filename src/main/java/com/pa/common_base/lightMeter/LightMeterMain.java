/*
 * Suggests an aperture or a shutter speed from the phone's light sensor. Three NumberPickers
 * choose ISO, shutter and f-stop from Utilities arrays, and the switch picks which value to
 * compute. The Calculate button listens to the sensor for 5 seconds, keeping the latest lux value
 * in reading. It then unregisters, reads the pickers through getVals and calls calcFStop or
 * calcShutter, which write to Results. Both use N² = t · lux · ISO / 250, solved for N or for t.
 */
package com.pa.common_base.lightMeter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pa.common_base.R;
import com.pa.common_base.util.Utilities;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

public class LightMeterMain extends Activity {

    private SensorManager sm;

    private Sensor lightsensor;
    private NumberPicker ISO;
    private NumberPicker Shutter;
    private NumberPicker FStop;
    private DecimalFormat df;
    private Toast alert;

    private boolean poll = false;
    private float reading;
    private int isoval = 0;
    /**
     * Both start at -1, and getVals overwrites them before each calculation.
     */
    private double shutterval = -1;
    private double fstopval = -1;
    private TextView Results;

    Button calcButton;
    Switch selector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_meter);

        selector = (Switch) findViewById(R.id.switch1);
        selector.setTextOff(getString(R.string.aperture));
        selector.setTextOn("sSpeed");
        isoval = 0;
        shutterval = -1;
        fstopval = -1;
        df = new DecimalFormat("#.##");


        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        lightsensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);

        // A missing sensor only triggers a toast, and the Calculate button stays active.
        if (lightsensor == null) {
            alert = Toast.makeText(getApplicationContext(), "No light sensor found on your device!", Toast.LENGTH_LONG);
            alert.show();
        } else {
            alert = Toast.makeText(getApplicationContext(), "Light sensor found!", Toast.LENGTH_SHORT);
            alert.show();
        }

        Results = (TextView) findViewById(R.id.results);
        calcButton = (Button) findViewById(R.id.button1);

        ISO = (NumberPicker) findViewById(R.id.ISO);
        ISO.setWrapSelectorWheel(true);
        ISO.setMinValue(0);
        ISO.setMaxValue(7);
        // setDisplayedValues needs at least maxValue minus minValue plus one entries, so these
        // pickers need arrays of at least 8, 10 and 12 strings.
        ISO.setDisplayedValues(Utilities.getISO());


        Shutter = (NumberPicker) findViewById(R.id.Shutter);
        Shutter.setWrapSelectorWheel(true);
        Shutter.setMinValue(0);
        Shutter.setMaxValue(9);
        Shutter.setDisplayedValues(Utilities.getShutter());

        FStop = (NumberPicker) findViewById(R.id.FStop);
        FStop.setWrapSelectorWheel(true);
        FStop.setMinValue(0);
        FStop.setMaxValue(11);
        FStop.setDisplayedValues(Utilities.getFStop());

        setNumberPickerTextColor(ISO, Color.WHITE);
        setNumberPickerTextColor(FStop, Color.WHITE);
        setNumberPickerTextColor(Shutter, Color.WHITE);

        calcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calcButton.setText("Calculating....");
                poll = true;
                sm.registerListener(lightEventListener, lightsensor, SensorManager.SENSOR_DELAY_FASTEST);
                // Read at click time so that calcEV, which runs on each sensor event, uses the
                // current ISO.
                isoval = Integer.parseInt(Utilities.getISO()[ISO.getValue()]);
                // After 5000 ms on the main thread the sampling window ends; reading then holds
                // the last value delivered, or its earlier value if no event came.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        poll = false;
                        sm.unregisterListener(lightEventListener);
                        if (poll == false) {
                            getVals();
                            // With the switch off the aperture is computed, and with it on the
                            // shutter speed.
                            if (selector.isChecked() == false) {
                                calcFStop();
                            } else if (selector.isChecked() == true) {
                                calcShutter();
                            } else {
                                alert = Toast.makeText(getApplicationContext(), "Select one value!", Toast.LENGTH_SHORT);
                                alert.show();
                            }
                        }
                        calcButton.setText("Calculate Again?");

                    }
                }, 5000);
            }

        });
    }

    SensorEventListener lightEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor s, int i) {

        }

        // Each light event overwrites reading, so only the latest sample is used.
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                reading = event.values[0];
                calcEV();
            }
        }
    };

    /**
     * Takes the shutter entry from its third character on and inverts it, so a tail of 125 gives
     * 0.008 s.
     */
    public void getVals() {
        isoval = Integer.parseInt(Utilities.getISO()[ISO.getValue()]);

        String shutterval_s = Utilities.getShutter()[Shutter.getValue()].substring(2);
        shutterval = 1 / Double.parseDouble(shutterval_s);

        String fstopval_s = Utilities.getFStop()[FStop.getValue()];
        fstopval = Double.parseDouble(fstopval_s);
    }

    /**
     * log(val)/log(2) gives the base-2 logarithm of reading · ISO / 250.
     */
    public void calcEV() {
        float val = (reading * isoval) / 250;
        double EV = Math.log(val) / Math.log(2);
    }

    /**
     * Example: 1000 lux at ISO 100 gives S = 400; times 0.008 s that is 3.2, whose square root
     * shows as 1.79.
     */
    public void calcFStop() {

        double S = (reading * isoval) / 250;

        fstopval = Math.sqrt(S * shutterval);

        Results.setText("Aputure: " + df.format(fstopval));

    }

    /**
     * Example: f-stop 2.8 at 1000 lux and ISO 100 gives 7.84 · 250 / 100000 = 0.0196 s, shown as
     * 1/51.02. A reading of 0 makes S infinite, so the display reads 1/0.
     */
    public void calcShutter() {
        double S = fstopval * fstopval * 250;
        S = S / (reading * isoval);
        S = 1 / S;
        Results.setText("Shutter Speed: 1/" + df.format(S));
    }

    public void lmHelpButton(View view) {
        startActivity(new Intent(this, lightmeterHelp.class));
    }

    /**
     * Recolors the first EditText child of the picker and the private wheel paint, returning true
     * once that works. It returns false if the picker has no EditText child or every reflection
     * attempt fails.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // The wheel paint is private; reach it by reflection to recolor the unselected values
                    final Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {

                }
            }
        }
        return false;
    }
}
