package com.brameto.laguarmadamp3offline;

/**
 * Attribute sets of the app's custom views, in the order that each view reads them.
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class styleable {
        /**
         * 0: aspectAxes, 1: heightRatio, 2: ratioViewId, 3: widthRatio (sorted by id).
         */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectAxes, R.attr.heightRatio, R.attr.ratioViewId, R.attr.widthRatio
        };

        private styleable() {
        }
    }
}
