/*
 * Yes/no delete confirmation that reports the choice to its target fragment by calling that
 * fragment's onActivityResult with the target request code and null data. Callers must set a
 * target fragment first; with none, a click only closes the dialog and nothing is reported.
 */
package com.pa.common_base.inventorychecklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

public class DiagFragDelete extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button shows the value_no string and reports RESULT_CANCELED, and the
        // negative button shows value_yes and reports RESULT_OK.
        builder.setMessage(getString(R.string.are_you_sure_delete))
                .setPositiveButton(getString(R.string.value_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyToTarget(Activity.RESULT_CANCELED);

                    }
                })
                .setNegativeButton(getString(R.string.value_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        notifyToTarget(Activity.RESULT_OK);
                    }
                });
        return builder.create();
    }

    private void notifyToTarget(int resultCode) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {

            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
