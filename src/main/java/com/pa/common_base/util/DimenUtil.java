/*
 * Converts density-independent pixels to screen pixels using the display's density, so 10 dp at
 * density 2.0 gives 20 px.
 */
package com.pa.common_base.util;

import android.content.Context;
import android.util.TypedValue;

public class DimenUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
