/*
 * Confirmation dialog that reports the user's choice back to the fragment that opened it, through
 * onActivityResult, with the target request code and no data.
 */
package com.pa.common_base.draganddrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class DeleteItem extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // The button roles are swapped relative to their labels: the positive button reads No and
      // cancels, and the negative button reads Yes and confirms.
      builder.setMessage("Are you sure you want to delete this task?")
             .setPositiveButton("No", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      notifyToTarget(Activity.RESULT_CANCELED);
                 }
             })
             .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      notifyToTarget(Activity.RESULT_OK);
                 }
             });
    // Create the AlertDialog object and return it
    return builder.create();
  }
    /**
     * Passes the request code set by setTargetFragment and a null Intent, so the receiver can only
     * check for RESULT_OK.
     */
    private void notifyToTarget(int result) {
        Fragment targetFragment = getTargetFragment();

        // With no target fragment, the choice is dropped without any callback.
        if( targetFragment == null) return ;

        targetFragment.onActivityResult(
                getTargetRequestCode(),result,null

        );
    }
}
