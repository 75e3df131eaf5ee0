package com.pa.common_base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The values of the settings page (res/xml/preferences.xml), read where the session needs them.
 */
public class AppSettings {

    /**
     * These are the default shared preferences, the same store the settings page of
     * SettingsActivity writes.
     */
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * "timed" (the default), "never" or "manual"; any other stored text is neither never nor
     * manual.
     */
    private String capturedPictureDisplay() {
        return prefs.getString("captured_picture_display", "timed");
    }

    public boolean isShowCapturedPictureNever() {
        return capturedPictureDisplay().equals("never");
    }

    public boolean isShowCapturedPictureDurationManual() {
        return capturedPictureDisplay().equals("manual");
    }

    /** Seconds that a captured picture stays on screen. */
    public int getShowCapturedPictureDuration() {
        return number("captured_picture_duration", 3);
    }

    public int getNumPicturesInStream() {
        return number("pictures_in_stream", 1);
    }

    /** The default where the page's text is not a number (emptied, say). */
    private int number(String key, int defaultValue) {
        // The page stores numbers as text, so they are parsed here; a missing key reads as "" and
        // gives the default.
        try {
            return Integer.parseInt(prefs.getString(key, ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean displayPreviews() {
        return prefs.getBoolean("display_previews", true);
    }

    public boolean shouldSaveCoordinates() {
        return prefs.getBoolean("save_coordinates", false);
    }
}
