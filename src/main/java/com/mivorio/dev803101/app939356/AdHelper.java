/*
 * loadContentAd returns at once and leaves the given layout as it is, and the private constructor
 * keeps the class from being instantiated.
 */
package com.mivorio.dev803101.app939356;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that filled the screens' content ad slot: no ad network is
 * reachable here, so the slot is left empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // no ad to load: the slot stays empty
    }
}
