package com.ixteno;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme.
 */
final class ThemeUtils {
    /** The resource a theme attribute points at, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final resource. An attribute the theme does not define
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute holds. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The lookup result is ignored. An undefined attribute leaves data at 0, which is fully
        // transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The context styled by a theme resource, such as the toolbar's theme. */
    static Context resolveThemeValue(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of text in a themed context. */
    static int extractColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Opaque white is used when the theme has no primary text colour.
        int color = values.getColor(0, 0xFFFFFFFF);
        values.recycle();
        return color;
    }

    /** The colour dimmed as the themed context dims what is not active. */
    static int adjustColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // The alpha byte is scaled and the RGB is kept. With alpha 0.5 and 0xFF112233, round(0.5 ×
        // 255) = 128 gives 0x80112233. The >>> shift keeps the alpha unsigned.
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0x00FFFFFF);
    }
}
