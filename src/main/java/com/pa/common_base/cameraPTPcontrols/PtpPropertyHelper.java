/*
 * Turns camera property values into display text and icon resources, with one path for Canon EOS
 * codes and one for standard PTP values. eosPropertyToString covers the EOS forms of properties 1
 * to 5, 9 to 14 and 16, and hands every other property to ptpPropertyToString, which ends by
 * printing the bare number. Most lookups use fixed code-to-label maps parsed from text tables,
 * while the EOS ISO map and the three EOS aperture step lists are built once in the static block.
 * propertyToIcon keys its table by the property number joined to the label these methods return.
 */
package com.pa.common_base.cameraPTPcontrols;

import com.pa.common_base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Names and icons of the property values (ids 1..16 as the session uses them), for Canon EOS codes
 * and for the standard PTP values other cameras report.
 */
public class PtpPropertyHelper {

    /**
     * Keys are EOS shutter codes, eight per stop, and neighbouring codes such as 20 and 21 can
     * share one label; a quote inside a label, as in 3"2, stands for the decimal point of a time
     * in seconds.
     */
    public static final Map<Integer, String> eosShutterSpeedMap = map("12:BULB,16:30\",19:25\",20:20\",21:20\",24:15\",27:13\","
            + "28:10\",29:10\",32:8\",35:6\",36:6\",37:5\",40:4\",43:3\"2,44:3\",45:2\"5,48:2\",51:1\"6,52:1\"5,53:1\"3,56:1\","
            + "59:0\"8,60:0\"7,61:0\"6,64:0\"5,67:0\"4,68:0\"3,69:0\"3,72:1/4,75:1/5,76:1/6,77:1/6,80:1/8,83:1/10,84:1/10,"
            + "85:1/13,88:1/15,91:1/20,92:1/20,93:1/25,96:1/30,99:1/40,100:1/45,101:1/50,104:1/60,107:1/80,108:1/90,"
            + "109:1/100,112:1/125,115:1/160,116:1/180,117:1/200,120:1/250,123:1/320,124:1/350,125:1/400,128:1/500,"
            + "131:1/640,132:1/750,133:1/800,136:1/1000,139:1/1250,140:1/1500,141:1/1600,144:1/2000,147:1/2500,"
            + "148:1/3000,149:1/3200,152:1/4000,155:1/5000,156:1/6000,157:1/6400,160:1/8000");

    /**
     * Keys use the same eight-per-stop EOS scale, and a key's remainder mod 8 decides which of the
     * step lists below it joins.
     */
    public static final Map<Integer, String> eosApertureValueMap = map("8:1.0,11:1.1,12:1.2,13:1.2,16:1.4,19:1.6,20:1.8,"
            + "21:1.8,24:2.0,27:2.2,28:2.5,29:2.5,32:2.8,35:3.2,36:3.5,37:3.5,40:4.0,43:4.5,44:4.5,45:5.0,48:5.6,51:6.3,"
            + "52:6.7,53:7.1,56:8.0,59:9.0,60:9.5,61:10,64:11,67:13,68:13,69:14,72:16,75:18,76:19,77:20,80:22,83:25,"
            + "84:27,85:29,88:32,91:36,92:38,93:40,96:45,99:51,100:54,101:57,104:64,107:72,108:76,109:80,112:91");

    // ISO numbers in third stops; the EOS code of the i-th is 0x40 + 8 * (i / 3) + {0, 3, 5}[i % 3]
    private static final int[] ISO = {50, 64, 80, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250, 1600,
            2000, 2500, 3200, 4000, 5000, 6400, 8000, 10000, 12800, 16000, 20000, 25600, 32000, 40000, 51200, 64000,
            80000, 102400};
    /**
     * Keyed by the ISO number itself, so 400 maps to "400", and kept in ascending order by the
     * LinkedHashMap.
     */
    public static final Map<Integer, String> nikonExposureIndexMap = new LinkedHashMap<>();
    /**
     * Filled in the static block from ISO; any code missing here prints as "Auto" in
     * eosPropertyToString.
     */
    private static final Map<Integer, String> eosISOMap = new HashMap<>();

    // Aperture codes by step size: EOS codes (8 per stop) and standard FNumber (f x 100)
    public static final List<Integer> eosApertureValueMap3rds = new ArrayList<>();
    /**
     * Filled in the order of eosApertureValueMap, so all three EOS lists run from the widest
     * aperture to the narrowest.
     */
    public static final List<Integer> eosApertureValueMapHalves = new ArrayList<>();
    public static final List<Integer> eosApertureValueMapWholes = new ArrayList<>();
    /**
     * Standard FNumber values are the f-number times 100, so 560 is f/5.6; each list is a growable
     * copy made by list().
     */
    public static final List<Integer> nikonApertureValueMap3rds = list(100, 110, 120, 140, 160, 180, 200, 220, 250, 280, 320,
            350, 400, 450, 500, 560, 630, 710, 800, 900, 1000, 1100, 1300, 1400, 1600, 1800, 2000, 2200, 2500, 2900, 3200);
    public static final List<Integer> nikonApertureValueMapHalves = list(100, 120, 140, 170, 200, 240, 280, 350, 400, 480,
            560, 670, 800, 950, 1100, 1300, 1600, 1900, 2200, 2700, 3200);
    public static final List<Integer> nikonApertureValueMapWholes = list(100, 140, 200, 280, 400, 560, 800, 1100, 1600, 2200, 3200);

    /**
     * Both white balance tables use the same set of labels, so propertyToIcon finds one icon
     * whichever path named the mode.
     */
    private static final Map<Integer, String> eosWhiteBalance = map("0:Auto,1:Daylight,2:Cloudy,3:Tungsten,4:Fluorescent,"
            + "5:Flash,6:Custom,8:Shade,9:Kelvin");
    private static final Map<Integer, String> ptpWhiteBalance = map("1:Custom,2:Auto,4:Daylight,5:Fluorescent,6:Tungsten,"
            + "7:Flash,0x8010:Cloudy,0x8011:Shade,0x8012:Kelvin");
    /**
     * Only P, Tv, Av, M and Bulb have icons under property 5; any other label, A-DEP among them,
     * gets the auto icon.
     */
    private static final Map<Integer, String> eosMode = map("0:P,1:Tv,2:Av,3:M,4:Bulb,5:A-DEP,6:DEP,9:Auto");
    private static final Map<Integer, String> ptpMode = map("1:M,2:P,3:Av,4:Tv");
    private static final Map<Integer, String> eosFocusMode = map("0:One Shot,1:AI Servo,2:AI Focus,3:Manual");
    private static final Map<Integer, String> ptpFocusMode = map("1:Manual,2:Auto,3:Macro,0x8010:AF-S,0x8011:AF-C,0x8012:AF-A");
    private static final Map<Integer, String> eosPictureStyle = map("0x81:Standard,0x82:Portrait,0x83:Landscape,"
            + "0x84:Neutral,0x85:Faithful,0x86:Monochrome,0x87:Auto,0x21:User 1,0x22:User 2,0x23:User 3");
    private static final Map<Integer, String> eosMetering = map("1:Spot,3:Evaluative,4:Partial,5:Center");
    private static final Map<Integer, String> ptpMetering = map("1:Average,2:Center,3:Evaluative,4:Spot");
    private static final Map<Integer, String> ptpFocusMetering = map("1:Center Spot,2:Multi Spot");

    /**
     * Keys join the property number and the label, as in "11Spot"; only properties 4, 5 and 11
     * have entries.
     */
    private static final Map<String, Integer> icons = new HashMap<>();

    static {
        for (int i = 0; i < ISO.length; i++) {
            nikonExposureIndexMap.put(ISO[i], String.valueOf(ISO[i]));
            // Worked example: i = 4 (ISO 125) gives 0x40 + 8 * 1 + 3 = 75, and i = 33 (ISO 102400)
            // gives 0x40 + 8 * 11 + 0 = 152.
            eosISOMap.put(0x40 + 8 * (i / 3) + new int[]{0, 3, 5}[i % 3], String.valueOf(ISO[i]));
        }
        for (int code : eosApertureValueMap.keySet()) {
            // The code's place inside its stop: 35 has remainder 3 and joins only thirds, 36 has 4
            // and joins only halves, and 40 has 0 and joins all three lists.
            int f = code % 8;
            if (f == 0 || f == 3 || f == 5) eosApertureValueMap3rds.add(code);
            if (f == 0 || f == 4) eosApertureValueMapHalves.add(code);
            if (f == 0) eosApertureValueMapWholes.add(code);
        }
        icons.put("5P", R.drawable.ic_mode_p);
        icons.put("5Tv", R.drawable.ic_mode_tv);
        icons.put("5Av", R.drawable.ic_mode_av);
        icons.put("5M", R.drawable.ic_mode_m);
        icons.put("5Bulb", R.drawable.ic_mode_bulb);
        icons.put("4Auto", R.drawable.ic_wb_auto);
        icons.put("4Daylight", R.drawable.ic_wb_daylight);
        icons.put("4Cloudy", R.drawable.ic_wb_cloudy);
        icons.put("4Shade", R.drawable.ic_wb_shade);
        icons.put("4Tungsten", R.drawable.ic_wb_tungsten);
        icons.put("4Fluorescent", R.drawable.ic_wb_fluorescent);
        icons.put("4Flash", R.drawable.ic_wb_flash);
        icons.put("4Kelvin", R.drawable.ic_wb_kelvin);
        icons.put("11Evaluative", R.drawable.ic_metering_evaluative);
        icons.put("11Partial", R.drawable.ic_metering_partial);
        icons.put("11Spot", R.drawable.ic_metering_spot);
        icons.put("11Center", R.drawable.ic_metering_center);
    }

    /**
     * Parses "key:label,key:label" text into an ordered map; Integer.decode accepts decimal or 0x
     * hex keys, and a repeated key keeps its last label.
     */
    private static Map<Integer, String> map(String table) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (String entry : table.split(",")) {
            String[] kv = entry.split(":");
            m.put(Integer.decode(kv[0]), kv[1]);
        }
        return m;
    }

    /**
     * Copying into a new ArrayList lets the list grow or shrink, which the fixed-size
     * Arrays.asList view does not allow.
     */
    private static List<Integer> list(Integer... values) {
        return new ArrayList<>(java.util.Arrays.asList(values));
    }

    private static String name(Map<Integer, String> names, int value) {
        String s = names.get(value);
        return s != null ? s : String.valueOf(value);
    }

    // s in eighths of a stop, as the EOS codes count: "+1 1/3", "-2/3", "0"
    private static String eighths(int s) {
        // Trace: 11 gives a = 11, remainder 3 gives "1/3" and a / 8 gives 1, so "+1 1/3"; -16
        // gives remainder 0, an empty fraction and no space, so "-2".
        if (s == 0) return "0";
        int a = Math.abs(s);
        String frac = new String[]{"", "", "", "1/3", "1/2", "2/3", "", ""}[a % 8];
        return (s < 0 ? "-" : "+") + (a >= 8 ? a / 8 + (frac.isEmpty() ? "" : " ") : "") + frac;
    }

    public static String eosPropertyToString(int property, int value) {
        switch (property) {
            case 1:
                // Unknown shutter, ISO and mode codes read as "Auto", while an unknown aperture
                // reads "f/--".
                return eosShutterSpeedMap.containsKey(value) ? eosShutterSpeedMap.get(value) : "Auto";
            case 2:
                return eosApertureValueMap.containsKey(value) ? "f/" + eosApertureValueMap.get(value) : "f/--";
            case 3:
                return eosISOMap.containsKey(value) ? eosISOMap.get(value) : "Auto";
            case 4:
                return name(eosWhiteBalance, value);
            case 5:
                return eosMode.containsKey(value) ? eosMode.get(value) : "Auto";
            case 9:
            case 12:
                return name(eosFocusMode, value);
            case 10:
                return name(eosPictureStyle, value);
            case 11:
                return name(eosMetering, value);
            case 13:
                return value == 0 ? "Auto" : "AF " + value;
            case 14:
                return eighths(value) + " EV";
            case 16:
                // The cast keeps only the low byte as a signed number, so 0xF8 becomes -8 and
                // prints "-1".
                return eighths((byte) value);
        }
        // Property 15 and any property without an EOS case, such as 6 or 8, fall through to the
        // standard formatting.
        return ptpPropertyToString(property, value);
    }

    public static String ptpPropertyToString(int property, int value) {
        switch (property) {
            case 1:
                if (value == -1) return "BULB";
                if (value >= 10000) {
                    // Standard times count ten-thousandths of a second: 10000 formats as "1.0",
                    // loses ".0" and gains a quote as 1", while 25000 gives 2.5 and becomes 2"5.
                    String s = String.format(Locale.US, "%.1f", value / 10000.0).replace(".0", "").replace('.', '"');
                    return s.contains("\"") ? s : s + "\"";
                }
                // Short times: 40 gives 10000 / 40 = 250, so "1/250"; zero and negatives other
                // than -1 read as "Auto".
                return value <= 0 ? "Auto" : "1/" + Math.round(10000.0 / value);
            case 2:
                // From 1000 up the value is rounded to a whole f-number, so 1400 prints f/14 while
                // 560 prints f/5.6.
                return "f/" + (value >= 1000 ? String.valueOf(Math.round(value / 100.0)) : String.format(Locale.US, "%.1f", value / 100.0));
            case 4:
                return name(ptpWhiteBalance, value);
            case 5:
                return ptpMode.containsKey(value) ? ptpMode.get(value) : "Auto";
            case 6:
                return value + "%";
            case 8:
                return value + "K";
            case 9:
                return name(ptpFocusMode, value);
            case 11:
                return name(ptpMetering, value);
            case 12:
                return name(ptpFocusMetering, value);
            case 16:
                // The low 16 bits are read as a signed count of thousandths, so 700 prints "+0.7"
                // and 64536 (-1000 as a short) prints "-1.0".
                return value == 0 ? "0" : String.format(Locale.US, "%+.1f", (short) value / 1000.0);
        }
        return String.valueOf(value);
    }

    /**
     * Returns null when a property other than 4, 5 or 11 has no icon for the label; for those
     * three an unknown label falls back to a default icon.
     */
    public static Integer propertyToIcon(int property, String name) {
        Integer icon = icons.get(property + name);
        if (icon == null && property == 5) return R.drawable.ic_mode_auto;
        if (icon == null && property == 4) return R.drawable.ic_wb_custom;
        if (icon == null && property == 11) return R.drawable.ic_metering_evaluative;
        return icon;
    }
}
