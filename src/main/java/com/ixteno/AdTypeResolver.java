package com.ixteno;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves the app's ad type, and the accent that stands in where no track can be named.
 */
final class AdTypeResolver {
    /** The ad type the app is built with (R.integer.ad_type; 0 is none). */
    static int getAdType(Context context) {
        return context.getResources().getInteger(R.integer.ad_type);
    }

    /** The theme's accent colour. */
    static int defaultAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    /** The label shared text uses when no track can be named: the app's name. */
    static String getAccentLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
