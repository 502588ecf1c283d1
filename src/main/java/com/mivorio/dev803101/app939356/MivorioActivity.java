/*
 * Fixes the order of screen set-up. onCreate calls the subclass's setContentView first. Then, when
 * the toolbar is enabled, it finds R.id.toolbar in that layout, makes it the action bar, and shows
 * Up according to isParentReachable. Subclasses supply the other settings through abstract
 * methods, and ReachabilityChecker offers one way to answer reachability from the package manager.
 */
package com.mivorio.dev803101.app939356;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: sets the layout through
 * {@link #setContentView()}, makes the layout's toolbar the action bar and shows Up only when a
 * parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to: one of the class names from its
     * {@link MivorioActivity#getParentClassNamesArray()} that this app declares as an activity.
     */
    public static class ReachabilityChecker {

        // The navigation style (e.g. "material") does not change which parents can be reached.
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // Returns on the first declared name, so the order of the array affects only speed; an
            // empty array means there is no parent.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Resolves the name in this app's package; NameNotFoundException means the
                    // manifest does not declare it.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared here: try the next one
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    public abstract ItemBindingUtils getItemBindingUtils();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called when an ad slot may be filled after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        // Without an action bar, the title is silently skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which searches the layout set here.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }
}
