/*
 * Lets the user build a camera script by dragging action tiles from a palette into an ordered
 * list, then edit each action's settings. It saves the list as a JSON array in a
 * Download/DSLRRemote location, reloads, deletes and shares saved scripts, and launches
 * MainActivity to run them. The rows in actionList and the entries in the static scriptActions
 * list are kept index-aligned: createView appends to both, the delete button removes from both,
 * and every setting listener finds its ScriptAction through the row's child index. Storage goes
 * through MediaStore on API 29 and up and through plain files below that, in both getFiles and
 * writeToFile. A touch listener on the root view drives the DragAnimator overlay while a tile is
 * dragged, and the saved and started flags decide when leaving asks for confirmation.
 */
package com.pa.common_base.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.pa.common_base.MainActivity;
import com.pa.common_base.R;
import com.pa.common_base.ScriptAction;
import com.pa.common_base.cameraPTPcontrols.PtpPropertyHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptBuilder extends AppCompatActivity {

    /**
     * Overlay that draws the translucent rectangle following the finger during a drag; it redraws
     * itself on a timer that onDestroy has to stop.
     */
    DragAnimator animator;
    /**
     * Cleared by createView and by every setting listener, and set after a successful load or
     * write; together with started it decides whether leaving shows the "leave without saving"
     * dialog.
     */
    boolean saved = false;
    /**
     * Row layouts indexed by action id. The palette index from CustomTouchListener is used
     * directly here, in ScriptAction.strings and as the saved "action" value, so this order must
     * match views and every script already written.
     */
    int[] layouts = new int[]{
            R.layout.script_list_delay,        // ROW_DELAY = 0;
            R.layout.script_list_capture,      // ROW_CAPTURE = 1;
            R.layout.script_list_record,       // ROW_RECORD = 2;
            R.layout.script_list_shutterspeed, // ROW_SHUTTERSPEED = 3;
            R.layout.script_list_aperture,     // ROW_APERTURE = 4;
            R.layout.script_list_iso,          // ROW_ISO = 5;
            R.layout.script_list_liveview,     // ROW_LIVEVIEW = 6;
            R.layout.script_list_bulb,         // ROW_BULB = 7;
    };

    /**
     * Container of the script rows; child i always describes scriptActions entry i, and every
     * listener relies on that through indexOfChild.
     */
    LinearLayout actionList;

    CustomTouchListener customTouchListener;

    /**
     * Palette tiles in the same order as layouts, so the tile index hit on touch is the action id
     * handed to createView.
     */
    View[] views;

    LayoutInflater inflater;

    /**
     * Name of the script being edited, with ".txt" stripped when a file is loaded; writeToFile
     * uses it as the display name on API 29+ and adds ".txt" below that.
     */
    String fileTitle;

    /**
     * Set by both runScript methods just before MainActivity starts; static, so it is reachable
     * without this activity instance.
     */
    public static boolean run = false;

    /**
     * Captured in onCreateOptionsMenu; setButtonsVisibility and the save-permission retry
     * dereference it, so both need the options menu to exist first.
     */
    Menu menu;

    /**
     * Set when an existing script is opened for editing; the unsaved-changes prompts for opening
     * another script and for going back appear only while it is true.
     */
    boolean started = false;

    /**
     * Sorted choice lists for shutter speed, aperture and ISO, rebuilt on every setActionProperty
     * call and indexed by action id minus 3.
     */
    String[][] arrays;

    /**
     * Actions of the current script in display order; static, so the list outlives this activity
     * instance and is visible to other classes. It is replaced with a new list, not cleared,
     * whenever a script is started, loaded or reset.
     */
    public static List<ScriptAction> scriptActions = new ArrayList<>();
    /**
     * Builds the palette and the drag overlay, wires the root touch listener and the new-script
     * dialog, then lists saved scripts. When write permission is missing it asks with request code
     * 1037, and the listing then happens in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_builder);

        inflater = LayoutInflater.from(this);

        views = new View[]{
                findViewById(R.id.delayScriptItem),
                findViewById(R.id.captureScriptItem),
                findViewById(R.id.recordScriptItem),
                findViewById(R.id.shutterScriptItem),
                findViewById(R.id.apertureScriptItem),
                findViewById(R.id.ISOScriptItem),
                findViewById(R.id.liveScriptItem),
                findViewById(R.id.bulbScriptItem),
        };

        // The overlay is added last to mainHolder with MATCH_PARENT, so it covers the whole area
        // and draws above the other children.
        animator = new DragAnimator(this);
        animator.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        animator.setBackgroundColor(Color.TRANSPARENT);
        ((RelativeLayout) findViewById(R.id.mainHolder)).addView(animator);
        actionList = findViewById(R.id.actionList);
        customTouchListener = new CustomTouchListener();

        // One listener on the root handles the whole gesture: picking up a palette tile on press
        // and dropping it onto the list on release.
        findViewById(R.id.mainRoot).setOnTouchListener(customTouchListener);
        findViewById(R.id.newScriptObject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText;
                editText = new EditText(ScriptBuilder.this);
                editText.setHint("File Name");
                AlertDialog.Builder builder = new AlertDialog.Builder(ScriptBuilder.this);
                builder.setTitle("New File");
                builder.setView(editText);
                builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a non-empty name starts a script: the file list is refreshed, the
                        // chooser hidden, the menu actions shown, and both the rows and
                        // scriptActions emptied so they stay aligned.
                        if (editText.getText().toString().length() > 0) {
                            dialog.dismiss();
                            fileTitle = editText.getText().toString();
                            getFiles();
                            findViewById(R.id.fileChooser).setVisibility(View.GONE);
                            setButtonsVisibility(true);
                            ((LinearLayout) findViewById(R.id.actionList)).removeAllViews();
                            scriptActions = new ArrayList<>();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        // When permission is already granted the saved scripts are listed right away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1037);
        } else {
            getFiles();
        }

    }

    /**
     * Appends one action row of type id, with property and property2 taken from a loaded script or
     * null for a fresh drop. It marks the script unsaved, hides the helper hint, inflates the row
     * with its title and a delete button that fades the row out over 200 ms, adds the view and its
     * ScriptAction at the same index, fades the row in and scrolls to the bottom, then applies the
     * settings.
     */
    public void createView(int id, Object property, Object property2) {
        saved = false;
        findViewById(R.id.helper).setVisibility(View.GONE);
        final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(layouts[id], null);
        ((TextView) relativeLayout.findViewById(R.id.action_title)).setText(ScriptAction.strings[id]);
        relativeLayout.findViewById(R.id.delete_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayout.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The index has to be read before removeView; once the view is gone,
                        // indexOfChild returns -1 and the matching ScriptAction could not be
                        // found.
                        scriptActions.remove(actionList.indexOfChild(relativeLayout));
                        actionList.removeView(relativeLayout);
                    }
                }).start();
            }
        });

        relativeLayout.setAlpha(0);
        // Adding the view here and the ScriptAction on the next line keeps both lists the same
        // length with matching positions.
        actionList.addView(relativeLayout);
        scriptActions.add(new ScriptAction(id));
        relativeLayout.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ((ScrollView) actionList.getParent()).fullScroll(View.FOCUS_DOWN);
            }
        }).start();

        // the row has to be in the list already, its settings are looked up by its position
        setActionProperty(relativeLayout, id, property, property2);
    }

    /**
     * Drops repeated labels through a HashSet, so the result order is arbitrary and callers sort
     * it afterwards; for example {"100","200","100"} gives "100" and "200" in either order.
     */
    private String[] removeDuplicates(String[] arr) {
        Set<String> set = new HashSet<>();
        set.addAll(java.util.Arrays.asList(arr));
        return Arrays.copyOf(set.toArray(), set.toArray().length, String[].class);
    }

    /**
     * Wires a row's setting controls and applies loaded values. Id 0 gets the two-mode delay
     * spinner, ids 3, 4 and 5 get a value spinner, and other ids get no controls here. Every value
     * is written to the ScriptAction at the row's current index, so the row must already be in
     * actionList.
     */
    public void setActionProperty(final RelativeLayout relativeLayout, final int id, Object property, Object property2) {

        // The values of the PtpPropertyHelper tables become the choice labels; their keys are not
        // used.
        Object[] SS = PtpPropertyHelper.eosShutterSpeedMap.values().toArray();
        Object[] A = PtpPropertyHelper.eosApertureValueMap.values().toArray();
        Object[] ISO = PtpPropertyHelper.nikonExposureIndexMap.values().toArray();

        String[] allShutterSpeeds = Arrays.copyOf(SS, SS.length, String[].class);
        String[] allApertures = Arrays.copyOf(A, A.length, String[].class);
        String[] allIsos = Arrays.copyOf(ISO, ISO.length, String[].class);

        String[] shutterSpeeds = removeDuplicates(allShutterSpeeds);
        String[] apertures = removeDuplicates(allApertures);
        String[] isos = removeDuplicates(allIsos);

        // Shutter labels need their own comparator because they mix fractions and whole seconds;
        // every aperture and ISO label must parse as a double, or the sort throws
        // NumberFormatException.
        java.util.Arrays.sort(shutterSpeeds, new ShutterSpeedComparator());
        java.util.Arrays.sort(apertures, new BasicNumberComparator());
        java.util.Arrays.sort(isos, new BasicNumberComparator());

        arrays = new String[][]{
                shutterSpeeds,
                apertures,
                isos
        };


        //SETTING UP THE VIEWS
        if (id == 0) {
            // Delay row. Spinner position 0 is a duration, stored in property as "HH:MM:SS" with
            // property2 false; position 1 is a clock time to wait until, stored as "HH:MM" with
            // property2 true.
            final Spinner spinner = relativeLayout.findViewById(R.id.delayOptions);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delay_options, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // This listener reads the property and property2 passed to setActionProperty, not the
            // row's current ScriptAction, so each mode switch restores the loaded value for that
            // mode or its default.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saved = false;
                    TextView tv = relativeLayout.findViewById(R.id.mode);
                    TextView tv1 = relativeLayout.findViewById(R.id.delayLength);
                    final Calendar cal = Calendar.getInstance();
                    // Duration mode: tapping the length text opens an hours-minutes-seconds
                    // picker.
                    if (position == 0) {
                        relativeLayout.findViewById(R.id.delayLength).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saved = false;
                                HmsPickerBuilder hpb = new HmsPickerBuilder()
                                        .setFragmentManager(getSupportFragmentManager())
                                        .setStyleResId(R.style.BetterPickersDialogFragment_Light);
                                hpb.show();
                                hpb.addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
                                    @Override
                                    public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
                                        // The label leaves out zero parts, so 0 h 2 m 5 s shows
                                        // "2m 5s", while the stored value keeps every field,
                                        // "00:02:05"; all zeros give an empty label.
                                        TextView time = relativeLayout.findViewById(R.id.delayLength);
                                        String timeText = "";
                                        if (hours != 0) {
                                            timeText += hours + "h ";
                                        }
                                        if (minutes != 0) {
                                            timeText += minutes + "m ";
                                        }
                                        if (seconds != 0) {
                                            timeText += seconds + "s";
                                        }
                                        time.setText(timeText);

                                        //save time data
                                        String hoursString = hours + "";
                                        // Two-digit padding keeps the fixed character positions
                                        // the loader parses: hours at 0–1, minutes at 3–4 and
                                        // seconds at 6–7.
                                        if (hours < 10) {
                                            hoursString = "0" + hours;
                                        }
                                        String minutesString = minutes + "";
                                        if (minutes < 10) {
                                            minutesString = "0" + minutes;
                                        }
                                        String secondsString = seconds + "";
                                        if (seconds < 10) {
                                            secondsString = "0" + seconds;
                                        }
                                        String property = hoursString + ":" + minutesString + ":" + secondsString;
                                        scriptActions.get(actionList.indexOfChild(relativeLayout)).property = property;
                                    }
                                });
                            }
                        });
                        String timeText = "";
                        // A loaded duration is present when property is set and property2 is
                        // absent or "false". Saved values come back as strings, which is why
                        // "false" is compared as text. For example "01:05:30" shows as "1h 5m
                        // 30s"; with no loaded duration the label shows "30s".
                        if (property != null && (property2 == null || property2.toString().equals("false"))) {
                            String propertyText = property.toString();
                            int hours = Integer.parseInt(propertyText.charAt(0) + "" + propertyText.charAt(1));
                            int minutes = Integer.parseInt(propertyText.charAt(3) + "" + propertyText.charAt(4));
                            int seconds = Integer.parseInt(propertyText.charAt(6) + "" + propertyText.charAt(7));
                            if (hours > 0) {
                                timeText += hours + "h ";
                            }
                            if (minutes > 0) {
                                timeText += minutes + "m ";
                            }
                            if (seconds > 0) {
                                timeText += seconds + "s";
                            }
                        } else {
                            timeText = "30s";
                        }

                        tv.setText("For:");
                        tv1.setText(timeText);
                        // property2 false marks the row as duration mode for saving and for the
                        // next load.
                        scriptActions.get(actionList.indexOfChild(relativeLayout)).property2 = false;
                        // The loaded duration is stored again, rebuilt from the same fixed
                        // character positions.
                        if (property != null && (property2 == null || property2.toString().equals("false"))) {
                            String hoursString = property.toString().charAt(0) + "" + property.toString().charAt(1);
                            String minutesString = property.toString().charAt(3) + "" + property.toString().charAt(4);
                            String secondsString = property.toString().charAt(6) + "" + property.toString().charAt(7);
                            String value = hoursString + ":" + minutesString + ":" + secondsString;
                            scriptActions.get(actionList.indexOfChild(relativeLayout)).property = value;
                        } else {
                            // the 30s shown, not an 'until' time left from the other mode
                            scriptActions.get(actionList.indexOfChild(relativeLayout)).property = null;
                        }
                    }

                    // Until mode: tapping the time opens a radial clock picker that starts at the
                    // current hour and minute 12.
                    if (position == 1) {
                        relativeLayout.findViewById(R.id.delayLength).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final RadialTimePickerDialogFragment rtpd = new RadialTimePickerDialogFragment()
                                        .setOnTimeSetListener(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minutes) {
                                                saved = false;
                                                // The picked hour and minute are set on today's
                                                // calendar. The label uses the 12-hour "hh:mm aa"
                                                // pattern, while property stores 24-hour "HH:MM";
                                                // for example 15:03 shows "03:03 PM" and stores
                                                // "15:03".
                                                Calendar newCal = Calendar.getInstance();
                                                if (android.os.Build.VERSION.SDK_INT < 23) {
                                                    newCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                    newCal.set(Calendar.MINUTE, minutes);
                                                } else {
                                                    newCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                    newCal.set(Calendar.MINUTE, minutes);
                                                }

                                                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
                                                String time = dateFormat.format(newCal.getTime());
                                                ((TextView) relativeLayout.findViewById(R.id.delayLength)).setText(time);
                                                String hours = "";
                                                if (newCal.get(Calendar.HOUR_OF_DAY) < 10) {
                                                    hours = "0" + newCal.get(Calendar.HOUR_OF_DAY);
                                                } else {
                                                    hours = "" + newCal.get(Calendar.HOUR_OF_DAY);
                                                }

                                                String minutesText = "";
                                                if (newCal.get(Calendar.MINUTE) < 10) {
                                                    minutesText = "0" + newCal.get(Calendar.MINUTE);
                                                } else {
                                                    minutesText = "" + newCal.get(Calendar.MINUTE);
                                                }
                                                String property = hours + ":" + minutesText;
                                                scriptActions.get(actionList.indexOfChild(relativeLayout)).property = property;
                                            }
                                        })
                                        .setStartTime(cal.get(Calendar.HOUR_OF_DAY), 12)
                                        .setDoneText("Done")
                                        .setCancelText("Cancel")
                                        .setThemeLight();
                                rtpd.show(getSupportFragmentManager(), "RadialTimePickerFrag");
                            }
                        });

                        // The default target is five minutes from now, so 14:58 becomes 15:03. A
                        // loaded until-time replaces the hour and minute, read from characters 0–1
                        // and 3–4. The label uses "h:mm aa", giving "3:03 PM", and property is
                        // stored as "15:03".
                        String hours = "";
                        tv.setText("Until:");
                        cal.add(Calendar.MINUTE, 5);
                        if (property2 != null && property2.toString().equals("true")) {
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property.toString().charAt(0) + "" + property.toString().charAt(1)));
                            cal.set(Calendar.MINUTE, Integer.parseInt(property.toString().charAt(3) + "" + property.toString().charAt(4)));
                        }
                        if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
                            hours = "0" + cal.get(Calendar.HOUR_OF_DAY);
                        } else {
                            hours = "" + cal.get(Calendar.HOUR_OF_DAY);
                        }
                        String minutes = "";
                        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa");
                        if (cal.get(Calendar.MINUTE) < 10) {
                            tv1.setText(dateFormat.format(cal.getTime()));
                            minutes = "0" + cal.get(Calendar.MINUTE);
                        } else {
                            tv1.setText(dateFormat.format(cal.getTime()));
                            minutes = cal.get(Calendar.MINUTE) + "";
                        }
                        // property2 true marks the row as until mode; property is stored
                        // zero-padded, the same as the picker writes it.
                        scriptActions.get(actionList.indexOfChild(relativeLayout)).property2 = true;
                        scriptActions.get(actionList.indexOfChild(relativeLayout)).property = hours + ":" + minutes;

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Shows a loaded duration and stores it unchanged, using the same fixed-position parse
            // as the mode listener.
            if (property != null && (property2 == null || property2.toString().equals("false"))) {
                TextView tv1 = relativeLayout.findViewById(R.id.delayLength);
                String timeText = "";
                String propertyText = property.toString();
                int hours = Integer.parseInt(propertyText.charAt(0) + "" + propertyText.charAt(1));
                int minutes = Integer.parseInt(propertyText.charAt(3) + "" + propertyText.charAt(4));
                int seconds = Integer.parseInt(propertyText.charAt(6) + "" + propertyText.charAt(7));
                if (hours > 0) {
                    timeText += hours + "h ";
                }
                if (minutes > 0) {
                    timeText += minutes + "m ";
                }
                if (seconds > 0) {
                    timeText += seconds + "s ";
                }
                tv1.setText(timeText);
                scriptActions.get(actionList.indexOfChild(relativeLayout)).property = property;
            }
            // A loaded "true" selects until mode, whose listener then shows the loaded clock time;
            // otherwise the spinner stays at position 0.
            if (property2 != null) {
                if (property2.toString().equals("true")) {
                    spinner.setSelection(1);
                }
            }
        }

        // Exposure rows: the spinner lists arrays[id - 3], that is 3 for shutter speed, 4 for
        // aperture and 5 for ISO, and each selection stores the chosen label as property.
        if (id == 3 || id == 4 || id == 5) {
            Spinner spinner = relativeLayout.findViewById(R.id.spinner);
            spinner.setAdapter(new ArrayAdapter(ScriptBuilder.this, android.R.layout.simple_spinner_item, arrays[id - 3]));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                    saved = false;
                    scriptActions.get(actionList.indexOfChild(relativeLayout)).property = arrays[id - 3][position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A loaded label is looked up in the sorted list to find its spinner position, and the
            // label itself is stored as property.
            if (property != null) {
                spinner.setSelection(Arrays.asList(arrays[id - 3]).indexOf(property));
                scriptActions.get(actionList.indexOfChild(relativeLayout)).property = property;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //loading up the menu
        getMenuInflater().inflate(R.menu.script_options, menu);
        // Kept so setButtonsVisibility can toggle the script actions later.
        this.menu = menu;
        return true;
    }

    /**
     * Rebuilds the saved-script list from scratch, one filelist row per entry with edit, delete,
     * run and share buttons. On API 29+ each entry is a row of a MediaStore Downloads query
     * addressed by content Uri; below that it is each file in the Download/DSLRRemote folder.
     * Deleting calls this method again to refresh the list.
     */
    public void getFiles() {
        LinearLayout list = findViewById(R.id.list);
        list.removeAllViews();
        File downloadsDirectory;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            // The query has no selection, so every Downloads row the resolver returns is listed;
            // the id and display name are read from each row.
            final Cursor[] cursor = {resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null)};
            int idColumn = cursor[0].getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn =
                    cursor[0].getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

            List<MediaScriptTemplate> files = new ArrayList<>();
            while (cursor[0].moveToNext()) {
                long id = cursor[0].getLong(idColumn);
                String name = cursor[0].getString(nameColumn);
                Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);

                // All rows are collected and the cursor is closed before any view is built.
                files.add(new MediaScriptTemplate(uri, name));
            }
            cursor[0].close();

            for (final MediaScriptTemplate file : files) {
                String name = file.name;
                final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.filelist, null);
                ((TextView) relativeLayout.findViewById(R.id.fileTitle)).setText(name);
                // Editing replaces the current script. The rows and scriptActions are emptied
                // together, the title loses ".txt", the chooser hides and the menu actions appear,
                // then each JSON element is rebuilt through createView.
                relativeLayout.findViewById(R.id.editFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinearLayout) findViewById(R.id.actionList)).removeAllViews();
                        scriptActions = new ArrayList<>();
                        fileTitle = file.name.replace(".txt", "");
                        started = true;
                        findViewById(R.id.fileChooser).setVisibility(View.GONE);
                        setButtonsVisibility(true);
                        StringBuilder stringBuilder = new StringBuilder();

                        // The whole text is read line by line; an I/O failure is only logged, and
                        // the JSON parse below works on whatever text was read.
                        try {
                            InputStream inputStream = resolver.openInputStream(file.uri);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line = null;

                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line);
                                stringBuilder.append('\n');
                            }
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                            // Each element is an object with an integer "action" and optional
                            // "property" and "property2". A missing optional key throws, the
                            // exception is swallowed and the value stays null. For example
                            // {"action":0,"property":"00:00:30","property2":"false"} recreates a
                            // 30-second delay.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Object property = null, property2 = null;
                                try {
                                    property = new JSONObject(jsonArray.get(i).toString()).get("property");
                                } catch (Exception e) {
                                }
                                try {
                                    property2 = new JSONObject(jsonArray.get(i).toString()).get("property2");
                                } catch (Exception e) {
                                }
                                createView((Integer) new JSONObject(jsonArray.get(i).toString()).get("action"), property, property2);
                            }
                            // Set after the loop because each createView call clears saved.
                            saved = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ScriptBuilder.this, "Could not read the script", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                relativeLayout.findViewById(R.id.deleteFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ScriptBuilder.this)
                                .setTitle("Are you sure?")
                                .setMessage("Are you sure you want to delete this script?")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The entry is removed through the resolver by its Uri,
                                        // then the list is rebuilt.
                                        resolver.delete(file.uri, null, null);
                                        getFiles();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                });
                relativeLayout.findViewById(R.id.runScript).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runScript(file);
                    }
                });
                relativeLayout.findViewById(R.id.shareFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The MediaStore Uri is shared as-is, with its MIME type taken from the
                        // resolver and read permission granted to whichever app receives it.
                        Intent sharingIntent = ShareCompat.IntentBuilder.from(ScriptBuilder.this)
                                .setType(getContentResolver().getType(file.uri))
                                .setSubject("DSLR Script")
                                .setText("Check out this awesome script I made with " + getResources().getString(R.string.app_name))
                                .setStream(file.uri)
                                .getIntent();
                        sharingIntent.setData(file.uri);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(sharingIntent, "Share Script"));
                    }
                });
                list.addView(relativeLayout);
            }
        } else {
            // Below API 29 scripts live in Download/DSLRRemote. listFiles returns null when that
            // folder does not exist, so it is created and the list stays empty.
            downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dslrroot = new File(downloadsDirectory, "/DSLRRemote");
            File[] files = dslrroot.listFiles();
            if (files == null) {
                dslrroot.mkdir();
                return;
            }
            for (final File f : files) {
                String name = f.getName();
                final RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.filelist, null);
                ((TextView) relativeLayout.findViewById(R.id.fileTitle)).setText(name);
                // Same edit flow as the MediaStore branch, but reading the File directly.
                relativeLayout.findViewById(R.id.editFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinearLayout) findViewById(R.id.actionList)).removeAllViews();
                        scriptActions = new ArrayList<>();
                        fileTitle = f.getName().replace(".txt", "");
                        started = true;
                        findViewById(R.id.fileChooser).setVisibility(View.GONE);
                        setButtonsVisibility(true);
                        StringBuilder stringBuilder = new StringBuilder();

                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(f));
                            String line = null;

                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line);
                                stringBuilder.append('\n');
                            }
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Object property = null, property2 = null;
                                try {
                                    property = new JSONObject(jsonArray.get(i).toString()).get("property");
                                } catch (Exception e) {
                                }
                                try {
                                    property2 = new JSONObject(jsonArray.get(i).toString()).get("property2");
                                } catch (Exception e) {
                                }
                                createView((Integer) new JSONObject(jsonArray.get(i).toString()).get("action"), property, property2);
                            }
                            // Set after the loop because each createView call clears saved.
                            saved = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ScriptBuilder.this, "Could not read the script", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                relativeLayout.findViewById(R.id.deleteFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ScriptBuilder.this)
                                .setTitle("Are you sure?")
                                .setMessage("Are you sure you want to delete this script?")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // File.delete reports failure by returning false rather
                                        // than throwing; the list is refreshed either way.
                                        try {
                                            f.delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        getFiles();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                });
                relativeLayout.findViewById(R.id.runScript).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runScript(f);
                    }
                });
                relativeLayout.findViewById(R.id.shareFile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A raw file path is wrapped in a FileProvider Uri whose authority is the
                        // package name plus ".fileprovider", which has to match the provider
                        // configured for the app.
                        Uri uri = FileProvider.getUriForFile(ScriptBuilder.this, getApplicationContext().getPackageName() + ".fileprovider", f);
                        Intent sharingIntent = ShareCompat.IntentBuilder.from(ScriptBuilder.this)
                                .setType(getContentResolver().getType(uri))
                                .setSubject("DSLR Script")
                                .setText("Check out this awesome script I made with " + getResources().getString(R.string.app_name))
                                .setStream(uri)
                                .getIntent();
                        sharingIntent.setData(uri);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(sharingIntent, "Share Script"));
                    }
                });
                list.addView(relativeLayout);
            }
        }

    }

    /**
     * Shows or hides the four script menu actions together: true while a script is open, false
     * while the file chooser shows. It needs the menu from onCreateOptionsMenu.
     */
    public void setButtonsVisibility(boolean v) {
        menu.findItem(R.id.playScript).setVisible(v);
        menu.findItem(R.id.saveScript).setVisible(v);
        menu.findItem(R.id.newScript).setVisible(v);
        menu.findItem(R.id.openScript).setVisible(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles save, restart, open and play; each case still falls through to super at the end.
        if (item.getItemId() == R.id.saveScript) {
            // Without write permission the save waits: request code 1038 makes
            // onRequestPermissionsResult call this method again with the save item once the
            // permission is granted.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1038);
                return super.onOptionsItemSelected(item);
            }

            // Each ScriptAction becomes an object with "property", "property2" and "action". The
            // two properties are written as strings, so a Boolean property2 becomes "true" or
            // "false", which is why the loaders compare text. The action stays an Integer, which
            // the loaders read back with an Integer cast.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < scriptActions.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                if (scriptActions.get(i).property != null) {
                    try {
                        jsonObject.put("property", scriptActions.get(i).property + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (scriptActions.get(i).property2 != null) {
                    try {
                        jsonObject.put("property2", scriptActions.get(i).property2 + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    jsonObject.put("action", new Integer(scriptActions.get(i).actionID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject.length() != 0) {
                    jsonArray.put(jsonObject);
                }
            }
            writeToFile(jsonArray.toString());
        }
        // Restart empties the rows and scriptActions together; fileTitle is kept, so the next save
        // targets the same name.
        if (item.getItemId() == R.id.newScript) {
            new AlertDialog.Builder(ScriptBuilder.this)
                    .setTitle("Restart?")
                    .setMessage("Are you sure you want to restart? You current script will not be saved")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            scriptActions = new ArrayList<>();
                            actionList.removeAllViews();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }

        // Returning to the chooser asks first only when a script was opened and has unsaved
        // changes. Either path ends with saved set, the list refreshed, the chooser and helper
        // shown and the menu actions hidden.
        if (item.getItemId() == R.id.openScript) {
            if (!saved && started) {
                new AlertDialog.Builder(this)
                        .setTitle("Leaving?")
                        .setMessage("Are you sure you want to leave without saving?")
                        .setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saved = true;
                                getFiles();
                                findViewById(R.id.fileChooser).setVisibility(View.VISIBLE);
                                findViewById(R.id.helper).setVisibility(View.VISIBLE);
                                setButtonsVisibility(false);
                            }
                        })
                        .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                saved = true;
                getFiles();
                findViewById(R.id.fileChooser).setVisibility(View.VISIBLE);
                findViewById(R.id.helper).setVisibility(View.VISIBLE);
                setButtonsVisibility(false);
            }
        }

        // Play writes the script first when it has unsaved changes, then runs the in-memory
        // scriptActions.
        if (item.getItemId() == R.id.playScript) {
            if (!saved) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < scriptActions.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    if (scriptActions.get(i).property != null) {
                        try {
                            jsonObject.put("property", scriptActions.get(i).property + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (scriptActions.get(i).property2 != null) {
                        try {
                            jsonObject.put("property2", scriptActions.get(i).property2 + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        jsonObject.put("action", new Integer(scriptActions.get(i).actionID));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject.length() != 0) {
                        jsonArray.put(jsonObject);
                    }
                }
                writeToFile(jsonArray.toString());
            }
            // Passing null skips reloading from storage; the cast selects the MediaScriptTemplate
            // overload, since a bare null would match both runScript methods and not compile.
            runScript((MediaScriptTemplate) null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads scriptActions from the given file when there is one, sets run, then opens
     * MainActivity.
     */
    public void runScript(File file) {
        if (file != null) {
            getCommandsFromFile(file);
        }
        run = true;
        startActivity(new Intent(ScriptBuilder.this, MainActivity.class));
    }

    /**
     * Same as the File overload, but a non-null template is read through its content Uri.
     */
    public void runScript(MediaScriptTemplate file) {
        if (file != null) {
            getCommandsFromTemplate(file);
        }
        run = true;
        startActivity(new Intent(ScriptBuilder.this, MainActivity.class));
    }

    /**
     * Replaces the script with the file's contents, using the same JSON format and createView
     * rebuild as the edit buttons, without changing the chooser or menu visibility.
     */
    public void getCommandsFromFile(File f) {
        scriptActions = new ArrayList<>();
        ((LinearLayout) findViewById(R.id.actionList)).removeAllViews();
        fileTitle = f.getName().replace(".txt", "");
        StringBuilder stringBuilder = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = null;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonArray = new JSONArray(stringBuilder.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                Object property = null, property2 = null;
                try {
                    property = new JSONObject(jsonArray.get(i).toString()).get("property");
                } catch (Exception e) {
                }
                try {
                    property2 = new JSONObject(jsonArray.get(i).toString()).get("property2");
                } catch (Exception e) {
                }
                createView((Integer) new JSONObject(jsonArray.get(i).toString()).get("action"), property, property2);
            }
            saved = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not read the script", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as getCommandsFromFile, but reads the MediaStore entry through the content resolver.
     */
    public void getCommandsFromTemplate(MediaScriptTemplate f) {
        scriptActions = new ArrayList<>();
        ((LinearLayout) findViewById(R.id.actionList)).removeAllViews();
        fileTitle = f.name.replace(".txt", "");
        StringBuilder stringBuilder = new StringBuilder();

        try {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            InputStream inputStream = resolver.openInputStream(f.uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonArray = new JSONArray(stringBuilder.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                Object property = null, property2 = null;
                try {
                    property = new JSONObject(jsonArray.get(i).toString()).get("property");
                } catch (Exception e) {
                }
                try {
                    property2 = new JSONObject(jsonArray.get(i).toString()).get("property2");
                } catch (Exception e) {
                }
                createView((Integer) new JSONObject(jsonArray.get(i).toString()).get("action"), property, property2);
            }
            saved = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not read the script", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes data under fileTitle and sets saved only on success. Any IOException shows "File not
     * saved" and leaves saved as it was.
     */
    private void writeToFile(String data) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                ContentResolver resolver = getApplicationContext().getContentResolver();
                Uri collectionPath = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentValues newFile = new ContentValues();
                newFile.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileTitle);
                newFile.put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Download/DSLRRemote");
                Uri newFileUri = null;
                // An existing Downloads entry with the same display name is reused, so saving
                // again overwrites it instead of adding another entry; the first match wins.
                Cursor cursor = resolver.query(collectionPath, new String[]{MediaStore.Files.FileColumns._ID},
                        MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{fileTitle}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        newFileUri = ContentUris.withAppendedId(collectionPath, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)));
                    }
                    cursor.close();
                }
                if (newFileUri == null) {
                    // With no match, a new entry is inserted under Download/DSLRRemote. A null
                    // result is turned into an IOException so it reaches the same failure toast.
                    newFileUri = resolver.insert(collectionPath, newFile);
                }
                if (newFileUri == null) {
                    throw new IOException("No download entry for " + fileTitle);
                }
                // Mode "wt" truncates, so a shorter script leaves no trailing bytes of the old
                // content.
                OutputStream outputStream = resolver.openOutputStream(newFileUri, "wt");
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(data);
                outputStreamWriter.close();
                outputStream.close();
                Toast.makeText(this, "File Saved", Toast.LENGTH_SHORT).show();
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "File not saved", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // mkdir does nothing when the folder already exists; FileOutputStream replaces any
                // earlier contents of the file.
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dslrroot = new File(downloadsDirectory, "/DSLRRemote");
                dslrroot.mkdir();
                String fileName = fileTitle + ".txt";
                File file = new File(dslrroot, fileName);

                FileOutputStream outputStream = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(data);
                outputStreamWriter.close();
                outputStream.close();
                Toast.makeText(this, "File Saved", Toast.LENGTH_SHORT).show();
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "File not saved", Toast.LENGTH_SHORT).show();
            }
        }


    }



    /**
     * Request code 1038 comes from the save action and retries the save, and 1037 comes from
     * onCreate or the retry dialog and lists files. On denial a dialog explains the need, and its
     * Ok button asks again with 1037, so granting at that point lists files rather than saving.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1037 || requestCode == 1038) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1038) {
                    onOptionsItemSelected(menu.findItem(R.id.saveScript));
                } else {
                    getFiles();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Permissions needed")
                        .setMessage("This permission is required by your device to save the scripts. If you are not comfortable with this, you will need to rebuild your scripts every time")
                        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ScriptBuilder.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1037);
                            }
                        })
                        .create().show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the overlay's 16 ms redraw loop; otherwise the runnable would keep reposting
        // itself on the main looper after the activity is gone.
        animator.handler.removeCallbacks(animator.runnable);
        super.onDestroy();
    }

    /**
     * Confirmation appears only when a script was opened and has unsaved changes. Leave sets saved
     * and calls this method again, which then takes the super branch and closes the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ScriptBuilder.this)
                .setTitle("Leaving?")
                .setMessage("Are you sure you want to leave without saving?")
                .setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saved = true;
                        onBackPressed();
                    }
                })
                .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!saved && started) {
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Orders numeric labels by value, so "5.6" comes before "11" where string order would put "11"
     * first; every label must parse as a double.
     */
    public class BasicNumberComparator implements Comparator<String> {
        private double getValue(String a) {
            return Double.parseDouble(a);
        }

        @Override
        public int compare(String o1, String o2) {
            double d1 = getValue(o1);
            double d2 = getValue(o2);
            return Double.compare(d1, d2);
        }
    }

    /**
     * Converts shutter labels to numbers: an inch mark becomes a decimal point and a fraction is
     * divided out, so 1"3 gives 1.3 and "1/250" gives 0.004.
     */
    public class ShutterSpeedComparator implements Comparator<String> {
        private double getValue(String a) {
            double x = 0;
            a = a.replace("\"", ".");
            if (a.contains("/")) {
                String[] array = a.split(Pattern.quote("/"));
                x = Double.parseDouble(array[0]) / Double.parseDouble(array[1]);
            } else {
                x = Double.parseDouble(a);
            }
            return x;
        }

        @Override
        public int compare(String o1, String o2) {
            // BULB always goes last
            if (o1.equals("BULB")) {
                // Returning 1 for o1 and -1 for o2 sends "BULB" after any other label, so it
                // always sorts to the end.
                return 1;
            }
            if (o2.equals("BULB")) {
                return -1;
            }
            // Other labels compare by value, so "1/4000" sorts before "1/250", which sorts before
            // "30".
            double d1 = getValue(o1);
            double d2 = getValue(o2);
            return Double.compare(d1, d2);
        }
    }

    /**
     * Full-size transparent view that draws a w by h rectangle centred on (x, y) while draw is
     * true. Its runnable invalidates the view every 16 ms from construction onward, so position
     * changes made by the touch listener appear without explicit redraw calls.
     */
    class DragAnimator extends View {
        Paint paint = new Paint();
        public float x, y, w, h;
        public boolean draw;
        /**
         * Bound to the main looper, so the redraw loop runs on the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
                handler.postDelayed(this, 16);
            }
        };

        public DragAnimator(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            // The fill colour is semi-transparent black.
            paint.setColor(Color.parseColor("#44000000"));
            runnable.run();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (draw)
                canvas.drawRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, paint);
        }
    }

    /**
     * Press picks the tile under the finger, move drags the rectangle, and release adds the picked
     * action when the finger has left the palette. selected and inside carry this state between
     * the events of one gesture.
     */
    private class CustomTouchListener implements View.OnTouchListener {
        boolean inside;
        int selected;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inside = false;
                for (int i = 0; i < views.length; i++) {
                    float x = views[i].getX();
                    float y = views[i].getY();
                    // Shutter and bulb tiles are hit-tested lower than their own getY, by 16 plus
                    // twice their height: a tile at y 100 with height 40 is tested from 196 to
                    // 236.
                    if (views[i].getId() == R.id.bulbScriptItem || views[i].getId() == R.id.shutterScriptItem) {
                        y = y + 16 + views[i].getHeight() * 2;
                    }
                    // The bounds are strict, and the loop keeps going after a hit, so where tiles
                    // overlap the later one wins.
                    if (event.getX() > x && event.getX() < x + views[i].getWidth() && event.getY() > y && event.getY() < y + views[i].getHeight()) {
                        selected = i;
                        inside = true;
                        Log.d("PICKLES", getResources().getResourceEntryName(views[i].getId()));
                    }
                }
                // The overlay starts at the tile's size, centred on the finger.
                if (inside) {
                    animator.draw = true;
                    animator.x = event.getX();
                    animator.y = event.getY();
                    animator.w = views[selected].getWidth();
                    animator.h = views[selected].getHeight();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                animator.draw = false;
                // The drop counts only when release happens past the itemPanel's width and the
                // gesture started on a tile.
                if (event.getX() > findViewById(R.id.itemPanel).getWidth()) {
                    if (inside)
                        createView(selected, null, null);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                animator.x = event.getX();
                animator.y = event.getY();
                animator.w = views[selected].getWidth();
                animator.h = views[selected].getHeight();
            }
            // Returning true consumes the press, so the move and release events of the same
            // gesture keep coming to this listener.
            return true;
        }
    }

    /**
     * Pairs a Downloads content Uri with the display name shown in the list, for the API 29+
     * branch.
     */
    class MediaScriptTemplate{
        Uri uri;
        String name;
        MediaScriptTemplate(Uri uri, String name){
            this.uri = uri;
            this.name = name;
        }
    }

}
