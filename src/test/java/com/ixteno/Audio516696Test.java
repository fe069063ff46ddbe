/*
 * Tests the Audio516696 screen under Robolectric, with a local WebServer and AppHost's real
 * services and background work. Before each test the screen is built and set up, and host.run lets
 * it load its list of four tracks. The tests check the rows, the title and the saved list file,
 * and that tapping a row plays it in the service and shows it in the player.
 */
package com.ixteno;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio516696Test {
    private WebServer server;
    private AppHost host;
    private Audio516696 activity;

    @Before
    public void open() throws Exception {
        server = new WebServer();
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio516696.class).setup().get();
        host.run();
    }

    @After
    public void close() {
        server.close();
    }

    private View row(int index) {
        return AppHost.row(activity, index);
    }

    /**
     * This screen lists four rows, with "Second" at row 1 and "Episode 2" last; the list is saved
     * to the screen's own file.
     */
    @Test
    public void listShowsTheTracks() {
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        assertEquals("Second", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Tracks", activity.getTitle().toString());
        assertTrue(activity.getFileStreamPath("Audio516696_playlist.json").exists());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    /**
     * The total time "0:01" comes from the one-second tracks that AppHost gives every MediaPlayer.
     */
    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Second", host.audio.getCurrentItem().title);
        assertEquals("Second", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
