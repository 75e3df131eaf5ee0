package com.pa.common_base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utilities {

    public static List<Integer> intArrayToIntegerList(int[] array) {
        return intArrayToIntegerList(array, false);
    }

    /**
     * The reversal works on the new list; the array itself is unchanged.
     */
    public static List<Integer> intArrayToIntegerList(int[] array, boolean reverse) {
        List<Integer> list = new ArrayList<>();
        for (int value : array) {
            list.add(value);
        }
        if (reverse) {
            Collections.reverse(list);
        }
        return list;
    }

    /** An exposure time in seconds as photographers write it, e.g. 0.004 gives "1/250". */
    public static String convertDecimalToFraction(double seconds) {
        // Zero, negative values and values of a second or more come out as the plain double, e.g.
        // 2.0 gives "2.0".
        if (seconds <= 0 || seconds >= 1) {
            return String.valueOf(seconds);
        }
        // Rounded to the nearest whole denominator: 0.3 gives "1/3".
        return "1/" + Math.round(1 / seconds);
    }

    /** A play time as minutes and seconds, e.g. 75000 gives "1:15". */
    public static String millisecondsToDuration(int milliseconds) {
        // Negative times show as 0:00. Minutes are not capped, so 3600000 gives "60:00".
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The light meter's ISO picker values. */
    public static String[] getISO() {
        return new String[]{"100", "200", "400", "800", "1600", "3200", "6400", "12800"};
    }

    /** The light meter's shutter picker values, each written 1/N. */
    public static String[] getShutter() {
        return new String[]{"1/8", "1/15", "1/30", "1/60", "1/125", "1/250", "1/500", "1/1000", "1/2000", "1/4000"};
    }

    /** The light meter's f-stop picker values, in full stops. */
    public static String[] getFStop() {
        return new String[]{"1", "1.4", "2", "2.8", "4", "5.6", "8", "11", "16", "22", "32", "45"};
    }
}
