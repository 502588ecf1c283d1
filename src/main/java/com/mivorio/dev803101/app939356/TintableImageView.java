/*
 * Tints the image with a color state list, taken either from the first attribute of the view's
 * styleable in XML or from setTintList, by turning the color for the current drawable state into a
 * color filter. The constructors read the attribute and apply it once. drawableStateChanged
 * re-applies the filter whenever the state changes and the list is stateful. The list and the
 * blend mode are shared fields, so a later setTintList replaces whatever the XML supplied.
 */
package com.mivorio.dev803101.app939356;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    /**
     * Used by the XML path until setTintList supplies a different mode; with SRC_IN the tint color
     * shows only where the drawable itself has pixels.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }
    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // getColorForState returns the fallback 0 (fully transparent) when no state in the
            // list matches the view's current state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        if (context == null)
            return;

        try
        {
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context,
                    attrs,
                    Styleables.SlidingPanelStyleable.TintableImageView,
                    defStyle,
                    0);
            try
            {
                // A reference such as a color selector resource is resolved through
                // AppCompatResources, which can resolve theme attributes inside it; a literal
                // color has no resource id (0 here), so it is read directly instead.
                int resId = array.getResourceId(0, 0);
                if (resId != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, resId);
                }
                else
                {
                    tintList = array.getColorStateList(0);
                }
            }
            finally
            {
                // Recycled in finally so the array is released even when resolving the color
                // throws NotFoundException.
                array.recycle();
            }

            applyTint();
        }
        catch (Resources.NotFoundException e)
        {
            // missing tint resources leave the image untinted
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null list removes any earlier filter rather than leaving the last tint on screen.
        if (tint != null)
        {
            int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same color in every state, so re-applying it would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
