/*
 * Builds three NumberPickers in a horizontal row: hours 0 to 23, then minutes and seconds 0 to 59.
 * Whenever any of them changes, it reports the full time to one listener. The getters and setters
 * read and write the pickers directly, and no time is stored apart from them.
 */
package com.pa.common_base.widget.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Hours, minutes and seconds pickers side by side, for STimePickerDialog.
 */
public class STimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

  /**
   * Receives all three values together, even when only one picker moved.
   */
  public interface OnTimeChangedListener {
    void onTimeChanged(STimePicker view, int hourOfDay, int minute, int seconds);
  }

  private final NumberPicker mHourPicker;
  private final NumberPicker mMinutePicker;
  private final NumberPicker mSecondPicker;
  private boolean mIs24HourView = true;
  private OnTimeChangedListener mOnTimeChangedListener;

  public STimePicker(Context context) {
    this(context, null);
  }

  /**
   * Pickers appear left to right in the order they are added.
   */
  public STimePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    mHourPicker = addPicker(context, 23);
    mMinutePicker = addPicker(context, 59);
    mSecondPicker = addPicker(context, 59);
  }

  /**
   * Registers this view as each picker's listener, so one onValueChange serves all three.
   */
  private NumberPicker addPicker(Context context, int max) {
    NumberPicker picker = new NumberPicker(context);
    picker.setMinValue(0);
    picker.setMaxValue(max);
    picker.setOnValueChangedListener(this);
    addView(picker);
    return picker;
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    if (mOnTimeChangedListener != null) {
      // Reads all three pickers at the moment of the change, so the changed picker's value here
      // equals newVal.
      mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }
  }

  public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
    mOnTimeChangedListener = onTimeChangedListener;
  }

  public Integer getCurrentHour() {
    return mHourPicker.getValue();
  }

  /**
   * The argument is unboxed, so passing null throws NullPointerException; the same holds for the
   * other setters.
   */
  public void setCurrentHour(Integer currentHour) {
    mHourPicker.setValue(currentHour);
  }

  public Integer getCurrentMinute() {
    return mMinutePicker.getValue();
  }

  public void setCurrentMinute(Integer currentMinute) {
    mMinutePicker.setValue(currentMinute);
  }

  public Integer getCurrentSeconds() {
    return mSecondPicker.getValue();
  }

  public void setCurrentSecond(Integer currentSecond) {
    mSecondPicker.setValue(currentSecond);
  }

  public void setIs24HourView(Boolean is24HourView) {
    mIs24HourView = is24HourView;
  }

  public boolean is24HourView() {
    return mIs24HourView;
  }
}
