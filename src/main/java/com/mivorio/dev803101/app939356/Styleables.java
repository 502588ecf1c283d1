/*
 * Groups generated attribute arrays under nested holder classes that cannot be instantiated, so
 * custom views refer to them by panel.
 */
package com.mivorio.dev803101.app939356;

/**
 * Attribute arrays that the custom views read, grouped by the panel they belong to.
 */
final class Styleables {

    private Styleables() {
    }

    static final class SlidingPanelStyleable {

        private SlidingPanelStyleable() {
        }

        // Index 0 is the tint: a colour or a colour state list.
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
