/*
 * Converts dp to pixels, rounded to nearest: 10 dp at density 1.5 gives 15.
 */
package com.taltatro.launcher.util;

import android.content.Context;

public class DimensUtil {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
