/*
 * Shows a dialog inviting the user to open a store page of other apps, and keeps a boolean flag in
 * the "AppPrefs" shared preferences that decides whether the dialog appears again. checkOtherApps
 * reads the flag, treats a missing value as true, and shows the dialog only while the flag is
 * true. Either button writes false, so the dialog stops appearing. Cancelling writes true, so it
 * returns on the next check. ApplicationRater calls checkOtherApps shortly after the user chooses
 * to rate.
 */
package com.pa.common_base.other.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.pa.common_base.R;

public class ApplicationsList {
    private static final String OTHER_APPS_KEY = "otherApps";

    private static final String APP_PREFERENCES = "AppPrefs";
    private static final String APP_LIST_TAG = "Application List";
    private static SharedPreferences sharedpreferences;
    /**
     * Default for the flag when nothing has been stored yet, so the first check always shows the
     * dialog.
     */
    private static boolean SHOW_APP_DIALOG = true;

    public static void checkOtherApps(final Context context) {
        sharedpreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        Boolean otherApps = sharedpreferences.getBoolean(OTHER_APPS_KEY, SHOW_APP_DIALOG);

        if (otherApps) {
            Log.d(APP_LIST_TAG, "three times completed");
            showOtherAppsDialog(context);

        }
    }


    private static void showOtherAppsDialog(final Context viewContext) {

        final Resources resources = viewContext.getResources();
        final String mAppName = resources.getString(R.string.app_name);
        final String mAppTitle = resources.getString(R.string.more_apps);

        final AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
        builder.setTitle(mAppTitle);
        builder.setMessage(resources.getString(R.string.other_apps_msg));
        // Opens the store page through an ACTION_VIEW intent and then clears the flag, so
        // following the link also ends the prompts.
        builder.setNegativeButton(R.string.show_apps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Resources resources = viewContext.getResources();
                viewContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                setOtherAppsFlag(viewContext, false);
            }
        });
        builder.setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOtherAppsFlag(viewContext, false);
            }
        });
        // A back press that cancels the dialog writes true, keeping the prompt for a later check.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setOtherAppsFlag(viewContext, true);
            }
        });
        builder.show();


    }


    private static void setOtherAppsFlag(final Context context, boolean showAgain) {
        sharedpreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean(OTHER_APPS_KEY, showAgain);
        // commit writes synchronously, so a check made right after this already sees the new
        // value.
        editor.commit();
    }
}
