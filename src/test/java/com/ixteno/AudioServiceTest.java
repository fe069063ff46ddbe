/*
 * Tests of AudioService that call onStartCommand directly and idle the main looper after each
 * command. ShadowMediaPlayer gives every source a 1000 ms duration with no preparation delay, so
 * idling for 1000 ms plays a track to its end. STATE_CHANGED and ERROR broadcasts are collected in
 * order, and the playlist is expanded from the Audio516692 resource arrays. The tests cover what
 * happens at the end of the list under each repeat mode, and the error reported for a track that
 * cannot be played.
 */
package com.ixteno;

import android.app.Application;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        AppHost.dropEarlierReceivers();
        // The arguments are the duration in milliseconds and the preparation delay. A zero delay
        // means prepare completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.ixteno.broadcast.STATE_CHANGED");
        filter.addAction("com.ixteno.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.cacheKey = "Audio516692/playlist_1";
        playlist = expander.withResources(context, R.array.Audio516692_track_files, R.array.Audio516692_track_titles,
                R.array.Audio516692_track_descriptions, R.array.Audio516692_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Every command carries TRACK_INDEX. The tests pass -1 where the action is not tied to a
     * track. Idling afterwards lets posted playback work and broadcasts complete.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.ixteno.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * This scans from the newest broadcast backwards, skipping ERROR intents. It returns null if
     * no state change was heard.
     */
    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("STATE_CHANGED"))
                return broadcasts.get(i).getStringExtra("com.ixteno.extra.STATE");
        }

        return null;
    }

    private void finishTrack() {
        // 1000 ms matches the duration set by the media info provider, so the current track
        // reaches completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void endOfListFollowsTheRepeatMode() {
        int last = playlist.size() - 1;
        send(service.getPlayAction(), last);
        finishTrack();
        // Under the repeat mode in effect at setup, finishing the last track stops playback and
        // leaves no current item.
        assertEquals("Stopped", lastState());
        assertNull(service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), last);
        finishTrack();
        // ONE_TRACK replays the same last index instead of stopping.
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // ALL_TRACKS wraps from the last index to 0, and next then moves on to 1.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void unplayableTrackReportsAnError() {
        // The exception is tied to the source of track index 2, so preparing it fails with an
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/track3.mp3"), new IOException("refused"));
        send(service.getPlayAction(), 2);

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.ixteno.broadcast.ERROR", error.getAction());
        // The message is built from the track's title, "Download", and the service still reports
        // Stopped.
        assertEquals("Unable to play Download", error.getStringExtra("com.ixteno.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }
}
