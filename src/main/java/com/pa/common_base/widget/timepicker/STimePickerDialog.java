/*
 * Wraps an STimePicker with hour, minute and second fields in a dialog whose title mirrors the
 * current time as H:mm:ss. The dialog registers itself as the picker's change listener, so each
 * change rebuilds the title through one shared Calendar. The set button reports the picker's
 * hours, minutes and seconds to an OnTimeSetListener. Save and restore carry the three fields and
 * the 12/24-hour mode in a Bundle.
 */
package com.pa.common_base.widget.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.pa.common_base.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class STimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, STimePicker.OnTimeChangedListener {

  private static final String HOUR = "hour";

  private static final String MINUTE = "minute";
  private static final String SECONDS = "seconds";
  private static final String IS_24_HOUR = "is24hour";

  public interface OnTimeSetListener {
    void onTimeSet(STimePicker view, int hourOfDay, int minute, int seconds);
  }

  private final STimePicker mTimePicker;
  private final OnTimeSetListener mCallback;
  /**
   * Reused for every title update; only its hour, minute and second are overwritten, so the date
   * part stays as it was at construction.
   */
  private final Calendar mCalendar;

  /**
   * The initial values are read only in the constructor, to seed the title and the picker.
   */
  int mInitialHourOfDay;
  int mInitialMinute;
  int mInitialSeconds;
  boolean mIs24HourView;

  /**
   * @param context Parent.
   * @param callBack How parent is notified.
   * @param hourOfDay The initial hour.
   * @param minute The initial minute.
   * @param seconds The initial seconds.
   * @param is24HourView Whether this is a 24 hour view, or AM/PM.
   */

  public STimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,int seconds, boolean is24HourView) {
    this(context, 0, callBack, hourOfDay, minute, seconds, is24HourView);
  }

  public STimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute,
          int seconds, boolean is24HourView) {
    super(context, theme);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mCallback = callBack;
    mInitialHourOfDay = hourOfDay;
    mInitialMinute = minute;
    mInitialSeconds = seconds;
    mIs24HourView = is24HourView;

    mCalendar = Calendar.getInstance();
    // The title is built before the picker exists, so it comes from the constructor arguments
    // rather than from the picker.
    updateTitle(mInitialHourOfDay, mInitialMinute, mInitialSeconds);

    setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.time_set), this);
    // The negative button has no listener, so cancelling never reaches mCallback.
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);

    View view = LayoutInflater.from(getContext()).inflate(R.layout.time_picker_dialog_custom, null);
    setView(view);
    mTimePicker = (STimePicker) view.findViewById(R.id.timePicker);
    mTimePicker.setCurrentHour(mInitialHourOfDay);
    mTimePicker.setCurrentMinute(mInitialMinute);
    mTimePicker.setCurrentSecond(mInitialSeconds);
    mTimePicker.setIs24HourView(mIs24HourView);
    // From here on, each picker change rewrites the title through onTimeChanged.
    mTimePicker.setOnTimeChangedListener(this);
  }

  public void onClick(DialogInterface dialog, int which) {
    if (mCallback != null) {
      mTimePicker.clearFocus();
      mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(),mTimePicker.getCurrentSeconds());
    }
  }

  @Override
  public void onTimeChanged(STimePicker view, int hourOfDay, int minute, int seconds) {
    updateTitle(hourOfDay, minute, seconds);

  }

  public void updateTime(int hourOfDay, int minuteOfHour, int seconds) {
    mTimePicker.setCurrentHour(hourOfDay);
    mTimePicker.setCurrentMinute(minuteOfHour);
    mTimePicker.setCurrentSecond(seconds);
  }

  private void updateTitle(int hour, int minute, int seconds) {
    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
    mCalendar.set(Calendar.MINUTE, minute);
    mCalendar.set(Calendar.SECOND, seconds);
    // The pattern shows a 0 to 23 hour whatever mIs24HourView is; for example 9, 5, 7 gives
    // 9:05:07 and 21, 0, 0 gives 21:00:00.
    this.setTitle(new SimpleDateFormat("H:mm:ss").format(mCalendar.getTime()));
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    state.putInt(HOUR, mTimePicker.getCurrentHour());
    state.putInt(MINUTE, mTimePicker.getCurrentMinute());
    state.putInt(SECONDS, mTimePicker.getCurrentSeconds());
    // The mode is read from the picker, so the saved state matches what is on screen.
    state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // A key absent from the Bundle reads as 0, or as false for the mode.
    int hourOfDay = savedInstanceState.getInt(HOUR);
    int minute = savedInstanceState.getInt(MINUTE);
    int seconds = savedInstanceState.getInt(SECONDS);
    mTimePicker.setCurrentHour(hourOfDay);
    mTimePicker.setCurrentMinute(minute);
    mTimePicker.setCurrentSecond(seconds);
    mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
    // The listener is set again after the fields are restored, and the title is then rebuilt
    // directly from the restored values.
    mTimePicker.setOnTimeChangedListener(this);
    updateTitle(hourOfDay, minute, seconds);
  }
}
