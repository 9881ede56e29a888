package com.torneno.blackpinkofflinemp3;

import android.content.Context;

/**
 * Screen settings read from res/values/config.xml.
 */
public class DeviceUtils {

    /**
     * True when grids add columns on screens wider than the reference width.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width, in pixels, that a grid's given span count is designed for.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for this screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
