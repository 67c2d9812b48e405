/*
 * A single static helper that reads the metrics from the given activity on each call.
 */
package io.selvedex.sdk.helper;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Converts display units with the metrics of the activity's resources.
 */
public class DisplayUtils {

    /**
     * Density-independent pixels to pixels. The result is not rounded; callers cast it.
     */
    public static float dpToPx(Activity activity, float dp) {
        // For example, 16 dp on a display with density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
