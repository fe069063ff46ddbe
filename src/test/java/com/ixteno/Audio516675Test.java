/*
 * Drives the Audio516675 screen end to end under Robolectric, with a local WebServer for the
 * network and AppHost for the real audio and cache services. Before each test the screen is built,
 * set up and left to settle through host.run, so its expanded list of five tracks is loaded. Tests
 * act through rows, buttons, the options menu and the rows' context menus, and call host.run after
 * each action so that the services started and the background tasks finish before the assertions.
 * Results are read back from views, toasts, dialogs, started activities, the screen's preferences
 * and the AudioService.
 */
package com.ixteno;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio516675Test {
    /**
     * Opened before each test and closed after it; closing it early makes fetching a stream's
     * track info fail.
     */
    private WebServer server;
    private AppHost host;
    private ActivityController<Audio516675> controller;
    private Audio516675 activity;

    @Before
    public void open() throws Exception {
        server = new WebServer();
        host = new AppHost();
        // setup() takes the screen through create, start and resume; host.run then lets it load
        // its list and bind the services.
        controller = Robolectric.buildActivity(Audio516675.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void close() {
        server.close();
    }

    /**
     * Measuring and laying out the list is what creates the view holders, so a row exists only
     * after this call.
     */
    private View row(int index) {
        return AppHost.row(activity, index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * host.run follows every click so that whatever the click started has run before the caller
     * asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu's item of the group. */
    private void contextMenu(int index, int group) {
        // A ContextMenuBuilder filled by the row's own createContextMenu is the menu a long press
        // would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);

        // Every item whose group matches is selected in turn. In these tests group 4 shares a
        // track, group 6 shows its track info, and groups 1, 2 and 3 set it as ringtone,
        // notification and alarm sound.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                activity.onContextItemSelected(menu.getItem(i));
        }

        host.run();
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so calls must match the
     * shares made, one to one.
     */
    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The screen keeps its shuffle and repeat modes in this preferences file, as their enum names.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("com.ixteno.AudioActivity", 0);
    }

    /**
     * The list is expanded into five rows: Morning, Evening, Live radio, Episode 1 and Episode 2.
     */
    @Test
    public void listShowsTheTracksWithTheFeedExpanded() {
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertEquals("Radio", activity.getTitle().toString());
    }

    /**
     * AppHost makes every track last 1000 ms, which the time formatter turns into 1000 / 1000 = 1
     * second, shown as "0:01".
     */
    @Test
    public void tappingARowPlaysIt() {
        row(1).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Evening", host.audio.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * While paused, the current time is expected to be hidden after 500 ms and shown again after
     * another 500 ms. The seek is reported as a change by the user, so the service should move to
     * 500 ms, half of the one-second track.
     */
    @Test
    public void controlsDriveTheServiceAndTheTimeBlinksWhilePaused() {
        click(R.id.play);
        assertEquals("Morning", host.audio.getNowPlayingText());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = activity.findViewById(R.id.time_current);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", host.audio.getNowPlayingText());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(500, host.audio.getPosition());
    }

    /**
     * The shuffle button, the menu and the repeat items all write the mode's name to the screen's
     * preferences; the repeat mode also reaches the service.
     */
    @Test
    public void shuffleAndRepeatComeFromButtonsAndMenuAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    /**
     * Seeding Playlist's static random with 1 makes the shuffled order the same on every run.
     * After refresh, the notification that playback shows must still open Audio516675. Four
     * presses of next from Morning must not give the sequential order of the remaining rows.
     */
    @Test
    public void anExpandedListKeepsItsOwnerAndPlaysShuffledWhenShuffleIsOn() {
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
        click(R.id.indicator_shuffle);
        menu(R.id.refresh);
        row(0).performClick();
        host.run();
        PendingIntent open = shadowOf(host.audio).getLastForegroundNotification().contentIntent;
        assertNotNull(open);
        assertEquals(Audio516675.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        List<String> played = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            played.add(host.audio.getCurrentItem().title);
        }

        assertNotEquals(Arrays.asList("Evening", "Live radio", "Episode 1", "Episode 2"), played);
    }

    /**
     * From the starting mode, off, each press moves on one step, off to one track to all tracks to
     * off, with a toast and the saved mode name for each.
     */
    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};

        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
        }
    }

    /**
     * The modes are saved before the load intent runs, and the loaded playlist is expected to
     * carry the saved modes.
     */
    @Test
    public void savedModesWinOverTheLoadedList() {
        prefs().edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        activity.startService(Audio516675_PlaylistManager.createLoadIntent(activity, "Audio516675_playlist.json"));
        host.run();

        Playlist playlist = host.audio.getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    /**
     * With nothing chosen, the share names only the screen's subject. Shares of a track from a
     * remote address add that address, as Episode 1 and the playing live stream show. The closing
     * stop checks that the menu's stop item halts the service.
     */
    @Test
    public void shareTextNamesTheTrackItsDetailsAndItsAddress() {
        menu(R.id.share);
        assertEquals("Listening to Ixteno", shared());

        contextMenu(0, 4);
        assertEquals("Listening to Morning", shared());
        contextMenu(3, 4);
        assertEquals("Listening to Episode 1 (Ixteno podcast) http://localhost:18765/episode1.mp3", shared());

        row(2).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Live radio http://localhost:18765/live", shared());

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    /**
     * For the live stream (row 2), the dialog shows the title, the stream's listener statistics
     * and hides the empty artist line. For Morning (row 0), the artist and year come from its
     * tags, and both parts of the stream statistics are hidden.
     */
    @Test
    public void trackInfoShowsStreamStatisticsOrTagsAndHidesEmptyFields() {
        contextMenu(2, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live radio\n\nIxteno live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 1 (2 unique)"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_line).getVisibility());

        contextMenu(0, 6);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Ixteno", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * With the server closed before the request, the fetch fails; a toast says so and the progress
     * dialog, id 3, must no longer exist.
     */
    @Test
    public void failedTrackInfoClosesTheProgressAndSaysSo() {
        server.close();
        contextMenu(2, 6);

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /**
     * With the write-settings app op refused, confirming the dialog opens the system screen for
     * that permission. Returning from it is simulated with onActivityResult after the op is
     * allowed, which must lead to a request for storage permission. Only after that grant and
     * host.run is the ringtone set.
     */
    @Test
    public void soundsAreSetAfterThePermissionSteps() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        contextMenu(1, 2);
        contextMenu(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Row 2 is the live stream, which the screen refuses as alarm sound.
        contextMenu(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The field the screen keeps must be the very refresh item of its options menu. The list file
     * is deleted twice to show that both refresh and stopping the screen write it again. After
     * restart and resume, the file is read back with all five tracks.
     */
    @Test
    public void refreshExpandsAgainAndTheListIsSavedOnStopAndReloaded() {
        assertSame(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh), ReflectionHelpers.getField(activity, "refreshMenuItem"));
        activity.getFileStreamPath("Audio516675_playlist.json").delete();
        menu(R.id.refresh);
        assertTrue(activity.getFileStreamPath("Audio516675_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio516675_PlaylistManager.readStatus(activity));

        activity.getFileStreamPath("Audio516675_playlist.json").delete();
        controller.pause().stop();
        host.run();
        assertTrue(activity.getFileStreamPath("Audio516675_playlist.json").exists());

        controller.restart().resume();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio516675_PlaylistManager.readStatus(activity));
        assertEquals(5, host.audio.getPlaylist().size());
    }

    /**
     * After recreate the controller holds a new screen, so the activity field is read again before
     * checking that the track info dialog and its artist survived.
     */
    @Test
    public void recreatedScreenKeepsItsTrackInfo() {
        contextMenu(0, 6);
        controller.recreate();
        activity = controller.get();
        host.run();

        assertTrue(activity.showingTrackInfo);
        assertEquals("Ixteno", activity.trackInfoArtist);
    }

    /**
     * Stopping the screen must unbind the connection it kept to the cache service; after restart
     * the playing row 1 shows the cache state reported for the playing track.
     */
    @Test
    public void cacheConnectionShowsThePlayingTracksCacheStateAndIsReleased() {
        row(1).performClick();
        host.run();
        controller.pause().stop();
        host.run();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(activity, "cacheConnection")));

        controller.restart().resume();
        host.run();
        assertEquals("playing", ((TextView) row(1).findViewById(R.id.state)).getText().toString());
    }
}
