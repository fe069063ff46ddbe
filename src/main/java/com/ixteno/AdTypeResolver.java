package com.ixteno;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves the app's ad type, the theme's accent colour and the app's name.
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
    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
