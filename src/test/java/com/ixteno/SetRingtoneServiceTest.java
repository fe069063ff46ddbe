/*
 * Runs SetRingtoneService synchronously under Robolectric with a fake media provider and a
 * local-broadcast receiver, then checks its result broadcast, the copied file in the public folder
 * for the ringtone type, and what was inserted. setUp registers both fakes before each test; run()
 * sends the extras, drives onHandleIntent on the test thread, and idles the main looper so the
 * broadcast it sent is delivered before the newest one is returned.
 */
package com.ixteno;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Takes the media store's place: keeps the last values inserted and gives each a new id. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Stays null until the first insert; the failure test relies on that to show nothing was
         * added.
         */
        ContentValues inserted;
        int count;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Pre-increment makes the first id 1, so the first insert returns the given URI ending
            // in /1.
            return ContentUris.withAppendedId(uri, ++count);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaProvider media = new MediaProvider();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.dropEarlierReceivers();
        // Routes content-resolver calls for the MediaStore authority to this test's provider
        // instance.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter matches only when it holds every category of the intent, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra("com.ixteno.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.ixteno.SetRingtoneService.AUDIO_FOLDER", folder)
            .putExtra("com.ixteno.SetRingtoneService.RINGTONE_TYPE", type);
        // Calls onHandleIntent directly instead of starting the service, so the work is done
        // before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper; without idling, received would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest broadcast; with none received, get(-1) throws.
        return received.get(received.size() - 1);
    }

    private static byte[] asset(String path) throws Exception {
        // Relative to the working directory, so the tests must run from the module root.
        return Files.readAllBytes(new File("src/main/assets", path).toPath());
    }

    @Test
    public void assetWithoutFolderIsReadFromTheAssetsRoot() throws Exception {
        AudioItem item = new AudioItem("Audio516675/track2.mp3", "Track two", "", AudioItem.Type.ASSET);
        // With an empty folder the item path is used as given, and the alarm type puts the copy,
        // named after the last path segment, in the public alarms folder.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(item, "", RingtoneManager.TYPE_ALARM).getAction());

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.mp3");
        assertArrayEquals(asset("Audio516675/track2.mp3"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void remoteTrackIsDownloaded() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg";
            AudioItem item = new AudioItem(url, "Tone", "", AudioItem.Type.REMOTE);
            Intent result = run(item, "Audio516675", RingtoneManager.TYPE_NOTIFICATION);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "tone.ogg").toPath()));
            // The row inserted into the media store must carry audio/ogg for the .ogg track.
            assertEquals("audio/ogg", media.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        } finally {
            // Stops the server even when an assertion fails, so its thread does not outlive the
            // test.
            server.stop(0);
        }
    }

    @Test
    public void failedCopyBroadcastsErrorAndLeavesNoSound() {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET);
        Intent result = run(item, "Audio516675", RingtoneManager.TYPE_RINGTONE);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        // The error text must name the item's title.
        assertTrue(result.getStringExtra("com.ixteno.extra.ERROR_MESSAGE").contains("Missing"));
        assertFalse(new File(dir, "missing.mp3").exists());
        // Nothing reached the media store and no default ringtone was set, so a failed copy
        // changes no sound.
        assertNull(media.inserted);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
