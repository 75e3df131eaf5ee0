package com.pa.common_base.util;

public class Utilities {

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
