/*
 * Confirmation dialog fragment that reports the user's answer to whichever fragment was set as its
 * target. Each button calls notifyToTarget, which passes Activity.RESULT_OK or RESULT_CANCELED to
 * the target's onActivityResult, along with the target request code and no data Intent.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class DeleteItem extends DialogFragment {

    public DeleteItem() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savdInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The positive slot carries the "No" label and sends RESULT_CANCELED, and the negative
        // slot carries "Yes" and sends RESULT_OK, so the target sees only the result code.
        builder.setMessage("Are you sure you want to delete this task?")
                .setPositiveButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        notifyToTarget(Activity.RESULT_CANCELED);

                    }
                }).setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        notifyToTarget(Activity.RESULT_OK);

                    }
                });

        return builder.create();

    }

    private void notifyToTarget(int code) {
        Fragment targetFragment = getTargetFragment();

        // Without a target fragment the answer is dropped, and the dialog still closes because
        // AlertDialog buttons dismiss it.
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), code, null);
        }
    }

}
