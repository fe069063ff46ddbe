package com.ixteno;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix. Extras use EXTRA, which lacks the Audio516675 part.
     */
    private static final String PM75 = "com.ixteno.Audio516675.PlaylistManager.";
    private static final String EXTRA = "com.ixteno.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        AppHost.dropEarlierReceivers();
        IntentFilter filter = new IntentFilter();

        // All five outcomes are captured, so the last broadcast in run is the reply whatever the
        // outcome.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PM75 + "broadcast." + name);

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * handleIntent runs onHandleIntent synchronously. Idling then delivers the broadcasts, and the
     * latest one is returned.
     */
    private Intent run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent intent(String action) {
        return new Intent(action).putExtra(EXTRA + "FILENAME", "Audio516675_playlist.json");
    }

    private Intent expand() {
        return intent(PM75 + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio516675_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio516675_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio516675_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio516675_track_types);
    }

    /**
     * Builds the playlist from resources with a fixed cache key and playlist id. Both tests that
     * save and expand use it.
     */
    private static Playlist radio(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.cacheKey = "Audio516675/playlist_0";
        expander.playlistId = "com.ixteno.Audio516675";
        return expander.withResources(context, R.array.Audio516675_track_files, R.array.Audio516675_track_titles,
                R.array.Audio516675_track_descriptions, R.array.Audio516675_track_types).build();
    }

    /**
     * The manager saves its static current playlist. Clearing it afterwards means a later LOAD
     * cannot succeed just by reusing that object.
     */
    private void save(Playlist playlist) {
        Audio516675_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PM75 + "broadcast.PLAYLIST_SAVED", run(Audio516675_PlaylistManager.class, intent(PM75 + "action.SAVE")).getAction());
        Audio516675_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        save(radio(context));
        File file = context.getFileStreamPath("Audio516675_playlist.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Backdates the saved timestamp so that under a one-day limit (86400000 ms) the file
        // counts as stale. replaceFirst changes only the first match.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));

        Intent stale = run(Audio516675_PlaylistManager.class, intent(PM75 + "action.LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PM75 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A maximum age of 0 turns off the age check, so the same old file now loads.
        Intent noAge = run(Audio516675_PlaylistManager.class, intent(PM75 + "action.LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PM75 + "broadcast.PLAYLIST_LOADED", noAge.getAction());

        file.delete();
        // No age extra is sent. A missing file reports NOT_FOUND, not STALE.
        Intent missing = run(Audio516675_PlaylistManager.class, intent(PM75 + "action.LOAD"));
        assertEquals(PM75 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() {
        // An expander with only a cache key, run without the WebServer that the expansion test
        // opens, must end in ERROR_EXPANDING.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        empty.cacheKey = "Audio516675/playlist_0";
        Audio516675_PlaylistManager.setCurrentPlaylist(empty.build());
        Intent failed = run(Audio516675_PlaylistManager.class, expand());

        assertEquals(PM75 + "broadcast.ERROR", failed.getAction());
        assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aStoppedServiceTakesTheExpandedList() throws Exception {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        Playlist list = radio(context);
        service.get().setPlaylist(list);
        Audio516675_PlaylistManager.setCurrentPlaylist(list);

        // try-with-resources closes the server before the service's playlist is checked.
        try (WebServer web = new WebServer()) {
            assertEquals(PM75 + "broadcast.PLAYLIST_EXPANDED", run(Audio516675_PlaylistManager.class, expand()).getAction());
        }

        // The service was created but not started, so it must take the very instance the manager
        // holds, and that list must now be longer than the original.
        assertSame(Audio516675_PlaylistManager.getCurrentPlaylist(), service.get().getPlaylist());
        assertTrue(service.get().getPlaylist().size() > list.size());
        service.destroy();
    }

    @Test
    public void cancelStopsTheManagerAndItsLoad() {
        save(radio(context));
        Audio516675_PlaylistManager manager = Robolectric.buildIntentService(Audio516675_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand and stops the manager. A LOAD handled afterwards
        // must still reply CANCELLED_LOADING, even though a saved file exists.
        manager.onStartCommand(new Intent(PM75 + "action.CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        manager.onHandleIntent(intent(PM75 + "action.LOAD"));
        shadowOf(getMainLooper()).idle();

        Intent reply = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PM75 + "broadcast.ERROR", reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }
}
