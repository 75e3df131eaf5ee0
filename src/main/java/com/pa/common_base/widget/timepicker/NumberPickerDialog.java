/*
 * Shows a dialog with one number picker limited to 1 to 1024 and, when the set button is pressed,
 * hands the chosen value to an OnNumberSetListener. The title falls back to a generic string
 * unless a caller sets its own. Both the picked value and the title resource survive
 * instance-state save and restore.
 */
package com.pa.common_base.widget.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.pa.common_base.R;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
   private final static String NUMBER = "number";
   private final static String TITLE = "title";
   public interface OnNumberSetListener {
      void onNumberSet(NumberPicker view, int number);
   }

   private final OnNumberSetListener mCallback;
   /**
    * Title resource id; 0 means no title has been chosen yet, which makes updateTitle apply the
    * default.
    */
   private int mTitle = 0;
   private NumberPicker mPicker;

   int mInitialNumber;

   public NumberPickerDialog(Context context, OnNumberSetListener callback, int defNum) {
      this(context, 0, callback, defNum);
   }

   public NumberPickerDialog(Context context, int theme, OnNumberSetListener callBack, int defNum) {
      super(context, theme);
      mCallback = callBack;
      mInitialNumber = defNum;
      // Goes through the overridden setTitle: mTitle is 0, so setTitle(set_number) stores that id
      // first, and its own updateTitle call then sees a nonzero id and stops.
      updateTitle();
      setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
      // Only the positive button is wired to onClick, so the listener is never told about a
      // cancel.
      setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);

      final View layout = getLayoutInflater().inflate(R.layout.dslr_number_picker_dialog, null);
      setView(layout);

      mPicker = (NumberPicker) layout.findViewById(R.id.numberPicker);
      mPicker.setMinValue(1);
      mPicker.setMaxValue(1024);
      mPicker.setValue(mInitialNumber);
   }

   @Override
   public void setTitle(int titleId) {
      mTitle = titleId;
      super.setTitle(titleId);
      updateTitle();
   }

   public void onClick(DialogInterface dialog, int which) {
      if (mCallback != null) {
         // Dropping focus lets the picker apply text still being typed before getValue reads it.
         mPicker.clearFocus();
         mCallback.onNumberSet(mPicker, mPicker.getValue());
      }
   }

   private void updateTitle() {
      if (mTitle == 0)
         setTitle(R.string.set_number);
   }

   @Override
   public Bundle onSaveInstanceState() {
      final Bundle state = super.onSaveInstanceState();
      state.putInt(NUMBER, mPicker.getValue());
      state.putInt(TITLE, mTitle);
      return state;
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      final int number = savedInstanceState.getInt(NUMBER);
      mTitle = savedInstanceState.getInt(TITLE);
      mPicker.setMinValue(1);
      mPicker.setMaxValue(1024);
      mPicker.setValue(number);

      updateTitle();
   }
}
