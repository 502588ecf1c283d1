/*
 * Looks up, through the package manager, the theme resource the manifest declares for the given
 * activity.
 */
package com.mivorio.dev803101.app939356;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme the manifest gives the activity (or else the application), 0 for none. */
    public static int getThemeResId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // A component name the package manager cannot resolve yields 0, the same value as no
            // theme at all.
            return 0;
        }
    }
}
