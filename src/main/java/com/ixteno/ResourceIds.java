package com.ixteno;

/**
 * Resource id groups that views read by index, taken from the generated R.
 */
final class ResourceIds {
    static final class Styleable {
        /** Index order: 0 fit flags, 1 height ratio, 2 parent view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
