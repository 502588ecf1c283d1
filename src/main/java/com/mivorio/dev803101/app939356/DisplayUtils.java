/*
 * Converts dp to pixels by the screen density: for example, 8 dp at density 2.625 is 21 px.
 */
package com.mivorio.dev803101.app939356;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Density-independent pixels to pixels on this screen, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
