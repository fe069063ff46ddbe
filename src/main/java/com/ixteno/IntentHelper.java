package com.ixteno;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds and starts the intents that hand a link to another app.
 */
final class IntentHelper {
    /**
     * Opens the URL in the app that views it.
     *
     * @return false when no app handles it
     */
    static boolean openUrl(Context context, String url) {
        try {
            // Uri.parse does not validate the URL; when no installed app views it, startActivity
            // throws ActivityNotFoundException, reported as false.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms: or smsto: link: smsto composes a message, sms views the address. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the intent an intent: link describes.
     *
     * @return false when the link does not parse or no app handles it
     */
    static boolean launchIntentUri(Activity activity, Uri uri) {
        try {
            // URI_INTENT_SCHEME reads the intent: form of the link; a malformed one throws
            // URISyntaxException, reported as false.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }
}
