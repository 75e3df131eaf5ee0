/*
 * Stand-in for com.franmontiel:LocaleChanger's ActivityRecreationHelper (not served): recreates
 * an activity so that its new base context carries the locale chosen with LocaleChanger.
 */
package com.franmontiel.localechanger.utils;

import android.app.Activity;

public class ActivityRecreationHelper {

    /** Only the app's own language screen changes the locale, and it recreates itself. */
    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void recreate(Activity activity, boolean animate) {
        activity.recreate();
    }
}
