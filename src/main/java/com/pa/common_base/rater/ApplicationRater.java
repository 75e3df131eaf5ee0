/*
 * Counts checks in the "loginTimes" entry of the "AppPrefs" shared preferences and offers a rating
 * dialog when the count is exactly 5. A missing entry reads as 1, so the first four calls of
 * checkRatingStatus store 2, 3, 4 and 5, and the fifth call shows the dialog without counting.
 * Rate now and no thanks store -1, which ends both counting and prompting. Remind later and cancel
 * store 0, after which five more calls climb back to 5 and the sixth shows the dialog again.
 */
package com.pa.common_base.rater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pa.common_base.R;
import com.pa.common_base.other.apps.ApplicationsList;

public class ApplicationRater {
    private static final Integer NEVER_RATE = -1;
    private static final Integer RESET_RATE = 0;
    /**
     * A command value for setLoginTimes meaning add one to the stored count; it is never written
     * itself.
     */
    private static final Integer INCREMENT_RATE = -2;
    private static final String LOGIN_TIMES_KEY = "loginTimes";

    private static final String APP_PREFERENCES = "AppPrefs";
    private static final String RATER_TAG = "RATER";
    private static SharedPreferences sharedpreferences;

    public static void checkRatingStatus(final Context context) {
        sharedpreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        Integer times = sharedpreferences.getInt(LOGIN_TIMES_KEY, 1);

        // If the process ends while the dialog is open, no choice is written, so the count stays
        // at 5 and the next check shows the dialog again.
        if (times.equals(5)) {
            Log.d(RATER_TAG, "three times completed");
            showRateDialog(context);

        } else {
            // At -1 nothing is written, so a user who has rated or declined is never counted or
            // asked again.
            if (!times.equals(NEVER_RATE)) {
          /* onLaunch */
                Log.d(RATER_TAG, "Less Than Three");
                setLoginTimes(context, INCREMENT_RATE);
            }
        }
    }

    private static void showRateDialog(final Context viewContext) {

        final Resources resources = viewContext.getResources();
        final String mAppName = resources.getString(R.string.app_name);
        final String mAppTitle = resources.getString(R.string.rate) + " " + mAppName;
        final AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
        builder.setTitle(mAppTitle);
        builder.setMessage(String.format(resources.getString(R.string.rater_message), mAppName));
        builder.setNegativeButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Resources resources = viewContext.getResources();
                viewContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" +
                                viewContext.getApplicationContext().getPackageName())));

                setLoginTimes(viewContext, NEVER_RATE);
                // After the store page is opened, the other-apps prompt is checked 500 ms later
                // through a Handler bound to the looper of the thread running this click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationsList.checkOtherApps(viewContext);
                    }
                }, 500);
            }
        });
        builder.setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                setLoginTimes(viewContext, NEVER_RATE);
            }
        });
        builder.setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                setLoginTimes(viewContext, RESET_RATE);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setLoginTimes(viewContext, RESET_RATE);

            }
        });
        builder.show();


    }


    private static void setLoginTimes(final Context context, Integer times) {
        sharedpreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Increment reads the stored count with the same default of 1, so a first increment stores
        // 2; any other value is stored as given.
        if (times.equals(INCREMENT_RATE)) {
            times = sharedpreferences.getInt(LOGIN_TIMES_KEY, 1);
            times += 1;
            editor.putInt(LOGIN_TIMES_KEY, times);
        } else {
            editor.putInt(LOGIN_TIMES_KEY, times);
        }
        editor.commit();
    }
}
