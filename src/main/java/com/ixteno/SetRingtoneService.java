/*
 * Handles each request on the IntentService worker thread, one after another, so the steps below
 * run in order off the main thread. The track, its asset folder and the sound type come from the
 * intent, and the type picks both the public folder and the media store flags. The file name is
 * the last path segment of the track's url, so two tracks with the same final segment share one
 * file and one media store entry. Results go out as local broadcasts in the default category,
 * reaching only receivers registered in this app.
 */
package com.ixteno;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that makes a track the ringtone, notification sound or alarm sound.
 * It copies the track to the shared folder for that kind of sound, registers the copy with the
 * media store, makes it the default and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.ixteno.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixteno.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds one of the RingtoneManager TYPE_ constants; a missing extra means TYPE_RINGTONE.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.ixteno.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ixteno.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ixteno.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.ixteno.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // A url ending in /sounds/bell.mp3 gives the file name bell.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();

        // A copy set before is replaced, so its old media store entry goes first.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});

        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // output file throws and the catch below reports it.
            dir.mkdirs();
            copy(item, folder, file);
        } catch (IOException e) {
            // Removes a partly written copy so no truncated sound is left in the shared folder.
            file.delete();
            broadcastError(getString(R.string.unable_to_copy_sound, item.title, e.getMessage()));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Each flag is true only for its own type, so a type outside the three known ones sets
        // none of them while still being saved in the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);

        if (uri == null) {
            broadcastError(getString(R.string.unable_to_register_sound, item.title));
            return;
        }

        // Points the system default for this type at the new media store entry; this runs only
        // after the insert succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Notification and alarm types get their own folders; any other value, the ringtone type
     * included, uses the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Assets are read from the playlist's folder in the app's assets; other tracks are
     * downloaded from their web address.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            // A folder "bells" with url "ding.mp3" opens "bells/ding.mp3"; a null or empty folder
            // opens the url as the asset path.
            String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;

            try (InputStream in = getAssets().open(path)) {
                write(in, file);
            }
        }
        else {
            // Non-asset tracks are fetched over HTTP; disconnect runs in finally so the connection
            // is released even when reading throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();

            try (InputStream in = connection.getInputStream()) {
                write(in, file);
            } finally {
                connection.disconnect();
            }
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        // Overwrites any existing file and copies in 8192-byte chunks until read returns -1; the
        // output stream is closed here, the input stream by the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is already formatted for display, with the track title and, for copy
        // failures, the exception text.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
