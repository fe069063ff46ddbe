/*
 * Robolectric tests of the Audio516697 screen. Each test gets a fresh WebServer, an AppHost and a
 * fully set-up activity, and calls host.run() once so the work started while the activity was
 * created is done before anything is read. The tests then check the track list, what a row tap
 * starts, and how the screen handles its share item and its track-info progress dialog. After each
 * click the tests call host.run() again before asserting, so the effects of the click are in
 * place.
 */
package com.ixteno;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio516697Test {
    private WebServer server;
    private AppHost host;
    private Audio516697 activity;

    @Before
    public void open() throws Exception {
        server = new WebServer();
        host = new AppHost();
        // The activity is built before host.run(), so that run also covers whatever the activity's
        // creation queued.
        activity = Robolectric.buildActivity(Audio516697.class).setup().get();
        host.run();
    }

    @After
    public void close() {
        // Only the server is closed here. The host and activity are rebuilt by open() before the
        // next test.
        server.close();
    }

    /**
     * Rows are picked by adapter position through AppHost. Row 4 is the last of the five items
     * counted below.
     */
    private View row(int index) {
        return AppHost.row(activity, index);
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertEquals("Download", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("Music", activity.getTitle().toString());
        // getFileStreamPath resolves the name under the app's files directory, so this proves the
        // playlist was written there during setup.
        assertTrue(activity.getFileStreamPath("Audio516697_playlist.json").exists());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 is the second track. Its title is expected to be "Closing" both in the service and
        // on screen.
        row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Closing", host.audio.getCurrentItem().title);
        assertEquals("Closing", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    // Audio516675 always shows share in the toolbar; this screen only when there is room.
    @Test
    public void shareShowsInTheToolbarOnlyIfThereIsRoom() {
        // The item is cast to MenuItemImpl only to read its show-as-action flags.
        MenuItemImpl share = (MenuItemImpl) shadowOf(activity).getOptionsMenu().findItem(R.id.share);

        // requestsActionButton is true for show-if-room, while requiresActionButton stays false
        // because "always" is not set.
        assertTrue(share.requestsActionButton());
        assertFalse(share.requiresActionButton());
    }

    // The system shows the progress again on recreation even when its lookup has ended. Audio516675
    // then closes it silently; this screen also says it has no track.
    @Test
    public void trackInfoProgressWithNoTrackClosesAndSaysSo() {
        // Showing dialog 3 directly stands in for the system restoring it with no track selected.
        activity.showDialog(3);
        host.run();

        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // No dialog remains recorded for id 3 once the screen has dealt with it.
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
