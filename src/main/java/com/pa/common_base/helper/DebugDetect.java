/*
 * Reports whether the running app carries FLAG_DEBUGGABLE and caches the answer in static fields
 * after the first successful check. A null Context or a missing ApplicationInfo returns the cached
 * value, false by default, without marking it checked, so later calls try again.
 */
package com.pa.common_base.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugDetect {
    private static boolean mIsChecked = false;
    private static boolean mIsDebug = false;

    public static boolean isDebug(Context ctx) {

        if (mIsChecked == true) {
            return mIsDebug;
        }

        if (ctx == null) {
            return mIsDebug;
        }

        ApplicationInfo appinfo = ctx.getApplicationInfo();

        if (appinfo != null) {
            mIsChecked = true;
        } else {
            return mIsDebug;
        }

        if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0) {
            mIsDebug = true;
        } else {
            mIsDebug = false;
        }

        return mIsDebug;
    }
}
