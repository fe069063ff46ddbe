package com.ixteno;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells kinds of links apart and turns them into text for messages.
 */
final class UriChecks {
    /** Whether the link is an intent: link, which describes an intent to start. */
    static boolean isIntentUri(Uri uri) {
        // Unlike isWebPage, the scheme comparison is case-sensitive.
        return "intent".equals(uri.getScheme());
    }

    /** Whether the link is a web page, which the WebView loads itself. */
    static boolean isWebPage(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The tel: link with the number's spaces and separators taken out. */
    static Uri normalizePhoneUri(Uri uri) {
        // For example, "tel:555 123-4567" becomes "tel:5551234567".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** The link as a reader would write it, without percent-escapes. */
    static String toDisplayString(Uri uri) {
        // For example, "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** A web address for display: without http:// or https:// and a trailing slash. */
    static String formatForDisplay(String text) {
        return text.replaceFirst("^(?i)https?://", "").replaceFirst("/$", "");
    }
}
