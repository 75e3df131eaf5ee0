/*
 * Runs two time-lapse calculators on one screen, plus a countdown for the shoot. The video part
 * takes any two of length in minutes, frames per second and frame count, and solves for the third;
 * text watchers grey out the field that is left to solve. The shoot part divides the shooting time
 * by the number of shots and checks that interval against the shutter speed picked in the spinner.
 * It then lets the start/stop button drive a one-second Handler tick that counts the shared time
 * field down. Reset reruns that calculation, which stops the tick and reloads the time from the
 * input.
 */
package com.pa.common_base.calculators;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pa.common_base.R;

/**
 * Time-lapse stuff
 */
public class TimeLapse extends Activity {

    EditText    num1, num2, num3, num4, num5;
    Button      calc1Button, calc2Button, startStopButton, resetButton;
    TextView    output1, output2;
    Spinner     spinner;

    int     emptyFields = 0;
    float   fps = 0;
    float   frames = 0;
    int     hours = 0;
    float   length = 0;
    float   lengthOfShot = 0;
    int     mins = 0;
    float   numOfShots = 0;
    /**
     * Starts true, but start/stop stays disabled until calc2 has set it false, so the first press
     * of start/stop always starts the countdown.
     */
    Boolean running = true;
    int     secs = 0;
    /**
     * Which of the three video fields (1 to 3) was last found empty; calc1 reads it only when
     * exactly one field is empty, so it then names that field.
     */
    int     sentinel = 0;
    /**
     * Shutter speeds in seconds, longest first; calc2 parses the double-quote decimal form and the
     * 1/n fraction form. The spinner adapter is built from this same array, so the spinner
     * position indexes it directly.
     */
    String[] shutterSpeed = {"30", "25", "20", "15", "13", "10", "8", "6", "5", "4", "3\"2", "2\"5", "2", "1\"6", "1\"3", "1", "0\"8", "0\"6", "0\"5", "0\"4", "0\"3", "1/4", "1/5", "1/6", "1/8", "1/10", "1/13", "1/15", "1/20", "1/25", "1/30", "1/40", "1/50", "1/60", "1/80", "1/100", "1/125", "1/160", "1/200", "1/250", "1/320", "1/400", "1/500", "1/640", "1/800", "1/1000", "1/1250", "1/1600", "1/2000", "1/2500", "1/3200", "1/4000"};
    String  test = "test";
    /**
     * Shooting time in seconds: calc2 sets the total and each tick decrements it, so during a
     * countdown it holds the time left.
     */
    float   time = 0;
    float   timeBetweenShots = 0;
    /**
     * Handler that reposts the tick every second; removing its callbacks is the only way the
     * countdown is stopped.
     */
    Handler timer = new Handler();

    /**
     * Calc() for Timelapse duration Calculator
     */
    public void calc1() {
        this.emptyFields = 0;  // number of empty fields detected. If this var > 1 then stop everything
        // find number of empty fields
        if (!this.checkForContent(this.num1)) {
            this.emptyFields++;
            this.sentinel = 1;
        } else {
            this.length = Float.parseFloat(num1.getText().toString());
        }
        if (!this.checkForContent(this.num2)) {
            this.emptyFields++;
            this.sentinel = 2;
        } else {
            this.fps = Float.parseFloat(num2.getText().toString());
        }
        if (!this.checkForContent(this.num3)) {
            this.emptyFields++;
            this.sentinel = 3;
        } else {
            this.frames = Float.parseFloat(num3.getText().toString());
        }
        // Exactly one empty field means exactly two values were parsed, so the switch solves for
        // the missing one; 0 or 2 to 3 empty fields only toast the count.
        if (this.emptyFields == 1) {  // If all fields but one have content then proceed with calculaton
            switch (this.sentinel) {
                case 1:     // length is missing, need to check for frames and fps
                    this.num1.setEnabled(false);
                    if (this.validateInput(this.frames) && this.validateInput(this.fps)){
                        // user entered valid values for frames and fps
                        int min;
                        int sec;
                        // Length is in minutes, e.g. 720 frames at 24 fps gives 30 s, so length
                        // 0.5, which prints as 0 min 30 sec.
                        length = (frames / fps) / 60;
                        min = (int) length;  // this should remove the decimal point
                        // The fractional minute turned into whole seconds; any remainder below one
                        // second is dropped by the cast.
                        sec = (int) ((length % 1) * 60);
                        this.output1.setText("Length of video: " + min + " min " + sec + " sec");
                        frames = 0;
                        fps = 0;
                        length = 0;
                    } else {
                        Toast.makeText(this, "Invalid input for FRAMES or FPS", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:     // fps is missing
                    if (this.validateInput(this.frames) && this.validateInput(this.length)) {
                        // E.g. 1440 frames over a length of 1 min gives 1440 / 60 = 24.00 fps.
                        fps = frames / (length * 60);
                        this.output1.setText("FPS of video: " + String.format("%.2f", fps));
                        frames = 0;
                        fps = 0;
                        length = 0;
                    } else {
                        Toast.makeText(this, "Invalid input for FRAMES or LENGTH", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:     // frames is missing
                    if (this.validateInput(this.length) && this.validateInput(this.fps)) {
                        // E.g. 2 min at 30 fps gives 2 * 60 * 30 = 3600.00 frames.
                        frames = length * 60 * fps;
                        this.output1.setText("Frames in video: " + String.format("%.2f", frames));
                        frames = 0;
                        fps = 0;
                        length = 0;
                    } else {
                        Toast.makeText(this, "Invalid input for LENGTH or FPS.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {  // Multiple fields are empty so we can't calculate anything.
            Toast.makeText(this, "There are " + this.emptyFields + " empty fields.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calc() for the interval between shots: number of shots over the shooting time
     */
    public void calc2() {
        // Any running countdown is stopped and start/stop disabled first, so a rejected input
        // cannot leave an old tick running on a stale interval.
        this.timer.removeCallbacks(tick);
        this.running = false;
        this.startStopButton.setEnabled(false);
        if (!this.checkForContent(this.num4) || !this.checkForContent(this.num5)) {
            Toast.makeText(this, "Enter the number of shots and the shooting time.", Toast.LENGTH_SHORT).show();
            return;
        }
        this.numOfShots = Float.parseFloat(num4.getText().toString());
        // The field is read as minutes and stored as seconds, the unit the tick counts in.
        this.time = Float.parseFloat(num5.getText().toString()) * 60;
        if (!this.validateInput(this.numOfShots) || !this.validateInput(this.time)) {
            Toast.makeText(this, "Invalid input for SHOTS or TIME", Toast.LENGTH_SHORT).show();
            return;
        }
        // the shutter speed spinner: 30, 3"2 (3.2 s), 1/4 ...
        String speed = this.shutterSpeed[this.spinner.getSelectedItemPosition()].replace('"', '.');
        // A 1/n entry becomes its reciprocal, so 1/250 gives 0.004 s; other entries, after the
        // quote swap, parse directly, so 3"2 gives 3.2 s.
        this.lengthOfShot = speed.startsWith("1/") ? 1 / Float.parseFloat(speed.substring(2)) : Float.parseFloat(speed);
        // E.g. 100 shots over 10 min: 600 / 100 = 6.00 s between shots.
        this.timeBetweenShots = this.time / this.numOfShots;
        // Each shot must fit inside its interval; with the 6 s example, a shutter of 8 s is
        // rejected, but 5 s is accepted.
        if (this.timeBetweenShots < this.lengthOfShot) {
            Toast.makeText(this, "The interval is shorter than the shutter speed.", Toast.LENGTH_SHORT).show();
            return;
        }
        this.output2.setText("Interval between shots: " + String.format("%.2f", timeBetweenShots) + " sec");
        // Only a successful calculation enables start/stop and reset, so the tick never runs on an
        // unvalidated time or interval.
        this.startStopButton.setEnabled(true);
        this.resetButton.setEnabled(true);
    }

    /**
     * The timer: counts the shooting time down, one second a tick
     */
    Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each run takes one second off the time left, then splits it into h:mm:ss, e.g. 3599
            // becomes 3598 and shows 0:59:58.
            time--;
            hours = (int) time / 3600;
            mins = ((int) time % 3600) / 60;
            secs = (int) time % 60;
            // Shots left rounds up, so 3598 s at a 6 s interval shows 600 shots rather than
            // 599.67.
            output2.setText("Time left: " + hours + ":" + (mins < 10 ? "0" + mins : mins) + ":" + (secs < 10 ? "0" + secs : secs)
                    + ", shots left: " + (int) Math.ceil(time / timeBetweenShots));
            // The tick reposts itself only while time remains; at zero it stops and clears
            // running, so the next press of start/stop does nothing until reset.
            if (time > 0) {
                timer.postDelayed(this, 1000);
            } else {
                running = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending tick so it does not fire and write to views after the activity is
        // gone.
        this.timer.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculators_timelapse);

        //Receiver
        IntentFilter filter = new IntentFilter("com.pa.photographersarsenal.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        //setup inputs/outputs etc...
        this.num1           = (EditText) findViewById(R.id.num1);  //length
        this.num2           = (EditText) findViewById(R.id.num2);  //FPS
        this.num3           = (EditText) findViewById(R.id.num3);  //frames
        this.num4           = (EditText) findViewById(R.id.num4);
        this.num5           = (EditText) findViewById(R.id.num5);
        this.calc1Button    = (Button)   findViewById(R.id.calc1Button);  //run video calculation
        this.calc2Button    = (Button)   findViewById(R.id.calc2Button);
        this.startStopButton= (Button)   findViewById(R.id.startStopButton);      //stop/start the timelapse timer
        // Both timer buttons stay disabled until calc2 has produced a valid interval.
        this.startStopButton.setEnabled(false);
        this.resetButton    = (Button)   findViewById(R.id.resetButton);  //reset the timelapse timer
        this.resetButton.setEnabled(false);
        this.output1        = (TextView) findViewById(R.id.output1);      //output video calcs
        this.output2        = (TextView) findViewById(R.id.output2);      //output timelapse calcs

        calc1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calc1();
            }
        });
        calc2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calc2();
            }
        });
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the countdown; the time > 0 check keeps a finished countdown from
                // restarting without reset.
                if (running) {
                    timer.removeCallbacks(tick);
                    running = false;
                } else if (time > 0) {
                    // The first tick comes one second after the press, matching the one-second
                    // spacing of later ticks.
                    timer.postDelayed(tick, 1000);
                    running = true;
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset reruns the interval calculation, which stops the tick and reloads the full
                // time from the shots and time inputs.
                calc2();
            }
        });

        // Start listening when the text fields are filled.
        num1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When this field and one other video field have content, the third is disabled as
                // the one to solve for; clearing this field re-enables the other two. The other
                // two watchers follow the same rule for their own fields.
                if (checkForContent(num1)) {
                    if (checkForContent(num2)) {
                        num3.setEnabled(false);
                    } else if (checkForContent(num3)){
                        num2.setEnabled(false);
                        return;
                    }
                } else {
                    num2.setEnabled(true);
                    num3.setEnabled(true);
                }
            }
        });
        num2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (checkForContent(num2)) {
                    if (checkForContent(num1)) {
                        num3.setEnabled(false);
                    } else if (checkForContent(num3)){
                        num1.setEnabled(false);
                        return;
                    }
                } else {
                    num1.setEnabled(true);
                    num3.setEnabled(true);
                }
            }
        });
        num3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (checkForContent(num3)) {
                    if (checkForContent(num1)) {
                        num2.setEnabled(false);
                    } else if (checkForContent(num2)){
                        num1.setEnabled(false);
                        return;
                    }
                } else {
                    num1.setEnabled(true);
                    num2.setEnabled(true);
                }
            }
        });

        //Adapter setup for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.shutterSpeed);
        // The spinner is filled from shutterSpeed, so its selected position indexes that array in
        // calc2.
        this.spinner        = (Spinner) findViewById(R.id.aSpinner);//shutter speed spinner
        this.spinner.setAdapter(adapter);

    }

    /**
     * checks the contents of sender for content
     *
     * @return true if there is data, false if not
     */
    public boolean checkForContent(EditText sender) {
        // The text is kept in the shared test field before matching. The pattern counts an empty
        // string, a lone minus sign, a lone point or "-." as no content, and the second check does
        // the same for exactly "0".
        this.test = sender.getText().toString();
        return !(test.matches("-?\\.?") || (test.matches("0")));  // a lone point or sign is no number
    }

    /**
     * Function to process the input of the user
     * @param x The input to validate
     * @return True if the input is valid
     */
    public boolean validateInput(float x) {
        // Both bounds are exclusive, so zero and negatives fail, and so does any value from
        // 1000000 up.
        if ((x > 0) && (x < 1000000)) {
            return true;
        } else {
            return false;
        }
    }
}
