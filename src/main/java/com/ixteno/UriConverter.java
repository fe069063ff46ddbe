package com.ixteno;

import android.net.Uri;

/**
 * Gives the URI that an intent for a link carries.
 */
final class UriConverter {
    /**
     * The URI to launch for a link: the link unchanged, whatever the code, so that it reaches the
     * app that handles its scheme.
     */
    static Uri convert(Uri uri, int code) {
        return uri;
    }

    /** The link with its scheme in lower case, as apps' intent filters name schemes. */
    static Uri toIntentUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
