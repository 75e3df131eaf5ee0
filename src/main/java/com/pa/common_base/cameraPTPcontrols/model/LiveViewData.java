package com.pa.common_base.cameraPTPcontrols.model;

import android.graphics.Bitmap;

/**
 * One live view frame.
 */
public class LiveViewData {
    /**
     * Holds only the decoded image, and stays null until it is set.
     */
    public Bitmap bitmap;
}
