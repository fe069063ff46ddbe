/*
 * Robolectric tests of the Audio516698 screen, built the same way as the other screen tests: a
 * WebServer, an AppHost, and a set-up activity followed by host.run(). This class keeps the
 * ActivityController so one test can pause and stop the first screen and open a second one from a
 * launch intent. The tests cover the list contents, playing a tapped row, walking the list in
 * order with next after shuffle is toggled twice, and what a later-arriving list does to a track
 * that is already playing.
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
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio516698Test {
    private WebServer server;
    private AppHost host;
    /**
     * The controller is kept so a test can move the first screen through pause and stop before
     * building another.
     */
    private ActivityController<Audio516698> controller;
    private Audio516698 activity;

    @Before
    public void open() throws Exception {
        server = new WebServer();
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio516698.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void close() {
        server.close();
    }

    /**
     * This helper is static and takes the screen as an argument, so it also works on the second
     * screen opened in the last test.
     */
    private static RecyclerView list(Audio516698 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return AppHost.row(activity, index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(5, list(activity).getAdapter().getItemCount());
        assertEquals("Sea", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertEquals("Sounds", activity.getTitle().toString());
        assertTrue(activity.getFileStreamPath("Audio516698_playlist.json").exists());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(2).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Sea", host.audio.getCurrentItem().title);
        assertEquals("Sea", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleOffPlaysTheListInOrderAgain() {
        // Two taps toggle shuffle on and then off again, so the order checked below is the plain
        // list order.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        row(0).performClick();
        host.run();

        // Starting from row 0, each next should give rows 1 to 4 in turn. Row 2 is "Sea" and row 4
        // is "Episode 2", matching listShowsTheTracks.
        for (String title : new String[] {"Wind", "Sea", "Episode 1", "Episode 2"}) {
            activity.findViewById(R.id.next).performClick();
            host.run();
            assertEquals(title, host.audio.getCurrentItem().title);
        }
    }

    /**
     * A screen opened while its manager loads gets its list by broadcast. The track its launch asks
     * for then plays only if the service is preparing or paused on another list: unlike
     * Audio516675, not over a track that is playing.
     */
    @Test
    public void launchTrackDoesNotCutInOnAPlayingTrackWhenTheListArrivesLater() {
        row(0).performClick();
        host.run();
        // The current playlist is handed to the manager and saved under the screen's file name, so
        // the load started later has a file to read.
        Audio516698_PlaylistManager.setCurrentPlaylist(host.audio.getPlaylist());
        activity.startService(new Intent("com.ixteno.Audio516698.PlaylistManager.action.SAVE", null, activity,
                Audio516698_PlaylistManager.class).putExtra("com.ixteno.PlaylistManager.extra.FILENAME",
                "Audio516698_playlist.json"));
        // The first screen is paused and stopped before the second opens. The following run lets
        // the save finish.
        controller.pause().stop();
        host.run();

        // A load is under way as the screen opens.
        activity.getSharedPreferences("com.ixteno.Audio516698.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        activity.startService(Audio516698_PlaylistManager.createLoadIntent(activity, "Audio516698_playlist.json"));
        // The launch asks for track 1 through the AutoPlayTrack extra while the row 0 track is
        // still playing.
        Audio516698 screen = Robolectric.buildActivity(Audio516698.class,
                new Intent(activity, Audio516698.class).putExtra("AutoPlayTrack", 1)).setup().get();
        // This run delivers the load and its broadcast to the new screen.
        host.run();

        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertTrue(host.audio.isPlaying());
        // "Rain" must still be current, which means the requested track did not replace the one
        // already playing.
        assertEquals("Rain", host.audio.getCurrentItem().title);
    }
}
