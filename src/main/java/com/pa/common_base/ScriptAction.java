package com.pa.common_base;

// One step of a script made in the ScriptBuilder and run by the session
public class ScriptAction {
    // Row titles, by action id
    public static String[] strings = new String[]{
            "Delay",         // 0
            "Capture",       // 1
            "Record",        // 2
            "Shutter Speed", // 3
            "Aperture",      // 4
            "ISO",           // 5
            "Live View",     // 6
            "Bulb",          // 7
    };

    /**
     * An index into strings, so 0 to 7 have titles.
     */
    public int actionID;
    public Object property;
    public Object property2;

    public ScriptAction(int actionID) {
        this.actionID = actionID;
    }
}
