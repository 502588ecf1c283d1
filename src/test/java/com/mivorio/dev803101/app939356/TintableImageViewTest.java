/*
 * Checks under Robolectric that a TintableImageView turns its tint attribute into an SRC_IN colour
 * filter. With a colour state list, the filter colour must follow the view's enabled state.
 * setTintList must replace the filter with its own mode, and a null list must remove it.
 */
package com.mivorio.dev803101.app939356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.content.res.AppCompatResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view directly with an attribute set that holds only the tint attribute, as
     * inflation would hand it over. The value may be a colour literal or a resource reference.
     */
    private TintableImageView inflate(String tint) {
        return new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
    }

    @Test
    public void inflatedTintIsAppliedAndFollowsState() {
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN),
                inflate("#ff00ff00").getColorFilter());

        TintableImageView view = inflate("@android:color/primary_text_dark");
        ColorStateList list = AppCompatResources.getColorStateList(context, android.R.color.primary_text_dark);
        // The expected colours come from the same list, read at the view's current drawable state.
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        // The two colours must differ, or the disabled check would pass even if the filter never
        // followed the state.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void setTintListSetsAndNullClears() {
        TintableImageView view = inflate("#ff00ff00");
        // MULTIPLY here replaces the SRC_IN mode that inflation gave the filter.
        view.setTintList(ColorStateList.valueOf(0xffff0000), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTintList(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }
}
