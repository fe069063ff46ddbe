/*
 * Tests the Audio516692 screen under Robolectric with a local WebServer and AppHost's real audio
 * and cache services. The screen is built only in start, after the host exists, so each test can
 * choose the intent it is launched with, and host.run lets the list load and the services settle.
 * The checks cover the five loaded rows, playing a tapped row, and a launch that asks for a track
 * before the list has arrived.
 */
package com.ixteno;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio516692Test {
    private WebServer server;
    private AppHost host;
    private Audio516692 activity;

    @Before
    public void open() throws Exception {
        server = new WebServer();
        host = new AppHost();
    }

    @After
    public void close() {
        server.close();
    }

    /**
     * A null intent launches the screen as plain start-up, with no track requested.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(Audio516692.class, intent).setup().get();
        host.run();
    }

    private View row(int index) {
        return AppHost.row(activity, index);
    }

    /**
     * Row 2 holds "Download" here; the list is also expected to be saved to the screen's own file,
     * and the options menu to offer refresh.
     */
    @Test
    public void listShowsTheTracks() {
        start(null);

        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertEquals("Download", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("Mixes", activity.getTitle().toString());
        assertTrue(activity.getFileStreamPath("Audio516692_playlist.json").exists());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        start(null);
        row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Outro", host.audio.getCurrentItem().title);
        assertEquals("Outro", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    /** Audio516675 plays such a track only over a player that is already playing. */
    @Test
    public void aLaunchTrackWaitingForTheListPlaysOnceItArrivesWhileThePlayerIsStopped() throws Exception {
        // The same list the screen builds from its resources is saved to the file the later load
        // reads, under the screen's cache key and with the screen as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.cacheKey = "Audio516692/playlist_1";
        expander.playlistId = Audio516692.class.getName();
        new Playlist.PlaylistLoader(expander.withResources(RuntimeEnvironment.getApplication(), R.array.Audio516692_track_files,
                R.array.Audio516692_track_titles, R.array.Audio516692_track_descriptions, R.array.Audio516692_track_types).build())
                .save(RuntimeEnvironment.getApplication(), "Audio516692_playlist.json");
        // A status of LOADING in the list manager's preferences makes the screen wait for the list
        // instead of loading it, so the requested track 1 cannot play yet and the player stays
        // stopped.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixteno.Audio516692.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        start(new Intent(RuntimeEnvironment.getApplication(), Audio516692.class).putExtra("AutoPlayTrack", 1));
        assertTrue(host.audio.isStopped());

        // Starting the load is what delivers the list; once it has arrived, the waiting track 1,
        // Outro, is expected to start playing.
        activity.startService(Audio516692_PlaylistManager.createLoadIntent(activity, "Audio516692_playlist.json"));
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Outro", host.audio.getCurrentItem().title);
    }
}
