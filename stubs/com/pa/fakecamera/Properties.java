package com.pa.fakecamera;

/**
 * Part of the stand-in camera (stubs/, not app code): the device properties it shows, with their
 * start and allowed values. Canon path: EOS property codes and value codes; Nikon path: the standard
 * PTP properties (ISO 15740). Also turns the current shutter, aperture and ISO into the numbers the
 * EXIF of a new picture carries.
 */
class Properties {

    // EOS property codes
    static final int EOS_APERTURE = 0xD101, EOS_SHUTTER = 0xD102, EOS_ISO = 0xD103, EOS_EXP_COMP = 0xD104,
            EOS_SHOOTING_MODE = 0xD105, EOS_METERING = 0xD107, EOS_FOCUS_MODE = 0xD108, EOS_WB = 0xD109,
            EOS_COLOR_TEMP = 0xD10A, EOS_PICTURE_STYLE = 0xD110, EOS_BATTERY = 0xD111,
            EOS_AVAILABLE_SHOTS = 0xD11B, EVF_OUTPUT_DEVICE = 0xD1B0, EOS_RECORD_STATUS = 0xD1B8,
            EOS_AF_POINT = 0xD1E0, EOS_EXPOSURE_LEVEL = 0xD1E1;

    // standard PTP property codes (Nikon path)
    static final int BATTERY_LEVEL = 0x5001, WHITE_BALANCE = 0x5005, F_NUMBER = 0x5007, FOCUS_MODE = 0x500A,
            METERING_MODE = 0x500B, EXPOSURE_TIME = 0x500D, PROGRAM_MODE = 0x500E, EXPOSURE_INDEX = 0x500F,
            EXPOSURE_BIAS = 0x5010, FOCUS_METERING = 0x501C;

    /** The scene's brightness (EV at ISO 100) that the exposure level indicator measures against. */
    static final int SCENE_EV = 13;

    static final int UINT8 = 2, INT16 = 3, UINT16 = 4, UINT32 = 6;

    /** EOS aperture codes and f-numbers (x10). */
    static final int[][] EOS_APERTURES = {{0x28, 40}, {0x2B, 45}, {0x2D, 50}, {0x30, 56}, {0x33, 63},
            {0x35, 71}, {0x38, 80}, {0x3B, 90}, {0x3D, 100}, {0x40, 110}, {0x43, 130}, {0x45, 140},
            {0x48, 160}, {0x4B, 180}, {0x4D, 200}, {0x50, 220}};

    /** EOS shutter codes and exposure times (numerator, denominator); 0x0C is bulb. */
    static final int[][] EOS_SHUTTERS = {{0x0C, 30, 1}, {0x10, 30, 1}, {0x18, 15, 1}, {0x20, 8, 1},
            {0x28, 4, 1}, {0x30, 2, 1}, {0x38, 1, 1}, {0x3B, 8, 10}, {0x3D, 6, 10}, {0x40, 1, 2},
            {0x43, 4, 10}, {0x45, 3, 10}, {0x48, 1, 4}, {0x4B, 1, 5}, {0x4D, 1, 6}, {0x50, 1, 8},
            {0x53, 1, 10}, {0x55, 1, 13}, {0x58, 1, 15}, {0x5B, 1, 20}, {0x5D, 1, 25}, {0x60, 1, 30},
            {0x63, 1, 40}, {0x65, 1, 50}, {0x68, 1, 60}, {0x6B, 1, 80}, {0x6D, 1, 100}, {0x70, 1, 125},
            {0x73, 1, 160}, {0x75, 1, 200}, {0x78, 1, 250}, {0x7B, 1, 320}, {0x7D, 1, 400}, {0x80, 1, 500},
            {0x83, 1, 640}, {0x85, 1, 800}, {0x88, 1, 1000}, {0x8B, 1, 1250}, {0x8D, 1, 1600},
            {0x90, 1, 2000}, {0x93, 1, 2500}, {0x95, 1, 3200}, {0x98, 1, 4000}};

    /** EOS ISO codes and speeds; 0 is auto (taken at 100). */
    static final int[][] EOS_ISOS = {{0x00, 100}, {0x48, 100}, {0x4B, 125}, {0x4D, 160}, {0x50, 200},
            {0x53, 250}, {0x55, 320}, {0x58, 400}, {0x5B, 500}, {0x5D, 640}, {0x60, 800}, {0x63, 1000},
            {0x65, 1250}, {0x68, 1600}, {0x6B, 2000}, {0x6D, 2500}, {0x70, 3200}, {0x78, 6400}};

    /** Standard ExposureTime values (1/10000 s) and exposure times; 0xFFFFFFFF is bulb. */
    static final int[][] PTP_SHUTTERS = {{0xFFFFFFFF, 30, 1}, {300000, 30, 1}, {150000, 15, 1},
            {80000, 8, 1}, {40000, 4, 1}, {20000, 2, 1}, {10000, 1, 1}, {5000, 1, 2}, {2500, 1, 4},
            {1250, 1, 8}, {667, 1, 15}, {333, 1, 30}, {167, 1, 60}, {80, 1, 125}, {40, 1, 250},
            {20, 1, 500}, {10, 1, 1000}, {5, 1, 2000}};

    static void addAll(FakeCamera camera) {
        if (camera.isCanon()) {
            add(camera, EOS_APERTURE, 0x38, true, column(EOS_APERTURES));
            add(camera, EOS_SHUTTER, 0x70, true, column(EOS_SHUTTERS));
            add(camera, EOS_ISO, 0x48, true, column(EOS_ISOS));
            add(camera, EOS_EXP_COMP, 0x00, true, 0xE8, 0xEB, 0xED, 0xF0, 0xF3, 0xF5, 0xF8, 0xFB, 0xFD,
                    0x00, 0x03, 0x05, 0x08, 0x0B, 0x0D, 0x10, 0x13, 0x15, 0x18);
            add(camera, EOS_SHOOTING_MODE, 3, false, 0, 1, 2, 3, 4);
            add(camera, EOS_METERING, 3, true, 1, 3, 4, 5);
            add(camera, EOS_FOCUS_MODE, 0, true, 0, 1, 2, 3);
            add(camera, EOS_WB, 0, true, 0, 1, 2, 3, 4, 5, 6, 8, 9);
            int[] kelvin = new int[76];
            for (int i = 0; i < kelvin.length; i++) {
                kelvin[i] = 2500 + 100 * i;
            }
            add(camera, EOS_COLOR_TEMP, 5200, true, kelvin);
            add(camera, EOS_PICTURE_STYLE, 0x81, true, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x21, 0x22, 0x23);
            add(camera, EOS_AF_POINT, 0, true, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
            add(camera, EOS_BATTERY, 80, false);
            add(camera, EOS_AVAILABLE_SHOTS, camera.availableShots, false);
            add(camera, EOS_EXPOSURE_LEVEL, 0, false);
            add(camera, EVF_OUTPUT_DEVICE, 0, true, 0, 2);
            add(camera, EOS_RECORD_STATUS, 0, true, 0, 4);
            camera.props.get(EOS_EXPOSURE_LEVEL).value = exposureLevel(camera);
        } else {
            add(camera, EXPOSURE_TIME, UINT32, 80, true, column(PTP_SHUTTERS));
            add(camera, F_NUMBER, UINT16, 800, true, 400, 450, 500, 560, 630, 710, 800, 900, 1000, 1100,
                    1300, 1400, 1600, 1800, 2000, 2200);
            add(camera, EXPOSURE_INDEX, UINT16, 200, true, 100, 125, 160, 200, 250, 320, 400, 500, 640,
                    800, 1000, 1250, 1600, 2000, 2500, 3200, 6400);
            add(camera, WHITE_BALANCE, UINT16, 2, true, 1, 2, 4, 5, 6, 7, 0x8010, 0x8011, 0x8012);
            add(camera, PROGRAM_MODE, UINT16, 1, false, 1, 2, 3, 4);
            add(camera, BATTERY_LEVEL, UINT8, 80, false);
            add(camera, FOCUS_MODE, UINT16, 0x8010, true, 1, 0x8010, 0x8011, 0x8012);
            add(camera, METERING_MODE, UINT16, 3, true, 1, 2, 3, 4);
            add(camera, FOCUS_METERING, UINT16, 2, true, 1, 2);
            add(camera, EXPOSURE_BIAS, INT16, 0, true, -2000, -1667, -1333, -1000, -667, -333, 0, 333, 667,
                    1000, 1333, 1667, 2000);
        }
    }

    /** An EOS property: reported and set as u32. */
    private static void add(FakeCamera camera, int code, int value, boolean writable, int... allowed) {
        add(camera, code, UINT32, value, writable, allowed);
    }

    private static void add(FakeCamera camera, int code, int dataType, int value, boolean writable, int... allowed) {
        camera.props.put(code, new FakeCamera.Prop(code, dataType, value, writable, allowed));
    }

    private static int[] column(int[][] table) {
        int[] values = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            values[i] = table[i][0];
        }
        return values;
    }

    private static int[] row(int[][] table, int code) {
        for (int[] row : table) {
            if (row[0] == code) {
                return row;
            }
        }
        return table[0];
    }

    /**
     * Whether the property may be set in the current shooting mode (EOS: shutter in Tv/M, aperture in
     * Av/M/Bulb, the others in P/Tv/Av/M/Bulb, colour temperature only with white balance 9).
     */
    static boolean settable(FakeCamera camera, int code) {
        if (!camera.isCanon() || code == EVF_OUTPUT_DEVICE || code == EOS_RECORD_STATUS) {
            return true;
        }
        int mode = camera.props.get(EOS_SHOOTING_MODE).value;
        if (code == EOS_SHUTTER) {
            return mode == 1 || mode == 3;
        }
        if (code == EOS_APERTURE) {
            return mode == 2 || mode == 3 || mode == 4;
        }
        if (code == EOS_COLOR_TEMP && camera.props.get(EOS_WB).value != 9) {
            return false;
        }
        return mode <= 4;
    }

    /**
     * The EOS exposure level indicator, in 1/8 EV (as u32): how much more light the set shutter,
     * aperture and ISO give than the scene needs, within +-3 EV. The codes count 8 per EV.
     */
    static int exposureLevel(FakeCamera camera) {
        int time = camera.props.get(EOS_SHUTTER).value - 0x38;
        int aperture = camera.props.get(EOS_APERTURE).value - 0x08;
        int iso = camera.props.get(EOS_ISO).value;
        int speed = iso == 0 ? 0 : iso - 0x48;
        int level = SCENE_EV * 8 - time - aperture + speed;
        return Math.max(-24, Math.min(24, level));
    }

    /** The current exposure for EXIF: time numerator, denominator, f-number x10, ISO. */
    static int[] exposure(FakeCamera camera) {
        if (camera.isCanon()) {
            // With ISO auto (code 0) the EXIF always gets 100 here, whereas a camera records the
            // speed it actually picked for the shot.
            int[] time = row(EOS_SHUTTERS, camera.props.get(EOS_SHUTTER).value);
            return new int[] {time[1], time[2], row(EOS_APERTURES, camera.props.get(EOS_APERTURE).value)[1],
                    row(EOS_ISOS, camera.props.get(EOS_ISO).value)[1]};
        }
        int[] time = row(PTP_SHUTTERS, camera.props.get(EXPOSURE_TIME).value);
        return new int[] {time[1], time[2], camera.props.get(F_NUMBER).value / 10,
                camera.props.get(EXPOSURE_INDEX).value};
    }
}
